/*
 * Shows a list of AdminSingoLiveInfo reports in a RecyclerView with one view type, each row
 * pairing the reporter's profile, note and time with the reported user's profile, start time,
 * viewer list and content image. onBindViewHolder hands every row to goViewHolder, which first
 * clears all fields and then fills them from the item. Tapping a profile opens
 * ProfileInfoActivity, and tapping the image opens ShowImageActivity with every displayable image
 * in the list. The option button asks for confirmation and then sets processing to 1 under
 * ReportLive in Firebase; rows whose processing is 1 hide that button. The one-argument
 * constructor sets only the activity, leaving items empty, imageMaxHeight at -1 and no image
 * options.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.AdminSingoLiveInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.ShowImageActivity;

public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

	private DisplayImageOptions imageOptions;
	/**
	 * Starts empty; the two-argument constructor replaces it with the caller's list, and
	 * getItemCount still guards against null.
	 */
	ArrayList<AdminSingoLiveInfo> items = new ArrayList<AdminSingoLiveInfo>();

	Activity activity;
	ItemClickListener itemClickListener;

	/**
	 * Stays -1 unless the two-argument constructor computes it from the screen height.
	 */
	private int imageMaxHeight = -1;
	private Handler handler = new Handler();

	public ReportListAdapter(Activity context){
		this.activity = context;
	}

	public ReportListAdapter(Activity context, ArrayList<AdminSingoLiveInfo> versionModels) {

		imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.img_roading)
		.build();


		this.activity        = context;
		this.items           = versionModels;

		// Integer math runs left to right, so a 1920 px screen gives 1920 / 5 = 384, then 384 * 3
		// = 1152 px.
		imageMaxHeight = CommonUtils.getScreenHeight(activity) / 5 * 3;

	}

	@Override
	public int getItemViewType(int position) {
		// Always 1, so onCreateViewHolder ignores viewType and every row uses the same layout.
		return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
		View view;
		RecyclerView.ViewHolder vh;

		view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feedmain_singo_row, viewGroup, false);
		vh = new ReportViewHolder(view);

		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {

		final AdminSingoLiveInfo item = items.get(position);
		// The cast holds because onCreateViewHolder only ever creates ReportViewHolder.
		final ReportViewHolder holder = (ReportViewHolder) holders;
		goViewHolder(holder, position, item);
	}

	@Override
	public int getItemCount(){
		return items == null ? 0 : items.size();
	}

	public void goViewHolder(final ReportViewHolder holder, final int position, final AdminSingoLiveInfo item) {

		// While this flag is false, RecyclerView does not reuse this holder for other positions.
		holder.setIsRecyclable(false);

		// Every field is reset first, so the steps below only need to set values that are present;
		// anything absent stays blank or hidden.
		holder.contentImage.setVisibility(View.GONE);
		holder.descText.setText("");
		holder.descText.setVisibility(View.GONE);
		holder.nickText.setText("");

		holder.profileImage.setImageResource(R.drawable.img_profile_d_2);

		holder.contentImage.setMaxHeight(imageMaxHeight);
		holder.reportDescText.setText("");
		holder.reportNickText.setText("");
		holder.reportDateText.setText("");
		holder.dateText.setText("");
		if(item != null) {


			if (!TextUtils.isEmpty(item.getDesc())) {
				holder.reportDescText.setText(item.getDesc());
			}

			if (!TextUtils.isEmpty(item.getReport_uid())) {
				new ProfileViewBinder(activity, holder.reportProfileImage, holder.reportNickText, false).executeOnExecutor(item.getReport_uid());
			}

			// The uid is checked again at tap time; if the local DBManager has a cached profile,
			// its image path goes along so the profile screen can use it.
			holder.reportProfileImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!TextUtils.isEmpty(item.getReport_uid())) {
						Intent i = new Intent(activity, ProfileInfoActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("uid", item.getReport_uid());
						ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getReport_uid());
						if (profileinfo != null) {
							i.putExtra("profileImgPath", profileinfo.getImgPath());
						}
						activity.startActivity(i);
						activity.overridePendingTransition(0, 0);


					}
				}
			});

			// A timestamp of 0 or less counts as unset and leaves the date text empty; otherwise
			// it shows the time elapsed since then, measured from now.
			if (item.getTimeStamp()>0){
				holder.reportDateText.setVisibility(View.VISIBLE);
				holder.reportDateText.setText(CommonUtils.getTimeBefore(activity, Calendar.getInstance().getTimeInMillis(), item.getTimeStamp()));
			}
			if (item.getStartTime()>0){
				holder.dateText.setVisibility(View.VISIBLE);
				holder.dateText.setText(CommonUtils.getTimeBefore(activity, Calendar.getInstance().getTimeInMillis(), item.getStartTime()));
			}


			// Each viewer entry is a map holding uid and name, written as one line such as
			// "a___b\n" for uid a and name b. Any exception, for example an entry that is not a
			// HashMap, skips the setText, leaving the text visible but empty from the reset above.
			if (item.getViewerList() != null){
				holder.descText.setVisibility(View.VISIBLE);
				try{
				String text = "";
				Iterator<String> iter = null;
				Set<String> keySet = item.getViewerList().keySet();

				iter = keySet.iterator();
				HashMap<String, Object> itemss;
				if (iter != null) {
					while (iter.hasNext()) {
						String key = iter.next();
						itemss = (HashMap<String, Object>) item.getViewerList().get(key);
						text += itemss.get("uid") + "___" + itemss.get("name") + "\n";
					}
				}
				holder.descText.setText(text);
				}catch(Exception e){}
			}

			if (!TextUtils.isEmpty(item.getLive_uid())) {
				new ProfileViewBinder(activity, holder.profileImage, holder.nickText, false).executeOnExecutor(item.getLive_uid());
			}

			// Image views show only when a URL is present; the loading listener's callbacks do
			// nothing.
			if (!TextUtils.isEmpty(item.getImg())) {
				holder.contentImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.getImg(), holder.contentImage, imageOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {

					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {

					}

					@Override
					public void onLoadingCancelled(String s, View view) {

					}
				});
			}




			holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getLive_uid())) {
                        Intent i = new Intent(activity, ProfileInfoActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("uid", item.getLive_uid());
						ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getLive_uid());
						if (profileinfo != null) {
							i.putExtra("profileImgPath", profileinfo.getImgPath());
						}
                        activity.startActivity(i);
                        activity.overridePendingTransition(0, 0);

                    }
                }
            });


            // Builds the gallery from every item with a non-empty image that is not webp or gif.
            // For images a.jpg, b.gif and c.png with c.png tapped, the list is [a.jpg, c.png] and
            // index is 1. The index extra is only set when both image and key match; an item that
            // throws is left out of the list.
            holder.contentImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {



							if(!item.getImg().endsWith(".webp") && !item.getImg().endsWith(".gif")) {
								Intent i = new Intent(activity, ShowImageActivity.class);
								int count =0;
								ArrayList<String> mlist = new ArrayList<>();
								for (AdminSingoLiveInfo mm : items){
									if (mm != null){
										try {
											if (!TextUtils.isEmpty(mm.getImg()) && !mm.getImg().endsWith(".webp") && !mm.getImg().endsWith(".gif")) {
												mlist.add(mm.getImg());
												if (mm.getImg().equals(item.getImg()) && mm.getKey().equals(item.getKey())) {
													i.putExtra("index", count);
												}
												count++;
											}
										}catch (Exception e){}
									}
								}
                                i.putExtra("ImageList", mlist);
                                activity.startActivity(i);
                            }
                        }
                    }
            );



			ArrayList<HashMap<String, Object>> list = new ArrayList<>();

			HashMap<String, Object> mHash01 = new HashMap<String, Object>();
			HashMap<String, Object> mHash02 = new HashMap<String, Object>();
			mHash01.put("text", activity.getString(R.string.feed_mainlist_option01));
			list.add(mHash01);

			// Falls back to false when reading the current user's admin flag throws.
			boolean isadmin = false;
			try {
				isadmin = MainActivity.mUserInfo.isAdmin();
			} catch (Exception e) {
			}

			if (!TextUtils.isEmpty(item.getLive_uid()) && (item.getLive_uid().equals(CommonUtils.getAuthUid(activity)) || isadmin) ){
			}

			// INVISIBLE rather than GONE keeps the button's space, so rows keep the same layout
			// whether or not they are processed.
			if (item.getProcessing() == 1){
				holder.optionButton.setVisibility(View.INVISIBLE);
			}else{
				holder.optionButton.setVisibility(View.VISIBLE);
			}

			holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

					showDeleteDialog(item);

                }
            });


		}
	}

	/**
	 * Streams src into dst in 1 KB chunks until read returns 0 or less; any IOException goes to
	 * the caller.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public void SetOnItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface ItemClickListener {
		public void onItemLongClick(View v, int position);
		public void onItemClick(View v, int position);
	}




	/**
	 * Looks up every child view once when the row is created, so binding does not call
	 * findViewById again.
	 */
	class ReportViewHolder extends RecyclerView.ViewHolder{
        ImageView profileImage;
		ImageView contentImage;
		View optionButton;
		TextView descText,reportDescText, nickText, reportNickText, reportDateText, dateText;
		ImageView reportProfileImage;
		Spinner spinner;

        public ReportViewHolder(View v) {
            super(v);

			descText = (TextView) v.findViewById(R.id.tv_desc);
			nickText = (TextView) v.findViewById(R.id.tv_nick);

			reportDescText = (TextView) v.findViewById(R.id.tv_desc_report);
			reportNickText = (TextView) v.findViewById(R.id.tv_nick_report);

			reportDateText = (TextView) v.findViewById(R.id.tv_date_report);
			dateText = (TextView) v.findViewById(R.id.tv_date);

			optionButton = v.findViewById(R.id.btn_option);

			reportProfileImage = (ImageView) v.findViewById(R.id.iv_profile_report);
			profileImage = (ImageView) v.findViewById(R.id.iv_profile);
			contentImage = (ImageView) v.findViewById(R.id.iv_img);
			spinner = (Spinner)v.findViewById(R.id.spinner);

        }
    }

	/**
	 * The confirm button writes processing = 1 for the item's key; the item object here is not
	 * changed, so the option button stays until the row is bound again with processing at 1.
	 */
	private void showDeleteDialog(final AdminSingoLiveInfo item){


		ConfirmDialog2 dialog = new ConfirmDialog2.Builder(activity)
				.setTitle(R.string.dialog_info)
				.setMessage(R.string.feed_delete_dialog_desc)
				.setPositiveButton(R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Firebase mFirebaseData = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
						Firebase mchild = mFirebaseData.child("ReportLive").child(item.getKey());
						mchild.child("processing").setValue(1);

					}
				}).create();


		dialog.show();

	}




}
