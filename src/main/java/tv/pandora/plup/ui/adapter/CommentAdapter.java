/*
 * Renders a feed's comment thread in a RecyclerView as four row kinds: a detail header, a
 * load-more row, and comment rows placed right for the signed-in user's comments and left for
 * everyone else's. Comment binds show cached profile data first, then start a ProfileViewBinder
 * task, kept as the name view's tag, to refresh it. A long press deletes a comment under
 * feed_comment/<feedKey>/<key> or copies its text. Type 3 and type 4 attachments fetch Firebase
 * data on tap and open a player. Star taps on the detail image add up in starPoints and reach the
 * FeedCommentFragment 700 ms after the last tap, or sooner through getStarPoint.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.FamTalkImageView;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.BlockInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.FeedCommentActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.ProfileInfoChatingActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;
import tv.pandora.plup.ui.chat.FeedCommentFragment;

/**
 * Each row's layout follows from its ProfileChatInfo item. The item's type field either marks it
 * as a detail or more row, or describes the comment's content. The author uid decides between the
 * left and right comment layouts.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String hintText;
    /**
     * Set through setUid. Comments whose author equals this value get the highlighted name colour.
     * Delete rights are granted when it equals the signed-in uid. Star taps count only when it is
     * non-empty and differs from the signed-in uid. While it stays empty, getStarPoint and the
     * delayed flush do nothing.
     */
    String uid = "";
    /**
     * Child key under feed_comment that deletes are written to. It stays empty until setFeedKey is
     * called, so delete paths would be built with an empty segment.
     */
    String feedKey = "";
    boolean meBlock = false;

    private int listHeight = -1;

    private final int typeBase = 0;
    private final int typeSecond = 1;
    private final int typeThird = 2;

    /**
     * typeDetail and typeMore are compared directly with item.getType(), so the data list marks
     * header and load-more rows with -66 and -67 in the same field that comments use for their
     * content type. typeLeft and typeRight are produced only by getItemViewType.
     */
    private final int typeLeft = 3;
    private final int typeRight = 4;
    private final int typeDetail = -66;
    private final int typeMore = -67;

    /**
     * Built only in the four-argument constructor. With the one-argument constructor it stays
     * null, as do items and fragment.
     */
    private DisplayImageOptions imageOptions;

    Activity activity;
    OnItemClickListener itemClickListener;
    /**
     * Holds the same List object the caller passed in. Deletes remove entries from it directly, so
     * the caller's list shrinks too.
     */
    List<ProfileChatInfo> items;

    /**
     * Every callback that uses this field checks instanceof FeedCommentFragment first. With any
     * other fragment, or null, star flushes, load-more taps, menu taps and count updates are
     * skipped.
     */
    private Fragment fragment;


    /**
     * When true, tapping the profile picture in the detail row does nothing. This keeps the
     * profile screen from opening when the list already sits inside one.
     */
    private boolean isProfileInfo = false;

    /**
     * Lightweight constructor that sets only the activity. items stays null, so getItemCount
     * returns 0 and no rows are bound until a list is supplied another way.
     */
    public CommentAdapter(Activity activity) {
        this.activity = activity;
    }

    public CommentAdapter(Activity activity, List<ProfileChatInfo> decks, Fragment fragment, boolean isProfileInfo) {
        // Images are cached in memory and on disk and rotated by EXIF data. The fallback drawable
        // is shown on failure. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. The
        // 500 ms fade runs for network and disk loads but not for memory-cache hits, so rows that
        // rebind while scrolling do not flash.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnFail(R.drawable.img_list_channel_d)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();
        this.activity = activity;
        this.items = decks;
        this.fragment = fragment;
        this.isProfileInfo = isProfileInfo;
        // Three fifths of the screen height, computed with integer division first. For example,
        // 1920 / 5 = 384 and 384 * 3 = 1152; a 1921 px screen gives the same 1152.
        listHeight = (CommonUtils.getScreenHeight(activity) / 5) * 3;
        starPoints = 0L;
    }

    /**
     * Assigned by every DetailHolder constructor, so it points at the star count view of the most
     * recently created detail row. It is null until one has been created.
     */
    private TextView starCountingView;

    public TextView getStarCountingView() {
        return starCountingView;
    }

    /**
     * Flushes pending star taps at once instead of waiting for the 700 ms timer. The delayed
     * runnable is cancelled first so the same taps are not reported twice. When the guards pass,
     * addStarPoint is called even if starPoints is 0.
     */
    public void getStarPoint() {
        handler.removeCallbacks(starPointRunnable);
        if (activity != null && fragment != null && !TextUtils.isEmpty(uid) && fragment instanceof FeedCommentFragment) {
            ((FeedCommentFragment) fragment).addStarPoint(uid, starPoints);
            starPoints = 0L;
        }
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Stores its argument as feedKey, despite the parameter name. The value must be set before a
     * delete is confirmed, because the delete path is built at click time from the current
     * feedKey.
     */
    public void setFeedKey(String uid) {
        this.feedKey = uid;
    }

    public void setMeBlock(boolean block) {
        this.meBlock = block;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;

        if (viewType == typeDetail) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_comment_detail_row, viewGroup, false);
            holder = new DetailHolder(view, viewType);
        } else if (viewType == typeMore) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_comment_more_row, viewGroup, false);
            holder = new MoreHolder(view, viewType);
        } else if (viewType == typeRight) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_comment_right2_row, viewGroup, false);
            holder = new RightCommentHolder(view, viewType);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.feed_comment_left2_row, viewGroup, false);
            holder = new LeftCommentHolder(view, viewType);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in order: detail, then more, then author. Header and load-more items
        // therefore never reach getUid, but every comment item needs a non-null uid. For example,
        // an item of type 0 whose uid equals the signed-in uid yields typeRight; any other uid
        // yields typeLeft.
        return items.get(position).getType() == typeDetail ? typeDetail : items.get(position).getType() == typeMore ? typeMore : items.get(position).getUid().equals(CommonUtils.getAuthUid(activity)) ? typeRight : typeLeft;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RightCommentHolder) {
            onBindViewHolders((RightCommentHolder) holder, position);
        } else if (holder instanceof LeftCommentHolder) {
            onBindViewHolders((LeftCommentHolder) holder, position);
        } else if (holder instanceof DetailHolder) {
            onBindViewHolders((DetailHolder) holder, position);
        } else if (holder instanceof MoreHolder) {
            onBindViewHolders((MoreHolder) holder, position);
        }
    }

    /**
     * Binds a comment written by the signed-in user. The left-row binder repeats this logic; the
     * differences are noted there.
     */
    public void onBindViewHolders(final RightCommentHolder holder, final int position) {

        final ProfileChatInfo item = items.get(position);

        // Holders are recycled. Text, visibility and colours left by a previous row must be reset
        // before any conditional step below sets them again.
        holder.messageText.setText("");
        holder.messageText.setVisibility(View.GONE);

        holder.messageText.setTextColor(Color.parseColor("#5d5d5d"));
        holder.nameText.setTextColor(Color.parseColor("#b4b4b4"));

        int dp = CommonUtils.getDpToPix(activity, 5.0);
        // Only the first row gets bottom padding. Each later row adds only its top padding, so
        // adjacent rows stay 5 dp apart instead of 10 dp.
        if (position == 0) {
            holder.layRoot.setPadding(dp, dp, dp, dp);
        } else {
            holder.layRoot.setPadding(dp, dp, dp, 0);
        }

        // Names are highlighted when the comment author matches the uid set through setUid.
        if (!TextUtils.isEmpty(item.getUid()) && item.getUid().equals(uid)) {
            holder.nameText.setTextColor(Color.parseColor("#ee145b"));
        }

        if (!TextUtils.isEmpty(item.getMessage())) {
            holder.messageText.setText(item.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);
            // Type 6 messages use the highlight colour instead of the grey set above.
            if (item.getType() == 6) {
                holder.messageText.setTextColor(Color.parseColor("#ee145b"));
            }
        }

        // Cleared on each bind so a recycled row that last showed an attachment does not keep its
        // old tap handler. Only the attachment branch below installs a new one.
        holder.layContent.setOnClickListener(null);

        // The image path counts as present only when it is non-blank after trimming. A path of
        // only spaces hides the image.
        if (item.getImgPath() != null && !"".equals(item.getImgPath().trim())) {
            ImageLoader.getInstance().displayImage(item.getImgPath(), holder.contentImage, imageOptions);
            holder.contentImage.setVisibility(View.VISIBLE);
        } else {
            holder.contentImage.setVisibility(View.GONE);
        }

        // The name view's tag holds the ProfileViewBinder from this holder's last bind. If the tag
        // is some other type, the cast throws and profileget stays null, which forces a reload.
        ProfileViewBinder profileget = null;
        try {
            profileget = ((ProfileViewBinder) holder.nameText.getTag());
        } catch (Exception e) {
        }
        // The profile is reloaded only when the tagged task is missing or targets a different uid.
        // Rebinding the same author skips the database read and the fetch. A previous task is
        // flagged with setExit(true) before a new one replaces it as the tag.
        if (profileget == null || profileget.getUid() == null || !profileget.getUid().equals(item.getUid())) {
            if (profileget != null) {
                profileget.setExit(true);
            }
            // Cached data from the local database is shown at once. If there is no entry, the
            // placeholder image and a blank name are used until the task below fills them in.
            ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
            if (info != null) {
                CommonUtils.setProfileInfoFromDB(activity, info, holder.nameText, holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
                holder.nameText.setText("");
            }

            // The task is started and tagged only for a non-empty uid. Otherwise the old tag
            // stays, so the next bind compares against the old task again.
            if (!TextUtils.isEmpty(item.getUid())) {
                ProfileViewBinder task = new ProfileViewBinder(activity, item.getUid(), holder.profileImage, holder.nameText);

                task.executeOnExecutor(item.getUid());
                holder.nameText.setTag(task);
            }

        }

        // Negative timestamps leave timeText as the previous bind set it. Type 4 rows may
        // overwrite it further down.
        if (item.getTimeStamp() >= 0) {
            holder.timeText.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()));
        }

        // The long-press menu is built when pressed, so it reads the current uid, feedKey and
        // message text rather than their values at bind time.
        holder.layRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Deleting requires a non-empty comment key. Either the comment's author or the
                // uid set through setUid must equal the signed-in uid. Everyone else can only copy
                // the text.
                if (!TextUtils.isEmpty(item.getKey()) && ((item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) || uid.equals(CommonUtils.getAuthUid(activity)))) {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(activity);
                    d.setTitle(R.string.dialog_info);
                    d.setPositiveButton(activity.getString(R.string.profile_popup_chat_alert_remove), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The completion callback calls addCommentPoint(uid, -1) whether
                                // or not firebaseError is set. Any exception while building the
                                // reference is swallowed, and local removal below still goes
                                // ahead.
                                Firebase fd2 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("feed_comment").child(feedKey).child(item.getKey());
                                fd2.removeValue(new Firebase.CompletionListener() {
                                    @Override
                                    public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        if (fragment != null && fragment instanceof FeedCommentFragment) {
                                            ((FeedCommentFragment) fragment).addCommentPoint(uid, -1);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }

                            if (item.getType() == 2 && uid.equals(CommonUtils.getAuthUid(activity))) {
                            }
                            // The row is dropped from the shared list without waiting for Firebase
                            // to confirm. notifyDataSetChanged rebinds every row, so positions
                            // captured by other rows' listeners are refreshed.
                            try {
                                items.remove(item);
                                notifyDataSetChanged();
                                if (fragment instanceof FeedCommentFragment) {
                                    ((FeedCommentFragment) fragment).removeCommentCount();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    // The negative button is the copy action. Whether it is shown is decided just
                    // below.
                    d.setNegativeButton(activity.getString(R.string.profile_popup_chat_alert_clip_copy), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String copiedText = holder.messageText.getText().toString();
                            // ClipData and android.content.ClipboardManager exist only from API
                            // 11, so older devices use the text-only
                            // android.text.ClipboardManager.
                            if (Build.VERSION.SDK_INT < 11) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(copiedText);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copiedText);
                                clipboard.setPrimaryClip(clip);
                            }
                            Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // When visible, non-empty text is present, both buttons are offered with the
                    // delete-or-copy message. For image-only or attachment-only comments, the copy
                    // button is hidden and the plain delete message is used.
                    if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                        d.setHideNegativeButton(false);
                        d.setMessage(activity.getString(R.string.profile_popup_chat_alert_clip_remove));
                    } else {
                        d.setHideNegativeButton(true);
                        d.setMessage(activity.getString(R.string.profile_popup_chat_delete_button));
                    }
                    d.show();
                } else {

                    // Without delete rights the text is copied straight away with a toast and no
                    // dialog. With no visible text, the long press does nothing.
                    if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                        String copiedText = holder.messageText.getText().toString();
                        if (Build.VERSION.SDK_INT < 11) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(copiedText);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copiedText);
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });

        /**
         * 실시간,vod 분기 처리
         */
        holder.viewCountLayout.setVisibility(View.GONE);
        // The attachment card is shown only for type 3 or 4 with a non-empty vodKey, a non-empty
        // vodUid and a vodInfo object. For example, a type 3 item with an empty vodKey falls to
        // the else branch and the card stays hidden.
        if (((item.getType() == 3) || (item.getType() == 4)) && (!TextUtils.isEmpty(item.getVodKey()) && !TextUtils.isEmpty(item.getVodUid()) && item.getVodInfo() != null)) {
            holder.layVod.setVisibility(View.VISIBLE);
            // The attachment card takes the place of the comment image, even if the item also has
            // an image path.
            holder.contentImage.setVisibility(View.GONE);
            final LiveInfo mLiveInfo = item.getVodInfo();

            holder.vodNameText.setText("");
            if (!TextUtils.isEmpty(mLiveInfo.getTitle())) {
                holder.vodNameText.setText(mLiveInfo.getTitle());
            }

            // Type 3 shows the link and play icons. Type 4 shows only the omairIcon view.
            if (item.getType() == 3) {
                holder.vodLinkIcon.setVisibility(View.VISIBLE);
                holder.vodPlayIcon.setVisibility(View.VISIBLE);
                holder.omairIcon.setVisibility(View.GONE);
            } else {
                holder.vodLinkIcon.setVisibility(View.GONE);
                holder.vodPlayIcon.setVisibility(View.GONE);
                holder.omairIcon.setVisibility(View.VISIBLE);
            }
            // The failure text and placeholder are reset before the asynchronous load, because a
            // recycled card may still show them from an earlier failed row.
            holder.failText.setVisibility(View.GONE);
            holder.vodImage.setImageResource(R.drawable.icon_view_popup_logo);

            ImageLoader.getInstance().displayImage(mLiveInfo.getImgPath(), holder.vodImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    // Only failure changes the view. A successful load leaves the placeholder to
                    // be replaced by the loader itself.
                    holder.failText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });


            // For type 4 items with a positive end time, the relative time is replaced by the
            // formatted end message. When a unique viewer count is positive, a "views / unique"
            // line is added. For example, viewCount 120 and uvCount 45 show "120 / 45". Any
            // exception leaves the earlier time text.
            try {
                if (item.getType() == 4) {
                    long end = mLiveInfo.getEndTime();
                    if (end > 0) {
                        holder.timeText.setText(String.format(activity.getString(R.string.profile_popup_chat_live_end), CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), end)));
                        long uv = mLiveInfo.getUvCount();
                        if (uv > 0) {
                            holder.viewCountText.setText(mLiveInfo.getViewCount() + " / " + uv);
                            holder.viewCountLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {

            }

            // The tap handler fetches fresh data once, instead of trusting the vodInfo copied onto
            // the comment, before it opens a player.
            holder.layContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getType() == 3) {
                        // Type 3 data is read from vodHistory2/<vodUid>/<vodKey>. A single-value
                        // listener removes itself after one delivery.
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(item.getVodUid()).child(item.getVodKey());
                        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A missing snapshot or a null value means the entry no longer
                                // exists, so a type 3 error toast is shown and nothing is
                                // launched.
                                if (dataSnapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (dataSnapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try {
                                    // Converting the map to a JSONObject lets the opt getters
                                    // supply defaults for absent keys: empty string, 0, or NaN for
                                    // optDouble.
                                    JSONObject obj = (JSONObject) CommonUtils.toJSON((HashMap) dataSnapshot.getValue());

                                    LiveInfo info = new LiveInfo();
                                    info.setChatPath(obj.optString("chatPath"));
                                    info.setDuration(obj.optDouble("duration"));
                                    // The start time is taken from vodKey parsed as a number. For
                                    // example, a key of "12345" gives 12345L. A non-numeric key
                                    // throws, the outer catch swallows it, and no player opens.
                                    info.setStartTime(Long.parseLong(item.getVodKey()));
                                    info.setEndTime(obj.optLong("endTime"));
                                    info.setCapturePath(obj.optString("imgPath"));
                                    info.setLat(obj.optDouble("lat"));
                                    info.setLng(obj.optDouble("lng"));
                                    info.setTitle(obj.optString("title"));
                                    info.setVodPath(obj.optString("vodPath"));
                                    info.setVideoWidth(obj.optLong("videoWidth"));
                                    info.setVideoHeight(obj.optLong("videoHeight"));
                                    info.setSignLink(obj.optString("signLink"));
                                    info.setIsPrivate(obj.optInt("isPrivate"));
                                    info.setUvCount(obj.optLong("uvCount"));
                                    info.setLikeCount(obj.optLong("like"));
                                    info.setReportCount(obj.optLong("reportCount"));
                                    info.setVodUvCount(obj.optLong("vodUvCount"));
                                    info.setUid(item.getVodUid());
                                    info.setChattingOff(obj.optInt("chattingOff"));

                                    try {
                                        // getJSONObject throws when the key is absent or not an
                                        // object. The inner catch leaves the background animation
                                        // unset, and the launch continues.
                                        JSONObject background_animation = obj.getJSONObject("background_animation");

                                        if (background_animation != null) {
                                            HashMap<String, String> m = new HashMap<>();
                                            m.put("url", background_animation.getString("url"));
                                            m.put("align", background_animation.getString("align"));

                                            info.setBackground_animation(m);
                                        }
                                    } catch (Exception e) {
                                    }


                                    String url = info.getVodPath();
                                    String title = info.getTitle();
                                    Intent i;
                                    // HLS playlists, meaning paths that end in .m3u8 or have it
                                    // just before a query, open VideoExoViewActivity2. For
                                    // example, "x/a.m3u8?t=1" matches. Everything else opens
                                    // VideoViewActivity. A null vodPath would throw here and be
                                    // swallowed.
                                    if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                        i = new Intent(activity, VideoExoViewActivity2.class);
                                    } else {
                                        i = new Intent(activity, VideoViewActivity.class);
                                    }
                                    i.putExtra("url", url);
                                    i.putExtra("title", title);
                                    i.putExtra("lat", info.getLat());
                                    i.putExtra("lng", info.getLng());
                                    i.putExtra("liveinfo", info);
                                    // Only the type 3 launch marks the intent as a VOD. The type 4
                                    // branch leaves is_vod unset.
                                    i.putExtra("is_vod", true);
                                    i.putExtra("uid", item.getVodUid());
                                    i.putExtra("isProfile", true);
                                    activity.startActivity(i);

                                    ((PlupApplication) activity.getApplication()).generateEvent("event", "click:vod", "mjProfilePopupViewChat");
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });
                    } else if (item.getType() == 4) {
                        // Type 4 data is read from live/<vodKey>. vodUid is used only as the uid
                        // extra.
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(item.getVodKey());
                        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (dataSnapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try {
                                    // The key is set by hand because the parser is given only the
                                    // snapshot.
                                    LiveInfo info = DataSnapshotParser.parseLiveInfo(dataSnapshot);
                                    info.setKey(item.getVodKey());

                                    try {
                                        // Whether the stream has ended is judged from the vodInfo
                                        // stored on the comment, not from the freshly fetched
                                        // data. For example, an endTime of 1000 with a server time
                                        // of 2000 shows the error and stops. An endTime of 0
                                        // counts as still running.
                                        if ((item.getVodInfo().getEndTime() != 0) && (CommonUtils.getServerTimestamp() > item.getVodInfo().getEndTime())) {
                                            Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } catch (Exception e) {
                                    }

                                    // The signed-in user is treated as blocked when its uid is a
                                    // key in the stream's blockUser map. If that map is null, get
                                    // throws, the catch leaves isBlock false, and the stream
                                    // opens.
                                    boolean isBlock = false;
                                    try {
                                        HashMap<String, BlockInfo> blicklist = info.getBlockUser();
                                        BlockInfo d = blicklist.get(CommonUtils.getAuthUid(activity));
                                        if (d != null) {
                                            isBlock = true;
                                        }
                                    } catch (Exception e) {
                                    }

                                    if (isBlock) {
                                        Toast.makeText(activity, activity.getString(R.string.mediaplay_block_user_desc), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Live streams use getUrl rather than getVodPath. A null
                                        // URL throws on the suffix check and is swallowed, so
                                        // nothing opens.
                                        String url = info.getUrl();

                                        String title = info.getTitle();
                                        Intent i;

                                        if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                            i = new Intent(activity, VideoExoViewActivity2.class);
                                        } else {
                                            i = new Intent(activity, VideoViewActivity.class);
                                        }

                                        i.putExtra("url", url);
                                        i.putExtra("title", title);
                                        i.putExtra("lat", info.getLat());
                                        i.putExtra("lng", info.getLng());
                                        i.putExtra("liveinfo", info);
                                        i.putExtra("uid", item.getVodUid());
                                        i.putExtra("isProfile", true);
                                        if (!isBlock) {
                                            activity.startActivity(i);
                                        }

                                        ((PlupApplication) activity.getApplication()).
                                                generateEvent("broadcast", "watch:internal", "mjProfilePopupViewChat:" + MainActivity.mAuthData.getUid());
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });

                    }
                }
            });

        } else {
            // Non-attachment rows hide the card. The comment image keeps the visibility decided
            // earlier in this bind.
            holder.layVod.setVisibility(View.GONE);

            if (holder.contentImage.getVisibility() == View.VISIBLE)
                holder.contentImage.setVisibility(View.VISIBLE);
        }

        // 프로필 이미지
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile. The current display name is passed as an extra, and
                // the shown drawable is put in MainActivity.mSelectImgDrawable so the next screen
                // can use it at once.
                try {
                    ProfileChatInfo mSubscriberInfo = item;
                    Intent i = new Intent(activity, ProfileInfoActivity.class);
                    i.putExtra("uid", mSubscriberInfo.getUid());

                    if (holder != null) {
                        ImageView iv_img = holder.profileImage;
                        TextView tv_name = holder.nameText;

                        if (tv_name != null) {
                            i.putExtra("displayName", tv_name.getText().toString());
                        }
                        if (iv_img != null) {
                            MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                        }
                    }

                    // When the list sits inside a profile screen, that screen is closed first, so
                    // profiles replace each other rather than stacking.
                    // overridePendingTransition(0, 0) turns off the switch animation.
                    if (activity instanceof ProfileInfoActivity) {
                        ((ProfileInfoActivity) activity).onBackPressed();
                        activity.finish();
                    } else if (activity instanceof ProfileInfoChatingActivity) {
                        ((ProfileInfoChatingActivity) activity).onBackPressed();
                        activity.finish();
                    }

                    activity.startActivity(i);
                    activity.overridePendingTransition(0, 0);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Binds a comment by someone other than the signed-in user. It differs from the right-row
     * binder in three ways: the profile image is forced visible, tapping the name hands that user
     * to the activity, and the delete has no completion callback, so addCommentPoint is not
     * called.
     */
    public void onBindViewHolders(final LeftCommentHolder holder, final int position) {

        final ProfileChatInfo item = items.get(position);

        holder.nameText.setTextColor(Color.parseColor("#b4b4b4"));

        holder.messageText.setText("");
        holder.messageText.setVisibility(View.GONE);

        holder.messageText.setTextColor(Color.parseColor("#5d5d5d"));

        // First-row bottom padding works as in the right-row binder, giving 5 dp between rows.
        int dp = CommonUtils.getDpToPix(activity, 5.0);
        if (position == 0)
            holder.layRoot.setPadding(dp, dp, dp, dp);
        else
            holder.layRoot.setPadding(dp, dp, dp, 0);

        holder.profileImage.setVisibility(View.VISIBLE);

        // Names are highlighted when the author matches the uid set through setUid.
        if (!TextUtils.isEmpty(item.getUid()) && item.getUid().equals(uid)) {
            holder.nameText.setTextColor(Color.parseColor("#ee145b"));
        }

        if (!TextUtils.isEmpty(item.getMessage())) {
            holder.messageText.setText(item.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);
            if (item.getType() == 6) {
                holder.messageText.setTextColor(Color.parseColor("#ee145b"));
            }
        }

        // Tapping the name of someone other than the signed-in user passes their uid and trimmed
        // display name to setTwodepthUid, but only when the host is a FeedCommentActivity. The uid
        // is read at tap time, so comment items need a non-null uid.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.getUid().equals(CommonUtils.getAuthUid(activity))) {
                    if (activity instanceof FeedCommentActivity) {
                        ((FeedCommentActivity) activity).setTwodepthUid(item.getUid(), holder.nameText.getText().toString().trim());
                    }
                }
            }
        });
        // Cleared so a recycled row does not keep an earlier attachment's tap handler.
        holder.layContent.setOnClickListener(null);

        if (item.getImgPath() != null && !"".equals(item.getImgPath().trim())) {
            ImageLoader.getInstance().displayImage(item.getImgPath(), holder.contentImage, imageOptions);
            holder.contentImage.setVisibility(View.VISIBLE);
        } else {
            holder.contentImage.setVisibility(View.GONE);
        }

        // Profile reuse works as in the right-row binder: the reload is skipped when the tagged
        // task already targets this author.
        ProfileViewBinder profileget = null;
        try {
            profileget = ((ProfileViewBinder) holder.nameText.getTag());
        } catch (Exception e) {
        }
        if (profileget == null || profileget.getUid() == null || !profileget.getUid().equals(item.getUid())) {
            if (profileget != null) {
                profileget.setExit(true);
            }
            ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
            if (info != null) {
                CommonUtils.setProfileInfoFromDB(activity, info, holder.nameText, holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
                holder.nameText.setText("");
            }

            if (!TextUtils.isEmpty(item.getUid())) {
                ProfileViewBinder task = new ProfileViewBinder(activity, item.getUid(), holder.profileImage, holder.nameText);

                task.executeOnExecutor(item.getUid());
                holder.nameText.setTag(task);
            }

        }

        // Negative timestamps leave the previous text in place.
        if (item.getTimeStamp() >= 0) {
            holder.timeText.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()));
        }

        holder.layRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Delete rights match the right-row binder: a non-empty key, plus authorship or an
                // owning uid equal to the signed-in uid.
                if (!TextUtils.isEmpty(item.getKey()) && ((item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) || uid.equals(CommonUtils.getAuthUid(activity)))) {
                    ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(activity);
                    d.setTitle(R.string.dialog_info);
                    d.setPositiveButton(activity.getString(R.string.profile_popup_chat_alert_remove), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Firebase fd2 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("feed_comment").child(feedKey).child(item.getKey());
                                // Removal has no completion listener here, so the comment point is
                                // not adjusted after the server delete.
                                fd2.removeValue();
                            } catch (Exception e) {
                            }

                            if (item.getType() == 2 && uid.equals(CommonUtils.getAuthUid(activity))) {
                            }
                            // The list is updated locally and the fragment's count is lowered
                            // without waiting for Firebase.
                            try {
                                items.remove(item);
                                notifyDataSetChanged();
                                if (fragment instanceof FeedCommentFragment) {
                                    ((FeedCommentFragment) fragment).removeCommentCount();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    d.setNegativeButton(activity.getString(R.string.profile_popup_chat_alert_clip_copy), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String copiedText = holder.messageText.getText().toString();
                            if (Build.VERSION.SDK_INT < 11) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(copiedText);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copiedText);
                                clipboard.setPrimaryClip(clip);
                            }
                            Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The copy button is offered only when visible text is present.
                    if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                        d.setHideNegativeButton(false);
                        d.setMessage(activity.getString(R.string.profile_popup_chat_alert_clip_remove));
                    } else {
                        d.setHideNegativeButton(true);
                        d.setMessage(activity.getString(R.string.profile_popup_chat_delete_button));
                    }
                    d.show();
                } else {

                    // Users without delete rights get a direct copy and a toast, with no dialog.
                    if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                        String copiedText = holder.messageText.getText().toString();
                        if (Build.VERSION.SDK_INT < 11) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(copiedText);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copiedText);
                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        /**
         * 실시간,vod 분기 처리
         */
        holder.viewCountLayout.setVisibility(View.GONE);
        // Same attachment rules as in the right-row binder: type 3 or 4 plus a non-empty vodKey, a
        // non-empty vodUid and a vodInfo object.
        if (((item.getType() == 3) || (item.getType() == 4)) && (!TextUtils.isEmpty(item.getVodKey()) && !TextUtils.isEmpty(item.getVodUid()) && item.getVodInfo() != null)) {
            holder.layVod.setVisibility(View.VISIBLE);
            holder.contentImage.setVisibility(View.GONE);
            final LiveInfo mLiveInfo = item.getVodInfo();

            holder.vodNameText.setText("");
            if (!TextUtils.isEmpty(mLiveInfo.getTitle())) {
                holder.vodNameText.setText(mLiveInfo.getTitle());
            }

            if (item.getType() == 3) {
                holder.vodLinkIcon.setVisibility(View.VISIBLE);
                holder.vodPlayIcon.setVisibility(View.VISIBLE);
                holder.omairIcon.setVisibility(View.GONE);
            } else {
                holder.vodLinkIcon.setVisibility(View.GONE);
                holder.vodPlayIcon.setVisibility(View.GONE);
                holder.omairIcon.setVisibility(View.VISIBLE);
            }
            // Placeholder and failure text are reset before the asynchronous load.
            holder.failText.setVisibility(View.GONE);
            holder.vodImage.setImageResource(R.drawable.icon_view_popup_logo);

            ImageLoader.getInstance().displayImage(mLiveInfo.getImgPath(), holder.vodImage, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    holder.failText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });

            // Type 4 end time and "views / unique" counts, with the same rules as in the right-row
            // binder.
            try {
                if (item.getType() == 4) {
                    long end = mLiveInfo.getEndTime();
                    if (end > 0) {
                        holder.timeText.setText(String.format(activity.getString(R.string.profile_popup_chat_live_end), CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), end)));
                        long uv = mLiveInfo.getUvCount();
                        if (uv > 0) {
                            holder.viewCountText.setText(mLiveInfo.getViewCount() + " / " + uv);
                            holder.viewCountLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // Fresh data is fetched once from vodHistory2 for type 3 and from live for type 4
            // before a player opens.
            holder.layContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getType() == 3) {
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(item.getVodUid()).child(item.getVodKey());
                        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (dataSnapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try {
                                    JSONObject obj = (JSONObject) CommonUtils.toJSON((HashMap) dataSnapshot.getValue());

                                    LiveInfo info = new LiveInfo();
                                    info.setChatPath(obj.optString("chatPath"));
                                    info.setDuration(obj.optDouble("duration"));
                                    // vodKey must be numeric. Otherwise the outer catch swallows
                                    // the error and nothing launches.
                                    info.setStartTime(Long.parseLong(item.getVodKey()));
                                    info.setEndTime(obj.optLong("endTime"));
                                    info.setCapturePath(obj.optString("imgPath"));
                                    info.setLat(obj.optDouble("lat"));
                                    info.setLng(obj.optDouble("lng"));
                                    info.setTitle(obj.optString("title"));
                                    info.setVodPath(obj.optString("vodPath"));
                                    info.setVideoWidth(obj.optLong("videoWidth"));
                                    info.setVideoHeight(obj.optLong("videoHeight"));
                                    info.setSignLink(obj.optString("signLink"));
                                    info.setIsPrivate(obj.optInt("isPrivate"));
                                    info.setUvCount(obj.optLong("uvCount"));
                                    info.setLikeCount(obj.optLong("like"));
                                    info.setReportCount(obj.optLong("reportCount"));
                                    info.setVodUvCount(obj.optLong("vodUvCount"));
                                    info.setUid(item.getVodUid());
                                    info.setChattingOff(obj.optInt("chattingOff"));

                                    try {
                                        JSONObject background_animation = obj.getJSONObject("background_animation");

                                        if (background_animation != null) {
                                            HashMap<String, String> m = new HashMap<>();
                                            m.put("url", background_animation.getString("url"));
                                            m.put("align", background_animation.getString("align"));

                                            info.setBackground_animation(m);
                                        }
                                    } catch (Exception e) {
                                    }


                                    String url = info.getVodPath();
                                    String title = info.getTitle();
                                    Intent i;
                                    // The .m3u8 check picks VideoExoViewActivity2; any other path
                                    // uses VideoViewActivity.
                                    if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                        i = new Intent(activity, VideoExoViewActivity2.class);
                                    } else {
                                        i = new Intent(activity, VideoViewActivity.class);
                                    }
                                    i.putExtra("url", url);
                                    i.putExtra("title", title);
                                    i.putExtra("lat", info.getLat());
                                    i.putExtra("lng", info.getLng());
                                    i.putExtra("liveinfo", info);
                                    i.putExtra("is_vod", true);
                                    i.putExtra("uid", item.getVodUid());
                                    i.putExtra("isProfile", true);
                                    activity.startActivity(i);

                                    ((PlupApplication) activity.getApplication()).generateEvent("event", "click:vod", "mjProfilePopupViewChat");
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });
                    } else if (item.getType() == 4) {
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(item.getVodKey());
                        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                if (dataSnapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try {
                                    LiveInfo info = DataSnapshotParser.parseLiveInfo(dataSnapshot);
                                    info.setKey(item.getVodKey());

                                    try {
                                        // An end time on the stored vodInfo that is earlier than
                                        // server time blocks the launch with the live error toast.
                                        if ((item.getVodInfo().getEndTime() != 0) && (CommonUtils.getServerTimestamp() > item.getVodInfo().getEndTime())) {
                                            Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    } catch (Exception e) {
                                    }
                                    boolean isBlock = false;
                                    try {

                                        HashMap<String, BlockInfo> blicklist = info.getBlockUser();


                                        // A null blockUser map throws here and leaves isBlock
                                        // false.
                                        BlockInfo d = blicklist.get(CommonUtils.getAuthUid(activity));
                                        if (d != null) {
                                            isBlock = true;
                                        }
                                    } catch (Exception e) {
                                    }


                                    if (isBlock) {
                                        Toast.makeText(activity, activity.getString(R.string.mediaplay_block_user_desc), Toast.LENGTH_SHORT).show();
                                    } else {
                                        String url = info.getUrl();

                                        String title = info.getTitle();

                                        Intent i;

                                        if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                            i = new Intent(activity, VideoExoViewActivity2.class);
                                        } else {
                                            i = new Intent(activity, VideoViewActivity.class);
                                        }

                                        i.putExtra("url", url);
                                        i.putExtra("title", title);
                                        i.putExtra("lat", info.getLat());
                                        i.putExtra("lng", info.getLng());
                                        i.putExtra("liveinfo", info);
                                        i.putExtra("uid", item.getVodUid());
                                        i.putExtra("isProfile", true);
                                        if (!isBlock) {
                                            activity.startActivity(i);
                                        }

                                        ((PlupApplication) activity.getApplication()).
                                                generateEvent("broadcast", "watch:internal", "mjProfilePopupViewChat:" + MainActivity.mAuthData.getUid());
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });

                    }
                }
            });

        } else {
            // Non-attachment rows hide the card and keep the comment image's earlier visibility.
            holder.layVod.setVisibility(View.GONE);

            if (holder.contentImage.getVisibility() == View.VISIBLE)
                holder.contentImage.setVisibility(View.VISIBLE);
        }

        // 프로필 이미지
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same profile navigation as in the right-row binder, including closing a profile
                // host first so screens do not stack.
                try {
                    ProfileChatInfo mSubscriberInfo = item;
                    Intent i = new Intent(activity, ProfileInfoActivity.class);
                    i.putExtra("uid", mSubscriberInfo.getUid());

                    if (holder != null) {
                        ImageView iv_img = holder.profileImage;
                        TextView tv_name = holder.nameText;

                        if (tv_name != null) {
                            i.putExtra("displayName", tv_name.getText().toString());
                        }
                        if (iv_img != null) {
                            MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                        }
                    }

                    if (activity instanceof ProfileInfoActivity) {
                        ((ProfileInfoActivity) activity).onBackPressed();
                        activity.finish();
                    } else if (activity instanceof ProfileInfoChatingActivity) {
                        ((ProfileInfoChatingActivity) activity).onBackPressed();
                        activity.finish();
                    }

                    activity.startActivity(i);
                    activity.overridePendingTransition(0, 0);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the load-more row in one of three states, taken from getIsFeed: 1 shows the more icon,
     * 2 shows the spinner, and any other value hides the whole row. moreView is not touched in the
     * hidden state.
     */
    public void onBindViewHolders(final MoreHolder holder, final int position) {
        final ProfileChatInfo item = items.get(position);


        if (item.getIsFeed() == 1) {
            holder.rootView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.moreView.setVisibility(View.VISIBLE);
        } else if (item.getIsFeed() == 2) {
            holder.rootView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.moreView.setVisibility(View.GONE);
        } else {
            holder.rootView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        // Taps call setMore in every state, including while the spinner is showing. Repeat
        // requests are left for the fragment to handle.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof FeedCommentFragment) {
                    ((FeedCommentFragment) fragment).setMore();
                }
            }
        });
    }

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Star taps made since the last flush. Reset to 0 only after a successful addStarPoint call.
     */
    private long starPoints = 0L;
    /**
     * Runs 700 ms after the latest tap. The guards match getStarPoint, so with an empty uid or a
     * fragment of another type the count is kept rather than sent.
     */
    private Runnable starPointRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null && fragment != null && !TextUtils.isEmpty(uid) && fragment instanceof FeedCommentFragment) {
                ((FeedCommentFragment) fragment).addStarPoint(uid, starPoints);
                starPoints = 0L;
            }
        }
    };

    /**
     * Binds the post header: author, image or animated GIF, description, relative date, star and
     * comment counts, plus taps on the options button and the image.
     */
    public void onBindViewHolders(final DetailHolder holder, final int position) {

        final ProfileChatInfo item = items.get(position);

        // Both image views are hidden first, then exactly one is shown, depending on whether the
        // path ends in .gif.
        holder.gifImage.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);

        // Computed once per bind and captured by the options menu. Detail items need a non-null
        // uid.
        final boolean isMe = item.getUid().equals(CommonUtils.getAuthUid(activity));

        ProfileViewBinder profileget = null;
        try {
            profileget = ((ProfileViewBinder) holder.nickText.getTag());
        } catch (Exception e) {
        }
        // The author profile uses the same tag-based reuse as the comment rows, here keyed on
        // nickText.
        if (profileget == null || profileget.getUid() == null || !profileget.getUid().equals(item.getUid())) {
            if (profileget != null) {
                profileget.setExit(true);
            }
            ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
            if (info != null) {
                CommonUtils.setProfileInfoFromDB(activity, info, holder.nickText, holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
                holder.nickText.setText("");
            }

            if (!TextUtils.isEmpty(item.getUid())) {
                ProfileViewBinder task = new ProfileViewBinder(activity, item.getUid(), holder.profileImage, holder.nickText);

                task.executeOnExecutor(item.getUid());
                holder.nickText.setTag(task);
            }
        }

        // Opens the author's profile as single-top, passing the cached image path when the
        // database has one. It then asks the fragment to finish the feed view. Nothing happens
        // when isProfileInfo is true or the uid is empty.
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isProfileInfo) {
                    if (!TextUtils.isEmpty(item.getUid())) {
                        Intent i1 = new Intent(activity, ProfileInfoActivity.class);
                        i1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i1.putExtra("uid", item.getUid());
                        ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
                        if (profileinfo != null) {
                            i1.putExtra("profileImgPath", profileinfo.getImgPath());
                        }
                        activity.startActivity(i1);
                        ((PlupApplication) activity.getApplication()).generateEvent("event", "click:profile", "mainFeed");
                        if (fragment != null && fragment instanceof FeedCommentFragment) {
                            ((FeedCommentFragment) fragment).setFinishFeed();
                        }
                    }
                }
            }
        });

        // A fresh map per bind, filled in asynchronously with the decoded width under "w" and
        // height under "h". If the options button is tapped before the image finishes loading, the
        // menu gets an empty map.
        final HashMap<String, Object> mImageWH = new HashMap<>();


        // The .gif test is case-sensitive, so ".GIF" and paths with a query after the extension go
        // to the static loader. An empty or null path also goes to the static loader.
        if (!TextUtils.isEmpty(item.getImgPath()) && item.getImgPath().endsWith(".gif")) {
            holder.gifImage.setVisibility(View.VISIBLE);

            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(item.getImgPath()))
                    .build();

            // Fresco plays the animation automatically. Only the final image callback is used, to
            // record its size.
            DraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(request)
                            .setAutoPlayAnimations(true)
                            .setControllerListener(new ControllerListener<ImageInfo>() {
                                @Override
                                public void onSubmit(String id, Object callerContext) {
                                }

                                @Override
                                public void onFinalImageSet(
                                        String id,
                                        ImageInfo imageInfo,
                                        Animatable animatable) {
                                    // Records the decoded GIF frame size for the options menu.
                                    mImageWH.put("w", imageInfo.getWidth());
                                    mImageWH.put("h", imageInfo.getHeight());
                                }

                                @Override
                                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                }

                                @Override
                                public void onIntermediateImageFailed(String id, Throwable throwable) {
                                }

                                @Override
                                public void onFailure(String id, Throwable throwable) {
                                }

                                @Override
                                public void onRelease(String id) {
                                }
                            })
                            .build();

            holder.gifImage.setController(controller);
        } else {
            holder.image.setVisibility(View.VISIBLE);

            // Static images use Universal Image Loader with the shared options. Only a completed
            // load records a size.
            ImageLoader.getInstance().displayImage(item.getImgPath(), holder.image, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Records the decoded bitmap size. Because the options use RGB_565, any
                    // downsampling by the loader is reflected in these numbers.
                    mImageWH.put("w", bitmap.getWidth());
                    mImageWH.put("h", bitmap.getHeight());
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
        holder.descText.setText(item.getMessage());
        // Unlike comment rows, there is no check for a negative timestamp here; it is formatted as
        // given.
        holder.dateText.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()));

        // The menu receives the size map as it is at tap time, plus isMe. The two fixed flags are
        // passed through unchanged.
        holder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment instanceof FeedCommentFragment) {
                    ((FeedCommentFragment) fragment).initDroppyMenu(holder.optionButton, mImageWH, true, false, isMe);
                }
            }
        });

        // Each qualifying tap adds one star, plays the fragment's star animation sized to the
        // image height, and restarts the 700 ms timer. A burst is therefore sent as one total. For
        // example, five taps 200 ms apart lead to a single addStarPoint(uid, 5) about 700 ms after
        // the last tap.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(uid) && !uid.equals(CommonUtils.getAuthUid(activity))) {
                    starPoints++;
                    if (fragment != null && fragment instanceof FeedCommentFragment) {
                        ((FeedCommentFragment) fragment).clickStar(holder.image.getHeight());
                    }
                    handler.removeCallbacks(starPointRunnable);
                    handler.postDelayed(starPointRunnable, 700L);
                }
            }
        });

        // GIF taps count stars the same way, with the animation sized to the GIF view.
        holder.gifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(uid) && !uid.equals(CommonUtils.getAuthUid(activity))) {
                    starPoints++;
                    if (fragment != null && fragment instanceof FeedCommentFragment) {
                        ((FeedCommentFragment) fragment).clickStar(holder.gifImage.getHeight());
                    }
                    handler.removeCallbacks(starPointRunnable);
                    handler.postDelayed(starPointRunnable, 700L);
                }
            }
        });

        // A positive count is shown as a number. Otherwise a random phrase is picked from the
        // string array. If the array is missing, or empty so that nextInt(0) throws, the catch
        // leaves str null and the single fallback string is used.
        if (item.getStar_count() > 0) {
            holder.starCountText.setText(item.getStar_count() + "");
        } else {
            String str = null;
            try {
                String[] array = activity.getResources().getStringArray(R.array.feed_star_count_no_array);
                Random r = new Random();
                str = array[r.nextInt(array.length)];
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(str)) {
                str = activity.getString(R.string.feed_star_count_no);
            }
            holder.starCountText.setText(str);
        }

        // A zero or negative comment count shows the placeholder string instead of a number.
        if (item.getComment_count() > 0) {
            holder.commentCountText.setText(item.getComment_count() + "");
        } else {
            holder.commentCountText.setText(R.string.feed_comment_count_no);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so an adapter built with the one-argument constructor shows
        // no rows.
        return (null != items ? items.size() : 0);
    }

    /**
     * View references for a left comment row, looked up once by id. The ids match
     * RightCommentHolder, which lets both binders treat the two layouts the same way.
     */
    class LeftCommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout layRoot;
        LinearLayout layContent;
        RelativeLayout layVod;
        ImageView profileImage;
        TextView nameText;
        FamTalkImageView contentImage;
        TextView messageText;
        TextView timeText;
        ImageView vodImage;
        TextView vodNameText;
        ImageView vodLinkIcon, omairIcon;
        ImageView vodPlayIcon;
        TextView viewCountText;
        LinearLayout viewCountLayout;
        TextView failText;

        public LeftCommentHolder(View v, int viewType) {
            super(v);
            layRoot = (LinearLayout) v.findViewById(R.id.lay_root);
            layContent = (LinearLayout) v.findViewById(R.id.layout_content);
            layVod = (RelativeLayout) v.findViewById(R.id.lay_vod);
            profileImage = (ImageView) v.findViewById(R.id.iv_img);
            nameText = (TextView) v.findViewById(R.id.tv_name);
            contentImage = (FamTalkImageView) v.findViewById(R.id.iv_image);
            messageText = (TextView) v.findViewById(R.id.tv_message);
            timeText = (TextView) v.findViewById(R.id.tv_time);
            vodImage = (ImageView) v.findViewById(R.id.iv_vodimage);
            vodNameText = (TextView) v.findViewById(R.id.tv_vodname);
            vodLinkIcon = (ImageView) v.findViewById(R.id.iv_vodlink);
            omairIcon = (ImageView) v.findViewById(R.id.iv_omair);
            vodPlayIcon = (ImageView) v.findViewById(R.id.iv_vodplay);
            viewCountText = (TextView) v.findViewById(R.id.tv_view_count);
            viewCountLayout = (LinearLayout) v.findViewById(R.id.lay_view_count);
            failText = (TextView) v.findViewById(R.id.tv_fail);
        }

        /**
         * Passes the tapped view and the holder's position to the registered listener, and does
         * nothing when none is set.
         */
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getPosition());
            }
        }
    }

    /**
     * View references for a right comment row. The ids are the same as for the left row, read from
     * the right-row layout.
     */
    class RightCommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout layRoot;
        LinearLayout layContent;
        RelativeLayout layVod;
        ImageView profileImage;
        TextView nameText;
        FamTalkImageView contentImage;
        TextView messageText;
        TextView timeText;
        ImageView vodImage;
        TextView vodNameText;
        ImageView vodLinkIcon, omairIcon;
        ImageView vodPlayIcon;
        TextView viewCountText;
        LinearLayout viewCountLayout;
        TextView failText;

        public RightCommentHolder(View v, int viewType) {
            super(v);
            layRoot = (LinearLayout) v.findViewById(R.id.lay_root);
            layContent = (LinearLayout) v.findViewById(R.id.layout_content);
            layVod = (RelativeLayout) v.findViewById(R.id.lay_vod);
            profileImage = (ImageView) v.findViewById(R.id.iv_img);
            nameText = (TextView) v.findViewById(R.id.tv_name);
            contentImage = (FamTalkImageView) v.findViewById(R.id.iv_image);
            messageText = (TextView) v.findViewById(R.id.tv_message);
            timeText = (TextView) v.findViewById(R.id.tv_time);
            vodImage = (ImageView) v.findViewById(R.id.iv_vodimage);
            vodNameText = (TextView) v.findViewById(R.id.tv_vodname);
            vodLinkIcon = (ImageView) v.findViewById(R.id.iv_vodlink);
            omairIcon = (ImageView) v.findViewById(R.id.iv_omair);
            vodPlayIcon = (ImageView) v.findViewById(R.id.iv_vodplay);
            viewCountText = (TextView) v.findViewById(R.id.tv_view_count);
            viewCountLayout = (LinearLayout) v.findViewById(R.id.lay_view_count);
            failText = (TextView) v.findViewById(R.id.tv_fail);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getPosition());
            }
        }
    }


    /**
     * View references for the post header. Both an ImageView and a SimpleDraweeView are kept so
     * static images and animated GIFs can share one row.
     */
    class DetailHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        ImageView image;
        TextView nickText;
        TextView dateText;
        TextView descText;
        View optionButton;
        TextView starCountText;
        TextView commentCountText;

        SimpleDraweeView gifImage;

        public DetailHolder(View v, int viewType) {
            super(v);
            profileImage = (ImageView) v.findViewById(R.id.iv_profile);
            image = (ImageView) v.findViewById(R.id.iv_img);
            nickText = (TextView) v.findViewById(R.id.tv_nick);
            dateText = (TextView) v.findViewById(R.id.tv_date);
            descText = (TextView) v.findViewById(R.id.tv_desc);
            optionButton = v.findViewById(R.id.btn_option);
            starCountText = (TextView) v.findViewById(R.id.tv_count_star);
            commentCountText = (TextView) v.findViewById(R.id.tv_count_comment);

            gifImage = (SimpleDraweeView) v.findViewById(R.id.iv_img_gif);

            // Publishes this row's star count view to the adapter, replacing the view stored by
            // any detail holder created earlier.
            starCountingView = starCountText;
        }
    }

    /**
     * View references for the load-more row: the clickable root, the more icon and the loading
     * spinner.
     */
    class MoreHolder extends RecyclerView.ViewHolder {
        View rootView;
        View moreView;
        ProgressBar progressBar;

        public MoreHolder(View v, int viewType) {
            super(v);
            rootView = v.findViewById(R.id.layout_root);
            moreView = v.findViewById(R.id.iv_more);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar_loading);
        }
    }


    /**
     * Registers the listener that the comment holders' onClick forwards to. Passing null turns
     * forwarding off.
     */
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {

        this.itemClickListener = itemClickListener;
    }

    //OnItemClickListener
    public interface OnItemClickListener {
        /**
         * Receives the tapped view and its adapter position.
         */
        void onItemClick(View view, int position);
    }

}
