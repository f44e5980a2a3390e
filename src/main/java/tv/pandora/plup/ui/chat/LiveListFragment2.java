/*
 * Runs the main live-broadcast list screen. It keeps allLives in step with child events under
 * MainActivity.mFirebaseRef, filters and orders those entries into liveItems for the RecyclerView
 * adapter, and appends VOD entries read once from /vodMainList. Every change to allLives goes
 * through sortListData, which rebuilds liveItems and then calls loadVodList; scheduleEmptyCheck
 * then decides after a delay whether to fetch VODs or show the empty placeholder. A tap opens a
 * player activity chosen by URL type, and database changes to the entry held in currentKey reach
 * that player through local broadcasts. Around the list it also runs the category bar, an event
 * pager with an optional native ad page, a broadcast-start bar that slides with scrolling, and the
 * free-charge menu.
 */
package tv.pandora.plup.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.kassisdion.library.ViewPagerWithIndicator;
import com.tnkfactory.ad.AdListView;
import com.tnkfactory.ad.AdvertisingIdInfo;
import com.tnkfactory.ad.TnkCode;
import com.tnkfactory.ad.TnkSession;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ParallaxScrollListener;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.CategoryInfo;
import tv.pandora.plup.data.EventInfo;
import tv.pandora.plup.data.JobList;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PrivateUserInfo;
import tv.pandora.plup.service.ScreenService;
import tv.pandora.plup.ui.BroadCastHWActivity2;
import tv.pandora.plup.ui.CameraFilterActivity;
import tv.pandora.plup.ui.ContactPopupActivity;
import tv.pandora.plup.ui.EventWebViewPopupActivity;
import tv.pandora.plup.ui.FreeChargeActivity;
import tv.pandora.plup.ui.ImageCropActivity;
import tv.pandora.plup.ui.ImageCropFreeSizeActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ScreenRecord2Activity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;
import tv.pandora.plup.ui.adapter.CategoryMenuAdapter;
import tv.pandora.plup.ui.adapter.LiveRecyclerAdapter;

/**
 * State is split between allLives, the raw set, and liveItems, the shown set. Only sortListData,
 * loadVodList, scheduleEmptyCheck and the resetList branch of onChildAdded rewrite liveItems.
 */
public class LiveListFragment2 extends Fragment {
	
	/**
	 * Entry last chosen for playback. Each playback path here sets it, and startLiveByUid resets
	 * it to null first, so it stays null after that call when no uid matches.
	 */
	public static LiveInfo mNowPlayLiveInfo = null;
	
	/**
	 * Written only by setIsLoadingFinish.
	 */
	private boolean loadingFinished = false;
	/**
	 * Set by the delayed step of refreshLiveList. The next added child that passes the key and
	 * private checks clears both lists before it is handled, so the old rows stay visible until
	 * fresh data arrives.
	 */
	private boolean resetList = false;
	
	private View rootView;
	private SwipeRefreshLayout swipeRefresh;
	
	private RecyclerView categoryList;
	private LinearLayoutManager horizontalLayoutManager;
	private CategoryMenuAdapter categoryAdapter;
	private CategoryFragment categoryFragment;
	
	/**
	 * Rows shown by liveAdapter. The list is always cleared and refilled in place and is never
	 * reassigned.
	 */
	private ArrayList<LiveInfo> liveItems = new ArrayList<>();
	/**
	 * Every live entry accepted from the database, before the country, block and category filters
	 * are applied.
	 */
	private ArrayList<LiveInfo> allLives = new ArrayList<LiveInfo>();
	
	private ArrayList<CategoryInfo> categories;
	/**
	 * Key of the chosen category. Empty or null means matchesCategory lets every entry through.
	 */
	private String selectedCategory;
	
	/**
	 * When false, sortListData keeps only keys whose second colon-separated part equals the saved
	 * country.
	 */
	private boolean isGlobal = true;
	
	private RecyclerView liveList;
	private LiveRecyclerAdapter liveAdapter;
	private View headerView;
	private ViewPager eventPager;
	private ViewPagerWithIndicator eventIndicator;
	private ArrayList<EventInfo> events;
	private ParallaxScrollListener scrollListener;
	/**
	 * True until the next delayed empty check runs; while it is true, that check loads VODs
	 * instead of showing the empty view.
	 */
	private boolean needsReload;
	/**
	 * Key of the entry last opened for playback. Database changes to this key are forwarded
	 * through broadcastLiveUpdate.
	 */
	private String currentKey;
	/**
	 * VOD entries from the last /vodMainList read, newest first. They are reused while
	 * vodListPending is false.
	 */
	private ArrayList<LiveInfo> vodItems = new ArrayList<>();
	
    /**
     * Creates the fragment with the page number stored in its argument bundle under "page".
     */
    public static LiveListFragment2 newInstance(int page) {
        LiveListFragment2 fragmentFirst = new LiveListFragment2();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }
    
