/*
 * Shows administrators a pull-to-refresh, endlessly scrolling list of the entries under the
 * ReportLive node, newest first, loaded from Firebase in pages of 30. onCreate builds the list
 * only when the signed-in user is an admin. It then wires both the swipe gesture and the scroll
 * listener into loadItems. loadItems keeps its paging state in lastTimeStamp and reachedEnd: a
 * replace call resets them and clears the list, while a more call asks for entries at or before
 * the oldest timestamp shown so far. Each answer is sorted newest first, trimmed of overlap with
 * the last shown row and appended to the items list that the adapter displays.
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
import tv.pandora.plup.data.AdminSingoLiveInfo;
import tv.pandora.plup.ui.adapter.ReportListAdapter;

public class SingoLiveListPopupActivity extends ActionBarActivity implements View.OnClickListener {

	private DisplayImageOptions imageOptions;
	Firebase firebaseRef;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
	private ReportListAdapter adapter;
	/**
	 * Rows shown by the adapter; loadItems clears it on a replace load and appends each later page
	 * to its end, so it stays ordered from newest to oldest.
	 */
	private ArrayList<AdminSingoLiveInfo> items = new ArrayList<>();
	EndlessScrollListener scrollListener;
	Handler handler = new Handler();
	/**
	 * Set once a page brings no new rows; while it is true, more-loads issue no query, and only a
	 * replace load clears it.
	 */
	private boolean reachedEnd = false;
	/**
	 * Timestamp of the oldest row shown so far, used as the inclusive upper bound of the next
	 * page; -1 means no page has loaded yet, and the overlap filter in loadItems applies only once
	 * this is above zero.
	 */
	private long lastTimeStamp = -1;
	private final int pageSize = 30;
	/**
	 * Guards each insert together with its adapter notification, so the index read from
	 * items.size() is the same one that gets notified.
	 */
	private Object lock = new Object();
	
	private Activity getActivity() {
		return this;
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		setContentView(R.layout.singolist_popup_ui);
		
		((PlupApplication)getApplication()).sendTracker(this.getClass().getSimpleName());
		imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(500, true, true, false))
		.build();
		
		findViewById(R.id.layout_finish).setOnClickListener(this);
		
		// Non-admin users get only the close button: no list, refresh control or query is set up,
		// so swipeRefresh, adapter and firebaseRef stay null.
		if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
			firebaseRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ReportLive");
			
			recyclerView = (RecyclerView) findViewById(R.id.list);
			
			adapter = new ReportListAdapter(getActivity(), items);
			recyclerView.setAdapter(adapter);
			adapter.SetOnItemClickListener(new ReportListAdapter.ItemClickListener() {
				@Override
				public void onItemClick(View view , int position) {
				}
				@Override
				public void onItemLongClick(View view , int position) {
					
				}
			});
			
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
			
			recyclerView.setItemAnimator(new jp.recyclerview.animators.item.ListItemAnimator(1.0f));
			recyclerView.getItemAnimator().setAddDuration(300);
			recyclerView.getItemAnimator().setRemoveDuration(100);
            
            // Scrolling near the bottom asks for the next, older page instead of reloading from
            // the top.
            scrollListener = new EndlessScrollListener(layoutManager){
                @Override
                public void onLoadMore(int current_page) {
                    loadItems(false);
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            scrollListener.setTransitionEffect(4);
			
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);

            swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadItems(true);
                }
            });
            swipeRefresh.setRefreshing(false);
            
            // The first page is fetched at once, so the list fills without a pull gesture.
            loadItems(true);
		}
	}
	
	@Override
	public void onClick(View view) {
		
		// layout_back is handled the same way as layout_finish, though onCreate registers this
		// listener only on layout_finish.
		switch(view.getId()) {
		case R.id.layout_finish:
			finish();
			break;
			
		case R.id.layout_back:
			finish();
			break;
			
		default:
			break;
		}
		
	}
	
	public void setListDataFirst() {
		loadItems(true);
	}

	/**
	 * Orders rows by descending timestamp so the newest comes first; for example 500 sorts before
	 * 300, and equal timestamps compare as 0 and keep their relative order under Collections.sort.
	 */
	private Comparator<AdminSingoLiveInfo> timeStampComparator = new Comparator<AdminSingoLiveInfo>() {
        @Override
        public int compare(AdminSingoLiveInfo item1, AdminSingoLiveInfo item2) {
            int compare;
            if ( item1.getTimeStamp() > item2.getTimeStamp()) {
                compare = -1;
            } else if (item1.getTimeStamp() == item2.getTimeStamp()) {
                compare = 0;
            } else{
                compare = 1;
            }
            return compare;
        }
    };
	
	/**
	 * A replace load starts over from the newest page, while a more-load continues below
	 * lastTimeStamp. Either way the refresh spinner turns on here and only the query callback
	 * turns it off.
	 */
	private void loadItems(boolean replace) {
	
		swipeRefresh.setRefreshing(true);
		
        Query mQuery = null;
        if ( replace ) {
            // limitToLast on the timeStamp order picks the 30 largest timestamps, which is the
            // newest page.
            mQuery = firebaseRef.orderByChild("timeStamp").limitToLast(pageSize);
            lastTimeStamp = -1;
            reachedEnd = false;

            items.clear();
            adapter.notifyDataSetChanged();
        } else {
            // endAt is inclusive, so this page of up to 30 entries at or below lastTimeStamp
            // includes the row already shown last; the key check below drops it.
            mQuery = firebaseRef.orderByChild("timeStamp").endAt(lastTimeStamp).limitToLast( pageSize );
        }

        if (!reachedEnd && mQuery != null) {
            mQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                        try {
                            ArrayList<AdminSingoLiveInfo> mList = DataSnapshotParser.parseLiveSingoInfoList(dataSnapshot);
                            if( mList != null) {
                                Collections.sort(mList, timeStampComparator);

                                if (mList.size() > 0) {

                                    // When items is empty, get(-1) throws and is caught, leaving
                                    // ori_last null so that no row is filtered by key.
                                    AdminSingoLiveInfo ori_last = null;
                                    try {
                                        ori_last = items.get(items.size() - 1);
                                    } catch (Exception e) {
                                    }

                                    AdminSingoLiveInfo d;
                                    ArrayList<AdminSingoLiveInfo> remove_list = new ArrayList<>();
                                    // Worked case: the first page sorts to timestamps 1000 down to
                                    // 971, so lastTimeStamp becomes 971. The next query returns up
                                    // to 30 rows from 971 downward. The 971 row whose key matches
                                    // the last shown row is dropped, and the rest are appended.
                                    for (AdminSingoLiveInfo m : mList) {
                                        // remove if itemdata greater than last data
                                        if (lastTimeStamp > 0 && m.getTimeStamp() > lastTimeStamp) {
                                            remove_list.add(m);
                                        }
                                        // remove if history key
                                        else if (ori_last != null && ori_last.getKey().equals(m.getKey())) {
                                            remove_list.add(m);
                                        }
                                    }

                                    for (AdminSingoLiveInfo m : remove_list) {
                                        mList.remove(m);
                                    }

                                    // mList is sorted newest first, so its final row is the oldest
                                    // and becomes the bound for the next page. A page left empty
                                    // after filtering means nothing older exists, so paging stops.
                                    if (mList.size() > 0) {

                                        d = mList.get(mList.size() - 1);
                                        lastTimeStamp = d.getTimeStamp();

                                    } else {
                                        reachedEnd = true;
                                    }

                                } else {
                                    reachedEnd = true;
                                }

                                // Inserting rows one at a time at the end gives each row its own
                                // insert notification, so the item animator plays an add for each.
                                for (AdminSingoLiveInfo m : mList) {
                                    synchronized (lock) {
                                        int s = items.size();
                                        items.add(s, m);
                                        adapter.notifyItemInserted(s);
                                    }
                                }
                            }

                        } catch (Exception e) {
                        }
                    }
                    // Reached after every data answer, including an empty node or a parse error
                    // swallowed above.
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    adapter.notifyDataSetChanged();
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
	}

}
