/*
 * Shows recorded broadcasts (LiveInfo) as rows with a square thumbnail sized for three per screen
 * width, a title, an age, a private marker and, for admin users, view statistics. Tapping a
 * thumbnail opens a player chosen from the stream URL. Admins instead get a choice dialog whose
 * second option, on a background thread, fetches an ffmpeg binary into app storage if absent and
 * converts the stream to an MP4 on external storage. Progress flows through the shared
 * progressDialog, totalText and handler fields. The link icon and long press hand the item to the
 * owning fragment when it is a VodHistoryFragment.
 */
package tv.pandora.plup.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.video.media.ffmpeg.FfmpegHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;
import tv.pandora.plup.ui.chat.VodHistoryFragment;

public class VodListAdapter extends RecyclerView.Adapter<VodListAdapter.VodViewHolder>{
    Context context;
    List<LiveInfo> items;
    VodItemClickListener itemClickListener;
	/**
	 * Set as (screen width minus 2 dp in pixels) / 3 with integer division; for a 1080 px screen
	 * at density 3, (1080 - 6) / 3 = 358 px.
	 */
	private int itemWidth;
	/**
	 * Captured once at construction, so every row's age is measured from when the adapter was
	 * built, not from bind time.
	 */
	private long startTime;
    private Fragment fragment;
    /**
     * Bound to the Looper of the thread that constructs the adapter; the download thread posts its
     * failure UI through it.
     */
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    /**
     * Written by resultStart and read by resulting to show progress as "current/total".
     */
    private String totalText = "";
    private DisplayImageOptions imageOptions;

    public VodListAdapter(Context context){
        this.context = context;
    }
    
    public VodListAdapter(Context context, List<LiveInfo> items, Fragment fragment){
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                .build();

        this.context = context;
        this.items = items;

	    itemWidth = (CommonUtils.getScreenWidth(context) - CommonUtils.getDpToPix(context, 2.0)) / 3;
		
		startTime = System.currentTimeMillis();
		
		this.fragment = fragment;

        // Not cancelable, so it stays up until result() or the download-failure path dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("FFmpeg4Android Transcoding in progress...");
    }
    
    @Override 
    public int getItemCount() {
        return (null == items ? 0 : items.size());
    }

