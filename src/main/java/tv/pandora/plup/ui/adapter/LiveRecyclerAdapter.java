/*
 * Binds LiveInfo entries to RecyclerView rows through the ParallaxRecyclerAdapter hooks
 * onCreateViewHolderImpl, onBindViewHolderImpl and getItemCountImpl. The row layout and the
 * capture frame size depend on the row type set through setRowType, which is read when a holder is
 * created. Binding loads the capture image through Fresco over a random placeholder colour,
 * fetches the broadcaster profile through ProfileViewBinder, and sets counters, badges and admin
 * details; taps go to an optional ItemClickListener. The items list is shared with the caller. The
 * caller changes it and then reports the change through clearItems, addItem, addItems or
 * removeItem, which only send notifications and move an insertion cursor.
 */
package tv.pandora.plup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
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
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.h.a.ParallaxRecyclerAdapter;

import java.util.ArrayList;
import java.util.Random;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CircleImageView;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;

public class LiveRecyclerAdapter extends ParallaxRecyclerAdapter {

    /**
     * Public row type codes, with the same values as the private constants below: 0 linear, 1
     * grid, 2 staggered, 3 short linear. Callers pass them to setRowType.
     */
    public static final int ROW_TYPE_GRID = 1;
    public static final int ROW_TYPE_LINEAR = 0;
    public static final int ROW_TYPE_LINEAR_SHORT = 3;
    public static final int ROW_TYPE_STAGGERDGRID = 2;

    /**
     * Private copies used as case labels in setRowType. That works because these are final fields
     * with constant-expression initializers.
     */
    private final int rowTypeLinear = 0;
    private final int rowTypeGrid = rowTypeLinear + 1;
    private final int rowTypeStaggered = rowTypeGrid + 1;
    private final int rowTypeLinearShort = 3;

    /**
     * The current row type and the layout it selects; setRowType updates both together.
     */
    private int rowType = rowTypeLinear;
    private int rowLayoutId = R.layout.livelist_new_live_row;
    
    private final Context context;
    private final RecyclerView recyclerView;
    
    private ArrayList<LiveInfo> items;
    private DisplayImageOptions imageOptions;
    private int imageWidth;
    private int rowImageWidth;
    private ItemClickListener itemClickListener;
    
    /**
     * Eight flat colours. One is picked at random as the background behind each capture image
     * until Fresco draws the image.
     */
    private ColorDrawable[] placeholderColors = new ColorDrawable[]{
			new ColorDrawable(Color.parseColor("#9ACCCD")),
			new ColorDrawable(Color.parseColor("#8FD8A0")),
			new ColorDrawable(Color.parseColor("#CBD890")),
			new ColorDrawable(Color.parseColor("#DACC8F")),
			new ColorDrawable(Color.parseColor("#D9A790")),
			new ColorDrawable(Color.parseColor("#D18FD9")),
			new ColorDrawable(Color.parseColor("#FF6772")),
			new ColorDrawable(Color.parseColor("#DDFB5C"))
	};
    
    private boolean isAdmin;
       
    /**
     * Insertion cursor: the adapter position where the next addItem or addItems notification
     * starts.
     */
    private int currentItemId = 0;

    public LiveRecyclerAdapter(final Context context, final RecyclerView recyclerView, final ArrayList<LiveInfo> items){
    	super(items);
    	this.context = context;
    	this.recyclerView = recyclerView;
    	this.items = items;
    	// Half the screen width less 15dp, scaled by 6/5 in integer steps. With a 1080px screen
    	// and 15dp at 45px: (1080 - 45) / 2 = 517, times 6 = 3102, divided by 5 gives 620.
    	rowImageWidth = (context.getResources().getDisplayMetrics().widthPixels - CommonUtils.getDpToPix(context, 15))/2*6/5;
    	imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
	  	.cacheOnDisk(true)
	  	.considerExifParams(true)
	  	.bitmapConfig(Bitmap.Config.RGB_565)
	  	.build();
	}
    
