/*
 * Shows the RewardInfo items passed under "list", or an empty-state layout when that list is
 * missing or empty. Tapping a row opens ProfilePopupActivity for the reward's invite uid, passes
 * along the row's displayed name and shares its image through MainActivity.mSelectImgDrawable.
 * When the points of all rewards add up to zero or less, the description text is hidden.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.RewardInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.adapter.RewardAdapter;

public class RewardListFragment extends Fragment {

	private View rootView;
	private ListView listView;
	private ArrayList<RewardInfo> rewards = new ArrayList<>();
	private RewardAdapter adapter;

	/**
	 * Puts no list in the arguments, so a fragment built this way shows the empty layout.
	 */
	public static RewardListFragment newInstance(int type) {
		RewardListFragment fragmentFirst = new RewardListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	public static RewardListFragment newInstance(int type, ArrayList<RewardInfo> list) {
		RewardListFragment fragmentFirst = new RewardListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putParcelableArrayList("list", list);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is inflated once and reused when the view is created again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.contact_first_friend_popup_ui, container, false);
		}
		rewards = getArguments().getParcelableArrayList("list");
		// Returns before any list setup, so in the empty case there is no adapter and no click
		// handling.
		if (rewards == null || rewards.isEmpty()) {
			rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
			return rootView;
		}

		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					RewardInfo mViewerInfo = rewards.get(position);
					Intent i = new Intent(getActivity(), ProfilePopupActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("uid", mViewerInfo.getInviteUid());
					// The name and image come from the tapped row's views, not from the
					// RewardInfo.
					if (view != null) {
						ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
						TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
						if (tv_name != null) {
							i.putExtra("displayName", tv_name.getText().toString());
						}
						if (iv_img != null) {
							// A static field hands the row's drawable to the next screen.
							MainActivity.mSelectImgDrawable = iv_img.getDrawable();
						}
					}
					getActivity().startActivity(i);
					getActivity().overridePendingTransition(0, 0);
				} catch (Exception e) {
					// Any failure while opening the profile is logged and the tap is dropped.
					ErrorLogger.INSTANCE.error(RewardListFragment.class.getSimpleName(), e);
				}
			}
		});
		adapter = new RewardAdapter(getActivity(), R.layout.contact_first_friend_row, rewards);
		listView.setAdapter(adapter);

		// Sum of all points; for example 5 and -5 give 0, which hides the description.
		int point = 0;
		for (RewardInfo info : rewards) {
			point += info.getPoint();
		}

		if (point <= 0) {
			rootView.findViewById(R.id.tv_desc1).setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
