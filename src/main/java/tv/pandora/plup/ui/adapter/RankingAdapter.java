/*
 * Fills a ranking list, one row per user, with a profile image and name, a rank badge or number, a
 * like count and a follow/unfollow button. Positions 0–2 inflate a separate top layout unless
 * setRankingSearch was called, which makes every row use the normal layout with a transparent
 * background and no rank text. Profile data comes first from the local DB and is then refreshed by
 * a ProfileViewBinder kept as the name view's tag. Follow changes are written to two Firebase
 * paths and announced by a local broadcast. A missing like count is fetched once and stored back
 * into the item.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RankingInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.MainActivity;

public class RankingAdapter extends ArrayAdapter<RankingInfo> {

    private Context context;
    /**
     * The same list given to the superclass; getView reads rows from it directly by position.
     */
    private ArrayList<RankingInfo> items;
    private int layoutRes;
    private int topLayoutRes;
    /**
     * Indexed by position, so only positions 0–2 have a badge.
     */
    private int[] badgeIcons = new int[]{
            R.drawable.icon_ranking_1st_badge,
            R.drawable.icon_ranking_2nd_badge,
            R.drawable.icon_ranking_3rd_badge};
    /**
     * Screen label sent with every follow or unfollow analytics event; it stays localRankingView
     * until setAnalyticsScreenName replaces it.
     */
    private String screenName;
    /**
     * Set by setRankingSearch and never cleared; switches all rows to the plain search style.
     */
    private boolean rankingSearch;

    /**
     * res is the layout for ordinary rows, while the top-three layout is fixed.
     */
    public RankingAdapter(Context context, int res, ArrayList<RankingInfo> list) {
        super(context, res, list);
        this.context = context;
        this.items = list;
        this.layoutRes = res;
        topLayoutRes = R.layout.ranking_viewer_row_top;
        screenName = "localRankingView";
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int viewType = getItemViewType(position);

        ViewHolder holder;
        RankingInfo item;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // The layout is chosen only when a new view is inflated; a reused convertView keeps
            // its layout, so getItemViewType must keep top rows and normal rows apart.
            if (viewType == 0 && !rankingSearch) {
                v = vi.inflate(topLayoutRes, parent, false);
            } else {
                v = vi.inflate(layoutRes, parent, false);
            }

            holder = new ViewHolder();
            holder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
            holder.bottomDiv = (LinearLayout) v.findViewById(R.id.bottom_div);
            holder.topDiv = v.findViewById(R.id.top_div);
            holder.profileImage = (ImageView) v.findViewById(R.id.iv_img);
            holder.profileBadge = (ImageView) v.findViewById(R.id.iv_profile_badge);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.rankingView = (TextView) v.findViewById(R.id.tv_ranking);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.friendAddButton = (ImageView) v.findViewById(R.id.iv_profile_friend_add);
            holder.likeView = (TextView) v.findViewById(R.id.tv_profile_like);

            holder.introView = (TextView) v.findViewById(R.id.tv_introduce);

            // Search styling is applied only at inflation, because the holder's views keep it when
            // the view is reused.
            if (rankingSearch) {
                holder.layoutRoot.setBackgroundColor(Color.TRANSPARENT);
                holder.topDiv.setBackgroundColor(Color.TRANSPARENT);
                holder.rankingView.setVisibility(View.GONE);
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        item = items.get(position);

        ProfileViewBinder profileget = null;

        try {
            // The tag holds the binder that last loaded this row; if the tag is empty or the cast
            // fails, profileget stays null and the profile is reloaded.
            profileget = (ProfileViewBinder) holder.nameView.getTag();
        } catch (Exception e) {
        }


        // Reload only when the row now shows another user. For example, if a recycled row moves
        // from uid A to uid B, A's binder gets setExit(true) before a binder for B starts.
        if (profileget == null || !profileget.getUid().equals(item.getUid())) {

            if (profileget != null) {
                profileget.setExit(true);
            }

            // The cached profile fills the row at once; without one, a default image and an empty
            // name show until the binder runs.
            ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());

            if (info != null) {
                CommonUtils.setProfileInfoFromDB(context, info, holder.nameView, holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.img_profile_d_2);
                holder.nameView.setText("");
            }

            ProfileViewBinder task = new ProfileViewBinder(context, item.getUid(), holder.profileImage, holder.nameView, holder.introView);
            task.executeOnExecutor(item.getUid());
            // Kept so the next getView on this view can compare uids.
            holder.nameView.setTag(task);
        }

        if (CommonUtils.isMyFriend(item.getUid())) {
            holder.friendAddButton.setImageResource(R.drawable.icon_friend_minus_s);
        } else {
            holder.friendAddButton.setImageResource(R.drawable.icon_friend_plus_s);
        }


        // The signed-in user's own row hides the follow button (INVISIBLE keeps its space) and
        // shows the name in pink; every other row resets both, which recycled views need.
        if (CommonUtils.getAuthUid(context).equals(item.getUid())) {
            holder.friendAddButton.setVisibility(View.INVISIBLE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.pink_ranking_div));
        } else {
            holder.friendAddButton.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(Color.BLACK);
        }

        // A new listener is set on each bind so a click acts on this row's item. Both branches
        // change the link on both sides: the current user's mysubscribers entry and the target's
        // subscribers entry.
        holder.friendAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Friend state is read again at click time. An existing friend is unfollowed
                // (analytics value 0); anyone else is followed (value 1).
                if (CommonUtils.isMyFriend(item.getUid())) {
                    Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).removeValue(new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            MainActivity.mUserInfo.removeMysubscribers(item.getUid());
                        }
                    });
                    firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    firebase.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).removeValue(new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            // The broadcast is sent only after the target's subscribers entry has
                            // been removed, so receivers can refresh friend lists.
                            Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                    ((PlupApplication) ((Activity) context).getApplication()).generateEvent("event", "click:following", screenName, 0l);
                } else {
                    Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    HashMap<String, Object> data = new HashMap<String, Object>();

                    // With no name on the ranking item, the cached profile is used instead; if
                    // that profile is not in the DB, both values are left empty.
                    if (item.getName() == null) {
                        ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());
                        data.put("displayName", info != null ? info.getDisplayName() : "");
                        data.put("imgPath", info != null ? info.getImgPath() : "");
                    } else {
                        data.put("displayName", item.getName());
                        data.put("imgPath", item.getImgPath());
                    }

                    // The local SubscriberInfo added on completion takes its name and image from
                    // the item, not from data.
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
                    HashMap<String, Object> data2 = new HashMap<String, Object>();
                    // The target's subscribers entry gets the current user's name, image and a
                    // server timestamp as viewingDate.
                    data2.put("viewingDate", CommonUtils.getServerTimestamp());
                    data2.put("displayName", CommonUtils.getAuthDiaplayName());
                    data2.put("imgPath", CommonUtils.getAuthImgPath());
                    firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    firebase.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).setValue(data2, new Firebase.CompletionListener() {
                        @Override
                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                            Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });

                    ((PlupApplication) ((Activity) context).getApplication()).generateEvent("event", "click:following", screenName, 1l);
                }
            }
        });

        // In search mode the value 100 always falls to default, so no badge is set. Otherwise
        // positions 0–2 get a badge and later rows a number; for example, position 7 shows
        // ranking_format_number2 filled with "8".
        switch (rankingSearch ? 100 : position) {
            case 0: {
                // bottomDiv is hidden for ranks 1 and 2 and shown for rank 3, which closes the top
                // block.
                holder.bottomDiv.setVisibility(View.GONE);
                holder.profileBadge.setImageResource(badgeIcons[position]);
            }
            break;
            case 1: {
                holder.bottomDiv.setVisibility(View.GONE);
                holder.profileBadge.setImageResource(badgeIcons[position]);
            }
            break;
            case 2: {
                holder.profileBadge.setImageResource(badgeIcons[position]);
                holder.bottomDiv.setVisibility(View.VISIBLE);
            }
            break;
            case 3: {
                // Only position 3, the first normal row, shows topDiv; later rows hide it, which
                // also resets recycled views.
                holder.topDiv.setVisibility(View.VISIBLE);
                holder.rankingView.setText(String.format(
                        context.getString(R.string.ranking_format_number2),
                        String.valueOf(position + 1)));
            }
            break;
            default:
                holder.topDiv.setVisibility(View.GONE);
                holder.rankingView.setText(String.format(
                        context.getString(R.string.ranking_format_number2),
                        String.valueOf(position + 1)));
                break;
        }


        // like == -1 marks an unknown count. The row shows "-" while user/<uid>/like is read once;
        // a stored result makes later binds take the else branch.
        if (item.like == -1) {
            final TextView tv_profile_like_final = holder.likeView;
            tv_profile_like_final.setText("-");
            Firebase fb = new Firebase(PlupConfig.FIREBASE_URL)
                    .child("user")
                    .child(item.getUid())
                    .child("like");
            fb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long like = 0;

                    // The value may arrive as a number or as a numeric string; if both conversions
                    // fail, like stays 0.
                    try {
                        like = (long) dataSnapshot.getValue();
                    } catch (Exception e) {
                        try {
                            like = Long.parseLong((String) dataSnapshot.getValue());
                        } catch (Exception e1) {
                        }
                    }


                    // A result of 0 is stored but shown as "-". For example, 1234 is stored and
                    // passed as "1234" to makePriceComma.
                    if (like >= 0) {
                        item.like = like;
                        tv_profile_like_final.setText(like == 0 ? "-"
                                : CommonUtils.makePriceComma(String
                                .valueOf(item.like)));
                    }

                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        } else {
            // A stored 0 is passed to makePriceComma here, unlike the fetch path, which shows "-".
            holder.likeView.setText(CommonUtils.makePriceComma(String
                    .valueOf(item.like)));
        }


        return v;
    }

    /**
     * Caches a row's views on the view's tag so reuse skips findViewById; nameView's own tag holds
     * the ProfileViewBinder.
     */
    static class ViewHolder {
        LinearLayout layoutRoot;
        LinearLayout bottomDiv;
        View topDiv;
        ImageView profileImage;
        ImageView profileBadge;
        ImageView friendAddButton;
        TextView rankingView;
        TextView nameView;
        TextView likeView;
        TextView introView;
    }

    /**
     * Two layouts, top (0) and normal (1); ListView reuses a convertView only within the same
     * type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0–2 are type 0 even in search mode, where both types inflate the same layout.
        return position < 3 ? 0 : 1;
    }

    public void setAnalyticsScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Rows inflated before this call keep their earlier style, because search styling is applied
     * only at inflation.
     */
    public void setRankingSearch() {
        rankingSearch = true;
    }

}
