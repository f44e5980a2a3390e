/*
 * Shows a user's past broadcasts in a three-column grid, read once from the vodHistory2 node under
 * the uid passed in the arguments, where each child key is that broadcast's start time. Private
 * entries are listed only for an admin or for the profile's owner. Sharing runs in three steps:
 * makeShareUrl builds a long URL, ShareUrlTask loads the capture image and shortens the URL in the
 * background, and showSharePopup opens the share screen. currentInfo carries the chosen item
 * through those steps. deleteVodHistory lets the owner or an admin remove an entry from the
 * server, and for admins its cancel button re-publishes the entry instead.
 */
package tv.pandora.plup.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CaptureBitmapHolder;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.UrlShortener;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.AdminVodListActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.SharePopupActivity;
import tv.pandora.plup.ui.adapter.VodListAdapter;

public class VodHistoryFragment extends Fragment {

	private View rootView;
	/**
	 * Uid of the profile whose history is shown; it is reread from the arguments on every
	 * onCreateView.
	 */
	private String uid;
	private RecyclerView recyclerView;
    private ArrayList<LiveInfo> vodList = new ArrayList<LiveInfo>();
    private VodListAdapter adapter;
    /**
     * The item being shared; makeShareUrl sets it, and the background task and the popup read it
     * later.
     */
    private LiveInfo currentInfo;
    private LoadingDialog progressDialog;
	
