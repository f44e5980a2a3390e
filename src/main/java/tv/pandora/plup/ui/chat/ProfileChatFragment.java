/*
 * Shows and posts the messages of one user's profile chat, stored under profileChat/<uid> in a
 * Firebase database, in a bottom-anchored RecyclerView. onCreateView builds the list and attaches
 * a child listener for the newest pageSize messages. When the endless scroll listener fires, it
 * pages older messages in. chatList stays newest-first, and oldestTimeStamp and latestTimeStamp
 * bound what is loaded. onPause detaches the listener and drops the reference, and onResume
 * rebuilds it. The host activity calls sendMessage and setImageMessage, which check the block
 * state and a per-profile send interval, write a new child, optionally after a link preview
 * fetched with Jsoup, then log the visit and request a push through sendSubscriberPush.
 */
package tv.pandora.plup.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.EndlessScrollListener;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.star.tasks.ProfileTaskQueue;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.ProfileInfoChatingActivity;
import tv.pandora.plup.ui.adapter.ProfileChatAdapter;

/**
 * chatList is shared with ProfileChatAdapter, so list changes are followed by adapter notify calls
 * for the affected positions.
 */
public class ProfileChatFragment extends Fragment {
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ProfileChatAdapter adapter;
    private LinearLayoutManager layoutManager;
    private int page;
    private Firebase firebase;
    /**
     * Kept newest-first: index 0 is the newest message and higher indices are older.
     */
    private ArrayList<ProfileChatInfo> chatList = new ArrayList<>();
    private String uid = "";
    /**
     * -1 means nothing is loaded yet. Otherwise it is the smallest timestamp in chatList and
     * serves as the endAt bound of the next older page.
     */
    private long oldestTimeStamp = -1;
    /**
     * onChildAdded accepts only timestamps strictly greater than this. Children delivered again
     * after the listener is re-attached are dropped, and so is a new message whose timestamp
     * equals the newest one.
     */
    private long latestTimeStamp = -1;
    /**
     * Shared by the live query and each older page, so both fetch at most 30 messages at a time.
     */
    private int pageSize = 30;
    /**
     * Set in onCreateView when the current user appears in the owner's block list. It is passed to
     * the adapter and stops both send methods.
     */
    private boolean isBlockedUser = false;
    /**
     * Limits the profile-log broadcast in onChildAdded to once per fragment instance.
     */
    private boolean loggedInBroadcastSent = false;

