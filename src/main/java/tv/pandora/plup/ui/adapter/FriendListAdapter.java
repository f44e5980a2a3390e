/*
 * Lists contacts as rows showing a profile name and image, the contact's name and a follow
 * checkbox. Each row is first filled from the local profile database and then refreshed by a
 * ProfileViewBinder task kept in the name view's tag; that task is told to exit when the row is
 * reused for another uid. Toggling the checkbox follows or unfollows through two Firebase writes
 * under user: one to the current user's mysubscribers entry and one to the other user's
 * subscribers entry. When the first write completes, the shared MainActivity.mUserInfo is updated,
 * a local ACTION_FRIEND_UPDATE broadcast is sent and the list redraws.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.ContactInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.ui.MainActivity;

public class FriendListAdapter extends ArrayAdapter<ContactInfo> {

    static class FriendViewHolder {
        LinearLayout layoutRoot;
        ImageView imageView;

        TextView nameView;

        TextView contactNameView;

        CheckBox checkBox;
    }

    private Context context;
    private ArrayList<ContactInfo> items;

    private int layoutResId;


    /**
     * context must be an Activity, because both Firebase methods cast it to reach the application
     * for analytics.
     */
    public FriendListAdapter(Context context, int layoutResourceId, ArrayList<ContactInfo> items) {
        super(context, layoutResourceId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FriendViewHolder holder = null;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, parent, false);
            holder = new FriendViewHolder();

            holder.layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
            holder.imageView = (ImageView) v.findViewById(R.id.iv_img);
            holder.nameView = (TextView) v.findViewById(R.id.tv_name);
            holder.checkBox = (CheckBox) v.findViewById(R.id.iv_profile_friend_add);
            holder.contactNameView = (TextView) v.findViewById(R.id.tv_contact_name);

            v.setTag(holder);
        } else {
            holder = (FriendViewHolder) v.getTag();
        }
        final ContactInfo item = items.get(position);
        ProfileViewBinder profileget = null;

        // the name view's tag holds the profile loading task bound to this row
        try {
            // A tag of another type makes the cast fail. That case is treated like having no tag
            // and leads to a new task below.
            profileget = (ProfileViewBinder) holder.nameView.getTag();
        } catch(Exception e) {

        }

        // A new load runs only when the row has no task yet or its task belongs to another uid, so
        // rebinding the same contact keeps the running task. If a cached profile exists in the
        // database, it fills the row right away; otherwise only the default image is set.
        if(profileget == null || !profileget.getUid().equals(item.getUid())) {

            if(profileget != null) {
                profileget.setExit(true);
            }

            ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());

            if(info != null) {
                CommonUtils.setProfileInfoFromDB(context, info, holder.nameView, holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.img_profile_d_2);
            }

            ProfileViewBinder task = new ProfileViewBinder(context, item.getUid(), holder.imageView, holder.nameView);
            task.executeOnExecutor(item.getUid());
            holder.nameView.setTag(task);
        }
        holder.contactNameView.setText(item.getContactName());

        // The checkbox mirrors CommonUtils.isMyFriend on every bind, so a recycled row never keeps
        // another contact's tick.
        if(CommonUtils.isMyFriend(item.getUid())) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // The signed-in user's own row hides the checkbox and shows the name in pink, so the user
        // cannot follow themselves from this list.
        if(CommonUtils.getAuthUid(context).equals(item.getUid())) {
            holder.checkBox.setVisibility(View.GONE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.pink_ranking_div));
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(Color.BLACK);
        }

        // The branch is chosen by isMyFriend at tap time, not by the checkbox's own checked state.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(CommonUtils.isMyFriend(item.getUid())) {
                    removeFriendFirebase(item, position);
                } else {
                    addFriendFirebase(item, position);
                }
            }
        });



        return v;
    }

    /**
     * When item has no display name, the name and image come from the local profile database. If
     * the uid is not stored there, both fall back to empty strings.
     */
    public void addFriendFirebase(final ProfileInfo item, final int position) {
        Firebase reference = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
        HashMap<String, Object> data = new HashMap<>();

        if(item.getDisplayName() == null) {
            ProfileInfo info = DBManager.createInstnace(context).getProfileInfo(item.getUid());
            data.put("displayName", info != null ? info.getDisplayName() : "");
            data.put("imgPath", info != null ? info.getImgPath() : "");
        } else {
            data.put("displayName", item.getDisplayName());
            data.put("imgPath", item.getImgPath());
        }


        // The completion callback runs whether or not the write failed, updating mUserInfo,
        // broadcasting and redrawing in both cases. The SubscriberInfo takes item's own name and
        // image, not the database values used for the write.
        reference.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).setValue(data, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                SubscriberInfo info = new SubscriberInfo();
                info.setUid(item.getUid());
                info.setDisplayName(item.getDisplayName());
                info.setImgPath(item.getImgPath());
                MainActivity.mUserInfo.addMysubscribers(info);

                Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                notifyDataSetChanged();
            }
        });

        // The reverse entry, under the other user's subscribers, records the current user's name,
        // image and a server timestamp as viewingDate. It is sent without waiting for the first
        // write, and its result is not acted on.
        HashMap<String, Object> data2 = new HashMap<>();
        data2.put("viewingDate", CommonUtils.getServerTimestamp());
        data2.put("displayName", CommonUtils.getAuthDiaplayName());
        data2.put("imgPath", CommonUtils.getAuthImgPath());

        reference = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
        reference.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).setValue(data2, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {

            }
        });

        // The analytics event fires as soon as both writes are issued, before either one
        // completes.
        PlupApplication application = (PlupApplication)((Activity)context).getApplication();
        application.generateEvent("event", "click:following", "contactFriendPopupListView");
    }

    public void removeFriendFirebase(final ProfileInfo item, final int position) {
        Firebase reference = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
        // Mirrors addFriendFirebase: the callback runs on success and failure alike, dropping the
        // uid from mUserInfo, broadcasting and redrawing.
        reference.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(item.getUid()).removeValue(new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                MainActivity.mUserInfo.removeMysubscribers(item.getUid());
                Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                notifyDataSetChanged();
            }
        });
        // The matching subscribers entry is removed in parallel with the first removal, and its
        // result is ignored.
        reference = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
        reference.child(item.getUid()).child("subscribers").child(CommonUtils.getAuthUid(context)).removeValue(new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {

            }
        });
        PlupApplication application = (PlupApplication)((Activity)context).getApplication();
        application.generateEvent("event", "click:unFollowing", "contactFriendPopupListView");
    }


}
