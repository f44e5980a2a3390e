/*
 * Shows the user's chat log as a list: rows come from the local database, starting one week back,
 * and each row is then filled with its latest profileChat entries read from Firebase. loadLogs
 * queues one Firebase read per new uid and sets pendingLoads to the number of rows. Each read, and
 * each skipped row, calls finishLoad; when the count reaches zero, buildItemList adds the fixed
 * rows (own profile, notice, load-more) and the adapter is redrawn. The swipe indicator doubles as
 * a busy flag, and the load entry points return early while it shows.
 */
package tv.pandora.plup.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LogInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.RecFriendPopupActivity;
import tv.pandora.plup.ui.adapter.LogListAdapter2;

public class LogListFragment extends Fragment {
    View startView ;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView ;
    private LinearLayoutManager layoutManager;

    private LogListAdapter2 adapter;
    /**
     * Backing list handed to the adapter; loads, buildItemList and the click handlers all edit it
     * in place, so row positions follow its order. View types used here: 0 own profile, 2
     * load-more, 3 recommended friends, 4 notice, and anything else is a person row.
     */
    private ArrayList<LogInfo> logList = new ArrayList<LogInfo>();
    /**
     * Rows still waiting for finishLoad in the current load; buildItemList runs only when this
     * drops to zero or below.
     */
    private int pendingLoads = 0;
    /**
     * Lets onResume skip the first resume, when the list has only just been built.
     */
    private boolean resumedOnce = false;
    /**
     * Paging cursor: the dbTime of the last row read, passed as the start of the next page.
     */
    private long lastDbTime = -1;
    /**
     * True from the start of a replacing load until finishLoad completes it.
     */
    private boolean replacing = false;
    /**
     * Running total of database rows read since the last reset, compared with the full count to
     * set endReached.
     */
    private long loadedCount = 0;
    protected int pageSize = 20;
    /**
     * When false, buildItemList appends a load-more row.
     */
    private boolean endReached = false;
    private int previousCount = 0;
    /**
     * Text of the notice row; an empty string means no notice row is inserted.
     */
    private String notice = "";
    private Handler handler = new Handler();
    boolean firstLoad = true;
    boolean showOwnProfile = false;

    /**
     * Shared monitor held around the adapter notifications in loadLogs, queryChatInfo and
     * finishLoad.
     */
    private Object lock = new Object();
    /**
     * Orders log rows with newData 1 before the others; among rows with new data the later
     * serverTime comes first, otherwise the later dbTime. E.g. newData 1 with serverTime 50 sorts
     * ahead of newData 1 with serverTime 40, and both sort ahead of any newData 0 row.
     */
    private Comparator<LogInfo> logComparator = new Comparator<LogInfo>() {

        @Override
        public int compare(LogInfo item1, LogInfo item2) {
            int compare = 0;

            // entries with new data come first
            if(item1.getNewData() > item2.getNewData()) {
                compare = -1;
            } else {
                if(item1.getNewData() == item2.getNewData()) {
                    if(item1.getNewData() == 1) {
                        // new data: latest server time first
                        if(item1.getServerTime() > item2.getServerTime()) {
                            compare = -1;
                        } else {
                            if(item1.getServerTime() == item2.getServerTime()) {
                                compare = 0;
                            } else {
                                compare = 1;
                            }
                        }
                    } else {
                        // no new data: latest db time first
                        if(item1.getDbTime() > item2.getDbTime()) {
                            compare = -1;
                        } else {
                            if(item1.getDbTime() == item2.getDbTime()) {
                                compare = 0;
                            } else {
                                compare = 1;
                            }
                        }
                    }
                } else {
                    compare = 1;
                }
            }

            return compare;
        }
    };
    /**
     * Ascending by timeStamp, so after sorting the newest chat entry is last; queryChatInfo reads
     * the server time from that final element.
     */
    private Comparator<ProfileChatInfo> chatComparator = new Comparator<ProfileChatInfo>() {

        @Override
        public int compare(ProfileChatInfo item1, ProfileChatInfo item2) {
            int compare = 0;

            if (item1.getTimeStamp() > item2.getTimeStamp()) {
                compare = 1;
            } else {
                if (item1.getTimeStamp() == item2.getTimeStamp()) {
                    compare = 0;
                } else {
                    compare = -1;
                }
            }

            return compare;
        }
    };

