/*
 * Shows a user's profile feed posts as a grid of square thumbnails in a RecyclerView and lets the
 * profile owner delete them. The constructor sizes cells to a third of the screen width, and each
 * holder applies that size to its image views. onBindViewHolder uses Fresco for paths ending in
 * .gif and Universal Image Loader for the rest. Tapping a thumbnail packs the post into a
 * FeedMainInfo JSON string and opens FeedCommentActivity through the fragment, while a long press
 * by the owner opens a confirm dialog. Confirming removes the post from Firebase and from the
 * shared items list, then refreshes the grid.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.ui.FeedCommentActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.chat.FeedFragment;

public class ProfileFeedAdapter extends RecyclerView.Adapter<ProfileFeedAdapter.FeedViewHolder> {
	/**
	 * Shared with the caller, since the reference is kept as passed; deletion removes entries from
	 * this same list.
	 */
	List<ProfileChatInfo> items;
	private long createdTime;
	private ProgressDialog progressDialog;

	Activity context;
	private int imageSize;
	/**
	 * Owner of the shown profile: the delete dialog is offered only when this equals the signed-in
	 * uid, and it also names the profileFeed node a post is removed from.
	 */
	private String uid = "";
	private Handler handler = new Handler();

	private Fragment fragment;

	private DisplayImageOptions imageOptions;

	/**
	 * Builds the image options and the cell size every holder uses; for example, a 1080 px wide
	 * screen where 2 dp converts to 6 px gives (1080 - 6) / 3 = 358 px per cell, with integer
	 * division dropping any remainder.
	 */
	public ProfileFeedAdapter(Activity context, List<ProfileChatInfo> versionModels, Fragment fragment, String uid) {
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false))
				.build();
		this.uid = uid;
		this.context = context;
		items = versionModels;
		// 화면 너비를 3열로 나눈 이미지 크기
		imageSize = (CommonUtils.getScreenWidth(context) - CommonUtils.getDpToPix(context, 2.0)) / 3;
		createdTime = System.currentTimeMillis();
		this.fragment = fragment;
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("FFmpeg4Android Transcoding in progress...");
	}

	/**
	 * Leaves items null, so getItemCount reports 0, while imageSize stays 0 and fragment stays
	 * null.
	 */
	public ProfileFeedAdapter(Activity context) {
		this.context = context;
	}

	/**
	 * Holds one grid cell; the constructor sets the still image, the animated image, the
	 * background and the private overlay to the same imageSize square.
	 */
	class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView name;
		TextView time;
		LinearLayout layoutRoot;

		SimpleDraweeView gifImage;
		ImageView image;
		ImageView imageBackground;
		TextView starCount;		
		TextView commentCount;	
		ImageView urlLink;
		LinearLayout privateLayout;

		View openView;
		TextView adminData;

		public FeedViewHolder(View v) {
			super(v);
			layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
			image = (ImageView) v.findViewById(R.id.iv_img);
			name = (TextView) v.findViewById(R.id.tv_name);
			urlLink = (ImageView) v.findViewById(R.id.iv_url_link);
			time = (TextView) v.findViewById(R.id.tv_time);
			imageBackground = (ImageView) v.findViewById(R.id.iv_img_background);
			privateLayout = (LinearLayout) v.findViewById(R.id.lay_private);
			gifImage = (SimpleDraweeView) v.findViewById(R.id.iv_img_gif);
			ViewGroup.LayoutParams p = image.getLayoutParams();
			p.width = imageSize;
			p.height = imageSize;
			image.setLayoutParams(p);

			ViewGroup.LayoutParams p7 = gifImage.getLayoutParams();
			p7.width = imageSize;
			p7.height = imageSize;
			gifImage.setLayoutParams(p7);

			ViewGroup.LayoutParams p2 = imageBackground.getLayoutParams();
			p2.width = imageSize;
			p2.height = imageSize;
			imageBackground.setLayoutParams(p2);

			ViewGroup.LayoutParams p3 = privateLayout.getLayoutParams();
			p3.width = imageSize;
			p3.height = imageSize;
			privateLayout.setLayoutParams(p3);

			openView = v.findViewById(R.id.iv_open);

			adminData = (TextView) v.findViewById(R.id.tv_admin_data);

			starCount = (TextView) v.findViewById(R.id.iv_star);
			commentCount = (TextView) v.findViewById(R.id.iv_comment);
			

			// Row taps go to the optional item listener; the image views get their own click
			// listeners in onBindViewHolder, so taps on them are handled there instead.
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Nothing happens until SetOnItemClickListener has supplied a listener.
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
	public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_info_feed_list_row, parent, false);
		FeedViewHolder viewHolder = new FeedViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final FeedViewHolder holder, int position) {

		// Taken once per bind, so the reTime extra carries the time this cell was bound, not the
		// time of the tap.
		final long reTime = CommonUtils.getServerTimestamp();

		// A position at or past the end of the list leaves the cell as it was.
		if (items.size() > position) {
			final ProfileChatInfo item = items.get(position);

			holder.adminData.setVisibility(View.GONE);

			// Holders are reused, so both image views are hidden first and only the one matching
			// the path is shown again; with an empty path both stay hidden.
			holder.image.setVisibility(View.GONE);
			holder.gifImage.setVisibility(View.GONE);

			// A permission of 1 is the only value that shows openView.
			if (item.getPermission() != 1) {
				holder.openView.setVisibility(View.GONE);
			} else {
				holder.openView.setVisibility(View.VISIBLE);
			}

			String imgpath = item.getImgPath();
			// Clears a bitmap left over from an earlier binding of this holder before the loader
			// sets the new one.
			holder.image.setImageBitmap(null);

			if (!TextUtils.isEmpty(imgpath)) {

				// A path ending in .gif goes to Fresco with autoplay so it animates, while a path
				// such as one ending in .jpg takes the else branch to ImageLoader.
				if (item.getImgPath().endsWith(".gif")) {

					holder.gifImage.setVisibility(View.VISIBLE);

					Uri uri = Uri.parse(item.getImgPath());

					ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

					DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(true)
							.build();

					holder.gifImage.setController(controller);

				} else {

					holder.image.setVisibility(View.VISIBLE);

					ImageLoader.getInstance().displayImage(imgpath, holder.image, imageOptions);
				}
			}

			// These fields are never shown in the grid, whatever the item holds.
			holder.name.setVisibility(View.INVISIBLE);
			holder.time.setVisibility(View.INVISIBLE);
			holder.privateLayout.setVisibility(View.INVISIBLE);
			holder.urlLink.setVisibility(View.GONE);
			// The room uid and key are set to the post's own uid and key. The info travels as a
			// JSON string extra, and starting the activity through the fragment sends the result
			// back to it under REQUEST_FEED_COMMENT.
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					FeedMainInfo mFeedMainInfo = new FeedMainInfo();

					mFeedMainInfo.setFeed_star_count(item.getStar_count());
					mFeedMainInfo.setFeed_comment_count(item.getComment_count());

					mFeedMainInfo.setUid(item.getUid());
					mFeedMainInfo.setKey(item.getKey());

					mFeedMainInfo.setRoom_uid(item.getUid());
					mFeedMainInfo.setRoom_key(item.getKey());

					mFeedMainInfo.setTimeStamp(item.getTimeStamp());
					mFeedMainInfo.setAuthor(item.getAuthor());
					mFeedMainInfo.setMessage(item.getMessage());
					mFeedMainInfo.setImgPath(item.getImgPath());
					mFeedMainInfo.setPermission(item.getPermission());

					Intent i = new Intent(context, FeedCommentActivity.class);
					i.putExtra("FeedMainInfo", mFeedMainInfo.getJSONObject().toString());
					i.putExtra("reTime", reTime);
					i.putExtra("isProfileInfo", true);

					fragment.startActivityForResult(i, FeedFragment.REQUEST_FEED_COMMENT);

					PlupApplication application = (PlupApplication) context.getApplication();
					application.generateEvent("event", "click:viewFeed", "mjProfilePopupViewFeed");
				}
			});
			// Same launch as the still-image handler, so animated posts open the same comment
			// screen with the same extras.
			holder.gifImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					FeedMainInfo mFeedMainInfo = new FeedMainInfo();

					mFeedMainInfo.setFeed_star_count(item.getStar_count());
					mFeedMainInfo.setFeed_comment_count(item.getComment_count());

					mFeedMainInfo.setUid(item.getUid());
					mFeedMainInfo.setKey(item.getKey());

					mFeedMainInfo.setRoom_uid(item.getUid());
					mFeedMainInfo.setRoom_key(item.getKey());

					mFeedMainInfo.setTimeStamp(item.getTimeStamp());
					mFeedMainInfo.setAuthor(item.getAuthor());
					mFeedMainInfo.setMessage(item.getMessage());
					mFeedMainInfo.setImgPath(item.getImgPath());
					mFeedMainInfo.setPermission(item.getPermission());

					Intent i = new Intent(context, FeedCommentActivity.class);
					i.putExtra("FeedMainInfo", mFeedMainInfo.getJSONObject().toString());
					i.putExtra("reTime", reTime);
					i.putExtra("isProfileInfo", true);

					fragment.startActivityForResult(i, FeedFragment.REQUEST_FEED_COMMENT);

					PlupApplication application = (PlupApplication) context.getApplication();
					application.generateEvent("event", "click:viewFeed", "mjProfilePopupViewFeed");
				}
			});

			// Returning true consumes the long press even when no dialog opens, so the tap handler
			// does not also fire.
			holder.image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					if (!TextUtils.isEmpty(uid) && uid.equals(CommonUtils.getAuthUid(context))) {
						showDeleteDialog(item);
					}
					return true;
				}
			});

			holder.gifImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					if (!TextUtils.isEmpty(uid) && uid.equals(CommonUtils.getAuthUid(context))) {
						showDeleteDialog(item);
					}
					return true;
				}
			});

			// Zero or negative counts show "-" instead of a number; for example, 3 stars show "3"
			// and 0 stars show "-".
			if (item.getStar_count() > 0) {
				holder.starCount.setText(item.getStar_count() + "");
			} else {
				holder.starCount.setText("-");
			}
			if (item.getComment_count() > 0) {
				holder.commentCount.setText(item.getComment_count() + "");
			} else {
				holder.commentCount.setText("-");
			}			
		}
	}

	@Override
	public int getItemCount() {
		// Null-safe because the single-argument constructor leaves items unset.
		return items == null ? 0 : items.size();
	}

	/**
	 * Asks for confirmation, then deletes only if the post's uid matches the signed-in user or
	 * that user is an admin; the long-press check has already limited the dialog to the profile
	 * owner.
	 */
	private void showDeleteDialog(final ProfileChatInfo item) {
		ConfirmDialog2 dialog = new ConfirmDialog2.Builder(context).setTitle(R.string.dialog_info)
				.setMessage(R.string.feed_delete_dialog_desc).setPositiveButton(R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean isadmin = false;

						// Any exception while reading the admin flag, such as mUserInfo being
						// null, leaves isadmin false.
						try {
							isadmin = MainActivity.mUserInfo.isAdmin();
						} catch (Exception e) {
						}

						if (!TextUtils.isEmpty(item.getUid())) {
							if (item.getUid().equals(CommonUtils.getAuthUid(context)) || isadmin) {

								try {
									// Removes the node profileFeed/<adapter uid>/<post key>, and
									// exceptions thrown while building the reference are caught
									// and dropped.
									Firebase firebaseRoot = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
									Firebase firebaseTopic = firebaseRoot.child("profileFeed");
									firebaseTopic.child(uid).child(item.getKey()).removeValue();
								} catch (Exception e) {
								}

								// 삭제된 피드를 mainFeedListRemove에 보관한 뒤 mainFeedList에서 제거
								new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp())
										.addListenerForSingleValueEvent(new ValueEventListener() {
											@Override
											public void onDataChange(DataSnapshot dataSnapshot) {

												// The entry is read once. A parsed entry is archived
												// under the same uid__timestamp key (for example
												// u1__42) before the live copy is removed, and a
												// null parse result means removal without archiving.
												ProfileChatInfo data = DataSnapshotParser.parseProfileChatInfo(dataSnapshot);

												if (data != null) {
													new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedListRemove")
															.child(data.getUid() + "__" + data.getTimeStamp()).setValue(data);
												}
												new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList")
														.child(item.getUid() + "__" + item.getTimeStamp()).removeValue();
											}

											@Override
											public void onCancelled(FirebaseError firebaseError) {
												// If the read is cancelled, the live entry is still
												// removed, only without the archive copy.
												new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList")
														.child(item.getUid() + "__" + item.getTimeStamp()).removeValue();
											}

										});

								// Runs as soon as the Firebase requests are issued, without
								// waiting for their results, so the cell disappears at once; the
								// item is removed from the shared list by equals match.
								try {
									items.remove(item);
									ProfileFeedAdapter.this.notifyDataSetChanged();
								} catch (Exception e) {
								}
							}
						}
					}
				}).create();
		dialog.show();
	}
}