    /**
     * Reports the first count positions as removed and resets the cursor; the caller must already
     * have emptied the list. A count of zero or less sends no notification but still resets the
     * cursor.
     */
    public void clearItems(final int count) {
    	if(count > 0) {
    		notifyItemRangeRemoved(0, count);
    	}

     	currentItemId = 0;
    }

    /**
     * Reports one row inserted at the cursor and then advances it, so calls after clearItems
     * append at positions 0, 1, 2 and so on. The item must already be in the list at that index.
     */
    public void addItem() {
    	notifyItemInserted(currentItemId);
    	Log.e("robin.sortlist", "addItems mCurrentItemId = " + currentItemId + " itemCount = " + items.size());
    	currentItemId ++;
    }
    
    /**
     * Reports count rows inserted from the cursor and moves it past them. For example, with the
     * cursor at 5, addItems(3) notifies positions 5 to 7 and leaves the cursor at 8.
     */
    public void addItems(final int count){
    	notifyItemRangeInserted(currentItemId, count);
    	Log.e("robin.sortlist", "addItems mCurrentItemId = " + currentItemId);
    	currentItemId += count;
	}
    
    /**
     * Only sends a notification; the cursor does not move, so a later addItem still starts at the
     * old cursor value.
     */
    public void removeItem(final int position) {
    	notifyItemRemoved(position);
    }
    
    public void setImageWidth(int width) {
		this.imageWidth = width;
	}
    
    public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	@Override
    public RecyclerView.ViewHolder onCreateViewHolderImpl(final ViewGroup viewGroup, final ParallaxRecyclerAdapter parallaxRecyclerAdapter, int viewType) {
    	// The layout comes from the current row type, not from viewType. Holders created after
    	// setRowType use the new layout, while holders already built keep the old one.
    	int layoutId = rowLayoutId;
		
        final View v = LayoutInflater.from(context)
                                     .inflate(layoutId, viewGroup, false);

        return new LiveRowHolder(v, viewType);
    }

