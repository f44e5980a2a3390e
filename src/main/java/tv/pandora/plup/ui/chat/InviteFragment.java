/*
 * Shows the contacts passed in the "list" argument for inviting, grouped into sections keyed by
 * CommonUtils.Direct of each name, with an optional side index. onCreateView counts rows per key
 * in first-seen order and moves "#" rows and their section to the front. When there are more than
 * 20 contacts in more than 3 sections, it passes the section keys and counts to
 * ContactInviteAdapter. The side selector fades in while the list is touch-scrolled or pressed,
 * and fades out 1 second after scrolling stops or the touch lifts, through hideHandler and
 * hideSideSelectorTask, which onDestroy cancels.
 */
package tv.pandora.plup.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.Contact;
import tv.pandora.plup.ui.adapter.ContactInviteAdapter;
import tv.pandora.plup.ui.widget.SideSelector;

public class InviteFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private ContactInviteAdapter contactAdapter;
    private SideSelector sideSelector;
    /**
     * Set only when the side index is built; showSideSelector and scheduleHideSideSelector do
     * nothing while it is false.
     */
    private boolean sideSelectorEnabled;
    private ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Row counts per section, keyed in the order the keys are first seen.
     */
    private LinkedHashMap<String, Integer> sectionCounts = new LinkedHashMap<String, Integer>();

    public static InviteFragment newInstance(int type) {
        InviteFragment fragmentFirst = new InviteFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * displayName is handed to the adapter unchanged.
     */
    public static InviteFragment newInstance(int type, ArrayList<Contact> list, String displayName) {
        InviteFragment fragmentFirst = new InviteFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("displayName", displayName);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null)
            rootView = inflater.inflate(R.layout.contact_list_ui, container, false);

        contacts = getArguments().getParcelableArrayList("list");
        String displayName = getArguments().getString("displayName");

        // With no contacts the list is hidden, the empty layout is shown, and no listeners or
        // adapter are set up.
        if (contacts == null || contacts.isEmpty()) {
            rootView.findViewById(R.id.list).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
            return rootView;
        }
        listView = (ListView) rootView.findViewById(R.id.list);
        sideSelector = (SideSelector) rootView.findViewById(R.id.side_selector);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnScrollListener(new SideSelectorScrollListener());
        sideSelector.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing shows the selector at once and cancels any pending fade-out; returning
                // false lets the selector handle the touch itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideHandler.removeCallbacks(hideSideSelectorTask);
                    sideSelector.clearAnimation();
                    sideSelector.setVisibility(View.VISIBLE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    scheduleHideSideSelector();
                }
                return false;
            }
        });

        // Iterating over a copy lets the loop remove and reinsert rows in contacts without
        // disturbing its own iteration.
        ArrayList<Contact> copyContactList = new ArrayList<>(contacts);
        sectionCounts.clear();
        int addIndex = 0;
        for (Contact contact : copyContactList) {
            String key = CommonUtils.Direct(contact.getName());

            // 보관소에 추가 & 카운트 증가
            if (sectionCounts.get(key) == null) {
                sectionCounts.put(key, 1);
            } else {
                int value = sectionCounts.get(key);
                sectionCounts.put(key, value + 1);
            }

            // # 는 제일 앞에 보관
            if (key.equals("#")) {
                contacts.remove(contact);
                contacts.add(addIndex, contact);
                addIndex++;
            }
        }
        // "#" rows were moved to the front, so the "#" section goes first in the index too.
        Integer hashCount = sectionCounts.remove("#");
        // Continuing the example, the counts are reordered to {#:2, A:1, B:1}.
        if (hashCount != null) {
            LinkedHashMap<String, Integer> ordered = new LinkedHashMap<String, Integer>();
            ordered.put("#", hashCount);
            ordered.putAll(sectionCounts);
            sectionCounts = ordered;
        }
        String[] chosungList = null;
        int[] chosungPositions = null;

        // Below these thresholds both arrays stay null and sideSelectorEnabled stays false.
        if (contacts.size() > 20 && sectionCounts.size() > 3) {
            chosungList = new String[sectionCounts.size()];
            chosungPositions = new int[sectionCounts.size()];
            Iterator it = sectionCounts.entrySet().iterator();
            int count = 0;
            while (it.hasNext()) {
                Map.Entry<String, Integer> thisEntry = (Map.Entry) it.next();
                chosungList[count] = thisEntry.getKey();
                // Holds each section's row count, not a start index.
                chosungPositions[count] = thisEntry.getValue();
                count++;
            }

            sideSelectorEnabled = true;
        }

        contactAdapter = new ContactInviteAdapter(getActivity(), R.layout.contact_user_row, contacts, displayName, chosungList, chosungPositions);
        listView.setAdapter(contactAdapter);
        sideSelector.setListView(listView);
        return rootView;
    }

    private Handler hideHandler = new Handler();
    /**
     * Fades the selector out, setting it GONE only when the animation ends.
     */
    private Runnable hideSideSelectorTask = new Runnable() {

        public void run() {
            Animation ani = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            ani.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sideSelector.setVisibility(View.GONE);
                }
            });

            sideSelector.startAnimation(ani);
        }
    };

    private void showSideSelector() {
        if (sideSelectorEnabled) {
            hideHandler.removeCallbacks(hideSideSelectorTask);
            // Fades in only when not already visible, so repeated scroll events do not restart the
            // animation.
            if (sideSelector.getVisibility() != View.VISIBLE) {
                sideSelector.clearAnimation();

                Animation ani = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                ani.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sideSelector.setVisibility(View.VISIBLE);
                    }
                });
                sideSelector.startAnimation(ani);

            }
        }
    }

    private void scheduleHideSideSelector() {
        if (sideSelectorEnabled) {
            if (sideSelector.getVisibility() == View.VISIBLE) {
                hideHandler.removeCallbacks(hideSideSelectorTask);
                // Removing any earlier pending hide means only the latest 1000 ms delay counts.
                hideHandler.postDelayed(hideSideSelectorTask, 1000);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending task keeps it from running after the fragment is destroyed.
        if (hideHandler != null)
            hideHandler.removeCallbacks(hideSideSelectorTask);
    }

    class SideSelectorScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // Touch scrolling shows the selector, reaching idle schedules its hide, and flinging
            // leaves it as it is.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    scheduleHideSideSelector();
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    showSideSelector();
                    break;

                default:
                    break;
            }
        }

    }
}
