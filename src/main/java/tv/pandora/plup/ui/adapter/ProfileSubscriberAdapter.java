/*
 * Shows a profile's subscribers as rows of avatar and name in a RecyclerView, each with a button
 * that follows or unfollows that user. Binding first fills a row from the local DBManager cache,
 * then starts a ProfileViewBinder kept in the name view's tag, so a recycled row can stop the
 * binder of the user it showed before. Follow state comes from CommonUtils.isMyFriend. A tap
 * writes or removes both the signed-in user's mysubscribers entry and the other user's subscribers
 * entry in Firebase, updates MainActivity.mUserInfo once the first write completes, and refreshes
 * the list.
 */
package tv.pandora.plup.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.List;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;

public class ProfileSubscriberAdapter extends RecyclerView.Adapter<ProfileSubscriberAdapter.SubscriberViewHolder> {
	/**
	 * Kept as passed by the caller; this adapter only reads from it.
	 */
	List<SubscriberInfo> items;

	Context context;
	private int imageSize;
	

	private Fragment fragment;

	private DisplayImageOptions imageOptions;

	/**
	 * The avatar size uses the same third-of-screen-width formula as the profile feed grid.
	 */
	public ProfileSubscriberAdapter(Context context, List<SubscriberInfo> versionModels, Fragment fragment) {
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false))
				.build();
		this.context = context;
		items = versionModels;
		this.fragment = fragment;
		// 화면 너비를 3열로 나눈 이미지 크기
		imageSize = (CommonUtils.getScreenWidth(context) - CommonUtils.getDpToPix(context, 2.0)) / 3;
	}

	/**
	 * Leaves items null, so getItemCount reports 0.
	 */
	public ProfileSubscriberAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Sets the avatar to an imageSize square and sends row taps to the optional item listener.
	 */
	class SubscriberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView name;
		LinearLayout layoutRoot;

		ImageView image;
		ImageView friendIcon;

		public SubscriberViewHolder(View v) {
			super(v);
			layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
			image = (ImageView) v.findViewById(R.id.iv_img);
			name = (TextView) v.findViewById(R.id.tv_name);
			friendIcon = (ImageView) v.findViewById(R.id.iv_is_friend);

			ViewGroup.LayoutParams p = image.getLayoutParams();
			p.width = imageSize;
			p.height = imageSize;
			image.setLayoutParams(p);

			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(v, getPosition());
			}
		}
	}

	OnItemClickListener itemClickListener;

	/** Item 클릭 이벤트 리스너 설정. */
	public void SetOnItemClickListener(final OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/** 이벤트 핸들러 인터페이스 정의. */
	public interface OnItemClickListener {
		/** 아이템 클릭 이벤트. */
		void onItemClick(View v, int position);
	}

	@Override
	public SubscriberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_info_list_row, parent, false);
		SubscriberViewHolder viewHolder = new SubscriberViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final SubscriberViewHolder holder, int position) {

		final SubscriberInfo item = items.get(position);

		// The tag holds the binder last started for this row, and the catch leaves this null when
		// the tag is not a ProfileViewBinder.
		ProfileViewBinder profileget = null;

		try {
			profileget = (ProfileViewBinder) holder.name.getTag();
		} catch (Exception e) {

		}

		// A row is rebound only when it shows a different uid; binding the same user again keeps
		// the running binder and the views it has already filled.
		if (profileget == null || !profileget.getUid().equals(item.getUid())) {

			if (profileget != null) {
				// The binder for the previous user is marked as exited before a new one takes over
				// this row.
				profileget.setExit(true);
			}

			// A cached profile fills the row at once; without one, the default avatar and a blank
			// name are shown.
			ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());

			if (info != null) {
				CommonUtils.setProfileInfoFromDB(context, info, holder.name, holder.image);
			} else {
				holder.image.setImageResource(R.drawable.img_profile_d_2);
				holder.name.setText("");
			}

			// Stored as the tag so the next bind of this holder can compare its uid.
			ProfileViewBinder task = new ProfileViewBinder(context, item.getUid(), holder.image, holder.name);
			task.executeOnExecutor(item.getUid());

			holder.name.setTag(task);
		}

		// A minus icon means the user is already followed and a plus icon means not; the icon is
		// hidden on the signed-in user's own row.
		if (CommonUtils.isMyFriend(item.getUid())) {
			holder.friendIcon.setImageResource(R.drawable.icon_friend_minus_s);
		} else {
			holder.friendIcon.setImageResource(R.drawable.icon_friend_plus_s);
		}

		if (CommonUtils.getAuthUid(context).equals(item.getUid())) {
			holder.friendIcon.setVisibility(View.GONE);
		} else {
			holder.friendIcon.setVisibility(View.VISIBLE);
		}

		holder.friendIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Follow state is checked again at tap time, so the action follows the current
				// in-memory list rather than the one at bind time.
				if (CommonUtils.isMyFriend(item.getUid())) {

					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");

					firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid())
							.removeValue(new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError firebaseError, Firebase firebase) {
									// Runs when the first removal completes, and the notify
									// redraws the icons from the updated in-memory list.
									MainActivity.mUserInfo.removeMysubscribers(item.getUid());
									notifyDataSetChanged();
								}
							});

					firebase.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context))
							.removeValue(new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError firebaseError, Firebase firebase) {
								}
							});

					// The hosting activity must be a ProfileInfoActivity or this cast throws; the
					// last argument is 0 for unfollow and 1 for follow.
					PlupApplication application = (PlupApplication) fragment.getActivity().getApplication();
					application.generateEvent("event", "click:following",
							((ProfileInfoActivity) fragment.getActivity()).getScreenName(), 0L);
				} else {

					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");

					// Following stores the followed user's name and image under the signed-in
					// user's mysubscribers.
					HashMap<String, Object> data = new HashMap<String, Object>();

					data.put("displayName", item.getDisplayName());
					data.put("imgPath", item.getImgPath());

					firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).setValue(data,
							new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError firebaseError, Firebase firebase) {
									SubscriberInfo info = new SubscriberInfo();
									info.setUid(item.getUid());
									info.setDisplayName(item.getDisplayName());
									info.setImgPath(item.getImgPath());

									MainActivity.mUserInfo.addMysubscribers(info);
									notifyDataSetChanged();
								}
							});

					// A fresh map for the reverse entry, which carries the server timestamp and
					// the signed-in user's own name and image.
					data = new HashMap<String, Object>();

					data.put("viewingDate", CommonUtils.getServerTimestamp());

					data.put("displayName", CommonUtils.getAuthDiaplayName());
					data.put("imgPath", CommonUtils.getAuthImgPath());

					firebase.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).setValue(data,
							new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError firebaseError, Firebase firebase) {

								}
							});

					PlupApplication application = (PlupApplication) fragment.getActivity().getApplication();
					application.generateEvent("event", "click:following",
							((ProfileInfoActivity) fragment.getActivity()).getScreenName(), 1L);
				}
			}
		});
		
		// Top padding of 12 dp is set again on every bind.
		holder.layoutRoot.setPadding(0, CommonUtils.getDpToPix(context, 12.0), 0,0);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}
}
