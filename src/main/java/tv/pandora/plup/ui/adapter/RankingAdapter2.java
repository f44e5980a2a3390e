/*
 * Binds ranking rows that show a user's picture and name with a checkbox, and writes follow or
 * unfollow changes to Firebase. getView keeps a RankingViewHolder in each row's tag and a
 * ProfileViewBinder in the name view's tag, so a recycled row reloads only when its uid changes.
 * Check state lives in the checkedItems list, which is indexed by position and shared with the
 * caller; clicks toggle it and report through RankingCheckedListener. addFriendFirebase updates
 * two mirrored paths, the current user's "mysubscribers" and the other user's "subscribers", then
 * updates MainActivity.mUserInfo and broadcasts ACTION_FRIEND_UPDATE from the completion
 * callbacks.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RankingInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.MainActivity;

public class RankingAdapter2 extends ArrayAdapter<RankingInfo> {
	private Context context;
	private int layoutResId;
	private ArrayList<RankingInfo> items;
	/**
	 * One entry per row, read and toggled by position; the caller's list object is kept, so
	 * toggles made here are visible to the caller.
	 */
	private ArrayList<Boolean> checkedItems;
	private RankingCheckedListener checkedListener;

	/**
	 * Cached child views of one row, stored as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	static class RankingViewHolder {
		LinearLayout layoutRoot;
		ImageView imageView;
		CheckBox checkBox;
		TextView nameView;
	}

	/**
	 * Receives the row position and its new check state after every checkbox click.
	 */
	public interface RankingCheckedListener {
		public void onChecked(int postion, boolean checked);

	}

	public RankingAdapter2(Context context, int layoutResourceId, ArrayList<RankingInfo> items, ArrayList<Boolean> checkedItems, RankingCheckedListener checkedListener) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResourceId;
		this.checkedItems = checkedItems;
		this.checkedListener = checkedListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RankingViewHolder holder;
		View v = convertView;
		// A row is inflated only when the list offers no recycled view; parent is passed without
		// attaching so layout params apply.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layoutResId, parent, false);
			holder = new RankingViewHolder();
			holder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
			holder.imageView = (ImageView) v.findViewById(R.id.iv_img);
			holder.nameView = (TextView) v.findViewById(R.id.tv_name);
			holder.checkBox = (CheckBox) v.findViewById(R.id.iv_profile_friend_add);
			v.setTag(holder);
		} else {
			holder = (RankingViewHolder) v.getTag();
		}
		final RankingInfo item = items.get(position);
		ProfileViewBinder profileget = null;
		// A tag of another type makes the cast throw, which leaves profileget null and forces a
		// full rebind.
		try {
			profileget = (ProfileViewBinder) holder.nameView.getTag();
		} catch (Exception e) {
		}
		// Only rebind when the recycled row belongs to another user; stop the previous loader first
		if(profileget == null || !profileget.getUid().equals(item.getUid())){
			if(profileget != null){
				profileget.setExit(true);
			}
			
			// The locally stored profile fills the row at once; without one the picture falls back
			// to the default drawable until the loader below answers.
			ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());
			if (info != null) {
				CommonUtils.setProfileInfoFromDB(context, info, holder.nameView, holder.imageView);
			}else{
				holder.imageView.setImageResource(R.drawable.img_profile_d_2);
			}
			
			ProfileViewBinder task = new ProfileViewBinder(context,item.getUid(),holder.imageView,holder.nameView);
			task.executeOnExecutor(item.getUid());
			// Stored so the next getView on this view can compare uids and stop this loader when
			// the row changes user.
			holder.nameView.setTag(task);
		}
		// Set on every bind, because a recycled checkbox still shows the state of the row it last
		// displayed.
		if (checkedItems.get(position).booleanValue()) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}

		// The signed-in user's own row has no checkbox and a highlighted name color.
		if (CommonUtils.getAuthUid(context).equals(item.getUid())) {
			holder.checkBox.setVisibility(View.GONE);
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.pink_ranking_div));
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.nameView.setTextColor(Color.BLACK);
		}

		// Replaced on every bind so the click toggles the entry for this row's current position; a
		// view moved from position 3 to 7 then toggles entry 7.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (checkedItems.get(position)) {
					checkedItems.set(position, false);
				} else {
					checkedItems.set(position, true);
				}

				if (checkedListener != null) {
					checkedListener.onChecked(position,
							checkedItems.get(position));
				}
			}
		});
		return v;
	}

	/**
	 * Follows or unfollows the item's user, chosen by CommonUtils.isMyFriend. The two Firebase
	 * writes run independently, so their callbacks can arrive in either order, and the callbacks
	 * run the same steps whether or not firebaseError is set. context must be an Activity because
	 * the analytics call casts it.
	 */
	public void addFriendFirebase(final RankingInfo item) {
		if (CommonUtils.isMyFriend(item.getUid())) {
			// 구독해지
			Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
			// Removes the followed user from the current user's "mysubscribers" list, then drops
			// it from the in-memory MainActivity.mUserInfo.
			firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers")
					.child(item.getUid())
					.removeValue(new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							MainActivity.mUserInfo.removeMysubscribers(item.getUid());

						}
					});

			// Removes the current user from the other user's "subscribers" list; other screens
			// learn of it through the local broadcast.
			firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
			firebase.child(item.getUid()).child("subscribers")
					.child(CommonUtils.getAuthUid(context))
					.removeValue(new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							Intent intent = new Intent(
									"tv.pandora.plup.ACTION_FRIEND_UPDATE");
							LocalBroadcastManager
									.getInstance(context)
									.sendBroadcast(intent);
						}
					});
			((PlupApplication) ((Activity) context).getApplication()).generateEvent("event", "click:following", "recommendFriendPopupView", 0L);
		} else {
			// 구독
			Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
			HashMap<String, Object> data = new HashMap<String, Object>();
			// Without a name on the item, the name and image come from the local profile; with
			// no profile there, they are left empty.
			if (item.getName() == null) {
				ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());
				data.put("displayName", info != null ? info.getDisplayName() : "");
				data.put("imgPath", info != null ? info.getImgPath() : "");
			} else {
				data.put("displayName", item.getName());
				data.put("imgPath", item.getImgPath());
			}

			// Writes the followed user under the current user's "mysubscribers", keyed by their
			// uid.
			firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers")
					.child(item.getUid())
					.setValue(data, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							// The cached entry takes name and imgPath from the item itself, not
							// from the profile fallback used to build data.
							SubscriberInfo info = new SubscriberInfo();
							info.setUid(item.getUid());
							info.setDisplayName(item.getName());
							info.setImgPath(item.getImgPath());
							MainActivity.mUserInfo.addMysubscribers(info);
						}
					});
			// Describes the current user as the followed user will see them, with the server's
			// timestamp as viewingDate.
			HashMap<String, Object> data2 = new HashMap<String, Object>();
			data2.put("viewingDate", CommonUtils.getServerTimestamp());
			data2.put("displayName", CommonUtils.getAuthDiaplayName());
			data2.put("imgPath", CommonUtils.getAuthImgPath());

			firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
			// Mirrors the follow under the other user's "subscribers", keyed by the current user's
			// uid.
			firebase.child(item.getUid()).child("subscribers")
					.child(CommonUtils.getAuthUid(context))
					.setValue(data2, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							Intent intent = new Intent(
									"tv.pandora.plup.ACTION_FRIEND_UPDATE");
							LocalBroadcastManager
									.getInstance(context)
									.sendBroadcast(intent);
						}
					});
			((PlupApplication) ((Activity) context).getApplication()).generateEvent("event", "click:following", "recommendFriendPopupView", 1L);
		}
	}
}
