/*
 * Admin-only list that pages through report_feed entries, newest first. Users who are not admins
 * get only the close control, because onCreate returns before the list is built. loadReports(true)
 * resets state and fetches the newest 30 entries by report_timeStamp, and swipe-refresh does the
 * same. Scrolling near the end calls loadReports(false), which fetches up to 30 entries at or
 * before lastTimeStamp. Each batch is sorted newest first, stripped of the overlap with what is
 * shown, then appended. Once a batch adds nothing, endReached stops further paging queries until a
 * refresh.
 */
package tv.pandora.plup.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.EndlessScrollListener;
import tv.pandora.plup.data.AdminSingoInfo;
import tv.pandora.plup.ui.adapter.ReportFeedAdapter;

public class SingoListPopupActivity extends ActionBarActivity implements View.OnClickListener{
    private DisplayImageOptions imageOptions;

    //List
    Firebase reportFeedRef;

    /** list **/
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    EndlessScrollListener endlessScrollListener;
    private ReportFeedAdapter adapter;
    /**
     * Shared with the adapter and kept newest to oldest; rows are only appended at the end.
     */
    private ArrayList<AdminSingoInfo> items  = new ArrayList<AdminSingoInfo>();
    Handler handler = new Handler();
    /**
     * Set when a page brings no new rows; a refresh clears it.
     */
    private boolean endReached = false;
    /**
     * -1 means no page loaded yet; otherwise it holds the oldest report_timeStamp shown, the
     * paging cursor.
     */
    private long lastTimeStamp = -1;
    private final int pageSize = 30;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.singolist_popup_ui);
        ((PlupApplication)getApplication()).sendTracker(getClass().getSimpleName());
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500,true,true,false))
                .build();


        findViewById(R.id.layout_finish).setOnClickListener(this);

        // Requires the static user info to be loaded and flagged admin; otherwise the list, query
        // and refresh are never set up.
        if(MainActivity.mUserInfo == null || !MainActivity.mUserInfo.isAdmin())
            return;

        reportFeedRef                   = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("report_feed");
        //List
        recyclerView   	= (RecyclerView) findViewById(R.id.list);
        adapter         = new ReportFeedAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        adapter.SetOnItemClickListener(new ReportFeedAdapter.ItemClickListener() {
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
        // Rows animate in over 300 ms and out over 100 ms.
        recyclerView.setItemAnimator(new jp.recyclerview.animators.item.ListItemAnimator(1.0f));
        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(100);

        // The page number is ignored; paging position lives entirely in lastTimeStamp.
        endlessScrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadReports(false);
            }
        };

        recyclerView.addOnScrollListener(endlessScrollListener);
        endlessScrollListener.setTransitionEffect(4);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReports(true);
            }
        });
        swipeRefresh.setRefreshing(false);

        loadReports(true);
    }

    @Override
    public void onClick(View view) {
        // Only layout_finish is wired to this listener in onCreate.
        switch(view.getId()){
            case R.id.layout_finish:
                finish();
                break;
            case R.id.layout_back:
                finish();
                break;
        }
    }
    private Activity getActivity()
    {
        return SingoListPopupActivity.this;
    }
    /**
     * Public entry point for a full reload from the first page.
     */
    public void setListDataFirst()
    {
        loadReports(true);
    }
    /**
     * Guards each append-and-notify pair so the list size and the inserted index stay in step.
     */
    Object lock = new Object();
    /**
     * Sorts by descending report_timeStamp: timestamps 200 and 100 give -1, so 200 comes first,
     * and equal timestamps keep their relative order.
     */
    private Comparator<AdminSingoInfo> reportOrder = new Comparator<AdminSingoInfo>()
    {
        @Override
        public int compare(AdminSingoInfo arg0, AdminSingoInfo arg1) {
            int compare = 0;
            if (arg0.getReport_timeStamp() > arg1.getReport_timeStamp()) {
                compare = -1;
            }
            else if (arg0.getReport_timeStamp() == arg1.getReport_timeStamp()) {
                compare = 0;
            } else {
                compare = 1;
            }
            return compare;
        }
    };
    private void loadReports(boolean replace)
    {
        swipeRefresh.setRefreshing(true);
        Query mQuery = null;
        if(replace)
        {
            // limitToLast on this ordering picks the 30 largest timestamps; the comparator then
            // puts them newest first.
            mQuery = reportFeedRef.orderByChild("report_timeStamp").limitToLast(pageSize);
            lastTimeStamp = -1;
            endReached = false;
            int s = items.size();
            items.clear();
            // Clearing and notifying before the query empties the view while the first page loads.
            adapter.notifyDataSetChanged();
        }
        else
        {
            // endAt is inclusive, so the oldest row already shown comes back in this page and is
            // removed below.
            mQuery = reportFeedRef.orderByChild("report_timeStamp").endAt(lastTimeStamp).limitToLast(pageSize);
        }

        // A refresh always queries, because endReached was just cleared above.
        if(!endReached&&mQuery != null)
        {
            mQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An empty snapshot changes neither items nor endReached and only stops the
                    // spinner.
                    if(dataSnapshot!=null&&dataSnapshot.getValue()!=null)
                    {
                        try
                        {
                            ArrayList<AdminSingoInfo> mList= DataSnapshotParser.parseFeedSingoInfoList(dataSnapshot);
                            if(mList!=null)
                            {
                                Collections.sort(mList, reportOrder);
                                if(mList.size()>0) {
                                    AdminSingoInfo ori_last = null;
                                    try {
                                        // With an empty list, get(-1) throws and ori_last stays
                                        // null, so no key match is tried.
                                        ori_last = items.get(items.size()-1);
                                    } catch(Exception e) {}
                                    ArrayList<AdminSingoInfo> remove_list = new ArrayList<AdminSingoInfo>();
                                    for(AdminSingoInfo m : mList) {
                                        // Drops rows newer than the cursor and the row whose key
                                        // equals the last shown one. If the last shown row has
                                        // timestamp 500, endAt(500) returns it with up to 29 older
                                        // rows; it is removed, and the cursor moves to the oldest
                                        // remaining timestamp.
                                        if (lastTimeStamp > 0 &&
                                                m.getReport_timeStamp() > lastTimeStamp)
                                            remove_list.add(m);
                                        else if(ori_last != null && ori_last.getKey().equals(m.getKey()))
                                            remove_list.add(m);
                                    }
                                    for(AdminSingoInfo m : remove_list)
                                        mList.remove(m);
                                    // If only the overlap came back, nothing is left and paging
                                    // ends.
                                    if(mList.size() > 0) {
                                        AdminSingoInfo d = mList.get(mList.size()-1);
                                        lastTimeStamp = d.getReport_timeStamp();
                                    }
                                    else
                                        endReached = true;
                                }
                                else {
                                    endReached = true;
                                }
                                // The batch is already newest first, so appending at the end keeps
                                // the whole list in descending order.
                                for(AdminSingoInfo m : mList)
                                {
                                    synchronized (lock) {
                                        int s = items.size();
                                        items.add(s, m);
                                        adapter.notifyItemInserted(s);
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {

                        }
                    }
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    // On a failed query the rows stay as they are; the view is redrawn and the
                    // spinner stopped.
                    adapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }
}
