/*
 * Shows a profile's chat thread as a RecyclerView list of ProfileChatInfo entries, and wires each
 * row's taps and long presses to image viewing, video playback, profile navigation, text copying
 * and deletion. getItemViewType sorts entries into the signed-in user's messages, other users'
 * messages and blank placeholders. onCreateViewHolder inflates a matching row, and
 * onBindViewHolder passes it to an onBindViewHolders overload. Deletions remove the remote
 * database node and the entry from the shared items list, then redraw every row. Feed-style rows
 * go through FeedViewHolder, bindFeedItem and the menu helpers showItemMenu, reportItem and
 * confirmDeleteItem. The owner id from setUid builds the deletion paths.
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
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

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
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.FeedWriteActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.ProfileInfoChatingActivity;
import tv.pandora.plup.ui.ReportSingoActivity;
import tv.pandora.plup.ui.ShowImageActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;

/**
 * Holds per-screen state that every binder reads: the shared items list, the hosting activity, the
 * profile owner id and the image options. The chat binders attach fresh click and long-click
 * listeners on each bind, each capturing the bound item and holder. That way a recycled row's
 * listeners act on the entry it currently shows.
 */
public class ProfileChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object the three-argument constructor received, not a copy, so
     * deletions made here through items.remove also change the caller's list. Positions handed to
     * the binders index straight into it. Entries may be null, and getItemViewType maps a null
     * entry to the blank placeholder type.
     */
    List<ProfileChatInfo> items;
    /**
     * Set through SetOnItemClickListener and read by each holder's onClick, which passes the view
     * and getPosition(). While it is null, those onClick calls do nothing.
     */
    OnItemClickListener itemClickListener;
    /**
     * The hosting activity. It supplies resources, the profile database, dialogs, the clipboard
     * and every startActivity call. The avatar-tap handlers also finish it when it is one of the
     * two profile screens.
     */
    Activity activity;

    private Fragment fragment;
    /**
     * Universal Image Loader display settings shared by every displayImage call here. Only the
     * three-argument constructor builds them, so with the one-argument constructor they stay null.
     */
    private DisplayImageOptions imageOptions;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Pixel cap for feed images in bindFeedItem. It stays -1 until the three-argument constructor
     * derives it from the screen height.
     */
    private int maxImageHeight = -1;

    /**
     * Row kinds. getItemViewType produces viewTypeMine, viewTypeOther and viewTypeEmpty, which
     * onCreateViewHolder turns into layouts and holder classes. viewTypeFeedWrite and viewTypeFeed
     * choose which views FeedViewHolder's constructor looks up.
     */
    private final int viewTypeNone = 0;
    private final int viewTypeFeedWrite = 1;
    private final int viewTypeFeed = 2;
    private final int viewTypeOther = 3;
    private final int viewTypeMine = 4;
    private final int viewTypeEmpty = 99;

    /**
     * Placeholder text for the feed-write field. FeedViewHolder copies it when the holder is
     * constructed, so it has to be set before rows are created; holders built earlier keep their
     * old text.
     */
    private String hintText;

    /**
     * Leaves items, imageOptions and maxImageHeight unset. With items null, getItemCount reports
     * 0, so no binder runs.
     */
    public ProfileChatAdapter(Activity context) {
        activity = context;
    }

    public ProfileChatAdapter(Activity context, List<ProfileChatInfo> versionModels, Fragment fragment) {

        // Images are cached in memory and on disk and honour EXIF orientation. They decode as
        // RGB_565, two bytes per pixel instead of four, and show img_list_channel_d on failure.
        // They fade in over 500 ms when loaded from network or disk, but not when they come from
        // the memory cache.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnFail(R.drawable.img_list_channel_d)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();

        activity = context;
        items = versionModels;

        this.fragment = fragment;

        // Integer division runs before the multiply, so the result is three fifths of the screen
        // height, rounded down at the fifth. A 1920 px screen gives 1920 / 5 = 384, times 3 =
        // 1152. A 1001 px screen gives 200 * 3 = 600.
        maxImageHeight = CommonUtils.getScreenHeight(activity) / 5 * 3;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    /**
     * Id of the profile whose chat is shown. It names the database node in the chat and feed
     * deletion paths and marks the owner's name in the highlight colour. It also lets the owner
     * delete any entry, so setUid must run before rows are bound or deleted.
     */
    String uid = "";

    public void setUid(String uid) {
        this.uid = uid;
    }

    boolean meBlock = false;

    public void setMeBlock(boolean blcok) {
        this.meBlock = blcok;
    }

    /**
     * Returns a MyChatViewHolder on the right-side row layout for viewTypeMine and an
     * EmptyViewHolder on that same right-side layout for viewTypeEmpty. Every other value gets an
     * OtherChatViewHolder on the left-side layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == viewTypeMine) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_info_chating_right_row, viewGroup, false);
            holder = new MyChatViewHolder(v, viewType);
        } else if (viewType == viewTypeEmpty) {
            // The placeholder reuses the right-side row only to have a lay_root to collapse;
            // onBindViewHolders(EmptyViewHolder) shrinks and hides it.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_info_chating_right_row, viewGroup, false);
            holder = new EmptyViewHolder(v, viewType);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_info_chating_left_row, viewGroup, false);
            holder = new OtherChatViewHolder(v, viewType);
        }
        return holder;
    }

    /**
     * Decides the row kind from the entry's author. A null entry, or one with an empty uid,
     * becomes viewTypeEmpty. A uid equal to the signed-in id from CommonUtils.getAuthUid becomes
     * viewTypeMine, and anything else is viewTypeOther. Example: with signed-in id u1, entries
     * [u1, null, u2] give 4, 99, 3.
     */
    @Override
    public int getItemViewType(int position) {
        ProfileChatInfo i = items.get(position);
        int viewType;

        if (i == null || TextUtils.isEmpty(i.getUid())) {
            viewType = viewTypeEmpty;
        } else if (i != null && !TextUtils.isEmpty(i.getUid()) && i.getUid().equals(CommonUtils.getAuthUid(activity))) {
            viewType = viewTypeMine;
        } else {
            viewType = viewTypeOther;
        }

        return viewType;
    }

    /**
     * Dispatches on the holder's class to the matching onBindViewHolders overload; a holder of any
     * other class is left as created.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        if (holder instanceof MyChatViewHolder) {
            onBindViewHolders((MyChatViewHolder) holder, i);
        } else if (holder instanceof OtherChatViewHolder) {
            onBindViewHolders((OtherChatViewHolder) holder, i);
        } else if (holder instanceof EmptyViewHolder) {
            onBindViewHolders((EmptyViewHolder) holder, i);
        }
    }

    /**
     * Collapses the blank entry: the root height is set to getDpToPix(activity, 1) and the
     * visibility to GONE. The row keeps its adapter position, so positions still match items,
     * while taking no room on screen.
     */
    public void onBindViewHolders(EmptyViewHolder holder, int position) {
        ViewGroup.LayoutParams p = holder.rootLayout.getLayoutParams();
        p.height = CommonUtils.getDpToPix(activity, 1);
        holder.rootLayout.setLayoutParams(p);

        holder.rootLayout.setVisibility(View.GONE);
    }

    /**
     * Fills a row for a message written by the signed-in user. It first resets text, colours and
     * backgrounds that some entries change, because RecyclerView hands the same holder to
     * different positions. It then sets the message, the attached image, the author name and
     * avatar, the relative time and, for types 3 and 4, a video card. Last, it wires image tap,
     * long press and avatar tap.
     */
    public void onBindViewHolders(MyChatViewHolder holder, int position) {

        final ProfileChatInfo item = items.get(position);

        // The reset runs before the entry's own values are applied, so a type 6 colour or an old
        // message from a previous entry cannot leak into this one.
        holder.messageText.setText("");
        holder.messageText.setVisibility(View.GONE);
        holder.messageText.setBackgroundResource(R.drawable.chat_profile_chatting_bg02);
        holder.messageText.setTextColor(Color.parseColor("#ffffff"));
        holder.nameText.setTextColor(Color.parseColor("#939393"));

        int defPadding = CommonUtils.getDpToPix(activity, 5);
        // The first position gets padding on all four sides. Later rows drop the bottom padding,
        // so stacked rows are separated by the top padding alone. With 5 dp, row 0 has 5 dp below
        // it and row 1 has 0.
        if (position == 0) {
            holder.rootLayout.setPadding(defPadding, defPadding, defPadding, defPadding);
        } else {
            holder.rootLayout.setPadding(defPadding, defPadding, defPadding, 0);
        }

        // Shows the name in the highlight colour when the entry's author is the profile owner set
        // through setUid; otherwise the reset colour above stays.
        if (!TextUtils.isEmpty(item.getUid()) && item.getUid().equals(uid)) {
            holder.nameText.setTextColor(Color.parseColor("#ee145b"));
        }

        // The message bubble is shown only for non-empty text. Type 6 entries switch to the
        // highlight text colour and the chat_profile_chatting_bg04 background.
        if (!TextUtils.isEmpty(item.getMessage())) {
            holder.messageText.setText(item.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);

            if (item.getType() == 6) {
                holder.messageText.setTextColor(Color.parseColor("#ee145b"));
                holder.messageText.setBackgroundResource(R.drawable.chat_profile_chatting_bg04);
            }
        }

        // Clears any tap handler left from the entry this recycled holder showed before. It is set
        // again below only when this entry has an image or a video card.
        holder.contentLayout.setOnClickListener(null);

        // A path made only of spaces counts as no image, because it is trimmed before the
        // comparison with the empty string.
        if (item.getImgPath() != null && !"".equals(item.getImgPath().trim())) {
            ImageLoader.getInstance().displayImage(item.getImgPath(), holder.contentImage, imageOptions);
            holder.contentImage.setVisibility(View.VISIBLE);

            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Paths ending in .webp or .gif do not open the viewer; every other image
                        // opens ShowImageActivity with the thread's images.
                        if (item.getImgPath().endsWith(".webp") || item.getImgPath().endsWith(".gif")) {

                        } else {

                            Intent ii = new Intent(activity, ShowImageActivity.class);

                            int count = 0;

                            // Builds the viewer's list from every non-null entry whose image path
                            // is non-empty and ends in neither .webp nor .gif. The index extra is
                            // the tapped image's position in that filtered list. Example: entries
                            // [A.jpg, text only, B.gif, C.jpg] with C tapped give ImageList
                            // [A.jpg, C.jpg] and index 1. An exception on one entry skips it and
                            // the loop goes on.
                            ArrayList<String> mlist = new ArrayList<>();
                            for (ProfileChatInfo mm : items) {
                                try {
                                    if (mm == null) {

                                    } else {
                                        if (!TextUtils.isEmpty(mm.getImgPath()) && !mm.getImgPath().endsWith(".webp") && !mm.getImgPath().endsWith(".gif")) {
                                            mlist.add(mm.getImgPath());

                                            // Matching on both path and key tells apart two
                                            // entries that carry the same image URL.
                                            if (mm.getImgPath().equals(item.getImgPath()) && mm.getKey().equals(item.getKey())) {
                                                ii.putExtra("index", count);
                                            }

                                            count++;
                                        }
                                    }
                                } catch (Exception ee) {

                                }
                            }

                            ii.putExtra("ImageList", mlist);
                            // The analytics event is sent after startActivity, inside the same
                            // try, so a failure there cannot stop the viewer from opening.
                            activity.startActivity(ii);

                            ((PlupApplication) activity.getApplication()).generateEvent("event", "click:viewImage", "mjProfilePopupViewChat");

                        }
                    } catch (Exception yy) {
                    }
                }
            });
        } else {
            holder.contentImage.setVisibility(View.GONE);
        }

        // The name view's tag holds the ProfileViewBinder last started for this row. A failed cast
        // leaves profileget null, which forces a reload.
        ProfileViewBinder profileget = null;
        try {
            profileget = (ProfileViewBinder) holder.nameText.getTag();
        } catch (Exception e) {

        }
        // A fresh profile load runs only when no binder is tagged or the tagged one is for another
        // uid. When the recycled row already shows this author, the name and avatar are kept and
        // no new lookup is made.
        if (profileget == null || profileget.getUid() == null || !profileget.getUid().equals(item.getUid())) {

            if (profileget != null) {
                // Marks the previous binder with setExit(true) before it is replaced, since it was
                // started for a different author.
                profileget.setExit(true);
            }

            // Shows the stored profile from DBManager straight away if there is one, or else the
            // default avatar and an empty name. It then starts a ProfileViewBinder for the
            // author's uid through executeOnExecutor and tags it on nameText for the reuse check
            // above.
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

        // The relative time comes from getTimeBefore, comparing the server timestamp with the
        // entry's timestamp. A negative timestamp skips the update.
        if (item.getTimeStamp() >= 0) {
            holder.timeText.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()));
        }

        // A long press either opens a delete dialog or copies the text. It returns true in every
        // case, which consumes the event so no click fires after it.
        holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deletion is offered when the entry has a key and the signed-in user either wrote
                // it or owns the profile. Example: signed-in u1 viewing u1's profile may delete
                // u2's entry. Signed-in u2 on u1's profile may delete only entries written by u2.
                if (!TextUtils.isEmpty(item.getKey()) && ((item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) || uid.equals(CommonUtils.getAuthUid(activity)))) {
                    ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(activity);
                    builder.setTitle(R.string.dialog_info);
                    builder.setPositiveButton(activity.getString(R.string.profile_popup_chat_alert_remove), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Removes profileChat/<owner uid>/<entry key> from the database.
                                // An exception here is swallowed, and the local removal below
                                // still happens.
                                new Firebase(PlupConfig.FIREBASE_AUTH_URL)
                                        .child("profileChat")
                                        .child(uid)
                                        .child(item.getKey())
                                        .removeValue();
                            } catch (Exception eeee) {

                            }

                            if (item.getType() == 2 && uid.equals(CommonUtils.getAuthUid(activity))) {

                            }

                            try {
                                // Drops the entry from the shared list and redraws every row. The
                                // list changes at once, without waiting for the remote removal to
                                // finish.
                                items.remove(item);
                                ProfileChatAdapter.this.notifyDataSetChanged();
                            } catch (Exception ee) {

                            }
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.profile_popup_chat_alert_clip_copy), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Copies whatever the message view shows at the moment of the tap.
                            String stringYouExtracted = ((TextView) holder.messageText).getText().toString();

                            // Devices below API 11 have only android.text.ClipboardManager. Newer
                            // ones use the content ClipboardManager with a plain-text ClipData
                            // labelled Copied Text.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(stringYouExtracted);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", stringYouExtracted);
                                clipboard.setPrimaryClip(clip);
                            }

                            Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The copy button and the combined copy-or-remove message appear only when the
                    // bubble is visible with text. Image-only or video-only entries get a
                    // delete-only dialog.
                    if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                        builder.setHideNegativeButton(false);
                        builder.setMessage(activity.getString(R.string.profile_popup_chat_alert_clip_remove));
                    } else {
                        builder.setHideNegativeButton(true);
                        builder.setMessage(activity.getString(R.string.profile_popup_chat_delete_button));
                    }
                    builder.show();
                } else if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {

                    // Without delete rights, a long press on a row with visible text copies it
                    // straight away and shows a confirmation toast; with no text, nothing happens.
                    String stringYouExtracted = ((TextView) holder.messageText).getText().toString();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(stringYouExtracted);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", stringYouExtracted);
                        clipboard.setPrimaryClip(clip);
                    }

                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

        // The view-count strip starts hidden on every bind. It is shown again only for an ended
        // type 4 broadcast with a positive unique viewer count.
        holder.viewCountLayout.setVisibility(View.GONE);

        // The video card needs type 3 or 4, a video key, a video owner uid and a non-null vodInfo.
        // If any is missing, the card is hidden and the entry renders like a plain message.
        if ((item.getType() == 3 || item.getType() == 4) && !TextUtils.isEmpty(item.getVodKey()) && !TextUtils.isEmpty(item.getVodUid()) && item.getVodInfo() != null) {
            holder.vodLayout.setVisibility(View.VISIBLE);
            // The attached image is hidden while the card is shown, so the card's thumbnail takes
            // its place.
            holder.contentImage.setVisibility(View.GONE);

            LiveInfo mLiveInfo = item.getVodInfo();

            holder.vodNameText.setText("");
            if (!TextUtils.isEmpty(mLiveInfo.getTitle())) {
                holder.vodNameText.setText(mLiveInfo.getTitle());
            }

            // Type 3 shows the link and play icons; type 4 shows iv_omair instead.
            if (item.getType() == 3) {
                holder.vodLinkIcon.setVisibility(View.VISIBLE);
                holder.vodPlayIcon.setVisibility(View.VISIBLE);
                holder.omairIcon.setVisibility(View.GONE);
            } else {
                holder.vodLinkIcon.setVisibility(View.GONE);
                holder.vodPlayIcon.setVisibility(View.GONE);
                holder.omairIcon.setVisibility(View.VISIBLE);
            }

            // The failure label and the thumbnail are reset before loading, so a recycled card
            // does not keep the last entry's image or error. onLoadingFailed shows the label again
            // if this load fails.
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


            try {
                // For type 4 with a positive endTime, timeText is overwritten with the live_end
                // format string around the relative end time. Any exception in this block leaves
                // the texts as they were.
                if (item.getType() == 4) {
                    long endTime = mLiveInfo.getEndTime();
                    if (endTime > 0) {
                        holder.timeText.setText(String.format(activity.getString(R.string.profile_popup_chat_live_end), CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), endTime)));

                        long uv = mLiveInfo.getUvCount();
                        // Shows viewCount / uvCount only when the unique count is positive. For
                        // example, viewCount 120 and uvCount 45 display 120 / 45.
                        if (uv > 0) {
                            holder.viewCountText.setText(mLiveInfo.getViewCount() + " / " + uv);
                            holder.viewCountLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception eeee) {

            }

            // Tapping the card reads fresh data once, through addListenerForSingleValueEvent, and
            // then opens a player.
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getType() == 3) {
                        // Type 3 reads vodHistory2/<video owner uid>/<video key> and plays the
                        // recording.
                        Firebase firebase3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(item.getVodUid()).child(item.getVodKey());
                        firebase3.addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                // A missing node, meaning a null snapshot or a null value, shows
                                // the video error toast and opens nothing.
                                if (snapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                } else if (snapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        // The map is turned into a JSONObject so the opt getters
                                        // can supply defaults. A missing string becomes an empty
                                        // string, and a missing number becomes 0 for optLong and
                                        // optInt and NaN for optDouble, as for lat and lng.
                                        JSONObject jsonObject = (JSONObject) CommonUtils.toJSON((HashMap) snapshot.getValue());
                                        LiveInfo info = new LiveInfo();
                                        info.setChatPath(jsonObject.optString("chatPath"));
                                        info.setDuration(jsonObject.optDouble("duration"));
                                        // startTime is parsed from the video key, so a key that is
                                        // not a decimal number throws NumberFormatException. The
                                        // outer catch then ends the tap without opening anything.
                                        info.setStartTime(Long.parseLong(item.getVodKey()));
                                        info.setEndTime(jsonObject.optLong("endTime"));
                                        info.setCapturePath(jsonObject.optString("imgPath"));
                                        info.setLat(jsonObject.optDouble("lat"));
                                        info.setLng(jsonObject.optDouble("lng"));
                                        info.setTitle(jsonObject.optString("title"));
                                        info.setVodPath(jsonObject.optString("vodPath"));
                                        info.setVideoWidth(jsonObject.optLong("videoWidth"));
                                        info.setVideoHeight(jsonObject.optLong("videoHeight"));
                                        info.setSignLink(jsonObject.optString("signLink"));
                                        info.setIsPrivate(jsonObject.optInt("isPrivate"));
                                        info.setUvCount(jsonObject.optLong("uvCount"));
                                        info.setLikeCount(jsonObject.optLong("like"));
                                        info.setReportCount(jsonObject.optLong("reportCount"));
                                        info.setVodUvCount(jsonObject.optLong("vodUvCount"));
                                        info.setUid(item.getVodUid());
                                        info.setChattingOff(jsonObject.optInt("chattingOff"));

                                        try {
                                            // background_animation is copied only when the child
                                            // object exists along with both its url and align
                                            // strings. Otherwise getJSONObject or getString
                                            // throws, and the catch leaves the field unset.
                                            JSONObject background_animation = jsonObject.getJSONObject("background_animation");
                                            if (background_animation != null) {
                                                HashMap<String, String> m = new HashMap<>();
                                                m.put("url", background_animation.getString("url"));
                                                m.put("align", background_animation.getString("align"));
                                                info.setBackground_animation(m);
                                            }

                                        } catch (Exception eeee) {

                                        }

                                        String url = info.getVodPath();
                                        String title = info.getTitle();
                                        Intent intent;
                                        // Picks the player by URL. A path ending in .m3u8, or
                                        // containing .m3u8?, goes to VideoExoViewActivity2;
                                        // anything else, including an empty vodPath, goes to
                                        // VideoViewActivity. Example: a/index.m3u8?t=1 fails
                                        // endsWith but matches contains.
                                        if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                            intent = new Intent(activity, VideoExoViewActivity2.class);
                                        } else {
                                            intent = new Intent(activity, VideoViewActivity.class);
                                        }
                                        intent.putExtra("url", url);
                                        intent.putExtra("title", title);
                                        intent.putExtra("lat", info.getLat());
                                        intent.putExtra("lng", info.getLng());
                                        intent.putExtra("liveinfo", info);
                                        // is_vod marks the recording case; the live branch below
                                        // sends the same extras without it.
                                        intent.putExtra("is_vod", true);
                                        intent.putExtra("uid", item.getVodUid());
                                        intent.putExtra("isProfile", true);
                                        activity.startActivity(intent);

                                        ((PlupApplication) activity.getApplication()).generateEvent("event", "click:vod", "mjProfilePopupViewChat");

                                    } catch (Exception et) {

                                    }
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });
                    } else if (item.getType() == 4) {
                        // Type 4 reads live/<video key> to get the broadcast's current state.
                        Firebase firebase3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(item.getVodKey());
                        firebase3.addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (snapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                } else if (snapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        // DataSnapshotParser builds the LiveInfo from the
                                        // snapshot. Its key is then set to the video key, which is
                                        // the node's name under live.
                                        final LiveInfo info = DataSnapshotParser.parseLiveInfo(snapshot);
                                        info.setKey(item.getVodKey());

                                        try {
                                            // This check uses the end time cached on the entry,
                                            // not the fresh snapshot. If that time is non-zero and
                                            // the server clock is past it, the error toast shows
                                            // and nothing opens. Example: endTime 5000 with server
                                            // time 6000 stops here; endTime 0 passes this check.
                                            if (item.getVodInfo().getEndTime() != 0 && CommonUtils.getServerTimestamp() > item.getVodInfo().getEndTime()) {
                                                Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } catch (Exception b) {

                                        }

                                        boolean isBlock = false;
                                        try {
                                            // The viewer counts as blocked when the broadcast's
                                            // blockUser map has an entry under the signed-in id. A
                                            // null map throws inside the try and is treated as not
                                            // blocked.
                                            HashMap<String, BlockInfo> blicklist = info.getBlockUser();
                                            BlockInfo blockInfo = blicklist.get(CommonUtils.getAuthUid(activity));
                                            if (blockInfo != null) {
                                                isBlock = true;
                                            }
                                        } catch (Exception e) {
                                        }

                                        if (isBlock) {
                                            Toast.makeText(activity, activity.getString(R.string.mediaplay_block_user_desc), Toast.LENGTH_SHORT).show();
                                        } else {

                                            String url = info.getUrl();
                                            String title = info.getTitle();
                                            Intent intent;
                                            if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                                intent = new Intent(activity, VideoExoViewActivity2.class);
                                            } else {
                                                intent = new Intent(activity, VideoViewActivity.class);
                                            }
                                            intent.putExtra("url", url);
                                            intent.putExtra("title", title);
                                            intent.putExtra("lat", info.getLat());
                                            intent.putExtra("lng", info.getLng());
                                            intent.putExtra("liveinfo", info);
                                            intent.putExtra("uid", item.getVodUid());
                                            intent.putExtra("isProfile", true);

                                            // The player starts here, and the analytics event is
                                            // logged after it inside the outer try, so a failure
                                            // reading MainActivity.mAuthData cannot stop playback.
                                            if (!isBlock) {
                                                activity.startActivity(intent);
                                            }

                                            ((PlupApplication) activity.getApplication()).generateEvent("broadcast", "watch:internal", "mjProfilePopupViewChat:" + MainActivity.mAuthData.getUid());
                                        }
                                    } catch (Exception et) {

                                    }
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
            // Entries without a card hide it, so a recycled row that showed one before loses it.
            // The image visibility chosen above stays as it is.
            holder.vodLayout.setVisibility(View.GONE);
            if (holder.contentImage.getVisibility() == View.VISIBLE) {
                holder.contentImage.setVisibility(View.VISIBLE);
            }

        }

        // Tapping the avatar opens ProfileInfoActivity for the entry's author. It passes the uid
        // and the name currently shown in nameText.
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ProfileChatInfo mSubscriberInfo = item;
                    Intent intent1 = new Intent(activity, ProfileInfoActivity.class);
                    intent1.putExtra("uid", mSubscriberInfo.getUid());

                    if (holder != null) {
                        ImageView iv_img = holder.profileImage;

                        TextView tv_name = holder.nameText;
                        if (tv_name != null) {
                            intent1.putExtra("displayName", tv_name.getText().toString());
                        }

                        if (iv_img != null) {
                            // The avatar drawable is handed over through the static
                            // MainActivity.mSelectImgDrawable field rather than the intent.
                            MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                        }
                    }

                    // When the host is already one of the two profile screens, it is backed out of
                    // and finished first, so profile screens replace each other instead of
                    // stacking. The new screen opens with overridePendingTransition(0, 0), which
                    // means no animation.
                    if (activity instanceof ProfileInfoActivity) {
                        ((ProfileInfoActivity) activity).onBackPressed();
                        activity.finish();
                    } else if (activity instanceof ProfileInfoChatingActivity) {
                        ((ProfileInfoChatingActivity) activity).onBackPressed();
                        activity.finish();
                    }
                    activity.startActivity(intent1);
                    activity.overridePendingTransition(0, 0);

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Binds a message from another user with the same steps as the own-message binder, but on the
     * left-side layout. It uses its own default text colour on chat_profile_chatting_bg01,
     * switches to chat_profile_chatting_bg03 for type 6, and forces the avatar visible. The item
     * local is never reassigned, so it is effectively final and the listeners below may capture
     * it.
     */
    public void onBindViewHolders(OtherChatViewHolder holder, int position) {
        ProfileChatInfo item = items.get(position);

        holder.nameText.setTextColor(Color.parseColor("#939393"));
        holder.messageText.setText("");
        holder.messageText.setVisibility(View.GONE);
        holder.messageText.setTextColor(Color.parseColor("#454545"));
        holder.messageText.setBackgroundResource(R.drawable.chat_profile_chatting_bg01);

        int defPadding = CommonUtils.getDpToPix(activity, 5);
        if (position == 0) {
            holder.rootLayout.setPadding(defPadding, defPadding, defPadding, defPadding);
        } else {
            holder.rootLayout.setPadding(defPadding, defPadding, defPadding, 0);
        }

        // Made visible on every bind because the row is recycled; this binder never hides it.
        holder.profileImage.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(item.getUid()) && item.getUid().equals(uid)) {
            holder.nameText.setTextColor(Color.parseColor("#ee145b"));
        }

        if (!TextUtils.isEmpty(item.getMessage())) {
            holder.messageText.setText(item.getMessage());
            holder.messageText.setVisibility(View.VISIBLE);

            if (item.getType() == 6) {
                holder.messageText.setTextColor(Color.parseColor("#ee145b"));
                holder.messageText.setBackgroundResource(R.drawable.chat_profile_chatting_bg03);
            }
        }

        holder.contentLayout.setOnClickListener(null);

        // Image handling matches the own-message binder. Paths that trim to empty hide the image,
        // and a tap opens the viewer with the filtered list and the index.
        if (item.getImgPath() != null && !"".equals(item.getImgPath().trim())) {
            ImageLoader.getInstance().displayImage(item.getImgPath(), holder.contentImage, imageOptions);
            holder.contentImage.setVisibility(View.VISIBLE);

            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (item.getImgPath().endsWith(".webp") || item.getImgPath().endsWith(".gif")) {

                        } else {
                            Intent ii = new Intent(activity, ShowImageActivity.class);

                            int count = 0;

                            ArrayList<String> mlist = new ArrayList<>();
                            // Builds the same filtered list as for own messages: every non-null
                            // entry with a non-empty path not ending in .webp or .gif. The index
                            // is set where both path and key match.
                            for (ProfileChatInfo mm : items) {
                                try {
                                    if (mm == null) {

                                    } else {
                                        if (!TextUtils.isEmpty(mm.getImgPath()) && !mm.getImgPath().endsWith(".webp") && !mm.getImgPath().endsWith(".gif")) {
                                            mlist.add(mm.getImgPath());

                                            if (mm.getImgPath().equals(item.getImgPath()) && mm.getKey().equals(item.getKey())) {
                                                ii.putExtra("index", count);
                                            }

                                            count++;
                                        }
                                    }
                                } catch (Exception ee) {

                                }
                            }

                            ii.putExtra("ImageList", mlist);
                            activity.startActivity(ii);

                            ((PlupApplication) activity.getApplication()).generateEvent("event", "click:viewImage", "mjProfilePopupViewChat");
                        }

                    } catch (Exception yy) {
                    }
                }
            });
        } else {
            holder.contentImage.setVisibility(View.GONE);
        }

        ProfileViewBinder profileget = null;
        try {
            profileget = (ProfileViewBinder) holder.nameText.getTag();
        } catch (Exception e) {

        }
        // Uses the same reuse check as for own messages: a new ProfileViewBinder starts only when
        // the tag is missing or holds another uid.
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

        if (item.getTimeStamp() >= 0) {
            holder.timeText.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()));
        }

        holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Same delete rule as the own-message binder. This row kind is used for entries
                // whose uid differs from the signed-in id, so the author test fails here and only
                // the profile owner gets the dialog.
                if (!TextUtils.isEmpty(item.getKey()) && ((item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) || uid.equals(CommonUtils.getAuthUid(activity)))) {
                    ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(activity);
                    builder.setTitle(R.string.dialog_info);
                    builder.setPositiveButton(activity.getString(R.string.profile_popup_chat_alert_remove), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                new Firebase(PlupConfig.FIREBASE_AUTH_URL)
                                        .child("profileChat")
                                        .child(uid)
                                        .child(item.getKey())
                                        .removeValue();
                            } catch (Exception eeee) {

                            }

                            if (item.getType() == 2 && uid.equals(CommonUtils.getAuthUid(activity))) {

                            }

                            try {
                                items.remove(item);
                                ProfileChatAdapter.this.notifyDataSetChanged();
                            } catch (Exception ee) {

                            }
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.profile_popup_chat_alert_clip_copy), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            String stringYouExtracted = ((TextView) holder.messageText).getText().toString();

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(stringYouExtracted);
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", stringYouExtracted);
                                clipboard.setPrimaryClip(clip);
                            }

                            Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                        }
                    });

                    if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                        builder.setHideNegativeButton(false);
                        builder.setMessage(activity.getString(R.string.profile_popup_chat_alert_clip_remove));
                    } else {
                        builder.setHideNegativeButton(true);
                        builder.setMessage(activity.getString(R.string.profile_popup_chat_delete_button));
                    }
                    builder.show();
                } else if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {

                    String stringYouExtracted = ((TextView) holder.messageText).getText().toString();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(stringYouExtracted);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", stringYouExtracted);
                        clipboard.setPrimaryClip(clip);
                    }

                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });

        holder.viewCountLayout.setVisibility(View.GONE);

        // The video card follows the same rules as for own messages: type 3 or 4, with the key,
        // owner uid and vodInfo all present.
        if ((item.getType() == 3 || item.getType() == 4) && !TextUtils.isEmpty(item.getVodKey()) && !TextUtils.isEmpty(item.getVodUid()) && item.getVodInfo() != null) {
            holder.vodLayout.setVisibility(View.VISIBLE);
            holder.contentImage.setVisibility(View.GONE);

            LiveInfo mLiveInfo = item.getVodInfo();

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


            try {
                if (item.getType() == 4) {
                    // Shows the type 4 end-time text and view counts, as in the own-message
                    // binder.
                    long endTime = mLiveInfo.getEndTime();
                    if (endTime > 0) {
                        holder.timeText.setText(String.format(activity.getString(R.string.profile_popup_chat_live_end), CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), endTime)));

                        long uv = mLiveInfo.getUvCount();
                        if (uv > 0) {
                            holder.viewCountText.setText(mLiveInfo.getViewCount() + " / " + uv);
                            holder.viewCountLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception eeee) {

            }

            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getType() == 3) {

                        // The recording lookup and the choice of player mirror the own-message
                        // card.
                        Firebase firebase3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(item.getVodUid()).child(item.getVodKey());
                        firebase3.addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (snapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                } else if (snapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        JSONObject jsonObject = (JSONObject) CommonUtils.toJSON((HashMap) snapshot.getValue());
                                        LiveInfo info = new LiveInfo();
                                        info.setChatPath(jsonObject.optString("chatPath"));
                                        info.setDuration(jsonObject.optDouble("duration"));
                                        info.setStartTime(Long.parseLong(item.getVodKey()));
                                        info.setEndTime(jsonObject.optLong("endTime"));
                                        info.setCapturePath(jsonObject.optString("imgPath"));
                                        info.setLat(jsonObject.optDouble("lat"));
                                        info.setLng(jsonObject.optDouble("lng"));
                                        info.setTitle(jsonObject.optString("title"));
                                        info.setVodPath(jsonObject.optString("vodPath"));
                                        info.setVideoWidth(jsonObject.optLong("videoWidth"));
                                        info.setVideoHeight(jsonObject.optLong("videoHeight"));
                                        info.setSignLink(jsonObject.optString("signLink"));
                                        info.setIsPrivate(jsonObject.optInt("isPrivate"));
                                        info.setUvCount(jsonObject.optLong("uvCount"));
                                        info.setLikeCount(jsonObject.optLong("like"));
                                        info.setReportCount(jsonObject.optLong("reportCount"));
                                        info.setVodUvCount(jsonObject.optLong("vodUvCount"));
                                        info.setUid(item.getVodUid());
                                        info.setChattingOff(jsonObject.optInt("chattingOff"));

                                        try {
                                            JSONObject background_animation = jsonObject.getJSONObject("background_animation");
                                            if (background_animation != null) {
                                                HashMap<String, String> m = new HashMap<>();
                                                m.put("url", background_animation.getString("url"));
                                                m.put("align", background_animation.getString("align"));
                                                info.setBackground_animation(m);
                                            }
                                        } catch (Exception eeee) {

                                        }

                                        String url = info.getVodPath();
                                        String title = info.getTitle();
                                        Intent intent;
                                        if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                            intent = new Intent(activity, VideoExoViewActivity2.class);
                                        } else {
                                            intent = new Intent(activity, VideoViewActivity.class);
                                        }
                                        intent.putExtra("url", url);
                                        intent.putExtra("title", title);
                                        intent.putExtra("lat", info.getLat());
                                        intent.putExtra("lng", info.getLng());
                                        intent.putExtra("liveinfo", info);
                                        intent.putExtra("is_vod", true);
                                        intent.putExtra("uid", item.getVodUid());
                                        intent.putExtra("isProfile", true);
                                        activity.startActivity(intent);

                                        ((PlupApplication) activity.getApplication()).generateEvent("event", "click:vod", "mjProfilePopupViewChat");

                                    } catch (Exception et) {

                                    }
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });
                    } else if (item.getType() == 4) {
                        // The live lookup works as above, with the cached end-time check and the
                        // block check both running before the player opens.
                        Firebase firebase3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(item.getVodKey());
                        firebase3.addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (snapshot == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                } else if (snapshot.getValue() == null) {
                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        final LiveInfo info = DataSnapshotParser.parseLiveInfo(snapshot);
                                        info.setKey(item.getVodKey());

                                        try {
                                            if (item.getVodInfo().getEndTime() != 0 && CommonUtils.getServerTimestamp() > item.getVodInfo().getEndTime()) {
                                                Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        } catch (Exception b) {

                                        }

                                        boolean isBlock = false;
                                        try {
                                            HashMap<String, BlockInfo> blicklist = info.getBlockUser();
                                            BlockInfo blockInfo = blicklist.get(CommonUtils.getAuthUid(activity));
                                            if (blockInfo != null) {
                                                isBlock = true;
                                            }
                                        } catch (Exception e) {
                                        }

                                        if (isBlock) {
                                            Toast.makeText(activity, activity.getString(R.string.mediaplay_block_user_desc), Toast.LENGTH_SHORT).show();
                                        } else {

                                            String url = info.getUrl();
                                            String title = info.getTitle();
                                            Intent intent;
                                            if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                                intent = new Intent(activity, VideoExoViewActivity2.class);
                                            } else {
                                                intent = new Intent(activity, VideoViewActivity.class);
                                            }
                                            intent.putExtra("url", url);
                                            intent.putExtra("title", title);
                                            intent.putExtra("lat", info.getLat());
                                            intent.putExtra("lng", info.getLng());
                                            intent.putExtra("liveinfo", info);
                                            intent.putExtra("uid", item.getVodUid());
                                            intent.putExtra("isProfile", true);

                                            if (!isBlock) {
                                                activity.startActivity(intent);
                                            }

                                            ((PlupApplication) activity.getApplication()).generateEvent("broadcast", "watch:internal", "mjProfilePopupViewChat:" + MainActivity.mAuthData.getUid());
                                        }
                                    } catch (Exception et) {

                                    }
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
            holder.vodLayout.setVisibility(View.GONE);
            if (holder.contentImage.getVisibility() == View.VISIBLE) {
                holder.contentImage.setVisibility(View.VISIBLE);
            }

        }

        // The avatar tap works as for own messages: it opens the author's profile and first
        // finishes a host that is a profile screen.
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ProfileChatInfo mSubscriberInfo = item;
                    Intent intent1 = new Intent(activity, ProfileInfoActivity.class);
                    intent1.putExtra("uid", mSubscriberInfo.getUid());

                    if (holder != null) {
                        ImageView iv_img = holder.profileImage;

                        TextView tv_name = holder.nameText;
                        if (tv_name != null) {
                            intent1.putExtra("displayName", tv_name.getText().toString());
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
                    activity.startActivity(intent1);
                    activity.overridePendingTransition(0, 0);

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Binds a FeedViewHolder in one of three ways. A null entry becomes the compose row, and an
     * entry with isFeed 1 goes to bindFeedItem. Any other entry is drawn as a chat bubble whose
     * side, padding and colours depend on whether the signed-in user wrote it. The bubble path
     * loads its image with Fresco so animated images play.
     */
    public void onBindViewHolders(final FeedViewHolder holder, final int position) {
        final ProfileChatInfo item = items.get(position);

        // Both the text field and the photo button open FeedWriteActivity, passing the owner uid
        // and the field's current text as hintText; the photo button also sets isPhoto.
        if (item == null) {
            holder.feedWriteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = ((TextView) holder.feedWriteText).getText().toString();
                    Intent intent = new Intent(activity, FeedWriteActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("hintText", text);
                    activity.startActivity(intent);
                }
            });
            holder.photoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = ((TextView) holder.feedWriteText).getText().toString();
                    Intent intent = new Intent(activity, FeedWriteActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("hintText", text);
                    intent.putExtra("isPhoto", true);
                    activity.startActivity(intent);
                }
            });
        } else if (item.getIsFeed() == 1) {
            bindFeedItem(holder, item);
        } else {
            // In this path, feedImage serves as the author's avatar: the stored profile picture or
            // the default goes there. A ProfileViewBinder is tagged on nameText, with the same
            // reuse check as the chat binders.
            ProfileViewBinder profileget = null;
            try {
                profileget = (ProfileViewBinder) holder.nameText.getTag();
            } catch (Exception e) {

            }
            if (profileget == null || profileget.getUid() == null || !profileget.getUid().equals(item.getUid())) {

                if (profileget != null) {
                    profileget.setExit(true);
                }

                ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
                if (info != null) {
                    CommonUtils.setProfileInfoFromDB(activity, info, holder.nameText, holder.feedImage);
                } else {
                    holder.feedImage.setImageResource(R.drawable.img_profile_d_2);
                    holder.nameText.setText("");
                }

                if (!TextUtils.isEmpty(item.getUid())) {
                    ProfileViewBinder task = new ProfileViewBinder(activity, item.getUid(), holder.feedImage, holder.nameText);
                    task.executeOnExecutor(item.getUid());

                    holder.nameText.setTag(task);
                }
            }

            holder.contentLayout.setOnClickListener(null);

            // Types 5 and 6 hide the author name. For the signed-in user's own entries the name is
            // hidden again further down, whatever the type.
            if (item.getType() == 5 || item.getType() == 6) {
                holder.nameText.setVisibility(View.GONE);
            } else {
                holder.nameText.setVisibility(View.VISIBLE);
            }

            // Both branches set a colour, because the recycled holder would otherwise keep the
            // previous entry's one. The owner's name gets the highlight colour.
            if (!TextUtils.isEmpty(item.getUid()) && item.getUid().equals(uid)) {
                holder.nameText.setTextColor(Color.parseColor("#ee145b"));
            } else {
                holder.nameText.setTextColor(Color.parseColor("#000000"));
            }

            if (!TextUtils.isEmpty(item.getMessage())) {
                holder.messageText.setText(item.getMessage());
                holder.messageText.setVisibility(View.VISIBLE);

                // The text colour depends on author and type. For type 6, own entries get the
                // normal colour and others get the highlight colour. For other types, own entries,
                // which sit on chat_profile_chatting_bg02, get one colour and others get another.
                if (item.getType() == 6) {
                    if (item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) {
                        holder.messageText.setTextColor(Color.parseColor("#000000"));
                    } else {
                        holder.messageText.setTextColor(Color.parseColor("#ee145b"));
                    }
                } else {
                    if (item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) {
                        holder.messageText.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        holder.messageText.setTextColor(Color.parseColor("#454545"));
                    }
                }
            } else {
                // With no text, the bubble is cleared and hidden so a recycled holder does not
                // show the previous entry's message.
                holder.messageText.setText("");
                holder.messageText.setVisibility(View.GONE);
            }

            if (item.getImgPath() != null && !"".equals(item.getImgPath().trim())) {

                try {
                    // Fresco loads the image into the SimpleDraweeView through a controller built
                    // on each bind. A malformed path or a builder error is swallowed, and the
                    // image view stays as it was.
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getImgPath()))
                            .build();

                    DraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(
                            new ControllerListener<ImageInfo>() {

                                @Override
                                public void onFailure(String id,
                                                      Throwable throwable) {
                                }

                                @Override
                                public void onFinalImageSet(String id,
                                                            ImageInfo imageInfo, Animatable animatable) {

                                    // Starts animated images as soon as the final image is set.
                                    // Static images arrive with a null animatable and are left as
                                    // they are.
                                    if (animatable != null) {
                                        try {
                                            animatable.start();
                                        } catch (Exception e) {

                                        }
                                    }

                                }

                                @Override
                                public void onIntermediateImageFailed(String id,
                                                                      Throwable throwable) {
                                }

                                @Override
                                public void onIntermediateImageSet(String id,
                                                                   ImageInfo imageInfo) {
                                }

                                @Override
                                public void onRelease(String id) {
                                }

                                @Override
                                public void onSubmit(String id, Object callerContext) {
                                }

                            }).setImageRequest(imageRequest).build();

                    holder.contentImage.setController(controller);
                    holder.contentImage.setVisibility(View.VISIBLE);
                } catch (Exception eeee) {

                }

                // The tap works as in the chat binders: the viewer opens with every non-null
                // static image path in the thread and the index of this entry.
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            if (item.getImgPath().endsWith(".webp") || item.getImgPath().endsWith(".gif")) {

                            } else {

                                Intent ii = new Intent(activity, ShowImageActivity.class);

                                int count = 0;

                                ArrayList<String> mlist = new ArrayList<>();
                                for (ProfileChatInfo mm : items) {
                                    try {
                                        if (mm == null) {

                                        } else {
                                            if (!TextUtils.isEmpty(mm.getImgPath()) && !mm.getImgPath().endsWith(".webp") && !mm.getImgPath().endsWith(".gif")) {
                                                mlist.add(mm.getImgPath());

                                                if (mm.getImgPath().equals(item.getImgPath()) && mm.getKey().equals(item.getKey())) {
                                                    ii.putExtra("index", count);
                                                }

                                                count++;
                                            }
                                        }
                                    } catch (Exception ee) {

                                    }
                                }

                                ii.putExtra("ImageList", mlist);
                                activity.startActivity(ii);

                                ((PlupApplication) activity.getApplication()).generateEvent("event", "click:viewImage", "mjProfilePopupViewChat");

                            }
                        } catch (Exception yy) {
                        }
                    }
                });
            } else {
                holder.contentImage.setVisibility(android.view.View.GONE);
            }

            if (item.getTimeStamp() >= 0) {
                holder.timeText.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getTimeStamp()));
            }

            // Sets the horizontal layout. The bubble gets 5 dp on its own side and a third of the
            // screen width on the far side, which pushes it toward one edge.
            int defPadding = CommonUtils.getDpToPix(activity, 5);
            // An integer third of the screen width in pixels, e.g. 1080 / 3 = 360 px, or 1000 / 3
            // = 333 px.
            int lessPadding = CommonUtils.getScreenWidth(activity) / 3;

            // Own entries hide the avatar and name, align right with the wide padding on the left,
            // and use bubble chat_profile_chatting_bg02. Other entries align left with the wide
            // padding on the right, show the avatar, and use bubble chat_profile_chatting_bg01.
            if (item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) {

                holder.feedImage.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.GONE);

                holder.rootLayout.setGravity(Gravity.RIGHT);

                // The last position gets 50 dp of bottom padding instead of 5 dp, which leaves
                // extra space under the final bubble.
                if (position == items.size() - 1) {
                    holder.rootLayout.setPadding(lessPadding, defPadding, defPadding, CommonUtils.getDpToPix(activity, 50));
                } else {
                    holder.rootLayout.setPadding(lessPadding, defPadding, defPadding, defPadding);
                }
                holder.contentLayout.setBackgroundResource(R.drawable.chat_profile_chatting_bg02);
            } else {

                holder.rootLayout.setGravity(Gravity.LEFT);

                if (position == items.size() - 1) {
                    holder.rootLayout.setPadding(defPadding, defPadding, lessPadding, CommonUtils.getDpToPix(activity, 50));
                } else {
                    holder.rootLayout.setPadding(defPadding, defPadding, lessPadding, defPadding);
                }
                holder.feedImage.setVisibility(View.VISIBLE);

                holder.contentLayout.setBackgroundResource(R.drawable.chat_profile_chatting_bg01);

            }

            // The long press uses the same delete rule, dialog variants and clipboard copy as the
            // chat binders.
            holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (!TextUtils.isEmpty(item.getKey()) && ((item.getUid() != null && item.getUid().equals(CommonUtils.getAuthUid(activity))) || uid.equals(CommonUtils.getAuthUid(activity)))) {
                        ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(activity);
                        builder.setTitle(R.string.dialog_info);
                        builder.setPositiveButton(activity.getString(R.string.profile_popup_chat_alert_remove), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    new Firebase(PlupConfig.FIREBASE_AUTH_URL)
                                            .child("profileChat")
                                            .child(uid)
                                            .child(item.getKey())
                                            .removeValue();
                                } catch (Exception eeee) {

                                }

                                if (item.getType() == 2 && uid.equals(CommonUtils.getAuthUid(activity))) {

                                }

                                try {
                                    items.remove(item);
                                    ProfileChatAdapter.this.notifyDataSetChanged();
                                } catch (Exception ee) {

                                }
                            }
                        });
                        builder.setNegativeButton(activity.getString(R.string.profile_popup_chat_alert_clip_copy), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String stringYouExtracted = ((TextView) holder.messageText).getText().toString();

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(stringYouExtracted);
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", stringYouExtracted);
                                    clipboard.setPrimaryClip(clip);
                                }

                                Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                            }
                        });

                        if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {
                            builder.setHideNegativeButton(false);
                            builder.setMessage(activity.getString(R.string.profile_popup_chat_alert_clip_remove));
                        } else {
                            builder.setHideNegativeButton(true);
                            builder.setMessage(activity.getString(R.string.profile_popup_chat_delete_button));
                        }
                        builder.show();

                    } else if (holder.messageText != null && holder.messageText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(holder.messageText.getText().toString())) {

                        String stringYouExtracted = ((TextView) holder.messageText).getText().toString();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(stringYouExtracted);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", stringYouExtracted);
                            clipboard.setPrimaryClip(clip);
                        }

                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_alert_clip_copyok), Toast.LENGTH_SHORT).show();
                    }

                    return true;
                }
            });

            holder.viewCountLayout.setVisibility(View.GONE);

            // The video card works as in the chat binders; tapping it reads the recording or the
            // live node and opens a player.
            if ((item.getType() == 3 || item.getType() == 4) && !TextUtils.isEmpty(item.getVodKey()) && !TextUtils.isEmpty(item.getVodUid()) && item.getVodInfo() != null) {
                holder.vodLayout.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.GONE);

                LiveInfo mLiveInfo = item.getVodInfo();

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


                try {
                    if (item.getType() == 4) {
                        long endTime = mLiveInfo.getEndTime();
                        if (endTime > 0) {
                            holder.timeText.setText(String.format(activity.getString(R.string.profile_popup_chat_live_end), CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), endTime)));

                            long uv = mLiveInfo.getUvCount();
                            if (uv > 0) {
                                holder.viewCountText.setText(mLiveInfo.getViewCount() + " / " + uv);
                                holder.viewCountLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception eeee) {

                }

                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (item.getType() == 3) {
                            // Type 3 reads the recording under vodHistory2 and parses it with the
                            // same opt defaults as above.
                            Firebase firebase3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(item.getVodUid()).child(item.getVodKey());
                            firebase3.addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    if (snapshot == null) {
                                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                    } else if (snapshot.getValue() == null) {
                                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_vod_err), Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            JSONObject jsonObject = (JSONObject) CommonUtils.toJSON((HashMap) snapshot.getValue());
                                            LiveInfo info = new LiveInfo();
                                            info.setChatPath(jsonObject.optString("chatPath"));
                                            info.setDuration(jsonObject.optDouble("duration"));
                                            info.setStartTime(Long.parseLong(item.getVodKey()));
                                            info.setEndTime(jsonObject.optLong("endTime"));
                                            info.setCapturePath(jsonObject.optString("imgPath"));
                                            info.setLat(jsonObject.optDouble("lat"));
                                            info.setLng(jsonObject.optDouble("lng"));
                                            info.setTitle(jsonObject.optString("title"));
                                            info.setVodPath(jsonObject.optString("vodPath"));
                                            info.setVideoWidth(jsonObject.optLong("videoWidth"));
                                            info.setVideoHeight(jsonObject.optLong("videoHeight"));
                                            info.setSignLink(jsonObject.optString("signLink"));
                                            info.setIsPrivate(jsonObject.optInt("isPrivate"));
                                            info.setUvCount(jsonObject.optLong("uvCount"));
                                            info.setLikeCount(jsonObject.optLong("like"));
                                            info.setReportCount(jsonObject.optLong("reportCount"));
                                            info.setVodUvCount(jsonObject.optLong("vodUvCount"));
                                            info.setUid(item.getVodUid());
                                            info.setChattingOff(jsonObject.optInt("chattingOff"));

                                            try {
                                                JSONObject background_animation = jsonObject.getJSONObject("background_animation");
                                                if (background_animation != null) {
                                                    HashMap<String, String> m = new HashMap<>();
                                                    m.put("url", background_animation.getString("url"));
                                                    m.put("align", background_animation.getString("align"));
                                                    info.setBackground_animation(m);
                                                }
                                            } catch (Exception eeee) {

                                            }

                                            String url = info.getVodPath();
                                            String title = info.getTitle();
                                            Intent intent;
                                            if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                                intent = new Intent(activity, VideoExoViewActivity2.class);
                                            } else {
                                                intent = new Intent(activity, VideoViewActivity.class);
                                            }
                                            intent.putExtra("url", url);
                                            intent.putExtra("title", title);
                                            intent.putExtra("lat", info.getLat());
                                            intent.putExtra("lng", info.getLng());
                                            intent.putExtra("liveinfo", info);
                                            intent.putExtra("is_vod", true);
                                            intent.putExtra("uid", item.getVodUid());
                                            intent.putExtra("isProfile", true);
                                            activity.startActivity(intent);

                                            ((PlupApplication) activity.getApplication()).generateEvent("event", "click:vod", "mjProfilePopupViewChat");

                                        } catch (Exception et) {

                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {

                                }
                            });
                        } else if (item.getType() == 4) {
                            // Type 4 reads the live node; the player does not open if the cached
                            // end time has passed or the signed-in user has a block entry.
                            Firebase firebase3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(item.getVodKey());
                            firebase3.addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    if (snapshot == null) {
                                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                    } else if (snapshot.getValue() == null) {
                                        Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                    } else {
                                        try {
                                            final LiveInfo info = DataSnapshotParser.parseLiveInfo(snapshot);
                                            info.setKey(item.getVodKey());

                                            try {
                                                if (item.getVodInfo().getEndTime() != 0 && CommonUtils.getServerTimestamp() > item.getVodInfo().getEndTime()) {
                                                    Toast.makeText(activity, activity.getString(R.string.profile_popup_chat_live_err), Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            } catch (Exception b) {

                                            }

                                            boolean isBlock = false;
                                            try {
                                                HashMap<String, BlockInfo> blicklist = info.getBlockUser();
                                                BlockInfo blockInfo = blicklist.get(CommonUtils.getAuthUid(activity));
                                                if (blockInfo != null) {
                                                    isBlock = true;
                                                }
                                            } catch (Exception e) {
                                            }

                                            if (isBlock) {
                                                Toast.makeText(activity, activity.getString(R.string.mediaplay_block_user_desc), Toast.LENGTH_SHORT).show();
                                            } else {

                                                String url = info.getUrl();
                                                String title = info.getTitle();
                                                Intent intent;
                                                if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                                                    intent = new Intent(activity, VideoExoViewActivity2.class);
                                                } else {
                                                    intent = new Intent(activity, VideoViewActivity.class);
                                                }
                                                intent.putExtra("url", url);
                                                intent.putExtra("title", title);
                                                intent.putExtra("lat", info.getLat());
                                                intent.putExtra("lng", info.getLng());
                                                intent.putExtra("liveinfo", info);
                                                intent.putExtra("uid", item.getVodUid());
                                                intent.putExtra("isProfile", true);

                                                if (!isBlock) {
                                                    activity.startActivity(intent);
                                                }

                                                ((PlupApplication) activity.getApplication()).generateEvent("broadcast", "watch:internal", "mjProfilePopupViewChat:" + MainActivity.mAuthData.getUid());
                                            }
                                        } catch (Exception et) {

                                        }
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
                holder.vodLayout.setVisibility(View.GONE);
                if (holder.contentImage.getVisibility() == View.VISIBLE) {
                    holder.contentImage.setVisibility(View.VISIBLE);
                }

            }

            // Tapping the avatar, held in feedImage in this path, opens the author's profile the
            // same way as the chat avatars.
            holder.feedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ProfileChatInfo mSubscriberInfo = item;
                        Intent intent1 = new Intent(activity, ProfileInfoActivity.class);
                        intent1.putExtra("uid", mSubscriberInfo.getUid());

                        if (holder != null) {
                            ImageView iv_img = holder.feedImage;

                            TextView tv_name = holder.nameText;
                            if (tv_name != null) {
                                intent1.putExtra("displayName", tv_name.getText().toString());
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
                        activity.startActivity(intent1);
                        activity.overridePendingTransition(0, 0);

                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Reports 0 when no list was given, as with the one-argument constructor.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Views of a right-side own-message row. The ids are shared with OtherChatViewHolder, so both
     * row layouts must provide them. iv_image must be a FamTalkImageView in these layouts, or the
     * cast in the constructor throws ClassCastException.
     */
    class MyChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout rootLayout;

        LinearLayout contentLayout;
        RelativeLayout vodLayout;
        ImageView profileImage;
        TextView nameText;
        FamTalkImageView contentImage;
        TextView messageText;
        TextView timeText;


        ImageView vodImage;
        TextView vodNameText;
        ImageView vodLinkIcon;
        ImageView omairIcon;
        ImageView vodPlayIcon;
        TextView viewCountText;
        LinearLayout viewCountLayout;
        TextView failText;

        public MyChatViewHolder(View v, int viewType) {
            super(v);

            rootLayout = (LinearLayout) v.findViewById(R.id.lay_root);

            contentLayout = (LinearLayout) v.findViewById(R.id.layout_content);
            vodLayout = (RelativeLayout) v.findViewById(R.id.lay_vod);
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
        public void onClick(View view) {

            // Forwards to the adapter's listener with the holder's position; with no listener set,
            // nothing happens.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getPosition());
            }
        }
    }

    /**
     * The same view set as MyChatViewHolder, looked up in the left-side row layout.
     */
    class OtherChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout rootLayout;

        LinearLayout contentLayout;
        RelativeLayout vodLayout;
        ImageView profileImage;
        TextView nameText;
        FamTalkImageView contentImage;
        TextView messageText;
        TextView timeText;


        ImageView vodImage;
        TextView vodNameText;
        ImageView vodLinkIcon;
        ImageView omairIcon;
        ImageView vodPlayIcon;
        TextView viewCountText;
        LinearLayout viewCountLayout;
        TextView failText;

        public OtherChatViewHolder(View v, int viewType) {
            super(v);

            rootLayout = (LinearLayout) v.findViewById(R.id.lay_root);

            contentLayout = (LinearLayout) v.findViewById(R.id.layout_content);
            vodLayout = (RelativeLayout) v.findViewById(R.id.lay_vod);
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
        public void onClick(View view) {

            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getPosition());
            }
        }
    }


    /**
     * Holds only the root of the collapsed placeholder row, which
     * onBindViewHolders(EmptyViewHolder) hides.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout rootLayout;

        public EmptyViewHolder(View v, int viewType) {
            super(v);

            rootLayout = (LinearLayout) v.findViewById(R.id.lay_root);
        }

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getPosition());
            }
        }
    }


    /**
     * One holder class for three layouts: the compose row, the feed post and the chat bubble. Only
     * the fields looked up for the given viewType are set and the rest stay null, so each binder
     * may touch only the fields of its own kind.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView feedWriteText;
        LinearLayout photoLayout;

        TextView descText;
        TextView nickText;

        TextView dateText;

        View optionButton;
        ImageView profileImage;
        ImageView feedImage;

        Spinner spinner;

        LinearLayout rootLayout;

        LinearLayout contentLayout;
        RelativeLayout vodLayout;
        TextView nameText;
        SimpleDraweeView contentImage;
        TextView messageText;
        TextView timeText;

        ImageView vodImage;
        TextView vodNameText;
        ImageView vodLinkIcon;
        ImageView omairIcon;
        ImageView vodPlayIcon;
        TextView viewCountText;
        LinearLayout viewCountLayout;
        TextView failText;


        /**
         * viewTypeFeedWrite looks up the compose field and photo button, and viewTypeFeed looks up
         * the post views. Any other value looks up the bubble views, where iv_image must be a
         * SimpleDraweeView for the Fresco loading in onBindViewHolders(FeedViewHolder).
         */
        public FeedViewHolder(View v, int viewType) {
            super(v);
            if (viewType == viewTypeFeedWrite) {
                feedWriteText = (TextView) v.findViewById(R.id.tv_feed_write);
                if (!TextUtils.isEmpty(hintText)) {
                    feedWriteText.setText(hintText);
                }
                photoLayout = (LinearLayout) v.findViewById(R.id.layout_feed_photo);
            } else if (viewType == viewTypeFeed) {
                descText = (TextView) v.findViewById(R.id.tv_desc);
                nickText = (TextView) v.findViewById(R.id.tv_nick);
                dateText = (TextView) v.findViewById(R.id.tv_date);
                optionButton = v.findViewById(R.id.btn_option);
                profileImage = (ImageView) v.findViewById(R.id.iv_profile);
                feedImage = (ImageView) v.findViewById(R.id.iv_img);
                spinner = (Spinner) v.findViewById(R.id.spinner);
            } else {
                rootLayout = (LinearLayout) v.findViewById(R.id.lay_root);

                contentLayout = (LinearLayout) v.findViewById(R.id.layout_content);
                vodLayout = (RelativeLayout) v.findViewById(R.id.lay_vod);
                feedImage = (ImageView) v.findViewById(R.id.iv_img);
                nameText = (TextView) v.findViewById(R.id.tv_name);
                contentImage = (SimpleDraweeView) v.findViewById(R.id.iv_image);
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
        }

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getPosition());
            }
        }
    }


    /**
     * Fills a feed-post row. It clears the previous post's views, then sets the text, the relative
     * date, the author name and avatar, and the post image. It records the decoded image size for
     * the report flow. It also wires the avatar to the author's profile, the image to the viewer,
     * and the option button to a menu whose delete entry appears for the author or an admin.
     */
    private void bindFeedItem(FeedViewHolder holder, final ProfileChatInfo item) {
        holder.feedImage.setVisibility(View.GONE);
        holder.descText.setText("");
        holder.descText.setVisibility(View.GONE);
        holder.nickText.setText("");
        holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
        // Caps the image height at maxImageHeight, the three-fifths-of-screen value computed in
        // the three-argument constructor.
        holder.feedImage.setMaxHeight(maxImageHeight);
        holder.dateText.setText("");

        if (item != null) {

            if (!TextUtils.isEmpty(item.getMessage())) {
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(item.getMessage());
            }

            // The date is shown only for a positive timestamp. It is measured against the device
            // clock from Calendar, whereas the chat rows use the server timestamp.
            if (item.getTimeStamp() > 0) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(CommonUtils.getTimeBefore(activity, Calendar.getInstance().getTimeInMillis(), item.getTimeStamp()));
            }

            if (!TextUtils.isEmpty(item.getUid())) {
                // This ProfileViewBinder starts on every bind, with no tag and no reuse check, and
                // writes into profileImage and nickText.
                ProfileViewBinder binder = new ProfileViewBinder(activity, holder.profileImage, holder.nickText, false);
                binder.executeOnExecutor(item.getUid());
            }

            // Gets keys w and h once the image finishes loading. The option menu captures this map
            // and reportItem reads it later, so a report opened before loading ends receives an
            // empty map.
            final HashMap<String, Object> mImageWH = new HashMap<>();

            if (!TextUtils.isEmpty(item.getImgPath())) {
                holder.feedImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(item.getImgPath(), holder.feedImage, imageOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Example: an 800 x 600 bitmap stores w = 800 and h = 600 as boxed
                        // Integers.
                        mImageWH.put("w", bitmap.getWidth());
                        mImageWH.put("h", bitmap.getHeight());
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }

            // Opens the author's profile with FLAG_ACTIVITY_SINGLE_TOP, adding the stored image
            // path as profileImgPath when a profile record exists. An entry without a uid ignores
            // the tap. Unlike the chat avatars, this does not finish the host activity.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getUid())) {
                        Intent intent = new Intent(ProfileChatAdapter.this.activity, ProfileInfoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("uid", item.getUid());
                        ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(item.getUid());
                        if(profileinfo != null){
                            intent.putExtra("profileImgPath", profileinfo.getImgPath());
                        }

                        activity.startActivity(intent);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            });

            // Uses the same filtered image list and index as the chat rows, but sends no analytics
            // event.
            holder.feedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (item.getImgPath().endsWith(".webp") || item.getImgPath().endsWith(".gif")) {

                    } else {
                        Intent ii = new Intent(activity, ShowImageActivity.class);

                        int count = 0;

                        ArrayList<String> mlist = new ArrayList<>();
                        for (ProfileChatInfo mm : items) {
                            try {
                                if (mm == null) {

                                } else {
                                    if (!TextUtils.isEmpty(mm.getImgPath()) && !mm.getImgPath().endsWith(".webp") && !mm.getImgPath().endsWith(".gif")) {
                                        mlist.add(mm.getImgPath());

                                        if (mm.getImgPath().equals(item.getImgPath()) && mm.getKey().equals(item.getKey())) {
                                            ii.putExtra("index", count);
                                        }

                                        count++;
                                    }
                                }
                            } catch (Exception ee) {

                            }
                        }

                        ii.putExtra("ImageList", mlist);
                        activity.startActivity(ii);
                    }
                }
            });

            // Admin status comes from MainActivity.mUserInfo. Any exception, such as missing user
            // info, counts as not admin.
            boolean isadmin = false;

            try {
                isadmin = MainActivity.mUserInfo.isAdmin();
            } catch (Exception e) {

            }

            final boolean isDelete;
            // Delete is offered when the post has an author uid and the signed-in user is that
            // author or an admin.
            if (!TextUtils.isEmpty(item.getUid()) && (item.getUid().equals(CommonUtils.getAuthUid(activity)) || isadmin)) {
                isDelete = true;
            } else {
                isDelete = false;
            }

            final boolean showDelete = isDelete;

            // The menu is built with share true, singo false and the delete flag; see showItemMenu
            // for how positions map to actions.
            holder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("dev", "xxxxxxxxxxx");
                    showItemMenu(holder.optionButton, item, mImageWH, true, false, showDelete);
                }
            });
        }
    }

    /**
     * Shows a drop-down menu anchored on btn. Entries are added in a fixed order: option01 always,
     * option02 when singo is true, and option03 when delete is true. The callback id is the
     * entry's position, so actions are chosen by position.
     */
    private void showItemMenu(View btn, final ProfileChatInfo item, final HashMap<String, Object> imageWH, boolean share, boolean singo, boolean delete) {
        final com.shehabic.droppy.DroppyMenuPopup.Builder droppyBuilder = new com.shehabic.droppy.DroppyMenuPopup.Builder(btn.getContext(), btn);
        droppyBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(activity.getString(R.string.feed_mainlist_option01)));
        if (singo) {
            droppyBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(activity.getString(R.string.feed_mainlist_option02)));
        }
        if (delete) {
            droppyBuilder.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(activity.getString(R.string.feed_mainlist_option03)));
        }
        // The popup appears only through show() at the end, not from a click on the anchor.
        droppyBuilder.triggerOnAnchorClick(false);
        droppyBuilder.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int id) {
                Log.d("Clicked on ", String.valueOf(id));
                // Position 0 runs reportItem. Position 1 is option03 when singo is false, so it
                // deletes only then; when singo is true it is option02 and does nothing here.
                // Position 2 exists only when both flags are true, and it deletes. Example: singo
                // false and delete true give [option01, option03], and id 1 deletes.
                if (id == 0) {
                    reportItem(item, imageWH);
                } else if (id == 1) {
                    if (!singo) {
                        confirmDeleteItem(item);
                    }
                } else if (id == 2) {
                    confirmDeleteItem(item);
                }
            }
        });
        droppyBuilder.setPopupAnimation(new com.shehabic.droppy.animations.DroppyFadeInAnimation());
        com.shehabic.droppy.DroppyMenuPopup droppyMenu = droppyBuilder.build();
        droppyMenu.show();
    }

    /**
     * For posts with an image, opens ReportSingoActivity without animation, passing the entry's
     * getHashMap(), the recorded image size and isSingo false, then redraws the list. Posts
     * without an image ignore the call.
     */
    private void reportItem(ProfileChatInfo item, HashMap<String, Object> imageWH) {
        if (!TextUtils.isEmpty(item.getImgPath())) {
            ImageLoader.getInstance().getDiskCache().get(item.getImgPath());
            Intent intent = new Intent(activity, ReportSingoActivity.class);
            intent.putExtra("data", item.getHashMap());
            intent.putExtra("imageSize", imageWH);
            intent.putExtra("isSingo", false);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
            ProfileChatAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation. On the positive button it deletes the post from profileFeed, moves
     * its mainFeedList copy to mainFeedListRemove, and removes it from the local list.
     */
    private void confirmDeleteItem(final ProfileChatInfo item) {
        ConfirmDialog2 d = new ConfirmDialog2.Builder(activity)
                .setTitle(R.string.dialog_info)
                .setMessage(R.string.feed_delete_dialog_desc)
                .setPositiveButton(R.string.feed_finish_dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        boolean isadmin = false;

                        try {
                            isadmin = MainActivity.mUserInfo.isAdmin();
                        } catch (Exception e) {

                        }

                        // Permission is checked again when the button is pressed, with admin
                        // status read afresh, so the delete runs only for the author or an admin.
                        if (!TextUtils.isEmpty(item.getUid()) && (item.getUid().equals(CommonUtils.getAuthUid(activity)) || isadmin)) {
                            try {
                                // Removes profileFeed/<owner uid>/<post key>. An exception is
                                // swallowed, and the rest of the deletion still runs.
                                new Firebase(PlupConfig.FIREBASE_AUTH_URL)
                                        .child("profileFeed")
                                        .child(uid)
                                        .child(item.getKey())
                                        .removeValue();
                            } catch (Exception e) {

                            }
                            // The main-list key is the author uid, two underscores and the
                            // timestamp; for example, uid u7 with timestamp 12345 gives u7__12345.
                            new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp()).addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    FeedMainInfo data = DataSnapshotParser.parseFeedMainInfo(snapshot);
                                    if (data != null) {

                                        // When the node parses to data, that data is written to
                                        // mainFeedListRemove under a key built the same way,
                                        // before the original is removed. A null parse skips the
                                        // copy but still removes the original.
                                        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedListRemove").child(data.getUid() + "__" + data.getTimeStamp()).setValue(data);
                                    }
                                    new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp()).removeValue();
                                }

                                @Override
                                public void onCancelled(FirebaseError firebaseError) {
                                    // A cancelled read still removes the node, just without the
                                    // copy.
                                    new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("mainFeedList").child(item.getUid() + "__" + item.getTimeStamp()).removeValue();
                                }
                            });

                            try {
                                // The local list changes at once, without waiting for the remote
                                // calls to finish.
                                items.remove(item);
                                ProfileChatAdapter.this.notifyDataSetChanged();
                            } catch (Exception e) {

                            }
                        }
                    }
                })
                .create();
        d.show();
    }
}
