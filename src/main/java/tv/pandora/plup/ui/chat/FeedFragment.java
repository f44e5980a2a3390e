/*
 * Shows the main feed from the mainFeedList node of Firebase in a RecyclerView, newest first, with
 * an optional notice row pinned at the top. On view creation setupViews wires up the list,
 * pull-to-refresh and the write button. loadNotice then fetches the notice for the device language
 * and, whatever the outcome, starts the first page load through setListDataFirst. loadFeeds pages
 * backwards by timeStamp in pages of 30, sharing lastTimeStamp, endReached and loaded across
 * calls; until the first query answers, refresh, load-more and write-finish reloads are ignored.
 * Local broadcasts scroll the list to the top or reload it after a post is written, and
 * onActivityResult applies removals and count changes returned from the comment screen.
 */
package tv.pandora.plup.ui.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import jp.recyclerview.animators.item.ListItemAnimator;

import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.EndlessScrollListener;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.ui.FeedWriteActivity;
import tv.pandora.plup.ui.adapter.FeedMainAdapter;

public class FeedFragment extends Fragment implements View.OnClickListener {
    Firebase firebase;
    private View rootView;
    private DisplayImageOptions displayOptions;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FeedMainAdapter adapter;
    /**
     * Notice row built by loadNotice; when non-null it is reinserted at index 0 on every replacing
     * load.
     */
    private FeedMainInfo noticeInfo;
    /**
     * Count labels handed in through setGoDetailView; when both are set, onActivityResult writes
     * the returned counts into them once and then clears them.
     */
    private TextView commentCountView;
    private TextView starCountView;

    private ArrayList<FeedMainInfo> feedList = new ArrayList<>();
    Handler handler = new Handler();
    private boolean isLoading = false;
    /**
     * Set true only when a feed query returns or is cancelled; loadFeeds with first=false returns
     * at once while it is false.
     */
    private boolean loaded = false;
    /**
     * Set when a page yields no new rows, or after any load in only-mine mode; later load-more
     * calls then stop before querying, until a replacing load resets it.
     */
    private boolean endReached = false;
    /**
     * Timestamp of the oldest feed row shown, used as the endAt bound of the next page; -1 means
     * no page yet, which also turns off the newer-than filter in onDataChange.
     */
    private long lastTimeStamp = -1;
    private final int pageSize = 30;
    /**
     * Guards each append to feedList in the query callback.
     */
    private Object feedLock = new Object();

    /**
     * When true, queries select this user's posts by uid instead of paging by timestamp.
     */
    private boolean showOnlyMine = false;

    /**
     * Request code matched in onActivityResult for results coming back from the comment screen.
     */
    public static int REQUEST_FEED_COMMENT = 3111;

    /**
     * Orders rows by descending timeStamp, so the newest comes first; for example stamps 100, 300,
     * 200 sort as 300, 200, 100.
     */
    private Comparator<FeedMainInfo> timeStampComparator = new Comparator<FeedMainInfo>() {
        @Override
        public int compare(FeedMainInfo item1, FeedMainInfo item2) {
            int compare;
            if (item1.getTimeStamp() > item2.getTimeStamp())
                compare = -1;
            else if (item1.getTimeStamp() == item2.getTimeStamp())
                compare = 0;
            else
                compare = 1;

            return compare;
        }
    };

    /**
     * Creates the fragment with the given index stored under the "page" argument.
     */
    public static FeedFragment newInstance(int page) {
        FeedFragment fragmentFirst = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view survives view recreation, but setupViews below still runs on every
        // call, building a new adapter and reloading the notice and feed into the same feedList.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.feed_mainlist_ui, container, false);

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();

        setupViews();

        // One receiver is registered for two actions; the single unregister in onDestroyView
        // removes both registrations, so each onCreateView is paired with it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver, new IntentFilter("tv.pandora.plup.ACTION_FEED_MAIN_SCROLL_TOP"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver, new IntentFilter("tv.pandora.plup.ACTION_FEED_WRITE_FINISH"));
        return rootView;
    }

