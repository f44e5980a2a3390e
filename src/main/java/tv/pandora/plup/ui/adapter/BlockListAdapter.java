/*
 * Shows one row per blocked user id, with the user's picture and name loaded asynchronously and a
 * cancel control that lifts the block. Tapping cancel opens a confirmation dialog. Confirming
 * deletes the id under the signed-in user's block_user node in Firebase. Only when that succeeds
 * is the id removed from the shared MainActivity.mUserInfo, and a hosting BlockListActivity is
 * asked to rebuild its data. The adapter reads the same list it hands to ArrayAdapter, so
 * positions in getView match the backing items.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.BlockListActivity;
import tv.pandora.plup.ui.MainActivity;

public class BlockListAdapter  extends ArrayAdapter<String> {

	private Context context;
	/**
	 * The same list passed to the superclass; getView reads items and the last-row padding check
	 * reads its size directly.
	 */
	private ArrayList<String> items;

	public BlockListAdapter(Context context, int textViewResourceId,
							ArrayList<String> object) {
		super(context, textViewResourceId, object);
		this.context = context;
		this.items = object;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		BlockViewHolder viewHolder = null;
		if (v == null) {
			LayoutInflater vi =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.block_list_row, parent, false);

			viewHolder = new BlockViewHolder();
			viewHolder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
			viewHolder.imageView = (ImageView) v.findViewById(R.id.iv_img);
			viewHolder.nameView = (TextView) v.findViewById(R.id.tv_name);
			viewHolder.cancelView = (TextView) v.findViewById(R.id.tv_cancel);
			v.setTag(viewHolder);
		} else {
			viewHolder = (BlockViewHolder) v.getTag();
		}

		final String item = items.get(position);

		// The name view's tag holds the user id this row last loaded. A fresh row has no tag, so
		// getTag() returns null, and the caught exception leaves oldUid null so the profile loads.
		String oldUid = null;
		try {
			oldUid = viewHolder.nameView.getTag().toString();
		} catch (Exception e){}

		// reload the profile only when the row now shows another user
		if(oldUid == null || !oldUid.equals(item)) {
			// The placeholder stays up until ProfileViewBinder fills in the picture, so a recycled
			// row does not briefly show the previous user's photo.
			viewHolder.imageView.setImageResource(R.drawable.img_profile_d_2);
			new ProfileViewBinder(context, viewHolder.imageView, viewHolder.nameView).executeOnExecutor(item);
			viewHolder.nameView.setTag(item);
		}

		ViewUtils.set(viewHolder.cancelView, null);

		viewHolder.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String displayName = "";
				// The display name comes from the local database; if no profile is stored there,
				// the message is formatted with an empty name.
				DBManager dbManager = DBManager.createInstnace(context);
				ProfileInfo profileInfo = dbManager.getProfileInfo(item);
				if(profileInfo != null) {
					displayName = profileInfo.getDisplayName();
				}
				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(context);
				builder.setTitle(R.string.dialog_info);
				builder.setMessage(String.format(context.getString(R.string.profile_popup_block_user_cancel_desc), displayName));
				builder.setPositiveButton(R.string.dialog_btn_block_user_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Firebase AuthUrl = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user")
								.child(CommonUtils.getAuthUid(context))
								.child("block_user").child(item);

						// Local state changes only when firebaseError is null, so a failed delete
						// leaves the user in the block list.
						AuthUrl.removeValue(new Firebase.CompletionListener() {
							@Override
							public void onComplete(FirebaseError firebaseError, Firebase firebase) {
								if(firebaseError == null) {
									MainActivity.mUserInfo.removeBlock_user(item);
									if(context instanceof BlockListActivity) {
										((BlockListActivity)context).setBlockUserData();
									}
								}
							}
						});

					}

				});
				// After the dialog is shown, the click is logged through the application object;
				// this requires the context to be an Activity whose application is a
				// PlupApplication.
				builder.show();

				((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:cancel", "blockMJPopupView");
			}
		});

		// Every row gets 12dp top padding, and only the last row also gets 12dp at the bottom, so
		// the list ends with the same gap it starts with.
		if(position == items.size()-1) {
			viewHolder.layoutRoot.setPadding(0, CommonUtils.getDpToPix(context, 12), 0, CommonUtils.getDpToPix(context, 12));
		}else {
			viewHolder.layoutRoot.setPadding(0, CommonUtils.getDpToPix(context, 12), 0, 0);
		}
		return v;

	}

	/**
	 * Holds the row's views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	static class BlockViewHolder {
		LinearLayout layoutRoot;
		ImageView imageView;
		TextView nameView;
		TextView cancelView;
	}

}
