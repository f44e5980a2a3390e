/*
 * Adapts a list of LiveInfo entries into ListView-style rows. Each row inflates livelist_row and
 * keeps its child views in a RowHolder stored as the row's tag, so recycled rows skip the lookups.
 * getView fills a row from its item: the capture image comes from a URL through the Universal
 * Image Loader, or from inline data through a bitmap cache and a background task; the broadcaster
 * profile comes through ProfileViewBinder; counters, badges and private and friend markers are set
 * directly. The items list is the same object given to the superclass, so the caller changes it
 * and then notifies the adapter.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CircleImageView;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;

public class LiveListAdapter2 extends ArrayAdapter<LiveInfo> {
	  private Context context;
	  private ArrayList<LiveInfo> items;
	  private boolean isAdmin;
	  private int imageWidth;
	  
	  /**
	   * Shared options for every image load here: memory and disk caching, EXIF orientation
	   * honored, and RGB_565 bitmaps, which use two bytes per pixel instead of four.
	   */
	  private DisplayImageOptions imageOptions;
	  
	  /**
	   * Height in pixels of each row's capture frame, fixed once in the constructor from the
	   * screen width.
	   */
	  private int imageHeight;

	  public LiveListAdapter2(Context context, int textViewResourceId,
	      ArrayList<LiveInfo> objects) {
	    super(context, textViewResourceId, objects);
	    this.context = context;
	    this.items = objects;
	    // Half the screen width less 40dp, scaled by 3/2 in integer steps. With a 1080px screen
	    // and 40dp at 120px: (1080 - 120) / 2 = 480, times 3 = 1440, divided by 2 gives 720.
	    imageHeight = (context.getResources().getDisplayMetrics().widthPixels - CommonUtils.getDpToPix(context, 40))/2*3/2;
	    imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
	  	.cacheOnDisk(true)
	  	.considerExifParams(true)
	  	.bitmapConfig(Bitmap.Config.RGB_565)
	  	.build();
	  }
	  
	  public void setImageWidth(int width) {
		  this.imageWidth = width;
	  }
	  
	  public void setIsAdmin(boolean isAdmin) {
		  this.isAdmin = isAdmin;
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    RowHolder holder = null;

	    // Only a freshly inflated row needs its views looked up and its capture frame resized; a
	    // recycled row already carries both through its tag.
	    if (row == null) {
	      LayoutInflater inflater = (LayoutInflater) getContext()
	          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.livelist_row, parent, false);

	      holder = new RowHolder();
	      holder.layoutRoot = (LinearLayout) row.findViewById(R.id.layout_root);
	      holder.layoutCaptureImg = (FrameLayout) row.findViewById(R.id.layout_capture_img);
	      // The cast requires the frame's parent in livelist_row to be a LinearLayout.
	      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.layoutCaptureImg.getLayoutParams();
	      params.height = imageHeight;
	      holder.layoutCaptureImg.setLayoutParams(params);
	      holder.layoutIsFriend = (LinearLayout) row.findViewById(R.id.layout_is_friend);
	      holder.ivCapture = (ImageView)row.findViewById(R.id.iv_capture);
	      holder.ivIcon = (ImageView)row.findViewById(R.id.iv_icon);
	      holder.ivImg = (CircleImageView)row.findViewById(R.id.iv_img);
	      holder.tvName = (TextView)row.findViewById(R.id.tv_name);
	      holder.tvName.setPaintFlags(holder.tvName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
	      holder.tvSubject = (TextView)row.findViewById(R.id.tv_subject);	      
	      holder.tvViewerCount = (TextView)row.findViewById(R.id.tv_viewer_count);
	      holder.tvTime = (TextView)row.findViewById(R.id.tv_time);
	      holder.layoutAdmin = (LinearLayout)row.findViewById(R.id.layout_admin);
	      holder.tvSingo = (TextView)row.findViewById(R.id.tv_singo);	 
	      holder.layPrivate = (LinearLayout)row.findViewById(R.id.lay_private);
	      holder.layViewerCount = (LinearLayout)row.findViewById(R.id.lay_viewer_count);
	      holder.ivVodPlay = (ImageView)row.findViewById(R.id.iv_vod_play);
	      holder.ivIconLive = (ImageView)row.findViewById(R.id.iv_icon_live);
	      
	      row.setTag(holder);
	    } else {
	      holder = (RowHolder) row.getTag();
	    }
	    
	    final LiveInfo item = items.get(position);
	    
	    // Placeholder entries keep their slot in the layout (INVISIBLE, not GONE). They also clear
	    // the name tag, so the next real item bound to this row reloads its profile.
	    if(item.isEmptyView) {
	    	holder.layoutRoot.setVisibility(View.INVISIBLE);
	    	holder.tvName.setTag("");
	    } else {
	    	// A row is marked private when its key begins with "P" or its private flag equals 1.
	    	if(item.getKey().startsWith("P") || item.getIsPrivate() == 1) {//Set private room
	    		holder.layPrivate.setVisibility(View.VISIBLE);
	    	} else {
	    		holder.layPrivate.setVisibility(View.GONE);
	    	}
	    	
	    	holder.layoutRoot.setVisibility(View.VISIBLE);
	    	
	    	String url = item.getCapturePath();
	    	String badgepath = (String)item.getBackground_animation().get("badge");
	    	
	    	//Load Capture Image
	    	holder.ivCapture.setImageResource(R.drawable.img_list_channel_d);
	    	
	    	// A non-empty capture URL wins; inline capture data is used only when the URL is null
	    	// or empty.
	    	if(url != null && !"".equals(url)) {
				ImageLoader.getInstance().displayImage(url, holder.ivCapture, imageOptions);
	    	} else {
	    		String data = item.getCaptureData();
	    		if(!TextUtils.isEmpty(data)) {
	    			// Decoded captures are cached under the data hash, so a row scrolled back into
	    			// view is filled at once instead of being decoded again.
	    			Bitmap bitmap = BitmapLruCache.getInstance().get(item.getCaptureDataHash());
	    			if(bitmap != null) {
	    				holder.ivCapture.setImageBitmap(bitmap);
	    			} else {
	    				holder.ivCapture.setImageResource(R.drawable.img_list_channel_d);
	    				new ImageLoadTask(holder.ivCapture).execute(data, item.getCaptureDataHash());
	    			}
	    		}
	    	}
	    	
	    	  
	    	item.getImgPath();
	    	  
	    	String tempUid = null;
	    	final TextView nameView = holder.tvName;
	    	final ImageView imageView = holder.ivImg;
	    	
		    // The name view's tag holds the uid whose profile this row already shows. A missing
		    // tag makes toString throw, which leaves tempUid null and forces a load.
		    try {
		    	tempUid = holder.tvName.getTag().toString();
		    } catch(Exception e) {}
    	  
		    // Profile image and name are reset and fetched again only when the row now shows a
		    // different uid, which spares a reload when the same item is rebound.
		    if(tempUid == null || !tempUid.equals(item.getUid())) {
		    	holder.ivImg.setImageResource(R.drawable.img_profile_d_2);
		    	holder.tvName.setText("");
		    	new ProfileViewBinder(context, holder.ivImg, holder.tvName).executeOnExecutor(item.getUid());
		    	holder.tvName.setTag(item.getUid());
		    }
		    
		    // A new listener is set on every bind because it captures this row's item. It passes
		    // the uid and the name currently shown, and stores the profile drawable in
		    // MainActivity before starting ProfileInfoActivity. The casts require context to be an
		    // Activity.
		    holder.ivImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ProfileInfoActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("uid", item.getUid());
					i.putExtra("displayName", nameView.getText().toString());      
			  
					MainActivity.mSelectImgDrawable = imageView.getDrawable();
					context.startActivity(i);
			  
					((Activity)context).overridePendingTransition(0, 0);
					((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:editName", "mainListView");
				}
			});
	    	
		    holder.tvSubject.setText(item.getTitle());
		    
			// With a positive unique count, the text reads the view count, " / ", then the unique
			// count, each passed through CommonUtils.makePriceComma. For example, 1234 views and
			// 56 unique viewers show both formatted numbers joined by the slash.
			if(item.getUvCount() > 0) {
				holder.tvViewerCount.setText(CommonUtils.makePriceComma(String.valueOf(item.getViewCount())) + " / " + CommonUtils.makePriceComma(String.valueOf(item.getUvCount())));
			} else {
				holder.tvViewerCount.setText(CommonUtils.makePriceComma(String.valueOf(item.getViewCount())));
			}
			
			// A non-blank VOD path marks a replay: the counter is hidden and the play icon shown.
			// The counter comes back, showing the VOD unique count, only when that count is
			// positive.
			if(item.getVodPath() != null && !"".equals(item.getVodPath().trim())){//VOD
				holder.layViewerCount.setVisibility(View.GONE);
				holder.ivVodPlay.setVisibility(View.VISIBLE);
				
				if(item.getVodUvCount() > 0) {
					holder.layViewerCount.setVisibility(View.VISIBLE);
					holder.tvViewerCount.setText(CommonUtils.makePriceComma(String.valueOf(item.getVodUvCount())));
				}
			} else {
				holder.layViewerCount.setVisibility(View.VISIBLE);
				holder.ivVodPlay.setVisibility(View.GONE);
			}
			
			holder.tvTime.setText(CommonUtils.getTimeBefore(context, CommonUtils.getServerTimestamp(), item.getStartTime()));
			
			if(CommonUtils.isMyFriend(item.getUid())) {
				holder.layoutIsFriend.setVisibility(View.VISIBLE);
			} else {
				holder.layoutIsFriend.setVisibility(View.GONE);
			}
			
			if(item.getVodPath() != null && !"".equals(item.getVodPath().trim())){
				holder.ivIcon.setVisibility(View.GONE);
				
				holder.ivIconLive.setImageResource(R.drawable.icon_view_vod_ver2);
			} else {
				// Live items pick a label by user type: 0, 1 or 100, and 200 each map to a fixed
				// drawable. Any other type falls back to the "badge" URL from the background
				// animation map, and the label is hidden when that URL is empty.
				if(item.getUserType() == 0) {
					holder.ivIcon.setVisibility(View.VISIBLE);
					holder.ivIcon.setImageResource(R.drawable.img_channel_label);
					
					holder.ivIconLive.setImageResource(R.drawable.icon_view_live);
				} else if(item.getUserType() == 1 || item.getUserType() == 100) {
					holder.ivIcon.setVisibility(View.VISIBLE);
					holder.ivIcon.setImageResource(R.drawable.climixtv);
					
					holder.ivIconLive.setImageResource(R.drawable.icon_view_live);
				} else if(item.getUserType() == 200) {
					holder.ivIcon.setVisibility(View.VISIBLE);
					holder.ivIcon.setImageResource(R.drawable.creek_and_river_korea);
					
					holder.ivIconLive.setImageResource(R.drawable.icon_view_live);
				} else if(!TextUtils.isEmpty(badgepath)) {
					ImageLoader.getInstance().displayImage(badgepath, holder.ivIcon, imageOptions);
					holder.ivIcon.setVisibility(View.VISIBLE);
					
					holder.ivIconLive.setImageResource(R.drawable.icon_view_live);
				} else {
					holder.ivIcon.setVisibility(View.GONE);
					
					holder.ivIconLive.setImageResource(R.drawable.icon_view_live);
				}
			}
			
			// Only the last row gets 60dp of bottom padding. Every other row resets it to 0, since
			// a recycled last row would otherwise keep the extra space.
			if(position == items.size() - 1) {
				holder.layoutRoot.setPadding(CommonUtils.getDpToPix(context, 6), CommonUtils.getDpToPix(context, 12), CommonUtils.getDpToPix(context, 6), CommonUtils.getDpToPix(context, 60));
			} else {
				holder.layoutRoot.setPadding(CommonUtils.getDpToPix(context, 6), CommonUtils.getDpToPix(context, 12), CommonUtils.getDpToPix(context, 6), 0);
			}
			
			// Any exception here, such as one from reading the report list, is swallowed and
			// leaves the admin area as it was.
			try {
				if(isAdmin) {
					holder.layoutAdmin.setVisibility(View.VISIBLE);
					holder.tvSingo.setText(String.valueOf(item.getReportUser().size()));
				} else {
					holder.layoutAdmin.setVisibility(View.GONE);
				}
			} catch(Exception e) {}
	    }  
	    
	    return row;
	  }
	  
	    /**
	     * Holds the child views of one inflated row; getView stores it as the row's tag and reads
	     * it back when a row is recycled.
	     */
	    static class RowHolder {
	        LinearLayout layoutRoot;
	        FrameLayout layoutCaptureImg;
		    ImageView ivCapture;
		    LinearLayout layoutIsFriend;
		    ImageView ivIcon;
		    CircleImageView ivImg;
		    TextView tvName;
		    TextView tvSubject;	      
		    TextView tvViewerCount;
		    TextView tvTime;
		    LinearLayout layoutAdmin;
		    TextView tvSingo;
		    LinearLayout layPrivate;
		    LinearLayout layViewerCount;
		    ImageView ivVodPlay;
		    ImageView ivIconLive;
	    }
}
