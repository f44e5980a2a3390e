/*
 * Fills a list row for each RewardInfo with the invited user's name, picture and point value. Rows
 * are reused through convertView, with their child views cached in a RewardViewHolder tag. The
 * ProfileViewBinder that fills a row's name and icon is kept as the name view's tag. A reused row
 * therefore starts a new load only when the invited uid changes, and first tells the old task to
 * stop through setExit. Until the new task finishes, the row shows the profile stored in
 * DBManager, or a default picture.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RewardInfo;

public class RewardAdapter extends ArrayAdapter<RewardInfo> {
	private Context context;
	private ArrayList<RewardInfo> rewards;
	private int layoutId;

	/**
	 * res is the row layout inflated for new rows, and list is kept by reference as the data read
	 * in getView.
	 */
	public RewardAdapter(Context context, int res, ArrayList<RewardInfo> list) {
		super(context, res, list);
		this.context = context;
		this.rewards = list;
		layoutId = res;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		RewardViewHolder holder;

		// Only a new row is inflated and given a holder; a reused row gets its holder back from
		// the tag.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutId, parent, false);
			holder = new RewardViewHolder();

			holder.rootLayout = (LinearLayout) v.findViewById(R.id.layout_root);
			holder.iconView = (ImageView) v.findViewById(R.id.iv_img);
			holder.nameText = (TextView) v.findViewById(R.id.tv_name);
			holder.specialPointText = (TextView)v.findViewById(R.id.tv_special_point);
			v.setTag(holder);
		} else {
			holder = (RewardViewHolder) v.getTag();
		}

		RewardInfo item = rewards.get(position);
		ProfileViewBinder profileget = null;
		try {
			// The cast sits inside a try, so an unexpected tag type leaves profileget null and
			// forces a fresh load.
			profileget = (ProfileViewBinder) holder.nameText.getTag();
		} catch (Exception e) {
		}
		// If the row already has a task for this same uid, the name and icon are left as they are,
		// so scrolling does not restart the load.
		if (profileget == null || !profileget.getUid().equals(item.getInviteUid())) {
			if (profileget != null) {
				profileget.setExit(true);
			}
			// Cached profile data fills the row at once, while the task started below refreshes
			// it.
			ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getInviteUid());
			if (info != null) {
				CommonUtils.setProfileInfoFromDB(context, info, holder.nameText, holder.iconView);
			} else {
        		holder.iconView.setImageResource(R.drawable.img_profile_d_2);
        	}
			ProfileViewBinder task = new ProfileViewBinder(context, item.getInviteUid(), holder.iconView, holder.nameText);
			task.executeOnExecutor(item.getInviteUid());
			// The task is stored on the name view so the next getView for this row can compare
			// uids and stop it.
			holder.nameText.setTag(task);
		}
		// The point value is set on every call, because it is not tied to the uid check above.
		holder.specialPointText.setText(String.valueOf(item.getPoint()));

		return v;
	}

	static class RewardViewHolder {
		LinearLayout rootLayout;
		ImageView iconView;
		TextView nameText;
		TextView specialPointText;
	}
}