    /**
     * Lets a caller hand in the comment and star count labels of a detail view, so the next
     * comment result updates those labels directly instead of refreshing the list.
     */
    public void setGoDetailView(TextView tv_count_comment, TextView tv_count_star) {
        this.commentCountView = tv_count_comment;
        this.starCountView = tv_count_star;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {   // 커멘트에서 받은 정보를 UI 에 반영한다.

        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_FEED_COMMENT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {

                // A removal result deletes the first row whose key matches; the list is refreshed
                // even when the key is missing or not found.
                boolean isRemove = data.getBooleanExtra("removeFeed", false);
                String key = data.getStringExtra("key");
                if (isRemove) { // 제거 되었다면
                    if (!TextUtils.isEmpty(key)) {
                        for (FeedMainInfo m : feedList) {
                            if (key.equals(m.getKey())) {
                                // Breaking right after the removal keeps the for-each loop from
                                // advancing over the modified list.
                                feedList.remove(m);
                                break;
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // -1 marks a count the result did not carry, and such a count leaves the row
                    // unchanged.
                    long comment_count = data.getLongExtra("comment_count", -1);
                    long star_count = data.getLongExtra("star_count", -1);

                    FeedMainInfo repl = null;
                    if (!TextUtils.isEmpty(key)) {
                        for (FeedMainInfo m : feedList) {
                            if (key.equals(m.getKey())) {
                                repl = m;
                                break;
                            }
                        }
                    }

                    if (repl != null) {
                        if (comment_count >= 0) {
                            repl.setFeed_comment_count(comment_count);
                        }

                        if (star_count >= 0) {
                            repl.setFeed_star_count(star_count);
                        }
                    }

                    // With detail labels attached, only those labels are updated, and only for
                    // counts above zero; the list is not notified in this branch. Clearing the
                    // labels sends later results back to refreshing the list.
                    if (commentCountView != null && starCountView != null) {
                        if (repl != null) {
                            if (comment_count > 0) {
                                commentCountView.setText("" + comment_count);
                            }

                            if (star_count > 0) {
                                starCountView.setText("" + star_count);
                            }
                        }

                        commentCountView = null;
                        starCountView = null;
                    } else
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    private void setupViews() {
        // All feed queries run against mainFeedList under this root.
        firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        adapter = new FeedMainAdapter(getActivity(), feedList, this);
        recyclerView.setAdapter(adapter);
        adapter.SetOnItemClickListener(new FeedMainAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new ListItemAnimator(1.0f));
        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(100);

        // Scrolling near the end asks for the next older page; loadFeeds ignores the request until
        // the first load has finished.
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadFeeds(false, false);
            }
        };

        recyclerView.addOnScrollListener(endlessScrollListener);
        endlessScrollListener.setTransitionEffect(4);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh before the first load completes is ignored, so only the initial
                // query runs.
                if (loaded) {
                    loadFeeds(true, false);
                }
            }
        });
        swipeRefresh.setRefreshing(false);
        loadNotice();

        rootView.findViewById(R.id.iv_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks a random hint from the feed_hint array for the compose screen; the array
                // must be non-empty or nextInt throws.
                String[] hints = getResources().getStringArray(R.array.feed_hint);
                Random r = new Random();
                String hintText = hints[r.nextInt(hints.length)];
                Intent i = new Intent(getActivity(), FeedWriteActivity.class);
                i.putExtra("uid", CommonUtils.getAuthUid(getActivity()));
                i.putExtra("hintText", hintText);
                i.putExtra("write_type", "main");
                startActivity(i);
            }
        });
    }

    EndlessScrollListener endlessScrollListener;

