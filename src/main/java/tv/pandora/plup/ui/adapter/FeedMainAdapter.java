/*
 * Binds a list of FeedMainInfo into one row layout that holds both a notice line and a post block,
 * and shows one or the other by type. For a post it first resets the views a recycled row may
 * carry over. It then fills the name through ProfileViewBinder, the relative time, the picture
 * through Fresco or UIL, and the counts, and wires click listeners that capture the item and
 * holder. Picture, text and comment-count taps go through openDetail, which launches the comment
 * screen for a result. A profile tap opens ProfileInfoActivity. Whole-row clicks and long clicks
 * go to an optional OnItemClickListener with the adapter position.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.FeedCommentActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.chat.FeedFragment;

/**
 * Rows of the main feed: the notice (type 1) as a single line of text, and posts (type 2) with the
 * writer, time, picture, text and star and comment counts. A post opens its comment screen with
 * REQUEST_FEED_COMMENT through the activity (MainActivity hands that result to FeedFragment); the
 * row's count views are given to the fragment first so the result can update them.
 */
public class FeedMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final Activity activity;
    /**
     * The caller's list itself, not a copy, so changes to it show once the caller notifies the
     * adapter.
     */
    private final ArrayList<FeedMainInfo> items;
    private final FeedFragment fragment;
    private final DisplayImageOptions imageOptions;
    /**
     * May stay null; the holder checks before forwarding.
     */
    private OnItemClickListener itemClickListener;

    public FeedMainAdapter(Activity activity, ArrayList<FeedMainInfo> items, FeedFragment fragment) {
        this.activity = activity;
        this.items = items;
        this.fragment = fragment;
        // Built once and shared by every non-GIF picture. It caches in memory and on disk,
        // respects EXIF orientation and uses RGB_565 to halve bitmap memory against ARGB_8888. It
        // shows a placeholder while loading and fades in over 500 ms for network and disk loads,
        // but not for memory hits.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_roading)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();
    }

    /**
     * Replaces any earlier listener; passing null turns row click forwarding off.
     */
    public void SetOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list reads as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than the notice is reported as a post, so at most two view types reach
        // onCreateViewHolder.
        return items.get(position).getType() == FeedMainInfo.TYPE_notice ? FeedMainInfo.TYPE_notice : FeedMainInfo.TYPE_message;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves both types; onBindViewHolder chooses which half is visible.
        return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_main_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {
        final FeedViewHolder holder = (FeedViewHolder) holders;
        final FeedMainInfo item = items.get(position);

        // Hiding the post block keeps content from an earlier bind of this recycled row out of
        // sight.
        if (item.getType() == FeedMainInfo.TYPE_notice) {
            holder.noticeText.setVisibility(View.VISIBLE);
            holder.noticeText.setText(item.getMessage());
            holder.feedLayout.setVisibility(View.GONE);
            return;
        }
        holder.noticeText.setVisibility(View.GONE);
        holder.feedLayout.setVisibility(View.VISIBLE);

        // The default avatar is set first so a recycled row does not show the previous writer
        // while the binder loads. Without a uid, the default avatar and the author field stay.
        holder.profileImage.setImageResource(R.drawable.img_profile_d);
        holder.nameText.setText(item.getAuthor());
        if (!TextUtils.isEmpty(item.getUid())) {
            new ProfileViewBinder(activity, holder.profileImage, holder.nameText, false).executeOnExecutor(item.getUid());
        }
        // A positive timestamp is shown as time elapsed against the server clock. Zero or a
        // negative value gives an empty label.
        holder.timeText.setText(item.getTimeStamp() > 0 ? CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()) : "");
        holder.messageText.setText(item.getMessage());
        holder.messageText.setVisibility(TextUtils.isEmpty(item.getMessage()) ? View.GONE : View.VISIBLE);

        // Recycled rows start without a picture; GIFs go through Fresco, the rest through UIL.
        holder.image.setImageBitmap(null);
        holder.image.setVisibility(View.GONE);
        holder.gifImage.setVisibility(View.GONE);
        String imgPath = item.getImgPath();
        if (!TextUtils.isEmpty(imgPath)) {
            // The suffix check is case-sensitive, so only a path ending in lowercase .gif goes to
            // Fresco.
            if (imgPath.endsWith(".gif")) {
                holder.gifImage.setVisibility(View.VISIBLE);
                // Auto-play makes the GIF animate as soon as it loads.
                holder.gifImage.setController(Fresco.newDraweeControllerBuilder()
                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgPath)).build())
                        .setAutoPlayAnimations(true).build());
            } else {
                holder.image.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imgPath, holder.image, imageOptions);
            }
        }

        // Zero counts show "-".
        holder.starCount.setText(item.getFeed_star_count() > 0 ? String.valueOf(item.getFeed_star_count()) : "-");
        holder.commentCount.setText(item.getFeed_comment_count() > 0 ? String.valueOf(item.getFeed_comment_count()) : "-");

        // One listener serves four views. Only a tap on the comment count passes toComments as
        // true, which becomes isCommentGo.
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(holder, item, v == holder.commentCount);
            }
        };
        holder.image.setOnClickListener(open);
        holder.gifImage.setOnClickListener(open);
        holder.messageText.setOnClickListener(open);
        holder.commentCount.setOnClickListener(open);

        holder.profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A post without a uid has no profile to open.
                if (TextUtils.isEmpty(item.getUid())) {
                    return;
                }
                Intent i = new Intent(activity, ProfileInfoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("uid", item.getUid());
                // The cached image path is sent along when the local DB knows the uid; otherwise
                // only the uid goes.
                ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
                if (profileinfo != null) {
                    i.putExtra("profileImgPath", profileinfo.getImgPath());
                }
                activity.startActivity(i);
                // Passing 0 and 0 turns off the transition animation.
                activity.overridePendingTransition(0, 0);
                ((PlupApplication) activity.getApplication()).generateEvent("event", "click:profile", "FeedFragment");
            }
        });
    }

    private void openDetail(FeedViewHolder holder, FeedMainInfo item, boolean toComments) {
        // Must come before the launch, so the fragment already holds this row's count views when
        // the REQUEST_FEED_COMMENT result arrives.
        fragment.setGoDetailView(holder.commentCount, holder.starCount);

        Intent i = new Intent(activity, FeedCommentActivity.class);
        // The post travels as a JSON string, with the server time of the launch as reTime.
        i.putExtra("FeedMainInfo", item.getJSONObject().toString());
        i.putExtra("reTime", CommonUtils.getServerTimestamp());
        i.putExtra("isCommentGo", toComments);
        activity.startActivityForResult(i, FeedFragment.REQUEST_FEED_COMMENT);
        ((PlupApplication) activity.getApplication()).generateEvent("event", "click:viewFeed", "FeedFragment");
    }

    /**
     * Listens on the whole row. Child views with their own listeners (picture, text, comment
     * count, profile) take their taps first.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView noticeText;
        final View feedLayout;
        final View profileLayout;
        final ImageView profileImage;
        final TextView nameText;
        final TextView timeText;
        final ImageView image;
        final SimpleDraweeView gifImage;
        final TextView messageText;
        final TextView starCount;
        final TextView commentCount;

        FeedViewHolder(View v) {
            super(v);
            noticeText = (TextView) v.findViewById(R.id.tv_notice);
            feedLayout = v.findViewById(R.id.layout_feed);
            profileLayout = v.findViewById(R.id.layout_profile);
            profileImage = (ImageView) v.findViewById(R.id.iv_profile);
            nameText = (TextView) v.findViewById(R.id.tv_name);
            timeText = (TextView) v.findViewById(R.id.tv_time);
            image = (ImageView) v.findViewById(R.id.iv_img);
            gifImage = (SimpleDraweeView) v.findViewById(R.id.iv_img_gif);
            messageText = (TextView) v.findViewById(R.id.tv_message);
            starCount = (TextView) v.findViewById(R.id.tv_star_count);
            commentCount = (TextView) v.findViewById(R.id.tv_comment_count);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while a row is being removed;
                // it is passed on unchanged.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Leaving the long press unconsumed lets the framework also deliver a click when the
            // finger lifts.
            return false;
        }
    }
}
