/*
 * Shows one of two viewer lists for a live broadcast: the current viewers, taken from the host
 * activity's intent "list" extra, or the accumulated viewers, taken by reference from
 * ChatFragment2.mViewListDataMax; both are sorted newest time first. Tapping a row opens that
 * viewer's profile popup. For a broadcaster on the current list, a long press offers blocking or
 * toggling a chat ban; each choice is confirmed in a dialog, written under the live key in
 * Firebase, and only then applied locally and announced by local broadcast. Two local receivers,
 * registered in onCreateView and removed in onDestroy, redraw or change the list when friends or
 * chat viewers change.
 */
package tv.pandora.plup.ui.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.ViewerListPopupActivity;
import tv.pandora.plup.ui.adapter.ViewerFriendAdapter;

public class ViewerListFragment extends Fragment {

	private View rootView;
	private ListView listView;
	private View emptyLayout;
	private ViewerFriendAdapter adapter;
	private boolean isBroadcaster;
	private String liveKey;

	/**
	 * Replaced in onActivityCreated; for TYPE_ACCRUE it becomes the very list object held by
	 * ChatFragment2.mViewListDataMax, so sorting, adding or removing here changes that shared list
	 * too.
	 */
	private ArrayList<ViewerInfo> viewerList = new ArrayList<ViewerInfo>();

	public static final int TYPE_CURRENT = 0;
	public static final int TYPE_ACCRUE = 1;
	/**
	 * Read from the arguments in onCreateView; a value other than the two constants leaves
	 * viewerList as this initial empty list.
	 */
	private int type = TYPE_CURRENT;

	/**
	 * Only the list type goes into the arguments; the rows themselves come from the host intent or
	 * the shared list in onActivityCreated.
	 */
	public static ViewerListFragment newInstance(int type) {
        ViewerListFragment fragmentFirst = new ViewerListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
	}
	
	/**
	 * Same as newInstance(int), and also puts the given list in the arguments under "list".
	 */
	public static ViewerListFragment newInstance(int type, ArrayList<ViewerInfo> list) {
        ViewerListFragment fragmentFirst = new ViewerListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in rootView and reused on later calls instead of being
		// inflated again.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.profile_list_ui, container,
					false);

		// getArguments() is null unless the fragment was built through newInstance or given
		// arguments, and this line would then throw.
		type = getArguments().getInt("type", TYPE_CURRENT);
		// The broadcaster flag and liveKey come from the host activity's intent, so every fragment
		// in that activity shares them; liveKey is the Firebase child under which block and
		// chat-off entries are written.
		isBroadcaster = getActivity().getIntent().getBooleanExtra("isBroadCaster", false);
		liveKey = getActivity().getIntent().getStringExtra("liveKey");
		
		// Viewers who are not the broadcaster get the empty layout without the tv_empty_friend
		// text.
		if(!isBroadcaster){
			rootView.findViewById(R.id.tv_empty_friend).setVisibility(View.GONE);
		}
		
