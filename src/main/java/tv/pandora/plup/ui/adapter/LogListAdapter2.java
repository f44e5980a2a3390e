/*
 * Feeds a RecyclerView from a list of LogInfo entries, choosing one of five row layouts per entry
 * from its view type and binding each row through an overloaded goViewHolder method.
 * getItemViewType maps the entry's type to a layout code, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder dispatches on the holder's runtime class to the matching
 * overload. Full log rows show a display name, a profile thumbnail run through ProfileViewBinder,
 * a new-data marker and up to three chat previews as text, image or marked image. Taps are
 * forwarded with the holder's position to the ItemClickListener set through
 * SetOnItemClickListener.
 */
package tv.pandora.plup.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.R;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.LogInfo;
import tv.pandora.plup.data.ProfileChatInfo;

public class LogListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    ArrayList<LogInfo> logs;
    String uid = "";
    private DisplayImageOptions imageOptions;
    /**
     * Shared by every inner holder class; while it is null, taps on rows are dropped because each
     * holder checks it before forwarding.
     */
    ItemClickListener itemClickListener;
    private Fragment fragment;
    boolean meBlock = false;

    public void setUid(String uid){
        this.uid = uid;
    }

    public void setMeBlock(boolean isBlock){
        this.meBlock = isBlock;
    }

    /**
     * With only this constructor the list stays null, so getItemCount reports zero rows and
     * nothing is bound.
     */
    public LogListAdapter2(Activity context){
        this.activity = context;
    }

    public LogListAdapter2(Activity context, ArrayList<LogInfo> versionModels, Fragment fragment){
        // Preview options for chat images: cached in memory and on disk, decoded as RGB_565 to
        // halve memory per pixel, with a placeholder drawable while loading.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_list_channel_d)
                .build();
        activity = context;
        // The caller's list is held by reference, so edits made to it by the caller appear once
        // the adapter is notified of the change.
        logs = versionModels;
        this.fragment = fragment;
    }


    /**
     * Passes view types 0, 2, 3 and 4 through unchanged and maps every other value to 1, the plain
     * log row; a position beyond the list also yields 1. For example an entry of type 7 is drawn
     * as a log row.
     */
    @Override
    public int getItemViewType(int position) {

        if(logs.size() > position)  {
            if(logs.get(position).getViewType() == 2) {
                return 2;
            }
            if(logs.get(position).getViewType() == 0) {
                return 0;
            }
            if(logs.get(position).getViewType() == 3) {
                return 3;
            }
            if(logs.get(position).getViewType() == 4) {
                return 4;
            }
        }

        return 1;
    }

    /**
     * Codes map to layouts as 2 more row, 0 empty row, 3 zero-more row, 4 notice row, anything
     * else log row. Inflating with attachToRoot false lets RecyclerView attach the view itself
     * while the parent's layout params still apply.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loglist_more_row, viewGroup, false);
            viewHolder = new MoreViewHolder(view);
        }else if(viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loglist_my_none_row, viewGroup, false);
            viewHolder = new NoneViewHolder(view);
        }else if(viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loglist_zeromore_row, viewGroup, false);
            viewHolder = new ZeroMoreViewHolder(view);
        }else if(viewType == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loglist_notice_row, viewGroup, false);
            viewHolder = new NoticeDescHolder(view);
        }else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loglist_row, viewGroup, false);
            viewHolder = new LogViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {
        // Dispatch is by holder class rather than by view type, so each goViewHolder overload
        // receives only the holder it was written for.
        LogInfo logInfo =  logs.get(position);

        if(holders instanceof MoreViewHolder) {
            MoreViewHolder holder = (MoreViewHolder) holders;
            goViewHolder(holder,position,logInfo);
        }
        else if(holders instanceof StarViewHolder) {
            StarViewHolder holder = (StarViewHolder) holders;
            goViewHolder(holder,position,logInfo);
        }
        else if(holders instanceof NoneViewHolder) {
            NoneViewHolder holder = (NoneViewHolder) holders;
            goViewHolder(holder,position,logInfo);
        }
        else if(holders instanceof LogViewHolder) {
            LogViewHolder holder = (LogViewHolder) holders;
            goViewHolder(holder,position,logInfo);
        }
        else if(holders instanceof ZeroMoreViewHolder) {
            ZeroMoreViewHolder holder = (ZeroMoreViewHolder) holders;
            goViewHolder(holder,position,logInfo);
        }
        else if(holders instanceof NoticeDescHolder) {
            NoticeDescHolder holder = (NoticeDescHolder) holders;
            goViewHolder(holder,position,logInfo);
        }
    }


    @Override
    public int getItemCount() {
        int size = 0;
        // A null list counts as empty, so the adapter can exist before any data is supplied.
        if(logs != null){
            size = logs.size();
        }

        return size;
    }

    public void goViewHolder(NoticeDescHolder holder, int position, LogInfo logInfo){

        // An empty or missing description leaves the text view as it is, holding whatever it
        // showed before.
        if(logInfo != null && !TextUtils.isEmpty(logInfo.getDesc())) {
            holder.descText.setText(logInfo.getDesc());
        }
    }

    /**
     * Binds nothing, like the zero-more and none overloads below; those rows show their inflated
     * layout unchanged.
     */
    public void goViewHolder(MoreViewHolder holder, int position, LogInfo item){
    }

    public void goViewHolder(ZeroMoreViewHolder holder, int position, LogInfo logInfo){

    }


    /**
     * The new marker is reset to hidden first because holders are reused, then shown only when the
     * entry has at least one chat entry and its new-data flag is 1.
     */
    public void goViewHolder(StarViewHolder holder, int position, LogInfo logInfo){

        holder.newImage.setVisibility(View.GONE);

        if(logInfo.getLogList() != null && logInfo.getLogList().size() > 0) {
            if(logInfo.getNewData() == 1)
                holder.newImage.setVisibility(View.VISIBLE);
        }

    }

    public void goViewHolder(NoneViewHolder holder, int position, LogInfo logInfo){

    }

    public void goViewHolder(LogViewHolder holder, int position, LogInfo logInfo){
        // Clearing the title when there is no display name stops a reused row from showing the
        // previous user's name.
        if(!TextUtils.isEmpty(logInfo.getDisplayName())) {
            holder.titleText.setText(logInfo.getDisplayName());
        }else {
            holder.titleText.setText("");
        }

        // The first row hides its top divider line; every later row shows it.
        if(position == 0) {
            holder.topLine.setVisibility(View.GONE);
        }else {
            holder.topLine.setVisibility(View.VISIBLE);
        }

        // The default avatar is set first so a reused row does not keep the earlier user's picture
        // while ProfileViewBinder is run for this entry's uid.
        holder.thumbImage.setImageResource(R.drawable.img_profile_d_2);
        (new ProfileViewBinder(activity, holder.thumbImage, holder.titleText, true)).executeOnExecutor(logInfo.getUid());


        // Reset then set, so a reused row shows the new marker only when this entry's new-data
        // flag is 1.
        holder.newImage.setVisibility(View.GONE);
        if(logInfo.getNewData() == 1) {
            holder.newImage.setVisibility(View.VISIBLE);
        }


        // All three slots and their parts are hidden first, then at most three chat entries are
        // placed into slots 2, 1 and 0 in list order; unused slots stay hidden. For example two
        // entries fill slot 2 and slot 1 and leave slot 0 hidden, while a fourth entry is never
        // drawn because the loop stops once count drops below 0.
        if(logInfo.getLogList() != null && logInfo.getLogList().size() > 0) {
            for (int i = 0; i < 3; i++) {
                holder.logTextLayouts[i].setVisibility(View.GONE);
                holder.logImageLayouts[i].setVisibility(View.GONE);
                holder.logLayouts[i].setVisibility(View.GONE);
                holder.vodMarks[i].setVisibility(View.GONE);
            }

            // entries fill the slots from the last one upwards
            int count = 2;
            for (ProfileChatInfo chatInfo : logInfo.getLogList()) {
                if (count < 0) {
                    break;
                }

                // Each entry takes the first kind that applies: a text message, then a plain image
                // path, then a type 3 or 4 item with a preview image. Text wins even when an image
                // path is also present.
                if (!TextUtils.isEmpty(chatInfo.getMessage())) {
                    holder.logTextLayouts[count].setVisibility(View.VISIBLE);
                    // An empty author leaves the name view unchanged, so it may still hold text
                    // from an earlier bind of this slot.
                    if (!TextUtils.isEmpty(chatInfo.getAuthor())) {
                        holder.logNames[count].setText(chatInfo.getAuthor());
                    }
                    holder.logTexts[count].setText(chatInfo.getMessage());
                    holder.logLayouts[count].setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(chatInfo.getImgPath())) {
                    holder.logImageLayouts[count].setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(chatInfo.getImgPath(), holder.logImages[count], imageOptions);
                    holder.logLayouts[count].setVisibility(View.VISIBLE);
                } else if (chatInfo.getType() == 3 || chatInfo.getType() == 4) {
                    // A type 3 or 4 entry is drawn only when its vod key, vod uid and preview
                    // image path are all present; otherwise its slot stays hidden.
                    if (!TextUtils.isEmpty(chatInfo.getVodKey()) && !TextUtils.isEmpty(chatInfo.getVodUid()) && chatInfo.getVodInfo() != null && !TextUtils.isEmpty(chatInfo.getVodInfo().getImgPath())) {
                        holder.logImageLayouts[count].setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(chatInfo.getVodInfo().getImgPath(), holder.logImages[count], imageOptions);

                        // Type 3 and type 4 each get their own mark icon; the mark was hidden
                        // above, so no other type shows it.
                        if (chatInfo.getType() == 3) {
                            holder.vodMarks[count].setImageResource(R.drawable.icon_view_vod_ver2);
                            holder.vodMarks[count].setVisibility(View.VISIBLE);
                        } else if (chatInfo.getType() == 4) {
                            holder.vodMarks[count].setImageResource(R.drawable.icon_view_live);
                            holder.vodMarks[count].setVisibility(View.VISIBLE);
                        }
                        holder.logLayouts[count].setVisibility(View.VISIBLE);
                    }
                }

                // Decremented for every entry, including ones that drew nothing, so an entry with
                // no usable content still uses up one of the three slots.
                count--;
            }
            // The whole log block is shown whenever the list is non-empty, even if every entry was
            // skipped and all slots stayed hidden.
            holder.logLayout.setVisibility(View.VISIBLE);
        }else {
            // With no chat entries the block is hidden; the slot views keep their previous state
            // but are not visible.
            holder.logLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Holds a title, a new marker and seven star covers that blink continuously; taps on the click
     * area go to the listener.
     */
    class StarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        LinearLayout bgLayout;
        RelativeLayout clickLayout;
        TextView titleText;
        ImageView newImage;

        public StarViewHolder(View v) {
            super(v);
            bgLayout = (LinearLayout) v.findViewById(R.id.layout_background);
            clickLayout = (RelativeLayout) v.findViewById(R.id.layout_click);
            newImage = (ImageView) v.findViewById(R.id.iv_new);
            titleText = (TextView) v.findViewById(R.id.tv_title);
            clickLayout.setOnClickListener(this);

            setupStarCovers(v);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) itemClickListener.onItemClick(v, getPosition());
        }


        /**
         * Starts the seven covers blinking with start delays of 0, 300, 600 or 1000 ms so they
         * pulse out of step; any exception while setting up is swallowed.
         */
        private void setupStarCovers(View mRootView){
            try {
                ImageView iv_star_cover1 = (ImageView) mRootView.findViewById(R.id.iv_star_cover1);
                ImageView iv_star_cover2 = (ImageView) mRootView.findViewById(R.id.iv_star_cover2);
                ImageView iv_star_cover3 = (ImageView) mRootView.findViewById(R.id.iv_star_cover3);
                ImageView iv_star_cover4 = (ImageView) mRootView.findViewById(R.id.iv_star_cover4);
                ImageView iv_star_cover5 = (ImageView) mRootView.findViewById(R.id.iv_star_cover5);
                ImageView iv_star_cover6 = (ImageView) mRootView.findViewById(R.id.iv_star_cover6);
                ImageView iv_star_cover7 = (ImageView) mRootView.findViewById(R.id.iv_star_cover7);

                startBlink(0, iv_star_cover1);
                startBlink(1000, iv_star_cover2);
                startBlink(300, iv_star_cover3);
                startBlink(300, iv_star_cover4);
                startBlink(600, iv_star_cover5);
                startBlink(1000, iv_star_cover6);
                startBlink(600, iv_star_cover7);
            }catch (Exception e){

            }
        }

        /**
         * One cycle fades alpha from 1 to 0.1 over 2000 ms and back to 1 over another 2000 ms. The
         * end listener restarts the same set, so the blink loops for as long as the set runs, and
         * the start delay is applied again before each pass; a cover with a 1000 ms offset repeats
         * every 5 s.
         */
        private void startBlink(long startoffset, ImageView imagview){
            try {
                ObjectAnimator downAnim = ObjectAnimator.ofFloat(imagview, "alpha", 1f, 0.1f);
                downAnim.setDuration(2000);
                ObjectAnimator upAnim = ObjectAnimator.ofFloat(imagview, "alpha", 0.1f, 1f);
                upAnim.setDuration(2000);

                final AnimatorSet mAnimationSet = new AnimatorSet();
                mAnimationSet.setStartDelay(startoffset);
                mAnimationSet.play(upAnim).after(downAnim);
                mAnimationSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            super.onAnimationEnd(animation);
                            mAnimationSet.start();
                        }catch (Exception e){
                        }
                    }
                });
                mAnimationSet.start();
            }catch (Exception e){
            }
        }

    }

    /**
     * Holds the title, thumbnail, new marker, top divider and per-slot views for three chat
     * previews; both tap and long press on the click area are forwarded to the listener.
     */
    class LogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        LinearLayout bgLayout;
        RelativeLayout clickLayout;

        LinearLayout logLayout;

        ImageView thumbImage;
        ImageView newImage;

        TextView titleText;


        /**
         * These seven arrays are parallel: index i in each refers to the same preview slot, filled
         * in the constructor from the matching 01, 02 and 03 view ids.
         */
        LinearLayout[] logLayouts = {null, null, null};
        FrameLayout[] logImageLayouts = {null, null, null};

        TextView[] logTexts = {null, null, null};
        ImageView[] logImages = {null, null, null};
        ImageView[] vodMarks = {null, null, null};

        LinearLayout[] logTextLayouts = {null, null, null};
        TextView[] logNames = {null, null, null};

        View topLine;

        public LogViewHolder(View v) {
            super(v);
            bgLayout = (LinearLayout) v.findViewById(R.id.layout_bg);
            clickLayout = (RelativeLayout) v.findViewById(R.id.layout_click);

            logLayout = (LinearLayout) v.findViewById(R.id.lay_log);

            thumbImage = (ImageView) v.findViewById(R.id.iv_img);
            newImage = (ImageView) v.findViewById(R.id.iv_new);

            titleText = (TextView) v.findViewById(R.id.tv_title);

            logLayouts[0] = (LinearLayout) v.findViewById(R.id.lay_log01);
            logLayouts[1] = (LinearLayout) v.findViewById(R.id.lay_log02);
            logLayouts[2] = (LinearLayout) v.findViewById(R.id.lay_log03);
            logTexts[0] = (TextView) v.findViewById(R.id.tv_log01);
            logTexts[1] = (TextView) v.findViewById(R.id.tv_log02);
            logTexts[2] = (TextView) v.findViewById(R.id.tv_log03);
            logImages[0] = (ImageView) v.findViewById(R.id.iv_log01);
            logImages[1] = (ImageView) v.findViewById(R.id.iv_log02);
            logImages[2] = (ImageView) v.findViewById(R.id.iv_log03);
            vodMarks[0] = (ImageView) v.findViewById(R.id.iv_vodmark01);
            vodMarks[1] = (ImageView) v.findViewById(R.id.iv_vodmark02);
            vodMarks[2] = (ImageView) v.findViewById(R.id.iv_vodmark03);
            logImageLayouts[0] = (FrameLayout) v.findViewById(R.id.ivlay_log01);
            logImageLayouts[1] = (FrameLayout) v.findViewById(R.id.ivlay_log02);
            logImageLayouts[2] = (FrameLayout) v.findViewById(R.id.ivlay_log03);

            logTextLayouts[0] = (LinearLayout) v.findViewById(R.id.tvlay_log01);
            logTextLayouts[1] = (LinearLayout) v.findViewById(R.id.tvlay_log02);
            logTextLayouts[2] = (LinearLayout) v.findViewById(R.id.tvlay_log03);
            logNames[0] = (TextView) v.findViewById(R.id.tv_namelog01);
            logNames[1] = (TextView) v.findViewById(R.id.tv_namelog02);
            logNames[2] = (TextView) v.findViewById(R.id.tv_namelog03);

            topLine = v.findViewById(R.id.layout_top_line);

            clickLayout.setOnClickListener(this);
            clickLayout.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) itemClickListener.onItemClick(v, getPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if(itemClickListener != null) {
                itemClickListener.onItemLongClick(v, getPosition());
            }
            // Returning true consumes the long press even when no listener is set.
            return  true;
        }
    }

    /**
     * Looks up only the start line and forwards taps on it with the holder's position.
     */
    class MoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        RelativeLayout startLine;

        LinearLayout[] leftLayouts =  {null, null, null};
        FrameLayout[] frameLayouts =  {null, null, null};
        TextView[] textViews =  {null, null, null};
        ImageView[] imageViews =  {null, null, null};
        ImageView[] markImages =  {null, null, null};

        public MoreViewHolder(View v) {
            super(v);
            startLine = (RelativeLayout) v.findViewById(R.id.layout_startline);
            ViewUtils.set(startLine, null);
            startLine.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) itemClickListener.onItemClick(v, getPosition());
        }
    }

    class NoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public NoneViewHolder(View v) {
            super(v);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) itemClickListener.onItemClick(v, getPosition());
        }
    }

    class ZeroMoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        RelativeLayout startLine;

        LinearLayout[] leftLayouts =  {null, null, null};
        FrameLayout[] frameLayouts =  {null, null, null};
        TextView[] textViews =  {null, null, null};
        ImageView[] imageViews =  {null, null, null};
        ImageView[] markImages =  {null, null, null};

        public ZeroMoreViewHolder(View v) {
            super(v);
            startLine = (RelativeLayout) v.findViewById(R.id.layout_startline);
            ViewUtils.set(startLine, null);
            startLine.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) itemClickListener.onItemClick(v, getPosition());
        }
    }

    /**
     * Holds only the description text and attaches no click listener, so notice rows report no
     * taps.
     */
    class NoticeDescHolder extends RecyclerView.ViewHolder {
        TextView descText;

        public NoticeDescHolder(View v) {
            super(v);

            descText = (TextView) v.findViewById(R.id.tv_desc);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off tap reporting for every row, since
     * each holder checks for null before forwarding.
     */
    public void SetOnItemClickListener(final ItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    /**
     * Receives the view that was touched and the holder's position in the list.
     */
    public interface ItemClickListener {
        public void onItemClick(View v, int position);
        public void onItemLongClick(View v, int position);
    }
}
