/*
 * Lists up to 100 users from the Firebase "user" node, ordered by sortKey ("ppoint" unless a
 * "type" argument is given), highest value first, with pull to refresh. loadUsers clears the list
 * and reads the query once, then attaches childListener to the same query so later adds, changes
 * and removals patch users in place. setMore reads a further page ending at lastPpoint and needs
 * firebaseRef from an earlier loadUsers. users is the same list instance the adapter renders, so
 * every change to it is followed by notifyDataSetChanged. Tapping a row opens ProfileInfoActivity,
 * and onDestroy removes refreshTask and childListener.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.UserInfo2;
import tv.pandora.plup.ui.ProfileInfoActivity;

public class VisitorListFragment extends Fragment {
	/**
	 * Sort value of the last, lowest user after the descending sort; it holds point rather than
	 * ppoint when sortKey is not "ppoint". setMore uses it as the endAt bound.
	 */
	private long lastPpoint;
	/**
	 * Passed by reference to VisitorAdapter and never reassigned, only cleared and refilled.
	 */
	private ArrayList<UserInfo2> users = new ArrayList<UserInfo2>();
	private int pageIndex = 0;
	/**
	 * Runs posted tasks on the thread that created the fragment.
	 */
	private Handler handler = new Handler();
	private String sortKey = "ppoint";

	public static VisitorListFragment newInstance(String type) {
		VisitorListFragment fragmentFirst = new VisitorListFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		fragmentFirst.setArguments(args);

		return fragmentFirst;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.leftmenu_ui, container, false);
		}
		// Images are cached in memory and on disk, decoded as RGB_565 and shown with a placeholder
		// while loading.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.img_list_channel_d).build();

		// An empty type keeps "ppoint", and a missing arguments bundle lands in the catch with the
		// default unchanged.
		try {
			String type = getArguments().getString("type", "ppoint");
			if (!TextUtils.isEmpty(type)) {
				sortKey = type;
			}
		} catch (Exception e) {

		}

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
		refreshLayout.setColorSchemeColors(Color.parseColor("#ee145b"));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadUsers();
			}
		});

		// Right-aligned count line that refreshTask fills in.
		countView = (TextView) rootView.findViewById(R.id.tv_count);
		countView.setVisibility(View.VISIBLE);
		countView.setGravity(Gravity.RIGHT);
		countView.setPadding(10, 10, 10, 10);

		RecyclerView mListView = (RecyclerView) rootView.findViewById(R.id.list);
		mListView.setHasFixedSize(true);
		mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new VisitorAdapter(users, new ItemClickListener() {

			@Override
			public void onItemLongClick(View view, int position) {

			}

			@Override
			public void onItemClick(View view, int position) {
				try {
					// Checks the position because childListener can shrink the list between
					// binding a row and clicking it.
					if (users.size() > position) {
						UserInfo2 mSubscriberInfo = users.get(position);
						Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("uid", mSubscriberInfo.getUid());
						// Adds the image path only when a local profile for that uid is found.
						ProfileInfo profileinfo = DBManager.createInstnace(getActivity()).getProfileInfo(mSubscriberInfo.getUid());
						if (profileinfo != null) {
							i.putExtra("profileImgPath", profileinfo.getImgPath());
						}
						getActivity().startActivity(i);
						getActivity().overridePendingTransition(0, 0);
						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", "LogListFragment");
					}
				} catch (Exception e) {
				}
			}

		});
		mListView.setAdapter(adapter);

		// Runs the first load 100 ms later, after onCreateView has returned the view.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadUsers();
			}
		}, 100);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private TextView countView;
	/**
	 * Sorts by ppoint descending so recent users come first, then counts until the first older
	 * one. Example: ppoints of now-10s, now-30s and now-5min give "3 = 2 + 1". It reschedules
	 * itself every 5 seconds, removing any pending copy first so only one stays queued.
	 */
	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			// counts users whose ppoint falls within the last minute
			long size = 0;
			long time;
			if (users != null && ppointComparator != null) {
				Collections.sort(users, ppointComparator);
				time = CommonUtils.getServerTimestamp() - (60 * 1000);
				for (UserInfo2 m : users) {
					if (m.getPpoint() >= time) {
						size++;
					} else {
						break;
					}
				}
			}

			if (countView != null && users != null)
				countView.setText(users.size() + " = " + size + " + " + (users.size() - size));
			if (handler != null && refreshTask != null) {
				handler.removeCallbacks(refreshTask);
				handler.postDelayed(refreshTask, 1000 * 5);
			}
		}
	};

	private SwipeRefreshLayout refreshLayout;
	private VisitorAdapter adapter;
	private View rootView;
	private DisplayImageOptions imageOptions;

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (handler != null && refreshTask != null) {
				handler.removeCallbacks(refreshTask);
			}
		} catch (Exception e) {

		}

		// Only childListener is removed; the single-value listeners from loadUsers and setMore
		// detach themselves after one callback. Removing it at the path removes it from the query
		// loadUsers attached it to.
		if (firebaseRef != null) {
			firebaseRef.removeEventListener(childListener);
		}
	}

	/**
	 * Sets the refreshing spinner, which both callbacks turn off.
	 */
	private void loadUsers() {
		refreshLayout.setRefreshing(true);

		firebaseRef = new Firebase(PlupConfig.FIREBASE_URL).child("user");
		// The live updates of an earlier load stop here; the load below attaches them anew.
		firebaseRef.removeEventListener(childListener);
		long time = CommonUtils.getServerTimestamp() - (60 * 1000);
		// Clearing before the read leaves the list empty until the data arrives.
		users.clear();
		adapter.notifyDataSetChanged();

		// limitToLast(100) keeps the 100 highest sortKey values; they are re-sorted highest first
		// below.
		firebaseRef.orderByChild(sortKey).limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				refreshLayout.setRefreshing(false);
				// From here on, users entering, changing in or leaving the loaded page reach the
				// list; the ones already listed are not added twice.
				firebaseRef.orderByChild(sortKey).limitToLast(100).addChildEventListener(childListener);
				try {
					if (dataSnapshot != null) {
						ArrayList<UserInfo2> list = DataSnapshotParser.parseUserInfoList(dataSnapshot);
						for (UserInfo2 u : list) {
							if ("ppoint".equals(sortKey)) {
								Log.e("munx2", u.getUid() + " || " + u.getDisplayName() + " || " + u.getPpoint());
							} else {
								Log.e("munx2", u.getUid() + " || " + u.getDisplayName() + " || " + u.getPoint());
							}
						}

						users.addAll(list);
						// The comparator matches sortKey, so lastPpoint below is read from the
						// same field the query orders by.
						if ("ppoint".equals(sortKey)) {
							Collections.sort(users, ppointComparator);
						} else {
							Collections.sort(users, pointComparator);
						}
						UserInfo2 last = users.get(users.size() - 1);
						if ("ppoint".equals(sortKey)) {
							lastPpoint = last.getPpoint();
						} else {
							lastPpoint = last.getPoint();
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				refreshLayout.setRefreshing(false);
			}
		});
	}

	/**
	 * endAt is inclusive, so the page holds up to 100 users whose sortKey value is at or below
	 * lastPpoint. The merged list is sorted by ppoint whatever sortKey is.
	 */
	public void setMore() {
		refreshLayout.setRefreshing(true);

		firebaseRef.orderByChild(sortKey).endAt(lastPpoint).limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				refreshLayout.setRefreshing(false);
				if (dataSnapshot != null) {
					try {
						ArrayList<UserInfo2> list = DataSnapshotParser.parseUserInfoList(dataSnapshot);
						users.addAll(list);
						Collections.sort(users, ppointComparator);
						UserInfo2 last = users.get(users.size() - 1);
						lastPpoint = last.getPpoint();
						adapter.notifyDataSetChanged();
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

	Firebase firebaseRef;
	/**
	 * Keeps users in step with the query attached in loadUsers.
	 */
	ChildEventListener childListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot dataSnapshot, String s) {


			if (dataSnapshot != null) {
				try {
					// The uid is the snapshot's key, and a user already in the list by uid is not
					// added again.
					UserInfo2 m = DataSnapshotParser.parseUserInfo2((Map<String, Object>) dataSnapshot.getValue());
					m.setUid(dataSnapshot.getKey());
					boolean is = true;
					for (UserInfo2 u : users) {
						if (u.getUid().equals(m.getUid())) {
							is = false;
							break;
						}
					}
					if (is) {
						users.add(m);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		}

		// A changed user not already listed is ignored rather than added.
		@Override
		public void onChildChanged(DataSnapshot dataSnapshot, String s) {

			if (dataSnapshot != null) {
				try {
					UserInfo2 m = DataSnapshotParser.parseUserInfo2((Map<String, Object>) dataSnapshot.getValue());
					m.setUid(dataSnapshot.getKey());
					for (UserInfo2 u : users) {
						if (u.getUid().equals(m.getUid())) {
							// The changed user takes the listed one's place.
							users.set(users.indexOf(u), m);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		}

		// Matches by snapshot key, collecting all matches before removing them so the list is not
		// changed while it is being iterated.
		@Override
		public void onChildRemoved(DataSnapshot dataSnapshot) {

			try {
				if (dataSnapshot != null) {
					UserInfo2 m = DataSnapshotParser.parseUserInfo2((Map<String, Object>) dataSnapshot.getValue());
					ArrayList<UserInfo2> remove = new ArrayList<UserInfo2>();
					for (UserInfo2 u : users) {
						if (u.getUid().equals(dataSnapshot.getKey())) {
							remove.add(u);
						}
					}
					for (UserInfo2 u : remove) {
						users.remove(u);
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}

		// Moves are ignored; order changes only on the next sort.
		@Override
		public void onChildMoved(DataSnapshot dataSnapshot, String s) {
		}

		@Override
		public void onCancelled(FirebaseError firebaseError) {

		}
	};

	public class VisitorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<UserInfo2> users = new ArrayList<UserInfo2>();
		private ItemClickListener clickListener;

		public VisitorAdapter(ArrayList<UserInfo2> data, ItemClickListener clickListener) {
			// Stores the caller's list itself, so changes made by the fragment show after
			// notifyDataSetChanged.
			this.users = data;
			this.clickListener = clickListener;
		}

		@Override
		public int getItemCount() {
			return users == null ? 0 : users.size();
		}

		@Override
		public int getItemViewType(int position) {
			// A single row type.
			return 1;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.curvisitorlist_row, viewGroup, false);

			return new VisitorViewHolder(view);

		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {

			final UserInfo2 item = users.get(position);

			if (holders instanceof VisitorViewHolder) {
				VisitorViewHolder holder = (VisitorViewHolder) holders;

				goViewHolder(holder, position, item);
			}
		}

		public void goViewHolder(VisitorViewHolder holder, int position, UserInfo2 item) {
			// The divider is hidden on the first row so lines appear only between rows.
			if (position == 0) {
				holder.topLine.setVisibility(View.GONE);
			} else {
				holder.topLine.setVisibility(View.VISIBLE);
			}
			// Resets a recycled row's image before ProfileViewBinder loads this user's picture and
			// name for the uid.
			holder.thumb.setImageResource(R.drawable.img_profile_d_2);
			new ProfileViewBinder(getActivity(), holder.thumb, holder.titleView, true)
					.executeOnExecutor(item.getUid());

			holder.newBadge.setVisibility(View.GONE);
			// Shows both ppoint and point on two lines whatever sortKey is.
			holder.timeView.setText("pp:" + item.getPpoint()+"\np:" + item.getPoint());
		}

		class VisitorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
			LinearLayout layoutBg;
			RelativeLayout layoutClick;
			ImageView thumb;
			ImageView newBadge;
			TextView titleView;
			TextView timeView;
			View topLine;

			public VisitorViewHolder(View v) {
				super(v);

				layoutBg = (LinearLayout) v.findViewById(R.id.layout_bg);
				layoutClick = (RelativeLayout) v.findViewById(R.id.layout_click);
				thumb = (ImageView) v.findViewById(R.id.iv_img);
				newBadge = (ImageView) v.findViewById(R.id.iv_new);
				titleView = (TextView) v.findViewById(R.id.tv_title);
				timeView = (TextView) v.findViewById(R.id.tv_time);
				topLine = (View) v.findViewById(R.id.layout_top_line);

				layoutClick.setOnClickListener(this);
				layoutClick.setOnLongClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// getPosition gives the row's adapter position at click time, which onItemClick
				// checks against users.
				if (clickListener != null)
					clickListener.onItemClick(v, getPosition());
			}

			@Override
			public boolean onLongClick(View v) {
				if (clickListener != null)
					clickListener.onItemLongClick(v, getPosition());
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		}
	}

	public interface ItemClickListener {
		public void onItemClick(View view, int position);

		public void onItemLongClick(View view, int position);
	}

	/**
	 * Descending by ppoint: 5 against 3 returns -1, so 5 sorts first; equal values return 0 and
	 * keep their order.
	 */
	private Comparator<UserInfo2> ppointComparator = new Comparator<UserInfo2>() {
		public int compare(UserInfo2 item1, UserInfo2 item2) {
			int compare = 0;
			if (item1.getPpoint() > item2.getPpoint()) {
				compare = -1;

			} else if (item1.getPpoint() == item2.getPpoint()) {
				compare = 0;

			} else {
				compare = 1;

			}

			return compare;
		}
	};
	/**
	 * The same descending order as ppointComparator, by point.
	 */
	private Comparator<UserInfo2> pointComparator = new Comparator<UserInfo2>() {
		public int compare(UserInfo2 item1, UserInfo2 item2) {
			int compare = 0;
			if (item1.getPoint() > item2.getPoint()) {
				compare = -1;

			} else if (item1.getPoint() == item2.getPoint()) {
				compare = 0;

			} else {
				compare = 1;

			}

			return compare;
		}
	};

}
