/*
 * Shows chat as rows in a container that fade out after a while, in one of three modes chosen by
 * constructor: live from a Firebase query, live while also recording each message as a text line
 * to a local file, or replay of a recorded file against a video's play position. In live modes
 * startFirebase loads the viewer list once, then feeds new children through a listener into
 * addChatView, the fragment's viewer list and enqueueChat, whose queue a background ChatWriterTask
 * drains into the file. In replay mode a VodReaderTask thread downloads and unpacks the file,
 * reads lines into chatBuffer ahead of nowPlayTime, and posts due messages to the UI thread one at
 * a time, with vodReady as a handshake. The player drives replay through setNowPlayTime and the
 * seek-bar setters, and cleanup detaches the listeners and clears the worker flags. Every path
 * casts the fragment to ChatFragment.
 */
package tv.pandora.plup.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.BitmapLruCache;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ImageLoadTask;
import tv.pandora.plup.common.LeftRoundedImageView;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.chat.ChatFragment;

/**
 * Callbacks throughout cast the fragment to ChatFragment, so the fragment given to any constructor
 * must be one.
 */
public class ChatView<T> {
	private Fragment fragment;
	private Class<T> modelClass;
	private int layoutRes;
	private Context context;
	private LayoutInflater inflater;
	private Query dbQuery;
	/**
	 * Chooses 18sp text over 12sp for every row, and is the only case in which a long press opens
	 * the block dialog.
	 */
	private boolean isBroadcaster = false;
	private int viewerCount = 0;
	/**
	 * Wall-clock point, taken at construction, from which messages count as new; older viewer
	 * entries are passed to the viewer list with false.
	 */
	private long serverTimestamp = 0l;
	private DisplayImageOptions displayOptions;
	private Random random;
	private ViewGroup chatContainer;
	private ChildEventListener chatListener;
	private ChildEventListener removalListener;
	private ScrollView scrollView;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds this
	 * object; the reader thread uses it to reach the UI.
	 */
	private Handler handler = new Handler();
	
	private boolean writeEnabled;
	/**
	 * Milliseconds a row stays fully visible before its fade starts; also added to a row's tag
	 * time to find where its fade stands.
	 */
	private final int chatDisplayDuration = 15000;
	/**
	 * Kept as a float so the remaining-fade division gives a fractional alpha instead of integer 0
	 * or 1.
	 */
	private final float fadeDuration = 2000.0f;
	/**
	 * Rows beyond this count get a quick 500 ms fade-out, and join rows are skipped once the
	 * fragment reports twice this many viewers.
	 */
	private final int maxVisibleChats = 5;
	private String chatFilePath;
	private ChatWriterTask writerTask;
	private Thread writerThread;
	private boolean running = false;
	/**
	 * Unbounded queue shared between enqueueChat, which puts lines from the UI thread, and
	 * ChatWriterTask, which takes them on its own thread.
	 */
	private BlockingQueue<String> writeQueue = new LinkedBlockingDeque<String>();
	
	private long vodStartTime;
	/**
	 * Scales a recorded wall-clock offset onto the player's timeline; set only by the replay
	 * constructor and used in parseChatLine.
	 */
	private double playbackRatio;
	private VodReaderTask readerTask;
	private Thread readerThread;
	private boolean readerRunning;
	private boolean isVod;
	
	/**
	 * Handshake between the reader thread and the UI thread: the reader sets it false before
	 * posting UI work and waits, and the posted runnable sets it true when done.
	 */
	private boolean vodReady;
	/**
	 * Set by the seek-bar setter and cleared by the reader once it has repositioned; seekTime is
	 * the target on the scaled timeline.
	 */
	private boolean seekTimeChanged = false;
	private long seekTime = -1l;
	/**
	 * Play time before a seek, or -1 when none; the reader uses it to tell forward from backward
	 * seeks and to hold back messages older than it.
	 */
	private long lastPlayTime = -1l;
	private long nowPlayTime;
	
	/**
	 * Replay buffer, created by the reader thread only after the download succeeds; additions and
	 * removeBuffered synchronize on it, while the reader's own reads and removals do not.
	 */
	private ArrayList<ChatInfo> chatBuffer;
	
	/**
	 * Maps a child's index to its top before a new row is added, so the pre-draw pass can slide
	 * each child from old to new position.
	 */
	private HashMap<Integer, Integer> topPositions = new HashMap<Integer, Integer>();
	
