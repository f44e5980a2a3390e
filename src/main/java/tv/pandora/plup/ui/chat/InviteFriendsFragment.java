/*
 * Builds a checkable list of people to invite to a broadcast and sends the invitation through
 * Firebase. Uids passed in the host activity's "list" intent extra are listed first and already
 * checked. getFriendData then appends the user's subscribers from both lists on
 * MainActivity.mUserInfo, sorted by name. selectedIds is shared by both steps so that no uid is
 * listed twice. The OK button writes a customPush node under the signed-in uid and a privateUser
 * map under the broadcast node, then asks the host SharePopupActivity to remove this fragment.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.CountryData;
import tv.pandora.plup.data.PrivateUserInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.SharePopupActivity;
import tv.pandora.plup.ui.adapter.CountryAdapter;

public class InviteFriendsFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	/**
	 * Backing list handed to countryAdapter; every change to it is followed by
	 * notifyDataSetChanged so the rows match.
	 */
	private ArrayList<CountryData> countries = new ArrayList<CountryData>();
	private ListView listView;
	private CountryAdapter countryAdapter;
	/**
	 * Used only as a set of uids already in countries, checked or not; key and value are the same
	 * uid.
	 */
	private HashMap<String, String> selectedIds = new HashMap<String, String>();
	private TextView allCheckText;
	private ImageView allCheckIcon;
	private String displayName;
	private String displayTitle;
	private String liveNodeUid;
	private String imagePath;

	/**
	 * The arguments are read back in onCreateView under the same keys; broadCastKey becomes
	 * liveNodeUid, the child of MainActivity.mFirebaseRef that receives privateUser.
	 */
	public static InviteFriendsFragment newInstance(String displayName, String broadCastTitle, String broadCastKey, String imagePath) {
		InviteFriendsFragment fragmentFirst = new InviteFriendsFragment();
		Bundle args = new Bundle();
		args.putString("displayName", displayName);
		args.putString("displayTitle", broadCastTitle);
		args.putString("liveNodeUid", broadCastKey);
		args.putString("image", imagePath);
		fragmentFirst.setArguments(args);

		return fragmentFirst;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once per fragment instance and reused when onCreateView runs again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.share_popup_fragment_invite_ui, container, false);
		}

		displayName = getArguments().getString("displayName");
		displayTitle = getArguments().getString("displayTitle");
		liveNodeUid = getArguments().getString("liveNodeUid");
		imagePath = getArguments().getString("image");

		allCheckText = (TextView) rootView.findViewById(R.id.tv_all_check);
		// Tag "0" means select-all is off and "1" means it is on; lay_all_check flips between the
		// two.
		allCheckText.setTag("0");
		allCheckIcon = (ImageView) rootView.findViewById(R.id.iv_all_check);
		rootView.findViewById(R.id.lay_all_check).setOnClickListener(this);
		rootView.findViewById(R.id.btn_ok).setOnClickListener(this);
		ViewUtils.set(rootView.findViewById(R.id.btn_ok), null);
		Intent i = getActivity().getIntent();
		if (i != null) {
			ArrayList<String> dataLists = i.getStringArrayListExtra("list");
			// Preselected entries carry only a uid, with no name or image, and are put in
			// selectedIds before getFriendData so the friend lists skip them.
			if (dataLists != null) {
				for(String d: dataLists){
					CountryData m = new CountryData();
					m.setCode(d);
					m.setIsCheck(true);
					selectedIds.put(d, d);
					countries.add(m);
				}
			}
		}
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the tapped row flips; tapping position 2 of 5 toggles countries.get(2) and
				// leaves the rest alone.
				for (int i = 0; i < countries.size(); i++) {
					if (position == i) {
						if (countries.get(i).isCheck()) {
							countries.get(i).setIsCheck(false);
						} else {
							countries.get(i).setIsCheck(true);
						}
					}
				}
				countryAdapter.notifyDataSetChanged();
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((SharePopupActivity) getActivity()).setInterceptTouchEvent(true);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Interception is released only when the first row sits flush at the top or
					// the list is empty, so a drag there reaches the host activity instead of
					// scrolling.
					if (listView.getFirstVisiblePosition() == 0 && (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)) {
						((SharePopupActivity) getActivity()).setInterceptTouchEvent(false);
					} else {
						((SharePopupActivity) getActivity()).setInterceptTouchEvent(true);
					}
				}
				// Returning false lets the ListView still scroll and deliver item clicks.
				return false;
			}
		});
		// The adapter must exist before getFriendData, which calls notifyDataSetChanged on it.
		countryAdapter = new CountryAdapter(getActivity(), R.layout.chat_viewer_row, countries);
		listView.setAdapter(countryAdapter);
		getFriendData();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Example: preselected {A}, mysubscribers {A, B}, subscribers {B, C} adds B and C once each,
	 * sorts them, and appends them after A, so preselected entries stay on top unsorted.
	 */
	public void getFriendData() {
		ArrayList<SubscriberInfo> dats = MainActivity.mUserInfo.getMysubscribers();
		ArrayList<SubscriberInfo> dats2 = MainActivity.mUserInfo.getSubscribers();
		ArrayList<CountryData> addDatas = new ArrayList<CountryData>();
		for (SubscriberInfo d : dats) {
			if (!selectedIds.containsKey(d.getUid())) {
				CountryData m = new CountryData();
				m.setCode(d.getUid());
				m.setImg(d.getImgPath());
				m.setName(d.getDisplayName());
				selectedIds.put(d.getUid(), d.getUid());
				addDatas.add(m);
			}
		}
		for (SubscriberInfo d : dats2) {
			if (!selectedIds.containsKey(d.getUid())) {
				CountryData m = new CountryData();
				m.setCode(d.getUid());
				m.setImg(d.getImgPath());
				m.setName(d.getDisplayName());
				selectedIds.put(d.getUid(), d.getUid());
				addDatas.add(m);
			}
		}

		Collections.sort(addDatas, countryComparator);

		for (CountryData d : addDatas) {
			countries.add(d);
		}

		countryAdapter.notifyDataSetChanged();

		// With nothing to show at all, the user sees a toast and the host closes the picker.
		if (countries.size() <= 0) {
			Toast.makeText(getActivity(), R.string.no_my_friend, Toast.LENGTH_SHORT).show();
			((SharePopupActivity) getActivity()).removeInviteFragment();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok: {
			// Codes of checked rows, in list order.
			ArrayList<String> data = new ArrayList<String>();
			for (CountryData d : countries) {
				if (d.isCheck()) {
					data.add(d.getCode());
				}
			}
			if (data != null) {
				HashMap<String, Object> mHashMap = new HashMap<String, Object>();
				mHashMap.put("recipients", data);
				mHashMap.put("type", 0);
				mHashMap.put("displayName", displayName);
				mHashMap.put("displayTitle", displayTitle);
				mHashMap.put("liveNodeUid", liveNodeUid);
				mHashMap.put("image", imagePath);
				// setValue replaces the whole privateUser child, so it ends up holding exactly the
				// uids chosen here, each mapped to a fresh PrivateUserInfo.
				HashMap<String, Object> privateUser = new HashMap<String, Object>();
				for (String u : data) {
					privateUser.put(u, new PrivateUserInfo());
				}
				// Overwrites the previous customPush entry for the signed-in uid; the result is
				// ignored.
				new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("customPush").child(CommonUtils.getAuthUid(getActivity()))
						.setValue(mHashMap, new Firebase.CompletionListener() {
							@Override
							public void onComplete(FirebaseError err, Firebase arg1) {
							}
						});
				MainActivity.mFirebaseRef.child(liveNodeUid).child("privateUser").setValue(privateUser, new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError err, Firebase arg1) {
						// The write can finish after the fragment has been detached, when there is
						// no activity to toast on or cast.
						if (getActivity() == null) {
							return;
						}
						// The fragment is removed on failure too; only success shows the toast.
						if (err == null) {
							Toast.makeText(getActivity(), R.string.invite_share_popup_invite_success, Toast.LENGTH_SHORT).show();
						}
						((SharePopupActivity) getActivity()).removeInviteFragment();
					}
				});
			}
			((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:confirm", "privateInviteSelectPopupView", countries.size());
			break;
		}
		case R.id.lay_all_check:
			// Tag "1" means everything is checked, so this branch unchecks all rows and resets the
			// tag to "0".
			if ("1".equals(allCheckText.getTag())) {
				allCheckText.setText(getString(R.string.all_check_true));
				allCheckText.setTag("0");
				allCheckIcon.setImageResource(R.drawable.btn_invite_friends_off);
				for (CountryData d : countries) {
					d.setIsCheck(false);
				}
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:allCheck", "privateInviteSelectPopupView", 0L);
			} else {
				allCheckText.setText(getString(R.string.all_check_false));
				allCheckText.setTag("1");
				allCheckIcon.setImageResource(R.drawable.btn_invite_friends);
				for (CountryData data : countries) {
					data.setIsCheck(true);
				}
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:allCheck", "privateInviteSelectPopupView", 1L);
			}
			countryAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Compares names with the default-locale Collator; a null name is replaced by "" on the item
	 * itself, which puts unnamed entries first.
	 */
	private static final Comparator<CountryData> countryComparator = new Comparator<CountryData>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(CountryData object1, CountryData object2) {
			if (object1.getName() == null) {
				object1.setName("");
			}
			if (object2.getName() == null) {
				object2.setName("");
			}
			return collator.compare(object1.getName(), object2.getName());
		}
	};
}
