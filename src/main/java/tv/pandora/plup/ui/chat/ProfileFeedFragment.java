/*
 * Shows one user's profile posts in a three-column grid, read page by page from the Firebase
 * "profileFeed" node under the uid argument and kept newest first. loadFeed either resets and
 * fetches the newest page, or fetches the next older page below the lastTimeStamp cursor. It is
 * run from onActivityCreated, updateFeed, the endless scroll listener and a local "write finished"
 * broadcast. Removal broadcasts and comment-screen results edit feedList in place. feedList is the
 * same list the adapter draws, so each change is followed by notifyDataSetChanged. A feedKey
 * argument makes the first full load open that post's comment screen, fetching the post by key
 * when it is not in the first page.
 */
package tv.pandora.plup.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.EndlessScrollListener;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.ui.FeedCommentActivity;
import tv.pandora.plup.ui.ProfileInfoFeedDetailActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.adapter.ProfileFeedAdapter;

public class ProfileFeedFragment extends Fragment {

    private View rootView;
    private String uid;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private final int requestCode = 1112;
    private ProfileFeedAdapter adapter;
    private ArrayList<ProfileChatInfo> feedList = new ArrayList<ProfileChatInfo>();
    private EndlessScrollListener scrollListener;
    private Object lock = new Object();
    /**
     * Timestamp of the oldest post shown so far, used as the endAt bound of the next page; -1
     * means no page has been read and is restored by every replace load.
     */
    private long lastTimeStamp = -1;
    /**
     * Posts asked for per query; limitToLast picks the 30 with the largest timeStamp at or below
     * the bound.
     */
    private final int pageSize = 30;
    /**
     * Set when a page brings no new posts, which stops onLoadMore from querying again; only a
     * replace load clears it.
     */
    private boolean endReached = false;
    /**
     * Copied from ProfileInfoActivity.checkFam(); when false, posts with permission 1 or more are
     * dropped and the empty-state text differs.
     */
    private boolean isFamily = false;

    /**
     * Sorts by timeStamp descending without subtracting longs, so index 0 is the newest and the
     * last element the oldest; e.g. 500 against 300 gives -1, putting 500 first.
     */
    private Comparator<ProfileChatInfo> timeStampComparator = new Comparator<ProfileChatInfo>() {
        public int compare(final ProfileChatInfo item1, final ProfileChatInfo item2) {
            int compare = 0;
            if (item1.getTimeStamp() > item2.getTimeStamp()) {
                compare = -1;
            } else if (item1.getTimeStamp() == item2.getTimeStamp()) {
                compare = 0;
            } else {
                compare = 1;
            }
            return compare;
        }
    };

    /**
     * Key of a post to open once it is loaded; openFeed sets it to null, so the open happens at
     * most once per argument.
     */
    private String feedKey;