	/**
	 * Builds the screen and starts the data flow. rootView is inflated only once and reused on
	 * later calls, but listeners, receivers and the database subscription are set up again on
	 * every call.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
        	rootView = inflater.inflate(R.layout.livelist_new_ui, container, false);
        }
        
        categoryList = (RecyclerView) rootView.findViewById(R.id.list_category);
        categoryList.setHasFixedSize(true);
        
        // Both actions are handled by actionReceiver, which onDestroy unregisters.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, new IntentFilter("tv.pandora.plup.ACTION_FREECHARGE_FINISH"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, new IntentFilter("tv.pandora.plup.ACTION_LIVELIST_SCROLL_TOP"));
        
        broadcastTitles = getResources().getStringArray(R.array.broadcast_start_title_array);
        
        TextView tv_empty_livelist = (TextView)rootView.findViewById(R.id.tv_empty_livelist);
        tv_empty_livelist.setText(Html.fromHtml(getActivity().getString(R.string.main_empty_livelist02)));
        
        TextView tv_empty_local_title = (TextView)rootView.findViewById(R.id.tv_empty_local_title);
        tv_empty_local_title.setPaintFlags(tv_empty_local_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        
        // Picks a random starting title index; the rolling step in the scroll handler advances it.
        Random r = new Random();
        titleIndex = r.nextInt(broadcastTitles.length);
        
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#ee145b"));
        // Pull to refresh resubscribes with the UI flag, so the spinner stays up for the 1000 ms
        // delay in refreshLiveList.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLiveList(true);
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:listRefresh", "LiveListFragment");
            }
        });
        
        fabMenu = (FloatingActionMenu)rootView.findViewById(R.id.fab_ad);
        fabBackground = rootView.findViewById(R.id.view_fab_bg);
        fabMenu.setClosedOnTouchOutside(true);
        // The dim background is visible exactly while the menu is open.
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                fabBackground.setVisibility(opened ? View.VISIBLE : View.GONE);
            }
        });
        fabVideoAd = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        fabAppAd = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        fabInvite = (FloatingActionButton) rootView.findViewById(R.id.fab3);

        fabVideoAd.setOnClickListener(fabClickListener);
        fabAppAd.setOnClickListener(fabClickListener);
        fabInvite.setOnClickListener(fabClickListener);
        
        rootView.findViewById(R.id.iv_cateory_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoryFragment();
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:categoryMain", "mainListView");
			}
		});

        ViewUtils.set(rootView.findViewById(R.id.iv_cateory_main), null);
        
        checkFreeChargeState();

        // Opens the app offer flow through showFreeChargeDialog.
        rootView.findViewById(R.id.iv_advertise_free).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if (PlupPreferences.getFreeChargeLastDateTime(getActivity()) > 0) {
                    showFreeChargeDialog();
                } else {
                    showFreeChargeDialog();
                }
			}
		});

        //tnk UserName 설정
		TnkSession.setUserGender(getActivity(), TnkCode.MALE);
		// Fixed profile values are given to the ad session before it is told the app has started.
		TnkSession.setUserAge(getActivity(), 25);
        
		try {
		    // The user name given to the ad session is the auth uid encoded by
		    // CommonUtils.AES_Encode. An encoding failure is logged, and applicationStarted still
		    // runs below.
		    TnkSession.setUserName(getActivity(), CommonUtils.AES_Encode(CommonUtils.getAuthUid(getActivity()), "AES_KEY_PLACEHOLDER"));
		} catch (Exception e) {
            ErrorLogger.INSTANCE.error(LiveListFragment2.class.getSimpleName(), e);
		}
        TnkSession.applicationStarted(getActivity());
        
        Thread thread = new Thread() { // 광고 ID 가져오는 함수 - 별도 쓰레드 처리
	        @Override
	        public void run() {
	            try {
	                // Any exception from the request is dropped, so a failure here does not affect
	                // the rest of the screen.
	                AdvertisingIdInfo.requestIdInfo(getActivity());
	            } catch (Exception e) {
	            }
	        }
	    };
	    
	    thread.start();
        
        startLayout = (LinearLayout) rootView.findViewById(R.id.layout_start);
        RelativeLayout layout_start_bottom = (RelativeLayout) rootView.findViewById(R.id.layout_start_bottom);
        layout_start_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:broadcast", "LiveListFragment");
				startBroadCast();
			}
		});

        ViewUtils.set(layout_start_bottom, null);
        
        broadcastStartText = (TextView) rootView.findViewById(R.id.tv_broadcast_start);
        broadcastStartText.setPaintFlags(broadcastStartText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        // Index 1 is read directly. If the array has fewer than two entries, the read throws and
        // the text stays unchanged.
        try {
            broadcastStartText.setText(broadcastTitles[1]);
		} catch (Exception e) {
		}
        
        liveList = (RecyclerView) rootView.findViewById(R.id.list);
        liveList.setHasFixedSize(true);
        
        getResources().getDrawable(R.drawable.live_list_divider);
        
        liveList.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        // Records the start bar height on every layout pass; the scroll handler uses it as the
        // slide distance of the bar.
        liveList.getViewTreeObserver().addOnGlobalLayoutListener( 
    			new ViewTreeObserver.OnGlobalLayoutListener() {
    				@Override
    				public void onGlobalLayout() {
    					RelativeLayout layout_start_bottom = (RelativeLayout) rootView.findViewById(R.id.layout_start_bottom);
    					startBarHeight = layout_start_bottom.getHeight();
    				}
    		});
        
        // The event pager sits in a header view that is handed to the adapter as a parallax
        // header. It stays hidden until loadEvents finds events.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_header, null);
        headerView.setVisibility(View.GONE);
        
        eventPager = (ViewPager) headerView.findViewById(R.id.pager_event);

        eventIndicator = (ViewPagerWithIndicator) headerView.findViewById(R.id.viewPagerWithIndicator);
        eventIndicator.setAutoSlide(true);
        
        scrollListener = new ParallaxScrollListener();
        scrollListener.setTransitionEffect(10);
 			
        liveList.addOnScrollListener(scrollListener);
        
        scrollListener.setOnScrollListener(new RecyclerView.OnScrollListener() {
        	private int totalDy;
			
        	@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			// Moves the start bar and the FAB menu in step with the list and toggles pull to
			// refresh.
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				// totalDy is the summed vertical scroll, floored at 0. Only deltas are reported
				// here, so it serves as the list's scroll position.
				totalDy += dy; 
                if ( totalDy < 0 ) {
                	totalDy = 0;
                }

                scrollOffset = 0;
                int translationY = 0;
                int rawY;
				// Pull to refresh is enabled only while the first visible child's top is at or
				// below the list top, or when the list has no children. A downward drag in the
				// middle of the list therefore scrolls instead of refreshing.
				if(liveList.getChildAt(0) != null) {
					
					boolean enable = false;
					
					if(liveList != null && liveList.getChildCount() != 0){
						int topRowVerticalPosition = (liveList == null || liveList.getChildCount() == 0) ?
					            0 : liveList.getChildAt(0).getTop();
					    enable = (topRowVerticalPosition >= 0);
					}
					
					swipeRefresh.setEnabled(enable);
					
					
				} else {
					swipeRefresh.setEnabled(true);
				}

                // scrollOffset follows scrolling only once the bar height is known; rawY is then
                // equal to totalDy.
                if (startBarHeight != -1){
                	scrollOffset = -totalDy;
                }
                
                rawY = -scrollOffset;

				Log.e("damian.recyclerscroll", "rawY = " + rawY);
				
				// Three states decide how far the start bar is pushed down. State 0 follows the
				// scroll directly until it passes the bar height. State 1 keeps the bar hidden and
				// raises scrollBase while scrolling down. State 2 starts at the first upward
				// scroll and slides the bar back by the distance scrolled up from scrollBase.
				// Example with a 120 px bar: scrolling down to 500 gives state 1 with base 500.
				// Moving up to 450 switches to state 2, and at 420 the offset is 420 - 500 + 120 =
				// 40, so 80 px of the bar are back in view.
				switch (scrollState) {
					case 0:
						if ( rawY > startBarHeight ) {
							scrollState = 1;
							scrollBase = rawY;
						}
						translationY = rawY;
						break;
					case 1:
						if ( rawY >= scrollBase ) {
							scrollBase = rawY;
						} else {
							scrollState = 2;
						}
						translationY = rawY;
						break;
					case 2:
						translationY = (rawY - scrollBase + startBarHeight);
	
						// The user has scrolled up more than one bar height past scrollBase. The
						// bar is fully shown, and scrollBase moves so that the next downward
						// scroll hides the bar again starting from this position.
						if ( translationY < 0 ) {
							translationY = 0;
							scrollBase = rawY + startBarHeight;
						}
	
						// Back at the very top, the state machine resets to state 0.
						if ( rawY == 0 ) {
							scrollState = 0;
							translationY = 0;
						}
	
						// Scrolled down past the hidden point again: return to state 1 with the
						// current position as base.
						if ( translationY > startBarHeight ) {
							scrollState = 1;
							scrollBase = rawY;
						}
						break;
				}

				// Clamps the offset to 0..startBarHeight, where 0 means the bar is fully shown.
				if (translationY < 0)
					translationY = 0;

				if (translationY > startBarHeight)
					translationY = startBarHeight;

                // Very old platforms move the views with a zero-length, fill-after
                // TranslateAnimation; newer ones set translationY directly.
                if (Build.VERSION.SDK_INT <= 11) {
                	translateAnim = new TranslateAnimation(0, 0, translationY, translationY);
                	translateAnim.setFillAfter(true);
                	translateAnim.setDuration(0);
                	startLayout.startAnimation(translateAnim);
                	fabMenu.startAnimation(translateAnim);
				} else {
					startLayout.setTranslationY(translationY);
					fabMenu.setTranslationY(translationY);
					
					// starArmed makes the title step and the star animation run once each time the
					// bar returns to fully shown, not on every scroll event at 0. Any non-zero
					// offset arms it again.
					if (translationY == 0 && starArmed) {
						// 애니메이션 무한 롤링
						titleIndex++;
						if (titleIndex >= broadcastTitles.length)
							titleIndex = 0;
						try {
							broadcastStartText.setText(broadcastTitles[1]);
						} catch (Exception e) {
						}
						
						// The star animation starts 300 ms later on the fragment's handler.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								playStarAnimation();
							}
						}, 300);
						
						starArmed = false;
					} else if (translationY != 0) {
						starArmed = true;
					}
				}
            }
        });
        
        liveAdapter = new LiveRecyclerAdapter(getActivity(), liveList, liveItems);
        try {
        	// Sets the admin mode of the adapter. A null MainActivity.mUserInfo throws here and is
        	// ignored, which leaves the adapter's default.
        	liveAdapter.setIsAdmin(MainActivity.mUserInfo.isAdmin());
		} catch (Exception e) {
		}
        
        liveAdapter.setParallaxHeader(headerView, liveList);
        liveAdapter.setOnItemClickListener(new LiveRecyclerAdapter.ItemClickListener() {
			// An entry with a non-blank VOD path always opens as a VOD, whatever its live URL.
			@Override
			public void onItemClick(View view, final int position) {
				
				final LiveInfo info = liveItems.get(position);
				
				if (info.getVodPath() != null && !"".equals(info.getVodPath().trim())) {
					startVod(info);
				} else {
					
					try {
						// Admins get a two-choice dialog instead of direct playback. Any exception
						// in this block, such as a null MainActivity.mUserInfo, falls through to
						// the normal viewer path below.
						if(MainActivity.mUserInfo.isAdmin()) {
                			
                			// Private keys, which start with P, still need the admin's own uid in
                			// the entry's private user map; otherwise the tap does nothing.
                			if (info.getKey().startsWith("P"))
                				if (info.getPrivateUser() == null)
                					return;
                				else
                				{
                					PrivateUserInfo private_data = info.getPrivateUser().get(CommonUtils.getAuthUid(getActivity()));
                					if (private_data == null)
                						return;
                				}
                			
                			ArrayList<String> datas = new ArrayList<String>();
                			datas.add("그냥들어가기");
                			datas.add("비밀로들어가기");
                			@SuppressWarnings({ "unchecked", "rawtypes" })
							ListAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, datas);
                			
                			ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
                			builder.setTitle("모드선택!!");
                			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            					public void onClick(
            							DialogInterface dialog,
            							int whichButton) {
            						dialog.dismiss();

            					}
            				});
            				final ConfirmDialog2 alertDialog = builder.create();
            				
            				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									dialogInterface.dismiss();
								}
							});
            				
            				// Choosing an item starts playback at once. Index 1 adds the
            				// private_roomin extra and index 0 does not.
            				alertDialog.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									LiveInfo info_ = liveItems.get(position);
									
									// The entry is read again by position when the choice is made,
									// so it reflects the list at that moment.
									if (isBlockedUser(info_)) {
										CommonUtils.showInfoDialog(getActivity(), R.string.mediaplay_block_user_desc);
									} else {
										currentKey = info_.getKey();
										mNowPlayLiveInfo = info_;
										String url = info_.getUrl();
										String title = info_.getTitle();

										Intent i;
										
										// URLs ending in .m3u8, or containing .m3u8? before a
										// query, go to VideoExoViewActivity2; all others go to
										// VideoViewActivity. Example: a URL ending in a.m3u8?t=1
										// fails the first test and passes the second.
										if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
											i = new Intent(getActivity(),
													VideoExoViewActivity2.class);
										} else {
											i = new Intent(getActivity(),
													VideoViewActivity.class);
										}
										i.putExtra("url", url);
										i.putExtra("title", title);
										i.putExtra("lat", info_.getLat());
										i.putExtra("lng", info_.getLng());
										i.putExtra("liveinfo", info_);
										
										if (datas.size() > which)
										{
											if (which == 1) //비밀로 들어가기.
											{
												i.putExtra("private_roomin", true);
											}
										}
										
										startActivity(i);
										
										dialog.dismiss();
									}
								}
							});
            				alertDialog.show();
                			
                			// The admin path ends here whatever the user picks in the dialog.
                			return;
                		}
					} catch (Exception e) {
					}
					
					// Normal path: blocked viewers get an info dialog, and private entries open
					// only when the viewer's uid is in the private user map.
					if (isBlockedUser(info)) {
						CommonUtils.showInfoDialog(getActivity(), R.string.mediaplay_block_user_desc);
					} else {
						if (info.getKey().startsWith("P"))
							if (info.getPrivateUser() == null)
								return;
							else
							{
								PrivateUserInfo private_data = info.getPrivateUser().get(CommonUtils.getAuthUid(getActivity()));
								if (private_data == null)
									return;
							}
						
						currentKey = info.getKey();
						mNowPlayLiveInfo = info;
						String url = info.getUrl();
						String title = info.getTitle();

						Intent i;
						
						if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
							i = new Intent(getActivity(),
									VideoExoViewActivity2.class);
						} else {
							i = new Intent(getActivity(),
									VideoViewActivity.class);
						}
						i.putExtra("url", url);
						i.putExtra("title", title);
						i.putExtra("lat", info.getLat());
						i.putExtra("lng", info.getLng());
						i.putExtra("liveinfo", info);
						
						startActivity(i);

						// Analytics marks a view as private when the key starts with P or
						// isPrivate is 1.
						if (info.getKey().startsWith("P") || info.getIsPrivate() == 1)
							((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:internal:P", "Android:" + MainActivity.mAuthData.getUid());
						else
							((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:internal", "Android:" + MainActivity.mAuthData.getUid());
					}
				}
			}

			// A long press works only for admins. OK ends the live through
			// CommonUtils.adminLiveBlock; the negative button queues a change instead of writing
			// to the live node directly.
			@Override
			public void onItemLongClick(View view, int position) {
				
				if(MainActivity.mUserInfo == null || !MainActivity.mUserInfo.isAdmin())
					return;
				
				final LiveInfo info = liveItems.get(position);
				
				AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
				d.setTitle("Admin");
				d.setMessage("live end?");
				d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonUtils.adminLiveBlock(getActivity(), info.getKey());
					}
				});
				
				d.setNegativeButton("비밀로 바꾸기-안드만반응함", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if (!TextUtils.isEmpty(info.getKey()))
						{
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("isPrivate", 1);
							
							// The JobList entry of type modify describes setting isPrivate to 1
							// under /live/<key>/. Nothing is pushed when the key is empty.
							JobList mJobList = new JobList(CommonUtils.getAuthUid(getActivity()), "/live/" + info.getKey() + "/", data);
							mJobList.setType("modify");
							
							Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_URL);
							mFirebase.child("JobList").push().setValue(mJobList);
						}
					}
				});
				
				d.show();
			}
        });
        liveList.setAdapter(liveAdapter);
        
        // needsReload makes the first empty check, 2 s from now, load VODs before the empty view
        // is considered.
        needsReload = true;
        
        scheduleEmptyCheck(2000);
        subscribeLiveList();
        
        // Categories and events are read for the country saved in preferences, not for the device
        // locale.
        String countryCode = PlupPreferences.getSettingCountry(getActivity());
        loadCategories(countryCode);
        loadEvents(countryCode);
        // The category overlay is added into R.id.frame once per fragment instance.
        if (categoryFragment == null) {
            categoryFragment = CategoryFragment.newInstance(0);
            getChildFragmentManager().beginTransaction().replace(R.id.frame, categoryFragment).commit();
        }
		// Restores the saved row layout; setRowType writes the same value back to preferences.
		setRowType(PlupPreferences.getLiveListRowType(getActivity()));

		return rootView;
    }
	
	/**
	 * Opens a VOD using the same player rule as live entries, applied to the VOD path, with is_vod
	 * set. It leaves currentKey and mNowPlayLiveInfo untouched, so database updates are not
	 * relayed to this playback.
	 */
	public void startVod(LiveInfo info) {
		String url = info.getVodPath();
		String title = info.getTitle();

		Intent i;
		
		if (url.endsWith(".m3u8") || url.contains(".m3u8?")) { // m3u8
			i = new Intent(getActivity(), VideoExoViewActivity2.class);
		} else {
			i = new Intent(getActivity(), VideoViewActivity.class);
		}
		
		i.putExtra("url", url);
		i.putExtra("title", title);
		i.putExtra("lat", info.getLat());
		i.putExtra("lng", info.getLng());
		i.putExtra("liveinfo", info);
		i.putExtra("is_vod", true);
		
		getActivity().startActivity(i);
		
		((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:vod", "LiveListFragment");
	}
	
	/**
	 * Opens the first listed entry whose VOD path equals vodPath; with no match nothing happens.
	 * Only liveItems is searched, so a VOD that is hidden by filters or not yet appended is not
	 * found.
	 */
	public void startVod(String vodPath) {
		for(LiveInfo liveInfo : liveItems) {
			if (vodPath.equals(liveInfo.getVodPath())) {
				startVod(liveInfo);
				break;
			}
		}
	}
	
	
    /**
     * Shows only a toast until MainActivity.isLoadingPayItemList is true. The removed node keys
     * use the country of Locale.getDefault, as in B:KR:<uid>, while list filtering uses the saved
     * country setting.
     */
    public void startBroadCast() {
    	if (! MainActivity.isLoadingPayItemList) {
    		Toast.makeText(getActivity(), getActivity().getString(R.string.broadcast_start_btn_initialize), Toast.LENGTH_SHORT).show();
    	} else {
    		// 안드로이드 방송 시작을 할때 강제 모든 방송삭제.
    		MainActivity.mFirebaseRef.child("B:" + Locale.getDefault().getCountry() + ":" + CommonUtils.getAuthUid(getActivity())).removeValue();
    		MainActivity.mFirebaseRef.child("P:" + Locale.getDefault().getCountry() + ":" + CommonUtils.getAuthUid(getActivity())).removeValue();

            Firebase reff3 = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("chat").child(CommonUtils.getAuthUid(getActivity()));
            reff3.removeValue();

            // Broadcasting needs API 18 or later; older devices get an info dialog. Before a mode
            // is chosen, the app's external live folder is deleted, and any error is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                try {
                    File file = new File(getActivity().getExternalFilesDir(null), "live");
                    CommonUtils.deleteDirectory(file);
                } catch (Throwable t) {}
                    	
            	// Below API 21 only camera mode exists. From API 21 the screen service is stopped,
            	// and a dialog offers camera mode (request 1115) or screen mode (request 1201).
            	if (Build.VERSION.SDK_INT < 21) {
            		openCameraFilter();
            	} else { //롤리팝부분..
            		
            		ScreenService.ServiceEnd(getActivity());
            		
            		ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
                	// The dialog hides its own buttons, so the two layouts in the custom view are
                	// the only choices.
                	builder.setHidePositiveButton(true).setHideNegativeButton(true);
                	builder.setTitle(getActivity().getString(R.string.main_broadcast_start));
                	
                	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(
    							DialogInterface dialog,
    							int whichButton) {
    						dialog.dismiss();
    					}
    				});
    				
    				final ConfirmDialog2 alertDialog = builder.create();
                	
                	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        			View custom = inflater.inflate(R.layout.livelist_seleted_popup, null, false);
        			
        			custom.findViewById(R.id.layout1).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							openCameraFilter();
						}
					});
        			custom.findViewById(R.id.layout2).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							// Screen mode first runs CameraFilterActivity with request 1201;
							// onActivityResult turns that result into ScreenRecord2Activity.
							Intent i = new Intent(getActivity(), CameraFilterActivity.class);
							getActivity().startActivityForResult(i, 1201);
						}
					});
        			
        			alertDialog.addViewContentss(custom);
        			alertDialog.show();
                }
            } else {
            	ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
        		d.setTitle(R.string.dialog_info);
        		d.setMessage(R.string.err_msg_broadcast_androidver);
        		d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        			}
        		});
        		d.show();
            }
    	}
    }
    
    /**
     * Request code 1115 sends the chosen cover image to BroadCastHWActivity2 in onActivityResult.
     */
    private void openCameraFilter(){
		Intent i = new Intent(getActivity(), CameraFilterActivity.class);
		getActivity().startActivityForResult(i, 1115);
    }
    
    /**
     * Returns true only when the menu was open and has now been closed; false means nothing
     * changed.
     */
    public boolean closeFabMenuButton() {
    	if (fabMenu != null && fabMenu.isOpened()) {
    		fabMenu.close(true);
    		return true;
    	}
    	return false;
    }

    /**
     * Shows an explanation dialog until the user accepts it once. Accepting stores false in the
     * CPI preference, so later calls open the offer list directly. The analytics event is sent
     * whether or not the dialog appeared.
     */
    private void showFreeChargeDialog() {
	    boolean showDialog = PlupPreferences.getCPIShowDialog(getActivity());
        if(showDialog) {
            ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
            builder.setMessage(R.string.free_charge_confirm_desc_app)
                    .setTitle(R.string.dialog_info)
                    .setPositiveButton(R.string.dialog_btn_watch_app_list, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openTnkAdList();
                            PlupPreferences.setCPIShowDialog(getActivity(), false);
                            fabMenu.close(false);
                        }
                    });
            builder.create().show();
        }else{
            openTnkAdList();
        }
        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:freeCharge:app", "LiveListFragment");
    }

    private void openTnkAdList() {
        AdListView adlistView = TnkSession.createAdListView(getActivity(), true);

        //광고가 보여질 때와 사라질 때의 애니메이션을 설정합니다.
        adlistView.setAnimationType(3,3);

        //광고리스트뷰 타이틀을 변경합니다.
        adlistView.setTitle(getString(R.string.free_charge_app));

        //광고리스트뷰를 화면에 보여줍니다.
        adlistView.show(getActivity());
    }

    /**
     * Opens the contact picker with type 1 only when a line number can be read. An empty number or
     * an exception shows the same not-found toast. The invite event is logged in every case.
     */
    private void inviteByPhone() {
        try {
            if(TextUtils.isEmpty(CommonUtils.getLine1Number(getActivity()))) {
                Toast.makeText(getActivity(), R.string.phone_number_not_fount, Toast.LENGTH_SHORT).show();
                return;
            } else {
                Intent intent = new Intent(getActivity(), ContactPopupActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        } catch(Exception e) {
            ErrorLogger.INSTANCE.error(LiveListFragment2.class.getSimpleName(), e);
            Toast.makeText(getActivity(), R.string.phone_number_not_fount, Toast.LENGTH_SHORT).show();
        }
        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:invite", "LiveListFragment");
    }

    /**
     * Handle returned by addChildEventListener; onDestroy and refreshLiveList pass it to
     * removeEventListener.
     */
    private ChildEventListener liveListener;
    
    /**
     * Attaches a child listener to MainActivity.mFirebaseRef. When a child listener is attached,
     * Firebase reports every existing child through onChildAdded, so with resetList set each
     * subscription rebuilds allLives from scratch.
     */
    private void subscribeLiveList() {
    	liveListener = MainActivity.mFirebaseRef.addChildEventListener(new ChildEventListener() {
			
			// Removes the first entry with this key. The loop breaks right after the removal, so
			// the for-each never continues over the changed list. Sorting runs even when no entry
			// matched.
			@Override
			public void onChildRemoved(DataSnapshot data) {
				String uid = data.getKey();
				
				for (LiveInfo info : allLives) {
					if(info.getKey() == null)
						continue;
					if (info.getKey().equals(uid)) {
						allLives.remove(info);
						((MainActivity) getActivity()).onLiveListChanged();
						break;
					}
				}
				
				sortListData();
				
				// When the removed entry is the one being watched, update type 2 is sent.
				if (uid.equals(currentKey)) {
					broadcastLiveUpdate(2, null, null);
				}
			}
			
			@Override
			public void onChildMoved(DataSnapshot arg0, String arg1) {
				
			}
			
			// Merges a changed child into allLives and tells the player about changes to the entry
			// it is showing.
			@Override
			public void onChildChanged(DataSnapshot data, String arg1) {
				String uid = data.getKey();

				// Only keys starting with B or P are live entries; other children are ignored.
				if (uid.startsWith("B") == false && uid.startsWith("P") == false) {
		            return;
		        }
				
				LiveInfo model = DataSnapshotParser.parseLiveInfo(data);
				model.setKey(uid);
				
				boolean isAdmin = false;
				try {
					if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin())
					{
						isAdmin = true;
					}
				} catch (Exception e) {
				}
				
				// Private entries, with a P key or isPrivate 1, are dropped for non-admins whose
				// uid is not in the private user map.
				if (uid.startsWith("P") || model.getIsPrivate() == 1)
				{
					if (!isAdmin)
					{
						PrivateUserInfo private_data = model.getPrivateUser().get(CommonUtils.getAuthUid(getActivity()));
						if (private_data == null)
						{
							return;
						}
					}
				}
				
				// 내 방송 변경
				if (CommonUtils.getAuthUid(getActivity()).equals(model.getUid())) {
					// When the changed entry is the user's own broadcast, the broadcaster side is
					// notified. Connection ADMIN sends update type 1 plus the screen recorder
					// block broadcast; any other value sends type 2 with the current report count.
					if ("ADMIN".equals(model.getConnection())) {
						Intent intent = new Intent("tv.pandora.plup.ACTION_BROADCAST_UPDATE");
						intent.putExtra("type", 1);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						
						getActivity().sendBroadcast(new Intent(ScreenService.ScreenRecorderLiveAdminBLOCK));
					} else {
						Intent intent = new Intent("tv.pandora.plup.ACTION_BROADCAST_UPDATE");
						intent.putExtra("type", 2);
						intent.putExtra("reportCount", model.getReportUser().size());
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}
				}
				
				boolean hasInfo = false;
				boolean title_change = false;
				boolean sign_change = false;
				boolean blockuser_change = false;
				boolean uvCount_change = false;
        		boolean chattingOff_change = false;
        		boolean chattingOffUser = false;
        		
				// Merges the snapshot into the stored entry with the same key. The change flags
				// are computed before the fields are overwritten, so old and new values can be
				// compared.
				for (LiveInfo info : allLives) {
					if (info.getKey() != null && info.getKey().equals(uid)) {
						hasInfo = true;
						
						info.setCurrentFlag(model.getCurrentFlag());
						info.setDisplayName(model.getDisplayName());
						
						if (info.getTitle() != null && info.getTitle().equals(model.getTitle()) == false) {
							title_change = true;
						}
						
						// A sign link counts as changed when it goes from empty to set, or when a
						// stored non-null link differs. Going from set to null also counts, since
						// equals(null) is false.
						if (TextUtils.isEmpty(info.getSignLink()) && TextUtils.isEmpty(model.getSignLink()) == false)
							sign_change = true;
						else if (info.getSignLink() != null && info.getSignLink().equals(model.getSignLink()) == false) {
							sign_change = true;
						}

						if (info.getUvCount() != (model.getUvCount())) {
							uvCount_change = true;
						}

						info.setTitle(model.getTitle());
						info.setSignLink(model.getSignLink());
						info.setUrl(model.getUrl());
						info.setStartTime(model.getStartTime());
						info.setViewCount(model.getViewCount());
						info.setImgPath(model.getImgPath());
						info.setPassword(model.getPassword());
						info.setLat(model.getLat());
						info.setLng(model.getLng());
						info.setConnection(model.getConnection());
						info.setCaptureData(model.getCaptureData());
						info.setCapturePath(model.getCapturePath());
						info.setIsPrivate(model.getIsPrivate());
						info.setUvCount(model.getUvCount());

						// Category and os are overwritten only with non-empty values, so a
						// snapshot without them keeps the stored ones.
						try {
							if (!TextUtils.isEmpty(model.getCategory())) {
								info.setCategory(model.getCategory());
							}
						} catch (Exception e) {}
						try {
							if (!TextUtils.isEmpty(model.getOs())) {
								info.setOs(model.getOs());
							}
						} catch (Exception e) {}
						// When the block map has changed and now includes the viewer, the entry is
						// removed from allLives. The loop always breaks below, so the removal does
						// not disturb iteration.
						if (info.getBlockUser() != null) {
							if (info.getBlockUser().equals(model.getBlockUser()) == false) {
								if (isBlockedUser(model)) {
									blockuser_change = true;
									allLives.remove(info);
								}
							}
						}
						
		        		// For the watched entry, the viewer's chat-off state is read from the
		        		// stored map before that map is replaced below, and any change to the
		        		// room-wide chattingOff value is noted.
		        		if ( uid.equals(currentKey)) {
		        			chattingOffUser = isChattingOff(info);
		        			if ( info.getChattingOff() != model.getChattingOff() ) {
		        				chattingOff_change = true;
		        			}
		        		}

		        		info.setBlockUser(model.getBlockUser());
		        		info.setReportUser(model.getReportUser());
		        		info.setPrivateUser(model.getPrivateUser());
		        		info.setChattingOffUser(model.getChattingOffUser());
		        		info.setChattingOff(model.getChattingOff());
		        		
        				// An entry whose current flag fails checkCurrentFlagTimeStamp is dropped
        				// and the list is rebuilt.
        				if (model.checkCurrentFlagTimeStamp(getActivity()) == false) {
        					allLives.remove(info);
        					sortListData();
        				}
        				break;
					}
				}
				
				// A changed child that is not stored yet is added under the same rules as
				// onChildAdded: fresh timestamp, not blocked, and a URL or VOD path present.
				if (hasInfo == false && model.checkCurrentFlagTimeStamp(getActivity())) {
					
					boolean isExist = false;
					for (LiveInfo info : allLives) {
						if (model.getKey().equals(info.getKey())) {
							isExist = true;
							break;
						}
					}
					if (!isExist && !isBlockedUser(model)) {
						
						if (TextUtils.isEmpty(model.getUrl()) && TextUtils.isEmpty(model.getVodPath())) {
							return;
						}
						
						allLives.add(model);
						sortListData();
					
						((MainActivity) getActivity()).onLiveListChanged();
					}
				}
				
				// For the watched entry the player gets one update per kind of change, using the
				// codes listed at broadcastLiveUpdate. Type 6, with "1" or "0", is sent on every
				// change.
				if (uid.equals(currentKey)) {
					if (title_change || sign_change) {
						broadcastLiveUpdate(1, model.getTitle(), model.getSignLink());
					}

					if (blockuser_change) {
						broadcastLiveUpdate(3, null, null);
					}

					if (uvCount_change) {
						try {
							broadcastLiveUpdate(4, model.getUvCount()+"", null);
						} catch (Exception e) {}
					}

					if (chattingOff_change) {
						broadcastLiveUpdate(5, model.getChattingOff()+"", null);
					}
					
					if ( chattingOffUser ) {
						broadcastLiveUpdate(6, "1", null);
					} else {
						broadcastLiveUpdate(6, "0", null);
					}
				}
			}
			
			// Handles each child present when the listener is attached, and each new child after
			// that.
			@Override
			public void onChildAdded(DataSnapshot data, String arg1) {
				String uid = data.getKey();

				if (uid.startsWith("B") == false && uid.startsWith("P") == false) {
		            return;
		        }
				
				LiveInfo model = DataSnapshotParser.parseLiveInfo(data);
				model.setKey(uid);
				
				boolean isAdmin = false;
				
				try {
					if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin())
					{
						isAdmin = true;
					}
				} catch (Exception e) {
				}
				
				if (uid.startsWith("P") || model.getIsPrivate() == 1)
				{
					if (!isAdmin)
					{
						PrivateUserInfo private_data = model.getPrivateUser().get(CommonUtils.getAuthUid(getActivity()));
						if (private_data == null)
						{
							return;
						}
					}
				}
				
				// First accepted child after refreshLiveList: both lists are emptied and the
				// adapter is refreshed before this child is considered.
				if (resetList) {
					liveItems.clear();
					allLives.clear();
					liveItems.size();
					liveItems.clear();
					liveAdapter.notifyDataSetChanged();
					resetList = false;
				}
				
				// An entry is not added if it fails checkCurrentFlagTimeStamp, is already stored
				// under its key, is blocked for this viewer, or has neither a URL nor a VOD path.
				if (model.checkCurrentFlagTimeStamp(getActivity())) {
					boolean isExist = false;
					for (LiveInfo info : allLives) {
						if (model.getKey().equals(info.getKey())) {
							isExist = true;
							break;
						}
					}
					if (!isExist && !isBlockedUser(model)) {
						if (TextUtils.isEmpty(model.getUrl()) && TextUtils.isEmpty(model.getVodPath())) {
							return;
						}
						
						allLives.add(model);
						sortListData();
					
						((MainActivity) getActivity()).onLiveListChanged();
					}
				}
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {
				
			}
		});
    }
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    /**
     * Stops the live listener and the local receiver; any unregister error is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.mFirebaseRef.removeEventListener(liveListener);
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        } catch (Exception e) {}
    }

    /**
     * Sends ACTION_LIVE_UPDATE locally with a type code and two strings. Codes used here: 1 title
     * or sign link changed (message is the title), 2 entry removed, 3 viewer now blocked, 4 unique
     * viewer count as text, 5 room chattingOff value as text, 6 the viewer's own chat-off state as
     * 1 or 0.
     */
    private void broadcastLiveUpdate(int type, String message, String signLink) {
		Intent intent = new Intent("tv.pandora.plup.ACTION_LIVE_UPDATE");
		intent.putExtra("type", type);
		intent.putExtra("message", message);
		intent.putExtra("signLink", signLink);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	/**
	 * When true, the next loadVodList reads /vodMainList again; otherwise it reuses vodItems.
	 */
	private boolean vodListPending = true;
	
    /**
     * Drops the listener at once and resubscribes after 1000 ms when the spinner is shown, or
     * after 100 ms otherwise. resetList delays clearing the lists until the first new child
     * arrives. needsReload, together with a fresh 2 s empty check, lets VODs load before the empty
     * view is considered.
     */
    public void refreshLiveList(boolean isUiRefresh) {
    	
    	vodListPending = true;
    	
    	if (isUiRefresh)
    		swipeRefresh.setRefreshing(true);
        
        MainActivity.mFirebaseRef.removeEventListener(liveListener);
        
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resetList = true;
				
				needsReload = true;
				scheduleEmptyCheck(2000);
				
				subscribeLiveList();
				
				if (isUiRefresh)
					swipeRefresh.setRefreshing(false);
			}
		}, isUiRefresh ? 1000 : 100);
	}

    /**
     * Plays the given entry when checkCurrentFlagTimeStamp accepts it; otherwise nothing happens.
     */
    public void startKakaoResponse(final LiveInfo info) {
        // postAtTime expects an absolute SystemClock.uptimeMillis time. 300 is already in the
        // past, so the runnable runs on the handler's next pass.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
            	if (info.checkCurrentFlagTimeStamp(getActivity())) {
            		currentKey = info.getKey();
            		mNowPlayLiveInfo = info;
					
					String url = info.getUrl();
	        		String title = info.getTitle();
	        		
	                Intent i;
	                
	                if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
	                	i = new Intent(getActivity(), VideoExoViewActivity2.class);
	                } else {
	                	i = new Intent(getActivity(), VideoViewActivity.class);
	                }
	                i.putExtra("url", url);
	                i.putExtra("title", title);
	                i.putExtra("lat", info.getLat());
	                i.putExtra("lng", info.getLng());
	                i.putExtra("liveinfo", info);
	                startActivity(i);
				}
            }
        }, 300);
    }
    
    /**
     * Looks for a stored entry whose key equals the parameter; it is compared with getKey, not
     * getUid. A blocked entry, or no match, opens the subscriber dialog on MainActivity instead;
     * otherwise the entry plays.
     */
    public void startKakaoResponse(final String uid) {
    	 handler.postAtTime(new Runnable() {
             @Override
             public void run() {
            	 
            	 boolean isExist = false;
            	 
            	 for (LiveInfo info_ : allLives) {
            		 if (uid.equals(info_.getKey()))
            		 {
            			if (isBlockedUser(info_)) {
            				if (getActivity() instanceof MainActivity) {
            					((MainActivity) getActivity()).showSubscriberDialog(uid, false);
            				}
							return;
            			}
            			 
             			isExist = true;
             			currentKey = info_.getKey();
             			mNowPlayLiveInfo = info_;
                     	String url = info_.getUrl();
                 		String title = info_.getTitle();
                         Intent i;
                         if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                         	i = new Intent(getActivity(), VideoExoViewActivity2.class);
                         } else {
                         	i = new Intent(getActivity(), VideoViewActivity.class);
                         }
                         i.putExtra("url", url);
                         i.putExtra("title", title);
                         i.putExtra("lat", info_.getLat());
                         i.putExtra("lng", info_.getLng());
                         i.putExtra("liveinfo", info_);
                         startActivity(i);
                         break;
             		 }
            	 }
            	 
            	 if (!isExist) {
            		 if (getActivity() instanceof MainActivity) {
    					((MainActivity) getActivity()).showSubscriberDialog(uid, false);
    				}
            	 }
             }
         }, 300);
     }
    
    /**
     * Removes a lone placeholder row at once, then after the delay decides the empty state. An
     * empty list with needsReload set loads VODs; an empty list without it shows the local or
     * global empty layout and adds one placeholder entry; a non-empty list hides the empty layout.
     * needsReload is cleared after each run. Example: at start the 2 s check finds nothing and
     * loads VODs, and that read calls scheduleEmptyCheck(0), which shows the empty view if nothing
     * is listed yet.
     */
    private void scheduleEmptyCheck(long delay) {
        try {
            if (liveItems.size() == 1 && liveItems.get(0).isEmptyView) {
                liveItems.clear();
                liveAdapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (liveItems.size() == 0) {
                	if (needsReload) {
                		loadVodList();
                	} else {
	                	if(isGlobal) {
		            		rootView.findViewById(R.id.layout_empty_local).setVisibility(View.GONE);
		            		rootView.findViewById(R.id.layout_empty_global).setVisibility(View.VISIBLE);
		                } else {
		                	rootView.findViewById(R.id.layout_empty_local).setVisibility(View.VISIBLE);
		                	rootView.findViewById(R.id.layout_empty_global).setVisibility(View.GONE);
                		}

	                    rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
	                    LiveInfo info = new LiveInfo();
	                    info.isEmptyView = true;
	                    liveItems.add(info);
	                    liveAdapter.notifyDataSetChanged();
                	}
                } else {
                    rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
                }
                needsReload = false;
            }
        }, delay);
    }

    /**
     * Orders by sortType ascending, then by newest start time. Example: (sort 0, start 50), (sort
     * 1, start 200), (sort 1, start 100) already sorts in that order.
     */
    private Comparator<LiveInfo> liveComparator = new Comparator<LiveInfo>() {
        @Override
        public int compare(LiveInfo item1, LiveInfo item2) {
            int compare;
            if(item1.getSortType() < item2.getSortType()) {
                compare = -1;
            } else if(item1.getSortType() == item2.getSortType()) {
                if(item1.getStartTime() > item2.getStartTime()) {
                    compare = -1;
                } else if(item1.getStartTime() == item2.getStartTime()) {
                    compare = 0;
                } else {
                    compare = 1;
                }
            } else {
                compare = 1;
            }
            return compare;
        }
    };

    /**
     * Handler bound to the looper of the thread that constructs the fragment; it runs the delayed
     * list and animation work.
     */
    private Handler handler = new Handler();

	/**
	 * Sets whether all countries are shown, then rebuilds the list.
	 */
	public void sortListData(boolean isGlobal) {
		this.isGlobal = isGlobal;
		sortListData();
	}

    /**
     * Rebuilds liveItems from allLives. An entry must pass checkCurrentFlagTimeStamp, not be a
     * placeholder, match the saved country when isGlobal is false, not be in the user's block
     * list, and match the selected category. Friends come first, each group ordered by
     * liveComparator, and loadVodList then appends VODs.
     */
    public void sortListData() {
        String country_code = PlupPreferences.getSettingCountry(getActivity());
        ArrayList<LiveInfo> live_friend = new ArrayList<>();
        ArrayList<LiveInfo> live_normal = new ArrayList<>();
        for (LiveInfo info : allLives) {
            if (info.checkCurrentFlagTimeStamp(getActivity()) && !info.isEmptyView) {
                if(!isGlobal) {
                    String key = info.getKey();
                    if (key != null) {
                        try {
                            // The country is the second colon-separated part of the key. With
                            // saved country KR, B:US:u1 is skipped and B:KR:u1 is kept; keys with
                            // fewer than two parts are kept.
                            String[] splits = key.split(":");
                            if (splits != null && splits.length >= 2) {
                                String iso = splits[1];
                                if (!country_code.equals(iso)) {
                                    continue;
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.containsBlockUser(info.getUid())) {
                    continue;
                }
                if (CommonUtils.isMyFriend(info.getUid()) ) {
                	if (matchesCategory(info))
	                    live_friend.add(info);
                } else {
                	if (matchesCategory(info))
						live_normal.add(info);
                }
            }
        }
        Collections.sort(live_friend, liveComparator);
        Collections.sort(live_normal, liveComparator);

        liveItems.size();
        liveItems.clear();
        liveItems.addAll(live_friend);
        liveItems.addAll(live_normal);
        try {
        	liveAdapter.setIsAdmin(MainActivity.mUserInfo.isAdmin());
		} catch (Exception e) {
		}
        liveAdapter.notifyDataSetChanged();
        
        MainActivity activity = (MainActivity) getActivity();
        MainActivity.setMyPageUserProfile();
        
        loadVodList();
    }
    
    /**
     * Everything matches when no category is selected or the selection is krca01; otherwise the
     * entry's category must equal the selection exactly.
     */
    private boolean matchesCategory(LiveInfo info) {
    	if (TextUtils.isEmpty(selectedCategory) || selectedCategory.equals("krca01") || selectedCategory.equals(info.getCategory())) {
    		return true;
    	}
    	return false;
    }

    /**
     * With a non-empty key, marks and scrolls to that category in the bar; this requires
     * setCategoryItems to have created categoryAdapter first. Then the list is rebuilt; an empty
     * value simply removes category filtering.
     */
    public void setCurrentCategory(String category) {
    	selectedCategory = category;
		
		if (!TextUtils.isEmpty(selectedCategory)) {
			categoryAdapter.setSelectedCatetgoryKey(selectedCategory);
			categoryAdapter.notifyDataSetChanged();
			int selectedPosition = categoryAdapter.getSelectedCatetgoryPositon();
			categoryList.scrollToPosition(selectedPosition);
		}
		
        sortListData();
    }
    
    /**
     * Shows the category bar. The first call builds its adapter and click handling; later calls
     * replace the categories field but keep the first adapter. With init set, the first category
     * is selected before the adapter is attached.
     */
    public void setCategoryItems(ArrayList<CategoryInfo> items, boolean init) {
        categories = items;
        
        rootView.findViewById(R.id.layout_category).setVisibility(View.VISIBLE);
        
        if (categoryAdapter == null) {
        	categoryAdapter = new CategoryMenuAdapter(getContext(), categories, selectedCategory);
    		if (init && categories != null && categories.size() > 0) {
    			selectedCategory = categories.get(0).getKey();
    			categoryAdapter.setSelectedCatetgoryKey(selectedCategory);
    		}
    		horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    		categoryList.setLayoutManager(horizontalLayoutManager);
            categoryList.setHasFixedSize(true);
    		
            categoryList.getItemAnimator().setAddDuration(300);
            categoryList.getItemAnimator().setRemoveDuration(100);
            categoryList.setAdapter(categoryAdapter);
            
            categoryAdapter.setOnItemClickListener(new CategoryMenuAdapter.CategoryMenuItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// A tap selects the category here and in the overlay fragment, then rebuilds
					// the list through setCurrentCategory.
					CategoryInfo item = (CategoryInfo) categories.get(position);
					
					categoryAdapter.setSelectedCatetgoryKey(item.getKey());
					categoryAdapter.notifyDataSetChanged();

					setCurrentCategory(item.getKey());
					
					if (categoryFragment != null) {
						categoryFragment.setSelectedCatetgoryKey(item.getKey());
					}
					
					((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:category:" + item.getKey(), "LiveListFragment");
				}
				
				@Override
				public void onItemLongClick(View view, int position) {
				}
			});
        }
    }
    
    /**
     * Hides the category bar; loadCategories calls this when the country has no categories.
     */
    public void removeCategoryFragment() {
        if(categoryFragment != null) {
            getChildFragmentManager().beginTransaction().remove(categoryFragment);
        }
        rootView.findViewById(R.id.layout_category).setVisibility(View.GONE);
    }
    
    /**
     * Fades the overlay frame out and hides it when the animation ends; errors are logged.
     */
    public void dismissCategoryFragment() {
    	try {
    		Animation ani = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            ani.setAnimationListener(new Animation.AnimationListener() {
            	@Override
            	public void onAnimationStart(Animation animation) {
            		
            	}
            	
            	@Override
            	public void onAnimationRepeat(Animation animation) {
            		
            	}
            	
            	@Override
            	public void onAnimationEnd(Animation animation) {
            		rootView.findViewById(R.id.frame).setVisibility(View.GONE);
                }
            });
            rootView.findViewById(R.id.frame).startAnimation(ani);
    	} catch(Exception e) {
            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
    	}
    }

    public void showCategoryFragment() {
    	rootView.findViewById(R.id.frame).setVisibility(View.VISIBLE);
    }
    
    /**
     * When vodListPending is set, reads /vodMainList once, expecting uid → start-time key →
     * fields, and rebuilds vodItems; otherwise it reuses vodItems. Either way the VODs are
     * appended to liveItems and an immediate empty check follows, including when the read is
     * cancelled.
     */
    private void loadVodList() {
    	if (vodListPending) {
    		vodListPending = false;
    		
    		Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_URL + "/vodMainList");
    		mFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
    		    @Override
    		    public void onDataChange(DataSnapshot dataSnapshot) {
    		    	
    		    	// An empty node parses nothing, but the empty check below still runs.
    		    	if (dataSnapshot != null && dataSnapshot.getValue() != null) {
    		    		try {
    		    			JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap<?, ?>) dataSnapshot.getValue());

    		    			vodItems.clear();
    		    	
    		    			for (Iterator<String> iter_user = j.keys(); iter_user.hasNext();)
    		    			{
    		    				String key_user = iter_user.next();
    		    				JSONObject obj_user = j.optJSONObject(key_user);
    		    				
    		    				for (Iterator<String> iter = obj_user.keys(); iter.hasNext();)
    		    				{
    		    					String key = iter.next();
    		    					JSONObject obj = obj_user.optJSONObject(key);
    		    					
    		    					LiveInfo info = new LiveInfo();
    		    					info.setChatPath(obj.optString("chatPath"));
    		    					info.setDuration(obj.optDouble("duration"));
    		    					// The child key is parsed as a long and used as the start
    		    					// time.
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
    		    					info.setUid(key_user);
    		    					info.setConnection("YES");
    		    					info.setCurrentFlag(9451968927645l);
    		    					info.setSortType(10000);
    		    					// Keys are built as B:KR:<uid>_<start>; for example, uid u1
    		    					// with key 1500 gives B:KR:u1_1500.
    		    					info.setKey("B:KR:" + key_user + "_" + key);
									info.setUvCount(obj.optLong("uvCount"));
									info.setVodUvCount(obj.optLong("vodUvCount"));

	    		    				try {
	    		    					if (!TextUtils.isEmpty(obj.optString("category"))) {
	    		    						info.setCategory(obj.optString("category"));
	    		    					}
	    		    				} catch (Exception e) {}
    		    					try {
    		    						if (!TextUtils.isEmpty(obj.optString("os"))) {
    		    							info.setOs(obj.optString("os"));
    		    						}
    		    					} catch (Exception e) {}

	    		    				try {
	    		    					// background_animation is copied as a string map when
	    		    					// present. getJSONObject throws when it is missing, and
	    		    					// the catch leaves the map unset.
	    		    					JSONObject background_animation = obj.getJSONObject("background_animation");
	    		    					if (background_animation != null) {
            		    					Iterator<String> background_key = background_animation.keys();
            		    					if (background_key != null) {
            		    						HashMap<String, String> m1 = new HashMap<String, String>();
            		    						
            		    						while (background_key.hasNext()) {
            		    							String background_key_user = background_key.next();
            		    							m1.put(background_key_user, background_animation.optString(background_key_user));
            		    						}
            		    						info.setBackground_animation(m1);
            		    					}
	    		    					}
	    		    				} catch (Exception e) {}
    		    					
    		    					// Private VODs and entries with neither a URL nor a VOD path
    		    					// are skipped. No URL is set here, so only the VOD path
    		    					// decides.
    		    					if (info.getIsPrivate() != 1 && (!TextUtils.isEmpty(info.getUrl()) || !TextUtils.isEmpty(info.getVodPath()))) {
    		    						vodItems.add(info);
    		    					}
    		    				}
    		    			}
    		    			
    		    		} catch(JSONException e){
    		    		}
    		    		
    		    		try {
    	    				// Sorts newest first. Each VOD is then appended only if no listed row
    	    				// has the same uid, and added VODs join liveItems, so only the newest
    	    				// VOD of a uid without a live entry appears. Example: u1 with VODs 200
    	    				// and 100 and no live row shows only 200.
    	    				Collections.sort(vodItems, startTimeComparator);

    	    				for(LiveInfo info : vodItems) {
    	    					
    	    					boolean isIning = false;
    	    					for(LiveInfo in : liveItems) {
    	    						if (in.getUid().equals(info.getUid())) {
    	    							isIning = true;
    	    							break;
    	    						}
    	    					}
    	    					
    	    					if (isIning == false)
    	    						liveItems.add(info);
							}
    	    				
    					} catch (Exception e) {
    						Log.e("damian.sortlist", "vod list add init failed " + e.getMessage());
    					}
    		    		
    		    		liveAdapter.notifyDataSetChanged();
    				} 
    		    	
    		    	scheduleEmptyCheck(0);
    		    }

    		    @Override
    		    public void onCancelled(FirebaseError firebaseError) {
    		    	scheduleEmptyCheck(0);
    		    } 
    		});
    	} else {
    		// The cached VODs are appended with the same one-per-uid rule.
    		try {
    			for(LiveInfo info : vodItems) {
					
					boolean isIning = false;
					for(LiveInfo in : liveItems) {
						if (in.getUid().equals(info.getUid())) {
							isIning = true;
							break;
						}
					}
					
					if (isIning == false)
						liveItems.add(info);
				}
			} catch (Exception e) {}
    		liveAdapter.notifyDataSetChanged();
        	scheduleEmptyCheck(0);
    	}
    }

    /**
     * Records the flag and rebuilds the list.
     */
    public void setIsLoadingFinish(boolean isFinish) {
		loadingFinished = isFinish;
		sortListData();
	}
    
    /**
     * True when the uid has a public B entry, or a private one (P key or isPrivate 1) whose
     * private user map includes the viewer.
     */
    public boolean isLiveUser(String uid) {
		
		boolean result = false;
		
		for(LiveInfo info : allLives) {
			if (uid.equals(info.getUid()) && info.getKey().startsWith("B"))
			{
				result = true;
				break;
			}
			else if (uid.equals(info.getUid()) && (info.getKey().startsWith("P") || info.getIsPrivate() == 1))
			{
				if (info.getPrivateUser().containsKey(CommonUtils.getAuthUid(getActivity()))) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
    
    /**
     * Plays the first stored entry broadcast by uid, with the same block check and player choice
     * as a tap. With no match, mNowPlayLiveInfo stays null and nothing happens.
     */
    public void startLiveByUid(String uid) {
		
		mNowPlayLiveInfo = null;
		
		for(LiveInfo info : allLives) {
			if (uid.equals(info.getUid()))
			{
				mNowPlayLiveInfo = info;
				break;
			}
		}
		
		if(mNowPlayLiveInfo != null) {
			if (isBlockedUser(mNowPlayLiveInfo)) {
				CommonUtils.showInfoDialog(getActivity(), R.string.mediaplay_block_user_desc);
			} else {
				currentKey = mNowPlayLiveInfo.getKey();

				String url = mNowPlayLiveInfo.getUrl();
				String title = mNowPlayLiveInfo.getTitle();
				
				Intent i;
				if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
					i = new Intent(getActivity(), VideoExoViewActivity2.class);
				} else {
					i = new Intent(getActivity(), VideoViewActivity.class);
				}
				i.putExtra("url", url);
				i.putExtra("title", title);
				i.putExtra("lat", mNowPlayLiveInfo.getLat());
				i.putExtra("lng", mNowPlayLiveInfo.getLng());
				i.putExtra("liveinfo", mNowPlayLiveInfo);
				startActivity(i);

				if (mNowPlayLiveInfo.getUid().startsWith("P") || mNowPlayLiveInfo.getIsPrivate() == 1)
					((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:external:P", "Android:" + MainActivity.mAuthData.getUid());
				else
					((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:external", "Android:" + MainActivity.mAuthData.getUid());
			}
		}
	}
    
    /**
     * True only for a non-admin whose uid is a key in the entry's chat-off map. Null user info, a
     * null entry or a null map give false.
     */
    private boolean isChattingOff(LiveInfo info) {
		boolean result = false;
		
		if ( MainActivity.mUserInfo != null && info != null && info.getChattingOffUser() != null ) {
			if (MainActivity.mUserInfo == null || !MainActivity.mUserInfo.isAdmin()) {
	    		String my_uid = CommonUtils.getAuthUid(getActivity());
	    		for(String uid : info.getChattingOffUser().keySet()) {
	    			if (my_uid.equals(uid)) {
	    				result = true;
	    				break;
	    			}
	    		}
	    	}
		}
		
		return result;
	}
    
    /**
     * Admins are never treated as blocked; anyone else is blocked when their uid is a key in the
     * entry's block map.
     */
    private boolean isBlockedUser(LiveInfo info) {
		
    	if (MainActivity.mUserInfo == null || !MainActivity.mUserInfo.isAdmin()) {
    		String my_uid = CommonUtils.getAuthUid(getActivity());
    		for(String uid : info.getBlockUser().keySet()) {
    			if (my_uid.equals(uid)) {
    				return true;
    			}
    		}
    	}
    	
		return false;
	}
    
    /**
     * Newest start time first; equal times compare as 0.
     */
    private Comparator<LiveInfo> startTimeComparator = new Comparator<LiveInfo>() {
        @Override
        public int compare(LiveInfo item1, LiveInfo item2) {
            int compare;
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
     * FREECHARGE_FINISH hides the free-charge button and the video FAB once today's count exceeds
     * the daily maximum; with a maximum of 5 they hide at 6, not at 5. SCROLL_TOP goes through
     * scrollListToTop, which cycles the row layout.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("tv.pandora.plup.ACTION_FREECHARGE_FINISH".equals(intent.getAction())) {
				int today = PlupPreferences.getFreeChargeTodayCount(getActivity());
	            int dailymax = PlupPreferences.getConfigFreeChargeDailyMax(getActivity());
	            if (dailymax < today) {
	                rootView.findViewById(R.id.iv_advertise_free).setVisibility(View.GONE);
	                fabVideoAd.setVisibility(View.GONE);
                }
			} else if ("tv.pandora.plup.ACTION_LIVELIST_SCROLL_TOP".equals(intent.getAction())) {
				scrollListToTop();
			}
		}
	};
	
	/**
	 * Grid spacing created on the first switch to row type 2 and reused after that.
	 */
	private VodHistoryFragment.GridSpacingDecoration gridDecoration;
	/**
	 * Orders categories by ascending sort value.
	 */
	private Comparator<CategoryInfo> categoryComparator = new Comparator<CategoryInfo>() {
		@Override
		public int compare(CategoryInfo item1, CategoryInfo item2) {
			int compare;
			if (item1.getSort() < item2.getSort()) {
				compare = -1;
			} else {
				compare = 1;
			}
			return compare;
		}
	};
	
	private Comparator<EventInfo> eventComparator = new Comparator<EventInfo>() {
		@Override
		public int compare(EventInfo item1, EventInfo item2) {
			int compare;
			if (item1.getSort() < item2.getSort()) {
				compare = -1;
			} else {
				compare = 1;
			}
			return compare;
		}
	};
	
	/**
	 * Pages come from events. Each created page is kept in viewCache by position, so
	 * notifyDataSetChanged can rebind pages already built. View type 1 is the native ad page added
	 * by loadNativeAd; every other type shows an event image and title.
	 */
	private PagerAdapter eventAdapter = new PagerAdapter() {
		private SparseArray<View> viewCache = new SparseArray<>();
		@Override
		public int getCount() {
			return events.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private int getViewType(int position) {
			return events.get(position).getViewType();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			if (mInflater == null) {
				mInflater = LayoutInflater.from(getContext());
			}
			
			int viewType = getViewType(position);
			
			View v = mInflater.inflate(R.layout.event_pager_item, null);

			bindView(v, viewType, position);

			((ViewPager) container).addView(v, 0);
			viewCache.put(position, v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			viewCache.remove(position);
		}

		public LayoutInflater mInflater;

		@Override
		public void notifyDataSetChanged() {
			// Rebinds each cached page by position before asking the pager to refresh.
			for (int i = 0; i < viewCache.size(); i++) {
				View v = viewCache.get(i);
				bindView(v, getViewType(i), i);
			}
			super.notifyDataSetChanged();
		}
		
		private void bindView(View v, int viewType, final int position) {
			// Fills the ad layout from nativeAd and registers the page for ad interaction.
			// nativeAd is set here because type-1 entries are only added in onAdLoaded.
			if (viewType == 1) {
				v.findViewById(R.id.layout_root).setVisibility(View.GONE);
				v.findViewById(R.id.layout_facebook).setVisibility(View.VISIBLE);

				ImageView nativeAdIcon = (ImageView) v.findViewById(R.id.native_ad_icon);
				TextView nativeAdTitle = (TextView) v.findViewById(R.id.native_ad_title);
				TextView nativeAdBody = (TextView) v.findViewById(R.id.native_ad_body);
				MediaView nativeAdMedia = (MediaView) v.findViewById(R.id.native_ad_media);
				TextView nativeAdCallToAction = (TextView) v.findViewById(R.id.native_ad_call_to_action);

				nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
				nativeAdTitle.setText(nativeAd.getAdTitle());
				nativeAdBody.setText(nativeAd.getAdBody());

				NativeAd.Image adIcon = nativeAd.getAdIcon();
				
				NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

				nativeAd.getAdCoverImage();
				
				nativeAdMedia.setNativeAd(nativeAd);

				nativeAd.registerViewForInteraction(v);
			} else {
				v.findViewById(R.id.layout_root).setVisibility(View.VISIBLE);
				v.findViewById(R.id.layout_facebook).setVisibility(View.GONE);
				
				final EventInfo item = events.get(position);
				String imgPath = item.getImage();
				String title = item.getTitle();
				
				SimpleDraweeView imageEvent = (SimpleDraweeView) v.findViewById(R.id.iv_event);
				
				// Images load through the Fresco pipeline, and animated images start once they are
				// set. Any setup error leaves the view without an image.
				if (!TextUtils.isEmpty(imgPath)) {
					try {
		            	Uri uri = Uri.parse(imgPath);
		            	
		            	ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
		            	
		            	DraweeController controller = Fresco.newDraweeControllerBuilder()
		            																		  .setControllerListener(new ControllerListener<ImageInfo>() {

																								@Override
																								public void onSubmit(String id, Object callerContext) {

																								}

																								@Override
																								public void onFinalImageSet(
																										String id,
																										ImageInfo imageInfo,
																										Animatable anim) {
																									try {
																										if (anim != null) {
																											// app-specific logic to enable animation starting
																											anim.start();
																										}
																									} catch (Exception e) {
																									}
																								}

																								@Override
																								public void onIntermediateImageSet(
																										String id,
																										ImageInfo imageInfo) {

																								}

																								@Override
																								public void onIntermediateImageFailed(
																										String id,
																										Throwable throwable) {

																								}

																								@Override
																								public void onFailure(String id,
																										Throwable throwable) {

																								}

																								@Override
																								public void onRelease(String id) {

																								}
																							  })
																							  .setImageRequest(request)
																							.build();
		            	
		            	imageEvent.setController(controller);
		            } catch(Exception e) {
		            	
		            }
				}

				TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
				if (!TextUtils.isEmpty(title)) {
					tv_title.setText(title);
				}
				
				// The click action follows the event type. browser opens the web popup and logs
				// the click, live plays by broadcast id as a uid, vod plays by broadcast id as a
				// VOD path, and link opens the URL with ACTION_VIEW. browser is matched
				// case-sensitively; the others ignore case.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(item.getType().equals("browser")) {
							Intent intent = new Intent(getActivity(), EventWebViewPopupActivity.class);
							intent.putExtra("url", item.getUrl());
							intent.putExtra("title", item.getTitle());

							getActivity().overridePendingTransition(0, 0);
							getActivity().startActivity(intent);

							String mAnalyticsScreenName = "categoryListView";
							((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:event:" + item.getKey(), mAnalyticsScreenName);
						} else if(item.getType().equalsIgnoreCase("live")){
							LiveListFragment2.this.startLiveByUid(item.getBroadcastId());
						} else if (item.getType().equalsIgnoreCase("vod")) {
							LiveListFragment2.this.startVod(item.getBroadcastId());
						} else if(item.getType().equalsIgnoreCase("link")) {
							if(!TextUtils.isEmpty(item.getUrl())) {
								Uri uri = Uri.parse(item.getUrl()) ;
								Intent it = new Intent(Intent.ACTION_VIEW,uri);
								getActivity().startActivity(it) ;
							}
						}
					}
				});
			}
		}
	};

	private LinearLayout startLayout;
	private FloatingActionMenu fabMenu;
	private View fabBackground;
	private FloatingActionButton fabVideoAd, fabAppAd, fabInvite;
	/**
	 * scrollState is 0, 1 or 2 for the start-bar state machine. scrollBase is the scroll position
	 * it measures from. startBarHeight is -1 until the first layout pass.
	 */
	private int scrollState = 0, scrollOffset, scrollBase = 0, startBarHeight = -1;
	private TranslateAnimation translateAnim;
	/**
	 * When set, the next return of the bar to fully shown steps the title and schedules the star
	 * animation.
	 */
	private boolean starArmed;
	private TextView broadcastStartText;
	private String[] broadcastTitles;
	private int titleIndex;	
	private Animation starFadeIn, starFadeOut;
	
	/**
	 * Loaded only when the native ad preference is above 0.
	 */
	private NativeAd nativeAd;
	
	private View.OnClickListener fabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Video free charge opens directly once a last free-charge time is stored; before
			// that, a confirm dialog explains it first.
			case R.id.fab1:
			    if (PlupPreferences.getFreeChargeLastDateTime(getActivity()) > 0) {
                    Intent i = new Intent(getActivity(), FreeChargeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    fabMenu.close(true);
                } else {

                    ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
                    builder.setMessage(R.string.free_charge_confirm_desc)
                            .setTitle(R.string.dialog_info)
                            .setPositiveButton(R.string.dialog_btn_watch, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(getActivity(), FreeChargeActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(i);
                                    fabMenu.close(true);
                                }
                            });
                    builder.create().show();
                }
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:freeCharge:video", "LiveListFragment");
				break;
			// App offers use the same dialog flow as the free-charge button.
			case R.id.fab2:
				showFreeChargeDialog();
				break;
			// Invite asks for confirmation before reading the phone number; cancel does nothing
			// and leaves the menu open.
			case R.id.fab3:
				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
                builder.setMessage(R.string.phone_number_msg)
                        .setTitle(R.string.dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                inviteByPhone();
                                fabMenu.close(true);
                            }
                        })
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
                builder.create().show();

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cancels the previous animations and fades both star images in over 800 ms. When starFadeOut
	 * ends, it reattaches and restarts the fade-in.
	 */
	private void playStarAnimation() {
		final ImageView iv_broadcast_start_star1 = (ImageView) rootView.findViewById(R.id.iv_broadcast_start_star1);
		final ImageView iv_broadcast_start_star2 = (ImageView) rootView.findViewById(R.id.iv_broadcast_start_star2);

		if (starFadeIn != null) starFadeIn.cancel();
		if (starFadeOut != null) starFadeOut.cancel();
		
		starFadeIn = new AlphaAnimation(0, 1);
		starFadeIn.setDuration(800);
		starFadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		starFadeOut = new AlphaAnimation(1, 0);
		starFadeOut.setDuration(800);
		starFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				iv_broadcast_start_star1.setAnimation(starFadeIn);
				iv_broadcast_start_star2.setAnimation(starFadeIn);

				starFadeIn.start();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		iv_broadcast_start_star1.setAnimation(starFadeIn);
		iv_broadcast_start_star2.setAnimation(starFadeIn);

		iv_broadcast_start_star1.invalidate();
		iv_broadcast_start_star2.invalidate();

		starFadeIn.start();
	}
	
	/**
	 * The stars fade in each time the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		playStarAnimation();
	}
	
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Compares the year, month and day of the server time with those of the last free-charge time,
     * in the default time zone. Only on the same day is today's count checked against the maximum,
     * so a count of 9 from yesterday with a maximum of 5 hides nothing. A config value of 1 hides
     * the video FAB regardless.
     */
    private void checkFreeChargeState() {
        long now_time = CommonUtils.getServerTimestamp();
        long lasttime = PlupPreferences.getFreeChargeLastDateTime(getActivity());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now_time);
        
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(lasttime);
        if(cal.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
	        int today = PlupPreferences.getFreeChargeTodayCount(getActivity());
	        int dailymax = PlupPreferences.getConfigFreeChargeDailyMax(getActivity());
	        if (dailymax < today) {
	            rootView.findViewById(R.id.iv_advertise_free).setVisibility(View.GONE);
	            fabVideoAd.setVisibility(View.GONE);
            }
        }
        
        if (PlupPreferences.getConfigFreeChargeShowVideoAd(getActivity()) == 1) { // 설정값이 1이면 무료보기 FAB 버튼을 숨깁니다.
        	fabVideoAd.setVisibility(View.GONE);
        }
    }

	/**
	 * Reads /category/<country> once, sorts the categories and shows them; a missing node hides
	 * the category bar.
	 */
	private void loadCategories(String countryCode) {
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("category").child(countryCode).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot != null && dataSnapshot.getValue() != null) {
					final ArrayList<CategoryInfo> categories = DataSnapshotParser.parseCategoryInfos(dataSnapshot);
					Collections.sort(categories, categoryComparator);
					setCategoryItems(categories, true);
				} else {
					removeCategoryFragment();
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});
	}

	/**
	 * Reads the events for the saved country once, keeps the current visible ones, and shows the
	 * header only when any remain.
	 */
	private void loadEvents(String countryCode) {
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("event").child("android").child(countryCode).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				events = DataSnapshotParser.parseEventInfos(dataSnapshot);
				filterEvents();
				if(events != null && !events.isEmpty()) {
					if(PlupPreferences.getUseNativeAd(getActivity()) > 0) {
						loadNativeAd();
					}
					headerView.setVisibility(View.VISIBLE);
				
					if(eventPager != null) {
						eventPager.setAdapter(eventAdapter);
		                // An offscreen limit of the event count plus one keeps every page alive,
		                // so viewCache holds them all.
		                eventPager.setOffscreenPageLimit(events.size() + 1);
		                
		                // The indicator is attached only when there are two or more pages.
		                if (events.size() > 1) {
		                	eventIndicator.setViewPager(eventPager);
		                }
		                
		                eventAdapter.notifyDataSetChanged();
					}
				} else {
					headerView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				if(firebaseError != null) {
					headerView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Iterates over a copy, so entries can be removed from events during the loop. Dates are
	 * compared as eight-digit yyyyMMdd numbers, whose numeric order matches calendar order, so an
	 * event shows from its start day through its end day inclusive; the rest are then sorted by
	 * sort value.
	 */
	private void filterEvents() {
		if(events != null) {
			ArrayList<EventInfo> copyEventInfos = new ArrayList<>(events);
			for (EventInfo eventInfo : copyEventInfos) {
				if (!eventInfo.visible()) {
					events.remove(eventInfo);
                    continue;
                }
				try {
		    		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		    		String currentDate = df.format(new Date(System.currentTimeMillis()));
		    		long currentTime = Long.parseLong(currentDate);
		    		if(eventInfo.getEndTime() < currentTime) {
		    			events.remove(eventInfo);
		    		}
		    		if(eventInfo.getStartTime() > currentTime) {
		    			events.remove(eventInfo);
		    		}
		    	} catch (Exception e) {
                    ErrorLogger.INSTANCE.error(CategoryFragment.class.getSimpleName(), e);
		    	}
			}
			Collections.sort(events, eventComparator);
		}
	}

	public void openFabMenu() {
		if (fabMenu != null) {
			fabMenu.open(false);
		}
	}
	
	/**
	 * Shows the video FAB only when the config value is 1.
	 */
	public void showFabVideoAdBtn() {
		if (fabVideoAd != null && getActivity() != null) {
			int showen = PlupPreferences.getConfigFreeChargeShowVideoAd(getActivity());
			fabVideoAd.setVisibility(showen == 1 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Cycles the row layout 0 → 2 → 3 → 0; any other current type is left as it is.
	 */
	private void scrollListToTop() {
		if(liveAdapter != null) {
			int type = liveAdapter.getRowType();
			switch (type) {
				case 0:
					setRowType(2);
					break;
				case 2:
					setRowType(3);
					break;
				case 3:
					setRowType(0);
					break;
			}
		}
	}
	
	/**
	 * Type 0 is a one-column list, 2 a two-column staggered grid with spacing, and 3 a one-column
	 * list with transition effect 14 and 2 dp of header padding. The decoration is removed when
	 * leaving the grid, so switching can repeat. Any value is stored in preferences, even one that
	 * changed nothing.
	 */
	private void setRowType(int rowType) {
		if(liveAdapter != null) {
			switch (rowType) {
				case 0:
					scrollListener.setTransitionEffect(10);
					liveAdapter.setRowType(0);
					liveList.removeItemDecoration(gridDecoration);
					liveList.setLayoutManager(new LinearLayoutManager(getActivity()));
					headerView.setPadding(0, 0, 0, CommonUtils.getDpToPix(getActivity(), 5));
					break;
				case 2:
					scrollListener.setTransitionEffect(10);
					liveAdapter.setRowType(2);
                    if (gridDecoration == null) {
                        int spanCount = 2;
						int spacing = CommonUtils.getDpToPix(getActivity(), 5);
						boolean includeEdge = false;
                        gridDecoration = new VodHistoryFragment.GridSpacingDecoration(spanCount, spacing, includeEdge);
                    }
                    liveList.addItemDecoration(gridDecoration);
                    liveList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
					headerView.setPadding(0, 0, 0, 0);
					break;
				case 3:
					scrollListener.setTransitionEffect(14);
					liveAdapter.setRowType(3);
					liveList.removeItemDecoration(gridDecoration);
					liveList.setLayoutManager(new LinearLayoutManager(getActivity()));
					headerView.setPadding(0, 0, 0, CommonUtils.getDpToPix(getActivity(), 2));
					break;
			}
			
			PlupPreferences.setLiveListRowType(getActivity(), rowType);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// Request 1113: the picked gallery image is resolved to a file path through MediaStore
			// and sent to cropping with request 2213.
			case 1113: {
				if (resultCode == Activity.RESULT_OK) {
					String[] projection = {MediaStore.Images.Media.DATA};
					Cursor cursor = getActivity().managedQuery( data.getData(), projection, null, null, null);
					int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					String uploadFile = cursor.getString(column_index_data);

					startImageCrop(uploadFile);
				}
			}
			break;
			// Requests 1114 and 1115 carry a cover image path into BroadCastHWActivity2, together
			// with the category list.
			case 1114: {
				if (resultCode == Activity.RESULT_OK) {
					String imgPath = data.getStringExtra("imgPath");

					if (!TextUtils.isEmpty(imgPath)) {
						Intent i = new Intent(getActivity(), BroadCastHWActivity2.class);
						i.putExtra("imgPath", imgPath);
						i.putExtra("categoryList", categories);
						getActivity().startActivity(i);
					}
				}
			}
			break;
			case 1115:{
				if (resultCode == Activity.RESULT_OK) {
					String imgPath = data.getStringExtra("imgPath");

					if (!TextUtils.isEmpty(imgPath)) {
						Intent i = new Intent(getActivity(), BroadCastHWActivity2.class);
						i.putExtra("imgPath", imgPath);
						i.putExtra("categoryList", categories);
						getActivity().startActivity(i);
					}
				}
			}
			break;
			// Request 1201 continues screen mode: the image path goes to ScreenRecord2Activity,
			// started from this fragment with request 1112.
			case 1201: {
				if (resultCode == Activity.RESULT_OK) {
					String imgPath = data.getStringExtra("imgPath");

					if (!TextUtils.isEmpty(imgPath)) {
						Intent i = new Intent(getActivity(), ScreenRecord2Activity.class);
						i.putExtra("imgPath", imgPath);
						i.putExtra("categoryList", categories);
						startActivityForResult(i, 1112);
					}
				}
			}
			break;
			// Request 2213: the cropped image is re-encoded as JPEG with a quality chosen by size.
			// Both sides over 200 px give 80, both over 100 give 90, and anything else gives 100.
			// Example: 150 × 300 gets 90.
			case 2213:
				if (data != null) {
					try {
						String path = data.getStringExtra("image-path");

						if (path != null && !"".equals(path)) {
							Bitmap bitmap = ImageCropActivity.decodeFile(path);
							Bitmap mBit = bitmap;
							int qual = 100;
							if (bitmap.getWidth() > 200 && bitmap.getHeight() > 200) {
								qual = 80;

							} else if (bitmap.getWidth() > 100 && bitmap.getHeight() > 100) {
								qual = 90;
							}
							File f = PlupPreferences.getProfileFile(getActivity());
							String filepath = f.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";
							// A file already in the profile folder is overwritten in place;
							// otherwise a new file named by the current time in milliseconds is
							// written there.
							if (path.contains(f.getAbsolutePath())) {
								filepath = path;
							}
							File file = new File(filepath);
							try {
								FileOutputStream filestream = new FileOutputStream(file);
								mBit.compress(Bitmap.CompressFormat.JPEG, qual, filestream);
								mBit.recycle();
								bitmap.recycle();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							Intent i = new Intent(getActivity(), BroadCastHWActivity2.class);
							i.putExtra("imgPath", file.getAbsolutePath());
							i.putExtra("categoryList", categories);
							getActivity().startActivity(i);
						}
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the free-size cropper in wide mode; the result returns as request 2213.
	 */
	private void startImageCrop(String filePath) {
        Intent intent = new Intent(getActivity(), ImageCropFreeSizeActivity.class);
        intent.putExtra("image-path", filePath);
        intent.putExtra("IsWideSize", true);
        getActivity().startActivityForResult(intent, 2213);
    }
	
	/**
	 * When the ad loads it becomes page 0: an EventInfo with view type 1 is placed in front of
	 * events, the indicator is told and rebuilt when there are two or more pages, and the pager
	 * shows the first page. Load errors are ignored, which leaves only event pages.
	 */
	private void loadNativeAd() {
		nativeAd = new NativeAd(getActivity(), "YOUR_FACEBOOK_PLACEMENT_ID");

		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError error) {

			}

			@Override
			public void onAdLoaded(Ad ad) {
				headerView.setVisibility(View.VISIBLE);

				events.add(0, new EventInfo(1));
				
				if (eventIndicator != null)
					eventIndicator.setHasNativeAd(true);
				if(eventPager != null) {
					if (events.size() > 1) {
						eventIndicator.populateView();
					}
					eventAdapter.notifyDataSetChanged();
					eventPager.setCurrentItem(0);
				}
			}

			@Override
			public void onAdClicked(Ad ad) {
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:nativead", "LiveListFragment");
			}
		});
		nativeAd.loadAd();
	}
}