    /**
     * Reads notice_marquee/<language> once and calls setListDataFirst on every path (data, cancel,
     * exception or no language), so the first feed load waits until the notice is ready to be
     * inserted.
     */
    private void loadNotice() {

        String language = Locale.getDefault().getLanguage();
        if (language != null) {
            try {
                Firebase notice_firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice_marquee").child(
                        language.toLowerCase());

                notice_firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot != null) {
                                if (dataSnapshot.getValue() != null) {
                                    String desc = "";
                                    long time = -1;

                                    try {
                                        JSONObject j1 = (JSONObject) CommonUtils.toJSON((HashMap)dataSnapshot.getValue());

                                        // Each child overwrites desc and time, so the notice holds
                                        // whichever child the iterator returns last.
                                        Iterator<String> iter = j1.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            try {
                                                JSONObject obj = j1.getJSONObject(key);
                                                desc = obj.optString("contents");
                                                time = obj.optLong("time");
                                            } catch (Exception e) {
                                                ErrorLogger.INSTANCE.error("subal", e);
                                            }
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.INSTANCE.error("subal", e);
                                    }

                                    // The notice is built whenever data exists, even if parsing
                                    // failed, leaving empty text and time -1; type 1 sets it apart
                                    // from feed rows, which get type 2.
                                    noticeInfo = new FeedMainInfo();
                                    noticeInfo.setKey("plup_notice");
                                    noticeInfo.setTimeStamp(time);
                                    noticeInfo.setType(1L);
                                    noticeInfo.setMessage(desc);
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.INSTANCE.error("subal", e);
                        }

                        setListDataFirst();
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        setListDataFirst();
                    }
                });
            } catch (Exception e) {
                setListDataFirst();
                ErrorLogger.INSTANCE.error("subal", e);
            }
        } else
            setListDataFirst();
    }

    /**
     * Starts the first load, replacing the list and bypassing the loaded check.
     */
    public void setListDataFirst() {
        loadFeeds(true, true);
    }

    /**
     * replace=true clears the list and fetches the newest page; replace=false fetches the page
     * older than lastTimeStamp; first=true skips the loaded gate for the initial call.
     */
    private void loadFeeds(boolean replace, boolean first) {
        if (!first) {
            if (loaded == false)
                return;
        }

        swipeRefresh.setRefreshing(true);
        Query mQuery = null;
        final boolean isMe = showOnlyMine;
        if (replace) {
            // limitToLast on a timeStamp ordering returns the 30 newest rows; in only-mine mode
            // this is replaced by a uid equality query with no page limit.
            mQuery = firebase.orderByChild("timeStamp").limitToLast(pageSize);

            if (showOnlyMine)
                mQuery = firebase.orderByChild("uid").equalTo(CommonUtils.getAuthUid(getActivity()));

            // Resetting paging state here means the endReached check below never blocks a
            // replacing load.
            lastTimeStamp = -1;
            endReached = false;

            if (endlessScrollListener != null)
                endlessScrollListener.setInit();

            feedList.size();
            feedList.clear();
            adapter.notifyDataSetChanged();

            if (noticeInfo != null) {
                feedList.add(0, noticeInfo);
                adapter.notifyItemInserted(0);
            }
        } else {
            // endAt is inclusive, so this page repeats the oldest row already shown, which
            // onDataChange drops by key. Example: if the oldest shown row has stamp 1000, this
            // returns up to 30 rows with stamps of at most 1000, that row included.
            mQuery = firebase.orderByChild("timeStamp").endAt(lastTimeStamp).limitToLast(pageSize);

            if (showOnlyMine)
                mQuery = firebase.orderByChild("uid").equalTo(CommonUtils.getAuthUid(getActivity()));
        }

        // Only a load-more can stop here; the spinner started above is turned off again.
        if (endReached) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (mQuery == null)
            return;

        mQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {

                        try {
                            ArrayList<FeedMainInfo> mList = DataSnapshotParser.parseFeedMainInfoList(dataSnapshot);
                            if (mList != null) {

                                // Sorting newest first makes the last element the oldest, which
                                // becomes the next lastTimeStamp.
                                Collections.sort(mList, timeStampComparator);

                                if (mList.size() > 0) {
                                    FeedMainInfo d;
                                    FeedMainInfo ori_last = null;

                                    // When the list is empty, get(-1) throws and ori_last stays
                                    // null.
                                    try {
                                        ori_last = feedList.get(feedList.size() - 1);
                                    } catch (Exception e) {
                                    }

                                    // drop items newer than the last page and the already shown last item
                                    ArrayList<FeedMainInfo> remove_list = new ArrayList<>();
                                    for (FeedMainInfo m : mList) {
                                        // Rows newer than the current bound cannot belong to an
                                        // older page; the check is skipped after a replace, when
                                        // lastTimeStamp is -1.
                                        if (lastTimeStamp > 0) {
                                            if (m.getTimeStamp() > lastTimeStamp) {
                                                remove_list.add(m);
                                                continue;
                                            }
                                        }

                                        if (ori_last != null) {
                                            if (ori_last.getKey().equals(m.getKey())) {
                                                remove_list.add(m);
                                            }
                                        }
                                    }

                                    for (FeedMainInfo m : remove_list) {
                                        mList.remove(m);
                                    }

                                    // Example: a first page with stamps 5000 down to 1000 sets
                                    // lastTimeStamp to 1000; the next page returns 1000 down to
                                    // 400, minus the repeated 1000 row, so lastTimeStamp becomes
                                    // 400. An empty remainder marks the end.
                                    if (mList.size() > 0) {
                                        d = mList.get(mList.size() - 1);
                                        lastTimeStamp = d.getTimeStamp();
                                    } else
                                        endReached = true;
                                } else {
                                    endReached = true;
                                }

                                // Rows are appended in order after any existing rows, including
                                // the notice, each with its own insertion notice.
                                for (FeedMainInfo m : mList) {
                                    synchronized (feedLock) {
                                        m.setType(2L);
                                        int s = feedList.size();
                                        feedList.add(s, m);
                                        adapter.notifyItemInserted(s);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // Only-mine results come from a single unpaged query, so paging stops after it.
                if (isMe) {
                    endReached = true;
                }
                swipeRefresh.setRefreshing(false);
                // The first answer, success or cancel, enables refresh, load-more and reloads.
                loaded = true;
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
                loaded = true;
            }
        });
    }

    /**
     * Scroll-to-top moves the list to row 0; write-finish reloads from the newest page once the
     * first load has completed.
     */
    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("tv.pandora.plup.ACTION_FEED_MAIN_SCROLL_TOP".equals(intent.getAction())) {
                scrollToTop();
            } else if ("tv.pandora.plup.ACTION_FEED_WRITE_FINISH".equals(intent.getAction())) {
                if (loaded)
                    loadFeeds(true, false);
            }
        }
    };

    /**
     * Jumps without animation, and does nothing before setupViews has created the layout manager.
     */
    public void scrollToTop() {
        if (layoutManager != null)
            layoutManager.scrollToPosition(0);
    }
}
