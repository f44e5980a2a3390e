/*
 * Shows the push log entries stored in the local database as a list, newest first, with
 * swipe-to-refresh. onCreateView binds an adapter to the fragment's single logList, and
 * refreshLogDataList refills that same list in place, sorts it by descending db time, then
 * notifies the adapter if one exists. setActivityRefreshLogDataList runs the load only on its
 * first call, so the host can trigger the initial load once. Later reloads come from the swipe
 * gesture.
 */
package tv.pandora.plup.ui.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LogInfo;
import tv.pandora.plup.ui.adapter.LogListAdapter;

public class PushLogFragment extends Fragment {

	/**
	 * Kept across view recreation so the layout is inflated only once per fragment instance and
	 * then reused.
	 */
	private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LogListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The one list instance handed to the adapter; it is refilled with clear and addAll rather
     * than replaced, so the adapter keeps seeing current data.
     */
    private ArrayList<LogInfo> logList = new ArrayList<LogInfo>();
    /**
     * Set by the first setActivityRefreshLogDataList call; later calls return without loading.
     */
    private boolean loaded = false;
    
	/**
	 * The page number is stored in the arguments but this class never reads it back.
	 */
	public static PushLogFragment newInstance(int page) {
		PushLogFragment fragmentFirst = new PushLogFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if(rootView == null) {
			rootView = inflater.inflate(R.layout.pushgetlist_ui, container, false);
		}

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        // A new adapter is made on each onCreateView, but it always wraps the same logList, so
        // data loaded earlier is shown at once.
        adapter = new LogListAdapter(getActivity(), logList, this);
        recyclerView.setAdapter(adapter);
        adapter.SetOnItemClickListener(new LogListAdapter.LogItemClickListener() {
			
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
        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(100);
        
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        refreshLayout.setColorSchemeColors(Color.parseColor("#ee145b"));
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped before reloading because refreshLogDataList reads
                        // the database synchronously and is finished by the time it returns.
                        refreshLayout.setRefreshing(false);
                        refreshLogDataList();
                        
                        PlupApplication app = (PlupApplication) getActivity().getApplication();
						app.generateEvent("event", "click:listRefresh", "LogListFragment");
                    }
                }
        );
        
		return rootView;
	}
	
	public void setActivityRefreshLogDataList() {
		if(!loaded) {
			loaded = true;
			refreshLogDataList();
		}
	}
	
	public void refreshLogDataList() {
		logList.clear();
		// A null or empty result leaves the list empty, and the adapter is still notified so stale
		// rows disappear.
		ArrayList<LogInfo> dbList = DBManager.createInstnace(getActivity()).getPushGetList();
		if(dbList != null && dbList.size() > 0) {
			logList.addAll(dbList);
			Collections.sort(logList, dbTimeComparator);
		}
		
		// The adapter is null when a refresh runs before onCreateView; the list is still filled
		// and appears once the adapter is created.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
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
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Orders by descending db time by comparing rather than subtracting, so large longs cannot
	 * overflow; for times 200 and 100, the entry with 200 sorts first.
	 */
	private Comparator<LogInfo> dbTimeComparator = new Comparator<LogInfo>() {
		@Override
		public int compare(LogInfo item1, LogInfo item2) {
			int compare = 0;
			if(item1.getDbTime() > item2.getDbTime()) {
				compare = -1;
			} else if(item1.getDbTime() == item2.getDbTime()) {
				compare = 0;
			} else {
				compare = 1;
			}
			return compare;
		}
	};
}
