/*
 * Runs a two-page pager whose tab labels both switch pages and follow the current page. Fragments
 * made by the adapter are kept in a position-keyed map so refreshPage can reach the live instance.
 * A single Firebase read fetches the notice for the device language. refreshPage is called on page
 * selection, when the notice read ends and after each adapter update, so page 0 gets its notice
 * after both its view and the notice exist, in whichever order they arrive.
 */
package tv.pandora.plup.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.Locale;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.ui.chat.LogListFragment;
import tv.pandora.plup.ui.chat.PushLogFragment;

/**
 * The user's logs in two tabs: conversations (LogListFragment, headed by the notice kept for the
 * device language) and received pushes (PushLogFragment). Each tab loads when it is first shown.
 */
public class LogListActivity extends ActionBarActivity implements View.OnClickListener {

    private CustomViewPager viewPager;
    private TextView logTab;
    private TextView pushTab;
    /**
     * Live pages keyed by position 0 or 1. instantiateItem puts entries and destroyItem removes
     * them, so a missing key means the page has no fragment now and refreshPage skips it.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    /**
     * Stays empty when the read finds no contents. noticeLoaded turns true after success or
     * cancellation, and page 0 gets setNotice after either outcome.
     */
    private String notice = "";
    private boolean noticeLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.loglist_activity_ui);
        ((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

        findViewById(R.id.layout_back).setOnClickListener(this);
        logTab = (TextView) findViewById(R.id.tv_tab_log);
        pushTab = (TextView) findViewById(R.id.tv_tab_push);
        logTab.setOnClickListener(this);
        pushTab.setOnClickListener(this);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new LogPagerAdapter(getSupportFragmentManager()));
        // onClick only calls setCurrentItem, so tab colours and page refresh for taps also come
        // through this listener.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
                refreshPage(position);
            }
        });
        // Colours the tabs for the starting page 0 before any page change is reported.
        showTab(0);
        loadNotice();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                finish();
                break;
            case R.id.tv_tab_log:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_tab_push:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Only positions 0 and 1 light a tab; any other value dims both.
     */
    private void showTab(int position) {
        int on = ContextCompat.getColor(this, R.color.layout_accent);
        int off = ContextCompat.getColor(this, R.color.layout_text_sub);
        logTab.setTextColor(position == 0 ? on : off);
        pushTab.setTextColor(position == 1 ? on : off);
    }

    /** The notice under notice_marquee/<language>; the last child's contents wins, as in the feed. */
    private void loadNotice() {
        // For an English device the language code is "en", so the read goes to notice_marquee/en.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        new Firebase(PlupConfig.FIREBASE_URL).child("notice_marquee").child(language)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            // A child without contents leaves the value kept from an earlier
                            // child.
                            Object contents = child.child("contents").getValue();
                            if (contents != null) {
                                notice = contents.toString();
                            }
                        }
                        // Set before refreshPage so its check passes. If page 0 has no view yet,
                        // the call returns and finishUpdate delivers the notice later.
                        noticeLoaded = true;
                        refreshPage(0);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        // A failed read still releases page 0, which then gets the empty notice.
                        noticeLoaded = true;
                        refreshPage(0);
                    }
                });
    }

    /** Loads a tab once its view exists; the conversations wait for the notice. */
    private void refreshPage(int position) {
        Fragment f = fragments.get(position);
        if (f == null || f.getView() == null) {
            return;
        }
        if (f instanceof LogListFragment) {
            // Until the read finishes, page 0 gets nothing here; both read callbacks call back in
            // with position 0.
            if (noticeLoaded) {
                ((LogListFragment) f).setNotice(notice);
            }
        } else if (f instanceof PushLogFragment) {
            ((PushLogFragment) f).setActivityRefreshLogDataList();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for a
     * position, so instantiateItem, not getItem, is where the live fragment is captured.
     */
    class LogPagerAdapter extends FragmentPagerAdapter {

        LogPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // getCount limits positions to 0 and 1; any position but 0 gets the push page.
            return position == 0 ? LogListFragment.newInstance(position) : PushLogFragment.newInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the super call so refreshPage stops finding a page that is being
            // destroyed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // The added pages have their views once the update is committed.
            super.finishUpdate(container);
            // Refreshes only the current page; the other page waits for its onPageSelected.
            refreshPage(viewPager.getCurrentItem());
        }
    }
}