    /**
     * Stores the page index in the arguments bundle under "page"; nothing in this class reads it
     * back.
     */
    public static LogListFragment newInstance(int page) {
        LogListFragment fragmentFirst = new LogListFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * The notice shows only after the next buildItemList; the call below starts the first load if
     * none has run yet and does nothing otherwise.
     */
    public void setNotice(String desc) {
        this.notice = desc;
        setActivityRefreshLogDataList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses a view inflated on an earlier call, while the lookups, listeners and adapter
        // below are set up again on every call.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.loglist2_ui, container, false);
        }

        startView = rootView.findViewById(R.id.layout_start);
        startView.setVisibility(View.GONE);

        View layout_startline = rootView.findViewById(R.id.layout_startline);
        layout_startline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a load is in progress, which the showing refresh indicator marks.
                if(swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                    loadNextPage();
                }
            }
        });
        ViewUtils.set(layout_startline, null);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.list);
        adapter = new LogListAdapter2(getActivity(), logList, LogListFragment.this);
        recyclerView.setAdapter(adapter);
        adapter.SetOnItemClickListener(new LogListAdapter2.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The position is checked against the list size before use, and any exception
                // while handling the click is swallowed.
                int size = 0;
                try {
                    size = logList.size();
                } catch (Exception e) {
                    return;
                }
                try {
                    if (size > position) {
                        final LogInfo mSubscriberInfo = logList.get(position);
                        if (mSubscriberInfo.getViewType() == 2) {
                            // load more item
                            if (swipeRefresh == null || swipeRefresh.isRefreshing()) {
                                return;
                            }
                            // Removed at once so the row disappears while the page loads;
                            // buildItemList appends a fresh one if more rows remain.
                            logList.remove(position);
                            adapter.notifyItemRemoved(position);

                            loadNextPage();

                        } else if(mSubscriberInfo.getViewType() == 3) {
                            // recommended friends popup
                            if (swipeRefresh == null || swipeRefresh.isRefreshing()) {
                                return;
                            }
                            startActivity(new Intent(getActivity(), RecFriendPopupActivity.class));
                        }
                        else {
                            // Person rows open the profile screen for that uid, adding the cached
                            // image path when the database holds a profile for it.
                            Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.putExtra("uid", mSubscriberInfo.getUid());
                            ProfileInfo profileinfo = DBManager.createInstnace(getActivity()).getProfileInfo(mSubscriberInfo.getUid());
                            if (profileinfo != null) {
                                i.putExtra("profileImgPath", profileinfo.getImgPath());
                            }

                            getActivity().startActivity(i);
                            // Zero animation resources make the profile screen appear without a
                            // transition.
                            getActivity().overridePendingTransition(0, 0);

                            ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", "LogListFragment");
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                try {
                    if (logList.size() > position) {
                        final LogInfo mSubscriberInfo = logList.get(position);

                            // Confirming deletes the stored log for the row's uid and reloads the
                            // list from scratch; cancelling only closes the dialog.
                            ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
                            d.setTitle(R.string.dialog_info);
                            d.setMessage(getString(R.string.main_main_log_deleted));
                            d.setPositiveButton(R.string.dialog_btn_finish, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DBManager.createInstnace(getActivity()).removeLogList(mSubscriberInfo.getUid());
                                    refreshLogDataList();
                                }
                            });

                            d.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            d.show();

                    }
                } catch (Exception e) {
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true); // 아이템이 추가/삭제되도 사이즈 변화 X. 성능 UP!
        recyclerView.getItemAnimator().setAddDuration(300); // 애니메이션에 걸리는 시간 지정 가능
        recyclerView.getItemAnimator().setRemoveDuration(100);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture turns the indicator on, and loadLogs returns early while it is
                // on, so it must be cleared before reloading.
                swipeRefresh.setRefreshing(false);

                refreshLogDataList();

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:listRefresh", "LogListFragment");
            }
        });

        return rootView;
    }

    /**
     * Only the first call loads; later calls leave the list alone, so repeated signals do not
     * restart loading.
     */
    public void setActivityRefreshLogDataList() {
        if(firstLoad) {
            firstLoad = false;
            refreshLogDataList();
        }
    }

    public void refreshLogDataList() {
        resetAndLoad();
    }

    /**
     * Reads the next page from the cursor without clearing the list.
     */
    private void loadNextPage() {
        long start = lastDbTime;

        loadLogs(false, start);
    }


    private void resetAndLoad() {
        // Resets the count used for endReached, then loads every entry newer than one week before
        // server time: 7*24*60*60*1000 = 604,800,000 ms.
        loadedCount = 0;

        // start from one week ago
        lastDbTime = CommonUtils.getServerTimestamp() - (7*24*60*60*1000);
        loadLogs(true, lastDbTime);
    }


    /**
     * Loads rows from the database, either replacing the list with all rows since mTime or
     * appending one page of pageSize rows from mTime, then queues a chat lookup for each new uid.
     * Needs the view to exist, returns at once while the indicator shows, and on any exception
     * only hides the indicator.
     */
    private synchronized void loadLogs(final boolean replace, final long mTime) {

        try {
            if (swipeRefresh == null || swipeRefresh.isRefreshing()) {
                return;
            }

            previousCount = adapter.getItemCount();

            if (replace) {
                logList.clear();
                replacing = true;
            }

            // Total row count for the user, used below to tell whether every row has now been
            // read.
            int allSize = DBManager.createInstnace(getActivity()).getLogListAllCount(CommonUtils.getAuthUid(getActivity()));
            ArrayList<LogInfo> dbList = new ArrayList<LogInfo>();
            if (replace) {
                dbList = DBManager.createInstnace(getActivity()).getLogListAll(CommonUtils.getAuthUid(getActivity()), mTime);
            } else {
                dbList = DBManager.createInstnace(getActivity()).getLogListAllCount(CommonUtils.getAuthUid(getActivity()), mTime, pageSize);
            }

            if (dbList != null) {
                // E.g. with 45 rows in total, a first read of 30 leaves endReached false; a
                // following page of 15 brings loadedCount to 45 and sets it.
                loadedCount += dbList.size();
                if (allSize <= loadedCount) {
                    endReached = true;
                } else {
                    endReached = false;
                }

                boolean isAddOnemore = false;
                if (dbList.size() > 0) {

                    // Both branches move the cursor to the dbTime of the last row read, the start
                    // of the next page.
                    if (replace) {
                        // first
                        lastDbTime = dbList.get(dbList.size() - 1).getDbTime();
                    } else {
                        lastDbTime = dbList.get(dbList.size() - 1).getDbTime();
                    }


                    // Shown from here until finishLoad hides it, which also blocks new loads in
                    // the meantime.
                    swipeRefresh.setRefreshing(true);

                    // One count per database row; every row below ends in one finishLoad, either
                    // at once or after its Firebase read.
                    pendingLoads = dbList.size();

                    // The own-profile row adds one more pending count, because its lookup is a
                    // counted one too.
                    if (replace && showOwnProfile) {
                        final LogInfo d = new LogInfo();
                        d.setDisplayName(MainActivity.mProfileInfo.getDisplayName());
                        d.setUid(CommonUtils.getAuthUid(getActivity()));
                        d.setImgPath(MainActivity.mProfileInfo.getImgPath());
                        d.setViewType(0);

                        logList.add(0, d);

                        pendingLoads++;

                        if(handler != null) {
                            // Posted through the handler, so the lookup starts after this method
                            // returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // lastLog
                                    fetchChatInfo(d, d.getUid());
                                }
                            });
                        }
                    }

                    for (final LogInfo m : dbList) {

                        // Rows without a uid, and rows for the user's own uid, get no list entry
                        // and settle their count right away.
                        if (m.getUid() == null) {
                            finishLoad();
                            continue;
                        }

                        if (m.getUid() != null && m.getUid().equals(CommonUtils.getAuthUid(getActivity()))) {
                            finishLoad();
                            continue;
                        }

                        // A uid already in the list is skipped, so each person appears once even
                        // when the database returns several rows for them.
                        boolean isData = false;
                        for (LogInfo eData : logList) {
                            if (eData.getUid() != null && eData.getUid().equals(m.getUid())) {
                                isData = true;
                                break;
                            }
                        }
                        if (!isData) {
                            // A new row copies only the name, uid and image; its chat entries,
                            // times and new-data flag come from its lookup.
                            final LogInfo d = new LogInfo();
                            d.setDisplayName(m.getDisplayName());
                            d.setUid(m.getUid());
                            d.setImgPath(m.getImgPath());

                            logList.add(d);
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // lastLog
                                        fetchChatInfo(d, m.getUid());
                                    }
                                });
                            }
                        } else {
                            finishLoad();
                        }
                    }
                } else {
                    // An empty replacing read still has to reach buildItemList, so it calls
                    // finishLoad directly; an empty page in append mode only notifies the adapter.
                    if (replace) {
                        if(showOwnProfile) {
                            final LogInfo d = new LogInfo();
                            d.setDisplayName(MainActivity.mProfileInfo.getDisplayName());
                            d.setUid(CommonUtils.getAuthUid(getActivity()));
                            d.setImgPath(MainActivity.mProfileInfo.getImgPath());
                            d.setViewType(0);
                            logList.add(0, d);

                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // lastLog
                                        fetchChatInfo(d, d.getUid());
                                    }
                                });
                            }
                        }
                        isAddOnemore = true;

                        finishLoad();
                    }
                }

                // Redraws with the rows added so far, before their lookups finish.
                synchronized (lock) {
                    adapter.notifyDataSetChanged();
                }
            }

        } catch (Exception e) {
                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
        }
    }

    /**
     * Counted lookup, so its result is reported to finishLoad.
     */
    private void fetchChatInfo(LogInfo mLogInfo, String uid) {

        queryChatInfo(mLogInfo, uid, true);
    }

    /**
     * Reads the user's last three profileChat entries by timeStamp and sets the row's entries, server time,
     * db time and new-data flag. With isCounting true, the result is reported to finishLoad. With
     * false, only the adapter is notified.
     */
    private void queryChatInfo(final LogInfo mLogInfo, final String uid, final boolean isCounting) {

        // The last three entries by timeStamp under profileChat/<uid>, read once.
        Query ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profileChat").child(uid).orderByChild("timeStamp").limitToLast(3);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {

                    // With no entries, the row keeps its defaults, but the step after the try
                    // still runs.
                    if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    } else {

                        // The snapshot arrives as a map keyed by entry id, so the order comes from
                        // the sort below, not from iteration.
                        Map<String, Object> data = (Map<String, Object>) dataSnapshot.getValue();
                        Set<String> keys = data.keySet();
                        Iterator<String> iter = keys.iterator();

                        // This local list shadows the fragment's list only inside this block; the
                        // check after the try uses the fragment's list again.
                        ArrayList<ProfileChatInfo> logList = new ArrayList<ProfileChatInfo>();
                        int count = 0;
                        while (iter.hasNext()) {
                            String key = iter.next();
                            Map<String, Object> m = (Map<String, Object>) data.get(key);
                            ProfileChatInfo gg = DataSnapshotParser.parseProfileChatInfo(m);
                            // Keeps at most three entries, even if more arrive.
                            if (count < 3) {
                                logList.add(gg);
                            }

                            count++;
                        }

                        // -1 marks a row with no entries; with entries, the latest timeStamp
                        // becomes the server time.
                        long serverTime = -1;
                        if (count > 0) {
                            Collections.sort(logList, chatComparator);

                            ProfileChatInfo save = logList.get(logList.size() - 1);
                            serverTime = save.getTimeStamp();
                            mLogInfo.setLogList(logList);
                        }
                        mLogInfo.setServerTime(serverTime);

                        // Marked new when the latest server entry is later than the time stored
                        // locally for this uid, e.g. server 1000 and stored 900 give newData 1;
                        // otherwise the flag keeps its current value.
                        long time = DBManager.createInstnace(getActivity()).getLogList(uid);
                        mLogInfo.setDbTime(time);
                        if (serverTime > time) {
                            mLogInfo.setNewData(1);
                        }
                    }

                } catch (Exception ex) {

                }

                // Uncounted lookups redraw only while the own-profile row still heads the list.
                if(!isCounting) {
                    if (logList != null && logList.size() > 0 && logList.get(0).getViewType() == 0) {
                        synchronized (lock) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                else {

                    finishLoad();
                }
            }

            // A cancelled read still settles its count, so the load can finish.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

                finishLoad();
            }
        });

    }

    /**
     * Adds the fixed rows around the loaded people: the own-profile row at the top when enabled,
     * the notice at position 1, and one load-more row at the end unless endReached. Its own
     * lookups are uncounted, so they leave pendingLoads alone. E.g. [own, A, B] with a notice and
     * more rows to load becomes [own, notice, A, B, load-more].
     */
    private void buildItemList() {

        if (showOwnProfile) {
            if (logList.size() > 0) {

                // Inserted only when position 0 is not already the own-profile row, so repeated
                // builds do not add it twice.
                if (logList.get(0).getViewType() != 0) {
                    final LogInfo d = new LogInfo();
                    d.setDisplayName(MainActivity.mProfileInfo.getDisplayName());
                    d.setUid(CommonUtils.getAuthUid(getActivity()));
                    d.setImgPath(MainActivity.mProfileInfo.getImgPath());
                    d.setViewType(0);
                    logList.add(0, d);

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                queryChatInfo(d, d.getUid(), false);
                            }
                        });
                    }


                }

            } else {
                final LogInfo d = new LogInfo();
                d.setDisplayName(MainActivity.mProfileInfo.getDisplayName());
                d.setUid(CommonUtils.getAuthUid(getActivity()));
                d.setImgPath(MainActivity.mProfileInfo.getImgPath());
                d.setViewType(0);
                logList.add(0, d);

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            queryChatInfo(d, d.getUid(), false);
                        }
                    });
                }

            }
        }

        if (!TextUtils.isEmpty(notice)) {

            // Position 1 is checked so that a notice already there is not duplicated; a one-row
            // list gets the notice after its only row.
            if (logList.size() > 1) {

                if (logList.get(1).getViewType() != 4) {
                    LogInfo d = new LogInfo();
                    d.setDesc(notice);
                    d.setViewType(4);
                    logList.add(1, d);

                }

            } else if (logList.size() > 0) {
                LogInfo d = new LogInfo();
                d.setDesc(notice);
                d.setViewType(4);
                logList.add(1, d);

            }
        }

        // drop old load-more items before appending a new one
        if (logList.size() > 0) {
            ArrayList<LogInfo> d = new ArrayList<LogInfo>();
            for (LogInfo m : logList) {
                if (m.getViewType() == 2) {
                    d.add(m);
                }
            }
            // Removal takes a second pass, because removing from the list while iterating it would
            // throw ConcurrentModificationException.
            for (LogInfo m : d) {
                logList.remove(m);
            }
        }

        if (!endReached) {
            logList.add(logList.size(), new LogInfo(2));
        }

        return;
    }

    /**
     * Called once per settled row. Only the call that brings the count to zero or below rebuilds
     * the fixed rows, redraws the list and hides the indicator, which lets loading start again.
     */
    private void finishLoad() {
        pendingLoads--;
        if (pendingLoads <= 0) {
            buildItemList();

            if(adapter != null) {
                synchronized (lock) {
                    adapter.notifyDataSetChanged();
                }
            }


                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

            if (replacing) {
                replacing = false;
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

    }

    @Override
    public void onResume() {
        super.onResume();

        // On later resumes, recomputes each row's new-data flag against the locally stored time,
        // so a row whose stored time has caught up with its server time loses the mark.
        if (resumedOnce) {
            if(logList != null) {
                for (LogInfo m : logList) {
                    long time = DBManager.createInstnace(getActivity()).getLogList(m.getUid());
                    if (m.getServerTime() > time) {
                        m.setNewData(1);
                    } else {
                        m.setNewData(0);
                    }
                }
            }
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }

        resumedOnce = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