    public static ProfileFeedFragment newInstance(final int page, final String uid, final String feedKey) {
        ProfileFeedFragment fragmentFirst = new ProfileFeedFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("uid", uid);
        // The key is only stored when non-empty, so an absent key reads back as null in
        // onCreateView.
        if (!TextUtils.isEmpty(feedKey)) {
            args.putString("feedKey", feedKey);
        }
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // rootView is kept across view re-creation, so inflated is true only the first time and
        // the spacing decoration is not stacked again on the reused RecyclerView.
        boolean inflated = rootView == null;
        if (inflated) {
            rootView = inflater.inflate(R.layout.profile_info_feed_list_ui, container, false);
        }

        uid = getArguments().getString("uid");
        feedKey = getArguments().getString("feedKey");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setVerticalScrollBarEnabled(false);
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity().getBaseContext(), 3);
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setHasFixedSize(true);
        if (inflated) {
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, CommonUtils.getDpToPix(getActivity(), 1.0), false));
        }
        // The adapter is rebuilt on each call but wraps the same feedList, so posts already loaded
        // stay visible.
        adapter = new ProfileFeedAdapter(getActivity(), feedList, this, uid);
        // A tap on a cell (outside its picture) opens the post's detail, which reports a removal back through ACTION_FEED_REMOVE_FINISH.
        adapter.SetOnItemClickListener(new ProfileFeedAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Guards against a stale position after the list has shrunk.
                if (feedList.size() > position) {
                    Intent intent = new Intent(getActivity(), ProfileInfoFeedDetailActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("profileChatInfo", feedList.get(position).getHashMap());
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        scrollListener = new EndlessScrollListener(mGridLayoutManager) {
            @Override
            public void onLoadMore(final int current_page) {

                Log.e("dev", "-------------" + current_page);

                // Once a page has come back with nothing new, further scrolling issues no queries
                // until a replace load.
                if (!endReached) {
                    loadFeed(false);
                }

            }
        };

        recyclerView.setOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
        // Pull-to-refresh is disabled; the spinner is only driven by loadFeed as a loading
        // indicator.
        swipeRefresh.setEnabled(false);

        // One receiver is registered for both actions; any earlier registration from a previous
        // view is dropped first, and it is removed in onDestroy, which unregisters it from every
        // filter it was added with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver,
                new IntentFilter("tv.pandora.plup.ACTION_FEED_WRITE_FINISH"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(feedReceiver,
                new IntentFilter("tv.pandora.plup.ACTION_FEED_REMOVE_FINISH"));

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // isFamily is set before the first load so the permission filter and empty text apply to
        // the first page.
        if (getActivity() instanceof ProfileInfoActivity) {
            isFamily = ((ProfileInfoActivity) getActivity()).checkFam();
        }

        loadFeed(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(feedReceiver);

    }

    /**
     * A write finish reloads from the newest page; a removal drops every entry with the broadcast
     * key, and any exception in either path is swallowed.
     */
    private BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {
                if ("tv.pandora.plup.ACTION_FEED_WRITE_FINISH".equals(intent.getAction())) {

                    loadFeed(true);

                } else if ("tv.pandora.plup.ACTION_FEED_REMOVE_FINISH".equals(intent.getAction())) {

                    String key = intent.getStringExtra("key");
                    if (!TextUtils.isEmpty(key)) {
                        // Matches are collected first and removed afterwards, because removing
                        // inside the for-each over feedList would throw
                        // ConcurrentModificationException.
                        ArrayList<ProfileChatInfo> remove_list = new ArrayList<ProfileChatInfo>();
                        for (ProfileChatInfo chatInfo : feedList) {
                            synchronized (lock) {
                                if (key.equals(chatInfo.getKey())) {
                                    remove_list.add(chatInfo);
                                }
                            }
                        }

                        for (ProfileChatInfo chatInfo : remove_list) {
                            feedList.remove(chatInfo);
                        }

                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                    }

                }
            } catch (final Exception e) {
            }
        }
    };

    /**
     * replace=true clears the list and cursor and asks for the newest page; replace=false asks for
     * posts at or below lastTimeStamp. Because endAt is inclusive, the oldest post already shown
     * comes back in the next page and is dropped below. E.g. shown posts end at timeStamp 971; the
     * query returns 971 plus up to 29 older ones, 971 matches the last shown key and is removed,
     * and the new cursor becomes the oldest remaining timestamp.
     */
    private void loadFeed(final boolean replace) {

        // The spinner stays on until one of the two callbacks turns it off.
        swipeRefresh.setRefreshing(true);

        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileFeed").child(uid);
        Query mQuery;

        boolean isFeedGos = false;

        if (replace) {
            mQuery = firebase.orderByChild("timeStamp").limitToLast(pageSize);
            // The grid is emptied right away, before the response arrives.
            feedList.clear();
            adapter.notifyDataSetChanged();
            lastTimeStamp = -1;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.setInit();
            }

            // Opening a target post is only attempted on a replace load, and only while feedKey is
            // still set.
            if (!TextUtils.isEmpty(feedKey)) {
                isFeedGos = true;
            }

        } else {
            mQuery = firebase.orderByChild("timeStamp").endAt(lastTimeStamp).limitToLast(pageSize);
        }

        // Final copy so the anonymous listener can read the flag.
        final boolean isFeedGo = isFeedGos;

        mQuery.addListenerForSingleValueEvent(new ValueEventListener() {

            public void onDataChange(final DataSnapshot dataSnapshot) {
                // Becomes true when the target key is found in this page, so the direct fetch
                // below is skipped.
                boolean isFeedgogo = false;
                if (dataSnapshot != null) {
                    try {

                        ArrayList<ProfileChatInfo> mList = DataSnapshotParser.parseProfileChatInfoList(dataSnapshot);
                        if (mList != null) {
                            if (mList.size() > 0) {
                                // Sorting makes the last element the oldest, which is what becomes
                                // the cursor.
                                Collections.sort(mList, timeStampComparator);
                                ProfileChatInfo ori_last = null;
                                try {
                                    // The current oldest shown post; on an empty feedList get(-1)
                                    // throws and is caught, leaving null.
                                    ori_last = feedList.get(feedList.size() - 1);
                                } catch (Exception e) {
                                }

                                ArrayList<ProfileChatInfo> remove_list = new ArrayList<ProfileChatInfo>();

                                for (ProfileChatInfo chatInfo : mList) {
                                    if (isFeedGo && chatInfo.getKey().equals(feedKey)) {
                                        // openFeed clears feedKey, so later rows in this loop no
                                        // longer match.
                                        openFeed(chatInfo);
                                        isFeedgogo = true;
                                    }

                                    // Rows newer than the cursor are dropped, as is the row equal
                                    // to the last shown post; with the cursor at -1 after a reset
                                    // only the key check can apply.
                                    if (lastTimeStamp > 0 && chatInfo.getTimeStamp() > lastTimeStamp) {
                                        remove_list.add(chatInfo);
                                    } else {
                                        if (ori_last != null && ori_last.getKey().equals(chatInfo.getKey())) {
                                            remove_list.add(chatInfo);
                                        }
                                    }
                                }

                                for (ProfileChatInfo chatInfo : remove_list) {
                                    mList.remove(chatInfo);
                                }

                                // If every returned row was a duplicate, e.g. only the boundary
                                // post came back, mList is empty and paging ends.
                                if (mList.size() > 0) {
                                    ProfileChatInfo lastItem = mList.get(mList.size() - 1);
                                    lastTimeStamp = lastItem.getTimeStamp();
                                } else {
                                    endReached = true;
                                }
                            } else {
                                endReached = true;
                            }

                            // The permission filter runs after the cursor update, so hidden posts
                            // still move the cursor and a page of only hidden posts does not end
                            // paging.
                            if (!isFamily) {
                                ArrayList<ProfileChatInfo> remove_list = new ArrayList<ProfileChatInfo>();

                                for (ProfileChatInfo info : mList) {
                                    if (info.getPermission() >= 1) {
                                        remove_list.add(info);
                                    }
                                }

                                for (ProfileChatInfo info : remove_list) {
                                    mList.remove(info);
                                }

                            }

                            // Each new page is older than everything before it, so appending keeps
                            // feedList newest first.
                            feedList.addAll(mList);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (final Exception e) {
                    }

                }
                // Runs even when the snapshot is null or parsing threw.
                updateEmptyView();
                swipeRefresh.setRefreshing(false);

                // The target was not in the first page, so openFeed(null) fetches it by key.
                if (isFeedGo && !isFeedgogo) {
                    openFeed(null);
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A cancelled query leaves the list, cursor and endReached as they were.
                swipeRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Splits spacing pixels between neighbouring cells so every gap is the same width. With 3
     * columns and spacing 3 and no edge: column 0 gets left 0, right 2; column 1 left 1, right 1;
     * column 2 left 2, right 0, giving gaps of 2+1 and 1+2. With edge: left/right are 3/1, 2/2 and
     * 1/3, adding outer margins of 3.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(final int spanCount, final int spacing, final boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            final int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // With edges the first row also gets a top margin; without them only rows after
                // the first get one, so spacing sits between rows.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the comment screen's result: a remove flag deletes the post, otherwise comment
        // and star counts are copied onto the matching item.
        if (FeedFragment.REQUEST_FEED_COMMENT == requestCode) {

            if (resultCode == getActivity().RESULT_OK) {
                boolean isRemove = data.getBooleanExtra("removeFeed", false);
                String key = data.getStringExtra("key");
                if (isRemove) {
                    if (!TextUtils.isEmpty(key)) {
                        for (ProfileChatInfo chatInfo : feedList) {
                            if (key.equals(chatInfo.getKey())) {
                                // The loop breaks right after removing, so the iterator is never
                                // advanced past the change.
                                feedList.remove(chatInfo);
                                break;
                            }
                        }
                    }
                } else {
                    // -1 is the default for a missing extra, so only counts that were actually
                    // sent replace the stored ones.
                    long comment_count = data.getLongExtra("comment_count", -1);
                    long star_count = data.getLongExtra("star_count", -1);
                    ProfileChatInfo repl = null;
                    if (!TextUtils.isEmpty(key)) {
                        for (ProfileChatInfo chatInfo : feedList) {
                            if (key.equals(chatInfo.getKey())) {
                                repl = chatInfo;
                                break;
                            }
                        }
                    }

                    if (repl != null) {
                        if (comment_count >= 0) repl.setComment_count(comment_count);
                        if (star_count >= 0) repl.setStar_count(star_count);
                    }

                }

                adapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * Picks one of three messages: the signed-in user's own profile, another profile seen as
     * family, or another profile seen as non-family; an empty uid counts as another profile.
     */
    private void updateEmptyView() {

        TextView tv_empty_title = (TextView) rootView.findViewById(R.id.tv_empty_title);
        if (feedList.size() == 0) {

            rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(uid) || !uid.equals(CommonUtils.getAuthUid(getActivity()))) {
                if (isFamily) {
                    tv_empty_title.setText(R.string.feed_writing_feed_nodata_forfam);
                } else {
                    tv_empty_title.setText(R.string.feed_writing_feed_nodata_need_fam);
                }
            } else {
                tv_empty_title.setText(R.string.feed_writing_feed_nodata);
            }

        } else {
            rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }

    }

    /**
     * Re-reads the family status before reloading so the permission filter matches it.
     */
    public void updateFeed() {

        if (getActivity() instanceof ProfileInfoActivity) {
            isFamily = ((ProfileInfoActivity) getActivity()).checkFam();
        }

        loadFeed(true);
    }

    // Opens the feed named by feedKey; when it was not in the loaded page, fetches it by key first.
    private void openFeed(final ProfileChatInfo item) {

        if (!TextUtils.isEmpty(feedKey)) {
            if (item != null) {
                // Cleared before launching so the same post is not opened again by a later load.
                feedKey = null;

                FeedMainInfo mFeedMainInfo = new FeedMainInfo();

                mFeedMainInfo.setFeed_star_count(item.getStar_count());
                mFeedMainInfo.setFeed_comment_count(item.getComment_count());
                mFeedMainInfo.setUid(item.getUid());
                mFeedMainInfo.setKey(item.getKey());
                mFeedMainInfo.setRoom_uid(item.getUid());
                mFeedMainInfo.setRoom_key(item.getKey());
                mFeedMainInfo.setTimeStamp(item.getTimeStamp());
                mFeedMainInfo.setAuthor(item.getAuthor());
                mFeedMainInfo.setMessage(item.getMessage());
                mFeedMainInfo.setImgPath(item.getImgPath());
                mFeedMainInfo.setPermission(item.getPermission());

                Intent intent = new Intent(getActivity(), FeedCommentActivity.class);
                // The post is passed to FeedCommentActivity as a JSON string extra.
                intent.putExtra("FeedMainInfo", mFeedMainInfo.getJSONObject().toString());
                intent.putExtra("reTime", CommonUtils.getServerTimestamp());
                intent.putExtra("isProfileInfo", true);
                // Started for a result with FeedFragment.REQUEST_FEED_COMMENT, the code
                // onActivityResult checks.
                getActivity().startActivityForResult(intent, FeedFragment.REQUEST_FEED_COMMENT);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event",
                        "click:viewFeed", "mjProfilePopupViewFeed");
            } else {
                // Copies the key because feedKey is set to null below, before this fetch answers.
                final String feedKeyss = feedKey;
                // Reads the single post directly by its key under the user's profileFeed node.
                Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileFeed").child(uid).child(feedKey);
                firebase.addListenerForSingleValueEvent(new ValueEventListener() {

                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            try {
                                ProfileChatInfo item = DataSnapshotParser.parseProfileChatInfo(dataSnapshot);
                                if (!TextUtils.isEmpty(feedKeyss)) {

                                    // The key comes from the requested path and is set on the
                                    // parsed item before it is converted.
                                    item.setKey(feedKeyss);
                                    FeedMainInfo mFeedMainInfo = new FeedMainInfo();

                                    mFeedMainInfo.setFeed_star_count(item.getStar_count());
                                    mFeedMainInfo.setFeed_comment_count(item.getComment_count());
                                    mFeedMainInfo.setUid(item.getUid());
                                    mFeedMainInfo.setKey(item.getKey());
                                    mFeedMainInfo.setRoom_uid(item.getUid());
                                    mFeedMainInfo.setRoom_key(item.getKey());
                                    mFeedMainInfo.setTimeStamp(item.getTimeStamp());
                                    mFeedMainInfo.setAuthor(item.getAuthor());
                                    mFeedMainInfo.setMessage(item.getMessage());
                                    mFeedMainInfo.setImgPath(item.getImgPath());
                                    mFeedMainInfo.setPermission(item.getPermission());

                                    Intent intent = new Intent(getActivity(), FeedCommentActivity.class);
                                    intent.putExtra("FeedMainInfo", mFeedMainInfo.getJSONObject().toString());
                                    intent.putExtra("reTime", CommonUtils.getServerTimestamp());
                                    intent.putExtra("isProfileInfo", true);
                                    // Started without a result, unlike the in-page branch, so
                                    // nothing comes back to onActivityResult for it.
                                    getActivity().startActivity(intent);

                                    ((PlupApplication) getActivity().getApplication()).generateEvent("event",
                                            "click:viewFeed", "mjProfilePopupViewFeed");

                                }
                            } catch (final Exception e) {

                            }
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });

                feedKey = null;

            }
        }

    }

}
