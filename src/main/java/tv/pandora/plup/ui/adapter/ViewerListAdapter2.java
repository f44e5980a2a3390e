/*
 * Lists viewers of a broadcast, one row per ViewerInfo, with the picture and name loaded by uid
 * and a friend icon that toggles a subscription to that viewer. The icon shows minus when the
 * viewer is already among the signed-in user's subscriptions and plus otherwise. It is hidden on
 * the user's own row. A toggle writes two Firebase nodes, user/<me>/mysubscribers/<viewer> and
 * user/<viewer>/subscribers/<me>. The callback of the first write updates MainActivity.mUserInfo
 * and calls notifyDataSetChanged, which redraws the icons from that shared state.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;

public class ViewerListAdapter2  extends ArrayAdapter<ViewerInfo> {

	private Context context;
	private ArrayList<ViewerInfo> items;
	private DisplayImageOptions imageOptions;
	private int imageWidth;

	public ViewerListAdapter2(Context context, int textViewResourceId,
							  ArrayList<ViewerInfo> object) {
		super(context, textViewResourceId, object);
		this.context = context;
		this.items = object;

		this.imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();

	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewerViewHolder viewHolder = null;
		if (v == null) {
			LayoutInflater vi =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.broadcastresult_row, parent, false);

			viewHolder = new ViewerViewHolder();
			viewHolder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
			viewHolder.imageView = (ImageView) v.findViewById(R.id.iv_img);
			viewHolder.nameView = (TextView) v.findViewById(R.id.tv_name);
			viewHolder.friendIconView = (ImageView) v.findViewById(R.id.iv_is_friend);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewerViewHolder) v.getTag();
		}

		final ViewerInfo item = items.get(position);

		String oldUid = null;
		try {
			// The tag holds the uid last loaded into this row; on an untagged row this throws,
			// which keeps oldUid null so the profile loads.
			oldUid = viewHolder.nameView.getTag().toString();
		} catch (Exception e){}

		// reload the profile only when the row now shows another user
		if(oldUid == null || !oldUid.equals(item.getUid())) {
			// The placeholder keeps a recycled row from showing the previous viewer's picture
			// while the new one loads.
			viewHolder.imageView.setImageResource(R.drawable.img_profile_d_2);
			new ProfileViewBinder(context, viewHolder.imageView, viewHolder.nameView).executeOnExecutor(item.getUid());
			viewHolder.nameView.setTag(item.getUid());
		}

		// The icon follows CommonUtils.isMyFriend, so it changes only after the shared user info
		// is updated and the list is redrawn.
		if(CommonUtils.isMyFriend(item.getUid())) {
			viewHolder.friendIconView.setImageResource(R.drawable.icon_friend_minus_s);
		}else {
			viewHolder.friendIconView.setImageResource(R.drawable.icon_friend_plus_s);
		}

		// Hides the icon on the signed-in user's own row, so users are not offered a subscription
		// to themselves.
		if(CommonUtils.getAuthUid(context).equals(item.getUid())) {
			viewHolder.friendIconView.setVisibility(View.GONE);
		}else {
			viewHolder.friendIconView.setVisibility(View.VISIBLE);
		}

		viewHolder.friendIconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The branch is decided at tap time, not bind time, so a tap acts on the current
				// subscription state even before the icon is redrawn.
				if(CommonUtils.isMyFriend(item.getUid())) {

					Firebase AuthUrl = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");

					// When this removal completes, the viewer is dropped from the in-memory
					// subscriptions and the list is redrawn, flipping the icon to plus.
					AuthUrl.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).removeValue(new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							MainActivity.mUserInfo.removeMysubscribers(item.getUid());
							notifyDataSetChanged();
						}
					});

					// Removes the mirror entry on the viewer's side; its completion changes
					// nothing locally.
					AuthUrl.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).removeValue(new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {

						}
					});

				}else {
					Firebase AuthUrl = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");

					HashMap<String, Object> childData = new HashMap<String, Object>();
					// The signed-in user's own record of the subscription stores an empty display
					// name and the viewer's image path.
					childData.put("displayName", "");
					childData.put("imgPath", item.getImgPath());
					AuthUrl.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).setValue(childData, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							SubscriberInfo sInfo = new SubscriberInfo();
							sInfo.setUid(item.getUid());
							sInfo.setImgPath(item.getImgPath());
							// The local copy gets the uid and image path, so after
							// notifyDataSetChanged isMyFriend reports true and the icon flips to
							// minus.
							MainActivity.mUserInfo.addMysubscribers(sInfo);
							notifyDataSetChanged();
						}
					});

					childData = new HashMap<String, Object>();
					// The viewer's side records when the subscription happened, using the server
					// timestamp, along with the signed-in user's name and image.
					childData.put("viewingDate", CommonUtils.getServerTimestamp());
					childData.put("displayName", CommonUtils.getAuthDiaplayName());
					childData.put("imgPath", CommonUtils.getAuthImgPath());
					AuthUrl.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).setValue(childData, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {

						}
					});
				}

			}
		});

		// All rows get 33dp side padding and 12dp top padding; only the last row adds 12dp at the
		// bottom.
		if(position == items.size()-1) {
			viewHolder.layoutRoot.setPadding(CommonUtils.getDpToPix(context, 33), CommonUtils.getDpToPix(context, 12), CommonUtils.getDpToPix(context, 33), CommonUtils.getDpToPix(context, 12));
		}else {
			viewHolder.layoutRoot.setPadding(CommonUtils.getDpToPix(context, 33), CommonUtils.getDpToPix(context, 12), CommonUtils.getDpToPix(context, 33), 0);
		}
		return v;

	}

	/**
	 * Row views cached in the row's tag so recycled rows skip lookups.
	 */
	static class ViewerViewHolder {
		LinearLayout layoutRoot;
		ImageView imageView;
		TextView nameView;
		ImageView friendIconView;
	}

}
