/*
 * Lists admin report entries in a RecyclerView, each row pairing a reported feed post (author,
 * message, image, time) with the report itself (reporter, message, time). goViewHolder clears
 * every field and then refills it from the item, loading profiles through ProfileViewBinder and
 * the feed image through ImageLoader. Tapping a profile opens the profile screen, tapping the feed
 * image opens ShowImageActivity with the still images of all listed reports, and the option button
 * opens a delete confirmation. Confirming archives the feed entry in Firebase under
 * mainFeedListRemove, removes it from mainFeedList and marks the report's processing flag as 1,
 * which hides the option button on later binds.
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

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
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

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.AdminSingoInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.ShowImageActivity;

public class ReportFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty; the two-argument constructor replaces it with the caller's list, which may be
     * null because getItemCount checks for that.
     */
    ArrayList<AdminSingoInfo> items = new ArrayList<>();
    Activity activity;
    ItemClickListener itemClickListener;
    /**
     * Stays -1 unless the two-argument constructor sets it.
     */
    private int imageMaxHeight = -1;
    private Handler handler = new Handler();
    private DisplayImageOptions displayOptions;

    /**
     * Sets only the activity, so displayOptions stays null, imageMaxHeight stays -1 and items
     * stays empty.
     */
    public ReportFeedAdapter(Activity context)
    {
        activity = context;
    }

    public ReportFeedAdapter(Activity context, ArrayList<AdminSingoInfo> versionModels) {
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_roading)
                .build();

        activity = context;
        this.items = versionModels;

        // Three fifths of the screen height, dividing first: a 1920 px screen gives 1920 / 5 * 3 =
        // 1152.
        imageMaxHeight = CommonUtils.getScreenHeight(activity)/5*3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row uses the same type, so onCreateViewHolder ignores its type argument.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feedmain_singo_row, viewGroup, false);
        return new FeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {

        final AdminSingoInfo item = items.get(position);
        // The cast holds because onCreateViewHolder only ever creates FeedViewHolder.
        final FeedViewHolder holder = (FeedViewHolder) holders;

        goViewHolder(holder, position, item);

    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void goViewHolder(final FeedViewHolder holder, int position, final AdminSingoInfo item) {
        // A non-recyclable holder is not put back in the pool for another position, so the views
        // that ProfileViewBinder and ImageLoader fill asynchronously stay with this item.
        holder.setIsRecyclable(false);

        // Clears every field before filling, so a null item leaves an empty row with no click
        // handlers.
        holder.feedImage.setVisibility(View.GONE);
        holder.descText.setText("");
        holder.descText.setVisibility(View.GONE);
        holder.nickText.setText("");


        holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
        holder.feedImage.setMaxHeight(this.imageMaxHeight);

        holder.reportDescText.setText("");
        holder.reportNickText.setText("");
        holder.reportDateText.setText("");
        holder.dateText.setText("");

        if(item != null) {
            if(!TextUtils.isEmpty(item.getReport_message()))
                holder.reportDescText.setText(item.getReport_message());

            // The reporter's profile is loaded only when a reporter uid is present.
            if(!TextUtils.isEmpty(item.getReport_uid()))
                new ProfileViewBinder(activity, holder.reportProfileImage, holder.reportNickText, false).executeOnExecutor(item.getReport_uid());

            // Opens the reporter's profile, adding the cached image path when DBManager has a
            // local record for that uid.
            holder.reportProfileImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty(item.getReport_uid())) {
                        Intent i = new Intent(activity, ProfileInfoActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("uid", item.getReport_uid());

                        ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getReport_uid());

                        if(profileinfo != null)
                            i.putExtra("profileImgPath", profileinfo.getImgPath());

                        activity.startActivity(i);
                        activity.overridePendingTransition(0, 0);

                    }
                }
            });

            // Both times are shown only when positive and are measured against the device clock.
            if(item.getReport_timeStamp() > 0) {
                holder.reportDateText.setVisibility(View.VISIBLE);
                holder.reportDateText.setText(CommonUtils.getTimeBefore(activity, Calendar.getInstance().getTimeInMillis(), item.getReport_timeStamp()));
            }

            if(item.getFeed_timeStamp() > 0) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(CommonUtils.getTimeBefore(activity, Calendar.getInstance().getTimeInMillis(), item.getFeed_timeStamp()));
            }


            if(!TextUtils.isEmpty(item.getFeed_message())) {
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(item.getFeed_message());
            }

            if(!TextUtils.isEmpty(item.getFeed_uid()))
                new ProfileViewBinder(activity, holder.profileImage, holder.nickText, false).executeOnExecutor(item.getFeed_uid());

            // The image view is shown only when there is an image URL; the loading listener's
            // callbacks do nothing.
            if(!TextUtils.isEmpty(item.getFeed_image())) {
                holder.feedImage.setVisibility(View.VISIBLE);

                ImageLoader.getInstance().displayImage(item.getFeed_image(), holder.feedImage, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, final Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

            }


            // Opens the post author's profile the same way as the reporter's, skipping the tap
            // when the author uid is empty.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty(item.getFeed_uid())) {
                        Intent i = new Intent(activity, ProfileInfoActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("uid", item.getFeed_uid());

                        ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getFeed_uid());

                        if(profileinfo != null)
                            i.putExtra("profileImgPath", profileinfo.getImgPath());

                        activity.startActivity(i);
                        activity.overridePendingTransition(0, 0);

                    }
                }
            });

            holder.feedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping a .webp or .gif image does nothing. Otherwise every other non-empty
                    // image URL in items is collected in order, and "index" is the position of the
                    // entry whose image URL and feed key both match: for a.jpg, b.gif, c.png a tap
                    // on c.png sends [a.jpg, c.png] with index 1.
                    if(!item.getFeed_image().endsWith(".webp") && !item.getFeed_image().endsWith(".gif")) {
                        Intent i = new Intent(activity, ShowImageActivity.class);
                        int count = 0;
                        ArrayList<String> mlist = new ArrayList<>();
                        for (AdminSingoInfo mm : items) {

                            if(mm != null) {

                                // An exception for one entry is swallowed and the loop continues
                                // with the next.
                                try {
                                    if (!TextUtils.isEmpty(mm.getFeed_image()) && !mm.getFeed_image().endsWith(".webp") && !mm.getFeed_image().endsWith(".gif")) {

                                        mlist.add(mm.getFeed_image());

                                        if (mm.getFeed_image().equals(item.getFeed_image()) && mm.getFeed_key().equals(item.getFeed_key()))
                                            i.putExtra("index", count);

                                        count++;
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }

                        i.putExtra("ImageList", mlist);

                        activity.startActivity(i);
                    }
                }
            });

            final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

            HashMap<String, Object> mHash01 = new HashMap<>();
            HashMap<String, Object> mHash02 = new HashMap<>();

            mHash01.put("text", activity.getString(R.string.feed_mainlist_option01));

            list.add(mHash01);

            boolean isadmin = false;

            try {
                // Any exception reading the admin flag leaves isadmin false.
                isadmin = MainActivity.mUserInfo.isAdmin();
            } catch (Exception e) {

            }

            if (!TextUtils.isEmpty(item.getFeed_uid()) && (item.getFeed_uid().equals(CommonUtils.getAuthUid(activity)) || isadmin)) {
                // owner or admin: no extra option is added
            }

            // A processing value of 1 marks the report as handled; INVISIBLE hides the button but
            // keeps its space in the row.
            if(item.getProcessing() == 1)
                holder.optionButton.setVisibility(View.INVISIBLE);
            else
                holder.optionButton.setVisibility(View.VISIBLE);

            // The option button always leads to the delete confirmation for this row's item.
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(item);
                }
            });
        }
    }

    /**
     * Streams src into dst in 1 KB chunks, overwriting dst; the loop ends when read returns -1 at
     * end of input.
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

    public static interface ItemClickListener {
        public void onItemClick(View v, int position);
        public void onItemLongClick(View v, int position);
    }

    /**
     * Looks up all row views once when the holder is created.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {

        ImageView reportProfileImage;
        ImageView profileImage;
        ImageView feedImage;

        TextView descText;
        TextView nickText;

        TextView reportDescText;
        TextView reportNickText;
        TextView reportDateText;
        TextView dateText;
        View  optionButton;
        Spinner spinner;

        public FeedViewHolder(View v) {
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
            feedImage = (ImageView) v.findViewById(R.id.iv_img);

            spinner = (Spinner) v.findViewById(R.id.spinner);
        }
    }

    public void SetOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Builds and shows a confirmation dialog; only its positive button acts, and on it the current
     * feed entry is read once from mainFeedList under the item's feed key.
     */
    private void showDeleteDialog(final AdminSingoInfo item) {
        final ConfirmDialog2 dialog = new ConfirmDialog2.Builder(activity)
                .setTitle(R.string.dialog_info)
                .setMessage(R.string.feed_delete_dialog_desc)
                .setPositiveButton(R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getFeed_key()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The archive copy under mainFeedListRemove is written only when
                                // the snapshot parses; the removal and the processing mark below
                                // run either way.
                                FeedMainInfo data = DataSnapshotParser.parseFeedMainInfo(dataSnapshot);

                                if(data != null) {
                                    Firebase fbRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL);
                                    fbRef.child("mainFeedListRemove").child(item.getFeed_key()).setValue(data);
                                }

                                new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getFeed_key()).removeValue();

                                /* 처리 완료*/
                                new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("report_feed").child(item.getKey()).child("processing").setValue(1);
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });

                    }
                })
                .create();

        dialog.show();
    }
}
