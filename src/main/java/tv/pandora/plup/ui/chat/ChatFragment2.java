package tv.pandora.plup.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.Prograss.LoadingDialog;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CaptureBitmapHolder;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ContextUtil;
import tv.pandora.plup.common.CountDownProgress;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.EffectItemView;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ExoTextureVideoView;
import tv.pandora.plup.common.ProfileLoadTask;
import tv.pandora.plup.common.ReportImageUploadTask;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.common.StarItemView;
import tv.pandora.plup.common.UrlShortener;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.EffectInfo;
import tv.pandora.plup.data.JobList;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PaymentItemType;
import tv.pandora.plup.data.PaymentStarStyle;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.service.PopupExoService;
import tv.pandora.plup.star.startpoint.Star;
import tv.pandora.plup.star.startpoint.StarPoint;
import tv.pandora.plup.star.tasks.ChatStarTaskQueue;
import tv.pandora.plup.ui.BillingPopupActivity;
import tv.pandora.plup.ui.BroadCastHWActivity2;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.SharePopupActivity;
import tv.pandora.plup.ui.VideoExoViewActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;
import tv.pandora.plup.ui.ViewerListPopupActivity;
import tv.pandora.plup.ui.ViewerRankingListPopupActivity;
import tv.pandora.plup.ui.adapter.ChatController;
import tv.pandora.plup.ui.tooltip.ToolTipRelativeLayout;
import tv.pandora.plup.ui.widget.RiseNumberTextView;

/**
 * Implements View.OnClickListener so most buttons share the single switch in onClick; a few
 * controls use their own listeners instead (erase, enter, rotate, picture, share, seek bar and the
 * popup items through toolbarClickListener).
 */
public class ChatFragment2 extends Fragment implements View.OnClickListener {

	/**
	 * Static, so it outlives any single fragment instance until the next onCreateView clears it.
	 * It accrues every viewer seen in the broadcast, and removeViewerList never takes entries out
	 * of it. findAccruedViewer reads chat bans from it, addLikePoint adds like points to it, and
	 * sendViewerList uploads the entries with positive points.
	 */
	public static ArrayList<ViewerInfo> mViewListDataMax = new ArrayList<ViewerInfo>();
	/**
	 * Chosen in onCreateView from whichever of chat_vod_path and chat_vod_path_read is present; it
	 * is called on for cleanup, broadcaster mode, adding chat rows and seek times.
	 */
	private ChatController chatAdapter;
	private View mainView;
	private RecyclerView chatList;
	private LiveInfo liveInfo;
	private EditText messageInput;

	private View menuLayout;
	private View brMenuLayout;


	private TextView titleText;
	private View titleLayout;
	private View topLayout;
	private View profilePointLayout;
	private View specialPointLayout;
	private View profilePointViewerLayout;
	private View rollbackLayout;
	private View shareLayout;
	private TextView viewerCountText;
	private ImageView signLinkIcon;
	private ImageView vodLinkIcon;
	private TextView broadcasterNameText;
	private ImageView brProfileView;
	/**
	 * Firebase node chat/<broadcastUid>. Every chat line, star, item notice and admin notice is
	 * pushed as a new child here; userChatRef is the child keyed by the signed-in uid that holds
	 * the join entry.
	 */
	private Firebase chatRef;
	/**
	 * Chat type, as a string, of the paid star batch waiting in sendStarRunnable; it is reset to
	 * "" once the batch is written.
	 */
	String pendingChatType = "";
	/**
	 * Running totals of paid and free stars sent from this screen. They are reported as analytics
	 * only once, in onDestroy, and only when positive.
	 */
	private long payStarTotal = 0;
	private long freeStarTotal = 0;

	/**
	 * chatOffUser is a ban on this viewer alone and chatOff is the broadcaster's room-wide ban;
	 * setChattigOff and setChattigOffUser combine the two to decide whether the chat button stays
	 * enabled.
	 */
	private boolean chatOffUser;
	private boolean isBroadcaster;
	private boolean chatOff; // 방송자가 채팅 금지

	private Firebase userChatRef;
	private String title;
	private ImageView privateIcon;

	private String signLink;
	private View vodLinkLayout;
	private boolean isVod;

	private LoadingDialog loadingDialog;

	/**
	 * True when the fragment is rebuilt for a restarted session; onActivityCreated then skips
	 * writing a second join entry.
	 */
	private boolean isRestart;

	private String trackingScreen;

	/**
	 * Last visible window height the global layout listener acted on; the listener only reacts
	 * when the height differs from this value.
	 */
	private int previousHeight;
	private boolean keyboardShown = false;
	/**
	 * Set from outside through setIsRestartFinish; when true, finishUserIn keeps the join entry in
	 * place instead of removing it.
	 */
	private boolean isRestartFinish = false;

	private View pictureOverlay;

	private CountDownProgress countdownProgress;

	private View effectButton;


	private Star starView;

	StarItemView starItemView;

	/**
	 * Stays "" unless the broadcast's os is exactly "aos" or "ios"; seletedPayItem shows a version
	 * error instead of the gift panel while it is empty.
	 */
	private String osType = "";

	private TextView bufferingText;

	boolean isTitleEditing = false;

	View spareView = null;
	TextView spareText = null;

	/**
	 * Shared by setVideoBuffering, which logs on every third non-initial buffering event, and
	 * sendBufferingLogAnalytics, which logs on every fifth LOW sample, so events from one path
	 * move the other path's count.
	 */
	private int bufferingCount = 0;

	public View getMainView() {
		return mainView;
	}


	private DisplayImageOptions imageOptions;

	private View vodMenu;
	View seekLayout;
	SeekBar seekBar;
	TextView seekText;
	TextView seekMaxText;

	private String shareUrl;
	private boolean isPrivate = false;

	/**
	 * Last rotation value read from the broadcast node; a change sends
	 * ExoTextureVideoView.ExoVideoVideoViewReplace so the player can rebuild its view.
	 */
	private int screenRotation = 0;
	SimpleDraweeView backgroundView;

	/**
	 * Resets the star totals and builds the shared image options: memory and disk caching, EXIF
	 * orientation applied, RGB_565 bitmaps (two bytes per pixel), a default profile drawable on
	 * failure and a 1000 ms fade-in.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		payStarTotal = 0;
		freeStarTotal = 0;
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.img_profile_d2)
				.displayer(new FadeInBitmapDisplayer(1000, true, true, false))
				.build();

	}

	private RiseNumberTextView viewerPointText;
	/**
	 * Sorts viewers by star count in descending order, so counts 3, 5, 5 become 5, 5, 3; equal
	 * counts compare as 0, and because Collections.sort is stable, tied viewers keep their
	 * insertion order.
	 */
	private Comparator<ViewerInfo> starCountComparator = new Comparator<ViewerInfo>() {
		@Override
		public int compare(ViewerInfo item1, ViewerInfo item2) {
			int compare;
			if (item1.getStarCount() > item2.getStarCount()) {
				compare = -1;
			} else if (item1.getStarCount() == item2.getStarCount()) {
				compare = 0;
			} else {
				compare = 1;
			}
			return compare;
		}
	};
	/**
	 * Same descending order as starCountComparator, but by like points; listenViewerList and
	 * updateLikeCount use it to rank the top three.
	 */
	private Comparator<ViewerInfo> likePointComparator = new Comparator<ViewerInfo>() {
		@Override
		public int compare(ViewerInfo item1, ViewerInfo item2) {
			int compare;
			if (item1.getLikePoint() > item2.getLikePoint()) {
				compare = -1;
			} else if (item1.getLikePoint() == item2.getLikePoint()) {
				compare = 0;
			} else {
				compare = 1;
			}
			return compare;
		}
	};

	/**
	 * Sliding window of the broadcaster's upload times; setBroadCasterNetworkLight holds it at
	 * five samples and the min, max and avg helpers read it.
	 */
	private ArrayList<Long> uploadTimes = new ArrayList<Long>();
	EffectItemView effectItemView;

	/**
	 * Shows an animated image behind the chat only when the map has a non-blank "url" and a
	 * non-empty "align". "top" pins the image to the start of the view, "bottom" to the end, and
	 * any other align value centres it. Animations autoplay. Any exception is logged rather than
	 * thrown.
	 */
	public void setBackGroundAnimation(LiveInfo mLiveInfo) {
		try {
			HashMap<String, String> url = mLiveInfo.getBackground_animation();
			if (url != null && url.get("url") != null && !TextUtils.isEmpty(url.get("url").trim())) {
				String back_url = "";
				String back_align = "";
				try {
					back_url = url.get("url");
					back_align = url.get("align");
				} catch (Exception e) {
					ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
				}
				if (!TextUtils.isEmpty(back_url) && !TextUtils.isEmpty(back_align)) {
					Uri uri = Uri.parse(back_url);
					ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
					GenericDraweeHierarchy hierarchy = backgroundView.getHierarchy();
					// Example: align "bottom" selects FIT_END, which scales the image to fit and
					// pins it to the bottom edge, while "middle" falls through to FIT_CENTER.
					if ("top".equals(back_align)) {
						hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
					} else if ("bottom".equals(back_align)) {
						hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_END);
					} else {
						hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
					}

					DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
							.setAutoPlayAnimations(true)
							.build();

					if (backgroundView != null) {
						backgroundView.setVisibility(View.VISIBLE);
						backgroundView.setController(controller);
					}
				}
			}

		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once; a later onCreateView on the same fragment reuses it, and
		// all of the setup below runs again on it.
		if (mainView == null) {
			mainView = inflater.inflate(R.layout.chat_ui_list_new, container, false);
		}

		// Clears the static accrued-viewer list so viewers and like points from a previous
		// broadcast don't carry into this one.
		mViewListDataMax.clear();

		Bundle bundle = getArguments();
		// The arguments must hold "liveinfo"; a non-empty "uid" argument takes precedence over
		// liveInfo's uid as the broadcaster id that keys the chat node.
		String uid = getArguments().getString("uid");
		if (!TextUtils.isEmpty(uid)) {
			broadcastUid = uid;
		}

		latitude = bundle.getDouble("lat");
		longitude = bundle.getDouble("lng");
		liveInfo = bundle.getParcelable("liveinfo");
		if (TextUtils.isEmpty(broadcastUid)) {
			broadcastUid = liveInfo.getUid();
		}
		isRestart = bundle.getBoolean("is_restart", false);


		chatRef = new Firebase(PlupConfig.FIREBASE_URL).child("chat").child(broadcastUid);
		// Any other os value leaves osType empty, and the catch covers a null os value.
		try {
			if (!TextUtils.isEmpty(liveInfo.getOs())) {
				if (liveInfo.getOs().equals("aos")) {
					osType = liveInfo.getOs();
				} else if (liveInfo.getOs().equals("ios")) {
					osType = liveInfo.getOs();
				}
			}
		} catch (Exception e) {
		}

		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.setMessage(getString(R.string.broadcast_live_reporting));
		loadingDialog.setCancelable(false);

		backgroundView = (SimpleDraweeView) mainView.findViewById(R.id.webp_background);
		try {

			int status_height = 0;
			// Status bar height comes from the system dimen resource and stays 0 when that
			// resource is missing. Example: a 1920 px tall display with a 63 px status bar gives a
			// 1857 px high background.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				status_height = getResources().getDimensionPixelSize(resourceId);
			}

			int height = getResources().getDisplayMetrics().heightPixels - status_height;
			int width = getResources().getDisplayMetrics().widthPixels;
			ViewGroup.LayoutParams p = backgroundView.getLayoutParams();
			p.width = width;
			p.height = height;
			backgroundView.setLayoutParams(p);

			setBackGroundAnimation(liveInfo);

		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}

		isBroadcaster = getArguments().getBoolean("isBroadCaster", false);
		// Analytics screen label that is attached to every generateEvent call in this fragment.
		trackingScreen = isBroadcaster ? "broadcastingView" : "playerView";