	/**
	 * @param mRef      The Firebase query of the chat messages
	 * @param mLayout   This is the layout used to represent a single chat item.
	 */
	public ChatView(Query mRef, Class<T> mModelClass, int mLayout, Fragment fragment, ViewGroup chatview, ScrollView scrollView) {
	    // Live-only mode: writeEnabled stays false, so enqueueChat records nothing and no worker
	    // thread is started.
	    this.dbQuery = mRef;
	    this.modelClass = mModelClass;
	    this.layoutRes = mLayout;
	    this.fragment = fragment;
	    this.context = fragment.getActivity();
	    this.inflater = fragment.getActivity().getLayoutInflater();
		this.serverTimestamp = CommonUtils.getServerTimestamp();
		// Caching in memory and on disk with RGB_565 halves per-pixel memory against ARGB_8888;
		// these options are used only for item images in type -2 rows.
		this.displayOptions = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(500, true, true, false))
	        .build();
		this.random = new Random();
		this.chatContainer = chatview;
		this.scrollView = scrollView;
		
		// Called last because listener callbacks may use chatContainer, serverTimestamp and the
		// other fields set above.
		this.startFirebase();
	}
	
	/**
	 * Recording mode: same as the live constructor, plus every message passed to enqueueChat is
	 * appended as a line to chat_vod_path by a writer thread.
	 */
	public ChatView(Query mRef, Class<T> mModelClass, int mLayout, Fragment fragment, ViewGroup chatview, ScrollView scrollView, String chat_vod_path) {
		this.dbQuery = mRef;
	    this.modelClass = mModelClass;
	    this.layoutRes = mLayout;
	    this.fragment = fragment;
	    this.context = fragment.getActivity();
	    this.inflater = fragment.getActivity().getLayoutInflater();
		this.serverTimestamp = CommonUtils.getServerTimestamp();
		this.displayOptions = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(500, true, true, false))
	        .build();
		this.random = new Random();
		this.chatContainer = chatview;
		this.scrollView = scrollView;
		
		this.writeEnabled = true;
		this.chatFilePath = chat_vod_path;
		
		this.writerTask = new ChatWriterTask();
		this.writerThread = new Thread(writerTask);
		// Set before start so the writer loop does not see false on its first check and exit at
		// once.
		this.running = true;
		this.writerThread.start();
		
		this.startFirebase();
	}
	
	/**
	 * Replay mode: chat_vod_path is a URL of the recorded file; startFirebase is not called, so no
	 * live listeners are attached, and writeEnabled stays false.
	 */
	public ChatView(Query mRef, Class<T> mModelClass, int mLayout, Fragment fragment, ViewGroup chatview,
			ScrollView scrollView, String chat_vod_path, boolean isVod, long startTime, long endTime, double duration) {
		this.dbQuery = mRef;
	    this.modelClass = mModelClass;
	    this.layoutRes = mLayout;
	    this.fragment = fragment;
	    this.context = fragment.getActivity();
	    this.inflater = fragment.getActivity().getLayoutInflater();
		this.serverTimestamp = CommonUtils.getServerTimestamp();
		this.displayOptions = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(500, true, true, false))
	        .build();
		this.random = new Random();
		this.chatContainer = chatview;
		this.scrollView = scrollView;
		
		this.chatFilePath = chat_vod_path;
		this.vodStartTime = startTime;
		this.setNowPlayTime(0l);
		// Example: startTime 1000000, endTime 1120000 and duration 60.0 give 60.0 / 120.0 = 0.5,
		// so a line recorded at 1060000 lands at (60000 * 0.5) = 30000 on the play timeline.
		this.playbackRatio = duration / ((((double)endTime)-startTime) / 1000.0);
		// Starts true so the reader's first due message is not held waiting for a UI post that
		// never happened.
		this.vodReady = true;
		
		this.readerTask = new VodReaderTask();
		this.readerThread = new Thread(readerTask);
		// Set before start so the read loop runs on its first check.
		this.readerRunning = true;
		this.readerThread.start();
		
		this.isVod = isVod;
	}
	
	public void setIsBroadCaster(boolean isbroadcaster) {
		this.isBroadcaster = isbroadcaster;
	}
	
	public int getViewerCount() {
		return this.viewerCount;
	}
	
	/**
	 * Current play position on the scaled timeline; the reader buffers lines until it is one
	 * second ahead of this and shows buffered messages stamped at or before it.
	 */
	public void setNowPlayTime(long time) {
		this.nowPlayTime = time;
	}
	
	/**
	 * Attaches four queries: two one-shot reads that fill the fragment's viewer list and two child
	 * listeners, one for additions since serverTimestamp and one for removals.
	 */
	public void startFirebase() {
		// One-shot read of entries whose type is the number -1 (join records); each goes to the
		// viewer list marked true only if it joined at or after serverTimestamp.
		dbQuery.orderByChild("type").equalTo(-1d).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// A failure on one entry is caught inside the loop so the remaining entries still
				// load; anything failing before the loop is swallowed by the outer catch.
				try {
					JSONObject jsonData = (JSONObject) CommonUtils.toJSON((HashMap)dataSnapshot.getValue());
					Iterator<String> iter = jsonData.keys();
					if(iter != null)
					{
						while (iter.hasNext()) {
						    try
					    	{
						        String key = iter.next();
						        JSONObject obj = jsonData.getJSONObject(key);
						        
						        ChatInfo chat = new ChatInfo();
								chat.setAuthor(obj.optString("author"));
								chat.setImgPath(obj.optString("imgPath"));
								chat.setTimeStamp(obj.optLong("timeStamp"));
								chat.setType(obj.optInt("type"));
								chat.setUid(obj.optString("uid"));
								
								((ChatFragment)fragment).addViewerList(chat.getUid(), 
										chat, (chat.getTimeStamp() < serverTimestamp) ? false : true);
				            }
					    	catch (Exception e)
					    	{}
						}
					}
				}
				catch (Exception e) {}
			}

			@Override
			public void onCancelled(FirebaseError arg0) {
				
			}
		});
		
		// Same read again with the type as the string "-1", because Firebase equalTo matches a
		// number and a string separately, so both kinds of stored entries are found.
		dbQuery.orderByChild("type").equalTo(String.valueOf(-1)).
		addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {
					JSONObject jsonData = (JSONObject) CommonUtils.toJSON((HashMap)dataSnapshot.getValue());
					Iterator<String> iter = jsonData.keys();
					if(iter != null)
					{
						while (iter.hasNext()) {
						    try
					    	{
						        String key = iter.next();
						        JSONObject obj = jsonData.getJSONObject(key);
						        
						        ChatInfo chat = new ChatInfo();
								chat.setAuthor(obj.optString("author"));
								chat.setImgPath(obj.optString("imgPath"));
								chat.setTimeStamp(obj.optLong("timeStamp"));
								chat.setType(obj.optInt("type"));
								chat.setUid(obj.optString("uid"));
								
								((ChatFragment)fragment).addViewerList(chat.getUid(), 
										chat, (chat.getTimeStamp() < serverTimestamp) ? false : true);
				            }
					    	catch (Exception e)
					    	{}
						}
					}
				}
				catch (Exception e) {}
			}

			@Override
			public void onCancelled(FirebaseError arg0) {
				
			}
			
		});
		
		// startAt limits the listener to children stamped at or after serverTimestamp, so messages
		// from before this view existed are not replayed.
		chatListener = dbQuery.orderByChild("timeStamp").startAt(serverTimestamp)
				.addChildEventListener(new ChildEventListener() {
					@Override
					public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
						ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
						if (chat != null) {
							// Types 1 and above start the star animation without a chat row; all
							// shown messages are also handed to enqueueChat for recording.
							if (chat.getType() >= 1) {
								if (chat.getTimeStamp() >= serverTimestamp) {
									((ChatFragment)fragment).startStarDownAnimation(chat);
									enqueueChat(chat);
								}
							} else if (chat.getType() == -1) {
								((ChatFragment)fragment).addViewerList(dataSnapshot.getKey(), 
										chat, (chat.getTimeStamp() < serverTimestamp) ? false : true);
								enqueueChat(chat);
							} else if (chat.getTimeStamp() >= serverTimestamp) { //message types

								addChatView(chat);
								enqueueChat(chat);
							}
						}
					}

					@Override
					public void onChildChanged(DataSnapshot dataSnapshot, String s) {
						
					}

					@Override
					public void onChildRemoved(DataSnapshot dataSnapshot) {
						
					}

					@Override
					public void onChildMoved(DataSnapshot dataSnapshot, String s) {
						
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
						
					}
		});
		
		// No startAt here, so removal of any child, including join records older than
		// serverTimestamp, reaches onChildRemoved.
		removalListener = dbQuery.orderByChild("timeStamp")
				.addChildEventListener(new ChildEventListener() {
					@Override
					public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
					}

					@Override
					public void onChildChanged(DataSnapshot dataSnapshot, String s) {

					}

					@Override
					public void onChildRemoved(DataSnapshot dataSnapshot) {
						ChatInfo chat = DataSnapshotParser.parseChatInfo(dataSnapshot);
						if (chat != null) {
							// A removed join record means that viewer left, so its key is dropped
							// from the fragment's viewer list.
							if (chat.getType() == -1) { //if this message is user out
								((ChatFragment)fragment).removeViewerList(dataSnapshot.getKey());
							}
						}
					}

					@Override
					public void onChildMoved(DataSnapshot dataSnapshot, String s) {
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
					}
				});
	}
	
	/**
	 * Threads are neither interrupted nor joined; each only stops when its loop next checks its
	 * flag.
	 */
	public void cleanup() {
		if (dbQuery != null && chatListener != null)
			dbQuery.removeEventListener(chatListener);
		if (dbQuery != null && removalListener != null)
			dbQuery.removeEventListener(removalListener);
		
		running = false;
		if (writerThread != null) {
			writerThread = null;
		}
		if (writerTask != null) {
			writerTask = null;
		}
		
		readerRunning = false;
		if (readerThread != null) {
			readerThread = null;
		}
		if (readerTask != null) {
			readerTask = null;
		}
	}
	
	/**
	 * Enables queueing and sets the path only; it starts no writer thread.
	 */
	public void setWriteChatVod(String chat_vod_path) {
		this.writeEnabled = true;
		this.chatFilePath = chat_vod_path;
	}
	
	/**
	 * Replaces each row's fade with a 100 ms animation at alpha 0 whose end removes the row, so
	 * rows vanish almost at once; views are removed in the callback, not in this loop, so indices
	 * stay valid while iterating.
	 */
	public void clearAllChatView() {
		if (chatContainer != null) {
			for (int i = 0; i < chatContainer.getChildCount(); i++) {
				final View v = chatContainer.getChildAt(i);
				
				Animation animation = v.getAnimation();
				
				if (animation != null) {
					// The tag holds the time the row was added, or -1 once it is scheduled for
					// removal; parsing toString handles both the Long and Integer forms, and rows
					// tagged -1 are skipped so they are not scheduled twice.
					long starttime = Long.parseLong(v.getTag().toString());
					
					if (starttime != -1) {
						starttime += chatDisplayDuration;
						long now = System.currentTimeMillis();
						
						animation.reset();
						animation.setAnimationListener(null);
						animation.cancel();
						
						float startAlpha = 0.0f;
						
						if (now - starttime > 0) {
							startAlpha = (fadeDuration - (now - starttime))/fadeDuration;
						}
						AlphaAnimation ani = new AlphaAnimation(0.0f, 0.0f);
						ani.setDuration(100);
						ani.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								chatContainer.removeView(v);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						
						v.setAnimation(ani);
						v.setTag(-1);
						
						ani.start();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the row was added and also when a join row is skipped for a crowded room;
	 * returns false only when no author name can be found, which the replay path uses to retry
	 * later.
	 */
	public boolean addChatView(final ChatInfo chat) {
		boolean isViewAdded = false;
		
		if (chat.getType() == -1 && ((ChatFragment)fragment).getViewerCount() >= maxVisibleChats*2) {
			return true;
		}
		
		// Example: with 7 children the loop fades out indices 0 and 1, the oldest, leaving 5 plus
		// the row added below.
		if (chatContainer.getChildCount() > maxVisibleChats) { //최대  max chats 이상일때
			for (int i = 0; i < chatContainer.getChildCount()-maxVisibleChats; i++) {
				final View v = chatContainer.getChildAt(i);
				
				//다른 애니메이션이 있을 경우
				Animation animation = v.getAnimation();
				
				if (animation != null) {
					long starttime = Long.parseLong(v.getTag().toString());
					
					if (starttime != -1) {
						starttime += chatDisplayDuration;
						long now = System.currentTimeMillis();
					
						animation.reset();
						animation.setAnimationListener(null);
						animation.cancel();
						
						float startAlpha = 1.0f;
						
						// Example: a row added at time T fades from T+15000; at now T+16000 it is
						// 1000 ms into a 2000 ms fade, so startAlpha = (2000 - 1000) / 2000 = 0.5
						// and the quick fade continues from half opacity instead of jumping.
						if (now - starttime > 0) {
							startAlpha = (fadeDuration - (now - starttime))/fadeDuration;
						}
						AlphaAnimation ani = new AlphaAnimation(startAlpha, 0.0f);
						ani.setDuration(500);
						ani.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								chatContainer.removeView(v);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {}
						});
						
						v.setAnimation(ani);
						v.setTag(-1);
						
						ani.start();
					}
				}
			}
		}
		
		// Inflated with no parent, so layout attributes on the item's root are not applied until
		// addView gives it the container's defaults.
		final View view = inflater.inflate(layoutRes, null, false);
		
		String author = chat.getAuthor();
		// Falls back to the fragment's viewer list by uid; with no name there either, nothing is
		// shown.
		if (TextUtils.isEmpty(author)) {
			author = ((ChatFragment)fragment).getViewerDisplayName(chat.getUid());
			if (TextUtils.isEmpty(author))
				return false;
		}
		
		final LeftRoundedImageView iv_img = (LeftRoundedImageView) view.findViewById(R.id.iv_img);
		if (chat.getType() == -2) {
			iv_img.setVisibility(View.GONE);
		} else {
			iv_img.setImageResource(R.drawable.img_profile_d2);
			
			String uid = chat.getUid();
			if (!TextUtils.isEmpty(uid)) {
				String imgpath = ((ChatFragment)fragment).getViewerImagePath(uid);
				
				if (!TextUtils.isEmpty(imgpath)) {
					// Paths containing a scheme are treated as URLs and loaded by uid through
					// ProfileViewBinder; other paths go through the bitmap cache under a derived
					// key.
					if (imgpath.contains("://")) {
						new ProfileViewBinder(context, iv_img, null).executeOnExecutor(uid);
					} else {
						try {
							String mResultImageDataHash = "";
							try	{
								if (imgpath.length() >= 10) {
									// For paths of ten or more characters the second substring's
									// start, (length/3)*2, is at least 6 and past its end index 5,
									// which throws; the catch then sets the key to the whole path,
									// as for shorter paths. Example: length 12 gives starts 4 and
									// 8.
									mResultImageDataHash += imgpath.substring(imgpath.length()/3, 5);
									mResultImageDataHash += imgpath.substring((imgpath.length()/3) * 2, 5);
								} else {
									mResultImageDataHash = imgpath;
								}
							}
							catch (Exception e)
							{
								mResultImageDataHash = imgpath;
							}
							// A cache hit shows at once; a miss hands both path and key to
							// ImageLoadTask.
							Bitmap bitmap = BitmapLruCache.getInstance().get(mResultImageDataHash);
							if (bitmap != null) {
								iv_img.setImageBitmap(bitmap);
							} else {
							
								new ImageLoadTask(iv_img).execute(imgpath, mResultImageDataHash);
							}
						}
							catch (Exception e)
						{}
					}
				}
			}
		}
		final TextView tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
		TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
		LinearLayout layout_content = (LinearLayout)view.findViewById(R.id.layout_content);

		String str = "";
		// Join rows show a formatted notice with no nickname, on their own background.
		if (chat.getType() == -1) { //if this message is user in
			str = String.format(context.getString(R.string.chatlist_user_in), author);
			tv_message.setText(str);
			tv_message.setTextColor(Color.WHITE);
			layout_content.setBackgroundResource(R.drawable.chat_row_bg3);
			tv_nickname.setVisibility(View.GONE);
			if (isBroadcaster)
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			else
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			
		} else if (chat.getType() == -2) {
			tv_message.setText(chat.getMessage());
			iv_img.setVisibility(View.GONE);
			tv_nickname.setVisibility(View.GONE);
			
			if (isBroadcaster)
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			else
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			
			ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
			if (!TextUtils.isEmpty(chat.getItemImgPath())) {
				ImageLoader.getInstance().displayImage(chat.getItemImgPath(), iv_image, displayOptions);
				iv_image.setVisibility(View.VISIBLE);	
			} else {
				// Without an item image the row switches to a plain background with white text.
				iv_image.setVisibility(View.GONE);
				layout_content.setBackgroundResource(R.drawable.chat_row_bg4);
				tv_message.setTextColor(Color.WHITE);
			}
		} else {
			String nickNameColor = chat.getNicknameColor();
			
			// Missing colors default to DB2064 for the signed-in user's own messages and 000000
			// for others, and are stored back on the chat; the value is parsed as a six-digit hex
			// color after "#".
			if (TextUtils.isEmpty(nickNameColor) ) {
				if (CommonUtils.getAuthUid(context).equals(chat.getUid())) { //my message
					chat.setNicknameColor("DB2064");
				} else {
					chat.setNicknameColor("000000");
				}
				nickNameColor = chat.getNicknameColor();
			}
			str = chat.getMessage();
			
			tv_message.setText(str);
			if (isBroadcaster)
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			else
				tv_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv_nickname.setVisibility(View.VISIBLE);
			tv_nickname.setTextColor(Color.parseColor("#" + nickNameColor));
			tv_nickname.setText(author);
		}

		iv_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the profile popup for the row's uid and shown name; the avatar drawable is
				// handed over through the static MainActivity.mSelectImgDrawable.
				Intent i = new Intent(context, ProfilePopupActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("uid", chat.getUid());
				i.putExtra("displayName", tv_nickname.getText().toString());
				MainActivity.mSelectImgDrawable = iv_img.getDrawable();
				context.startActivity(i);
				((Activity)context).overridePendingTransition(0, 0);
				((PlupApplication)((Activity)context).getApplication()).generateEvent("event", "click:profile", "chattingMessageView");

			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only the broadcaster gets the block dialog; returning false leaves the long
				// press unconsumed.
				if (isBroadcaster) {
					((ChatFragment)fragment).blockConfirmDialog(chat.getUid(), chat.getAuthor(), chat.getImgPath());
				}
				return false;
			}
		});
		
		// Each row stays at full opacity for chatDisplayDuration, then fades from 1 to 0 over
		// fadeDuration and removes itself when the fade ends.
		AlphaAnimation ani = new AlphaAnimation(1, 0);
		ani.setDuration((long) fadeDuration);
		ani.setStartOffset(chatDisplayDuration);

		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				chatContainer.removeView(view);
			}
		});

		view.setAnimation(ani);
		// The add time in the tag lets the trimming code and clearAllChatView work out how far the
		// fade has gone.
		view.setTag(System.currentTimeMillis());
		ani.start();
		
		// Tops are recorded before addView so the pre-draw pass can compare them with positions
		// after the new layout.
		for (int i = 0; i < chatContainer.getChildCount(); i++) {
			final View child = chatContainer.getChildAt(i);
			topPositions.put(i, child.getTop());
		}
		chatContainer.addView(view);
		isViewAdded = true;

		final ViewTreeObserver observer = chatContainer.getViewTreeObserver();
		// The listener runs once on the next draw after layout; it removes itself first so later
		// frames are not animated again.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@TargetApi(12)
			@Override
			public boolean onPreDraw() {
				// Returning true lets the frame draw even when the observer is no longer usable.
				if (observer == null || !observer.isAlive()) {
					return true;
				}
				observer.removeOnPreDrawListener(this);

				// slide every child from its previous position to its new one
				for (int i = 0; i < chatContainer.getChildCount(); i++) {
					final View child = chatContainer.getChildAt(i);
					int position = i;
					Integer startTop = topPositions.get(position);
					final int top = child.getTop();
					int delta = 0;

					// A child that moved is shifted back by the difference and slides to its new
					// place over 150 ms. Example: startTop 100 and new top 60 give delta 40, so it
					// starts 40 px lower and moves up.
					if (startTop != null) {
						if (startTop != top) {
							delta = startTop - top;

							child.setTranslationY(delta);

							child.animate().setDuration(150).translationY(0);
						}
					} else {
						// A child with no recorded top, the newly added last row, starts one own
						// height lower, since delta works out to childHeight, and slides up.
						int childHeight = child.getHeight();
						childHeight = (i < 0) ? -childHeight : childHeight;
						delta = Integer.valueOf(top + childHeight) - top;

						child.setTranslationY(delta);

						child.animate().setDuration(150).translationY(0);
					}
				}

				// Cleared so the next addition starts from a fresh set of positions.
				topPositions.clear();

				return true;
			}

		});

		// Delayed 100 ms so the new row has been laid out before scrolling to the bottom.
		scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}, 100L);

		return isViewAdded;
	}
	
	/**
	 * Synchronized with the reader thread's additions; removes the first element equal to chat.
	 */
	private void removeBuffered(ChatInfo chat) {
		synchronized (chatBuffer) {
			chatBuffer.remove(chat);
		}
	}
	
	/**
	 * Line format is uid||type||timeStamp, with ||message appended when there is one, e.g.
	 * "u1||0||5000||hi"; parseChatLine keeps only the fourth field, so a message containing || is
	 * read back only up to its first ||.
	 */
	private void enqueueChat(ChatInfo chat) {
		if (this.writeEnabled) {
			String json = chat.getUid() + "||" + chat.getType() + "||" + chat.getTimeStamp();
			if (!TextUtils.isEmpty(chat.getMessage()))
				json += "||" + chat.getMessage();
			
			if (json != null) {
				try {
					// The queue is unbounded, so put does not wait for space.
					this.writeQueue.put(json);
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
	
	/**
	 * Deletes any existing file at start, then appends each taken line; opening and closing the
	 * file per line writes every line out as soon as it is taken.
	 */
	private class ChatWriterTask implements Runnable {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			
			File file = new File(chatFilePath);
			if (file.delete()) {}
			
			while (running) {
				
				String data = null;
				try {
					// take blocks until enqueueChat supplies a line, so the running flag is only
					// checked after a line arrives or the thread is interrupted.
					data = writeQueue.take();
				} catch (InterruptedException e) {
					
				}
					
				if (data != null) {
					try {
						BufferedWriter bw = new BufferedWriter(new FileWriter(chatFilePath, true));
						bw.write(data);
						bw.newLine();
						bw.close();
					} catch (Exception e) {
						
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the recorded file, unpacks it, then loops: handle a pending seek, read ahead one
	 * second past nowPlayTime, and post at most one due message to the UI thread per pass.
	 */
	private class VodReaderTask implements Runnable {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
			
			if (!TextUtils.isEmpty(chatFilePath)) {
				// The local copy is named after the URL's last path segment and saved in the app's
				// external files directory.
				String[] splits = chatFilePath.split("/");
				String filename = splits[splits.length-1];
				String localPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + filename;

				File file = null;
				boolean result = false;
				int retryCount = 0;
				// Up to 5 attempts with 500 ms between failures; each attempt opens the local file
				// anew, overwriting any partial earlier download.
				while(!result && retryCount < 5){
					try {
						URL url = new URL(chatFilePath);
						HttpURLConnection conn =(HttpURLConnection) url.openConnection();

						byte[] tmpByte = new byte[8192];
						InputStream is = conn.getInputStream();
						file = new File(localPath);

						FileOutputStream fos = new FileOutputStream(file);
						int read;
						while((read = is.read(tmpByte)) > 0) {
							fos.write(tmpByte, 0, read);
						}
						is.close();
						fos.close();
						conn.disconnect();
						result = true;
					} catch (MalformedURLException e) {
						Log.e("ERROR1",e.getMessage());   
				    } catch (IOException e) {
						Log.e("ERROR2",e.getMessage());
						e.printStackTrace();
					}
					retryCount ++;
					if (!result) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Gives up silently if nothing was downloaded, leaving chatBuffer null.
				if (file == null || file.length() <= 0)
					return;

				chatBuffer = new ArrayList<ChatInfo>();
				// Only the first file unpacked from the archive is read.
				ArrayList<String> fileList = CommonUtils.ungzipFile(localPath, context.getExternalFilesDir(null).getAbsolutePath());

				if (fileList.size() == 0) {
					return;
				}

				String chat_filePath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + fileList.get(0);

				try {
					FileInputStream fis = new FileInputStream(chat_filePath);
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));

					String str;

					long lastReadTime = 0l;

					while (readerRunning) {
						// A seek first clears visible rows on the UI thread, then waits until no
						// posted UI work is pending before repositioning.
						if (seekTimeChanged) {	
							handler.post(new Runnable() {
								@Override
								public void run() {
									clearAllChatView();
								}
							});

							while (!vodReady) {
								try {
									Thread.sleep(50);
								} catch (Exception e) {}
							}

							boolean flag;

							// lastPlayTime is -1 after any handled seek unless the seek-bar setter
							// set it, so such a seek counts as forward. Example: lastPlayTime
							// 40000 and seekTime 10000 take the rewind branch below.
							if (seekTime > lastPlayTime) {
								
								if (chatBuffer.size() > 0) {
									ChatInfo info = chatBuffer.get(0);
									// Drains buffered messages older than the seek point; the
									// first one at or after it stays at the head to be shown.
									while (info.getTimeStamp() < seekTime) {
										if (info.getType() == -1) {
											final ChatInfo infofinal = info;
											boolean isExistViewer = false;
											try {
												isExistViewer = ((ChatFragment)fragment).isExistViewerList(infofinal.getUid());
											} catch (Exception e) {
												isExistViewer = false;
											}
											if (!isExistViewer) {
												// Each missing viewer is added through the
												// handshake, waiting below until the UI runnable
												// finishes, so each viewer is added before the next
												// buffered line is checked.
												vodReady = false;
												handler.post(new Runnable() {
			
													@Override
													public void run() {
														((ChatFragment)fragment).addViewerListForVOD(infofinal.getUid(), infofinal, false);
														vodReady = true;
													}
												});
											}
										}

										while (!vodReady) {
											try {
												Thread.sleep(50);
											} catch (Exception e) {}
										}

										if (chatBuffer.size() > 0)
											chatBuffer.remove(0);

										if (chatBuffer.size() > 0)
											info = chatBuffer.get(0);
										else
											break;
									}
								}

								// Then reads on from the file, also when nothing was buffered,
								// until the first line at or after the seek point. That line is
								// buffered to be shown, and its time kept in lastReadTime.
								flag = true;
								while (flag) {
									str = bufferReader.readLine();
									if (str == null)
										flag = false;
									else {
										ChatInfo chat = parseChatLine(str);
										if (chat != null) {

											// Lines before the seek point only add missing
											// viewers; these posts are not awaited, so several may
											// queue before any runs.
											if (chat.getTimeStamp() < seekTime) {
												if (chat.getType() == -1) {
													final ChatInfo infofinal = chat;
													boolean isExistViewer = false;
													try {
														isExistViewer = ((ChatFragment)fragment).isExistViewerList(infofinal.getUid());
													} catch (Exception e) {}
													if (!isExistViewer) {

														handler.post(new Runnable() {

															@Override
															public void run() {
																((ChatFragment)fragment).addViewerListForVOD(infofinal.getUid(), infofinal, false);
															}
														});
													}
												}
											} else {
												flag = false;
												synchronized (chatBuffer) {
													chatBuffer.add(chat);
												}
											}

											lastReadTime = chat.getTimeStamp();
										}
									}
								}
							} else {
								// A backward seek reopens the file from the start and clears the
								// buffer, then skips forward to the seek point the same way as
								// above.
								bufferReader.close();
								fis.close();

								fis = new FileInputStream(chat_filePath);
								bufferReader = new BufferedReader(new InputStreamReader(fis));

								lastReadTime = 0l;
								chatBuffer.clear();

								flag = true;

								while (flag) {
									str = bufferReader.readLine();
									if (str == null)
										flag = false;
									else {
										ChatInfo info = parseChatLine(str);
										if (info != null) {

											if (info.getTimeStamp() < seekTime) {
												if (info.getType() == -1) {
													final ChatInfo infofinal = info;
													boolean isExistViewer = false;
													try {
														isExistViewer = ((ChatFragment)fragment).isExistViewerList(infofinal.getUid());
													} catch (Exception e) {
														isExistViewer = false;
													}
													if (!isExistViewer) {

														handler.post(new Runnable() {

															@Override
															public void run() {
																((ChatFragment)fragment).addViewerListForVOD(infofinal.getUid(), infofinal, false);
															}
														});
													}
												}
											} else {
												flag = false;
												synchronized (chatBuffer) {
													chatBuffer.add(info);
												}
											}
											lastReadTime = info.getTimeStamp();
										}
									}
								}
							}
							// lastPlayTime is reset so the hold-back check further down stops
							// skipping older messages.
							seekTimeChanged = false;
							lastPlayTime = -1l;
						}

						// Example: nowPlayTime 30000 keeps reading until a line stamped at 31000
						// or later is buffered; unparsable lines do not advance lastReadTime, and
						// at end of file lastReadTime is forced past the limit so the loop exits,
						// to retry readLine on the next pass.
						while (lastReadTime < nowPlayTime+1000) {
							try {
								str = bufferReader.readLine();
								if (str != null) {
									ChatInfo info = parseChatLine(str);
									if (info != null) {
										synchronized (chatBuffer) {
											chatBuffer.add(info);
										}

										lastReadTime = info.getTimeStamp();
									}
								} else {
									lastReadTime = nowPlayTime+1000;
								}
							} catch (Exception e) {}
						}

						// Only the oldest buffered message is considered, and only once the
						// previous UI post has finished; it is shown when its time is at or before
						// nowPlayTime.
						if (vodReady && chatBuffer.size() > 0) {
							final ChatInfo chat = chatBuffer.get(0);
							if (chat.getTimeStamp() <= nowPlayTime) {
								// Messages older than a seek-bar lastPlayTime are left in the
								// buffer and not shown.
								if (lastPlayTime > -1l && chat.getTimeStamp() < lastPlayTime) {

								} else {
									vodReady = false;
									// Runs on the UI thread; each message handled here is removed
									// from the buffer and handed to enqueueChat, which queues
									// nothing in replay mode because writeEnabled stays false.
									handler.post(new Runnable() {

										@Override
										public void run() {
											if (chat.getType() >= 1) {
												((ChatFragment)fragment).startStarDownAnimation(chat);

												removeBuffered(chat);
												enqueueChat(chat);
											} else if (chat.getType() == -1) {
												((ChatFragment)fragment).addViewerList(chat.getUid(), chat, true);
												removeBuffered(chat);
												enqueueChat(chat);
											} else { //normal message or comment
												if (addChatView(chat)) {
													removeBuffered(chat);
													enqueueChat(chat);
												} else { // not add view
													((ChatFragment)fragment).addViewerList(chat.getUid(), chat, false);
												}
											}
											// Releases the reader thread to consider the next
											// message.
											vodReady = true;
										}
									});
								}
							}
						}
					}
				} catch (Exception e) {}
			}
		}
		
		/**
		 * Returns null for lines with fewer than three fields; if a field fails to parse, returns
		 * the object with only the fields set before the failure. Example: vodStartTime 1000000,
		 * ratio 0.5 and stamp 1004001 give (4001 * 0.5) = 2000.5, truncated to 2000.
		 */
		private ChatInfo parseChatLine(String str) {
			ChatInfo info = null;
			String[] map;
			try {
				map = str.split("\\|\\|");
				
				if (map == null || map.length < 3) {
					return info;
				}

				info = new ChatInfo();
				
				for (int i = 0; i < map.length; i++) {
					if (i == 0) { //uid
						info.setUid(map[i]);
					} else if (i == 1) { //type
						info.setType(Integer.parseInt(map[i]));
					} else if (i == 2) { //timeStamp
						long time = (long) ((Long.parseLong(map[i]) - vodStartTime) * playbackRatio);
						info.setTimeStamp(time);
					} else if (i == 3) { //message
						info.setMessage(map[i]);
					}
				}
			} catch (Exception e) { }
			return info;
		}
	}

	/**
	 * The reader picks this up on its next pass, clears the rows and repositions the file and
	 * buffer at nowTime.
	 */
	public void setNowPlayTimeChangedBySeekBar(long nowTime) {
		this.seekTimeChanged = true;
		this.seekTime = nowTime;
	}
	
	/**
	 * Until the next seek is handled, due messages older than this time are held back; it also
	 * decides whether a seek counts as forward or backward.
	 */
	public void setLastPlayTimeBySeekBar(long time) {
		this.lastPlayTime = time;
	}
}
