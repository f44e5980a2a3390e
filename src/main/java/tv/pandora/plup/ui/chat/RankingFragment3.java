/*
 * Shows up to 100 ranked users in a three-column grid, read once per load from the Firebase
 * "ranking" node: daily for the national type and weekly for the global type. onCreateView builds
 * the grid, adapter, pull-to-refresh and scroll handling only once, guarded by the initialized
 * flag that onActivityCreated sets after the first load. Each load clears the shared rankingList,
 * fills it, sorts it by ascending rank, then puts three "header" placeholder entries in front
 * whose ranking value carries a height taken from returnTotalLayout. A scroll listener runs a
 * three-state quick-return machine that slides the top layout, taken from the view given to
 * newInstance, up as the list scrolls down and back as it scrolls up. The listener stores the last
 * offset so onResume and scrollToTop can reapply or reset it.
 */
package tv.pandora.plup.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ParallaxScrollListener;
import tv.pandora.plup.data.RankingInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.adapter.RankingRecyclerAdapter;

public class RankingFragment3 extends Fragment {

    /**
     * Selects the daily node and the "localRankingView" screen name; stored in the arguments under
     * "type".
     */
    public static final int TYPE_NATIONAL = 0;

    /**
     * Selects the weekly node and the "globalRankingView" screen name.
     */
    public static final int TYPE_GLOBAL = 1;


    private View emptyView;
    /**
     * Replaced by the "type" argument on the first onCreateView call.
     */
    private int rankingType = TYPE_NATIONAL;
    private RankingRecyclerAdapter adapter;
    private Firebase rankingRef;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Assigned only inside loadDailyRanking, which runs only for the national type, so global
     * entries get whatever value this already holds.
     */
    private String country;

    private String screenName;
    /**
     * Set after the first load in onActivityCreated; later onCreateView calls then reuse
     * contentView without repeating setup or loading.
     */
    private boolean initialized = false;
    private View contentView;
    /**
     * Handed to the adapter at creation and refilled in place by each load, which then calls
     * notifyDataSetChanged; item clicks look entries up here by position.
     */
    private ArrayList<RankingInfo> rankingList = new ArrayList<>();

    /**
     * These four views are set only by the two-argument newInstance; the other factories leave
     * them null.
     */
    private View rootView;
    private View topLayout;
    private View quickReturnLayout;
    private View returnTotalLayout;

    /**
     * Offset fed to the quick-return logic; it stays 0 until quickReturnHeight is known.
     */
    private int scrollY;
    /**
     * Running sum of every dy, floored at 0 and reset by scrollToTop.
     */
    private int totalScrollY;
    private TranslateAnimation returnAnimation;

    /**
     * Stores only the type; rootView and the layouts found from it stay null.
     */
    public static RankingFragment3 newInstance(int rankingType) {
        RankingFragment3 fragmentFirst = new RankingFragment3();
        Bundle args = new Bundle();
        args.putInt("type", rankingType);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * The parameter named View hides the class name inside this method; findViewById returns null
     * for any of the three ids that the given view does not contain.
     */
    public static RankingFragment3 newInstance(int rankingType, View View) {
        RankingFragment3 fragmentFirst = new RankingFragment3();
        Bundle args = new Bundle();
        args.putInt("type", rankingType);
        fragmentFirst.setArguments(args);

        // The parent's views are kept by this fragment alone, so they live no longer than it.
        fragmentFirst.rootView = View;
        fragmentFirst.topLayout=fragmentFirst.rootView.findViewById(R.id.lay_top);
        fragmentFirst.quickReturnLayout =fragmentFirst.rootView.findViewById(R.id.lay_quickreturn);
        fragmentFirst.returnTotalLayout=fragmentFirst.rootView.findViewById(R.id.lay_returntotal);
        return fragmentFirst;
    }

    /**
     * Puts the list into the arguments under "list" next to the type.
     */
    public static RankingFragment3 newInstance(int rankingType, ArrayList<ViewerInfo> list) {
        RankingFragment3 fragmentFirst = new RankingFragment3();
        Bundle args = new Bundle();
        args.putInt("type", rankingType);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call, so later calls return the same view object.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.ranking_list_ui, container, false);
        }

