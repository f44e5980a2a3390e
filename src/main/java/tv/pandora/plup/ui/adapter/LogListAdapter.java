/*
 * Binds a list of LogInfo records to RecyclerView rows, each showing a profile image and title, a
 * subject line, a relative time and an unread marker. Each record's description is parsed as JSON
 * to choose whose profile to show: the signed-in user's own profile or feed uid, else the sender,
 * else any other profile or feed uid. A row is filled first from the local database and then
 * refreshed by a ProfileViewBinder task. Tapping a row marks the record read and, when a profile
 * or feed uid was found, opens ProfileInfoActivity for that uid.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import org.json.JSONObject;

import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.LogInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.ProfileInfoActivity;

public class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
	String uid = "";
    boolean enabled = false;
    ArrayList<LogInfo> logs;
    LogItemClickListener itemClickListener;
    private DisplayImageOptions imageOptions;

    private Fragment fragment;

    /**
     * Leaves logs null, so getItemCount reports 0 rows for an adapter built this way.
     */
    public LogListAdapter(Activity context){
        this.activity = context;
    }
    
    public LogListAdapter(Activity context, ArrayList<LogInfo> logs, Fragment fragment){
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.img_list_channel_d)
                .build();
        this.activity = context;
        this.logs = logs;
        this.fragment = fragment;
    }

	public void setUid(String uid) {
		this.uid = uid;
	}
    
	@Override
	public int getItemViewType(int position) {
        // A single view type is used; onCreateViewHolder always builds a LogViewHolder, so the
        // instanceof check in onBindViewHolder always passes.
        return 1;
    }
	
    @Override 
    public int getItemCount() {
        return (null == logs ? 0 : logs.size());
    }

   	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LogViewHolder holder;
        
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.pushgetlist_row, viewGroup, false);

        holder = new LogViewHolder(view);
		
		return holder;
	}

	  @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            // The item is fetched before the type check, so position must be within logs even
            // though binding happens only for LogViewHolder.
            LogInfo item = logs.get(position);
	    	if(viewholder instanceof LogViewHolder){
	    		LogViewHolder holder = (LogViewHolder)viewholder;
			    goViewHolder(holder, position, item);
		
	    	}
	  }
	  
	public void goViewHolder(LogViewHolder holder, final int position, final LogInfo item) {
			// The divider above a row is hidden for the first row only, so no line appears above
			// the top entry.
			if (position == 0) {
                holder.topLine.setVisibility(View.GONE);
            } else {
				holder.topLine.setVisibility(View.VISIBLE);
			}

			// Holders are recycled, so every field is reset first; otherwise a row whose JSON
			// fails to parse or names no uid would keep the previous row's image, title and text.
			holder.image.setVisibility(View.GONE);
            holder.title.setVisibility(View.GONE);
			holder.image.setImageResource(R.drawable.img_profile_d_2);
			holder.title.setText("");
			holder.description.setText("");
			holder.date.setText("");
			
			if(item != null){
				String profileUid = "";
				String profileFeedKey = "";
				
				String activeUidProfile = "";
				// optString returns an empty string for a missing key, so absent keys fall through
				// to the isEmpty checks. Any exception, such as a description that is not JSON,
				// leaves the reset state, but the unread marker and date below are still set.
				try{
					JSONObject json = new JSONObject(item.getDesc());
					String senderUid = json.optString("senderUid");
					
					String profileFeedUid = json.optString("profileFeedUid");
					profileUid = json.optString("profileUid");
					profileFeedKey = json.optString("profileFeedKey");

					// profileUid is checked second and so wins; for
					// {"profileFeedUid":"a","profileUid":"b"} the chosen uid is "b", and with only
					// profileFeedUid "a" it is "a".
					if(!TextUtils.isEmpty(profileFeedUid)){
						activeUidProfile = profileFeedUid;
					}
					if(!TextUtils.isEmpty(profileUid)) {
						activeUidProfile = profileUid;
					}
					// Branch order: the chosen uid if it is the signed-in user's, then senderUid,
					// then the chosen uid for anyone else. With a chosen uid "b" that is not the
					// user's and senderUid "s", the row shows "s".
					if(!TextUtils.isEmpty(activeUidProfile) && activeUidProfile.equals(CommonUtils.getAuthUid(activity))){
						holder.image.setVisibility(View.VISIBLE);
						holder.title.setVisibility(View.VISIBLE);
						ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(activeUidProfile);
						if(info != null){
							CommonUtils.setProfileInfoFromDB(activity, info, holder.title, holder.image);
						}
						// The task is kept as the title view's tag so it stays reachable from the
						// recycled view.
						ProfileViewBinder task = new ProfileViewBinder(activity, activeUidProfile, holder.image, holder.title);
						task.executeOnExecutor(activeUidProfile);
						holder.title.setTag(task);
					}else if(!TextUtils.isEmpty(senderUid)){
						holder.image.setVisibility(View.VISIBLE);
						holder.title.setVisibility(View.VISIBLE);
						ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(senderUid);
						if(info != null){
							CommonUtils.setProfileInfoFromDB(activity, info, holder.title, holder.image);
						}
						ProfileViewBinder task = new ProfileViewBinder(activity, senderUid, holder.image, holder.title);
						task.executeOnExecutor(senderUid);
						holder.title.setTag(task);
					}else if(!TextUtils.isEmpty(activeUidProfile)){
                        holder.image.setVisibility(View.VISIBLE);

                        holder.title.setVisibility(View.VISIBLE);
                        ProfileInfo info = DBManager.createInstnace(activity).getProfileInfo(activeUidProfile);
                        if(info != null){
							CommonUtils.setProfileInfoFromDB(activity, info, holder.title, holder.image);
                        }
						ProfileViewBinder task = new ProfileViewBinder(activity, activeUidProfile, holder.image, holder.title);
						task.executeOnExecutor(activeUidProfile);
						holder.title.setTag(task);
					}
					
					// An empty or missing subject hides the description line instead of leaving a
					// blank gap.
					if(!TextUtils.isEmpty(json.optString("subject"))){
						holder.description.setText(json.optString("subject"));
						holder.description.setVisibility(View.VISIBLE);
					}else{
						holder.description.setVisibility(View.GONE);
					}
				}catch(Exception e){
					
				}
				
				// Only a value of exactly 1 shows the new marker; any other value hides it.
				if(item.getNewData() == 1){
					holder.newIcon.setVisibility(View.VISIBLE);
				}else{
					holder.newIcon.setVisibility(View.GONE);
				}
				
				// The age is measured against the server timestamp rather than the device clock.
				holder.date.setText(CommonUtils.getTimeBefore(activity, CommonUtils.getServerTimestamp(), item.getDbTime()));

                // Final copies are needed so the anonymous click listener can capture the values
                // chosen during parsing.
                final String activeUidProfile2 = activeUidProfile;
                final String profileFeedKey2 = profileFeedKey;
                holder.clickLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        // The record is marked read on every tap, even when no uid was found and
                        // nothing opens.
                        DBManager.createInstnace(activity).setPushGetListRead(item.getUid());
                        
                        // Both branches open the same screen for the chosen uid (never the
                        // sender); the first also passes the feed key so a specific feed entry can
                        // be addressed.
                        if(!TextUtils.isEmpty(activeUidProfile2) && !TextUtils.isEmpty(profileFeedKey2)){
                        	Intent intent = new Intent(activity, ProfileInfoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("uid", activeUidProfile2);
                            intent.putExtra("feedkey", profileFeedKey2);
                            ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(activeUidProfile2);
                            if(profileinfo != null) {
                                intent.putExtra("profileImgPath", profileinfo.getImgPath());
                            }
                            // Request code 1111 routes the result back to the hosting activity's
                            // onActivityResult.
                            activity.startActivityForResult(intent, 1111);
                        }else if(!TextUtils.isEmpty(activeUidProfile2)){
                        	Intent intent = new Intent(activity, ProfileInfoActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("uid", activeUidProfile2);
                            ProfileInfo profileinfo = DBManager.createInstnace(activity).getProfileInfo(activeUidProfile2);
                            if(profileinfo != null) {
                                intent.putExtra("profileImgPath", profileinfo.getImgPath());
                            }
                            activity.startActivityForResult(intent, 1111);
                        }
					}
				});
			}
		}
	  
	  	/**
	  	 * The stored listener is consulted by LogViewHolder's click handlers.
	  	 */
	  	public void SetOnItemClickListener(LogItemClickListener listener){
	  		this.itemClickListener = listener;
	  	}
    
        public interface LogItemClickListener{
        	public void onItemClick(View view , int position);
        	public void onItemLongClick(View view, int position);
        }
    
        /**
         * onClick and onLongClick forward the holder's position to itemClickListener only when one
         * is set.
         */
        class LogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
       	    RelativeLayout clickLayout;
       	 	LinearLayout background;
       	 	View topLine;
            ImageView image;
            View newIcon;
            TextView title;
            TextView description;
			TextView date;
       	    
       	    public LogViewHolder(View v) {
       	        super(v);
       	 		
       	 		background = (LinearLayout)v.findViewById(R.id.layout_bg);
       	        clickLayout = (RelativeLayout)v.findViewById(R.id.layout_click);
       	        image = (ImageView)v.findViewById(R.id.iv_img);
                topLine = v.findViewById(R.id.layout_top_line);
                newIcon = v.findViewById(R.id.iv_new);
       	        title = (TextView)v.findViewById(R.id.tv_title);
				description = (TextView)v.findViewById(R.id.tv_desc);
				date = (TextView)v.findViewById(R.id.tv_date);
       	    }
       	    
       	    @Override
       	    public void onClick(View v) {
       	        if (itemClickListener != null) {
       	            itemClickListener.onItemClick(v , getPosition());
       	        }
       	    }
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick(v , getPosition());
                }
                // Returning true consumes the long press so no ordinary click follows it.
                return true;
            }
    }
}