    /**
     * The owner's block list goes into the arguments only when it is non-null; otherwise
     * onCreateView reads null and skips the blocked check. mProfileRoomUserInfo itself must be
     * non-null.
     */
    public static ProfileChatFragment newInstance(int page, String uid, UserInfo mProfileRoomUserInfo) {
        ProfileChatFragment fragmentFirst = new ProfileChatFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("uid", uid);
        ArrayList<String> block = mProfileRoomUserInfo.getBlock_user();
        if (block != null) {
            args.putStringArrayList("block", block);
        }
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view inflated earlier is reused, so when the view is recreated the list and adapter
        // data carry over, while the arguments are read again each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.profile_info_chating_ui, container, false);
        }
        page = getArguments().getInt("page");
        uid = getArguments().getString("uid");
        blockedUids = getArguments().getStringArrayList("block");
        // The current user cannot chat here when the profile owner has blocked them
        if (blockedUids != null) {
            for (String id : blockedUids) {
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                // Each non-empty id is compared with the signed-in uid, and the first match marks
                // this user as blocked.
                if (CommonUtils.getAuthUid(getActivity()).equals(id)) {
                    isBlockedUser = true;
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(uid) && uid.equals(CommonUtils.getAuthUid(getActivity()))) {
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        // Reversed layout draws index 0 at the bottom, so the newest message sits at the bottom
        // and older pages appear above it.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(100);
        // Called by EndlessScrollListener; each call fetches the page just older than
        // oldestTimeStamp and appends it to chatList.
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // refreshLayout is assigned further down in onCreateView, but this runs only when
                // scrolling triggers a load, after the view is built.
                refreshLayout.setRefreshing(true);
                // endAt is inclusive and limitToLast keeps the newest matches. For example, with
                // oldestTimeStamp 5000 the query returns up to 30 messages with timeStamp at most
                // 5000, including the 5000 one that is already shown.
                firebase.orderByChild("timeStamp").endAt(oldestTimeStamp).limitToLast(pageSize).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        refreshLayout.setRefreshing(false);
                        if (snapshot != null) {
                            try {
                                Map<String, Object> map = (Map<String, Object>) snapshot.getValue(true);
                                if (map != null) {
                                    ArrayList<ProfileChatInfo> mListData2 = new ArrayList<ProfileChatInfo>();
                                    Set<String> keys = map.keySet();
                                    for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        Map<String, Object> m = (Map<String, Object>) map.get(key);
                                        if (m != null) {
                                            long l = chatList.size();
                                            ProfileChatInfo chat = DataSnapshotParser.parseProfileChatInfo(m);
                                            if (chat != null) {
                                                chat.setKey(key);
                                                // Skip messages that are already shown
                                                if (oldestTimeStamp >= 0 && oldestTimeStamp <= chat.getTimeStamp()) {
                                                } else {
                                                    // Example: with oldestTimeStamp 5000, a returned
                                                    // item at 5000 is dropped here and one at 4990 is
                                                    // kept. Other messages sharing the boundary
                                                    // timestamp are dropped as well.
                                                    mListData2.add(chat);
                                                }
                                            } else {
                                                // A single unparsable child abandons the whole page:
                                                // nothing is added and oldestTimeStamp is unchanged,
                                                // so the next trigger requests the same range.
                                                return;
                                            }
                                        }
                                    }
                                    // Sorted newest first so that appending in this order keeps
                                    // chatList descending.
                                    Collections.sort(mListData2, timeStampDescComparator);
                                    boolean notifyLastItem = true;
                                    for (ProfileChatInfo m : mListData2) {
                                        int size = chatList.size();
                                        // Moves the paging bound down to the oldest message of
                                        // this page.
                                        if (oldestTimeStamp < 0 || oldestTimeStamp > m.getTimeStamp()) {
                                            oldestTimeStamp = m.getTimeStamp();
                                        }
                                        if (chatList != null) {
                                            // Appending at the end puts older messages on the
                                            // older side, drawn above the existing rows.
                                            chatList.add(size, m);
                                        }
                                        if (adapter != null) {
                                            adapter.notifyItemInserted(size);
                                        }
                                        // After the first insertion, the row that was last before
                                        // this page is rebound once, because an item now follows
                                        // it.
                                        if (notifyLastItem && size > 0) {
                                            adapter.notifyItemChanged(size - 1);
                                            notifyLastItem = false;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a ProfileInfoActivity host is told: true when scrolling stops, false while
                // the list moves.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (getActivity() instanceof ProfileInfoActivity) {
                        ((ProfileInfoActivity) getActivity()).chatLayoutStatus(true);
                    }
                } else {
                    if (getActivity() instanceof ProfileInfoActivity) {
                        ((ProfileInfoActivity) getActivity()).chatLayoutStatus(false);
                    }
                }
            }
        });
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(Color.parseColor("#ee145b"));
        // Disabled so the swipe gesture cannot start a refresh; the spinner is only driven by
        // paging.
        refreshLayout.setEnabled(false);
        adapter = new ProfileChatAdapter(getActivity(), chatList, this);
        // One hint string is picked at random each time the view is created and handed to the
        // adapter.
        String[] hints = getResources().getStringArray(R.array.feed_hint);
        Random r = new Random();
        int randon = r.nextInt(hints.length);
        adapter.setHintText(hints[randon]);
        adapter.setUid(uid);
        adapter.setMeBlock(isBlockedUser);
        recyclerView.setAdapter(adapter);
        // showEmptyView checks chatList itself, so this shows the empty state only when nothing is
        // loaded yet.
        showEmptyView();

        initFirebase();
        // First live attach. onResume skips its own attach on the first resume because isListening
        // starts false.
        firebase.orderByChild("timeStamp").limitToLast(pageSize).addChildEventListener(childListener);
        sendJoinMessageIfNeeded();
        // Records this profile's uid with the server timestamp through DBManager; each completed
        // send records it again.
        DBManager.createInstnace(getActivity()).addLogList(uid, CommonUtils.getServerTimestamp());
        return rootView;
    }

    private ArrayList<String> blockedUids;
    /**
     * Created with the fragment and bound to that thread's looper; loadUrlPreview posts its
     * results back through it.
     */
    private android.os.Handler handler = new android.os.Handler();

    @Override
    public void onResume() {
        super.onResume();
        if (firebase == null) {
            initFirebase();
        }
        // False until the first resume, which keeps the listener from being added twice. On each
        // later resume the listener is attached to the fresh reference built above.
        if (isListening) {
            firebase.orderByChild("timeStamp").limitToLast(pageSize).addChildEventListener(childListener);
        }
        isListening = true;
    }

    /**
     * Nothing reassigns this, so live messages are always inserted at index 0, the bottom row.
     */
    private int insertPosition = 0;

    @Override
    public void onPause() {
        super.onPause();
        if (firebase != null) {
            // The listener is removed through a new query built with the same ordering and limit
            // as the one it was added on.
            firebase.orderByChild("timeStamp").limitToLast(pageSize).removeEventListener(childListener);
            firebase.onDisconnect();
            // Cleared so that onResume builds a new reference before listening again.
            firebase = null;
        }
        isListening = true;
    }

    boolean isListening = false;

    private void initFirebase() {
        // Node profileChat/<uid>. Both queries and both send methods write to or read from this
        // reference.
        firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileChat").child(uid);
    }

    // Writes the "joined" message into the owner's own empty profile chat
    private void sendJoinMessageIfNeeded() {
        // Runs only on the signed-in user's own profile, and only while chatList is empty at the
        // moment it is called.
        if (!TextUtils.isEmpty(uid) && uid.equals(CommonUtils.getAuthUid(getActivity()))) {
            if (chatList.size() <= 0) {
                try {
                    // A fixed "first" key is used instead of a push key, so the existence check
                    // finds it and the join message is written at most once per profile.
                    firebase.child("first").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot datas) {
                            boolean isfasle = false;
                            if (datas == null) {
                                isfasle = true;
                            }
                            try {
                                if (datas.getValue() == null) {
                                    isfasle = true;
                                }
                                if (isfasle) {
                                    // Needs a positive registration date. The message takes that
                                    // date as its timestamp, so it orders at registration time
                                    // among the other messages.
                                    if (MainActivity.mUserInfo.getRegDate() > 0) {
                                        final ProfileChatInfo chat = new ProfileChatInfo(getString(R.string.profile_popup_chat_join), CommonUtils.getAuthDiaplayName(), CommonUtils.getAuthUid(getActivity()));
                                        chat.setType(1);
                                        chat.setTimeStamp(MainActivity.mUserInfo.getRegDate());
                                        // The completion is ignored; the child listener delivers
                                        // the new child like any other message.
                                        firebase.child("first").setValue(chat, new Firebase.CompletionListener() {
                                            @Override
                                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
    }

    private ChildEventListener childListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            // Size before insertion, used below to detect the change from empty to non-empty.
            long size = chatList.size();
            if (snapshot != null && snapshot.getValue() != null) {
                ProfileChatInfo chat = DataSnapshotParser.parseProfileChatInfo(snapshot);
                if (chat != null) {
                    if (latestTimeStamp < chat.getTimeStamp()) {
                        chat.setKey(snapshot.getKey());
                        if (chatList != null) {
                            // Initial children arrive in ascending timeStamp order, and inserting
                            // each at index 0 leaves the newest first. For example, 100, 200, 300
                            // arrive and the list becomes [300, 200, 100].
                            chatList.add(insertPosition, chat);
                            if (adapter != null) {
                                adapter.notifyItemInserted(insertPosition);
                            }
                        }
                        latestTimeStamp = chat.getTimeStamp();

                        // The first live child also sets oldestTimeStamp, so paging starts just
                        // below the oldest message loaded here.
                        if (oldestTimeStamp < 0 || oldestTimeStamp > chat.getTimeStamp()) {
                            oldestTimeStamp = chat.getTimeStamp();
                        }
                        if (size <= 0 && chatList.size() > 0) {
                            hideEmptyView();
                        } else if (size <= 0 && chatList.size() <= 0) {
                            showEmptyView();
                        }
                        // Follow new messages when they are our own or the list is near the newest item
                        if (chatList.size() > 0 && chat.getUid() != null) {
                            if (CommonUtils.getAuthUid(getActivity()).equals(chat.getUid())) {
                                recyclerView.scrollToPosition(insertPosition);
                            } else {
                                // With the reversed layout, a first visible index below 5 means
                                // one of the five newest rows is on screen; otherwise the reader's
                                // scroll position is kept.
                                if (layoutManager.findFirstVisibleItemPosition() < 5) {
                                    recyclerView.scrollToPosition(insertPosition);
                                }
                            }
                        }
                        try {
                            // Each accepted message stores its timestamp as the recent profile log
                            // time. Exceptions are ignored.
                            PlupConfig.PlupPreferences.setRecentMyProfileLogTime(getActivity(), chat.getTimeStamp());
                        } catch (Exception e) {
                        }
                        // Sent after the first accepted message. The flag is set only if
                        // sendBroadcast returns, so a failed attempt is retried on the next
                        // message.
                        if (!loggedInBroadcastSent) {
                            try {
                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("tv.pandora.plup.ACTION_PROFILE_LOG_IN"));
                                loggedInBroadcastSent = true;
                            } catch (Exception e) {
                            }
                        }
                    }

                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            // The key is required because matching against loaded entries is done by key.
            if (snapshot != null && snapshot.getValue() != null && snapshot.getKey() != null) {
                ProfileChatInfo chat = DataSnapshotParser.parseProfileChatInfo(snapshot);
                if (chat != null) {
                    for (int i = 0; i < chatList.size(); i++) {
                        try {
                            ProfileChatInfo d = chatList.get(i);
                            // Only type 4 entries are updated in place. setAllData copies the new
                            // values into the object the adapter already holds, and the loop stops
                            // at the first match.
                            if (d.getType() == 4) {
                                if (snapshot.getKey().equals(d.getKey())) {
                                    chat.setKey(snapshot.getKey());
                                    d.setAllData(chat);
                                    if (adapter != null) {
                                        adapter.notifyItemChanged(i);
                                    }
                                    return;
                                }
                            }
                        } catch (Exception e) {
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
                    for (int i = 0; i < chatList.size(); i++) {
                        ProfileChatInfo remove = chatList.get(i);
                        if (key.equals(remove.getKey())) {
                            // Removes the first entry with the key. The full refresh below runs
                            // even when no entry matched.
                            chatList.remove(remove);
                            break;
                        }
                    }
                } catch (Exception e) {
                }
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
        public void onCancelled(FirebaseError firebaseError) {
        }
    };

    public void sendMessage(final EditText et_chat) {
        // A blocked user gets a toast, nothing is written and the input stays in the field.
        if (isBlockedUser) {
            Toast.makeText(getActivity(), getString(R.string.profile_popup_chat_blockuser), Toast.LENGTH_SHORT).show();
            return;
        }
        final String input = et_chat.getText().toString();
        if (!TextUtils.isEmpty(input)) {
            // Block words are checked before the send interval, so rejected text does not start
            // the interval.
            if (CommonUtils.getSpecialBlock(DBManager.createInstnace(getActivity()).getBlockWordList(), input)) {
                Toast.makeText(getActivity(), R.string.blockword_err, Toast.LENGTH_SHORT).show();
                return;
            }
            // Rate-limit messages sent to someone else's profile
            if (!TextUtils.isEmpty(uid) && !uid.equals(CommonUtils.getAuthUid(getActivity()))) {
                // delaytimes is 1*1*1000 = 1000 ms. Example: last send at 10,000 and now 10,400
                // gives an elapsed time of 400 < 1000, so a toast shows the remaining 600 ms as
                // formatted by getTimeText and nothing is sent.
                long datetime = DBManager.createInstnace(getActivity()).getProfileChatRequest(uid);
                long now = System.currentTimeMillis();
                long delaytimes = 1 * 1 * 1000;
                if (datetime > 0 && ((now - datetime) < delaytimes)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.live_request_notime), CommonUtils.getTimeText(getActivity(), (delaytimes - (now - datetime)))), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The time is stored before the write, so a failed write still starts the interval
                // for this profile.
                DBManager.createInstnace(getActivity()).addProfileChatRequest(uid, now);
            }
            final String displayname = CommonUtils.getAuthDiaplayName();
            final ProfileChatInfo chat = new ProfileChatInfo(input, displayname, CommonUtils.getAuthUid(getActivity()));
            chat.setType(1);
            // Captured now because the preview callback may run after onPause has set the field to
            // null.
            final Firebase chatRef = firebase;
            loadUrlPreview(input, new UrlPreviewCallback() {
                @Override
                public void OnResult(boolean result, String url, String title) {
                    if (result && !TextUtils.isEmpty(url)) {
                        chat.setImgPath(url);
                        if (!TextUtils.isEmpty(title)) {
                            chat.setMessage(title + "\n" + chat.getMessage());
                        }
                    }
                    // push() creates a new child key; the message appears in the list when the
                    // child listener delivers it, not through a local insert.
                    chatRef.push().setValue(chat, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            // The log, analytics event and push request run whether or not
                            // firebaseError is set.
                            try {
                                DBManager.createInstnace(getActivity()).addLogList(uid, CommonUtils.getServerTimestamp());
                                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendChat", "mjProfilePopupViewChat");
                                sendSubscriberPush();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
            // The field is cleared right away, before the preview and the write finish.
            et_chat.setText("");
        }
    }

    public void setImageMessage(String url, final EditText et_chat) {
        // The keyboard is hidden first, even when the user is blocked.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_chat.getWindowToken(), 0);
        if (isBlockedUser) {
            Toast.makeText(getActivity(), getString(R.string.profile_popup_chat_blockuser), Toast.LENGTH_SHORT).show();
            return;
        }
        final String input = url;
        if (!TextUtils.isEmpty(input)) {
            // This uses the same stored time per profile as sendMessage, so text and image sends
            // count against one shared interval.
            if (!TextUtils.isEmpty(uid) && !uid.equals(CommonUtils.getAuthUid(getActivity()))) {
                long datetime = DBManager.createInstnace(getActivity()).getProfileChatRequest(uid);
                long now = System.currentTimeMillis();
                long delaytimes = 1 * 1 * 1000;
                if (datetime > 0 && ((now - datetime) < delaytimes)) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.live_request_notime), CommonUtils.getTimeText(getActivity(), (delaytimes - (now - datetime)))), Toast.LENGTH_SHORT).show();
                    return;
                }
                DBManager.createInstnace(getActivity()).addProfileChatRequest(uid, now);
            }
            final String displayname = CommonUtils.getAuthDiaplayName();
            // Type 2 image message with empty text and the image URL in imgPath.
            final ProfileChatInfo chat = new ProfileChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
            chat.setImgPath(url);
            chat.setType(2);
            firebase.push().setValue(chat, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                    try {
                        // Images posted by the owner on their own profile are mirrored to the main feed
                        if (firebaseError == null) {
                            if (firebase.getKey() != null) {
                                // Mirroring happens only when the sender is the profile owner.
                                if (uid.equals(chat.getUid())) {
                                    HashMap<String, Object> m = new HashMap<>();
                                    m.put("author", chat.getAuthor());
                                    m.put("imgPath", chat.getImgPath());
                                    m.put("message", chat.getMessage());
                                    m.put("timeStamp", chat.getTimeStamp());
                                    m.put("type", chat.getType());
                                    m.put("uid", chat.getUid());
                                    m.put("key", firebase.getKey());
                                    m.put("room_uid", uid);
                                    // The key joins the sender uid and timestamp, so uid "u1" at
                                    // 1500 gives "u1__1500". The copy carries the pushed key and
                                    // room_uid, which point back to the profile chat entry.
                                    new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainProfileChat").child(chat.getUid() + "__" + chat.getTimeStamp()).setValue(m);
                                }
                            }
                        }
                        // Runs after errors too, as in sendMessage.
                        DBManager.createInstnace(getActivity()).addLogList(uid, CommonUtils.getServerTimestamp());
                        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendChatImage", "mjProfilePopupViewChat");
                        sendSubscriberPush();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    // Reads og:image and og:title of the first link in the message and reports them on the main thread
    private void loadUrlPreview(String msg, final UrlPreviewCallback callback) {
        try {
            final String zz = msg;
            if (!TextUtils.isEmpty(zz)) {
                if (!zz.contains("http://") && !zz.contains("https://")) {
                    if (callback != null) {
                        callback.OnResult(false, null, null);
                    }
                } else {
                    int one = 0;
                    if (zz.contains("http://")) {
                        one = zz.indexOf("http://");
                    }
                    if (zz.contains("https://")) {
                        one = zz.indexOf("https://");
                    }
                    // The captured URL runs up to the first space.
                    String[] test3 = zz.substring(one).split(" ");
                    String re = "";
                    if (test3 != null && test3.length > 0) {
                        re = test3[0];
                    }
                    final String captureUrl = re;
                    if (!TextUtils.isEmpty(captureUrl)) {
                        // The fetch is queued on ProfileTaskQueue; its result reaches the callback
                        // through handler.
                        ProfileTaskQueue.add(new Runnable() {
                            @Override
                            public void run() {
                                boolean is = false;
                                try {
                                    Connection con = Jsoup.connect(captureUrl);
                                    con.userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7");
                                    // Fetches and parses the page. Network and parse exceptions
                                    // are caught below and reported as failure.
                                    Document doc = con.get();
                                    String image = "";
                                    String title = "";
                                    // Only the first og:image and og:title meta tags are read,
                                    // through their content attributes.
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
                                    // Success needs a non-empty image; the title may be empty.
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
                                } catch (Exception e) {
                                }
                                // The flag keeps a failure post from following a success post.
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
                    } else {
                        if (callback != null) {
                            callback.OnResult(false, null, null);
                        }
                    }
                }
            } else {
                if (callback != null) {
                    callback.OnResult(false, null, null);
                }
            }
        } catch (Exception e) {
            // Any exception while scanning the text is reported as failure, synchronously.
            if (callback != null) {
                callback.OnResult(false, null, null);
            }
        }
    }

    /**
     * result is true only with a non-empty image URL in url; text carries the og:title, which may
     * be empty.
     */
    interface UrlPreviewCallback {
        void OnResult(boolean result, String url, String text);
    }

    private void hideEmptyView() {
        rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
    }

    private void showEmptyView() {
        // Shows the empty state only when chatList is empty, so callers may invoke it after any
        // change.
        if (chatList.size() == 0) {
            ((TextView) rootView.findViewById(R.id.tv_empty_title)).setText(R.string.profile_info_empty_chating);
            rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private Comparator<ProfileChatInfo> timeStampDescComparator = new Comparator<ProfileChatInfo>() {

        // Orders by timestamp, newest first: 300 sorts before 200, and equal timestamps compare as
        // 0.
        public int compare(ProfileChatInfo item1, ProfileChatInfo item2) {
            return item1.getTimeStamp() > item2.getTimeStamp() ? -1 : item1.getTimeStamp() == item2.getTimeStamp() ? 0 : 1;
        }

    };

    private Comparator<ProfileChatInfo> timeStampAscComparator = new Comparator<ProfileChatInfo>() {

        public int compare(ProfileChatInfo item1, ProfileChatInfo item2) {
            // Orders by timestamp, oldest first; equal timestamps compare as 0.
            return item1.getTimeStamp() > item2.getTimeStamp() ? 1 : item1.getTimeStamp() == item2.getTimeStamp() ? 0 : -1;
        }

    };

    /**
     * Replaces the whole list and refreshes it. oldestTimeStamp and latestTimeStamp keep their
     * earlier values, so paging and the live filter continue from the old bounds.
     */
    public void updateSubscribersList(ArrayList<ProfileChatInfo> list) {
        chatList.clear();
        if (list != null) {
            chatList.addAll(list);
        }
        adapter.notifyDataSetChanged();
        showEmptyView();
    }

    // Requests a push to subscribers (own profile) or to the profile owner, once per enable flag
    private void sendSubscriberPush() {
        // isMy is true when the signed-in user owns this profile; it selects the recipients and
        // the push type.
        boolean isMy = false;
        if (uid != null) {
            if (uid.equals(CommonUtils.getAuthUid(getActivity()))) {
                isMy = true;
            }
        }
        ArrayList<String> data = new ArrayList<>();
        if (getActivity() instanceof ProfileInfoActivity) {
            // The host's flag is checked and then cleared before the recipients are built. It is
            // cleared even if no recipients are found, and later sends return here while it stays
            // false.
            if (!((ProfileInfoActivity) getActivity()).isSubscriberPushEnable()) {
                return;
            }
            ((ProfileInfoActivity) getActivity()).setSubscriberPushEnable(false);
            if (isMy) {
                ProfileInfoActivity activity = (ProfileInfoActivity) getActivity();
                // This host exposes the subscriber list through a static accessor;
                // ProfileInfoChatingActivity uses an instance method.
                ArrayList<SubscriberInfo> list = ProfileInfoActivity.getSubscriberList();
                for (SubscriberInfo info : list) {
                    if (info.getUid() != null) {
                        data.add(info.getUid());
                    }
                }
            } else {
                // Messages on another user's profile notify only that owner.
                data.add(uid);
            }
        } else if (getActivity() instanceof ProfileInfoChatingActivity) {
            if (!((ProfileInfoChatingActivity) getActivity()).isSubscriberPushEnable()) {
                return;
            }
            ((ProfileInfoChatingActivity) getActivity()).setSubscriberPushEnable(false);
            if (isMy) {
                ArrayList<SubscriberInfo> list = ((ProfileInfoChatingActivity) getActivity()).getSubscriberList();
                for (SubscriberInfo info : list) {
                    if (info.getUid() != null) {
                        data.add(info.getUid());
                    }
                }
            } else {
                data.add(uid);
            }
        } else {
            // Any other host gets no push.
            return;
        }
        if (data != null && data.size() > 0) {
            HashMap<String, Object> mHashMap = new HashMap<String, Object>();
            mHashMap.put("recipients", data);
            // Type 2 marks a push to the owner's subscribers, type 1 a push to the profile owner.
            mHashMap.put("type", isMy ? 2 : 1);
            mHashMap.put("senderDisplayName", CommonUtils.getAuthDiaplayName());
            mHashMap.put("senderUid", CommonUtils.getAuthUid(getActivity()));
            if (!TextUtils.isEmpty(uid)) {
                mHashMap.put("profileUid", uid);
            }
            // Written to customPush/<sender uid> with setValue, which replaces any earlier request
            // from the same sender.
            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("customPush").child(CommonUtils.getAuthUid(getActivity())).setValue(mHashMap, new Firebase.CompletionListener() {
                @Override
                public void onComplete(FirebaseError err, Firebase arg1) {
                }
            });
        }
    }

    public void scrollToTop() {
        // Position 0 holds the newest message; with the reversed layout it sits at the bottom edge
        // of the list.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(0, 0);
    }
}