		chatList = (RecyclerView) mainView.findViewById(R.id.recyclerview);
		// A finger-down on the chat list counts as a tap on the video: setStartClick sends a free
		// star or toggles the VOD menu. Returning false leaves the touch unconsumed, so the list
		// still scrolls.
		chatList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setStartClick();
				}
				return false;
			}
		});
		updateChatListWidth();

		String chat_vod_path = getArguments().getString("chat_vod_path");
		String chat_vod_path_read = getArguments().getString("chat_vod_path_read");
		// Three modes: chat_vod_path alone keeps isVod false and passes that path to the
		// controller; chat_vod_path_read builds a replay controller with the broadcast's start,
		// end and duration and marks the fragment as VOD; with neither, it is the plain live
		// controller. If both arguments are set, chat_vod_path wins.
		isVod = false;
		if (!TextUtils.isEmpty(chat_vod_path)) {
			chatAdapter = new ChatController<ChatInfo>(chatRef, ChatInfo.class, R.layout.chat_row, this, chatList,chat_vod_path);
		} else if (!TextUtils.isEmpty(chat_vod_path_read)) {
			chatAdapter = new ChatController<ChatInfo>(chatRef, ChatInfo.class, R.layout.chat_row, this, chatList, chat_vod_path_read, true, liveInfo.getStartTime(), liveInfo.getEndTime(), liveInfo.getDuration());
			isVod = true;
		} else {
			chatAdapter = new ChatController<ChatInfo>(chatRef, ChatInfo.class, R.layout.chat_row, this, chatList);
		}

		starView = (Star) mainView.findViewById(R.id.starview);

		mainView.findViewById(R.id.layout_chat_root).setOnClickListener(chatLayoutClickListener);

		messageInput = (EditText) mainView.findViewById(R.id.et_msg);

		// Clears the input and tells the player activity that the first chat has already been
		// sent.
		boolean mIsFirstChatSend = getArguments().getBoolean("mIsFirstChatSend", false);
		if (mIsFirstChatSend) {
			messageInput.setText("");
			if (getActivity() instanceof VideoExoViewActivity2) {
				((VideoExoViewActivity2) getActivity()).setIsFirstChatSend(true);
			}
		}

		// Only IME_ACTION_SEND sends the message, but returning true consumes every editor action,
		// including actions other than send.
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendChatMessage();
				}
				return true;
			}
		});

		mainView.findViewById(R.id.iv_erase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageInput.setText("");
				messageInput.requestFocus();
				ContextUtil.setKeyboardVisible(getActivity(), messageInput, true);
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:textRemove", trackingScreen);
			}
		});

		mainView.findViewById(R.id.lay_chatting).setOnClickListener(this);
		mainView.findViewById(R.id.lay_br_chatting).setOnClickListener(this);
		// A long press opens the admin notice dialog, which sendAdminMessage shows only to admins.
		// Returning false leaves the long press unconsumed, so the framework still delivers the
		// normal click when the finger lifts.
		mainView.findViewById(R.id.lay_chatting).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sendAdminMessage();
				return false;
			}
		});
		mainView.findViewById(R.id.lay_br_chatting).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				sendAdminMessage();
				return false;
			}
		});
		mainView.findViewById(R.id.lay_exit).setOnClickListener(this);
		mainView.findViewById(R.id.lay_br_exit).setOnClickListener(this);
		mainView.findViewById(R.id.lay_vod_exit).setOnClickListener(this);
		mainView.findViewById(R.id.lay_display_clean).setOnClickListener(this);
		mainView.findViewById(R.id.lay_vod_display_clean).setOnClickListener(this);
		mainView.findViewById(R.id.lay_gift).setOnClickListener(this);

		mainView.findViewById(R.id.lay_more).setOnClickListener(this);
		mainView.findViewById(R.id.lay_br_more).setOnClickListener(this);
		ViewUtils.set(mainView.findViewById(R.id.lay_chatting), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_br_chatting), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_exit), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_br_exit), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_vod_exit), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_display_clean), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_vod_display_clean), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_gift), null);

		ViewUtils.set(mainView.findViewById(R.id.lay_more), null);
		ViewUtils.set(mainView.findViewById(R.id.lay_br_more), null);

		titleText = (TextView) mainView.findViewById(R.id.tv_title);
		titleText.setSelected(true);
		titleText.setOnClickListener(this);
		viewerCountText = (TextView) mainView.findViewById(R.id.tv_viewer_count);
		signLinkIcon = (ImageView) mainView.findViewById(R.id.iv_sign_link);
		signLinkIcon.setOnClickListener(this);
		ViewUtils.set(signLinkIcon, null);
		effectButton = mainView.findViewById(R.id.iv_effect);
		ViewUtils.set(effectButton, null);

		menuLayout = mainView.findViewById(R.id.lay_menu);
		brMenuLayout = mainView.findViewById(R.id.lay_br_menu);

		rollbackLayout = mainView.findViewById(R.id.lay_display_rollback);
		rollbackLayout.setOnClickListener(this);

		titleLayout = mainView.findViewById(R.id.lay_title);
		topLayout = mainView.findViewById(R.id.lay_top);
		profilePointLayout = mainView.findViewById(R.id.lay_profile_point);
		View layoutViewCount = mainView.findViewById(R.id.layout_viewer_count);
		layoutViewCount.setOnClickListener(this);

		profilePointLayout.setOnClickListener(this);
		ViewUtils.set(layoutViewCount, null);


		mainView.findViewById(R.id.lay_viewer_point).setOnClickListener(this);
		ViewUtils.set(mainView.findViewById(R.id.lay_viewer_point), null);

		String title = getArguments().getString("title");
		this.title = title;
		titleText.setText(title);

		// Uses the visible window height to tell when the soft keyboard opens or closes. The
		// threshold is two thirds of the screen height; with a hardware keyboard attached it
		// becomes the screen height minus the status bar minus 50 px. Example: on a 1920 px screen
		// the threshold is 1280, so a visible height of 1100 means the keyboard is open.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						try {

							Rect r = new Rect();
							mainView.getWindowVisibleDisplayFrame(r);
							int height = r.bottom - r.top;
							// Acting only on a change stops the menu and input toggling from
							// repeating on every layout pass.
							if (previousHeight != height) {
								previousHeight = height;

								int changeHeight = CommonUtils.getScreenHeight(getActivity()) * 2 / 3;
								if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
									int status_height = 0;
									int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
									if (resourceId > 0) {
										status_height = getResources().getDimensionPixelSize(resourceId);
									}
									changeHeight = CommonUtils.getScreenHeight(getActivity()) - status_height - 50;
								}
								// Keyboard closed: the bottom menu comes back and the input row
								// hides. A VOD viewer has no live menu or input, so only the video
								// is refreshed.
								if (previousHeight > changeHeight) {
									keyboardShown = false;
									if (!isBroadcaster) {
										if (!isVod) {
											menuLayout.setVisibility(View.VISIBLE);
											mainView.findViewById(R.id.layout_input).setVisibility(View.GONE);
										}
									} else {
										brMenuLayout.setVisibility(View.VISIBLE);
										mainView.findViewById(R.id.layout_input).setVisibility(View.GONE);
									}
									if (getActivity() instanceof VideoViewActivity) {
										((VideoViewActivity) getActivity()).videoInvalidate();
									} else if (getActivity() instanceof VideoExoViewActivity2) {
										((VideoExoViewActivity2) getActivity()).videoInvalidate();
									}
								} else {
									keyboardShown = true;
									if (!isBroadcaster) {
										menuLayout.setVisibility(View.GONE);
									} else {
										brMenuLayout.setVisibility(View.GONE);
									}
								}

								// The activity gets the new visible height on every change,
								// whether the keyboard opened or closed, so it can fit the video
								// into it.
								if (getActivity() instanceof VideoViewActivity) {
									((VideoViewActivity) getActivity()).setVideoSize3(previousHeight);
								} else if (getActivity() instanceof VideoExoViewActivity2) {
									((VideoExoViewActivity2) getActivity()).setVideoSize3(previousHeight);
								}


								// In landscape the input switches to the no-suggestions flag; in
								// portrait it uses plain text input.
								int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
								if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
									messageInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
								} else {
									messageInput.setInputType(InputType.TYPE_CLASS_TEXT);
								}
							}
						} catch (Exception e) {
							ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
						}
					}
				});

		mainView.findViewById(R.id.iv_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendChatMessage();
			}
		});
		ViewUtils.set(mainView.findViewById(R.id.iv_enter), null);


		brProfileView = (ImageView) mainView.findViewById(R.id.iv_br_profile);
		broadcasterNameText = (TextView) mainView.findViewById(R.id.tv_br_nickname);
		viewerPointText = (RiseNumberTextView) mainView.findViewById(R.id.tv_viewer_point);

		viewerPointText.setOnEnd(riseEndListener);

		profilePointViewerLayout = mainView.findViewById(R.id.lay_profile_point_viewer);

		// Three avatar slots, filled in rank order by updateLikeCount.
		topViewerImages[0] = (ImageView) mainView.findViewById(R.id.iv_viewr_profile1);
		topViewerImages[1] = (ImageView) mainView.findViewById(R.id.iv_viewr_profile2);
		topViewerImages[2] = (ImageView) mainView.findViewById(R.id.iv_viewr_profile3);

		brProfileView.setImageResource(R.drawable.img_profile_d);

		mainView.findViewById(R.id.lay_br_profile).setOnClickListener(this);
		ViewUtils.set(mainView.findViewById(R.id.lay_br_profile), null);

		specialPointLayout = mainView.findViewById(R.id.lay_special_point);
		myPaymentStarText = (TextView) mainView.findViewById(R.id.tv_my_payment_star1);

		specialPointLayout.setOnClickListener(this);

		// Loads the broadcaster's avatar and name asynchronously into the header;
		// startSharePopupActivity and shareFacebookPost later read the name back from
		// broadcasterNameText.
		new ProfileLoadTask(getActivity(), brProfileView, broadcasterNameText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, liveInfo.getUid());

		// Broadcaster layout: shows the title and broadcaster menu, hides the viewer menu, own
		// profile badge and paid balance, enables the effect button, moves the like-point badge to
		// the left edge and puts the sign-link icon to its right.
		if (isBroadcaster) {
			mainView.findViewById(R.id.lay_profile_point).setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
			brMenuLayout.setVisibility(View.VISIBLE);

			signLinkIcon.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);
			mainView.findViewById(R.id.lay_br_profile).setVisibility(View.GONE);
			specialPointLayout.setVisibility(View.GONE);

			effectButton.setVisibility(View.VISIBLE);
			effectButton.setOnClickListener(this);

			View layoutviewerpoin = mainView.findViewById(R.id.lay_viewer_point);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutviewerpoin.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			layoutviewerpoin.setLayoutParams(params);

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) signLinkIcon.getLayoutParams();
			params1.addRule(RelativeLayout.RIGHT_OF, R.id.lay_viewer_point);
			signLinkIcon.setLayoutParams(params1);

			chatAdapter.setIsBroadCaster(true);

			mainView.findViewById(R.id.lay_rotate).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof BroadCastHWActivity2)
						((BroadCastHWActivity2) getActivity()).changeCamera();

					((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:cameraRotate", trackingScreen);
				}
			});
			ViewUtils.set(mainView.findViewById(R.id.lay_rotate), null);

			// Starts a 10 s countdown and a camera capture. countdownRemaining drops by 100 each
			// tick from 10000, so the guard below lets the next capture through only once it
			// reaches 0 or less, about ten seconds later.
			mainView.findViewById(R.id.lay_picture).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof BroadCastHWActivity2) {
						if (countdownRemaining > 0) {
							// ignore click while capture countdown is running
							return;
						}
						startPictureCountdown();
						((BroadCastHWActivity2) getActivity()).captureCamera(true);
						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:imageChange", trackingScreen);
					}
				}
			});

			ViewUtils.set(mainView.findViewById(R.id.lay_picture), null);
			ViewUtils.set(titleText, null);

		} else {

			vodLinkLayout = mainView.findViewById(R.id.lay_vod_link);
			vodLinkIcon = (ImageView) mainView.findViewById(R.id.iv_vod_link);
			vodLinkLayout.setOnClickListener(this);

			// Loads the paid star balance from MainActivity.mUserInfo into myPpoint and the
			// balance labels.
			setMyPaymentStarCountViewReple();

			// VOD layout: the chat list sits directly above the VOD menu with no bottom margin,
			// chat input is disabled, live-only badges and menus are hidden, and the title is
			// placed right of an invisible placeholder icon.
			if (isVod) {
				RelativeLayout.LayoutParams chatListParam = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
				if (chatListParam != null) {
					chatListParam.bottomMargin = 0;
					chatListParam.addRule(RelativeLayout.ABOVE, R.id.lay_vod_menu);
					chatList.setLayoutParams(chatListParam);
				}

				RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) signLinkIcon.getLayoutParams();
				params1.addRule(RelativeLayout.RIGHT_OF, R.id.lay_br_profile);
				signLinkIcon.setLayoutParams(params1);


				messageInput.setEnabled(false);
				mainView.findViewById(R.id.layout_input).setVisibility(View.GONE);
				mainView.findViewById(R.id.layout_viewer_count).setVisibility(View.GONE);
				mainView.findViewById(R.id.lay_viewer_point).setVisibility(View.GONE);

				signLinkIcon.setVisibility(View.GONE);
				vodMenu = mainView.findViewById(R.id.lay_vod_menu);

				effectButton.setVisibility(View.GONE);
				menuLayout.setVisibility(View.GONE);
				brMenuLayout.setVisibility(View.GONE);
				vodMenu.setVisibility(View.VISIBLE);
				specialPointLayout.setVisibility(View.GONE);

				mainView.findViewById(R.id.iv_viewer_vod).setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
				if (params != null) {
					params.addRule(RelativeLayout.RIGHT_OF, R.id.iv_viewer_vod);
					titleLayout.setLayoutParams(params);
				}

				seekLayout = mainView.findViewById(R.id.lay_seek);
				seekBar = (SeekBar) mainView.findViewById(R.id.seek_video);
				seekText = (TextView) mainView.findViewById(R.id.seek_text);
				seekMaxText = (TextView) mainView.findViewById(R.id.seek_max);

				// seekTracking hands one progress change over to the chat controller after a drag
				// ends. Start of a drag clears it, release sets it and reports the release
				// position, and the next onProgressChanged (user or player driven) passes its
				// progress to the controller, logs the seek and clears the flag. Changes made by
				// the user also seek the player directly.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekTracking = true;
						if (chatAdapter != null) {
							chatAdapter.setLastPlayTimeBySeekBar(seekBar.getProgress());
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						seekTracking = false;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (seekTracking) {
							if (chatAdapter != null) {
								chatAdapter.setNowPlayTimeChangedBySeekBar(progress);
							}
							seekTracking = false;

							((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:vodSeekBar", trackingScreen);
						}
						if (fromUser) {
							if (getActivity() instanceof VideoExoViewActivity2) {
								VideoExoViewActivity2 ac = (VideoExoViewActivity2) getActivity();
								ac.mVideoView.seekTo(progress);
							}
						}
					}
				});

				shareLayout = mainView.findViewById(R.id.lay_vod_share);

				mainView.findViewById(R.id.lay_vod_viewer).setOnClickListener(this);
				ViewUtils.set(mainView.findViewById(R.id.lay_vod_viewer), null);

				// The VOD menu hides by itself after 5 s; toggleMenuRunnable is one-shot, so it
				// stays hidden until a tap shows it again.
				uiHandler.postDelayed(toggleMenuRunnable, 5000);
			} else {
				// Live viewer: applies the room-wide and per-user chat bans, places the sign-link
				// icon left of the paid balance and starts watching the broadcaster's upload speed
				// and rotation.
				setChattigOff(liveInfo.getChattingOff());
				setChattigOffUser(getChattingOffUserState());

				shareLayout = mainView.findViewById(R.id.lay_share);

				View layoutviewerpoin = signLinkIcon;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutviewerpoin.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.lay_special_point);
				signLinkIcon.setLayoutParams(params);
				layoutviewerpoin.setLayoutParams(params);

				listenBroadcastLight();
			}

			// The button is disabled until shareBroadcast re-enables it, which blocks double taps.
			// The first share has no shareUrl yet, so it builds one and shortens it in
			// ShareUrlTask, which stores the result and then calls shareBroadcast. Later taps
			// reuse the cached shareUrl.
			shareLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						shareLayout.setEnabled(false);
						if (TextUtils.isEmpty(shareUrl)) {
							String share_url = buildShareUrl();
							new ShareUrlTask(ShareUrlTask.TYPE_SHARE).execute(share_url);
							((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:share", trackingScreen);
						} else {
							shareBroadcast(ShareUrlTask.TYPE_SHARE);
						}
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
					}
				}
			});
			ViewUtils.set(shareLayout, null);
		}

		String signLink = liveInfo.getSignLink();
		setSignLink(signLink);

		// Copies the activity's private-room flag; sendChatMessage, setStartClick and
		// onActivityCreated read their own copies of it to skip actions for admins in private
		// rooms.
		try {
			if (getActivity() instanceof VideoExoViewActivity2) {
				private_roomin = ((VideoExoViewActivity2) getActivity()).private_roomin;
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
		privateIcon = (ImageView) mainView.findViewById(R.id.iv_broadcast_private);

		// setBroadCastPrivate may run before the view exists, when privateIcon and shareLayout are
		// still null, so the flag is applied again here once they are found.
		if (isPrivate && privateIcon != null) {
			privateIcon.setImageResource(R.drawable.img_secret);
			privateIcon.setVisibility(View.VISIBLE);
		}
		if (isPrivate && shareLayout != null) {
			shareLayout.setVisibility(View.GONE);
		}

		// Only the broadcaster has the effect panel. Opening it hides the broadcaster menu, and
		// closing it restores the menu. A chosen effect passes its sort order and key to the
		// camera activity.
		if (isBroadcaster) {
			effectItemView = (EffectItemView) mainView.findViewById(R.id.effectitemview);
			effectItemView.setSOnListner(new EffectItemView.EffectClickListener() {

				@Override
				public void OnOpen() {
					if (brMenuLayout != null && isBroadcaster) {
						brMenuLayout.setVisibility(View.GONE);
					}
				}

				@Override
				public void OnEffectClick(EffectInfo star) {
					if (getActivity() instanceof BroadCastHWActivity2) {
						((BroadCastHWActivity2) getActivity()).setEffect((int) star.getSort(), star.getKey());
					}
					((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:category:" + star.getKey(), "LiveListFragment");
				}

				@Override
				public void OnClose() {
					if (brMenuLayout != null && isBroadcaster) {
						brMenuLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		ImageView iv_gift = (ImageView) mainView.findViewById(R.id.iv_gift);
		starItemView = (StarItemView) mainView.findViewById(R.id.staritemview);

		if (isBroadcaster) {
			starItemView.setVisibility(View.GONE);
		} else {
			// Viewer gift panel. While it is open on a live stream, the menu and chat list are
			// hidden so the panel has room, and closing it restores both.
			starItemView.setSOnListner(new StarItemView.StarItemListener() {

				@Override
				public void OnStarBiling() {
					Intent i = new Intent(getActivity(), BillingPopupActivity.class);
					startActivityForResult(i, 1111);
					getActivity().overridePendingTransition(0, 0);
				}

				@Override
				public void OnOpen() {
					if (menuLayout != null && !isBroadcaster && !isVod) {
						menuLayout.setVisibility(View.GONE);
						if (chatList != null) {
							chatList.setVisibility(View.GONE);
						}
					}
				}

				// Items with chattype below 0 are ignored. The item's point value becomes the
				// activity's star type and its chattype the global pay style. On OK, setStartClick
				// reaches sendStar, which bills the item when the point value is above 1 and the
				// style is 300000 or more. OK and cancel both reset the gift icon, the default
				// star item and the panel's lists.
				@Override
				public void OnItemClick(PaymentItemType item) {
					if (item.getChattype() > -1 && getActivity() instanceof VideoExoViewActivity2) {
						((VideoExoViewActivity2) getActivity()).mStarPointType = (int) item.getPoint();
						MainActivity.mMyCurPayStarStyle_video = item.getChattype();
						ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(getActivity());
						d1.setTitle(R.string.dialog_info);
						d1.setMessage("아이템을 선물하시겠습니까?\n" + item.getPoint() + "가 소모 됩니다");
						d1.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setStartClick();
								iv_gift.setImageResource(R.drawable.btn_channel_gift);
								((VideoExoViewActivity2) getActivity()).setDefaultStarItem();
								starItemView.clearItemAdapter();
								starItemView.clearStarFirstAdapter();
							}
						});
						d1.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								iv_gift.setImageResource(R.drawable.btn_channel_gift);
								((VideoExoViewActivity2) getActivity()).setDefaultStarItem();
								starItemView.clearItemAdapter();
								starItemView.clearStarFirstAdapter();
							}
						});
						d1.show();
					}
				}

				@Override
				public void OnStarClick(PaymentStarStyle star) {
					if (star != null && star.getChattype() > -1 && getActivity() instanceof VideoExoViewActivity2) {

						if (star.getChattype() == 0) {
							iv_gift.setImageResource(R.drawable.btn_channel_gift);
							((VideoExoViewActivity2) getActivity()).setDefaultStarItem();
						} else if (star.getChattype() == 1) {
							iv_gift.setImageResource(R.drawable.icon_view_star_star3);
							((VideoExoViewActivity2) getActivity()).mStarPointType = 1;
							MainActivity.mMyCurPayStarStyle_video = 2;
						} else {
							ImageLoader.getInstance().displayImage(star.getVideo_seleted_img(), iv_gift, imageOptions);
							((VideoExoViewActivity2) getActivity()).mStarPointType = star.getPoint();
							MainActivity.mMyCurPayStarStyle_video = star.getChattype();
						}
					}
				}

				@Override
				public void OnClose() {
					if (menuLayout != null && !isBroadcaster && !isVod) {
						menuLayout.setVisibility(View.VISIBLE);
						if (chatList != null) {
							chatList.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}


		// Local broadcasts: block and chat-ban updates go to blockReceiver and friend messages to
		// friendMessageReceiver. Both receivers are unregistered in onDestroy and in
		// removeBroadcastListener.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tv.pandora.plup.ACTION_BLOCK_USER");
		intentFilter.addAction("tv.pandora.plup.ACTION_CHAT_OFF_USER_UPDATE");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendMessageReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_MESSAGE_ALERT"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(blockReceiver, intentFilter);
		// Seeds the header's "current / max" count with the broadcast's unique-viewer count.
		setViewerUVCount("" + liveInfo.getUvCount());

		// Viewers load their saved like total; live viewers also follow the uploaded like ranking.
		// The broadcaster instead deletes any ranking node left over under this broadcast key.
		if (!isBroadcaster) {
			listenLikeList();
			if (!isVod) {
				listenViewerList();
			}
		} else {
			removeViewerLiveList();
		}

		if (!isBroadcaster) {
			setViewerCountLayoutVisible(true);
		}

		ToolTipRelativeLayout tooltipLayout = (ToolTipRelativeLayout) mainView.findViewById(R.id.layout_tooltip);
		tooltipLayout.setVisibility(View.GONE);
		return mainView;
	}

	/**
	 * Recomputes menu visibility from the visible height with the same threshold as the layout
	 * listener, minus its 50 px margin, and without updating previousHeight or keyboardShown.
	 */
	public void setOrien() {
		Rect r = new Rect();
		mainView.getWindowVisibleDisplayFrame(r);
		int height = r.bottom - r.top;
		int changeHeight = CommonUtils.getScreenHeight(getActivity()) * 2 / 3;
		if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			int status_height = 0;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				status_height = getResources().getDimensionPixelSize(resourceId);
			}
			changeHeight = CommonUtils.getScreenHeight(getActivity()) - status_height;
		}
		if (height > changeHeight) {
			if (!isBroadcaster) {
				if (!isVod) {
					menuLayout.setVisibility(View.VISIBLE);
					mainView.findViewById(R.id.layout_input).setVisibility(View.GONE);
				}
			} else {
				brMenuLayout.setVisibility(View.VISIBLE);
				mainView.findViewById(R.id.layout_input).setVisibility(View.GONE);
			}


		} else {
			if (!isBroadcaster) {
				menuLayout.setVisibility(View.GONE);
			} else {
				brMenuLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Seek views exist only in VOD mode; a call in any other mode throws on the null fields, and
	 * the exception is caught and logged.
	 */
	public void setSeekMax(int max) {
		try {
			seekBar.setMax(max);
			seekMaxText.setText("" + CommonUtils.getTimeSecondText(getActivity(), max));
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	public void setSeekVisible() {
		if (seekLayout != null)
			seekLayout.setVisibility(View.VISIBLE);
	}

	public void setSeekPrograss(int pro) {
		try {
			seekBar.setProgress(pro);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	public void setSeekPrograssText(String seek_string) {
		try {
			seekText.setText(seek_string);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Join entry: a live viewer who is not restarting writes a type -1 ChatInfo with an empty
		// message, own name and own image under chat/<broadcaster>/<own uid>. An admin inside a
		// private room writes no entry. finishUserIn removes the entry under mirrored conditions.
		userChatRef = chatRef.child(CommonUtils.getAuthUid(getActivity()));
		if (!isBroadcaster && !isRestart && !isVod) {
			String displayname = CommonUtils.getAuthDiaplayName();

			ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
			chat.setImgPath(CommonUtils.getAuthImgPath());
			chat.setType(-1);

			boolean isAdmin = false;
			try {
				if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
					isAdmin = true;
				}
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
			}

			if (isAdmin && private_roomin) {
			} else {
				userChatRef.setValue(chat);
			}
		}
	}

	/**
	 * Sends the typed text unless it is empty or matches the local block-word list, then clears
	 * the input. If the viewer's current star type is 0 (free), it also queues getChatStarCount
	 * stars of the configured color 100 ms apart on a worker thread. Example: a count of 3 queues
	 * three sendStar calls over about 300 ms.
	 */
	private void sendChatMessage() {
		String input = messageInput.getText().toString();
		if (!TextUtils.isEmpty(input)) {
			boolean isBlockWord = CommonUtils.getSpecialBlock(DBManager.createInstnace(getActivity()).getBlockWordList(), input);
			if (isBlockWord) {
				Toast.makeText(getActivity(), R.string.blockword_err, Toast.LENGTH_SHORT).show();
				return;
			}
			String displayname = CommonUtils.getAuthDiaplayName();

			ChatInfo chat = new ChatInfo(input, displayname, CommonUtils.getAuthUid(getActivity()));
			chatRef.push().setValue(chat, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError arg0, Firebase arg1) {
				}
			});

			messageInput.setText("");
			if (getActivity() instanceof VideoExoViewActivity2) {
				((VideoExoViewActivity2) getActivity()).setIsFirstChatSend(true);
			}
			((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendChat", trackingScreen);

			try {
				int StarCount = 0;
				if (getActivity() instanceof VideoViewActivity) {
					StarCount = ((VideoViewActivity) getActivity()).mStarPointType;
				} else if (getActivity() instanceof VideoExoViewActivity2) {
					StarCount = ((VideoExoViewActivity2) getActivity()).mStarPointType;
				}
				if (StarCount == 0) {
					new Thread() {
						public void run() {

							for (int p = 0; p < PlupConfig.PlupPreferences.getChatStarCount(getActivity()); p++) {
								try {
									ChatStarTaskQueue.add(new Runnable() {
										@Override
										public void run() {
											try {
												sendStar(PlupConfig.PlupPreferences.getChatStarColor(getActivity()));
											} catch (Exception e) {
												ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
											}
										}
									});
								} catch (Exception e) {
									ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
								}
								try {
									sleep(100);
								} catch (InterruptedException e) {
									ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
								}
							}
						}
					}.start();
				}
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
			}
		}
	}

	/**
	 * Only admins get the dialog. Its single-line input is capped at 32 characters, and a
	 * non-empty text is pushed as a type -2 chat line. Exceptions while building the dialog are
	 * swallowed.
	 */
	public void sendAdminMessage() {
		boolean isAdmin = false;
		try {
			if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
				isAdmin = true;
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}

		if (isAdmin) {
			try {
				RelativeLayout lay = new RelativeLayout(getActivity());
				int dp = CommonUtils.getDpToPix(getActivity(), 10);
				lay.setPadding(dp, dp, dp, dp);
				final EditText mEditText = new EditText(getActivity());
				mEditText.setSingleLine();
				InputFilter[] filterArray = new InputFilter[1];
				int maxLength = 32;
				filterArray[0] = new InputFilter.LengthFilter(maxLength);
				mEditText.setFilters(filterArray);

				lay.addView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(getActivity());
				d1.setTitle(R.string.dialog_info);
				d1.addViewContentss(lay);
				d1.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (mEditText != null && !TextUtils.isEmpty(mEditText.getText().toString())) {
							String displayname = CommonUtils.getAuthDiaplayName();

							ChatInfo chat = new ChatInfo(mEditText.getText().toString(), displayname, CommonUtils.getAuthUid(getActivity()));
							chat.setType(-2);
							chatRef.push().setValue(chat, new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError arg0, Firebase arg1) {

								}
							});
						}
					}
				});
				d1.show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Stops pending countdown ticks, releases the chat controller and detaches the ranking
		// listener, so no callback touches views after they are gone.
		super.onDestroyView();

		countdownHandler.removeMessages(0);
		chatAdapter.cleanup();
		if (viewerListListener != null) {
			MainActivity.mFbLiveViewerList.child(liveInfo.getKey()).child("viewerList").removeEventListener(viewerListListener);
			viewerListListener = null;
		}
	}

	public void finishUserIn() {
		// Mirrors the join-entry conditions in onActivityCreated, plus isRestartFinish, so the
		// entry stays in place when the session restarts.
		if (!isBroadcaster && !isRestartFinish && !isVod) {
			userChatRef.removeValue();
		}
	}

	/**
	 * Shows an incoming friend message with a reply field capped at 32 characters. Nothing is
	 * shown unless both "message" and "uid" extras are present. On OK, the reply is sent as a
	 * SendUserPush record: get_uid is the sender of the message, memo is JSON with own name and
	 * text, and send_uid is this user. A toast confirms success.
	 */
	private BroadcastReceiver friendMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				final String message = intent.getStringExtra("message");
				final String mUid = intent.getStringExtra("uid");
				final String name = intent.getStringExtra("name");
				if (message != null && mUid != null) {
					RelativeLayout lay = new RelativeLayout(getActivity());
					int dp = CommonUtils.getDpToPix(getActivity(), 10);
					lay.setPadding(dp, dp, dp, dp);

					final EditText mEditText = new EditText(getActivity());
					mEditText.setHint(R.string.send_ok_message_re);
					mEditText.setSingleLine();

					InputFilter[] filterArray = new InputFilter[1];
					int maxLength = 32;
					filterArray[0] = new InputFilter.LengthFilter(maxLength);
					mEditText.setFilters(filterArray);

					lay.addView(mEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(getActivity());
					d1.setTitle(String.format(getString(R.string.send_ok_message_title2), name));
					d1.setMessage(message);
					d1.addViewContentss(lay);
					d1.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							JSONObject mJSONObject = new JSONObject();
							try {
								mJSONObject.put("name", MainActivity.mProfileInfo.getDisplayName());
								mJSONObject.put("msg", mEditText.getText().toString());

							} catch (Exception e) {
								ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
							}
							String msg = mJSONObject.toString();
							Firebase sendRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("SendUserPush").push();
							HashMap<String, Object> data = new HashMap<String, Object>();
							data.put("get_uid", mUid);
							data.put("memo", msg);
							data.put("send_uid", CommonUtils.getAuthUid(getActivity()));
							sendRef.setValue(data, new Firebase.CompletionListener() {

								@Override
								public void onComplete(FirebaseError firebaseError, Firebase firebase) {
									if (firebaseError == null) {
										Toast.makeText(getActivity(), R.string.send_ok_message, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
					d1.show();
				}
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
			}
		}
	};
	/**
	 * ACTION_BLOCK_USER drops the uid from the current viewer list. ACTION_CHAT_OFF_USER_UPDATE
	 * records the per-viewer chat ban given by the "chattingOff" extra.
	 */
	private BroadcastReceiver blockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("tv.pandora.plup.ACTION_BLOCK_USER".equals(action)) {
					try {
						String uid = intent.getStringExtra("uid");
						removeViewerList(uid);
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
					}
				} else if ("tv.pandora.plup.ACTION_CHAT_OFF_USER_UPDATE".equals(action)) {
					try {
						String uid = intent.getStringExtra("uid");
						boolean chattingOff = intent.getBooleanExtra("chattingOff", false);
						setViewerChattingOff(uid, chattingOff);
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Cancels the debounced runnables, then runs each one once, directly, if it holds unsent
		// work, so paid stars and likes batched in the last second are still written. The like
		// save runs only when likeLoaded is true, because otherwise it would just repost itself.
		super.onDestroy();
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendMessageReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blockReceiver);
			if (uiHandler != null) {
				uiHandler.removeCallbacks(toggleMenuRunnable);
				uiHandler.removeCallbacks(sendStarRunnable);
				if (pendingStarPoints > 0) {
					sendStarRunnable.run();
				}
				uiHandler.removeCallbacks(likeSaveRunnable);
				if (pendingLikes > 0 && likeLoaded) {
					likeSaveRunnable.run();
				}
			}
		} catch (Exception e1) {
			// If even the logging call fails, the method returns early and skips the analytics
			// totals and cleanup below.
			try {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e1);
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
				return;
			}
		}

		try {
			// Star totals are reported once per screen, labelled with the platform and the
			// signed-in uid.
			if (freeStarTotal > 0) {
				((PlupApplication) getActivity().getApplication()).generateEvent("star", "freestar", "Android:" + MainActivity.mAuthData.getUid(), freeStarTotal);
			}

			if (payStarTotal > 0) {
				((PlupApplication) getActivity().getApplication()).generateEvent("star", "payStar", "Android:" + MainActivity.mAuthData.getUid(), payStarTotal);
			}

			if (likeValueListener != null) {
				MainActivity.mFirebaseRef.child(liveInfo.getKey()).removeEventListener(likeValueListener);
			}
			CaptureBitmapHolder.getInstance().clearBitmap();
		} catch (Exception e1) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e1);
		}
	}

	/**
	 * Returns true when the back press was used to close an open effect panel.
	 */
	public boolean onBackButtonPressedEffectView() {
		boolean r = false;
		if (effectItemView != null && effectItemView.isOpen()) {
			effectItemView.setOpen(false);
			r = true;
		}
		return r;
	}

	public boolean onBackButtonPressed() {
		return false;
	}

	/**
	 * A private broadcast shows the lock icon and hides sharing.
	 */
	public void setBroadCastPrivate() {
		isPrivate = true;
		if (privateIcon != null) {
			privateIcon.setImageResource(R.drawable.img_secret);

			privateIcon.setVisibility(View.VISIBLE);
		}
		if (shareLayout != null) {
			shareLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * If a captured bitmap is already held, it only re-enables the button. Otherwise it grabs a
	 * frame from the player, or asks the camera activity and waits for its callback, and opens the
	 * share popup with shareUrl. The finally block re-enables the button on every path, including
	 * the early return and before an asynchronous capture returns.
	 */
	private void shareBroadcast(final int type) {
		try {

			ErrorLogger.INSTANCE.debug(getClass().getSimpleName(),"startSharePopup: " + CaptureBitmapHolder.getInstance().getBitmap());
			if (CaptureBitmapHolder.getInstance().getBitmap() != null) {
				shareBtnEnabled();
				return;
			} else {
				if (getActivity() instanceof VideoExoViewActivity2) {
					Bitmap bitmap = ((VideoExoViewActivity2) getActivity()).getCaptureBitmap();
					CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap, true);
					startSharePopupActivity(shareUrl, type);
				} else if (getActivity() instanceof BroadCastHWActivity2) {
					((BroadCastHWActivity2) getActivity()).getCaptureImage(new BroadCastHWActivity2.CaptureListener() {
						@Override
						public void onCaptureImageBitmap(Bitmap bitmap) {
							CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap, true);
							startSharePopupActivity(shareUrl, type);
						}
					});
				} else {
					startSharePopupActivity(shareUrl, type);
				}
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		} finally {
			shareBtnEnabled();
		}
	}


	public void shareBtnEnabled() {
		if (shareLayout != null) {
			shareLayout.setEnabled(true);
		}
	}

	public void startSharePopupActivity(String broadCastUrl, int type) {
		startSharePopupActivity(broadCastUrl, null, type);
	}

	/**
	 * Does nothing when the URL is empty. The title uses the live or replay format, and the bucket
	 * name is added only for the two known host activities.
	 */
	public void startSharePopupActivity(String broadCastUrl, String imagePath, int type) {
		try {
			if (!TextUtils.isEmpty(broadCastUrl)) {
				Intent intent = new Intent(getActivity(), SharePopupActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("key", liveInfo.getKey());
				intent.putExtra("broadcasterUid", liveInfo.getUid());
				intent.putExtra("broadCastUrl", broadCastUrl);
				String displayname = broadcasterNameText.getText().toString();
				String broadcastTitle = "";
				if (!isVod) {
					broadcastTitle = CommonUtils.getBroadCastTitle(getActivity(), displayname, liveInfo.getTitle());
				} else {
					broadcastTitle = CommonUtils.getBroadCastVodTitle(getActivity(), displayname, liveInfo.getTitle());
				}

				intent.putExtra("broadcastTitle", broadcastTitle);
				intent.putExtra("displayName", displayname);
				intent.putExtra("is_vod", isVod);
				intent.putExtra("starttime", liveInfo.getStartTime());
				if (getActivity() instanceof BroadCastHWActivity2) {
					intent.putExtra("bucketname", ((BroadCastHWActivity2) getActivity()).getBucketName());
				} else if (getActivity() instanceof VideoExoViewActivity2) {
					intent.putExtra("bucketname", ((VideoExoViewActivity2) getActivity()).getBucketName());
				}


				// Every share type except an invite is launched with FLAG_ACTIVITY_NO_HISTORY, so
				// the share popup leaves no back-stack entry.
				if (type != ShareUrlTask.TYPE_INVITE) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}

				intent.putExtra("isPrivate", isPrivate);
				intent.putExtra("capturePath", liveInfo.getCapturePath());
				intent.putExtra("imagePath", imagePath);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(0, 0);
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * The image path travels through ShareUrlTask's second parameter and returns as its extraText
	 * when the shortened URL is ready.
	 */
	public void startInvitePopup(String imagePath) {
		if (TextUtils.isEmpty(shareUrl)) {
			String share_url = buildShareUrl();
			new ShareUrlTask(ShareUrlTask.TYPE_INVITE).execute(share_url, imagePath);
		} else {
			startSharePopupActivity(shareUrl, imagePath, ShareUrlTask.TYPE_INVITE);
		}
	}

	public void setShareBtnVisible(int visible) {
	}

	/**
	 * viewerImagePaths maps every uid seen to its image path, with imgData preferred over imgPath,
	 * and is never pruned, so its size is the unique-viewer count. viewerList holds only viewers
	 * present now.
	 */
	private HashMap<String, String> viewerImagePaths = new HashMap<String, String>();
	private ArrayList<ViewerInfo> viewerList = new ArrayList<ViewerInfo>();
	private Firebase profileRef;

	/**
	 * Adds a viewer in two steps. A local DB profile adds the viewer and chat row at once; then a
	 * Firebase profile read always runs, refreshes names and images, adds the viewer if still
	 * missing, and caches the profile in the DB. The chat row is added at most once: when the DB
	 * had the profile, viewerImagePaths already has the uid by the time the read returns.
	 */
	public void addViewerList(String uid, ChatInfo chat, boolean addChatView) {
		ProfileInfo info = DBManager.createInstnace(getActivity()).getProfileInfo(uid);
		if (info != null) {
			String imgPath = "";
			if (TextUtils.isEmpty(info.getImgData())) {
				imgPath = info.getImgPath();
			} else {
				imgPath = info.getImgData();
			}
			if (TextUtils.isEmpty(imgPath)) {
				imgPath = "";
			}

			viewerImagePaths.put(uid, imgPath);

			boolean isExist = false;
			for (ViewerInfo viewer : viewerList) {
				if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
					isExist = true;
					break;
				}
			}

			if (!isExist) {
				if (addChatView) {
					if (TextUtils.isEmpty(chat.getAuthor())) {
						chat.setAuthor(info.getDisplayName());
					}
					chatAdapter.addChatView(chat);
				}

				// A new entry inherits the chat ban recorded in the accrued list, so a banned
				// viewer who rejoins stays banned.
				ViewerInfo item = new ViewerInfo(uid, info.getDisplayName(), TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData());
				ViewerInfo accrueViewerInfo = findAccruedViewer(uid);
				if (accrueViewerInfo != null) {
					item.setChattingOff(accrueViewerInfo.getChattingOff());
				}
				viewerList.add(item);

				Intent intent = new Intent("tv.pandora.plup.ACTION_CHAT_UPDATE_USER");
				intent.putExtra("type", 0); // add
				intent.putExtra("current", true);
				intent.putExtra("item", item);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

				updateViewerCountText();
			}
		}

		if (null == profileRef) {
			profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
		}
		profileRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onDataChange(DataSnapshot snapshot) {
				if (null != snapshot && null != snapshot.getValue()) {
					HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
					String displayName = null;
					try {
						displayName = (String) data.get("displayName");
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
					}
					String imgPath = null;
					try {
						imgPath = (String) data.get("imgPath");
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
					}
					String imgData = null;
					try {
						imgData = (String) data.get("imgData");
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
					}

					// A missing path means the DB had no profile, so the chat row deferred from
					// the first step is added now, with the author name filled in from Firebase if
					// it was empty.
					if (viewerImagePaths.get(uid) == null) {
						viewerImagePaths.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
						if (addChatView) {
							if (TextUtils.isEmpty(chat.getAuthor())) {
								chat.setAuthor(displayName);
							}
							chatAdapter.addChatView(chat);
						}
					} else {
						viewerImagePaths.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
					}

					boolean isExist = false;
					for (ViewerInfo info : viewerList) {
						if (info.getUid() != null && info.getUid().equals(uid)) {
							info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
							info.setName(displayName);
							isExist = true;
							break;
						}
					}

					if (!isExist) {
						ViewerInfo item = new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData);
						ViewerInfo accrueViewerInfo = findAccruedViewer(uid);
						if (accrueViewerInfo != null) {
							item.setChattingOff(accrueViewerInfo.getChattingOff());
						}
						viewerList.add(item);
						// Only new entries trigger a resort by star count; updating an existing
						// entry's name or image leaves the order unchanged.
						Collections.sort(viewerList, starCountComparator);
						Intent intent = new Intent("tv.pandora.plup.ACTION_CHAT_UPDATE_USER");
						intent.putExtra("type", 0); // add
						intent.putExtra("current", true);
						intent.putExtra("item", item);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}

					boolean isexist = false;
					for (ViewerInfo info : mViewListDataMax) {
						if (info.getUid() != null && info.getUid().equals(uid)) {
							info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
							info.setName(displayName);
							isexist = true;
							break;
						}
					}
					if (!isexist) {
						ViewerInfo item = new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData);
						mViewListDataMax.add(item);
						// Sent without "current" or "item" extras, which sets it apart from the
						// broadcasts about current viewers.
						Intent intent = new Intent("tv.pandora.plup.ACTION_CHAT_UPDATE_USER");
						intent.putExtra("type", 0); // add
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}
					DBManager.createInstnace(getActivity()).addProfileInfo(uid, displayName, imgPath, imgData);
					updateViewerCountText();
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});
	}

	/**
	 * Replay variant: Firebase is read only when the DB has no profile, and no local broadcasts or
	 * count updates are sent.
	 */
	public void addViewerListForVOD(String uid, ChatInfo chat, boolean addChatView) {
		ProfileInfo info = DBManager.createInstnace(getActivity()).getProfileInfo(uid);
		if (info != null) {
			viewerImagePaths.put(uid, TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData());

			boolean isExist = false;
			for (ViewerInfo viewer : viewerList) {
				if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
					isExist = true;
					break;
				}
			}

			if (!isExist) {
				if (addChatView) {
					if (TextUtils.isEmpty(chat.getAuthor())) {
						chat.setAuthor(info.getDisplayName());
					}
					chatAdapter.addChatView(chat);
				}

				ViewerInfo item = new ViewerInfo(uid, info.getDisplayName(), TextUtils.isEmpty(info.getImgData()) ? info.getImgPath() : info.getImgData());

				ViewerInfo accrueViewerInfo = findAccruedViewer(uid);
				if (accrueViewerInfo != null) {
					item.setChattingOff(accrueViewerInfo.getChattingOff());
				}
				viewerList.add(item);
			}
		} else {
			if (null == profileRef) {
				profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
			}
			profileRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onDataChange(DataSnapshot snapshot) {
					if (null != snapshot && null != snapshot.getValue()) {
						HashMap<String, Object> data = (HashMap<String, Object>) snapshot.getValue();
						String displayName = null;
						try {
							displayName = (String) data.get("displayName");
						} catch (Exception e) {
							ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
						}
						String imgPath = null;
						try {
							imgPath = (String) data.get("imgPath");
						} catch (Exception e) {
							ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
						}
						String imgData = null;
						try {
							imgData = (String) data.get("imgData");
						} catch (Exception e) {
							ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
						}

						if (viewerImagePaths.get(uid) == null) {
							viewerImagePaths.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);

							if (addChatView) {
								if (TextUtils.isEmpty(chat.getAuthor())) {
									chat.setAuthor(displayName);
								}
								chatAdapter.addChatView(chat);
							}
						} else {
							viewerImagePaths.put(uid, TextUtils.isEmpty(imgData) ? imgPath : imgData);
						}

						boolean isExist = false;
						for (ViewerInfo info : viewerList) {
							if (info.getUid() != null && info.getUid().equals(uid)) {
								info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
								info.setName(displayName);
								isExist = true;
								break;
							}
						}

						if (!isExist) {
							ViewerInfo item = new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData);
							ViewerInfo accrueViewerInfo = findAccruedViewer(uid);
							if (accrueViewerInfo != null) {
								item.setChattingOff(accrueViewerInfo.getChattingOff());
							}
							viewerList.add(item);
						}

						boolean isexist = false;
						for (ViewerInfo info : mViewListDataMax) {
							if (info.getUid() != null && info.getUid().equals(uid)) {
								info.setImgPath(TextUtils.isEmpty(imgData) ? imgPath : imgData);
								info.setName(displayName);
								isexist = true;
								break;
							}
						}
						if (!isexist) {
							ViewerInfo item = new ViewerInfo(uid, displayName, TextUtils.isEmpty(imgData) ? imgPath : imgData);
							mViewListDataMax.add(item);
						}

						DBManager.createInstnace(getActivity()).addProfileInfo(uid, displayName, imgPath, imgData);
					}
				}

				@Override
				public void onCancelled(FirebaseError firebaseError) {
				}
			});
		}
	}

	public boolean isExistViewerList(String uid) {
		boolean isExist = false;
		for (ViewerInfo viewer : viewerList) {
			if (viewer.getUid() != null && viewer.getUid().equals(uid)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Removes only the first match; the break right after remove stops iteration over the modified
	 * list. viewerImagePaths and mViewListDataMax keep the uid, so the unique count is unchanged.
	 */
	public void removeViewerList(String key) {
		if (!TextUtils.isEmpty(key)) {
			try {
				for (ViewerInfo info : viewerList) {
					if (key.equals(info.getUid())) {
						viewerList.remove(info);

						Intent intent = new Intent("tv.pandora.plup.ACTION_CHAT_UPDATE_USER");
						intent.putExtra("type", 1); // remove
						intent.putExtra("key", key);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						break;
					}
				}
				updateViewerCountText();
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
			}
		}
	}

	/**
	 * Stores the ban as 1 or 0. The accrued list is updated only on the broadcaster side; a null
	 * key throws, and the exception is caught and logged.
	 */
	public void setViewerChattingOff(String key, boolean off) {
		try {
			for (ViewerInfo info : viewerList) {
				if (key.equals(info.getUid())) {
					info.setChattingOff(off ? 1 : 0);
					break;
				}
			}
			if (isBroadcaster) {
				for (ViewerInfo info : mViewListDataMax) {
					if (key.equals(info.getUid())) {
						info.setChattingOff(off ? 1 : 0);
						break;
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * Returns "" for a uid not in the current list; uid must not be null.
	 */
	public String getViewerDisplayName(String uid) {
		String result = "";
		for (ViewerInfo info : viewerList) {
			if (uid.equals(info.getUid())) {
				result = info.getName();
				break;
			}
		}
		return result;
	}

	/**
	 * The broadcaster's own image comes from the DB profile's imgPath; for any other uid the
	 * cached path is returned, which is null for a uid never seen.
	 */
	public String getViewerImagePath(String uid) {
		String result = "";
		if (uid.equals(liveInfo.getUid())) {
			ProfileInfo info = DBManager.createInstnace(getActivity()).getProfileInfo(uid);
			if (info != null) {
				result = info.getImgPath();
			}
		} else {
			result = viewerImagePaths.get(uid);
		}
		return result;
	}

	/**
	 * Looks up a uid in the static accrued list; an empty uid returns null without searching.
	 */
	private ViewerInfo findAccruedViewer(String uid) {
		if (!TextUtils.isEmpty(uid)) {
			for (ViewerInfo info : mViewListDataMax) {
				if (info.getUid().equals(uid)) {
					return info;
				}
			}
		}
		return null;
	}

	public int getViewerCount() {
		return viewerList.size();
	}

	public int getViewerUvCount() {
		return viewerImagePaths.size();
	}

	/**
	 * Broadcaster-side totals: likeCount weights every reaction, and getPointCount counts only the
	 * star points behind them.
	 */
	private long likeCount = 0;
	private long getPointCount = 0;

	/**
	 * Broadcaster accounting: a type 2 star adds 2 likes and 1 point. Items (type 300000 or more)
	 * and paid star styles (type above 2) add point times weight, with the last matching catalog
	 * entry winning, and return early after animating others' reactions. Example: point 10 and
	 * weight 3 add 30 likes and 10 points. An unknown paid type returns without counting, and
	 * every other type adds 1 like.
	 */
	public void startStarDownAnimation(ChatInfo info) {
		if (isBroadcaster) {
			if (info.getType() == 2) {
				likeCount += 2;
				getPointCount += 1;
				addLikePoint(info.getUid(), 2);
			} else if (info.getType() >= 300000) {
				long plus = 1;
				long weight = 2;
				PaymentItemType items = null;
				for (PaymentItemType item : MainActivity.mPaymentItemType) {
					if (item.getChattype() == info.getType()) {
						plus = item.getPoint();
						items = item;
						weight = item.getWeight();
					}
				}
				if (items == null) {
					return;
				}

				if (plus > 0) {
					likeCount += plus * weight;
					getPointCount += plus;
					addLikePoint(info.getUid(), plus * weight);
				}

				if (!CommonUtils.getAuthUid(getActivity()).equals(info.getUid())) {
					startStarDownAnimationItem(false, info.getType(), info.getUid(), items);
				}
				return;
			} else if (info.getType() > 2) {
				long plus = 1;
				long weight = 2;
				PaymentStarStyle items = null;
				for (PaymentStarStyle item : MainActivity.mPaymentStarStyle) {
					if (item.getChattype() == info.getType()) {
						plus = item.getPoint();
						items = item;
						weight = item.getWeight();
					}
				}
				if (items == null) {
					return;
				}

				if (plus > 0) {
					likeCount += plus * weight;
					getPointCount += plus;

					addLikePoint(info.getUid(), plus * weight);
				}

				if (!CommonUtils.getAuthUid(getActivity()).equals(info.getUid())) {
					startStarDownAnimation(false, info.getType(), info.getUid());
				}
				return;
			} else {
				likeCount += 1;
				addLikePoint(info.getUid(), 1);
			}
		}
		// Viewers animate everyone's reactions except their own, which sendStar already animated;
		// in a replay all reactions animate. Free stars carry a "#" color string in the message,
		// and a color that can't be parsed is logged and stays white.
		if (isVod || !CommonUtils.getAuthUid(getActivity()).equals(info.getUid())) {
			if (info.getType() >= 300000) {
				PaymentItemType items = null;
				for (PaymentItemType item : MainActivity.mPaymentItemType) {
					if (item.getChattype() == info.getType()) {
						items = item;
					}
				}
				if (items != null) {
					startStarDownAnimationItem(false, info.getType(), info.getUid(), items);
				}
			} else {
				int color = Color.WHITE;
				String imgpath = null;
				try {
					if (!TextUtils.isEmpty(info.getMessage()) && info.getMessage().startsWith("#")) {
						color = Color.parseColor(info.getMessage());
					}
				} catch (Exception e) {
					ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
				}
				startStarDownAnimation(false, info.getType(), info.getUid(), color, imgpath);
			}
		}
	}

	public void startStarDownAnimationItem(boolean isMine, int type, String uid, PaymentItemType items) {
		if (getActivity() != null) {

			animatePaymentItem(isMine, uid, items);

		}
	}

	public void startStarDownAnimation(boolean isMine, int type, String uid) {
		startStarDownAnimation(isMine, type, uid, Color.WHITE, null);
	}

	/**
	 * Own stars are drawn in pink with the own uid; otherwise a non-white color is applied. Stars
	 * start 12 dp from the right edge and, for viewers, 35 dp from the top. Type 1 uses the plain
	 * 2600 ms animation and type 2 the random star. Other types look up a paid style, and a style
	 * with no image paths counts as missing.
	 */
	public void startStarDownAnimation(boolean isMine, int type, String uid, int color, String imgpath) {
		if (getActivity() != null) {
			StarPoint item = new StarPoint();
			if (isMine) {
				item.setColor(Color.parseColor("#ed145b"));
				item.setUserid(CommonUtils.getAuthUid(getActivity()));
			} else if (color != Color.WHITE) {
				item.setColor(color);
			}
			item.setWidth(CommonUtils.getDpToPix(getActivity(), 25));
			item.setHeight(CommonUtils.getDpToPix(getActivity(), 25));
			item.setX(CommonUtils.getScreenWidth(getActivity()) - CommonUtils.getDpToPix(getActivity(), 12));
			if (!isBroadcaster) {
				item.setY(CommonUtils.getDpToPix(getActivity(), 35));
			}

			if (type == 1) {
				starView.add2(getActivity(), item, 2600, false);
			} else if (type == 2) {
				animateStar(isMine, item, uid);
			} else {
				PaymentStarStyle data = null;
				if (MainActivity.mPaymentStarStyle != null && MainActivity.mPaymentStarStyle.size() > 0) {
					for (PaymentStarStyle p : MainActivity.mPaymentStarStyle) {
						if (type == p.getChattype()) {
							data = p;
							if (data.getPhone_path().size() <= 0) {
								data = null;
							}
							break;
						}
					}
				}
				// With no usable style, types of 100000 or more fall back to the random star and
				// lower types to the plain animation.
				if (data == null && type >= 100000) {
					animateStar(isMine, item, uid);
				} else if (data == null) {
					starView.add2(getActivity(), item, 2600, false);
				} else {
					animatePayStar(isMine, item, uid, data);
				}
			}
		}
	}

	/**
	 * Picks one of three star types, 101 to 103, from nextInt(3) + 101. On the broadcaster side,
	 * another viewer's star adds 1 to that viewer's count and the list is resorted.
	 */
	private void animateStar(boolean isMine, StarPoint item, String uid) {
		item.setWidth(CommonUtils.getDpToPix(getActivity(), 25));
		item.setHeight(CommonUtils.getDpToPix(getActivity(), 25));
		Random random = new Random();
		int starsss = random.nextInt(3) + 101;
		item.setType(starsss);
		item.setColor(Color.WHITE);

		starView.add(getActivity(), item, 2800);

		if (!isMine && isBroadcaster) {

			boolean isChange = false;
			ViewerInfo selectInfo = null;
			for (ViewerInfo info : viewerList) {
				if (info.getUid() != null && info.getUid().equals(uid)) {
					isChange = true;
					info.increaseStarCount();
					selectInfo = info;
					break;
				}
			}

			if (isChange && selectInfo != null) {
				Collections.sort(viewerList, starCountComparator);
			}
		}
	}


	/**
	 * Sizes the star from the style's dp values and animates one of its image paths at random for
	 * 3400 ms. The broadcaster credits the sender with the style's point value, raised to at least
	 * 1, so a style with point 0 still counts as 1.
	 */
	private void animatePayStar(boolean isMine, StarPoint item, String uid, PaymentStarStyle style) {
		item.setWidth(CommonUtils.getDpToPix(getActivity(), style.getSize_width()));
		item.setHeight(CommonUtils.getDpToPix(getActivity(), style.getSize_height()));
		item.setType(101);
		item.setColor(Color.WHITE);

		ArrayList<String> phone_paths = style.getPhone_path();

		if (phone_paths != null && phone_paths.size() > 0) {
			Random r = new Random();
			int rr = r.nextInt(phone_paths.size());
			String path = phone_paths.get(rr);
			starView.addPayStar(getActivity(), item, 3400, path);
		} else {
			starView.add(getActivity(), item, 3400);
		}
		if (!isMine && isBroadcaster) {
			boolean isChange = false;
			long plus_point = style.getPoint();
			if (plus_point <= 1) {
				plus_point = 1;
			}
			ViewerInfo selectInfo = null;
			for (ViewerInfo info : viewerList) {
				if (info.getUid() != null && info.getUid().equals(uid)) {
					isChange = true;
					info.increaseStarCount(plus_point);
					selectInfo = info;
					break;
				}
			}

			if (isChange && selectInfo != null) {
				Collections.sort(viewerList, starCountComparator);
			}
		}
	}

	/**
	 * The host activity plays the item animation. On the broadcaster side, another viewer's item
	 * credits that viewer by the item's point value and pushes a notice whose type is the negated
	 * chattype (300005 becomes -300005), with the item icon attached.
	 */
	private void animatePaymentItem(boolean isMine, String uid, PaymentItemType items) {
		if (getActivity() instanceof BroadCastHWActivity2) {
			((BroadCastHWActivity2) getActivity()).setPayStarAnimationOn(items);
		} else if (getActivity() instanceof VideoExoViewActivity2) {
			((VideoExoViewActivity2) getActivity()).setPayStarAnimationOn(items);
		}
		if (!isMine && isBroadcaster) {
			boolean isChange = false;

			ViewerInfo selectInfo = null;
			for (ViewerInfo info : viewerList) {
				if (info.getUid() != null && info.getUid().equals(uid)) {
					isChange = true;
					info.increaseStarCount(items.getPoint());
					selectInfo = info;
					break;
				}
			}

			if (isChange && selectInfo != null) {
				String str = String.format(getString(R.string.star_send_item), selectInfo.getName(), getString(R.string.star_send_names1), "" + items.getPoint());
				if (!TextUtils.isEmpty(str)) {
					ChatInfo chat = new ChatInfo(str, selectInfo.getName(), selectInfo.getUid());
					chat.setImgPath(selectInfo.getImgPath());
					chat.setType(-items.getChattype());
					chat.setItemImgPath(items.getIcon_l());
					chatRef.push().setValue(chat, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError arg0, Firebase arg1) {
						}
					});
				}
				Collections.sort(viewerList, starCountComparator);
			}

		}
	}


	public long getLikeCount() {
		return likeCount;
	}

	public long getGetPoint() {
		return getPointCount;
	}

	@Override
	public void onClick(View v) {
		// Viewer list popup gets the current viewerList; the broadcaster-only title edit goes
		// through the camera activity.
		switch (v.getId()) {
			case R.id.layout_viewer_count:
			case R.id.lay_vod_viewer:
				Intent intent = new Intent(getActivity(), ViewerListPopupActivity.class);
				intent.putExtra("isBroadCaster", isBroadcaster);
				intent.putExtra("isVod", isVod);
				intent.putExtra("liveKey", liveInfo.getKey());

				intent.putParcelableArrayListExtra("list", viewerList);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(0, 0);
				break;

			case R.id.tv_title:
				if (isBroadcaster) {
					isTitleEditing = true;
					((BroadCastHWActivity2) getActivity()).changeTitle(title, 0);
				}
				break;
			case R.id.iv_sign_link:
				if (getActivity() instanceof BroadCastHWActivity2) {
					((BroadCastHWActivity2) getActivity()).showSignLinkPopup(signLink);
				} else if (getActivity() instanceof VideoExoViewActivity2)
					openSignLink();
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:prUrl", trackingScreen);
				break;
			case R.id.btn_option:
			case R.id.lay_more:
			case R.id.lay_br_more:
				if (isPopupShowing()) {
					dismissPopup();
				} else {
					showMoreMenu();
				}
				break;

			// Profile result comes back to the activity under request code 1112, and the report
			// flag is passed along so the popup can show the current report state.
			case R.id.lay_br_profile:
				// 방송프로필보기
				Intent i = new Intent(getActivity(), ProfilePopupActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("uid", liveInfo.getUid());
				i.putExtra("displayName", broadcasterNameText.getText().toString());
				i.putExtra("isBroadCaster", true);
				i.putExtra("brKey", liveInfo.getKey());
				i.putExtra("isReport", reported);
				MainActivity.mSelectImgDrawable = brProfileView.getDrawable();
				getActivity().startActivityForResult(i, 1112);
				getActivity().overridePendingTransition(0, 0);
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", trackingScreen);
				break;

			case R.id.iv_effect:
				if (effectItemView != null) {
					if (effectItemView.isOpen()) {
						effectItemView.setOpen(false);
					} else {
						effectItemView.setOpen(true);
					}
				}
				break;


			case R.id.lay_viewer_point:
				Intent viewerRankListIntent = new Intent(getActivity(), ViewerRankingListPopupActivity.class);
				viewerRankListIntent.putExtra("isBroadCaster", isBroadcaster);
				viewerRankListIntent.putExtra("list", likeRankList);
				viewerRankListIntent.putExtra("viewerInfoList", viewerImagePaths);
				getActivity().startActivity(viewerRankListIntent);
				getActivity().overridePendingTransition(0, 0);
				break;
			case R.id.lay_special_point:
				// Tapping the paid balance only acts when it is 0 or less, offering the billing
				// dialog.
				if (myPpoint <= 0) {
					showBillingDialog();
				}
				break;
			case R.id.lay_chatting:
			case R.id.lay_br_chatting:
				// Shows the input row before raising the keyboard, and puts the cursor after any
				// text already typed.
				mainView.findViewById(R.id.layout_input).setVisibility(View.VISIBLE);
				ContextUtil.setKeyboardVisible(getActivity(), messageInput, true);
				messageInput.requestFocus();
				messageInput.setSelection(messageInput.getText().toString().length());
				break;

			case R.id.lay_gift:
				seletedPayItem();
				break;

			// Ignored while the player is buffering. In a replay it cancels the pending menu
			// auto-toggle so the hidden menus don't reappear, and it also closes the gift panel.
			case R.id.lay_display_clean:
			case R.id.lay_vod_display_clean:
				if (getActivity() instanceof VideoExoViewActivity2) {
					if (((VideoExoViewActivity2) getActivity()).isBuffering()) {
						return;
					}
				} else if (getActivity() instanceof VideoExoViewActivity) {
					if (((VideoExoViewActivity) getActivity()).isBuffering()) {
						return;
					}
				}
				// 화면정리
				if (isVod) {
					uiHandler.removeCallbacks(toggleMenuRunnable);
				}
				setMenuVisibility(View.GONE);
				if (starItemView.isOpen()) {
					starItemView.setOpen(false);
				}
				break;
			case R.id.lay_exit:
			case R.id.lay_vod_exit:
				if (getActivity() instanceof VideoExoViewActivity2) {
					((VideoExoViewActivity2) getActivity()).setFinish();
				} else if (getActivity() instanceof BroadCastHWActivity2) {
					((BroadCastHWActivity2) getActivity()).setFinish(0);
				}
				break;
			case R.id.lay_br_exit:
				if (getActivity() instanceof BroadCastHWActivity2) {
					((BroadCastHWActivity2) getActivity()).finishBroadCast();
				}
				break;
			case R.id.lay_vod_link:
				openSignLink();
				break;

			// Restores the menus. In a replay it restarts the 5 s auto-hide that display-clean
			// cancelled.
			case R.id.lay_display_rollback:
				if (getActivity() instanceof VideoExoViewActivity2) {
					if (((VideoExoViewActivity2) getActivity()).isBuffering()) {
						return;
					}
				} else if (getActivity() instanceof VideoExoViewActivity) {
					if (((VideoExoViewActivity) getActivity()).isBuffering()) {
						return;
					}
				}
				// 원래대로 돌리기
				if (isVod) {
					uiHandler.postDelayed(toggleMenuRunnable, 5000);
				}
				rollbackLayout.setVisibility(View.GONE);
				setMenuVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	PopupWindow popupWindow;
	View popupView;

	/**
	 * Builds the overflow popup once and reuses it. The popup-video entry appears only inside the
	 * player activity. A background drawable is set because PopupWindow needs one to dismiss on
	 * outside touches on older Android versions.
	 */
	private void initPopupWindow() {
		if (popupWindow == null) {

			if (popupView == null) {
				popupView = LayoutInflater.from(getActivity()).inflate(R.layout.broadcast_popup_window, null);
			}
			View lay_share_popup = popupView.findViewById(R.id.lay_share_popup);
			TextView tv_clean = (TextView) popupView.findViewById(R.id.tv_clean);
			TextView chatTitle = (TextView) popupView.findViewById(R.id.tv_chatting);
			TextView starTitle = (TextView) popupView.findViewById(R.id.tv_star);
			TextView popupTitle = (TextView) popupView.findViewById(R.id.tv_popup_video);

			tv_clean.setOnClickListener(toolbarClickListener);
			chatTitle.setOnClickListener(toolbarClickListener);
			starTitle.setOnClickListener(toolbarClickListener);
			lay_share_popup.setOnClickListener(toolbarClickListener);

			if (getActivity() instanceof VideoExoViewActivity2) {
				popupView.findViewById(R.id.tv_popup_video).setVisibility(View.VISIBLE);
				popupView.findViewById(R.id.tv_popup_video).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof VideoExoViewActivity2) {
							PopupExoService.PopupExoServiceStart(getActivity());
						}
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:popupPlay", trackingScreen);
					}
				});

			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				TypedValue outValue = new TypedValue();
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				chatTitle.setBackgroundResource(outValue.resourceId);
				starTitle.setBackgroundResource(outValue.resourceId);
				popupTitle.setBackgroundResource(outValue.resourceId);
			} else {
				chatTitle.setBackgroundResource(R.drawable.profile_white_bg_selector);
				starTitle.setBackgroundResource(R.drawable.profile_white_bg_selector);
				popupTitle.setBackgroundResource(R.drawable.profile_white_bg_selector);
			}

			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.setTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
	}

	/**
	 * Each time it opens, the labels are refreshed from the current state: the broadcaster sees
	 * chat on/off and camera rotate plus share; a viewer sees report or cancel report and display
	 * clean. Both see star on/off.
	 */
	private void showMoreMenu() {
		View anchor;
		if (isBroadcaster) {
			anchor = mainView.findViewById(R.id.lay_br_more);
		} else {
			anchor = mainView.findViewById(R.id.lay_more);
		}

		initPopupWindow();

		View lay_share_popup = popupView.findViewById(R.id.lay_share_popup);
		TextView tv_clean = (TextView) popupView.findViewById(R.id.tv_clean);
		TextView chatTitle = (TextView) popupView.findViewById(R.id.tv_chatting);
		TextView starTitle = (TextView) popupView.findViewById(R.id.tv_star);

		if (isBroadcaster) {
			if (chatOff) {
				chatTitle.setText(R.string.chatting_on);
			} else {
				chatTitle.setText(R.string.chatting_off);
			}
			tv_clean.setText(R.string.camera_rotate);
			lay_share_popup.setVisibility(View.VISIBLE);
		} else {
			if (reported) {
				chatTitle.setText(R.string.dialog_btn_report_cancel);
			} else {
				chatTitle.setText(R.string.dialog_btn_report);
			}
			tv_clean.setText(R.string.display_clean);
			lay_share_popup.setVisibility(View.GONE);
		}

		if (starOff) {
			starTitle.setText(R.string.star_on);
		} else {
			starTitle.setText(R.string.star_off);
		}

		// MeasureSpec 0 is UNSPECIFIED, so the popup takes its natural size. The x offset centres
		// it under the anchor: a 300 px popup under a 100 px anchor is shifted by -100, and it
		// sits 4 dp below.
		popupView.measure(0, 0);

		int w = popupView.getMeasuredWidth();
		int h = popupView.getMeasuredHeight();
		popupWindow.setWidth(w);
		popupWindow.setHeight(h);

		popupWindow.showAsDropDown(anchor, -(w - anchor.getWidth()) / 2, CommonUtils.getDpToPix(getActivity(), 4));
	}

	private void dismissPopup() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}

	private boolean isPopupShowing() {
		return popupWindow != null ? popupWindow.isShowing() : false;
	}

	/**
	 * Writes the inverse of the current ban to the broadcast node. The local flag flips in the
	 * completion callback, which runs after the write, so chatOff read right after this call still
	 * holds the previous state.
	 */
	private void toggleChatOff() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("chattingOff", chatOff ? 0 : 1);
		MainActivity.mFirebaseRef.child(liveInfo.getKey()).updateChildren(map, new Firebase.CompletionListener() {
			@Override
			public void onComplete(FirebaseError err, Firebase arg1) {
				chatOff = !chatOff;
				if (chatOff) {
					Toast.makeText(getActivity(), R.string.chatting_off, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.chatting_on, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Admins never have chat disabled here. When the room ban is lifted but this viewer is banned
	 * personally, the disabled state is kept. Otherwise the button follows the room ban.
	 */
	public void setChattigOff(int off) {
		chatOff = off == 1;

		if (MainActivity.mUserInfo.isAdmin() || (chatOff == false && chatOffUser)) {
		} else {
			setChatEnabled(!(chatOff));
		}
	}

	/**
	 * When the room ban is on and the viewer isn't banned personally, the button stays as the room
	 * ban left it; otherwise it follows the personal ban.
	 */
	public void setChattigOffUser(int off) {
		chatOffUser = off == 1;
		if (chatOff == true && chatOffUser == false) {
		} else {
			setChatEnabled(!(chatOffUser));
		}
	}


	private boolean starOff;

	/**
	 * Toggles the reaction layer and its visibility; toolbarClickListener reads starOff after this
	 * call, so it logs the new state.
	 */
	public void setStarEnable() {
		starOff = !starOff;
		if (starOff) {
			starView.setVisibility(View.GONE);
		} else {
			starView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A non-empty entry for the own uid in the broadcast's chat-ban map means banned, which
	 * returns 1.
	 */
	private int getChattingOffUserState() {
		if (liveInfo.getChattingOffUser() != null) {
			String user = (String) liveInfo.getChattingOffUser().get(CommonUtils.getAuthUid(getActivity()));
			if (!TextUtils.isEmpty(user)) {
				return 1;
			}
		}
		return 0;
	}

	interface ReportCallback {
		void Fail();

		void Ok(String path, String filename, String fileUrl);
	}

	private boolean reported = false;

	/**
	 * First report: captures and uploads a frame, then the report dialog with a description field.
	 * On success it writes a ReportLive record (with the like ranking when present) and sends a
	 * type 67 custom push to the admin list. If already reported, the same helper cancels the
	 * report. reported flips only when the write has no error.
	 */
	public void setReportEnable() {
		if (!reported) {
			captureReportImage(new ReportCallback() {
				@Override
				public void Ok(final String path, final String filename, final String imgUrl) {
					final EditText mEditText = new EditText(getActivity());
					mEditText.setHint(R.string.feed_profile_singo_hint);
					mEditText.setBackgroundColor(Color.parseColor("#00000000"));
					SocialUserHelper.broadCastReport(getActivity(), liveInfo.getKey(), trackingScreen, reported, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if (firebaseError == null) {
								if (!reported) {
									try {
										HashMap<String, Object> data = new HashMap<String, Object>();
										data.put("liveKey", liveInfo.getKey());
										data.put("img", imgUrl);
										data.put("timeStamp", CommonUtils.getServerTimestamp());
										data.put("live_uid", liveInfo.getUid());
										data.put("report_uid", CommonUtils.getAuthUid(getActivity()));
										data.put("startTime", liveInfo.getStartTime());
										data.put("desc", mEditText.getText().toString());
										if (likeRankList != null) {
											try {
												HashMap<String, Object> dataList = new HashMap<String, Object>();
												for (ViewerInfo m : likeRankList) {
													dataList.put(m.getUid(), m);
												}
												data.put("viewerList", dataList);
											} catch (Exception e) {
											}
										}
										new Firebase(PlupConfig.FIREBASE_URL).child("ReportLive").push().setValue(data);


										if (MainActivity.mAdminList != null && MainActivity.mAdminList.size() > 0) {
											HashMap<String, Object> mHashMap = new HashMap<String, Object>();
											mHashMap.put("recipients", MainActivity.mAdminList);
											mHashMap.put("type", 67);
											mHashMap.put("senderDisplayName", CommonUtils.getAuthDiaplayName());
											mHashMap.put("msg", "새로운 방송 신고가 있습니다");
											mHashMap.put("title", "방송신고");
											new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("customPush").child(CommonUtils.getAuthUid(getActivity())).setValue(mHashMap);
										}

									} catch (Exception e) {
									}
								}
								reported = !reported;
							}
						}
					}, mEditText);
				}

				@Override
				public void Fail() {
				}
			});
		} else {
			SocialUserHelper.broadCastReport(getActivity(), liveInfo.getKey(), trackingScreen, reported, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError firebaseError, Firebase firebase) {
					if (firebaseError == null) {
						reported = !reported;
					}
				}
			});
		}
	}

	public void setReportEnable(boolean isReport) {
		reported = isReport;
	}


	/**
	 * Disabling also hides the soft keyboard, so a banned viewer can't keep typing into an open
	 * input.
	 */
	private void setChatEnabled(boolean enable) {
		mainView.findViewById(R.id.lay_chatting).setEnabled(enable);
		ImageView imgChat = (ImageView) mainView.findViewById(R.id.img_chatting);
		if (enable) {
			imgChat.setImageResource(R.drawable.btn_channel_chatting);
		} else {
			imgChat.setImageResource(R.drawable.btn_channel_chatting_block);
		}
		if (!enable) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		}
	}

	/**
	 * Opens the sign link in an external viewer; an empty link does nothing and a failure to
	 * launch is logged.
	 */
	private void openSignLink() {
		try {
			if (!TextUtils.isEmpty(signLink)) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(signLink);
				i.setData(uri);
				startActivity(i);
				((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:prUrl", trackingScreen);
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * The buffering text uses the slow-network wording when the last measured quality was LOW. The
	 * header hides while buffering. Every third non-initial buffering event is logged with the
	 * broadcast key, uid and network state, and the counter is reset.
	 */
	public void setVideoBuffering(boolean buffering, boolean isinit) {
		if (buffering && bufferingText != null) {
			if (networkQuality == NetworkQuality.LOW) {
				bufferingText.setText(R.string.mediaplay_buffering_mj);
			} else {
				bufferingText.setText(R.string.mediaplay_buffering);
			}
		}
		setViewerCountLayoutVisible(buffering ? false : true);

		if (!(isinit) && buffering) {
			bufferingCount++;
			if (bufferingCount >= 3) {
				bufferingCount = 0;
				if (isVod) {
					((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "buffering:vod", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(getActivity()), CommonUtils.getActiveNetworkInfo(getActivity())));
				} else {
					((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "buffering:live", String.format("BrId:%s ,Uid:%s ,NState:%s", liveInfo.getKey(), CommonUtils.getAuthUid(getActivity()), CommonUtils.getActiveNetworkInfo(getActivity())));
				}
			}
		}
	}

	public void setTitle(String title) {
		this.title = title;
		titleText.setText(title);
	}

	// 방송 시작, 버퍼링 시에는 화면의 메뉴등 안보이게
	public void setViewerCountLayoutVisible(boolean visible) {
		// Shows the header only while the display-clean rollback button is hidden, so a cleaned
		// screen stays cleaned; hiding always applies. Exceptions are swallowed.
		try {
			if (visible) {
				if (rollbackLayout.getVisibility() != View.VISIBLE) {
					if (!isVod) {
						mainView.findViewById(R.id.lay_title).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.lay_special_point).setVisibility(View.VISIBLE);
					} else {
						mainView.findViewById(R.id.lay_title).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.iv_viewer_vod).setVisibility(View.VISIBLE);
					}
					mainView.findViewById(R.id.lay_profile_point).setVisibility(View.VISIBLE);
				}
			} else {
				mainView.findViewById(R.id.lay_title).setVisibility(View.INVISIBLE);
				mainView.findViewById(R.id.iv_viewer_vod).setVisibility(View.INVISIBLE);
				mainView.findViewById(R.id.lay_profile_point).setVisibility(View.INVISIBLE);
				mainView.findViewById(R.id.lay_special_point).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shortens a share URL on a background thread. params[0] is the URL and the optional params[1]
	 * comes back as extraText; a missing index throws and is ignored, leaving "". The result is
	 * handled on the main thread in onPostExecute.
	 */
	private class ShareUrlTask extends AsyncTask<String, Void, String> {

		public static final int TYPE_FACEBOOK = 0;
		public static final int TYPE_SHARE = 1;
		public static final int TYPE_INVITE = 2;

		private int shareType;

		private String extraText = "";

		public ShareUrlTask(int type) {
			shareType = type;
		}

		@Override
		protected String doInBackground(String... params) {
			String url = "";
			try {
				url = params[0];
			} catch (Exception e) {
			}
			try {
				extraText = params[1];
			} catch (Exception e) {
			}
			return UrlShortener.shorten(url);
		}

		@Override
		protected void onPostExecute(String result) {
			handleShareResult(result);
		}

		protected void handleShareResult(String result) {
			switch (shareType) {
				case TYPE_FACEBOOK:
					shareFacebookPost(result);
					break;
				case TYPE_SHARE:
					shareUrl = result;
					shareBroadcast(TYPE_SHARE);
					break;
				case TYPE_INVITE:
					shareUrl = result;
					startSharePopupActivity(shareUrl, extraText, TYPE_INVITE);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Appends encoded fields to the landing URL: the broadcast key (live) or broadcaster uid
	 * (replay), the stream URL or VOD path, the thumbnail when present, width and height when
	 * non-zero, the vod flag and, for replays, the start time. Example shape: base +
	 * <uid>&stream=<url>&width=720&height=1280&vod=false. An exception returns whatever was built
	 * so far.
	 */
	private String buildShareUrl() {
		String share_url = PlupConfig.FACEBOOK_LANDING_URL;
		try {

			String encrypt_uid;
			if (!isVod) {
				encrypt_uid = CommonUtils.AES_Encode(liveInfo.getKey(), "YOUR_SHARE_AES_KEY");
			} else {
				encrypt_uid = CommonUtils.AES_Encode(liveInfo.getUid(), "YOUR_SHARE_AES_KEY");
			}
			share_url = share_url + encrypt_uid;

			String encrypt_url;
			if (!isVod) {
				encrypt_url = CommonUtils.AES_Encode(liveInfo.getUrl(), "YOUR_SHARE_AES_KEY");
			} else {
				encrypt_url = CommonUtils.AES_Encode(liveInfo.getVodPath(), "YOUR_SHARE_AES_KEY");
			}

			if (!TextUtils.isEmpty(encrypt_url)) {
				share_url += "&stream=" + encrypt_url;
			}
			if (!TextUtils.isEmpty(liveInfo.getCapturePath())) {
				String encrypt_capture = CommonUtils.AES_Encode(liveInfo.getCapturePath(), "YOUR_SHARE_AES_KEY");
				if (!TextUtils.isEmpty(encrypt_capture)) {
					share_url += "&thumbnail=" + encrypt_capture;
				}
			}

			if (liveInfo.getVideoWidth() != 0) {
				share_url += "&width=" + liveInfo.getVideoWidth();
			}
			if (liveInfo.getVideoHeight() != 0) {
				share_url += "&height=" + liveInfo.getVideoHeight();
			}
			share_url += "&vod=" + isVod;
			if (isVod) {
				share_url += "&starttime=" + liveInfo.getStartTime();
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}

		return share_url;
	}

	private int tempWidth;
	private int tempHeight;

	/**
	 * The broadcaster's chat controller leaves broadcaster mode in landscape and returns to it in
	 * portrait; the chat width is recomputed for the new screen width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (isBroadcaster) {
				chatAdapter.setIsBroadCaster(false);
			}
		} else {
			if (tempWidth > 1 && tempHeight > 1) {
			}
			if (isBroadcaster) {
				chatAdapter.setIsBroadCaster(true);
			}
		}
		updateChatListWidth();
	}


	/**
	 * Integer division first, then doubling: a 1080 px wide screen gives 720 px, and so does 1081.
	 */
	private void updateChatListWidth() {
		if (chatList != null) {
			int chat_list_width_max = (CommonUtils.getScreenWidth(getActivity()) / 3) * 2;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
			params.width = chat_list_width_max;
			chatList.setLayoutParams(params);
		}
	}

	/**
	 * Broadcaster: "current / unique" once any uid is cached. Viewer: "current / max" from
	 * setViewerUVCount, where a current count above max shows "current / current" (12 viewers with
	 * max 10 show "12 / 12") and a max of "0" shows only the current count. A non-numeric max
	 * throws, and the exception is caught and logged.
	 */
	private void updateViewerCountText() {
		try {
			if (isBroadcaster) {
				if (viewerImagePaths.size() > 0) {
					viewerCountText.setText(viewerList.size() + " / " + viewerImagePaths.size());
				} else {
					viewerCountText.setText("" + viewerList.size());
				}
			} else if (!"0".equals(viewerMaxCount)) {
				long max = Long.parseLong(viewerMaxCount);
				if (max >= viewerList.size()) {
					viewerCountText.setText(viewerList.size() + " / " + viewerMaxCount);
				} else {
					viewerCountText.setText(viewerList.size() + " / " + viewerList.size());
				}
			} else {
				viewerCountText.setText("" + viewerList.size());
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	public void setViewerUVCount(String count) {
		viewerMaxCount = count;

		updateViewerCountText();
	}

	/**
	 * Kept as the raw string passed to setViewerUVCount; "0" means no maximum is known.
	 */
	String viewerMaxCount = "0";

	private void setMenuVisibility(int visibility) {
		if (getActivity() instanceof VideoExoViewActivity2) {
			((VideoExoViewActivity2) getActivity()).setAllMenuVisibility(visibility);
		}
	}

	/**
	 * Tapping the chat area first closes the overflow popup, else hides an open keyboard, else
	 * counts as a reaction tap.
	 */
	private View.OnClickListener chatLayoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (isPopupShowing()) {
					dismissPopup();
				} else if (keyboardShown) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				} else {
					setStartClick();
				}
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
			}
		}
	};
	/**
	 * Overflow menu actions. For the broadcaster, tv_clean is labelled camera rotate and rotates
	 * the camera; for viewers, it does the same display-clean as the main button.
	 */
	private View.OnClickListener toolbarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int eventvalue = 0;
			switch (v.getId()) {
				case R.id.tv_star:
					setStarEnable();
					dismissPopup();
					eventvalue = starOff ? 0 : 1;

					((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:starOff", trackingScreen, eventvalue);

					break;
				case R.id.tv_chatting:
					if (isBroadcaster) {
						toggleChatOff();
						// chatOff still holds the state from before toggleChatOff's asynchronous
						// update when it is read here.
						eventvalue = chatOff ? 0 : 1;
						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:chattingOff", trackingScreen, eventvalue);
					} else {
						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:report", trackingScreen);
						setReportEnable();
					}
					dismissPopup();
					break;
				case R.id.tv_clean:
					if (isBroadcaster) {
						if (getActivity() instanceof BroadCastHWActivity2) {
							((BroadCastHWActivity2) getActivity()).changeCamera();
						}
						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:cameraRotate", trackingScreen);
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						break;
					}

					if (getActivity() instanceof VideoExoViewActivity2) {
						if (((VideoExoViewActivity2) getActivity()).isBuffering()) {
							return;
						}
					} else if (getActivity() instanceof VideoExoViewActivity) {
						if (((VideoExoViewActivity) getActivity()).isBuffering()) {
							return;
						}
					}
					// 화면정리
					if (isVod) {
						uiHandler.removeCallbacks(toggleMenuRunnable);
					}
					setMenuVisibility(View.GONE);
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					if (starItemView.isOpen()) {
						starItemView.setOpen(false);
					}
					break;

				case R.id.lay_share_popup:
					try {
						if (TextUtils.isEmpty(shareUrl)) {
							String share_url = buildShareUrl();
							new ShareUrlTask(ShareUrlTask.TYPE_SHARE).execute(share_url);
							((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:share", trackingScreen);
						} else {
							shareBroadcast(ShareUrlTask.TYPE_SHARE);

						}
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}

					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Created with the looper of the thread that constructs the fragment; it carries the VOD menu
	 * toggle, the one-second paid star and like debounces, and UI updates posted from other
	 * callbacks.
	 */
	Handler uiHandler = new Handler();
	long pendingStarPoints = 0;


	/**
	 * Viewer only. The activity's mStarPointType picks the path. 0 sends a free star: it is pushed
	 * with its color, pendingLikes grows, the like save is pushed back to one second after the
	 * last tap, and the star is animated locally. A value above 1 with an item style (300000 or
	 * more) bills an item, and any other positive value bills a paid star. A negative value does
	 * nothing.
	 */
	private void sendStar(final String color) {
		if (!isBroadcaster) {
			int StarCount = 0;
			if (getActivity() instanceof VideoViewActivity) {
				StarCount = ((VideoViewActivity) getActivity()).mStarPointType;
			} else if (getActivity() instanceof VideoExoViewActivity2) {
				StarCount = ((VideoExoViewActivity2) getActivity()).mStarPointType;
			}

			if (StarCount == 0) {
				freeStarTotal++;
				String displayname = CommonUtils.getAuthDiaplayName();
				ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
				chat.setType(1);
				if (!TextUtils.isEmpty(color)) {
					chat.setMessage(color);
				}
				chatRef.push().setValue(chat, new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError arg0, Firebase arg1) {
					}
				});

				pendingLikes++;

				uiHandler.removeCallbacks(likeSaveRunnable);
				uiHandler.postDelayed(likeSaveRunnable, 1000);

				startStarDownAnimation(true, chat.getType(), chat.getUid());

				addLikeToRanking(1);

			} else if (StarCount > 1 && MainActivity.mMyCurPayStarStyle_video >= 300000) {
				setStartClickPaymentItem(liveInfo, StarCount, "" + MainActivity.mMyCurPayStarStyle_video);

				// Local ranking gains the star count times the item's catalog point, ahead of any
				// server update.
				addLikeToRanking((int) (StarCount * MainActivity.getPayStarItemPoint(MainActivity.mMyCurPayStarStyle_video)));
			} else if (StarCount > 0) {
				setStartClickPayment(liveInfo, StarCount, "" + MainActivity.mMyCurPayStarStyle_video);

				addLikeToRanking((int) (StarCount * MainActivity.getPayStarPoint(MainActivity.mMyCurPayStarStyle_video)));
			}
		}
	}

	/**
	 * Kind of the batch waiting in sendStarRunnable: 1 for items, 0 for paid stars, -1 before any
	 * payment.
	 */
	int pendingPayType = -1;

	/**
	 * Goes on only when setMyPaymentStarCountViewMinus could deduct the cost, which otherwise
	 * shows the billing dialog. The cost is added to the batch, and the one-second debounce
	 * restarts on each call. Example: three 10-point items 400 ms apart produce one write of 30
	 * points one second after the last.
	 */
	public void setStartClickPaymentItem(LiveInfo mLiveInfo, int payment_star, String chattype) {
		if (!isBroadcaster && payment_star >= 0 && MainActivity.mUserInfo != null && setMyPaymentStarCountViewMinus(payment_star)) {

			pendingChatType = chattype;
			payStarTotal += payment_star;
			pendingStarPoints += payment_star;
			pendingPayType = 1;


			uiHandler.removeCallbacks(sendStarRunnable);
			uiHandler.postDelayed(sendStarRunnable, 1000);

			String displayname = CommonUtils.getAuthDiaplayName();
			ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
			chat.setType(MainActivity.mMyCurPayStarStyle_video);
			PaymentItemType items = null;
			for (PaymentItemType item : MainActivity.mPaymentItemType) {
				if (item.getChattype() == MainActivity.mMyCurPayStarStyle_video) {
					items = item;
				}
			}
			// The item's full-screen animation plays at once on the sender's side; only the
			// spending write waits for the debounce.
			if (items != null) {
				if (getActivity() instanceof BroadCastHWActivity2) {
					((BroadCastHWActivity2) getActivity()).setPayStarAnimationOn(items);
				} else if (getActivity() instanceof VideoExoViewActivity2) {
					((VideoExoViewActivity2) getActivity()).setPayStarAnimationOn(items);
				}
			}

			chatRef.push().setValue(chat, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError arg0, Firebase arg1) {

				}
			});

			if (getActivity() instanceof VideoExoViewActivity2) {
				((VideoExoViewActivity2) getActivity()).setDefaultStarItem();
			}
		}
	}

	/**
	 * Same billing and debounce as setStartClickPaymentItem, but for paid star styles; the star
	 * animates locally as the sender's own.
	 */
	public void setStartClickPayment(LiveInfo mLiveInfo, int payment_star, String chattype) {
		if (!isBroadcaster && payment_star >= 0 && MainActivity.mUserInfo != null && setMyPaymentStarCountViewMinus(payment_star)) {

			pendingChatType = chattype;
			payStarTotal += payment_star;
			pendingStarPoints += payment_star;
			pendingPayType = 0;


			uiHandler.removeCallbacks(sendStarRunnable);
			uiHandler.postDelayed(sendStarRunnable, 1000);

			String displayname = CommonUtils.getAuthDiaplayName();
			ChatInfo chat = new ChatInfo("", displayname, CommonUtils.getAuthUid(getActivity()));
			chat.setType(MainActivity.mMyCurPayStarStyle_video);
			startStarDownAnimation(true, chat.getType(), chat.getUid());
			chatRef.push().setValue(chat, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError arg0, Firebase arg1) {

				}
			});
		}
	}


	/**
	 * Writes one spending job for the batched points. The path is Spending2/<uid>/<room-in time>
	 * inside VideoViewActivity, sendStarList/<time>_<uid> inside VideoExoViewActivity2, and
	 * Spending2/<uid>/--- in any other host.
	 */
	Runnable sendStarRunnable = new Runnable() {
		@Override
		public void run() {

			long sendtime = CommonUtils.getServerTimestamp();
			String child = "/Spending2/" + CommonUtils.getAuthUid(getActivity()) + "/" + "---" + "/";

			if (getActivity() instanceof VideoViewActivity) {
				child = "/Spending2/" + CommonUtils.getAuthUid(getActivity()) + "/" + ((VideoViewActivity) getActivity()).mLiveRoomInTime + "/";
			} else if (getActivity() instanceof VideoExoViewActivity2) {
				child = "/sendStarList/" + sendtime + "_" +

						CommonUtils.getAuthUid(getActivity()) + "/";
			}
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("startTime", liveInfo.getStartTime());
			data.put("brUid", liveInfo.getUid());
			data.put("brTitle", liveInfo.getTitle());
			data.put("spPoint", pendingStarPoints);
			data.put("chattype", pendingChatType);
			data.put("spHistory", "payment star");
			data.put("sendTime", sendtime);
			data.put("sendUid", CommonUtils.getAuthUid(getActivity()));
			// likestar and sendCount come from the matching paid style: 30 points of a 10-point
			// style give sendCount 3. An item or an empty chattype leaves likestar at -1; the
			// empty chattype does so because parseInt throws.
			long likestar = -1;
			long sendCount = 1;
			try {
				for (PaymentStarStyle stars : MainActivity.mPaymentStarStyle) {
					if (stars.getChattype() == Integer.parseInt(pendingChatType)) {
						likestar = pendingStarPoints * stars.getWeight();
						sendCount = pendingStarPoints / stars.getPoint();
						break;
					}
				}
			} catch (Exception e) {
			}

			try {
				if (pendingPayType == 1) {
					sendCount = 1;
				}
				((PlupApplication) getActivity().getApplication()).generateEvent("star", "payStar:type:" + pendingChatType, "Android:" + MainActivity.mAuthData
						.getUid(), sendCount);
			} catch (Exception e) {
			}

			// Pending values are cleared before the asynchronous writes start; data already holds
			// the batch, so taps that arrive meanwhile start a new batch.
			pendingStarPoints = 0;
			pendingChatType = "";

			final JobList mJobList = new JobList(CommonUtils.getAuthUid(getActivity()), child, data);
			mJobList.setType("spending2");

			long sutPpoint_tmp = 0;
			if (getActivity() instanceof VideoViewActivity) {
				sutPpoint_tmp = ((VideoViewActivity) getActivity()).mPpoint;
			} else if (getActivity() instanceof VideoExoViewActivity2) {
				sutPpoint_tmp = myPpoint;
			}
			final long surPPoint = sutPpoint_tmp;
			// The remaining balance is written to user/<uid>/ppoint first, and the JobList entry
			// is pushed only after that write succeeds.
			new Firebase(PlupConfig.FIREBASE_URL).child("/user/" + CommonUtils.getAuthUid(getActivity()) + "/" + "ppoint").setValue(surPPoint, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError err, Firebase arg1) {
					if (err == null) {
						new Firebase(PlupConfig.FIREBASE_URL).child("JobList").push().setValue(mJobList, new Firebase.CompletionListener() {
							@Override
							public void onComplete(FirebaseError arg0, Firebase arg1) {
							}
						});
					}
				}
			});

			// Paid star batches with a known style also post a type -3 notice naming the sender
			// and the point total.
			if (pendingPayType == 0 && likestar > -1) {
				String name = MainActivity.mProfileInfo.getDisplayName();
				String str = String.format(getString(R.string.star_send_starcharge), name, getString(R.string.star_send_names1), "" + data.get("spPoint"));
				if (!TextUtils.isEmpty(str)) {
					ChatInfo chat = new ChatInfo(str, name, CommonUtils.getAuthUid(getActivity()));

					chat.setType(-3);

					chatRef.push().setValue(chat, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError arg0, Firebase arg1) {
						}
					});
				}
			}
		}
	};

	/**
	 * One-shot toggle of the VOD menu; it doesn't repost itself, so a menu it hides stays hidden
	 * until a tap.
	 */
	private Runnable toggleMenuRunnable = new Runnable() {
		@Override
		public void run() {
			if (vodMenu.getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				showMenu();
			}
		}
	};

	/**
	 * The menu becomes visible only when the slide-in ends. The chat list then drops its bottom
	 * alignment so its rule to sit above the VOD menu applies; hideMenu aligns it to the bottom
	 * again.
	 */
	private void showMenu() {
		try {
			Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					vodMenu.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
					if (params != null) {
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						chatList.setLayoutParams(params);
					}
				}
			});
			vodMenu.startAnimation(ani);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	private void hideMenu() {
		try {
			Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					vodMenu.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
					if (params != null) {
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						chatList.setLayoutParams(params);
					}
				}
			});
			vodMenu.startAnimation(ani);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}


	/**
	 * An empty link dims the broadcaster's or replay's icon to alpha 102 (40 percent of 255), and
	 * hides the icon entirely for live viewers.
	 */
	public void setSignLink(String signLink) {
		this.signLink = signLink;

		if (isBroadcaster) {
			if (TextUtils.isEmpty(signLink)) {
				signLinkIcon.getDrawable().setAlpha(102);
			} else {
				signLinkIcon.getDrawable().setAlpha(255);
			}
		} else {
			if (isVod) {
				if (TextUtils.isEmpty(signLink)) {
					vodLinkIcon.getDrawable().setAlpha(102);
				} else {
					vodLinkIcon.getDrawable().setAlpha(255);
				}
			} else {

				if (TextUtils.isEmpty(signLink)) {
					signLinkIcon.setVisibility(View.GONE);
				} else {
					signLinkIcon.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public String getSignLink() {
		return signLink;
	}

	public void setIsRestartFinish(boolean isrestart) {
		isRestartFinish = isrestart;
	}

	private final long countdownStep = 100L;

	/**
	 * Each tick subtracts 100 ms. While the remaining time is 0 or more it updates the ring and
	 * the whole-second label (9900 shows "9") and schedules the next tick; below 0 it shows the
	 * picture overlay and stops. If the views are gone, ticking stops early.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			countdownRemaining -= 100;

			if (pictureOverlay == null || countdownProgress == null) {
				return;
			}

			if (countdownRemaining < 0) {
				pictureOverlay.setVisibility(View.VISIBLE);
				countdownProgress.setVisibility(View.GONE);
			} else {
				countdownProgress.setProgress((int) (countdownTotal - countdownRemaining));
				countdownProgress.setText(String.valueOf(countdownRemaining / 1000));
				sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	private long countdownTotal;
	private long countdownRemaining;
	/**
	 * Broadcaster's likeCount as of the last successful ranking upload; sendViewerList skips
	 * uploads while likeCount still equals it.
	 */
	private long lastLikeTotal;


	private void startPictureCountdown() {
		pictureOverlay = mainView.findViewById(R.id.lay_picture_iv);
		countdownProgress = (CountDownProgress) mainView.findViewById(R.id.countdown_progress);

		pictureOverlay.setVisibility(View.GONE);
		countdownProgress.setVisibility(View.VISIBLE);

		countdownTotal = 10000;
		countdownRemaining = 10000;
		countdownProgress.setMax((int) countdownTotal);
		countdownProgress.setProgress(0);
		countdownProgress.setText(String.valueOf(countdownRemaining / 1000));
		countdownHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Built from upload times in ms by toNetworkQuality; LOW switches the buffering text and turns
	 * the light red.
	 */
	enum NetworkQuality {
		HIGH,
		NORMAL,
		LOW
	}


	/**
	 * Live viewers follow the broadcast node. uploadTime sets the network light color, and a
	 * changed rotation value sends a local broadcast so the video view can be replaced.
	 */
	private void listenBroadcastLight() {
		if (!isVod) {
			likeValueListener = MainActivity.mFirebaseRef.child(liveInfo.getKey()).addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (dataSnapshot != null && dataSnapshot.getValue() != null) {
						try {
							Object uploadTimeObj = ((HashMap<String, Object>) dataSnapshot.getValue()).get("uploadTime");
							Object rotation = ((HashMap<String, Object>) dataSnapshot.getValue()).get("rotation");
							if (uploadTimeObj != null) {
								long uploadTime = (Long) uploadTimeObj;
								networkQuality = toNetworkQuality(uploadTime);
								ImageView iv_broadcast_light = (ImageView) mainView.findViewById(R.id.iv_broadcast_light);
								iv_broadcast_light.setVisibility(View.VISIBLE);
								if (networkQuality == NetworkQuality.LOW) {
									iv_broadcast_light.setImageResource(R.drawable.circle_red);
								} else if (networkQuality == NetworkQuality.NORMAL) {
									iv_broadcast_light.setImageResource(R.drawable.circle_orange);
								} else {
									iv_broadcast_light.setImageResource(R.drawable.circle_blue);
								}
							}

							if (rotation != null) {
								try {
									int rotationb = Integer.parseInt("" + rotation);
									if (screenRotation != rotationb) {
										screenRotation = rotationb;
										getActivity().sendBroadcast(new Intent(ExoTextureVideoView.ExoVideoVideoViewReplace));
									}
								} catch (Exception e) {
									ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
								}
							}

						} catch (Exception e) {
							ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
						}
					}
				}

				@Override
				public void onCancelled(FirebaseError firebaseError) {

				}
			});
		}
	}

	private NetworkQuality networkQuality = NetworkQuality.HIGH;

	/**
	 * The first five samples only fill the window. From the sixth on, the oldest sample is dropped
	 * and the quality is judged from the largest of the last five, so one slow upload keeps the
	 * light red until it leaves the window. LOW also counts toward the buffering analytics.
	 */
	public void setBroadCasterNetworkLight(long uploadTime) {

		if (uploadTimes.size() < 5) {
			uploadTimes.add(uploadTime);
		} else {
			uploadTimes.remove(0);
			uploadTimes.add(uploadTime);
			final long sendMaxTime = getUploadMaxTime();

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					ImageView iv_broadcast_light = (ImageView) mainView.findViewById(R.id.iv_broadcast_light);
					iv_broadcast_light.setVisibility(View.VISIBLE);
					networkQuality = toNetworkQuality(sendMaxTime);
					if (networkQuality == NetworkQuality.LOW) {
						iv_broadcast_light.setImageResource(R.drawable.circle_red);
						sendBufferingLogAnalytics();
					} else if (networkQuality == NetworkQuality.NORMAL) {
						iv_broadcast_light.setImageResource(R.drawable.circle_orange);
					} else {
						iv_broadcast_light.setImageResource(R.drawable.circle_blue);
					}
				}
			});
		}
	}


	/**
	 * Logs the window's min, max and average on every fifth LOW sample, sharing bufferingCount
	 * with setVideoBuffering.
	 */
	public void sendBufferingLogAnalytics() {
		bufferingCount++;
		if (bufferingCount >= 5) {
			bufferingCount = 0;
			((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "buffering:br", String.format("BrId:%s ,Uid:%s ,NState:%s ,min:%s ,max:%s ,avg:%s",
					liveInfo.getKey(), CommonUtils.getAuthUid(getActivity()), CommonUtils.getActiveNetworkInfo(getActivity()), getUploadMinTime(), getUploadMaxTime(), getUploadAvgTime()));

		}
	}

	/**
	 * Returns 0 for an empty window.
	 */
	public long getUploadMaxTime() {
		long maxTime = 0;
		for (int i = 0; i < uploadTimes.size(); i++) {
			long time = uploadTimes.get(i);
			if (time > maxTime) {
				maxTime = time;
			}
		}
		return maxTime;
	}


	/**
	 * Returns Long.MAX_VALUE for an empty window.
	 */
	public long getUploadMinTime() {
		long minTime = Long.MAX_VALUE;
		for (int i = 0; i < uploadTimes.size(); i++) {
			long time = uploadTimes.get(i);
			if (time < minTime) {
				minTime = time;
			}
		}
		return minTime;
	}

	/**
	 * Integer average: 900, 1000, 1200, 800 and 1100 give 5000 / 5 = 1000.
	 */
	public long getUploadAvgTime() {
		if (uploadTimes == null || uploadTimes.isEmpty()) {
			return 0;
		}
		long avgTime = 0;
		for (int i = 0; i < uploadTimes.size(); i++) {
			long time = uploadTimes.get(i);
			avgTime += time;
		}
		return avgTime / uploadTimes.size();
	}

	/**
	 * Above 1100 is LOW and above 900 is NORMAL, with both bounds exclusive: 1000 is NORMAL and
	 * exactly 900 is HIGH.
	 */
	private NetworkQuality toNetworkQuality(long uploadTime) {
		return uploadTime > 1100 ? NetworkQuality.LOW : uploadTime > 900 ? NetworkQuality.NORMAL : NetworkQuality.HIGH;
	}


	/**
	 * Unregisters both local receivers without waiting for onDestroy.
	 */
	public void removeBroadcastListener() {
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendMessageReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blockReceiver);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	public void setVodDuration(long time) {
		chatAdapter.setNowPlayTime(time);
	}

	public void setBufferingTv(TextView bufferingTv) {
		bufferingText = bufferingTv;
	}

	/**
	 * Handles the TYPE_FACEBOOK result of ShareUrlTask, with the same live or replay title format
	 * as the share popup.
	 */
	private void shareFacebookPost(String shortUrl) {
		String displayname = broadcasterNameText.getText().toString();

		String str;
		if (!isVod) {
			str = CommonUtils.getBroadCastTitle(getActivity(), displayname, liveInfo.getTitle());
		} else {
			str = CommonUtils.getBroadCastVodTitle(getActivity(), displayname, liveInfo.getTitle());
		}

		CommonUtils.sendFacebookPost(this, str, shortUrl);
	}

	/**
	 * Ignores the own uid. After confirmation it writes the viewer's name and image under
	 * blockUser/<uid> of the broadcast node, and removes the viewer from the list only after the
	 * write succeeds.
	 */
	public void blockConfirmDialog(final String uid, final String displayName, final String imgPath) {
		if (CommonUtils.getAuthUid(getActivity()).equals(uid)) {
			return;
		} else {
			ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(getActivity());
			d1.setTitle(R.string.dialog_info);
			d1.setMessage(String.format(getString(R.string.chat_block_confirm_desc), displayName));
			d1.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("imgPath", imgPath);
					data.put("displayName", displayName);
					MainActivity.mFirebaseRef.child(liveInfo.getKey()).child("blockUser").child(uid).setValue(data, new Firebase.CompletionListener() {
						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if (firebaseError == null) {
								removeViewerList(uid);
							}
						}
					});
				}
			});
			d1.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			d1.show();
		}
	}

	/**
	 * Replay: toggles the VOD menu unless display-clean is active. Showing it schedules the 5 s
	 * auto-hide, and hiding it cancels any pending toggle. Live: every tap sends a star, except
	 * for an admin inside a private room.
	 */
	public void setStartClick() {
		if (isVod) {
			if (rollbackLayout.getVisibility() != View.VISIBLE) {
				uiHandler.removeCallbacks(toggleMenuRunnable);
				if (vodMenu.getVisibility() == View.VISIBLE) {
					hideMenu();
				} else {
					showMenu();
					uiHandler.postDelayed(toggleMenuRunnable, 5000);
				}
			}

		} else {
			if (getActivity() instanceof VideoExoViewActivity2) {
				if (((VideoExoViewActivity2) getActivity()).private_roomin) {
					if (MainActivity.mUserInfo.isAdmin()) {
						return;
					}
				}
				sendStar(null);
			} else {
				sendStar(null);
			}
		}
	}

	private boolean private_roomin = false;

	/**
	 * Returns true when the back press closed an open gift panel.
	 */
	public boolean isActivityPayItemFinish() {
		if (starItemView != null && starItemView.getVisibility() == View.VISIBLE) {
			if (starItemView.isOpen()) {
				starItemView.setOpen(false);
				return true;
			}
		}
		return false;
	}

	public void seletedPayItem() {
		if (osType.equals("aos") || osType.equals("ios")) {
			if (starItemView.isOpen()) {
				starItemView.setOpen(false);
			} else {
				starItemView.setOpen(true);
			}
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.star_send_err_vertion), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Local copy of the paid star balance. It drops at once on each purchase, and for the player
	 * activity sendStarRunnable writes it back to the server.
	 */
	private long myPpoint;
	private TextView myPaymentStarText;

	/**
	 * Example: a balance of 50 and a cost of 30 leave 20 and return true; a cost of 60 opens the
	 * billing dialog and returns false with the balance unchanged.
	 */
	public boolean setMyPaymentStarCountViewMinus(int point) {
		boolean is = true;
		if (myPpoint < point) {
			showBillingDialog();
			is = false;
		} else {
			myPpoint -= point;
			if (myPpoint < 0) {
				myPpoint = 0;
			}
			setMyPaymentStarCountView();
		}
		return is;
	}

	private void showBillingDialog() {
		ConfirmDialog2.Builder d1 = new ConfirmDialog2.Builder(getActivity());
		d1.setTitle(R.string.mediaplay_payment_star_payok_info);
		d1.setMessage(R.string.mediaplay_payment_star);
		d1.setPositiveButton(R.string.mediaplay_payment_star_payok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(getActivity(), BillingPopupActivity.class);
				startActivityForResult(i, 1111);
				getActivity().overridePendingTransition(0, 0);
			}
		});
		d1.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		d1.show();
	}

	/**
	 * Posted to uiHandler so both balance labels are updated on its thread, formatted with
	 * thousands separators.
	 */
	public void setMyPaymentStarCountView() {
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (myPaymentStarText != null)
						myPaymentStarText.setText(CommonUtils.makePriceComma("" + myPpoint));
					if (starItemView != null) {
						starItemView.setMyStarCount(CommonUtils.makePriceComma("" + myPpoint));
					}
				}
			});
		}
	}

	/**
	 * A missing user record or a balance of 0 or less shows as 0.
	 */
	public void setMyPaymentStarCountViewReple() {
		if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.getPpoint() > 0) {
			myPpoint = MainActivity.mUserInfo.getPpoint();
		} else {
			myPpoint = 0;
		}
		setMyPaymentStarCountView();
	}

	/**
	 * While a captured bitmap is already held, it only shows an error toast and never calls the
	 * callback. Otherwise it names the file <uid>_<server time>, captures from the player or the
	 * camera, saves the frame and uploads it. Any other host or an exception calls Fail.
	 */
	private void captureReportImage(final ReportCallback mcallbackLiveSingoImgUpload) {
		try {
			if (CaptureBitmapHolder.getInstance().getBitmap() != null) {
				Toast.makeText(getActivity(), R.string.mediaplay_play_error_edge, Toast.LENGTH_SHORT).show();
			} else {


				if (loadingDialog != null && !loadingDialog.isShowing()) {
					loadingDialog.show();
				}

				final String filename = CommonUtils.getAuthUid(getActivity()) + "_" + CommonUtils.getServerTimestamp();
				if (getActivity() instanceof VideoExoViewActivity2) {
					Bitmap bitmap = ((VideoExoViewActivity2) getActivity()).getCaptureBitmap();
					CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap, true);
					String path = CaptureBitmapHolder.getInstance().saveBitmapPath(getActivity(), false, filename);
					uploadReportImage(mcallbackLiveSingoImgUpload, path, filename);
				} else if (getActivity() instanceof BroadCastHWActivity2) {
					((BroadCastHWActivity2) getActivity()).getCaptureImage(new BroadCastHWActivity2.CaptureListener() {

								@Override
								public void onCaptureImageBitmap(Bitmap bitmap) {
									CaptureBitmapHolder.getInstance().setCaptureBitmap(bitmap, true);
									String path = CaptureBitmapHolder.getInstance().saveBitmapPath(getActivity(), false, filename);
									uploadReportImage(mcallbackLiveSingoImgUpload, path, filename);
								}

							}
					);
				} else {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					if (mcallbackLiveSingoImgUpload != null) {
						mcallbackLiveSingoImgUpload.Fail();
					}
				}
			}
		} catch (Exception e) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (mcallbackLiveSingoImgUpload != null) {
				mcallbackLiveSingoImgUpload.Fail();
			}
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * The held bitmap is cleared once the frame is saved to path, before the upload starts on the
	 * thread pool; both outcomes dismiss the loading dialog before calling back.
	 */
	private void uploadReportImage(final ReportCallback mcallbackLiveSingoImgUpload, final String path, final String filename) {
		CaptureBitmapHolder.getInstance().clearBitmap();
		ReportImageUploadTask mLiveReportImageUploadTask = new ReportImageUploadTask(getActivity(), new ReportImageUploadTask.ReportCallback() {
			@Override
			public void onSuccess(ReportImageUploadTask.ReportResult result) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (mcallbackLiveSingoImgUpload != null) {
					mcallbackLiveSingoImgUpload.Ok(path, filename, result.imgUrl);
				}
			}

			@Override
			public void onFail() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (mcallbackLiveSingoImgUpload != null) {
					mcallbackLiveSingoImgUpload.Fail();
				}
			}
		});
		mLiveReportImageUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, filename);
	}

	private String broadcastUid = "";

	private double latitude = -1.0;
	private double longitude = -1.0;

	/**
	 * shownLikeMax is the largest like total shown so far, and updateLikeCount ignores anything
	 * not above it. pendingLikeTotal is the latest total from the ranking node. rankingShown makes
	 * the ranking badge reveal happen once.
	 */
	private int shownLikeMax;
	private int pendingLikeTotal = 0;
	private boolean rankingShown;
	/**
	 * Runs when a count-up animation ends, reading the shown number without commas ("1,234" gives
	 * 1234). The broadcaster animates again toward lastLikeTotal if it differs; a viewer does the
	 * same for a newer pendingLikeTotal. Otherwise the text is re-formatted with commas.
	 */
	private RiseNumberTextView.RiseNumberEndListener riseEndListener = new RiseNumberTextView.RiseNumberEndListener() {
		@Override
		public void onEndFinish() {
			try {
				int ratio = Integer.parseInt(viewerPointText.getText().toString().replace(",", ""));
				int setvalue = 0;
				if (isBroadcaster) {
					setvalue = (int) lastLikeTotal;
				} else {
					if (shownLikeMax >= pendingLikeTotal) {
						viewerPointText.setText(CommonUtils.makePriceComma(viewerPointText.getText().toString()));
						return;
					} else {
						setvalue = pendingLikeTotal;
					}
				}
				if (ratio != setvalue) {
					viewerPointText
							.withNumber(setvalue)
							.setDuration(1500L)
							.start();
				} else {
					viewerPointText.setText(CommonUtils.makePriceComma(viewerPointText.getText().toString()));
				}
			} catch (Exception e) {
				ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
			}
		}
	};

	/**
	 * Like total already stored for this viewer and broadcast; each save writes it plus the new
	 * pendingLikes as a cumulative value.
	 */
	private long savedLikes;
	/**
	 * Waits, checking every second, until listenLikeList has finished so an existing entry is
	 * reused. Then it writes savedLikes plus pendingLikes (20 saved plus 5 pending writes 25) to
	 * that entry, or to one entry pushed once on first save. savedLikes advances only after a
	 * successful write.
	 */
	private Runnable likeSaveRunnable = new Runnable() {
		@Override
		public void run() {
			if (!likeLoaded) {
				uiHandler.postDelayed(likeSaveRunnable, 1000);
			} else {
				final long likestar = savedLikes + pendingLikes;

				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("startTime", liveInfo.getStartTime());
				data.put("brUid", liveInfo.getUid());
				data.put("like", likestar);
				data.put("uid", CommonUtils.getAuthUid(getActivity()));

				pendingLikes = 0;
				if (likeRef == null) {
					likeRef = new Firebase(PlupConfig.FIREBASE_URL).child("likelist").push();
				}

				likeRef.setValue(data, new Firebase.CompletionListener() {
					@Override
					public void onComplete(FirebaseError arg0, Firebase arg1) {
						if (arg0 == null) {
							savedLikes = likestar;
						}
					}
				});
			}
		}
	};
	private Firebase likeRef;
	private boolean likeLoaded = false;

	private boolean seekTracking = false;
	private ValueEventListener likeValueListener = null;

	/**
	 * Finds this viewer's saved entry among likelist records with the same start time by matching
	 * own uid and broadcaster uid. Both callbacks set likeLoaded, so pending saves never wait
	 * forever.
	 */
	private void listenLikeList() {
		likeLoaded = false;
		new Firebase(PlupConfig.FIREBASE_URL).child("likelist").orderByChild("startTime").equalTo(liveInfo.getStartTime()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot != null && dataSnapshot.getValue() != null) {
					try {
						JSONObject json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
						Iterator<String> keys = json.keys();
						String myUid = CommonUtils.getAuthUid(getActivity());
						if (keys != null) {
							while (keys.hasNext()) {
								String key = keys.next();
								JSONObject obj = json.getJSONObject(key);
								String brUid = obj.optString("brUid");
								String uid = obj.optString("uid");
								long startTime = obj.optLong("startTime");
								try {
									if (uid.equals(myUid) && brUid.equals(broadcastUid)) {
										savedLikes = obj.optLong("like");
										likeRef = new Firebase(PlupConfig.FIREBASE_URL).child("likelist").child(key);
										break;
									}
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
				}
				likeLoaded = true;
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				likeLoaded = true;
			}
		});
	}

	/**
	 * Run on the broadcaster's side in onCreateView, before any ranking upload.
	 */
	private void removeViewerLiveList() {
		MainActivity.mFbLiveViewerList.child(liveInfo.getKey()).removeValue();
	}

	private ValueEventListener viewerListListener = null;

	/**
	 * Live viewers follow the uploaded ranking. The first non-empty list reveals the ranking badge
	 * and moves the sign link beside it. Like points are summed (10, 5 and 2 give 17), and the
	 * list and total are adopted only when the sum is above what is shown.
	 */
	private void listenViewerList() {
		viewerListListener = MainActivity.mFbLiveViewerList.child(liveInfo.getKey()).child("viewerList").addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				if (dataSnapshot != null || dataSnapshot.getValue() != null) {
					ArrayList<ViewerInfo> result = DataSnapshotParser.parseViewerInfoList(dataSnapshot);

					if (result != null && !result.isEmpty()) {
						if (!rankingShown) {
							rankingShown = true;
							mainView.findViewById(R.id.lay_viewer_point).setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) signLinkIcon.getLayoutParams();
							params.addRule(RelativeLayout.LEFT_OF, R.id.lay_viewer_point);
							signLinkIcon.setLayoutParams(params);
						}
						Collections.sort(result, likePointComparator);

						int resultPoint = 0;
						for (ViewerInfo viewerInfo : result) {
							resultPoint += (int) viewerInfo.getLikePoint();
						}

						if (shownLikeMax < resultPoint) {
							likeRankList = result;
							pendingLikeTotal = resultPoint;
							updateLikeCount(pendingLikeTotal, true);
						}
					}
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {

			}
		});
	}


	/**
	 * Raises the shown total and never lowers it. The broadcaster's top three come from the
	 * accrued list by like points and stop at the first viewer with none; a viewer's top three
	 * come from likeRankList. Empty image paths show a default avatar.
	 */
	private void updateLikeCount(int likeCount, boolean isAni) {
		if (likeCount <= shownLikeMax) {
			return;
		}
		shownLikeMax = likeCount;
		try {
			if (isAni) {
				viewerPointText
						.withNumber(likeCount)
						.setDuration(1500L)
						.start();
			} else {
				viewerPointText.withNumber(likeCount);
				viewerPointText.setText(CommonUtils.makePriceComma(String.valueOf(likeCount)));
			}

			if (isBroadcaster) {
				Collections.sort(mViewListDataMax, likePointComparator);
				for (int i = 0; i < mViewListDataMax.size(); i++) {
					if (i >= 3) {
						break;
					}

					ViewerInfo viewerInfo = mViewListDataMax.get(i);
					if (viewerInfo.getLikePoint() <= 0) {
						break;
					}
					if (viewerInfo != null) {
						topViewerImages[i].setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(viewerInfo.getImgPath())) {
							topViewerImages[i].setImageResource(R.drawable.img_profile_d_2);
						} else {
							loadImage(viewerInfo.getImgPath(), topViewerImages[i]);
						}
					}
				}
			} else {
				Collections.sort(likeRankList, likePointComparator);
				for (int i = 0; i < likeRankList.size(); i++) {
					if (i >= 3) {
						break;
					}

					ViewerInfo viewerInfo = likeRankList.get(i);
					if (viewerInfo != null) {
						topViewerImages[i].setVisibility(View.VISIBLE);
						if (TextUtils.isEmpty(viewerInfo.getImgPath())) {
							topViewerImages[i].setImageResource(R.drawable.img_profile_d_2);
						} else {
							loadImage(viewerInfo.getImgPath(), topViewerImages[i]);
						}
					}
				}
			}


		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * The view's tag remembers the last path requested, so calling again with the same path
	 * doesn't reload the image.
	 */
	private void loadImage(String path, ImageView imgView) {
		if (imgView != null) {
			String imgViewPath = (String) imgView.getTag();
			if (TextUtils.isEmpty(imgViewPath)) {
				imgView.setTag(path);
				ImageLoader.getInstance().displayImage(path, imgView, imageOptions);
			} else if (!imgViewPath.equals(path)) {
				imgView.setTag(path);
				ImageLoader.getInstance().displayImage(path, imgView, imageOptions);
			}
		}
	}

	/**
	 * Free stars sent since the last successful like save.
	 */
	private long pendingLikes;
	private ImageView[] topViewerImages = new ImageView[3];
	private ArrayList<ViewerInfo> likeRankList;

	/**
	 * A viewer's own reaction counts into the local ranking at once. With no list yet, an entry
	 * for self is created with the points. Otherwise the list is summed and the points added: self
	 * at 10 and another at 5, plus 3, passes 18 to updateLikeCount and leaves self at 13.
	 */
	private void addLikeToRanking(int point) {
		try {
			int likePoint = 0;
			if (likeRankList == null || likeRankList.isEmpty()) {
				ViewerInfo viewerInfo = new ViewerInfo();
				viewerInfo.setUid(CommonUtils.getAuthUid(getActivity()));
				viewerInfo.setName(CommonUtils.getAuthDiaplayName());
				String profileImgPath = null;
				if (MainActivity.mProfileInfo != null) {
					profileImgPath = MainActivity.mProfileInfo.getImgPath();
				}
				if (TextUtils.isEmpty(profileImgPath)) {
					profileImgPath = CommonUtils.getAuthImgPath();
				}
				viewerInfo.setImgPath(profileImgPath);
				viewerInfo.setLikePoint(point);

				likeRankList = new ArrayList<ViewerInfo>();
				likeRankList.add(viewerInfo);
				likePoint = point;
			} else {
				ViewerInfo myInfo = null;
				for (ViewerInfo viewerInfo : likeRankList) {
					if (viewerInfo.getUid().equals(CommonUtils.getAuthUid(getActivity()))) {
						myInfo = viewerInfo;
					}
					likePoint = (int) (likePoint + viewerInfo.getLikePoint());
				}
				if (myInfo == null) {
					ViewerInfo viewerInfo = new ViewerInfo();
					viewerInfo.setUid(CommonUtils.getAuthUid(getActivity()));
					viewerInfo.setName(CommonUtils.getAuthDiaplayName());
					viewerInfo.setLikePoint(point);
					likeRankList.add(viewerInfo);
					likePoint = point;
				} else {
					myInfo.setLikePoint(myInfo.getLikePoint() + point);
					likePoint += point;
				}
			}

			updateLikeCount(likePoint, false);
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * Broadcaster-side accrual of like points for other viewers only; the own uid and uids not in
	 * the accrued list are ignored.
	 */
	private synchronized void addLikePoint(String uid, long likepoint) {
		try {
			if (!CommonUtils.getAuthUid(getActivity()).equals(uid)) {
				ViewerInfo selectInfo = null;
				for (ViewerInfo info : mViewListDataMax) {
					if (info.getUid() != null && info.getUid().equals(uid)) {
						selectInfo = info;
						break;
					}
				}
				if (selectInfo != null) {
					selectInfo.setLikePoint(selectInfo.getLikePoint() + likepoint);
				}
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(getClass().getSimpleName(),e);
		}
	}

	/**
	 * Always refreshes currentFlag with the server time on the ranking node, which marks the
	 * broadcaster's session as current.
	 */
	public void sendViewerList() {
		MainActivity.mFbLiveViewerList.child(liveInfo.getKey()).child("currentFlag").setValue(Long.valueOf(CommonUtils.getServerTimestamp()));
		// Uploads viewers with positive like points only when there is at least one like and the
		// total changed since the last successful upload. The listener captures likeCount at send
		// time, so lastLikeTotal matches what was sent even if more likes arrive before
		// completion.
		if (likeCount >= 1 && lastLikeTotal != likeCount) {
			HashMap<String, ViewerInfo> viewerInfoHashMap = new HashMap<String, ViewerInfo>();
			for (ViewerInfo viewerInfo : mViewListDataMax) {
				if (viewerInfo.getLikePoint() > 0) {
					viewerInfoHashMap.put(viewerInfo.getUid(), viewerInfo);
				}
			}
			MainActivity.mFbLiveViewerList.child(liveInfo.getKey()).child("viewerList").setValue(viewerInfoHashMap, new Firebase.CompletionListener() {
				// like count at the time the list was sent
				long sentLikeCount;

				Firebase.CompletionListener withLikeCount(long count) {
					sentLikeCount = count;
					return this;
				}

				@Override
				public void onComplete(FirebaseError firebaseError, Firebase firebase) {
					if (firebaseError == null) {
						if (!rankingShown) {
							rankingShown = true;
							mainView.findViewById(R.id.lay_viewer_point).setVisibility(View.VISIBLE);
						}
						lastLikeTotal = sentLikeCount;
						updateLikeCount((int) lastLikeTotal, true);
					}
				}
			}.withLikeCount(likeCount));
		}
	}
}
