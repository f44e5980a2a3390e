/*
 * Shows viewers ranked by like points. A broadcaster's rows are built from
 * ChatFragment2.mViewListDataMax, keeping only viewers with a positive like point, while anyone
 * else gets the intent's "list" extra; the rows are then sorted by like point descending and
 * numbered, with equal points sharing a rank. Tapping a row opens the profile popup, and the touch
 * listener sets the intercept flag of a ViewerRankingListPopupActivity host according to whether
 * the list is at its top. The adapter is given this fragment, and getViewerImagePath answers
 * lookups from a uid-keyed map read from the intent.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.ViewerRankingListPopupActivity;
import tv.pandora.plup.ui.adapter.ViewerRankingAdapter;

public class ViewerRankingListFragment extends Fragment {

	private View rootView;
	private ListView listView;
	private View emptyLayout;
	private ViewerRankingAdapter adapter;
	private boolean isBroadcaster;
	private String liveKey;

	/**
	 * Replaced in onCreateView by the map from the intent's "viewerInfoList" extra.
	 */
	private HashMap<String, String> viewerInfoMap = new HashMap<String, String>();
	private ArrayList<ViewerInfo> viewerList = new ArrayList<ViewerInfo>();
	
	public static ViewerRankingListFragment newInstance(int type) {
		ViewerRankingListFragment fragmentFirst = new ViewerRankingListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
	}
	
	public static ViewerRankingListFragment newInstance(int type, ArrayList<ViewerInfo> list) {
		ViewerRankingListFragment fragmentFirst = new ViewerRankingListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is reused if onCreateView runs again on the same instance.
		if (rootView == null) rootView = inflater.inflate(R.layout.profile_list_ui, container, false);

		isBroadcaster = getActivity().getIntent().getBooleanExtra("isBroadCaster", false);
		
		viewerInfoMap = (HashMap<String, String>) getActivity().getIntent().getSerializableExtra("viewerInfoList");
		
		// Unlike the viewer list, the tv_empty_friend text is hidden for everyone.
		rootView.findViewById(R.id.tv_empty_friend).setVisibility(View.GONE);
		listView = (ListView) rootView.findViewById(R.id.list);
		emptyLayout = rootView.findViewById(R.id.layout_empty);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Positions past the end of viewerList are ignored.
					if(! (viewerList.size() > position)) {
						return;
					}
					ViewerInfo mViewerInfo = viewerList.get(position);
					Intent intent = new Intent(getActivity(), ProfilePopupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("uid", mViewerInfo.getUid());
					if(view != null){
						ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
						TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
						if(tv_name != null){
							intent.putExtra("displayName", tv_name.getText().toString());
						}
						if(iv_img != null){
							MainActivity.mSelectImgDrawable = iv_img.getDrawable();
						}
					}
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(0, 0);
					
					((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:profile", liveKey);
				} catch (Exception e) {
					ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(), e);
				}
			}
		});

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (getActivity() instanceof ViewerRankingListPopupActivity) {
						((ViewerRankingListPopupActivity) getActivity()).setInterceptTouchEvent(true);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Same rule as in the viewer list: false only while the first row is fully at
					// the top or there are no rows, true otherwise.
					if ((listView.getFirstVisiblePosition() == 0) && ((listView.getChildAt(0) == null) || (listView.getChildAt(0).getTop() == 0))) {
						if (getActivity() instanceof ViewerRankingListPopupActivity) {
							((ViewerRankingListPopupActivity) getActivity()).setInterceptTouchEvent(false);
						}
					} else {
						if (getActivity() instanceof ViewerRankingListPopupActivity) {
							((ViewerRankingListPopupActivity) getActivity()).setInterceptTouchEvent(true);
						}
					}
				}

				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (isBroadcaster) {
			// A fresh list is built, so sorting does not reorder the shared list; its ViewerInfo
			// objects are shared, though, so rankings set here are visible through
			// ChatFragment2.mViewListDataMax as well.
			viewerList = new ArrayList<ViewerInfo>();
			for (ViewerInfo viewerInfo : ChatFragment2.mViewListDataMax) {
				if(viewerInfo.getLikePoint()>0) {
					viewerList.add(viewerInfo);
				}
			}
		} else {
			viewerList = getActivity().getIntent().getParcelableArrayListExtra("list");
		}

		// With no rows no adapter is created and adapter stays null, which refreshListAdapter
		// checks for.
		if (viewerList == null || viewerList.isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			assignRankings();
			adapter = new ViewerRankingAdapter(getActivity(), R.layout.viewer_rankign_row, viewerList, this);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Gives competition ranks: ranking counts every position and tied items reuse prevRanking. For
	 * points 50, 30, 30, 10: 50 gets 1, the first 30 gets 2, the second 30 equals prevPoint and
	 * also gets 2, and 10 gets 4.
	 */
	private void assignRankings() {

		Collections.sort(viewerList, likePointComparator);

		int ranking = 1;
		
		// 이전랭킹과 현재 아이템의 라이크값이 같다면 이전과 같은 랭킹를 부여한다.
		long prevPoint = 0;
		int prevRanking = 0;

		for (int i = 0; i < viewerList.size(); i++) {

			ViewerInfo item = viewerList.get(i);

			// The i > 0 test makes the first item always take rank 1, even when its point equals
			// the starting prevPoint of 0.
			if (i > 0 && prevPoint == item.getLikePoint()) {
				// 이전 랭킹을 부여한다.
				item.setRanking(prevRanking);
			} else {
				// 자신의 랭킹을 부여한다.
				item.setRanking(ranking);

				prevPoint = item.getLikePoint();
				prevRanking = ranking;
			}
			ranking++;
		}
	}
	
	/**
	 * Orders by like point descending; equal points return 0 and keep their order, since
	 * Collections.sort is stable.
	 */
	private Comparator<ViewerInfo> likePointComparator = new Comparator<ViewerInfo>() {

		@Override
		public int compare(ViewerInfo item1, ViewerInfo item2) {
			int compare = -1;
			if (item1.getLikePoint() > item2.getLikePoint()) {
				compare = -1;
			} else if (item1.getLikePoint() == item2.getLikePoint()) {
				compare = 0;
			} else
				compare = 1;

			return compare;
		}
	};
	
	public void removeViewerList(String key) {
		// Removes the first viewer with this uid, stopping right after the removal so the for-each
		// iterator does not run on the changed list; any exception is swallowed.
		if(!TextUtils.isEmpty(key)) {
			try {
				for (ViewerInfo info : viewerList) {
					if (key.equals(info.getUid())) {
						viewerList.remove(info); 
						break;
					}
				}
				adapter.notifyDataSetChanged();
				if (isBroadcaster && viewerList.size() <= 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	public void refreshListAdapter() {
		// adapter is null when the list was empty or before onActivityCreated, so such calls are
		// ignored.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public String getViewerImagePath(String uid) {
		// Returns null for a uid that is not in the map.
		return viewerInfoMap.get(uid);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