	public static VodHistoryFragment newInstance(int page, String uid) {
		VodHistoryFragment fragmentFirst = new VodHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
		args.putString("uid", uid);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// True only on the first call, because rootView and its RecyclerView are reused
		// afterwards; the spacing decoration below is added only then, since decorations
		// accumulate on a reused RecyclerView.
		boolean inflated = rootView == null;
		if(inflated) {
			rootView = inflater.inflate(R.layout.profile_info_vod_list_ui, container, false);
		}
		
		uid = getArguments().getString("uid");

		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setVerticalScrollBarEnabled(false);
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity().getBaseContext(), 3));
        recyclerView.setHasFixedSize(true);
        if(inflated) {
            // Three columns with 1dp between cells and no outer margin.
            recyclerView.addItemDecoration(new GridSpacingDecoration(3, CommonUtils.getDpToPix(getActivity(), 1.0), false));
        }
        
        adapter = new VodListAdapter(getActivity(), vodList, this);
        recyclerView.setAdapter(adapter);
        
        // The history is fetched again each time the view is created.
        loadVodHistory();
        
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void loadVodHistory() {
		// A one-time read, not a live listener, so server changes after loading are not shown
		// until the view is created again.
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(uid);
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try{
					// The snapshot must be a map; a missing node makes the cast or conversion
					// throw, the outer catch swallows it, and only the empty-state check below
					// runs.
					JSONObject j =  (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
					Iterator<String> iter = j.keys();
					if(iter != null) {
						// Cleared only after the keys are available, so a failed read leaves the
						// previous items in place.
						vodList.clear();
						while(iter.hasNext()) {
							String key = iter.next();
							JSONObject obj = j.optJSONObject(key);
							LiveInfo info = new LiveInfo();
							info.setChatPath(obj.optString("chatPath"));
							info.setDuration(obj.optDouble("duration"));
							// The node key is the start time and must parse as a long; a
							// non-numeric key throws, and the outer catch ends the loop at that
							// entry.
							info.setStartTime(Long.parseLong(key));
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
							info.setUid(uid);
							
							try {
				    			// getJSONObject throws when the field is absent; the empty catch
				    			// then leaves the background animation unset without losing the
				    			// entry.
				    			JSONObject background_animation = obj.getJSONObject("background_animation");
				    			if(background_animation != null) {
					    			HashMap<String, String> m = new HashMap<String, String>();

					    			Iterator<String> background_key = background_animation.keys();
									while(background_key.hasNext()) {
										String background_key_user = background_key.next();
										m.put(background_key_user, background_animation.optString(background_key_user));
									}
									info.setBackground_animation(m);
				    			}
				    		} catch(Exception e) { }
							
							boolean isadmin = false;
							try {
								if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
									isadmin = true;
								}
							} catch(Exception e) {}
							// Visibility rule: an admin or the owner sees every entry, and other
							// viewers see only entries whose isPrivate is not 1; a missing
							// isPrivate reads as 0 and is shown.
							if(isadmin || uid.equals(CommonUtils.getAuthUid(getActivity())) || info.getIsPrivate() != 1) {
								vodList.add(info);
							}
							// The sort gives descending start time, newest broadcast first.
							Collections.sort(vodList, startTimeComparator);
						}
	
						adapter.notifyDataSetChanged();
						
						((ProfileInfoActivity) getActivity()).setVodCount(vodList.size());
					}
				} catch(Exception e){}
				
				// Runs even after an exception above, so a missing or unreadable node still shows
				// the grey empty layout.
				if(vodList.size() == 0) {
					FrameLayout layout_root = (FrameLayout) rootView.findViewById(R.id.layout_root);
					layout_root.setBackgroundColor(Color.parseColor("#ececec"));
					rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
				}
			}
			
			// A cancelled read is ignored and the empty layout is not shown.
			@Override
			public void onCancelled(FirebaseError firebaseError) { }
		});
	}
	
	/**
	 * Orders by descending start time using comparisons, so large start times cannot overflow as a
	 * subtraction could.
	 */
	private Comparator<LiveInfo> startTimeComparator = new Comparator<LiveInfo>() {
		@Override
		public int compare(LiveInfo item1, LiveInfo item2) {
			int compare = 0;
			if(item1.getStartTime() > item2.getStartTime()) {
				compare = -1;
			} else if(item1.getStartTime() == item2.getStartTime()) {
				compare = 0;
			} else {
				compare = 1;
			}
			return compare;
		}
	};
	
	/**
	 * Splits a fixed spacing across grid columns so every cell loses the same total width, which
	 * keeps the columns equally wide.
	 */
	public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	    private int spanCount;
	    private int spacing;
	    private boolean includeEdge;

	    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
	        this.spanCount = spanCount;
	        this.spacing = spacing;
	        this.includeEdge = includeEdge;
	    }

	    @Override
	    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
	        // The column comes from the adapter position modulo the span count, so position 4 in a
	        // three-column grid is column 1.
	        int position = parent.getChildAdapterPosition(view); // item position
	        int column = position % spanCount; // item column

	        if (includeEdge) {
	            // With outer edges, each cell gets a left and right inset that together always
	            // total spacing plus the outer share, and the insets shrink and grow across the
	            // row.
	            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
	            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

	            // Only the first row gets top spacing; every cell gets bottom spacing, which also
	            // fills the gaps between rows.
	            if (position < spanCount) { // top edge
	                outRect.top = spacing;
	            }
	            outRect.bottom = spacing; // item bottom
	        } else {
	            // Without edges, for spanCount 3 and spacing 3 the insets are left 0 and right 2,
	            // then 1 and 1, then 2 and 0; each gap between neighbours is 2+1 or 1+2 = 3, and
	            // the outer sides get 0.
	            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
	            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
	            // Rows after the first get top spacing, so there is none above the grid.
	            if (position >= spanCount) {
	                outRect.top = spacing; // item top
	            }
	        }
	    }
	}
	
	/**
	 * Records a share event, builds the long share URL from the item's encoded fields, shows a
	 * blocking progress dialog and starts ShareUrlTask. It returns the unshortened URL at once
	 * while shortening continues in the background. If encoding throws, the URL is kept as far as
	 * it was built.
	 */
	public String makeShareUrl(LiveInfo info) {
		
		PlupApplication app = (PlupApplication) getActivity().getApplication();
		app.generateEvent("event", "click:share", ((ProfileInfoActivity) getActivity()).getScreenName());
		
		String share_url = PlupConfig.FACEBOOK_LANDING_URL;
		try {
			currentInfo = info;
			// Fixed to true here, so each branch below takes the VOD path: the encoded uid, the
			// VOD path and a start time parameter.
			boolean mIsVod = true;
			
			String encrypt_uid = null;
			if(!mIsVod) {
				encrypt_uid = CommonUtils.AES_Encode(info.getKey(), "AES_KEY_PLACEHOLDER");
			} else {
				encrypt_uid = CommonUtils.AES_Encode(info.getUid(), "AES_KEY_PLACEHOLDER");
			}
			share_url += encrypt_uid;

			String encrypt_url = null;
			if(!mIsVod) {
				encrypt_url = CommonUtils.AES_Encode(info.getUrl(), "AES_KEY_PLACEHOLDER");
			} else {
				encrypt_url = CommonUtils.AES_Encode(info.getVodPath(), "AES_KEY_PLACEHOLDER");
			}
			// An empty encoding result omits the stream parameter rather than appending an empty
			// value.
			if(!TextUtils.isEmpty(encrypt_url)) {
				share_url += "&stream=" + encrypt_url; 
			}
			
			if(!TextUtils.isEmpty(info.getCapturePath())) {
				String encrypt_capture = CommonUtils.AES_Encode(info.getCapturePath(), "AES_KEY_PLACEHOLDER");
				if(!TextUtils.isEmpty(encrypt_capture)) {
					share_url += "&thumbnail=" + encrypt_capture;
				}
			}
			
			// A width or height of 0 is left out of the URL.
			if(info.getVideoWidth() != 0) {
				share_url += "&width=" + info.getVideoWidth();
			}
			if(info.getVideoHeight() != 0) {
				share_url += "&height=" + info.getVideoHeight();
			}
			
			share_url += "&vod=" + mIsVod;
			
			if(mIsVod) {
				share_url += "&starttime=" + info.getStartTime();
			}
			
		} catch(Exception e){}
		
		if(!TextUtils.isEmpty(share_url)) {
			// The dialog is created once and reused for later shares.
			if (progressDialog == null) {
				progressDialog = new LoadingDialog(getActivity());
				progressDialog.setMessage(getString(R.string.progress_loading));
				progressDialog.setCancelable(false);
			}
			progressDialog.show();
			
			new ShareUrlTask(ShareUrlTask.TYPE_SHARE).execute(new String[]{share_url});
		}
		
		return share_url;

	}
	
	/**
	 * Opens the share screen only when a shortened URL came back and CaptureBitmapHolder holds a
	 * bitmap; otherwise it shows a screenshot-failure toast. Any exception is logged rather than
	 * thrown.
	 */
	private void showSharePopup(String broadCastUrl) {
		try {
			if (!TextUtils.isEmpty(broadCastUrl) && CaptureBitmapHolder.getInstance().getBitmap() != null) {

				Intent intent = new Intent(getActivity(), SharePopupActivity.class);
				intent.putExtra("key", currentInfo.getKey());
				intent.putExtra("broadcasterUid", currentInfo.getUid());
				intent.putExtra("broadCastUrl", broadCastUrl);

				String displayname = "";
				if (getActivity() instanceof ProfileInfoActivity) {
					displayname = ((ProfileInfoActivity) getActivity()).getDisplayName();
				}
				
				boolean mIsVod = true;
				String broadcastTitle = null;
				if(!mIsVod) {
					broadcastTitle = CommonUtils.getBroadCastTitle(getActivity(), displayname, currentInfo.getTitle());
				} else {
					broadcastTitle = CommonUtils.getBroadCastVodTitle(getActivity(), displayname, currentInfo.getTitle());
				}
				intent.putExtra("broadcastTitle", broadcastTitle);

				intent.putExtra("is_vod", mIsVod);
				intent.putExtra("starttime", currentInfo.getStartTime());

				// NO_HISTORY keeps the popup out of the back stack once the user leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				getActivity().startActivity(intent);
				// Zero resources turn off the activity transition animation.
				getActivity().overridePendingTransition(0, 0);

			} else {
				Toast.makeText(getActivity(), R.string.broadcast_share_popup_screenshot_fail,
						Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}
	
	/**
	 * Runs the slow share work off the main thread: doInBackground loads the capture image and
	 * shortens the URL, and onPostExecute, back on the main thread, dismisses the dialog and shows
	 * the popup.
	 */
	private class ShareUrlTask extends AsyncTask {
		private int type;
		public static final int TYPE_FACEBOOK = 0;
		public static final int TYPE_SHARE = 1;

		public ShareUrlTask(int type) {
			this.type = type;
		}

		@Override
		protected String doInBackground(Object... params) {
			return shortenShareUrl((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onShareUrlReady((String) result);
		}

		protected String shortenShareUrl(String... params) {
			String capturePath = currentInfo.getCapturePath();
			if(!TextUtils.isEmpty(capturePath)) {
				// loadImageSync blocks until the image is loaded, which is why it runs inside
				// doInBackground.
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(capturePath);
				CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap);
			}
			// params[0] is the long URL built by makeShareUrl.
			return UrlShortener.shorten(params[0]);
		}
		
		protected void onShareUrlReady(String result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			showSharePopup(result);
		}
	}
	
	/**
	 * Only the profile owner or an admin gets the confirm dialog; for anyone else the call does
	 * nothing. Confirming removes the entry from vodHistory2 and vodMainList and stores a copy
	 * under deleteVod_history.
	 */
	public void deleteVodHistory(LiveInfo info) {
		boolean isadmin = false;
		try {
			if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
				isadmin = true;
			}
		} catch(Exception e){}
		
		String my_uid = CommonUtils.getAuthUid(getActivity());
		if(my_uid.equals(uid) || isadmin) {
			ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
			d.setTitle(R.string.dialog_info);
			d.setMessage(R.string.profileinfo_vod_delete_desc);
			d.setPositiveButton(R.string.profileinfo_vod_delete_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2").child(uid).child(String.valueOf(info.getStartTime()));
					firebase.removeValue(new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if(firebaseError == null) {
								// The local list changes only after the server removal succeeds,
								// and the entry is matched by start time, the same value used as
								// its node key.
								boolean removed = false;
								for(LiveInfo li: vodList) {
									if(info.getStartTime() == li.getStartTime()) {
										vodList.remove(li);
										removed = true;
										// Leaving the for-each loop right after remove avoids the
										// ConcurrentModificationException that continuing the
										// iteration would raise.
										break;
									}
								}
								if(!removed) {
									return;
								}
								adapter.notifyDataSetChanged();
								
								// The activity may already be gone when this callback arrives.
								if(getActivity() != null) {
									((ProfileInfoActivity) getActivity()).setVodCount(vodList.size());
								}
								if(vodList.size() == 0) {
									FrameLayout layout_root = (FrameLayout) rootView.findViewById(R.id.layout_root);
									layout_root.setBackgroundColor(Color.parseColor("#ececec"));
									rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
								}
							}
						}
					});
					// The result of this second removal is ignored.
					Firebase firebase_mainlist = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodMainList").child(uid).child(String.valueOf(info.getStartTime()));
					firebase_mainlist.removeValue(new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
						}
					});
					
					// The copy is keyed by the item's uid and start time, so uid u1 with start
					// time 1500 gives the key u1__1500.
					Firebase firebase2 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("deleteVod_history").child(uid).child(info.getUid() + "__" + info.getStartTime());
					firebase2.setValue(info, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) { }
					});
					
					PlupApplication app = (PlupApplication) getActivity().getApplication();
					app.generateEvent("event", "click:vodRemove", ((ProfileInfoActivity) getActivity()).getScreenName());
				}
			});
			// isadmin is reassigned above, so it needs a final copy before the anonymous listener
			// can use it.
			final boolean isadminFinal = isadmin;
			d.setNegativeButton(R.string.dialog_btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// For admins, the cancel button writes the entry's fields back into
							// vodMainList and opens the admin VOD list once the write succeeds;
							// for others it only closes the dialog.
							if(isadminFinal) {
								HashMap<String, Object> data = new HashMap<String, Object>();
								data.put("title", info.getTitle());
								data.put("signLink", info.getSignLink());
								data.put("endTime", info.getEndTime());
								data.put("uvCount", info.getViewCount());
								data.put("lat", info.getLat());
								data.put("lng", info.getLng());
								data.put("videoWidth", info.getVideoWidth());
								data.put("videoHeight", info.getVideoHeight());
								try {
									if(info.getBackground_animation() != null) {
										data.put("background_animation", info.getBackground_animation());
									}
								} catch(Exception e) { }
								data.put("imgPath", info.getCapturePath());
								data.put("vodPath", info.getVodPath());
								data.put("chatPath", info.getChatPath());
								data.put("duration", info.getDuration());
								Firebase firebase_vod = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodMainList").child(uid).child(String.valueOf(info.getStartTime()));
								firebase_vod.setValue(data, new Firebase.CompletionListener() {
									@Override
									public void onComplete(FirebaseError firebaseError, Firebase firebase) {
										if(firebaseError == null) {
											Intent i = new Intent(getActivity(), AdminVodListActivity.class);
											startActivity(i);
										}
									}
								});
							}
						}
					});
			d.show();
		}
	}

}