        if (!initialized) {
            // getArguments must be non-null, so the fragment has to come from one of the
            // newInstance factories.
            rankingType = getArguments().getInt("type", TYPE_NATIONAL);
            screenName = rankingType == TYPE_NATIONAL ? "localRankingView" : "globalRankingView";

            recyclerView = (RecyclerView) contentView.findViewById(R.id.list);
            recyclerView.setVerticalScrollBarEnabled(false);
            // Three columns, matching the span count given to the spacing decoration below.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity().getBaseContext(), 3));
            recyclerView.setHasFixedSize(true);
            // Three columns separated by 1dp of spacing.
            recyclerView.addItemDecoration(new VodHistoryFragment.GridSpacingDecoration(3, CommonUtils.getDpToPix(getActivity(), 1.0), false));
            ParallaxScrollListener mZazzyScrollListener = new ParallaxScrollListener();
            mZazzyScrollListener.setTransitionEffect(10);
            recyclerView.addOnScrollListener(mZazzyScrollListener);

            adapter = new RankingRecyclerAdapter(getActivity(), rankingList);
            recyclerView.setAdapter(adapter);
            adapter.SetOnItemClickListener(new RankingRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    try {
                        // The position indexes rankingList directly, so the entry found depends on
                        // the header entries that sit at indices 0 to 2.
                        RankingInfo viewerInfo = rankingList.get(position);
                        if (viewerInfo != null) {
                            Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("uid", viewerInfo.getUid());
                            if (v != null) {
                                // The text and drawable shown in the tapped cell go with the
                                // profile request: the name as an extra and the drawable through
                                // the static MainActivity.mSelectImgDrawable.
                                ImageView iv_img = (ImageView) v.findViewById(R.id.iv_img);
                                TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
                                if (tv_name != null) {
                                    i.putExtra("displayName", tv_name.getText().toString());
                                }
                                if (iv_img != null) {
                                    MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                                }
                            }
                            getActivity().startActivity(i);
                            // Zero animation resources turn off the activity switch animation.
                            getActivity().overridePendingTransition(0, 0);
                            ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", screenName);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Besides reloading this list, refreshList asks a parent RankingFragment to
                    // reload the user's own rank.
                    refreshList();
                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:listRefresh", screenName);
                }
            });
            emptyView = contentView.findViewById(R.id.layout_empty);
            // Must follow the recyclerView and swipeRefresh assignments, because the scroll
            // listener it adds uses both.
            setQuickReturn();
        }
        // Runs on every onCreateView call, even when the setup above is skipped.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendUpdateReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists because both loads call getActivity.
        if (!initialized) {
            if (rankingType == TYPE_GLOBAL) {
                loadWeeklyRanking();
            } else if (rankingType == TYPE_NATIONAL) {
                loadDailyRanking();
            }
        }
        initialized = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set by setReturnVDefault; the stored offset is applied first, then scrollToTop brings
        // the offset, the state and the list back to zero.
        if (returnVDefault) {
            returnVDefault = false;

            // On HONEYCOMB and older, a zero-duration TranslateAnimation with fillAfter holds the
            // view at the offset; newer versions set translationY directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {

                TranslateAnimation anim = new TranslateAnimation(0, 0, returnTranslationY, returnTranslationY);
                anim.setFillAfter(true);
                anim.setDuration(0);
                topLayout.startAnimation(anim);
            } else {
                topLayout.setTranslationY(returnTranslationY);
            }
            scrollToTop();
        }
    }

    private void loadDailyRanking() {
        // The country is read from preferences again on each daily load and then stamped on every
        // entry.
        country = PlupConfig.PlupPreferences.getSettingCountry(getActivity());
        rankingRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("daily");
        // A single read of the first 100 children by "rank"; the value comes back as a HashMap,
        // whose key order is not the query order, so the list is sorted afterwards.
        rankingRef.orderByChild("rank").limitToFirst(100).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // When the node holds no data, getValue yields null and keySet throws; the
                    // catch then leaves the list empty and the finally block shows emptyView.
                    rankingList.clear();
                    HashMap<String, Object> items = (HashMap<String, Object>) dataSnapshot.getValue();
                    Set<String> keySet = items.keySet();
                    Iterator<String> iter = keySet.iterator();
                    if (iter != null) {
                        String key;
                        HashMap<String, Object> item;
                        RankingInfo info;
                        while (iter.hasNext()) {
                            key = iter.next();
                            item = (HashMap<String, Object>) items.get(key);
                            info = new RankingInfo();
                            info.setUid(key);
                            // A rank that is not a Long throws a ClassCastException, ending the
                            // loop with the entries added so far.
                            info.setRanking((Long) item.get("rank"));
                            info.setCountry(country);
                            rankingList.add(info);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // The empty-view check runs before the header entries are added, so those
                    // three entries never count as content.
                    swipeRefresh.setRefreshing(false);
                    if (rankingList != null && rankingList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                // Ascending rank, so rank 1 comes first.
                Collections.sort(rankingList, rankComparator);

                RankingInfo info = new RankingInfo();
                info.setUid("header");
                // Worked once, lazily: a 300px layout with 1dp equal to 3px gives 297; an
                // unmeasured layout gives 0 - 3 = -3, which is still -1 or less, so the next load
                // measures again.
                if (headerHeight <= -1 && returnTotalLayout != null) {
                    headerHeight=returnTotalLayout.getHeight()-CommonUtils.getDpToPix(getActivity(), 1.0);
                }
                info.setRanking(headerHeight);


                // The same object goes in three times, one per column, so the whole first grid row
                // is header.
                rankingList.add(0, info);
                rankingList.add(1, info);
                rankingList.add(2, info);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Only the spinner stops; the list and the empty view keep their previous state.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void loadWeeklyRanking() {
        // Same steps as the daily load, but it reads the weekly node and does not read the country
        // setting.
        rankingRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("weekly");
        rankingRef.orderByChild("rank").limitToFirst(100).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // The list is cleared before parsing, so a failed parse leaves it empty or
                    // partly filled.
                    rankingList.clear();
                    HashMap<String, Object> items = (HashMap<String, Object>) dataSnapshot.getValue();
                    Set<String> keySet = items.keySet();
                    Iterator<String> iter = keySet.iterator();
                    if (iter != null) {
                        String key;
                        HashMap<String, Object> item;
                        RankingInfo info;
                        while (iter.hasNext()) {
                            key = iter.next();
                            item = (HashMap<String, Object>) items.get(key);
                            info = new RankingInfo();
                            info.setUid(key);
                            info.setRanking((Long) item.get("rank"));
                            info.setCountry(country);
                            rankingList.add(info);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // As in the daily load, visibility depends only on parsed entries.
                    swipeRefresh.setRefreshing(false);
                    if (rankingList != null && rankingList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                Collections.sort(rankingList, rankComparator);

                RankingInfo info = new RankingInfo();
                info.setUid("header");

                // headerHeight is shared with the daily load, so whichever load runs first sets
                // it.
                if (headerHeight <= -1 && returnTotalLayout != null) {
                    headerHeight=returnTotalLayout.getHeight()-CommonUtils.getDpToPix(getActivity(), 1.0);
                }
                info.setRanking(headerHeight);

                // Three copies of one placeholder fill the first row of the three-column grid.
                rankingList.add(0, info);
                rankingList.add(1, info);
                rankingList.add(2, info);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendUpdateReceiver);
    }

    /**
     * onReceive is empty, so the broadcast has no effect on the list.
     */
    private BroadcastReceiver friendUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Reloads the list for the current type without asking the parent fragment to reload the
     * user's own rank.
     */
    public void refreshCountryList() {
        if (rankingType == TYPE_GLOBAL) {
            loadWeeklyRanking();
        } else if (rankingType == TYPE_NATIONAL) {
            loadDailyRanking();
        }
    }

    /**
     * Pull-to-refresh ends up here; for each type the parent's own-rank reload comes before this
     * list's reload.
     */
    public void refreshList() {
        if (rankingType == TYPE_NATIONAL) {

            if (getParentFragment() instanceof RankingFragment) {
                ((RankingFragment) getParentFragment()).loadMyCountryRanking();
            }
            loadDailyRanking();
        } else if (rankingType == TYPE_GLOBAL) {

            if (getParentFragment() instanceof RankingFragment) {
                ((RankingFragment) getParentFragment()).loadMyGlobalRanking();
            }
            loadWeeklyRanking();
        }
    }

    /**
     * Returns -1, 0 or 1 from direct comparisons rather than subtracting, so large rank values
     * cannot overflow the int result.
     */
    private Comparator<RankingInfo> rankComparator = new Comparator<RankingInfo>() {
        @Override
        public int compare(RankingInfo item1, RankingInfo item2) {
            int compare = 0;
            if (item1.getRanking() > item2.getRanking()) {
                compare = 1;
            } else if (item1.getRanking() == item2.getRanking()) {
                compare = 0;
            } else {
                compare = -1;
            }
            return compare;
        }
    };


    /**
     * Safe to call before onCreateView, since a null adapter is skipped.
     */
    public void refreshListAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private Handler handler = new Handler();


    private int quick_return_state = 0; //0: 최상단,default, 1:down ,2:up
    /**
     * rawY at which the current state began; in state 1 it follows the lowest rawY reached.
     */
    private int stateStartY = 0;
    /**
     * -1 means unknown and keeps scrollY at 0. A height read before layout is 0, which clamps
     * every translation to 0, so the header never moves.
     */
    private int quickReturnHeight = -1;
    /**
     * -1 or less means not measured yet, which lets the next load try again.
     */
    private int headerHeight=-1;


    /**
     * Last offset applied to topLayout, kept within -quickReturnHeight to 0.
     */
    private long returnTranslationY = 0;
    private boolean returnVDefault = false;

    /**
     * Called from onCreateView, before layout has run, so getHeight may still return 0.
     */
    public void setQuickReturn() {

        if (quickReturnLayout != null) {
            quickReturnHeight = quickReturnLayout.getHeight();
            Log.e("jordan.recyclerscroll", "mQuickReturnHeight = " + quickReturnHeight);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when the content scrolls toward its end.
                totalScrollY += dy;
                if (totalScrollY < 0) {
                    totalScrollY = 0;
                }
                scrollY = 0; //최상단은 0
                int i = 0;
                // Pull-to-refresh is allowed only while the first child's top is at or below the
                // list's top edge, or when there are no children.
                if (recyclerView.getChildAt(i) != null) {
                    View firstVisible = recyclerView.getChildAt(0);
                    int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ?
                            0 : firstVisible.getTop();
                    swipeRefresh.setEnabled(topRowVerticalPosition >= 0);
                } else {
                    swipeRefresh.setEnabled(true);
                }


                // Scroll distance counts only once the header height is known.
                if (quickReturnHeight != -1) {
                    scrollY = totalScrollY;
                }


                // Example: 500px scrolled gives rawY -500.
                int rawY = -scrollY;
                int translationY = 0;
                // State 0 moves the header with the content, state 1 keeps it hidden while
                // scrolling down, state 2 brings it back while scrolling up.
                switch (quick_return_state) {
                    case 0:
                        translationY = rawY;
                        // Once rawY passes below -quickReturnHeight, the header is fully off
                        // screen and state 1 begins.
                        if (rawY < -quickReturnHeight) {
                            quick_return_state = 1;
                            stateStartY = rawY;
                        }
                        break;
                    // Translation follows rawY, but the clamp below holds it at
                    // -quickReturnHeight, so the header stays hidden; with height 120 and rawY
                    // -500 it sits at -120.
                    case 1:

                        translationY = rawY;

                        // Any upward movement past the lowest point reached starts the return in
                        // state 2.
                        if (rawY <= stateStartY) {
                            stateStartY = rawY;
                        } else {
                            quick_return_state = 2;
                        }
                        break;
                    case 2:

                        // Example: with height 120 and stateStartY -500, scrolling up to rawY -450
                        // gives -450 + 500 - 120 = -70, so the header is 70 pixels above its
                        // resting place.
                        translationY = (rawY - stateStartY) - quickReturnHeight;
                        // Scrolling up past full exposure moves the reference point, so further
                        // downward scroll hides the header again from the start.
                        if (translationY > 0) {
                            translationY = 0;
                            stateStartY = rawY - quickReturnHeight;
                        }

                        // Getting back to the very top returns to state 0 with no offset.
                        if (rawY == 0) {
                            quick_return_state = 0;
                            translationY = 0;
                        }

                        // Example: with stateStartY -500 and height 120, scrolling down to rawY
                        // -650 gives -150 - 120 = -270, which is below -120, so state 1 starts
                        // again from -650.
                        if (translationY < -quickReturnHeight) {
                            quick_return_state = 1;
                            stateStartY = rawY;
                        }

                        break;
                    default:
                        break;
                }
                // Final clamp to the range -quickReturnHeight to 0, whatever the state produced.
                if (translationY < -quickReturnHeight) {
                    translationY = -quickReturnHeight;
                }
                if (translationY > 0) {
                    translationY = 0;
                }
                Log.e("quill", "dd:" + translationY);
                // Stored for getTotalReturnY and for the restore in onResume.
                returnTranslationY = translationY;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    returnAnimation = new TranslateAnimation(0, 0, translationY, translationY);
                    returnAnimation.setFillAfter(true);
                    returnAnimation.setDuration(0);
                    topLayout.startAnimation(returnAnimation);
                } else {
                    topLayout.setTranslationY(translationY);
                }
            }
        });
    }

    /**
     * The last applied offset, 0 after scrollToTop or before any scroll.
     */
    public long getTotalReturnY() {
        Log.e("quill", "dddd:" + returnTranslationY);
        return returnTranslationY;
    }

    /**
     * The flag is consumed by the next onResume.
     */
    public void setReturnVDefault() {
        returnVDefault = true;
    }


    /**
     * stateStartY is left as is because state 0 assigns it again before any state reads it.
     */
    public void scrollToTop() {
        totalScrollY = 0;
        quick_return_state = 0;
        returnTranslationY = 0;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            returnAnimation = new TranslateAnimation(0, 0, 0, 0);
            returnAnimation.setFillAfter(true);
            returnAnimation.setDuration(0);
            topLayout.startAnimation(returnAnimation);
        } else {
            topLayout.setTranslationY(0);
        }

        // Jumps straight to the first item; the offset and state were already reset above.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().scrollToPosition(0);

        }
    }
}