    @Override
    public void onBindViewHolderImpl(final RecyclerView.ViewHolder viewHolder, final ParallaxRecyclerAdapter parallaxRecyclerAdapter, int position) {
    	// The cast holds because onCreateViewHolderImpl only ever returns LiveRowHolder.
    	LiveRowHolder holder = (LiveRowHolder)viewHolder;
    	
    	// Marking the holder unrecyclable keeps RecyclerView from reusing it for another position
    	// after it leaves the screen.
    	holder.setIsRecyclable(false);
        
    	final LiveInfo item = items.get(position);
    	
    	// Placeholder entries keep their slot (INVISIBLE, not GONE) and clear the name tag, so a
    	// later real item reloads the profile.
    	if(item.isEmptyView) {
	    	holder.layoutRoot.setVisibility(View.INVISIBLE);
	    	holder.tvName.setTag("");
	    } else {
	    	
	    	if(item.getKey().startsWith("P") || item.getIsPrivate() == 1) {//Set private room
	    		holder.layPrivate.setVisibility(View.VISIBLE);
	    	} else {
	    		holder.layPrivate.setVisibility(View.GONE);
	    	}
	    	
	    	holder.layoutRoot.setVisibility(View.VISIBLE);
	    	
	    	String url = item.getCapturePath();
	    	String badgepath = (String)item.getBackground_animation().get("badge");
	    	// A random colour is set on every bind, so the same item can show a different
	    	// placeholder colour when it is rebound.
	    	holder.ivCapture.setBackgroundDrawable(getRandomDrawbleColor());
	    	// With no capture URL, only the placeholder colour shows. Otherwise a Fresco
	    	// controller is built for the URL, and its listener starts animated images once the
	    	// final image is set. Parse or build errors are swallowed and leave the placeholder in
	    	// place.
	    	if(url != null && !"".equals(url)) {
	    		try {
		    		Uri videoUri = Uri.parse(url);
		    		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(videoUri).build();
			    	DraweeController mImagePipelineController = Fresco.newDraweeControllerBuilder()
			                .setControllerListener(new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>(){
			                	@Override
			                	public void onSubmit(String id, Object callerContext) {
			                	}
			                	
			                	@Override
			                	public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable animatable) {
			                		if(animatable != null) {
			                			try {
			                				animatable.start();
			                			} catch(Exception e) {}
			                		}
			                	}
			                	
			                	@Override
			                	public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {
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
			                .setImageRequest(request)
			                .build();
			    	  
			    	holder.ivCapture.setController(mImagePipelineController);
	    		} catch(Exception e) {}
	    	}
	    	
	    	item.getImgPath();
	    	  
	    	String tempUid = null;
	    	final TextView nameView = holder.tvName;
	    	final ImageView imageView = holder.ivImg;
	    	
		    // The name tag stores the uid already loaded into this row. A missing tag makes
		    // toString throw, tempUid stays null, and the profile is fetched.
		    try {
		    	tempUid = holder.tvName.getTag().toString();
		    } catch(Exception e) {}
    	  
		    if(tempUid == null || !tempUid.equals(item.getUid())) {
		    	holder.ivImg.setImageResource(R.drawable.img_profile_d_2);
		    	holder.tvName.setText("");
		    	new ProfileViewBinder(context, holder.ivImg, holder.tvName).executeOnExecutor(item.getUid());
		    	holder.tvName.setTag(item.getUid());
		    }
		    
		    // Tapping the profile area opens ProfileInfoActivity with the uid and the name now
		    // shown, after storing the avatar drawable in MainActivity. Context must be an
		    // Activity for the casts.
		    holder.layoutProfileInfo.setOnClickListener(new View.OnClickListener() {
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
		    // Here the counter shows only the unique count; the VOD branch below may replace it.
		    holder.tvViewerCount.setText(CommonUtils.makePriceComma(String.valueOf(item.getUvCount())));
			
			// A non-blank VOD path hides the counter, then shows it again with the VOD unique
			// count only when that count is positive.
			if(item.getVodPath() != null && !"".equals(item.getVodPath().trim())){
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
			
			holder.ivVodPlay.setVisibility(View.GONE);
			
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
				// Label by user type: 0, 1 or 100, and 200 each map to a fixed drawable. Other
				// types load the "badge" URL from the background animation map, or hide the label
				// when that URL is empty.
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
			
			// Admins see five lines: report count, server, OS, time since start and unique count.
			// Any exception, such as from a missing report list, is swallowed and leaves the admin
			// view as it was.
			try {
				if(isAdmin) {
					
					holder.layoutAdmin.setVisibility(View.VISIBLE);
					String server = "";
					if(!TextUtils.isEmpty(item.getUrl())) {
						String[] serverTemps = item.getUrl().split(".stream-host.example");
						if(serverTemps != null && serverTemps.length > 0) {
							server = serverTemps[0];
						}
					}
					
					String listenTime = CommonUtils.getTimeBefore(context, CommonUtils.getServerTimestamp(), item.getStartTime());
					holder.tvSingo.setText(String.valueOf(item.getReportUser().size())
							+ "\n" + server
							+ "\n" + item.getOs()
							+ "\n" + listenTime
							+ "\n" + item.getUvCount());
				} else {
					holder.layoutAdmin.setVisibility(View.GONE);
				}
			} catch(Exception e) {}
			
			// The listeners capture the position passed to this bind, so they report that index
			// even if the list later shifts. With no listener set, taps do nothing.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemClickListener != null) {
						itemClickListener.onItemClick(v, position);
					}
				}
			});
			
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					if(itemClickListener != null) {
						itemClickListener.onItemLongClick(v, position);
					}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
	    }
    }
    
    @Override
    public int getItemCountImpl(ParallaxRecyclerAdapter parallaxRecyclerAdapter) {
        return items.size();
    }
    
    public interface ItemClickListener {
    	public void onItemClick(View v, int position);
    	public void onItemLongClick(View v, int position);
    }
    
    public void setOnItemClickListener(ItemClickListener listener) {
    	itemClickListener = listener;
    }
    
    /**
     * A non-static inner class, because its sizing reads the adapter's rowType and context.
     */
    public class LiveRowHolder extends RecyclerView.ViewHolder {
    	
    	int viewType;
    	
        LinearLayout layoutRoot;
        FrameLayout layoutCaptureImg;
        FrameLayout layoutListImage;
	    SimpleDraweeView ivCapture;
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
	    LinearLayout layoutProfileInfo;
	    ImageView ivVodPlay;
	    ImageView ivIconLive;
        
        public LiveRowHolder(final View view, int viewType) {
            super(view);
            
            this.viewType = viewType;
            
            layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
            layoutCaptureImg = (FrameLayout) view.findViewById(R.id.layout_capture_img);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layoutCaptureImg.getLayoutParams();
            // The short linear row sets its image frame to two fifths of the screen width at an
            // 11:6 ratio: on a 1080px screen, width 432 and height 432 * 6 / 11 = 235. Other types
            // make the capture frame full width at that ratio: 1080 * 6 / 11 = 589.
            if(rowType == rowTypeLinearShort) {
            	int width = CommonUtils.getScreenWidth(context) * 2 / 5;
        	  	params.height = width * 6/11;
        	  	layoutCaptureImg.setLayoutParams(params);
        	  	
        	  	layoutListImage = (FrameLayout) view.findViewById(R.id.layout_list_image);
        	  	LinearLayout.LayoutParams params_layout_list = (LinearLayout.LayoutParams)layoutListImage.getLayoutParams();
        	  	params_layout_list.width = width;
        	  	params_layout_list.height = width * 6/11;
        	  	layoutListImage.setLayoutParams(params_layout_list);
            } else {
            	params.height = CommonUtils.getScreenWidth(context) * 6/11;
            	layoutCaptureImg.setLayoutParams(params);
            }
            layoutIsFriend = (LinearLayout) view.findViewById(R.id.layout_is_friend);
            ivCapture = (SimpleDraweeView)view.findViewById(R.id.iv_capture);
            ivIcon = (ImageView)view.findViewById(R.id.iv_icon);
            ivImg = (CircleImageView)view.findViewById(R.id.iv_img);
            tvName = (TextView)view.findViewById(R.id.tv_name);
            tvName.setPaintFlags(tvName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            tvSubject = (TextView)view.findViewById(R.id.tv_subject);	      
            tvViewerCount = (TextView)view.findViewById(R.id.tv_viewer_count);
            tvTime = (TextView)view.findViewById(R.id.tv_time);
            layoutAdmin = (LinearLayout)view.findViewById(R.id.layout_admin);
            tvSingo = (TextView)view.findViewById(R.id.tv_singo);	 
            layPrivate = (LinearLayout)view.findViewById(R.id.lay_private);
            layViewerCount = (LinearLayout)view.findViewById(R.id.lay_viewer_count);
            ivVodPlay = (ImageView)view.findViewById(R.id.iv_vod_play);
            ivIconLive = (ImageView)view.findViewById(R.id.iv_icon_live);
            
            layoutProfileInfo = (LinearLayout) view.findViewById(R.id.layout_profile_info);
        }

    }
    
    /**
     * Switches the layout only when the type changes, and sends no notification, so existing
     * holders keep their layout until new ones are created. An unknown code is stored but leaves
     * the previous layout in place.
     */
    public void setRowType(int rowType) {
        if(rowType != this.rowType) {
        	this.rowType = rowType;
        	switch(this.rowType) {
            case rowTypeLinear:
            	rowLayoutId = R.layout.livelist_new_live_row;
            	break;
            case rowTypeGrid:
            	rowLayoutId = R.layout.livelist_new_row;
            	break;
            case rowTypeStaggered:
            	rowLayoutId = R.layout.livelist_new_row;
            	break;
            case rowTypeLinearShort:
            	rowLayoutId = R.layout.livelist_new_live_row2;
            	break;
            }
        }
    }
    
    public int getRowType() {
        return rowType;
    }
    
    /**
     * A new Random on each call picks an index from 0 to 7, and the returned drawable is one of
     * the shared array entries.
     */
    public ColorDrawable getRandomDrawbleColor() {
		int idx = new Random().nextInt(placeholderColors.length);
		return placeholderColors[idx];
	}
}
