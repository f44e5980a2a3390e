/*
 * Binds each ViewerInfo in the list to a row showing the viewer's profile image, name, a follow
 * toggle icon and a chat-off marker, and handles follow or unfollow when the icon is tapped.
 * getView reuses rows through a view holder and loads the image in one of two ways: through the
 * shared ImageLoader for paths containing "://", or through BitmapLruCache with an ImageLoadTask
 * on a miss. It then sets icon, visibility and colour state from CommonUtils. Tapping the icon
 * writes or removes two Firebase nodes, one under the signed-in user's mysubscribers and one under
 * the viewer's subscribers. It updates MainActivity.mUserInfo when the first write completes and
 * sends a local ACTION_FRIEND_UPDATE broadcast when the second completes. The context passed in
 * must be an Activity whose application is a PlupApplication, because the click handler casts it
 * that way to log an analytics event.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;

public class ViewerFriendAdapter extends ArrayAdapter<ViewerInfo> {

    /**
     * Holds the row's child views, found once at inflation and stored as the row's tag, so a
     * recycled row is rebound without another findViewById pass.
     */
    static class ViewerFriendViewHolder {
        LinearLayout rootLayout;
        ImageView profileImage;
        TextView nameView;
        ImageView friendAddIcon;
        ImageView chattingOffIcon;
    }

    private Context context;
    private ArrayList<ViewerInfo> viewerList;
    private int resourceId;
    /**
     * Options for URL images: cached in memory and on disk, honouring EXIF orientation, decoded as
     * RGB_565, and replaced by img_profile_d_2 if loading fails.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Screen label sent with the follow and unfollow analytics events; the click handler reads it
     * only when tapped, so a later setAnalyticsScreenName call also affects rows already on
     * screen.
     */
    private String analyticsScreenName;

    public ViewerFriendAdapter(Context context, int resource,
            ArrayList<ViewerInfo> items) {
        super(context, resource, items);

        this.context = context;
        this.viewerList = items;
        this.resourceId = resource;
        this.analyticsScreenName = "viewerListPopupView";

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.img_profile_d_2)
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewerFriendViewHolder holder;

        // A null convertView means there is no row to recycle, so the resourceId layout is
        // inflated without attaching it to parent, and its children are cached in a new holder.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resourceId, parent, false);
            holder = new ViewerFriendViewHolder();
            holder.rootLayout = (LinearLayout) v.findViewById(R.id.layout_root);
            holder.profileImage = (ImageView) v.findViewById(R.id.iv_img);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.friendAddIcon = (ImageView) v.findViewById(R.id.iv_profile_friend_add);
            holder.chattingOffIcon = (ImageView) v.findViewById(R.id.iv_chatting_off);

            v.setTag(holder);

        } else {
            // A recycled row brings back its holder from the tag, so every view state below is set
            // on each call; otherwise the previous viewer's image, icon or colour would remain.
            holder = (ViewerFriendViewHolder) v.getTag();
        }

        final ViewerInfo item = viewerList.get(position);

        String imgpath = item.getImgPath();
        if (!TextUtils.isEmpty(imgpath)) {
            if (imgpath.contains("://")) {
                ImageLoader.getInstance().displayImage(imgpath, holder.profileImage, imageOptions);
            } else {
                try {
                    String mResultImageDataHash = "";
                    try {
                        if (imgpath.length() >= 10) {
                            mResultImageDataHash += imgpath.substring(imgpath.length() / 3, 5);
                            mResultImageDataHash += imgpath.substring(imgpath.length() / 3 * 2, 5);
                        } else {
                            mResultImageDataHash = imgpath;
                        }
                    } catch (Exception e) {
                        mResultImageDataHash = imgpath;
                    }

                    // A cache hit shows the bitmap at once; on a miss, ImageLoadTask runs with the
                    // path and the same key used for this lookup.
                    Bitmap bitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);
                    if (bitmap != null) {
                        holder.profileImage.setImageBitmap(bitmap);
                    } else {
                        new ImageLoadTask(holder.profileImage).execute(imgpath, mResultImageDataHash);
                    }
                } catch (Exception e) {
                    
                }
            }
        } else {
            // An empty or null path shows the default profile drawable, which also replaces any
            // image left from a recycled row.
            holder.profileImage.setImageResource(R.drawable.img_profile_d);
        }

        //set user name
        holder.nameView.setText(item.getName());
        
        //set friend icon
        if (CommonUtils.isMyFriend(item.getUid())) {
            // Friends get the minus icon and everyone else the plus icon, matching what a tap will
            // do.
            holder.friendAddIcon.setImageResource(R.drawable.icon_friend_minus_s);
        } else {
            holder.friendAddIcon.setImageResource(R.drawable.icon_friend_plus_s);
        }
        // The signed-in user's own row hides the toggle and tints the name pink; the else branch
        // restores visibility and black text for rows recycled from that case.
        if (CommonUtils.getAuthUid(context).equals(item.getUid())) {
            holder.friendAddIcon.setVisibility(View.GONE);
            //set color name
            holder.nameView.setTextColor(context.getResources().getColor(R.color.pink_ranking_div));
        } else {
            holder.friendAddIcon.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(Color.BLACK);
        }
        
        //set chatting off icon
        if (item.isChattingOff()) {
            holder.chattingOffIcon.setVisibility(View.VISIBLE);
        } else {
            holder.chattingOffIcon.setVisibility(View.GONE);
        }

        //toggle following on click
        holder.friendAddIcon.setOnClickListener(new View.OnClickListener() {
            // Friend status is checked again at tap time, not taken from bind time, so the action
            // follows the current state in CommonUtils; unfollow logs click:following with value 0
            // and follow with value 1.
            @Override
            public void onClick(View v) {
                if (CommonUtils.isMyFriend(item.getUid())) {
                	Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    // Unfollow first removes the viewer from the signed-in user's mysubscribers;
                    // the completion callback updates mUserInfo without checking firebaseError, so
                    // it runs on failure too.
                    firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).removeValue(new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            MainActivity.mUserInfo.removeMysubscribers(item.getUid());
                        }
                    });
                    //remove subscriber to friend
                    firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    // The matching entry under the viewer's subscribers is removed at the same
                    // time; neither write waits for the other, so the broadcast from this
                    // completion can arrive before or after mUserInfo changes.
                    firebase.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).removeValue(new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                    
                    ((PlupApplication)((Activity) context).getApplication()).generateEvent("event", "click:following", analyticsScreenName, 0L);
                } else {
                    // Follow path: the record stored under mysubscribers needs a display name and
                    // image path for this viewer.
                    Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    // A viewer with no name takes its name and image from the local profile DB.
                    // With no profile row for that uid, both values are left empty.
                    if (item.getName() == null) {
                        ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());
                        data.put("displayName", info != null ? info.getDisplayName() : "");
                        data.put("imgPath", info != null ? info.getImgPath() : "");
                    } else {
                        data.put("displayName", item.getName());
                        data.put("imgPath", item.getImgPath());
                    }
                    // After this write completes, a SubscriberInfo is added to mUserInfo. It is
                    // built from the item's own name and image, not from the database fallback
                    // values written above.
                    firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).setValue(data, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            SubscriberInfo info = new SubscriberInfo();
                            info.setUid(item.getUid());
                            info.setDisplayName(item.getName());
                            info.setImgPath(item.getImgPath());
                            MainActivity.mUserInfo.addMysubscribers(info);
                        }
                    });
                    //add subscriber to friend
                    HashMap<String, Object> data2 = new HashMap<String, Object>();
                    // The reverse record under the viewer's subscribers carries a server timestamp
                    // plus the signed-in user's own name and image.
                    data2.put("viewingDate", CommonUtils.getServerTimestamp());
                    data2.put("displayName", CommonUtils.getAuthDiaplayName());
                    data2.put("imgPath", CommonUtils.getAuthImgPath());
                    firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    // Its completion sends the same ACTION_FRIEND_UPDATE local broadcast as the
                    // unfollow path.
                    firebase.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).setValue(data2, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });

                    ((PlupApplication)((Activity) context).getApplication()).generateEvent("event", "click:following", analyticsScreenName, 1L);
                }
            }
        });

        return v;
    }
    
    /**
     * Replaces the default viewerListPopupView label for both analytics events.
     */
    public void setAnalyticsScreenName(String analyticsScreenName) {
        this.analyticsScreenName = analyticsScreenName;
    }
}
