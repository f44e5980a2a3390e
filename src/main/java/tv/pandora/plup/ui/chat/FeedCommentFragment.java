/*
 * Shows one feed post with its comments in a reversed RecyclerView, keeps that list in sync with
 * the feed_comment/<feedKey> node in Firebase, and lets the user post comments, give stars, report
 * the post or delete it. onCreateView builds chatList with two fixed items and loads the newest
 * page of comments once. Only after that load does it attach a child listener for newer comments.
 * setMore pages backwards from oldestTimeStamp, and onPause and onResume detach and reattach the
 * child listener. Counter changes are queued as "increase" jobs under JobList, and the running
 * comment and star totals go back to the hosting activity as its result when the screen finishes.
 */
package tv.pandora.plup.ui.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.EndlessScrollListener;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.star.startpoint.Star;
import tv.pandora.plup.star.startpoint.StarPoint;
import tv.pandora.plup.star.tasks.ProfileTaskQueue;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ReportSingoActivity;
import tv.pandora.plup.ui.adapter.CommentAdapter;

public class FeedCommentFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CommentAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private Firebase chatRef;
    private Query chatQuery;
    private int page;
    EndlessScrollListener scrollListener;
    /**
     * Shared with CommentAdapter, which gets this same list object. Once set up, the list ends
     * with loadMoreItem followed by feedHeaderItem, and real comments sit before them, newest
     * first. Every insert computes its index from the list size minus those two items, so the pair
     * stays at the end.
     */
    private ArrayList<ProfileChatInfo> chatList = new ArrayList<>();
    private boolean profileInfoMode = false;
    private boolean commentGoMode = false;
    private String targetUid = "", feedKey = "", roomKey = "", likeListKey="";
    /**
     * Stays -1 until a comment has been seen. The live query starts at this value, and
     * onChildAdded accepts only comments strictly newer than it, then moves it forward.
     */
    private long newestTimeStamp = -1;
    /**
     * Paging cursor for setMore. It holds the timestamp of the oldest comment shown, and older
     * pages end at it.
     */
    private long oldestTimeStamp = -1;
    /**
     * Used for both the first page and each older page. A result with fewer rows than this clears
     * the load-more flag on loadMoreItem.
     */
    private int pageSize = 30;
    /**
     * True when the signed-in uid appears in the block list passed in the arguments. sendMessage
     * refuses to post while it is set, and the adapter is told through setMeBlock.
     */
    private boolean isMeBlocked = false;
    private ArrayList<String> blockedUids;

    /**
     * Makes the profile-log broadcast in onChildAdded go out at most once for each fragment
     * instance.
     */
    private boolean chatLogSent = false;
    /**
     * Created together with the fragment, so runnables posted to it run on the looper of the
     * thread that constructed the fragment. fetchUrlPreview relies on this to deliver its result
     * off the worker task.
     */
    private Handler handler = new Handler();

    private int initCount = 0;
    /**
     * A displayed total that can be larger than the number of loaded comments, because it starts
     * from the comment_count argument. reTime is the threshold that onChildAdded uses before
     * counting a new comment.
     */
    private long commentCount = -1, reTime;
    /**
     * starCount starts from the feed's own star count and grows in addStarPoint. familyStarCount
     * counts only the stars added by this instance, and both are reported in onDestroy.
     */
    private long starCount = 0, familyStarCount = 0;
    private Star starView;
    /**
     * scrolledY sums the vertical scroll deltas and is clamped at 0. starTopMargin is 65dp
     * converted to pixels, the resting top margin of the star view.
     */
    private int scrolledY, starTopMargin;

    private FeedMainInfo feedInfo;

    private ProfileChatInfo feedHeaderItem, loadMoreItem;


    public void getStarPoint(){
        adapter.getStarPoint();
    }

    /**
     * Returns the larger of the stored total and the number of real comments, which is the list
     * size minus the two fixed items. For example, a list of 12 items with commentCount 7 raises
     * the total to 10. With isViewReplace set, the value is also written into feedHeaderItem so
     * that the adapter can show it.
     */
    public long getCommentCount(boolean isViewReplace){
        if(chatList.size()-2 > commentCount){
            commentCount = chatList.size()-2;
        }

        if (isViewReplace && feedHeaderItem != null) {
            feedHeaderItem.setComment_count(commentCount);
        }

        return commentCount;
    }

    /**
     * Returns the running star total. With isViewReplace set, it also copies the total into
     * feedHeaderItem for display.
     */
    public long getStarCount(boolean isViewReplace){
        if (isViewReplace && feedHeaderItem != null) {
            feedHeaderItem.setStar_count(starCount);
        }
        return starCount;
    }

    /**
     * Puts only page, uid, FeedKey and the owner's block list into the arguments. The other keys
     * that onCreateView reads are not set here, so they take their Bundle defaults: false, 0 or
     * null. mProfileRoomUserInfo must be non-null, because its block list is read directly.
     */
    public static FeedCommentFragment newInstance(int page, String uid, String mFeedKey,UserInfo mProfileRoomUserInfo) {
        FeedCommentFragment fragmentFirst = new FeedCommentFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("uid", uid);
        args.putString("FeedKey", mFeedKey);

        ArrayList<String> block = mProfileRoomUserInfo.getBlock_user();
        if(block!=null) {
            args.putStringArrayList("block", block);
        }
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inflated view if onCreateView runs again on the same instance. Everything
        // below still runs again, including the reset of chatList.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.feed_comment_fragment_ui, container, false);
        }
        page = getArguments().getInt("page");



        starTopMargin = CommonUtils.getDpToPix(getActivity(), 65.0);

        // Missing keys fall back to the defaults given here. RoomKey has no default and becomes
        // null when absent, which then shows up inside likeListKey and the job paths.
        profileInfoMode = getArguments().getBoolean("isProfileInfo", false);
        commentGoMode = getArguments().getBoolean("isCommentGo", false);
        targetUid = getArguments().getString("uid");
        feedKey = getArguments().getString("FeedKey");
        roomKey = getArguments().getString("RoomKey");
        blockedUids = getArguments().getStringArrayList("block");

        // Seeds the displayed comment total. getCommentCount only ever raises it to match the
        // loaded list.
        commentCount = getArguments().getLong("comment_count", 0);

        reTime = getArguments().getLong("reTime", 0);

        feedInfo = new FeedMainInfo();
        feedInfo.setJSONObject(getArguments().getString("FeedMainInfo"));
        starCount = feedInfo.getFeed_star_count();

        // Compares each non-empty blocked uid with the signed-in uid and stops at the first match.
        if(blockedUids!=null) {
            for (String id : blockedUids) {
                if (!TextUtils.isEmpty(id) && CommonUtils.getAuthUid(getActivity()).equals(id)) {
                    isMeBlocked = true;
                    break;
                }
            }
        }

        starView = (Star)rootView.findViewById(R.id.starview);


        // Starts from an empty list. loadMoreItem goes in at index 0 with type -67 and load-more
        // flag 0, then feedHeaderItem goes in at index 1 with type -66 and the post's content.
        // Later comment inserts push both of these toward the end of the list.
        chatList.clear();
        loadMoreItem = new ProfileChatInfo();
        loadMoreItem.setIsFeed(0);
        loadMoreItem.setType(-67);
        chatList.add(0,loadMoreItem);


        feedHeaderItem = new ProfileChatInfo();
        feedHeaderItem.setUid(targetUid);
        feedHeaderItem.setMessage(feedInfo.getMessage());
        feedHeaderItem.setImgPath(feedInfo.getImgPath());
        feedHeaderItem.setAuthor(feedInfo.getAuthor());
        feedHeaderItem.setTimeStamp(feedInfo.getTimeStamp());
        feedHeaderItem.setType(-66);
        chatList.add(1,feedHeaderItem);


        // At this point the list holds only the two fixed items, so the argument's comment count
        // is kept as it is and copied into the header, together with the feed's star count.
        getCommentCount(true);
        getStarCount(true);

        if (!TextUtils.isEmpty(targetUid) && targetUid.equals(CommonUtils.getAuthUid(getActivity()))) {

        }


        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        // With both reverse layout and stack-from-end set, index 0 is drawn at the bottom edge.
        // The newest comment, stored at index 0, therefore appears at the bottom, and
        // feedHeaderItem, at the last index, appears at the top.
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(100);

        scrollListener = new EndlessScrollListener(layoutManager) {

                @Override
                public void onLoadMore(int current_page) {

                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }
            };
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Tracks the total scroll and never lets it go below 0. For example, with
                // starTopMargin at 195px, a total scroll of 100px gives a top margin of 95px, and
                // any total of 195px or more gives 0.
                scrolledY = scrolledY + dy;
                if (scrolledY < 0) {
                    scrolledY = 0;
                }

                // The star view follows the list scroll until it reaches the top
                int margins = starTopMargin - scrolledY;


                // The cast requires the star view to sit inside a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) starView.getLayoutParams();
                params.topMargin = margins < 0 ? 0 : margins;
                starView.setLayoutParams(params);

            }


        });


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(Color.parseColor("#ee145b"));
        // The pull gesture is turned off. setMore turns the spinner on and off itself while an
        // older page loads.
        refreshLayout.setEnabled(false);
        adapter = new CommentAdapter(getActivity(), chatList, FeedCommentFragment.this,profileInfoMode);

        // Picks one hint at random from the feed_hint array each time the view is created. The
        // array must not be empty, or nextInt throws.
        String[] hints = getResources().getStringArray(R.array.feed_hint);
        Random r = new Random();
        adapter.setHintText(hints[r.nextInt(hints.length)]);

        adapter.setUid(targetUid);
        adapter.setFeedKey(feedKey);
        adapter.setMeBlock(isMeBlocked);
        recyclerView.setAdapter(adapter);


        // showEmptyView acts only on a completely empty list. With the two fixed items already
        // present, this call leaves the view unchanged.
        showEmptyView();



        // chatRef must exist before the queries below, which skip their work when it is null.
        initChatRef();

        if (scrollListener != null) {
            scrollListener.setInit();
        }





        // Joins the feed owner, the signed-in uid and roomKey with underscores. The same key is
        // used here and in the likelist_comment job in addStarPoint.
        likeListKey = targetUid+"_"+CommonUtils.getAuthUid(getActivity())+"_"+roomKey;
        Firebase likeRef = new Firebase(PlupConfig.FIREBASE_URL).child("likelist_comment").child(likeListKey);
        likeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // Writes the like record only when none exists, starting its like count at 0
                    // and stamping it with the post's time. An existing record is never
                    // overwritten here.
                    if(dataSnapshot.getValue() == null){
                        HashMap<String,Object> likeData = new HashMap<>();
                        likeData.put("startTime",feedInfo.getTimeStamp());
                        likeData.put("brUid",targetUid);
                        likeData.put("like", 0);
                        likeData.put("uid", CommonUtils.getAuthUid(getActivity()));

                        Firebase likeRef = new Firebase(PlupConfig.FIREBASE_URL).child("likelist_comment").child(likeListKey);
                        likeRef.setValue(likeData, new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError err, Firebase firebase) {}
                        });
                    }
                }
            }
            @Override
            public void onCancelled(FirebaseError error) {}
        });


        if (chatRef != null) {
            // Ordering by timeStamp and taking the last pageSize children fetches the newest page,
            // read once.
            chatRef.orderByChild("timeStamp").limitToLast(pageSize).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null) {
                        // This local list shadows the field. FeedCommentFragment.this.chatList is
                        // the list the adapter shows.
                        ArrayList<ProfileChatInfo> chatList = DataSnapshotParser.parseProfileChatInfoList(snapshot);
                        if (chatList != null) {
                            // The query result comes back unordered as parsed, so it is sorted
                            // newest first before insertion.
                            Collections.sort(chatList, newestFirstComparator);
                            int cont = 0;

                            if (FeedCommentFragment.this.chatList != null && chatList != null) {
                                for (ProfileChatInfo chat : chatList) {

                                    if (feedHeaderItem == null && loadMoreItem == null) {
                                        FeedCommentFragment.this.chatList.add(chat);
                                    } else {
                                        // Each comment goes in just before the two fixed items.
                                        // For example, [loadMore, header] has size 2 and zz -2, so
                                        // the first comment goes in at index 0. The next goes in
                                        // at 3-2=1, which gives [newest, next, ..., loadMore,
                                        // header].
                                        int zz = 0;
                                        if (feedHeaderItem != null) {
                                            zz += -1;
                                        }
                                        if (loadMoreItem != null) {
                                            zz += -1;
                                        }
                                        FeedCommentFragment.this.chatList.add(FeedCommentFragment.this.chatList.size() + zz, chat);
                                    }

                                    // Because the list is sorted newest first, the first comment
                                    // sets newestTimeStamp and the last one leaves oldestTimeStamp
                                    // at the oldest time on the page.
                                    if (cont == 0) {
                                        newestTimeStamp = chat.getTimeStamp();
                                        cont++;
                                    }
                                    oldestTimeStamp = chat.getTimeStamp();
                                }
                            }

                            // A full page of 30 means older comments may exist, so the flag is set
                            // to 1. A shorter page, for example 12, means none remain, so it is
                            // set to 0.
                            if (chatList.size() < pageSize) {
                                if (loadMoreItem != null) {
                                    loadMoreItem.setIsFeed(0);
                                }
                            } else {
                                if (loadMoreItem != null) {
                                    loadMoreItem.setIsFeed(1);
                                }
                            }

                            // Raises the displayed total if more comments were loaded than the
                            // stored count.
                            getCommentCount(true);

                            if (adapter != null) {
                                if(!commentGoMode){
                                    adapter.notifyDataSetChanged();
                                }else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            if (FeedCommentFragment.this.chatList != null) {
                                if (FeedCommentFragment.this.chatList.size() > 0) {
                                    hideEmptyView();
                                } else if (FeedCommentFragment.this.chatList.size() <= 0) {
                                    showEmptyView();
                                }
                            }
                        } else {

                            // Taken when the snapshot parses to no list. The total is still pushed
                            // to the header, and load-more is switched off.
                            getCommentCount(true);


                            if (loadMoreItem != null) {
                                loadMoreItem.setIsFeed(0);
                            }
                            if (adapter != null) {
                                adapter.notifyItemChanged(0, FeedCommentFragment.this.chatList.size() - 1);
                            }

                        }

                        // In the normal mode the list jumps to its last index, feedHeaderItem,
                        // which is drawn at the top. In comment mode it scrolls instead to index
                        // 0, the newest comment at the bottom.
                        if(!commentGoMode) {
                            int x = FeedCommentFragment.this.chatList.size() - 1;

                            if (layoutManager != null) {
                                layoutManager.scrollToPositionWithOffset(x, -CommonUtils.getScreenHeight(getActivity()));
                            }
                        }else {
                            recyclerView.smoothScrollToPosition(0);
                        }

                        // The live listener is attached only after the first page, so that
                        // comments are not added twice. startAt is inclusive, so the newest
                        // comment is delivered again, and the strict check in onChildAdded drops
                        // it. If the page was empty, newestTimeStamp is still -1, and every
                        // comment is delivered through the listener.
                        if (chatRef != null && chatEventListener != null) {
                            chatQuery = chatRef.orderByChild("timeStamp").startAt(newestTimeStamp);
                            chatQuery.addChildEventListener(chatEventListener);
                        }
                        // Lets onResume and setMore act from now on.
                        initialized = true;
                    }
                }

                // On failure the live listener is still attached, with the current
                // newestTimeStamp, so new comments keep arriving.
                @Override
                public void onCancelled(FirebaseError error) {
                    if (chatRef != null && chatEventListener != null) {
                        chatQuery = chatRef.orderByChild("timeStamp").startAt(newestTimeStamp);
                        chatQuery.addChildEventListener(chatEventListener);
                    }
                    initialized = true;
                }
            });
        }

        onSetupDone();

        DBManager.createInstnace(getActivity()).addLogList(targetUid, CommonUtils.getServerTimestamp());

        return rootView;
    }






    @Override
    public void onResume() {
        super.onResume();
        // onPause clears chatRef, so the reference is rebuilt here before the listener is
        // reattached.
        if (chatRef == null) {
            initChatRef();
        }
        // On the first resume, initialized is still false, so attaching is left to the first-page
        // callback in onCreateView. This avoids a second attachment of the same listener.
        if (initialized) {
            if (chatRef != null && chatEventListener != null) {
                chatQuery = chatRef.orderByChild("timeStamp").startAt(newestTimeStamp);
                chatQuery.addChildEventListener(chatEventListener);
            }
            initialized = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the live listener from its query and drops chatRef. While chatRef is null,
        // setMore does nothing until onResume rebuilds the reference.
        if (chatRef != null && chatEventListener != null) {
            if (chatQuery != null) {
                chatQuery.removeEventListener(chatEventListener);
            }
            chatRef.onDisconnect();
            chatRef = null;
        }
        initialized = true;
    }

    /**
     * Loads the next older page. Nothing happens until the first page has loaded or failed, or
     * while chatRef is null after a pause.
     */
    public void setMore() {
        if (initialized) {
            refreshLayout.setRefreshing(true);

            if (loadMoreItem != null) {
                // The flag is 2 while the request is pending. It returns to 1 when data arrives,
                // or to 0 when no older comments remain or the request fails.
                loadMoreItem.setIsFeed(2);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            if (chatRef != null) {
                // endAt is inclusive, so the oldest comment already shown comes back at the top of
                // this page and is filtered out below.
                chatRef.orderByChild("timeStamp").endAt(oldestTimeStamp).limitToLast(pageSize).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        refreshLayout.setRefreshing(false);

                        if (loadMoreItem != null) {
                            loadMoreItem.setIsFeed(1);
                        }


                        if (snapshot == null) {
                            return;
                        }

                        try {
                            Map<String, Object> map = (Map<String, Object>) snapshot.getValue(true);

                            if (map == null) {
                                if (loadMoreItem != null) {
                                    loadMoreItem.setIsFeed(0);
                                }
                            } else {

                                ArrayList<ProfileChatInfo> mListData2 = new ArrayList<>();

                                // Map keys come back in no guaranteed order, so the kept comments
                                // are sorted before they are inserted.
                                Set<String> keys = map.keySet();
                                Iterator iter = keys.iterator();

                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    Map<String, Object> m = (Map<String, Object>) map.get(key);

                                    if (m != null) {
                                        long l = chatList.size();
                                        ProfileChatInfo chat = DataSnapshotParser.parseProfileChatInfo(m);
                                        if (chat != null) {

                                            chat.setKey(key);

                                            // Keeps only comments strictly older than the cursor,
                                            // or every comment when nothing has been seen yet. For
                                            // example, with the cursor at 1000 and rows at 1000,
                                            // 990 and 980, the row at 1000 is dropped and the
                                            // other two are kept.
                                            if (newestTimeStamp < 0 || oldestTimeStamp > chat.getTimeStamp()) {
                                                mListData2.add(chat);
                                            }
                                        } else {
                                            return;
                                        }
                                    }
                                }

                                if (mListData2.size() > 0) {
                                    Collections.sort(mListData2, newestFirstComparator);
                                    // After sorting newest first, the last element is the oldest,
                                    // which becomes the new cursor. In the example above, that is
                                    // 980.
                                    oldestTimeStamp = mListData2.get(mListData2.size() - 1).getTimeStamp();

                                    for (ProfileChatInfo m : mListData2) {
                                        // Inserts just before loadMoreItem and feedHeaderItem, so
                                        // the older comments follow the ones already shown and the
                                        // list stays newest first.
                                        int dex = chatList.size();

                                        if (feedHeaderItem != null || loadMoreItem != null) {
                                            if (feedHeaderItem != null) {
                                                dex += -1;
                                            }
                                            if (loadMoreItem != null) {
                                                dex += -1;
                                            }
                                        }

                                        if (chatList != null) {
                                            chatList.add(dex, m);
                                        }
                                    }

                                    if (loadMoreItem != null) {
                                        loadMoreItem.setIsFeed(1);
                                    }
                                } else {
                                    // Every returned row was already shown, so no older comments
                                    // remain.
                                    if (loadMoreItem != null) {
                                        loadMoreItem.setIsFeed(0);
                                    }
                                }
                            }

                        } catch (Exception ignored) {
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {

                        if (loadMoreItem != null) {
                            loadMoreItem.setIsFeed(0);

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }


    /**
     * Lowers the stored total by one, then lets getCommentCount raise it again if the loaded list
     * still holds more comments than that.
     */
    public void removeCommentCount(){
        commentCount--;
        getCommentCount(true);
    }

    /**
     * Hands the post's key back with removeFeed=true as RESULT_OK, so the calling screen can drop
     * the post, then closes the activity.
     */
    public void removeFeed(){
        Intent intent = new Intent();
        intent.putExtra("removeFeed",true);
        intent.putExtra("key",feedInfo.getKey());
        getActivity().setResult(Activity.RESULT_OK,intent);
        getActivity().finish();
    }

    /**
     * Refreshes the adapter's star data first, then returns the current comment and star totals
     * with the post's key and closes the activity. The totals are read with isViewReplace false,
     * so the header is not touched.
     */
    public void setFinishFeed(){

        if(adapter != null){
            adapter.getStarPoint();
        }

        Intent intent = new Intent();
        intent.putExtra("comment_count",getCommentCount(false));
        intent.putExtra("star_count",getStarCount(false));
        intent.putExtra("key",feedInfo.getKey());
        getActivity().setResult(Activity.RESULT_OK,intent);
        getActivity().finish();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reports the star total and the stars added in this session as analytics events. A
        // failure in either call, for example a missing activity or auth data, is swallowed so
        // that teardown continues.
        try {
            ((PlupApplication) getActivity().getApplication()).generateEvent("star", "feedstar", "Android:" + MainActivity.mAuthData.getUid(), starCount);
        }catch (Exception ignored){}

        try {
            ((PlupApplication) getActivity().getApplication()).generateEvent("star", "famstar", "Android:" + MainActivity.mAuthData.getUid(), familyStarCount);
        }catch (Exception ignored){}
    }

    /**
     * Set once the first page has loaded or failed, and also by onPause. onResume and setMore
     * check it before they act.
     */
    boolean initialized = false;


    private ChildEventListener chatEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {

            // Size before the insert. Together with the size after, it tells whether the list went
            // from empty to non-empty.
            long size = chatList.size();

            if (snapshot != null && snapshot.getValue() != null) {
                ProfileChatInfo chat = DataSnapshotParser.parseProfileChatInfo(snapshot);
                // Accepts only comments newer than both cursors. For example, with newestTimeStamp
                // at 500, the re-delivered comment at 500 is rejected, and one at 510 is added at
                // index 0, the bottom of the reversed list.
                if (chat != null && oldestTimeStamp < chat.getTimeStamp() && newestTimeStamp < chat.getTimeStamp()) {
                    chat.setKey(snapshot.getKey());

                    if (chatList != null) {
                        chatList.add(0, chat);
                        // Only comments newer than reTime raise the stored total. Older ones can
                        // still show up through the list-size check in getCommentCount.
                        if(reTime < chat.getTimeStamp()){
                            commentCount++;
                        }
                        getCommentCount(true);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    newestTimeStamp = chat.getTimeStamp();
                    if (size <= 0 && chatList.size() > 0) {
                        hideEmptyView();
                    } else if (size <= 0 && chatList.size() <= 0) {
                        showEmptyView();
                    }

                    // The list scrolls to the new comment when the signed-in user wrote it, or
                    // when the first visible position is below 5, meaning the user is already near
                    // the newest comments.
                    if (FeedCommentFragment.this.chatList.size() > 0&&chat!=null &&chat.getUid() != null) {
                        if (CommonUtils.getAuthUid(getActivity()).equals(chat.getUid())) {
                            recyclerView.smoothScrollToPosition(0);
                        } else if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() < 5) {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }

                    try {
                        PlupConfig.PlupPreferences.setRecentMyProfileLogTime(getActivity(), chat.getTimeStamp());
                    } catch (Exception ignored) {

                    }

                    // chatLogSent becomes true only after a successful send. If sending throws,
                    // the next added comment tries again.
                    if (!chatLogSent) {
                        try {
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("tv.pandora.plup.ACTION_PROFILE_LOG_IN"));
                            chatLogSent = true;
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            if (snapshot != null && snapshot.getValue() != null && snapshot.getKey() != null) {
                ProfileChatInfo chat = DataSnapshotParser.parseProfileChatInfo(snapshot);

                if (chat != null) {

                    for (int index = 0; index < chatList.size(); index++) {
                        try {
                            ProfileChatInfo tarChat = chatList.get(index);

                            // Only entries of type 4 are matched. Entries of any other type with
                            // the same key are left unchanged.
                            if (tarChat.getType() == 4) {
                                if (snapshot.getKey().equals(tarChat.getKey())) {

                                    chat.setKey(snapshot.getKey());

                                    tarChat.setAllData(chat);

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    return;
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            if (snapshot != null && snapshot.getKey() != null) {
                String key = snapshot.getKey();

                try {
                    // Removes the first entry whose key matches and lowers the total. The break
                    // ends the loop right after the removal, so the for-each iterator is not
                    // advanced over a list that has just changed.
                    for (ProfileChatInfo chat : chatList) {

                        if (key.equals(chat.getKey())) {
                            chatList.remove(chat);
                            commentCount--;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }

                // With one comment removed, getCommentCount keeps the decremented total. For
                // example, a total of 10 and a list of 12 become a total of 9 and a list of 11, so
                // size-2 is also 9.
                getCommentCount(true);
                adapter.notifyDataSetChanged();

                if (chatList.size() <= 0) {
                    showEmptyView();
                }
            }
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(FirebaseError error) {

        }
    };

    /**
     * All reads here, including the first page, the live listener and older pages, go through this
     * reference to feed_comment/<feedKey>.
     */
    private void initChatRef() {
        chatRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("feed_comment").child(feedKey);
    }

    private void onSetupDone() {

    }


    /**
     * Rejects the post when the user is blocked, when the text is empty, or when it matches the
     * local blocked-word list. The reply prefix and the link preview are applied before the
     * comment is pushed.
     */
    public void sendMessage(EditText et_chat, final String mTwodepthUid, final String mTwodepthName) {
        if (isMeBlocked) {
            Toast.makeText(getActivity(), getString(R.string.profile_popup_chat_blockuser), Toast.LENGTH_SHORT).show();
        } else {
            final String input = et_chat.getText().toString();

            if (!TextUtils.isEmpty(input)) {

                if(CommonUtils.getSpecialBlock(DBManager.createInstnace(getActivity()).getBlockWordList(),input)) {
                    Toast.makeText(getActivity(), R.string.blockword_err, Toast.LENGTH_SHORT).show();
                }else {
                    boolean block = false;

                    // Throttles posts to another user's feed to one per 1000ms, using the time
                    // stored in the local database. A refused attempt does not update the stored
                    // time. For example, a post 400ms after the last one is refused with 600ms
                    // left.
                    if (!TextUtils.isEmpty(targetUid) && !targetUid.equals(CommonUtils.getAuthUid(getActivity()))) {
                        final long lastTime = DBManager.createInstnace(getActivity()).getProfileChatRequest(targetUid);
                        final long now = System.currentTimeMillis();
                        final long delay = 1000;

                        if (lastTime > 0 && now - lastTime < delay) {
                            block = true;
                            Toast.makeText(getActivity(), String.format(getString(R.string.live_request_notime), CommonUtils.getTimeText(getActivity(), delay - (now - lastTime))), Toast.LENGTH_SHORT).show();
                        }else {
                            DBManager.createInstnace(getActivity()).addProfileChatRequest(targetUid, now);
                        }
                    }


                    if (!block) {
                        final String displayname = CommonUtils.getAuthDiaplayName();

                        final ProfileChatInfo chat = new ProfileChatInfo(input, displayname, CommonUtils.getAuthUid(getActivity()));
                        chat.setType(1);

                        // A reply gets "@name " put in front, but only when both the reply uid and
                        // the reply name are present.
                        if (!TextUtils.isEmpty(mTwodepthUid) && !TextUtils.isEmpty(mTwodepthName)) {
                            chat.setMessage("@"+mTwodepthName+" "+chat.getMessage());
                        }

                        // The push happens inside the callback, so it waits for the preview
                        // lookup. With a preview image, the image path is set, and any page title
                        // is put in front of the message on its own line.
                        fetchUrlPreview(input, new ResultCallback() {
                            @Override
                            public void OnResult(boolean result, String url, String title) {
                                if (result && !TextUtils.isEmpty(url)) {
                                    chat.setImgPath(url);

                                    if (!TextUtils.isEmpty(title)) {
                                        chat.setMessage(title + "\n" + chat.getMessage());
                                    }
                                }


                                // push() creates a new child key under the same feed_comment node
                                // that the live listener watches, so the new comment comes back
                                // through onChildAdded.
                                new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("feed_comment").child(feedKey).push().setValue(chat, new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError arg0, Firebase arg1) {
                                        try {

                                            DBManager.createInstnace(getActivity()).addLogList(targetUid, CommonUtils.getServerTimestamp());
                                            if(profileInfoMode){
                                                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendFeedCommnet", "mjProfilePopupViewFeed");
                                            }else {
                                                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendFeedCommnet", "mainFeed");
                                            }

                                            // After the write completes, the comment count on the
                                            // feed is raised by one through queued jobs. Then
                                            // either the replied-to user or the feed owner is
                                            // notified.
                                            addCommentPoint(targetUid, 1);

                                            if (!TextUtils.isEmpty(mTwodepthUid)) {
                                                sendCustomPush(mTwodepthUid);
                                            } else {
                                                sendPushToFeedOwner();
                                            }

                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                            }
                        });

                        // The field is cleared right away, because the text was already captured
                        // in input before the asynchronous preview and push.
                        et_chat.setText("");
                    }
                }
            }
        }
    }

    /**
     * Finds the first link in the message and reads its Open Graph image and title on a queued
     * task. The callback gets true only when an og:image was found. Every case with no URL, no
     * image or an error reports false.
     */
    private void fetchUrlPreview(String msg, ResultCallback callback) {
        try {
            if (!TextUtils.isEmpty(msg)) {
                if (msg.contains("http://") || msg.contains("https://")) {
                    String captureUrl = "";

                    int one = 0;

                    if (msg.contains("http://")) {
                        one = msg.indexOf("http://");
                    }
                    if (msg.contains("https://")) {
                        one = msg.indexOf("https://");
                    }

                    // The URL runs from the scheme to the first space, or to the end of the
                    // message when there is no space.
                    String[] test3 = msg.substring(one).split(" ");

                    if (test3 != null && test3.length > 0) {
                        captureUrl = test3[0];
                    }

                    if (!TextUtils.isEmpty(captureUrl)) {
                        final String captureUrl2 = captureUrl;
                        ProfileTaskQueue.add(new Runnable() {
                            @Override
                            public void run() {

                                boolean is = false;

                                try {
                                    Connection con = Jsoup.connect(captureUrl2);
                                    // The page is fetched with a fixed desktop browser user agent
                                    // string.
                                    con.userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7");
                                    Document doc = con.get();

                                    String image = "", title = "";

                                    // Only the first og:image and the first og:title tags are
                                    // read. Missing tags leave empty strings.
                                    Elements metaOgImage = doc.select("meta[property=og:image]");
                                    if (metaOgImage != null && metaOgImage.size() > 0) {
                                        image = metaOgImage.get(0).attr("content");
                                    }

                                    Elements metaOgtitle = doc.select("meta[property=og:title]");
                                    if (metaOgtitle != null && metaOgtitle.size() > 0) {
                                        title = metaOgtitle.get(0).attr("content");
                                    }

                                    final String image2 = image;
                                    final String title2 = title;

                                    // is is set before posting, so the failure post below is
                                    // skipped once a success has been queued. A title without an
                                    // image counts as failure.
                                    if (!TextUtils.isEmpty(image)) {
                                        is = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null) {
                                                    callback.OnResult(true, image2, title2);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception ignored) {

                                }

                                // Also reached when the fetch or parse throws. Posting through
                                // handler keeps the callback off the worker task in both outcomes.
                                if (!is) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null) {
                                                callback.OnResult(false, null, null);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (callback != null) {
                        callback.OnResult(false, null, null);
                    }
                } else if (callback != null) {
                    callback.OnResult(false, null, null);
                }
            } else if (callback != null) {
                callback.OnResult(false, null, null);
            }
        } catch (Exception ignored) {
            if (callback != null) {
                callback.OnResult(false, null, null);
            }
        }
    }

    private void hideEmptyView() {
        rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
    }

    /**
     * Acts only when the list holds no items at all, which happens after updateSubscribersList
     * with an empty or null list.
     */
    private void showEmptyView() {
        if (chatList.size() == 0) {
            TextView empty_title = (TextView) rootView.findViewById(R.id.tv_empty_title);
            empty_title.setText(R.string.profile_info_empty_chating);
            rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders by timeStamp descending. Explicit comparisons keep the sign correct even where the
     * difference between two long timestamps would not fit in an int.
     */
    private Comparator<ProfileChatInfo> newestFirstComparator = new Comparator<ProfileChatInfo>() {
        @Override
        public int compare(ProfileChatInfo item1, ProfileChatInfo item2) {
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
     * The same comparison in ascending order, oldest first.
     */
    private Comparator<ProfileChatInfo> oldestFirstComparator = new Comparator<ProfileChatInfo>() {
        @Override
        public int compare(ProfileChatInfo item1, ProfileChatInfo item2) {
            int compare = 0;
            if (item1.getTimeStamp() > item2.getTimeStamp()) {
                compare = 1;
            } else if (item1.getTimeStamp() == item2.getTimeStamp()) {
                compare = 0;
            } else {
                compare = -1;
            }
            return compare;
        }
    };

    /**
     * Receives the preview outcome. On failure both the image URL and the title are null.
     */
    interface ResultCallback {
        void OnResult(boolean result, String imageUrl, String title);
    }


    /**
     * Replaces the whole list, fixed items included, with the given entries, or with none when
     * list is null. The view is then refreshed and the empty state shown if nothing remains.
     */
    public void updateSubscribersList(ArrayList<ProfileChatInfo> list){
        if(scrollListener != null){
            scrollListener.setInit();
        }

        chatList.clear();

        if(list!=null)chatList.addAll(list);

        adapter.notifyDataSetChanged();
        showEmptyView();
    }



    /**
     * Notifies the replied-to user, unless that user is the signer. The payload carries type 71,
     * the sender's identity, the feed owner as profileUid, and cdata JSON with the owner uid and
     * the post's room key.
     */
    private void sendCustomPush(String mTwodepthUid) {
        boolean isMy = (mTwodepthUid != null && mTwodepthUid.equals(CommonUtils.getAuthUid(getActivity())));
        if(!isMy) {
            ArrayList<String> data = new ArrayList<String>();
            data.add(mTwodepthUid);

            HashMap<String, Object> mHashMap = new HashMap<String, Object>();
            mHashMap.put("recipients", data);
            mHashMap.put("type", 71);
            mHashMap.put("senderDisplayName", CommonUtils.getAuthDiaplayName());
            mHashMap.put("senderUid", CommonUtils.getAuthUid(getActivity()));

            if (!TextUtils.isEmpty(targetUid)) {
                mHashMap.put("profileUid", targetUid);
            }

            mHashMap.put("msg", getActivity().getString(R.string.feed_comment_push));

            JSONObject cdata = new JSONObject();
            try {
                cdata.put("uid", targetUid);
                cdata.put("key", feedInfo.getRoom_key());
            } catch (JSONException e) {

            }

            mHashMap.put("cdata", cdata.toString());

            // setValue replaces whatever is stored under customPush/<sender uid>, so only the
            // latest request from this sender remains there.
            Firebase contactRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("customPush").child(CommonUtils.getAuthUid(getActivity()));
            contactRef.setValue(mHashMap, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError err, Firebase arg1) {

                }
            });
        }
    }

    /**
     * Builds the same payload as sendCustomPush, addressed to the feed owner, and skips it when
     * the owner is the signed-in user.
     */
    private void sendPushToFeedOwner() {
        boolean isMy = (targetUid != null && targetUid.equals(CommonUtils.getAuthUid(getActivity())));
        if (!isMy) {
            ArrayList<String> data = new ArrayList<String>();
            data.add(targetUid);

            HashMap<String, Object> mHashMap = new HashMap<String, Object>();
            mHashMap.put("recipients", data);
            mHashMap.put("type", 71);
            mHashMap.put("senderDisplayName", CommonUtils.getAuthDiaplayName());
            mHashMap.put("senderUid", CommonUtils.getAuthUid(getActivity()));

            if (!TextUtils.isEmpty(targetUid)) {
                mHashMap.put("profileUid", targetUid);
            }

            mHashMap.put("msg", getActivity().getString(R.string.feed_comment_push));

            JSONObject cdata = new JSONObject();
            try {
                cdata.put("uid", targetUid);
                cdata.put("key", feedInfo.getRoom_key());
            } catch (JSONException e) {

            }

            mHashMap.put("cdata", cdata.toString());

            Firebase contactRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("customPush").child(CommonUtils.getAuthUid(getActivity()));
            contactRef.setValue(mHashMap, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError err, Firebase arg1) {

                }
            });
        }
    }


    /**
     * Adds one animated star to the star view and raises the number shown in the adapter's counter
     * view by one. starCount itself is not changed here.
     */
    public void clickStar(int testY) {
        if (starView != null) {
            Random rand = new Random();
            // nextInt(40) gives 0 to 39, so star sizes range from 25dp to 64dp.
            int randomNum = rand.nextInt(40) + 25;

            StarPoint item = new StarPoint();

            item.setWidth(CommonUtils.getDpToPix(getActivity(), randomNum));
            item.setHeight(CommonUtils.getDpToPix(getActivity(), randomNum));
            // Each star starts 12dp in from the right edge of the screen.
            item.setX(CommonUtils.getScreenWidth(getActivity()) - CommonUtils.getDpToPix(getActivity(), 12.0));

            item.setColor(Color.parseColor("#ee145b"));

            starView.add(getActivity(), item, 2200, 1.5f, testY);

            TextView t = adapter.getStarCountingView();

            // An unreadable counter text leaves count at 0, so it is shown as 1. A text of "12"
            // becomes "13".
            long count = 0;
            try {
                count = Long.parseLong(t.getText().toString());
            } catch (Exception ignored) {

            }

            if (count >= 0) {
                count++;
                try {
                    t.setText(count + "");
                } catch (Exception ignored) {

                }
            }
        }
    }


    /**
     * Queues jobs only for a point of +1 or -1. One job changes comment_count on
     * profileFeed/<uid>/<roomKey>, and a second changes feed_comment_count on
     * mainFeedList/<feedKey>.
     */
    public void addCommentPoint(String uid, int point) {
        if(point == 1 || point == -1) {
            HashMap<String, Object> taskdata = new HashMap<>();
            taskdata.put("timeStamp", CommonUtils.getServerTimestamp());
            taskdata.put("serverTime", CommonUtils.getServerTimestamp());
            taskdata.put("type", "increase");
            taskdata.put("uid", CommonUtils.getAuthUid(getActivity()));
            taskdata.put("child", "/profileFeed/" + uid + "/" + roomKey + "/");

            HashMap<String, Object> like = new HashMap<>();
            try {
                like.put("comment_count", point);
            } catch (Exception ignored) {

            }
            taskdata.put("taskdata", like);

            Firebase taskListRef = new Firebase(PlupConfig.FIREBASE_URL).child("JobList");

            taskListRef .push().setValue(taskdata, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                }
            });






            // The second job reuses the same taskdata map, swapping in new taskdata and child
            // entries while keeping the timestamps, type and uid.
            HashMap<String, Object> like2 = new HashMap<>();
            try {
                like2.put("feed_comment_count", point);
            } catch (Exception ignored) {

            }
            taskdata.put("taskdata", like2);
            taskdata.put("child", "/mainFeedList/" + feedKey + "/");

            taskListRef = new Firebase(PlupConfig.FIREBASE_URL).child("JobList");
            taskListRef.push().setValue(taskdata, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                }
            });
        }
    }
    
    /**
     * Ignores values of zero or less. For a positive point it queues increase jobs for the profile
     * feed star_count, the owner's like count, the main feed's feed_star_count and, when
     * likeListKey is set, the per-viewer like record. Then the local totals are raised.
     */
    public void addStarPoint(String uid, long point) {
        if(point >0) {
            HashMap<String, Object> taskdata = new HashMap<>();
            taskdata.put("timeStamp", CommonUtils.getServerTimestamp());
            taskdata.put("serverTime", CommonUtils.getServerTimestamp());
            taskdata.put("type", "increase");
            taskdata.put("uid", CommonUtils.getAuthUid(getActivity()));
            taskdata.put("child", "/profileFeed/" + uid + "/" + roomKey + "/");

            HashMap<String, Object> like = new HashMap<>();
            try {
                like.put("star_count", point);
            } catch (Exception ignored) {

            }
            taskdata.put("taskdata", like);

            Firebase taskListRef = new Firebase(PlupConfig.FIREBASE_URL).child("JobList");
            taskListRef.push().setValue(taskdata, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                }
            });




            // Uses a separate map for the job on the owner's user node, so it does not share
            // entries with taskdata.
            HashMap<String, Object> usertask = new HashMap<>();
            usertask.put("timeStamp", CommonUtils.getServerTimestamp());
            usertask.put("serverTime", CommonUtils.getServerTimestamp());
            usertask.put("type", "increase");
            usertask.put("uid", CommonUtils.getAuthUid(getActivity()));
            usertask.put("child", "/user/" + uid + "/");

            HashMap<String, Object> userlike = new HashMap<>();
            try {
                userlike.put("like", point);
            } catch (Exception ignored) {

            }
            usertask.put("taskdata", userlike);

            Firebase usertaskListRef = new Firebase(PlupConfig.FIREBASE_URL).child("JobList");
            usertaskListRef.push().setValue(usertask, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                }
            });



            HashMap<String, Object> like2 = new HashMap<>();
            try {
                like2.put("feed_star_count", point);
            } catch (Exception ignored) {

            }
            // Reuses taskdata for the main feed job, in the same way as addCommentPoint.
            taskdata.put("taskdata", like2);
            taskdata.put("child", "/mainFeedList/" + feedKey + "/");

            taskListRef = new Firebase(PlupConfig.FIREBASE_URL).child("JobList");
            taskListRef.push().setValue(taskdata, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                }
            });

            if(!TextUtils.isEmpty(likeListKey)) {
                HashMap<String, Object> taskdata2 = new HashMap<>();
                taskdata2.put("timeStamp", CommonUtils.getServerTimestamp());
                taskdata2.put("serverTime", CommonUtils.getServerTimestamp());
                taskdata2.put("type", "increase");
                taskdata2.put("uid", CommonUtils.getAuthUid(getActivity()));
                taskdata2.put("child", "/likelist_comment/" + likeListKey + "/");

                HashMap<String, Object> like3 = new HashMap<>();
                try {
                    like3.put("like", point);
                } catch (Exception ignored) {

                }
                taskdata2.put("taskdata", like3);

                Firebase taskListRef2 = new Firebase(PlupConfig.FIREBASE_URL).child("JobList");
                taskListRef2.push().setValue(taskdata2, new Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {

                    }
                });
            }

            // Updates the local totals at once, without waiting for the queued jobs. The header
            // shows the new count, and familyStarCount feeds the event sent in onDestroy.
            starCount+=point;
            familyStarCount += point;
            getStarCount(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Index 0 holds the newest comment, which the reversed layout draws at the bottom edge.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Menu ids follow the order in which items are added. Id 0 is always the report item. When
     * singo is false, id 1 is the delete item. When both flags are true, id 2 is delete, and id 1
     * triggers no action. The share argument is not used.
     */
    public void initDroppyMenu(final View btn, final HashMap<String,Object> imageWH, boolean share, final boolean singo, boolean delete) {

        com.shehabic.droppy.DroppyMenuPopup.Builder droppyBuilder = new com.shehabic.droppy.DroppyMenuPopup.Builder(btn.getContext(), btn);
        droppyBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getActivity().getString(R.string.feed_mainlist_option01)));
        if (singo) {
            droppyBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getActivity().getString(R.string.feed_mainlist_option02)));
        }
        if (delete) {
            droppyBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(getActivity().getString(R.string.feed_mainlist_option03)));
        }

        // The popup opens through the show() call below, not through a click on the anchor.
        droppyBuilder.triggerOnAnchorClick(false);

        droppyBuilder.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                Log.d("Clicked on ", String.valueOf(id));

                if (id == 0) {
                    openReportActivity(feedInfo,imageWH);
                } else if (id == 1) {
                    if (!singo) {
                        confirmDelete(feedInfo);
                    }
                } else if (id == 2) {
                    confirmDelete(feedInfo);
                }
            }
        });

        droppyBuilder.setPopupAnimation(new com.shehabic.droppy.animations.DroppyFadeInAnimation());
        com.shehabic.droppy.DroppyMenuPopup droppyMenu = droppyBuilder.build();
        droppyMenu.show();
    }

    /**
     * Does nothing for a post without an image path. Otherwise it opens the report screen with the
     * post's data, the image size map and isSingo false, and with no transition animation.
     */
    private void openReportActivity(FeedMainInfo item,HashMap<String,Object> imageWH) {
        if (!TextUtils.isEmpty(item.getImgPath())) {
            ImageLoader.getInstance().getDiskCache().get(item.getImgPath());
            Intent intent = new Intent(getActivity(), ReportSingoActivity.class);
            intent.putExtra("data",item.getHashMap());
            intent.putExtra("imageSize",imageWH);
            intent.putExtra("isSingo",false);

            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletion is allowed only for the post's author, or for an admin. If the admin flag cannot be
     * read, the user is treated as not an admin.
     */
    private void confirmDelete(final FeedMainInfo item) {
        final ConfirmDialog2 dialog = new ConfirmDialog2.Builder(getActivity())
                .setTitle(R.string.dialog_info)
                .setMessage(R.string.feed_delete_dialog_desc)
                .setPositiveButton(R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        boolean isadmin = false;

                        try {
                            isadmin = MainActivity.mUserInfo.isAdmin();
                        } catch (Exception ignored) {

                        }

                        if (!TextUtils.isEmpty(item.getUid()) && (item.getUid().equals(CommonUtils.getAuthUid(getActivity())) || isadmin)) {
                            // In profile mode the copy under profileFeed/<owner>/<key> is removed
                            // as well.
                            if (profileInfoMode) {
                                try {
                                    if(!TextUtils.isEmpty(item.getKey())&&!TextUtils.isEmpty(targetUid)) {
                                        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileFeed").child(targetUid).child(item.getKey()).removeValue();
                                    }
                                } catch (Exception ignored) {

                                }
                            }

                            if(!TextUtils.isEmpty(item.getUid())) {
                                // The main list entry is keyed as uid__timeStamp. When it can be
                                // read, it is copied to mainFeedListRemove before removal. It is
                                // removed even when the read fails.
                                new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        FeedMainInfo data = DataSnapshotParser.parseFeedMainInfo(dataSnapshot);
                                        if(data!=null){
                                            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedListRemove").child(data.getUid() + "__" + data.getTimeStamp()).setValue(data);
                                        }
                                        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp()).removeValue();
                                    }

                                    @Override
                                    public void onCancelled(FirebaseError firebaseError) {
                                        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp()).removeValue();
                                    }
                                });




                                // The activity is closed right away. The Firebase reads and
                                // removals above finish in the background after the screen has
                                // gone.
                                try {
                                    removeFeed();
                                }catch (Exception ignored){

                                }
                            }
                        }
                    }
                })

                .create();
        dialog.show();
    }

}