   	@Override
	public VodViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.profile_info_vod_list_row, viewGroup, false);
		
		VodViewHolder viewHolder = new VodViewHolder(view);
		return viewHolder;
	}

	  @Override
	    public void onBindViewHolder(VodViewHolder holder, int position) {
	    	// Positions past the end of items bind nothing and leave the holder as it was.
	    	if(items.size() > position) {
		    	final LiveInfo item = items.get(position);
		    	
		    	String imgpath = item.getCapturePath();
		        	
		    	// The old bitmap is cleared first so a recycled holder never shows the previous
		    	// item's thumbnail; with no capture path the thumbnail stays empty.
		    	holder.image.setImageBitmap(null);
		    	if(!TextUtils.isEmpty(imgpath)){
		    		ImageLoader.getInstance().displayImage(imgpath, holder.image, imageOptions);
		    	}
		    	
		    	holder.name.setText(item.getTitle());
		    	holder.time.setText(CommonUtils.getTimeBefore(context, startTime, item.getEndTime()));
		    	
		    	holder.timeLayout.setVisibility(View.VISIBLE);
		    	// Private items show the overlay and hide the link icon; public items make the
		    	// overlay INVISIBLE, which keeps its space, and get a share listener.
		    	if(item.getIsPrivate() == 1){
		    		holder.privateLayout.setVisibility(View.VISIBLE);
		    		holder.urlLinkIcon.setVisibility(View.GONE);
		    	}else{
		    		holder.privateLayout.setVisibility(View.INVISIBLE);
		    		holder.urlLinkIcon.setVisibility(View.VISIBLE);
		    		holder.urlLinkIcon.setOnClickListener(new View.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(View v) {
		    				if(fragment instanceof VodHistoryFragment) {
		    					((VodHistoryFragment)fragment).makeShareUrl(item);
		    				}
		    			}
		    		});
		    	}

		    	boolean isadmin2 = false;
		    	// Admin status is read anew on each bind; any exception while reading it counts as
		    	// non-admin.
		    	try{
		    		if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()){
		    			isadmin2 = true;
		    		}
		    	}catch(Exception e){
		    		
		    	}
		    	final boolean isadmin = isadmin2;

		    	holder.image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String url = item.getVodPath();
						String title = item.getTitle();
						Intent intent;
            			// HLS playlists, by suffix or followed by a query such as
            			// "index.m3u8?t=1", go to VideoExoViewActivity2; anything else, such as
            			// "clip.mp4", goes to VideoViewActivity.
            			if(url.endsWith(".m3u8") || url.contains(".m3u8?")){
            				intent = new Intent(context, VideoExoViewActivity2.class);
            			}else{
            				intent = new Intent(context, VideoViewActivity.class);
            			}
						intent.putExtra("url", url);
						intent.putExtra("title", title);
						intent.putExtra("lat", item.getLat());
						intent.putExtra("lng", item.getLng());
						intent.putExtra("liveinfo", item);
						intent.putExtra("is_vod", true);
						intent.putExtra("isProfile", true);
						// Admins pick from a single-choice list: index 0 starts the prepared
						// intent, index 1 starts the download and conversion. The OK button and
						// cancel only dismiss.
						if(isadmin) {
							final ArrayList<String> datas = new ArrayList<String>();
                            datas.add("보기");
                            datas.add("다운로드");

			            	final Intent finalIntent = intent;
                            final ListAdapter LongPhotoClickAdapter  = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, datas); 
			          		ConfirmDialog2.Builder alertDialogBuilder = 
			  		    			 new ConfirmDialog2.Builder(context); 
				    				  alertDialogBuilder.setTitle("모드선택!!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			  				     		@Override
			  				     		public void onClick(DialogInterface dialog, int whichButton) {
			  				     			dialog.dismiss();
			  				     		}
			  				     	});
				    				  
				    				  ConfirmDialog2 alertDialog = alertDialogBuilder.create();
				    				  alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				    				  {
				    			        @Override
				    			        public void onCancel(DialogInterface dialogInterface) {
				    			            dialogInterface.dismiss();
				    				  }
				    				  }); 
			  		    			  alertDialog.setSingleChoiceItems(LongPhotoClickAdapter, 0, 
			  		    			  		new DialogInterface.OnClickListener(){
			  		    			         @Override
			  		    			         public void onClick(DialogInterface dialog, int which){
			  		    			        	 // which is checked against the list size before it
			  		    			        	 // is used as an index.
			  		    			        	 if(datas.size() > which){
			  		    			        		 if(which == 0){
			  		    			        			 
			  		    			        			 context.startActivity(finalIntent);
			  		    			        			 
			  		    			        		 }else if(which == 1){
						  		    			        	// The progress dialog is shown on the main thread
						  		    			        	// before the worker starts.
						  		    			        	if(progressDialog != null){
												    			progressDialog.show();
						  		    			        	}
						  		    			        	
			  		    			        			 new Thread(){
			  		    			        				 @Override
			  		    			        				 public void run(){
			  		    			        					try{
			  		    			        						String ffmpegpath = "";
			  		    			        						
			  		    			        						// The binary lives at filesDir/ffmpeg; chmod 755 is
			  		    			        						// run on every use so it can be executed.
			  		    			        						File outFile = new File(context.getFilesDir(), "ffmpeg");
			  		    			        						if(outFile.exists()){
			  		    			        							ffmpegpath = outFile.getAbsolutePath();
			  		    			        							
				  		    			        						Runtime.getRuntime().exec("chmod 755 " + ffmpegpath).waitFor();
			  		    			        						}else{
				  		    			        						// download the ffmpeg binary, retrying up to 5 times
				  		    			        						boolean result = false;
				  		    			        						// retryCount counts failed attempts; each failure
				  		    			        						// logs and sleeps 500 ms before the next try, for at
				  		    			        						// most 5 attempts.
				  		    			        						int retryCount = 0;
				  		    			        						while(!result && retryCount < 5){
				  		    			        							try {
				  		    			        								URL url = new URL(PlupConfig.FFMPEG_BINARY_URL);
				  		    			        								HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				  		    			        								byte[] tmpByte = new byte[8192];
				  		    			        								
				  		    			        								InputStream is = conn.getInputStream();
				  		    			        								// The download goes to ffmpeg.tmp and is renamed
				  		    			        								// only after the copy completes, so an interrupted
				  		    			        								// download never leaves a partial ffmpeg file that a
				  		    			        								// later exists() check would accept.
				  		    			        								File tmpFile = new File(context.getFilesDir(), "ffmpeg.tmp");
				  		    			        								FileOutputStream fos = new FileOutputStream(tmpFile);
				  		    			        								int read;
				  		    			        								while((read = is.read(tmpByte)) > 0){
				  		    			        									fos.write(tmpByte, 0, read);
				  		    			        								}
				  		    			        								is.close();
				  		    			        								fos.close();
				  		    			        								conn.disconnect();
				  		    			        								if(!tmpFile.renameTo(outFile)){
				  		    			        									throw new IOException("rename failed");
				  		    			        								}
				  		    			        								
				  		    			        								result = true;
				  		    			        								
				  		    			        								ffmpegpath = outFile.getAbsolutePath();
				  		    			        								
				  		    			        								Runtime.getRuntime().exec("chmod 755 " + ffmpegpath).waitFor();
				  		    			        								// The break ends the loop on success, skipping the
				  		    			        								// retry count and sleep.
				  		    			        								break;
				  		    			        							} catch (MalformedURLException e) {
				  		    			        								Log.e("ERROR1", e.getMessage());
				  		    			        							} catch (IOException e) {
				  		    			        								Log.e("ERROR2", e.getMessage());
				  		    			        								e.printStackTrace();
				  		    			        							}
				  		    			        							
				  		    			        							retryCount++;
				  		    			        							if(!result){
				  		    			        								try {
																				Thread.sleep(500);
																			} catch (InterruptedException e) {
																				e.printStackTrace();
																			}
				  		    			        							}
				  		    			        						}
			  		    			        						}
			  		    			        						
			  		    			        						// An empty path means every attempt failed; the
			  		    			        						// dismissal and toast are posted through handler
			  		    			        						// because this code runs on the worker thread.
			  		    			        						if(TextUtils.isEmpty(ffmpegpath)){
			  		    			        							handler.post(new Runnable(){
						  		    			        						@Override
						  		    			        						public void run(){
						  		    			        							if(progressDialog != null){
						  		    			        								progressDialog.dismiss();
						  		    			        							}
						  		    			        							Toast.makeText(context, "ffmpeg 다운로드 실패!!!!", Toast.LENGTH_SHORT).show();
						  		    			        						}
						  		    			        					});
			  		    			        						}else{
			  		    			        						
						  		    			        			String vodurl = url;

						  		    			        			// The MP4 goes to an MVideoEdit folder on external
						  		    			        			// storage, created if missing, and is named from the
						  		    			        			// current time in yyyy-MM-dd_kk-mm-ss form.
						  		    			        			File mediaDir = new File(Environment.getExternalStorageDirectory().toString()+"/MVideoEdit");
			  		    			        						if (!mediaDir.exists()) {
			  		    			        								mediaDir.mkdirs();
			  		    			        						}
			  		    			        			
			  		    			        						String newpath = mediaDir.getAbsolutePath() + "/"
			  		    			        								+ DateFormat.format("yyyy-MM-dd_kk-mm-ss", Calendar.getInstance().getTimeInMillis()).toString() +".mp4";
			  		    			        						
				  		    				            			String waterMarkPng = null;
				  		    				            			
	  		    			        						    // resultStart stores the total text, each resulting
	  		    			        						    // call rewrites the dialog message as "line/total",
	  		    			        						    // and result dismisses the dialog.
	  		    			        						    FfmpegHelper.getUrlFileConvertMp4(context, vodurl, new File(newpath), waterMarkPng, ffmpegpath, handler, new FfmpegHelper.ConvertCallback(){

																		@Override
																		public void result() {
																			if(progressDialog != null){
													    			        		progressDialog.dismiss();
													    			        	}
																		}

																		@Override
																		public void resulting(String line) {
																			if(progressDialog != null){
													    			        		progressDialog.setMessage(line+"/" + totalText);
													    			        	}
																		}

																		@Override
																		public void resultStart(String line) {
																			totalText = line;
																		}
	  		    			        							});
			  		    			        						}
			  		    			        					}catch(Exception e1){
			  		    			        					}
			  		    			        				 }
			  		    			        			 }.start();
		  		    			        		 }
			  		    			        	 }
			  		    			       	  // The choice dialog closes after either option; a
			  		    			       	  // download keeps running on its own thread.
			  		    			       	  dialog.dismiss();
			  		    			         }
			  		    			    });
			  		    			  alertDialog.show();
			            		}else{
			            			// The analytics event is sent only for a VodHistoryFragment
			            			// owner, and the cast requires that fragment to be hosted in a
			            			// ProfileInfoActivity, otherwise ClassCastException is thrown.
			            			context.startActivity(intent);
			            			if(fragment instanceof VodHistoryFragment) {
			            				((PlupApplication)(fragment.getActivity().getApplication())).generateEvent("event", "click:vod", ((ProfileInfoActivity)fragment.getActivity()).getScreenName());
			            			}
			            		}
					}
				});

            // Returning true consumes the long press so the thumbnail's click handler does not
            // also open the player.
            holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	if(fragment instanceof VodHistoryFragment) {
						((VodHistoryFragment)fragment).deleteVodHistory(item);
					}
                    return true;
                }
            });




			// For uv 10, like 3, report 0 and duration 65.5 s the text reads "uv : 10", "like :
			// 3", "report : 0" and "duration : " plus the formatted 65500 ms, one per line.
			if(isadmin){
				holder.adminData.setVisibility(View.VISIBLE);

				String admindata = "uv : ";
				admindata += item.getUvCount();
				admindata += "\nlike : ";
				admindata += item.getLikeCount();
				admindata += "\nreport : ";
				admindata += item.getReportCount();

				// Duration is held in seconds as a double; multiplying by 1000 and casting to long
				// truncates to whole milliseconds.
				String fulltext = CommonUtils.getTimeSecondText(context, (long)(item.getDuration() * 1000.0));
				admindata += "\nduration : ";
				admindata += fulltext;

				holder.adminData.setText(admindata);
			}else{
				holder.adminData.setVisibility(View.GONE);
			}
	    	}
	    }
	  
	  	public void SetOnItemClickListener(VodItemClickListener listener){
	  		this.itemClickListener = listener;
	  	}
    
        public interface VodItemClickListener{
        	public void onItemClick(View view , int position);
        }
    
        /**
         * The thumbnail, background and private overlay are all sized to the same itemWidth square
         * so the overlay covers the thumbnail exactly.
         */
        class VodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
       	 LinearLayout rootLayout;
             ImageView image;
             TextView name;
             ImageView urlLinkIcon;
             TextView time;
             ImageView backgroundImage;
             LinearLayout privateLayout;
             LinearLayout timeLayout;
			 TextView adminData;
       	 
       	    public VodViewHolder(View v) {
       	        super(v);
       	        rootLayout = (LinearLayout)v.findViewById(R.id.layout_root);
       	        image = (ImageView)v.findViewById(R.id.iv_img);
       	        name = (TextView)v.findViewById(R.id.tv_name);
       	        urlLinkIcon = (ImageView)v.findViewById(R.id.iv_url_link);
       	        time = (TextView)v.findViewById(R.id.tv_time);
       	        backgroundImage = (ImageView)v.findViewById(R.id.iv_img_background);
			    privateLayout = (LinearLayout)v.findViewById(R.id.lay_private);
           	    timeLayout = (LinearLayout)v.findViewById(R.id.layout_time);

                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
       	        layoutParams.width = itemWidth;
       	        layoutParams.height = itemWidth;
       	        image.setLayoutParams(layoutParams);
       	        
       	        layoutParams = backgroundImage.getLayoutParams();
       	        layoutParams.width = itemWidth;
       	        layoutParams.height = itemWidth;
       	        backgroundImage.setLayoutParams(layoutParams);
       	        
       	        layoutParams = privateLayout.getLayoutParams();
       	        layoutParams.width = itemWidth;
       	        layoutParams.height = itemWidth;
       	        privateLayout.setLayoutParams(layoutParams);

				adminData = (TextView)v.findViewById(R.id.tv_admin_data);
       	        
                // Taps on the whole row forward the holder's position to itemClickListener only
                // when one is set.
                v.setOnClickListener(this);
       	    }
       	    
       	    @Override
       	    public void onClick(View v) {
       	        if (itemClickListener != null) {
       	            itemClickListener.onItemClick(v , getPosition());
       	        }
       	    }
    }
}
