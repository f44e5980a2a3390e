/*
 * Binds a caller-owned list of LiveInfo broadcasts into RecyclerView rows. Each row shows a
 * capture thumbnail, the broadcaster's profile image and name, title, viewer counts, elapsed time,
 * a friend marker, a type or badge label and, for admins, a report count. The caller changes the
 * list itself and then reports the change through clearItems, addItem or addItems, which keep a
 * running insertion index so new rows are announced after earlier ones. The tile height is
 * computed once from the screen width in the constructor and applied when each holder is created.
 * onBindViewHolder sets every view on each bind because holders are reused, and taps go either to
 * the registered OnItemClickListener or, on the profile area, straight to the profile screen.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CircleImageView;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.twowayview.widget.RecyclerListView;

public class LiveListAdapter extends RecyclerView.Adapter<LiveListAdapter.LiveViewHolder> {

    private final Context context;
    private final RecyclerListView recyclerView;
    /**
     * Shared with the caller; getItemCount reads its size directly, so the list must already be
     * changed before any of the notify methods below are called.
     */
    private ArrayList<LiveInfo> items;
    private DisplayImageOptions displayOptions;
    /**
     * Pixel height given to the capture frame of rows whose view type is typeWithImage or higher;
     * set in both constructors and read in the LiveViewHolder constructor.
     */
    private int imageHeight;
    private int imageWidth;
    /**
     * Position at which the next insertion notification starts; clearItems resets it to 0 and
     * addItem/addItems advance it.
     */
    private int currentItemId = 0;
    /**
     * When true, onBindViewHolder shows the admin layout with the number of users who reported the
     * broadcast.
     */
    private boolean isAdmin;

    private OnItemClickListener itemClickListener;

    /**
     * View type codes: 0 selects the live row layout, 2 and 3 add 5dp padding on the left or
     * right, and any value of 1 or more gets the fixed capture height.
     */
    private final int typeLive = 0;
    private final int typeWithImage = 1;
    private final int typeLeftPadded = 2;
    private final int typeRightPadded = 3;

    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
        public void onItemLongClick(View v, int position);
    }

    /**
     * Leaves recyclerView null; the tile size and image options are computed the same way as in
     * the other constructor.
     */
    public LiveListAdapter(final Context context, final ArrayList<LiveInfo> liveInfos) {
        this.context = context;
        this.recyclerView = null;
        this.items = liveInfos;

        // 여기서 직접 폭과 중앙을 계산해서 이미지의 사이즈를 맞춘다
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: with widthPixels 1080 and getDpToPix returning 45 for 15dp, minimumWidth is
        // 1035, halfWidth is 517 after integer division and imageHeight is 517 * 6 / 5 = 620.
        int minimumWidth = screenWidth - CommonUtils.getDpToPix(context, 15.0);
        int halfWidth = minimumWidth / 2;
        // Multiplying before dividing keeps precision; the tile ends up 6/5 as tall as half the
        // usable width.
        imageHeight = halfWidth * 6 / 5;

        // Used only for badge images loaded through ImageLoader; caches in memory and on disk and
        // decodes as RGB_565, which takes two bytes per pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Repeats the first constructor's size and option setup, so any change to the tile math has to
     * be made in both places.
     */
    public LiveListAdapter(final Context context, final RecyclerListView recyclerView, final ArrayList<LiveInfo> liveInfos) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.items = liveInfos;

        // 여기서 직접 폭과 중앙을 계산해서 이미지의 사이즈를 맞춘다
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int minimumWidth = screenWidth - CommonUtils.getDpToPix(context, 15.0);
        int halfWidth = minimumWidth / 2;
        imageHeight = halfWidth * 6 / 5;

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * Announces removal of the first itemCount rows and restarts the insertion index at 0; a count
     * of zero or less skips the notification but still resets the index.
     */
    public void clearItems(final int itemCount) {
        if (itemCount > 0)
            notifyItemRangeRemoved(0, itemCount);

        currentItemId = 0;
    }

    /**
     * Announces one row at currentItemId, then advances it; the caller must have appended the item
     * first. After clearItems, three calls announce positions 0, 1 and 2 and leave currentItemId
     * at 3.
     */
    public void addItem() {
        notifyItemInserted(currentItemId);
        Log.e("jordan.sortlist", "addItems mCurrentItemId = " + currentItemId + " itemCount = " + items.size() );

        currentItemId++;
    }

    /**
     * Example: with currentItemId 4 and itemCount 6, rows 4 through 9 are announced and
     * currentItemId becomes 10.
     */
    public void addItems(final int itemCount) {
        notifyItemRangeInserted(currentItemId, itemCount);
        Log.e("jordan.sortlist", "addItems mCurrentItemId = " + currentItemId);
        currentItemId += itemCount;
    }

    /**
     * Only notifies; it neither removes from items nor moves currentItemId back.
     */
    public void removeItem(int index) {
        notifyItemRemoved(index);
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Returns 1 for every position, so each row is built as typeWithImage: the regular row layout,
     * no side padding and the fixed capture height.
     */
    @Override
    public int getItemViewType(int position)
    {
        return 1;
    }

    @Override
    public LiveViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The regular row layout is the default; only typeLive swaps in the live layout.
        int holderID = R.layout.livelist_new_row;

        if(i == typeLive)
        {
            holderID = R.layout.livelist_new_live_row;
        }

        View view = LayoutInflater.from(context).inflate(holderID, viewGroup, false);
        // The view type is passed on so the holder can apply padding and height for it.
        return new LiveViewHolder(view, i);
    }

    @Override
    public void onBindViewHolder(LiveViewHolder holder, int position) {
        final LiveInfo item = items.get(position);
        View itemView = holder.itemView;

        // Placeholder entries keep their space but are hidden; clearing the name tag forces the
        // profile to reload when a real item is next bound to this holder.
        if( item.isEmptyView )
        {
            holder.rootLayout.setVisibility(View.INVISIBLE);
            holder.nameText.setTag("");
            return;
        }
        else
            holder.rootLayout.setVisibility(View.VISIBLE);

        /* 채널 이미지(FrameLayout) */
        String capturePath = item.getCapturePath();
        // The badge URL comes from the "badge" entry of the background animation map; it may be
        // null, which the icon branch below treats as empty.
        String badgepath = (String)item.getBackground_animation().get("badge");

        // Resets the thumbnail to the default image first so a reused holder never shows the
        // previous row's capture while Fresco loads.
        holder.captureImage.setImageResource(R.drawable.img_list_channel_d);

        // Only a non-empty path starts a Fresco load; any exception while building the request is
        // swallowed and the default image stays.
        if(capturePath != null && !"".equals(capturePath)) {

            try {
                Uri uri = Uri.parse(capturePath);

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(new ControllerListener<ImageInfo>() {
                            @Override
                            public void onSubmit(String id, Object callerContext) {}

                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                // Starts animated captures once the final image is set, since the
                                // controller is built without auto-play.
                                if (animatable != null) {
                                    try {
                                        animatable.start();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            @Override
                            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {}
                            @Override
                            public void onIntermediateImageFailed(String id, Throwable throwable) {}
                            @Override
                            public void onFailure(String id, Throwable throwable) {}
                            @Override
                            public void onRelease(String id) {}
                        })
                        .setImageRequest(request)
                        .build();
                holder.captureImage.setController(controller);
            }catch (Exception e)
            {

            }
        }

        /* 프로필 이미지, 채널명 */
        String profileImagePath = item.getImgPath();

        String uid     = null;
        TextView tv_name = holder.nameText;
        ImageView iv_img = holder.profileImage;
        try
        {
            // The name view's tag holds the uid whose profile was last bound to this holder; a
            // missing tag makes toString throw, which is caught and leaves uid null.
            uid = holder.nameText.getTag().toString();
        }catch (Exception ex)
        {

        }


        // Reloads the profile only when the holder shows a different uid, avoiding refetch and
        // flicker on rebind of the same item; the placeholder image and blank name hide the
        // previous user's data until ProfileViewBinder fills them in.
        if( uid == null || !uid.equals(item.getUid()) ) {
            holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
            holder.nameText.setText("");
            new ProfileViewBinder(context, holder.profileImage, holder.nameText).executeOnExecutor(item.getUid());
            holder.nameText.setTag(item.getUid());
        }

        // Recreated on every bind so the click always refers to the item currently bound.
        holder.profileInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ProfileInfoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("uid", item.getUid());
                // The name is read at click time, so it reflects whatever ProfileViewBinder has
                // filled in by then.
                i.putExtra("displayName", tv_name.getText().toString());

                // Hands the current profile drawable to the next screen through a static field on
                // MainActivity.
                MainActivity.mSelectImgDrawable = iv_img.getDrawable();

                // context must be an Activity, because the next lines cast it to one.
                context.startActivity(i);
                ((Activity) context).overridePendingTransition(0, 0);

                ((PlupApplication) ((Activity) context).getApplication()).generateEvent("event", "click:editName", "mainListView");
            }
        });

        /* 방송 제목 */
        holder.subjectText.setText(item.getTitle());

        /* 시청자 수, 누적 시청자 수*/
        if(item.getUvCount() > 0) {
            // With unique viewers above zero the text is the formatted view count and the
            // formatted unique-viewer count joined by " / "; otherwise only the view count.
            holder.viewerCountText.setText(CommonUtils.makePriceComma(String.valueOf(item.getViewCount()))
                    + " / " + CommonUtils.makePriceComma(String.valueOf(item.getUvCount())));
        } else {
            holder.viewerCountText.setText(CommonUtils.makePriceComma(String.valueOf(item.getViewCount())));
        }

        // A VOD row hides the viewer count and shows the play icon; the count reappears only when
        // VOD unique viewers exceed zero, and that number then replaces the text set above.
        if(item.getVodPath() != null && !"".equals(item.getVodPath().trim())) {
            holder.viewerCountLayout.setVisibility(View.GONE);
            holder.vodPlayIcon.setVisibility(View.VISIBLE);

            if(item.getVodUvCount() > 0) {
                holder.viewerCountLayout.setVisibility(View.VISIBLE);
                holder.viewerCountText.setText(CommonUtils.makePriceComma(String.valueOf(item.getVodUvCount())));
            }
        } else {
            // Both branches set both views, since a reused holder may carry the VOD state from an
            // earlier row.
            holder.viewerCountLayout.setVisibility(View.VISIBLE);
            holder.vodPlayIcon.setVisibility(View.GONE);
        }

        /* 시간 */
        holder.timeText.setText(CommonUtils.getTimeBefore(context, CommonUtils.getServerTimestamp(), item.getStartTime()));

        /* 친구 표시 */
        if(CommonUtils.isMyFriend(item.getUid())) {
            // Both branches set the visibility so a reused holder does not keep a previous row's
            // friend marker.
            holder.friendLayout.setVisibility(View.VISIBLE);
        } else {
            holder.friendLayout.setVisibility(View.GONE);
        }

		/* VOD, 라이브, 아이콘 표시 */
        if(item.getVodPath() != null && !"".equals(item.getVodPath().trim())) {
            // Each branch sets both the label and the live/VOD icon so nothing carries over from a
            // reused holder. VOD rows hide the label; live rows pick a fixed label for user types
            // 0, 1 or 100 and 200, otherwise the badge URL if present, otherwise no label.
            holder.iconImage.setVisibility(View.GONE);
            holder.liveIcon.setImageResource(R.drawable.icon_view_vod_ver2);
        }
        else
        {
            if(item.getUserType() == 0) {
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageResource(R.drawable.img_channel_label);
                holder.liveIcon.setImageResource(R.drawable.icon_view_live);
            } else if(item.getUserType() == 1 || item.getUserType() == 100) {
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageResource(R.drawable.climixtv);
                holder.liveIcon.setImageResource(R.drawable.icon_view_live);
            }else if(item.getUserType() == 200) {
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageResource(R.drawable.creek_and_river_korea);
                holder.liveIcon.setImageResource(R.drawable.icon_view_live);
            }else if(!TextUtils.isEmpty(badgepath)) {
                // The badge is loaded asynchronously with the shared display options.
                ImageLoader.getInstance().displayImage(badgepath, holder.iconImage, displayOptions);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.liveIcon.setImageResource(R.drawable.icon_view_live);
            }
            else {
                holder.iconImage.setVisibility(View.GONE);
                holder.liveIcon.setImageResource(R.drawable.icon_view_live);
            }
        }

        // Any exception here is swallowed, leaving the admin layout with whatever visibility it
        // had before.
        try {
            if(isAdmin) {
                holder.adminLayout.setVisibility(View.VISIBLE);
                // Shows how many entries the broadcast's report list holds.
                holder.singoText.setText(String.valueOf(item.getReportUser().size()));
            }
            else
                holder.adminLayout.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up its views once, applies the per-type padding and capture height, and forwards row
     * taps and long presses to the adapter's listener.
     */
    public class LiveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        int viewType;
        LinearLayout rootLayout;
        FrameLayout captureLayout;

        LinearLayout timeLayout;
        LinearLayout friendLayout;

        SimpleDraweeView captureImage;
        ImageView     iconImage;
        CircleImageView profileImage;
        TextView      nameText;
        TextView      subjectText;
        TextView      viewerCountText;
        TextView      timeText;
        LinearLayout  adminLayout;
        TextView      singoText;
        LinearLayout  privateLayout;
        LinearLayout  viewerCountLayout;
        ImageView vodPlayIcon;
        ImageView liveIcon;
        LinearLayout profileInfoLayout;

        public LiveViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;

            rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);

            // Type 3 gets 5dp right padding and type 2 gets 5dp left padding; other types keep the
            // layout's padding.
            if( viewType == typeRightPadded ) rootLayout.setPadding(0, 0, CommonUtils.getDpToPix(context, 5), 0);
            else if( viewType == typeLeftPadded ) rootLayout.setPadding(CommonUtils.getDpToPix(context, 5), 0, 0, 0);

            captureLayout = (FrameLayout) view.findViewById(R.id.layout_capture_img);

            // Applies to types 1, 2 and 3; the live row keeps the height from its layout.
            if( viewType >= typeWithImage ) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) captureLayout.getLayoutParams();
                lp.height = imageHeight;
                captureLayout.setLayoutParams(lp);
            }

            timeLayout = (LinearLayout) view.findViewById(R.id.layout_time);

            timeLayout.setVisibility(View.VISIBLE);

            friendLayout = (LinearLayout) view.findViewById(R.id.layout_is_friend);
            captureImage = (SimpleDraweeView) view.findViewById(R.id.iv_capture);
            iconImage = (ImageView) view.findViewById(R.id.iv_icon);

            profileImage = (CircleImageView) view.findViewById(R.id.iv_img);
            nameText = (TextView) view.findViewById(R.id.tv_name);
            // ORs in fake bold so the name's other paint flags are kept.
            nameText.setPaintFlags(nameText.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);

            subjectText = (TextView) view.findViewById(R.id.tv_subject);
            viewerCountText = (TextView) view.findViewById(R.id.tv_viewer_count);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            adminLayout = (LinearLayout) view.findViewById(R.id.layout_admin);
            singoText = (TextView) view.findViewById(R.id.tv_singo);
            privateLayout = (LinearLayout) view.findViewById(R.id.lay_private);
            viewerCountLayout = (LinearLayout) view.findViewById(R.id.lay_viewer_count);
            vodPlayIcon = (ImageView) view.findViewById(R.id.iv_vod_play);
            liveIcon = (ImageView) view.findViewById(R.id.iv_icon_live);
            profileInfoLayout = (LinearLayout)view.findViewById(R.id.layout_profile_info);

            // The whole row is the click target for the adapter-level listener.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // Passes the holder's position at the time of the click; with no listener set the
                // tap is ignored.
                itemClickListener.onItemClick(v, getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemLongClick(v, getPosition());
            }
            // Returns false, so the long press is reported as not handled and the view's default
            // long-press handling can still run.
            return false;
        }
    }

    /**
     * Replaces the single listener; passing null turns off row click forwarding.
     */
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        itemClickListener = listener;
    }
}