		listView = (ListView) rootView.findViewById(R.id.list);
		emptyLayout = rootView.findViewById(R.id.layout_empty);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// The list can shrink through removeViewerList, so a click on a position past
					// its end is ignored rather than throwing.
					if(!(viewerList.size() > position)) {
						return;
					}
					ViewerInfo mViewerInfo = viewerList.get(position);
					Intent intent = new Intent(getActivity(), ProfilePopupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("uid", mViewerInfo.getUid());
					// The name shown in the row goes in an extra, while the row image is handed
					// over through the static MainActivity.mSelectImgDrawable because a Drawable
					// cannot be put in an intent extra.
					if(view != null){
						ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
						TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
						if(tv_name != null){
							intent.putExtra("displayName", tv_name.getText().toString());
						}
						if(iv_img != null){
							MainActivity.mSelectImgDrawable = iv_img.getDrawable();
						}
					}
					getActivity().startActivity(intent);
					// Passing 0 for both animations turns off the activity switch animation.
					getActivity().overridePendingTransition(0, 0);
					
					((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:profile", "viewerListPopupView");
				} catch (Exception e) {
					ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(),e);
				}
			}
		});

		// The moderation menu is only attached for the broadcaster on the current-viewers list.
		if (type == TYPE_CURRENT && isBroadcaster) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The adapter was built on viewerList, so its item at this position is the
						// same object the click handler reads.
						final ViewerInfo info = (ViewerInfo) adapter.getItem(position);
						
												String block = getString(R.string.chatting_block);
						String chattOff = getString(R.string.chatting_off);
						// When the viewer is already chat-banned the second entry is labelled chat
						// on, so one entry toggles the ban; chatOffConfirmDialog reads the same
						// flag again.
						if (isChattingOffUser(info.getUid())) {
							chattOff = getString(R.string.chatting_on);
						}

						String[] items = { block, chattOff };

						final String[] broadCastReqArray = getResources().getStringArray(R.array.broadcast_request_array);
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// which is the index into items: 0 is block, 1 is the chat ban
								// toggle.
								switch (which) {
								case 0:
									try {
										// 차단하기팝업
										blockConfirmDialog(info.getUid(), info.getName(), info.getImgPath());
									} catch (Exception e) {
										ErrorLogger.INSTANCE.error(this.getClass().getSimpleName(),e);
									}
									break;
								case 1:
									// 채팅차단하기팝업
									chatOffConfirmDialog(info.getUid(), info.getName(), info.getImgPath());
									break;
								case 2:
									break;
								}
								dialog.dismiss();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								dialogInterface.dismiss();
							}
						}).create();

						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();

					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(ViewerListFragment.class.getSimpleName(),e);
					}

					// Returning true consumes the long press, so the list does not also fire a
					// normal item click.
					return true;
				}
			});
		}

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The host's intercept flag is set to true on touch down and on moves, and to
				// false only while the list sits at its very top (first row visible with top 0, or
				// no rows at all).
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (getActivity() instanceof ViewerListPopupActivity) {
						((ViewerListPopupActivity) getActivity()).setInterceptTouchEvent(true);
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if ((listView.getFirstVisiblePosition() == 0) && ((listView.getChildAt(0) == null) || (listView.getChildAt(0).getTop() == 0))) {
						if (getActivity() instanceof ViewerListPopupActivity) {
							((ViewerListPopupActivity) getActivity()).setInterceptTouchEvent(false);
						}
					} else {
						if (getActivity() instanceof ViewerListPopupActivity) {
							((ViewerListPopupActivity) getActivity()).setInterceptTouchEvent(true);
						}
					}
				}

				// Returning false leaves the event to the ListView, so scrolling and clicks still
				// work.
				return false;
			}
		});

		// Paired with the unregister calls in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendUpdateReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatUpdateReceiver, new IntentFilter("tv.pandora.plup.ACTION_CHAT_UPDATE_USER"));

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (type == TYPE_CURRENT) {
			// The intent's list is used as is and sorted in place, newest time first.
			viewerList = getActivity().getIntent().getParcelableArrayListExtra("list");
			Collections.sort(viewerList, timeComparator);
		} else if (type == TYPE_ACCRUE){
			// Sorting here also reorders ChatFragment2.mViewListDataMax, since both names refer to
			// one list.
			viewerList = ChatFragment2.mViewListDataMax;
			Collections.sort(viewerList, timeComparator);
		} 
		// The adapter holds the same list, so later changes to viewerList only need
		// notifyDataSetChanged.
		adapter = new ViewerFriendAdapter(getActivity(), R.layout.viewer_row, viewerList);
		listView.setAdapter(adapter);

		// The empty layout is only made visible here and in removeViewerList; chatUpdateReceiver
		// hides it again when a viewer is added.
		if (viewerList == null || viewerList.isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores the signed-in user's own uid. On OK it writes the image path and display name to
	 * liveKey/blockUser/uid in Firebase; only after the write succeeds is the viewer removed
	 * locally and ACTION_BLOCK_USER broadcast with the uid. The analytics event is sent at once,
	 * before the write completes.
	 */
	public void blockConfirmDialog(final String uid, final String displayName, final String imgPath) {

		if (CommonUtils.getAuthUid(getActivity()).equals(uid)) {
			// 자기자신은 차단불가
			return;
		}

		ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
		builder.setTitle(R.string.dialog_info);
		builder.setMessage(String.format(getString(R.string.chat_block_confirm_desc), displayName));
		
		builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
					// The application context is captured now because the completion callback runs
					// later, when the activity may no longer be attached.
					final Context appContext = getActivity().getApplicationContext();
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("imgPath", imgPath);
					data.put("displayName", displayName);
					
					MainActivity.mFirebaseRef.child(liveKey).child("blockUser").child(uid).setValue(data, new Firebase.CompletionListener() {

						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if (firebaseError == null) {
								//로컬에서 viewerList에서 제거해준다.
								removeViewerList(uid);
								
								Intent intent = new Intent("tv.pandora.plup.ACTION_BLOCK_USER");
								intent.putExtra("uid", uid);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
								
							}
						}
					});
					
					((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:block", "viewerListPopupView");
				}
		});
		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Ignores the signed-in user's own uid. The ban state is read before the dialog opens, so the
	 * message and the action on OK match the state shown. On OK the entry at
	 * liveKey/chattingOffUser/uid is removed or set; after success the viewer's local flag is
	 * updated, ACTION_CHAT_OFF_USER_UPDATE is broadcast with uid and new state, and the rows are
	 * redrawn.
	 */
	public void chatOffConfirmDialog(final String uid, final String displayName, final String imgPath) {

		if (CommonUtils.getAuthUid(getActivity()).equals(uid)) {
			// 자기자신은 차단불가
			return;
		}

		// 메세지 창을 구분한다.
		final boolean chattOff = isChattingOffUser(uid);
		String msg = null;
		if (chattOff) {
			// 채팅 차단을 취소
			msg = String.format(getString(R.string.chat_off_cancel_confirm_desc), displayName);
		} else {
			msg = String.format(getString(R.string.chat_off_confirm_desc), displayName);
		}

		ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
		builder.setTitle(R.string.dialog_info);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:chattingUserOff", "viewerListPopupView");
				final Context appContext = getActivity().getApplicationContext();
				
				/*
				 * 차단이 설정된 경우에는 취소한다.
				 * */
				if (chattOff) {
					// 채팅 차단에서 해제한다.
					MainActivity.mFirebaseRef.child(liveKey).child("chattingOffUser").child(uid).removeValue(new Firebase.CompletionListener() {

						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if (firebaseError == null) {

								// The local flag changes only after Firebase confirms, so a failed
								// write leaves the row and the menu label unchanged.
								setChattingOffUser(uid, false);

								Intent intent = new Intent("tv.pandora.plup.ACTION_CHAT_OFF_USER_UPDATE");
								intent.putExtra("uid", uid);
								intent.putExtra("chattingOff", false);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

								adapter.notifyDataSetChanged();

							}
						}
					});
				} else {
					// 채팅 차단정보를 등록한다.
					HashMap<String, Object> data = new HashMap<String, Object>();
					if (MainActivity.mUserInfo.isAdmin()) {
						data.put(uid, "admin");
					} else {
						data.put(uid, "mj");
					}
					MainActivity.mFirebaseRef.child(liveKey).child("chattingOffUser").child(uid).setValue("mj", new Firebase.CompletionListener() {

						@Override
						public void onComplete(FirebaseError firebaseError, Firebase firebase) {
							if (firebaseError == null) {

								setChattingOffUser(uid, true);

								// 브로드캐스트 전송
								Intent intent = new Intent("tv.pandora.plup.ACTION_CHAT_OFF_USER_UPDATE");
								intent.putExtra("uid", uid);
								intent.putExtra("chattingOff", true);
								LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

								adapter.notifyDataSetChanged();

							}
						}
					});
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * 채팅 차단 설정여부를 파악
	 */
	private boolean isChattingOffUser(String uid) {
		// Linear search by uid; the first match decides, and a uid not in the list counts as not
		// banned.
		for (ViewerInfo info : viewerList) {
			if (info.getUid().equals(uid)) {
				return info.isChattingOff();
			}
		}
		return false;
	}

	/**
	 * 채팅 차단 설정적용
	 */
	private void setChattingOffUser(String uid, boolean chattingOff) {
		// Stores the flag as 1 or 0 on the first viewer with this uid; nothing happens if the uid
		// is absent.
		for (ViewerInfo info : viewerList) {
			if (info.getUid().equals(uid)) {
				info.setChattingOff(chattingOff ? 1 : 0);
				break;
			}
		}
	}
	

	/**
	 * viewerList에서 uid를 만족하는 아이템을 제거해준다.
	 * 
	 * @param key
	 */
	public void removeViewerList(String key) {
		// Null or empty keys are ignored, so nothing is removed or redrawn.
		if (TextUtils.isEmpty(key)) {
			return;
		}
		try {
			// break directly after remove stops the for-each before its iterator advances over the
			// changed list, which would otherwise throw ConcurrentModificationException.
			for (ViewerInfo info : viewerList) {
				if (key.equals(info.getUid())) {
					viewerList.remove(info);
					break;
				}
			}
	
			adapter.notifyDataSetChanged();
			
			// Only the broadcaster sees the empty layout reappear when the last viewer is removed.
			if(isBroadcaster && viewerList.size() <= 0){
				emptyLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ErrorLogger.INSTANCE.error(ViewerListFragment.class.getSimpleName(),e);
		}
	}
	
	public void refreshListAdapter() {
		// adapter stays null until onActivityCreated, so calls that arrive earlier, e.g. from a
		// broadcast, are ignored.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendUpdateReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatUpdateReceiver);
	}

	/**
	 * 친구추가
	 * */
	private BroadcastReceiver friendUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws; the list contents are not changed here.
			refreshListAdapter();
		}
	};
	
	/**
	 * Handles two message kinds by the "type" extra. Type 0 carries a ViewerInfo in "item" and a
	 * "current" flag: the current list appends the item when current is true, while the
	 * accumulated list only redraws when current is false. Type 1 removes the uid in "key", on the
	 * current list only. Any other type is ignored.
	 */
	private BroadcastReceiver chatUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This local type shadows the field, which is why the field is read as
			// ViewerListFragment.this.type.
			int type = intent.getIntExtra("type", -1);
			if(type == 0) {
				boolean isCurrent = intent.getBooleanExtra("current", false);
				ViewerInfo item = intent.getParcelableExtra("item");
				if(ViewerListFragment.this.type == TYPE_CURRENT) {
					if(isCurrent && item != null) {
						// Appended at the end without re-sorting, so a new viewer sits last rather
						// than in time order.
						viewerList.add(item);
						adapter.notifyDataSetChanged();
						
						emptyLayout.setVisibility(View.GONE);
					}
				} else {
					if(!isCurrent && item != null) {
						adapter.notifyDataSetChanged();
						
						emptyLayout.setVisibility(View.GONE);
					}
				}
			} else if(type == 1) {
				String key = intent.getStringExtra("key");
				if(ViewerListFragment.this.type == TYPE_CURRENT) {
					removeViewerList(key);
				}
			}
		}
	};
	/**
	 * Orders by getTime() descending, e.g. times 100, 300, 200 sort to 300, 200, 100; equal times
	 * return 0, and since Collections.sort is stable those keep their order.
	 */
	private Comparator<ViewerInfo> timeComparator = new Comparator<ViewerInfo>() {

		@Override
		public int compare(ViewerInfo item1, ViewerInfo item2) {
			int compare = -1;
			if(item1.getTime() > item2.getTime()) {
				compare = -1;
			} else if(item1.getTime() == item2.getTime()) {
				compare = 0;
			} else compare = 1;
			
			return compare;
		}
	};
}
