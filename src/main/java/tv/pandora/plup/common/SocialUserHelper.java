/*
 * Static helpers for social actions stored in the Firebase realtime database: blocking users,
 * mutual subscriptions, broadcast reports, phone-number contact lists and invite rewards. The
 * block and report methods first show a confirmation dialog and write only from the positive
 * button's click handler, passing the caller's CompletionListener straight to Firebase. The read
 * methods take one snapshot, turn its nested maps into ContactInfo or RewardInfo lists, and hand
 * the result to a callback, with null for missing data, a cancelled read or a failed conversion.
 * Paths under "user", "live" and the subscription nodes are keyed by CommonUtils.getAuthUid, so
 * those calls depend on a signed-in user.
 */
package tv.pandora.plup.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.Firebase.CompletionListener;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.data.ContactInfo;
import tv.pandora.plup.data.JobList;
import tv.pandora.plup.data.RewardInfo;
import tv.pandora.plup.ui.MainActivity;

public class SocialUserHelper {

	
	
	/**
	 * 차단하기
	 * @param context
	 */
	
	public static void addBlockUser(final Context context, final String uid, String displayName, final CompletionListener listener) {
		
		
		// Nothing is written until the positive button is tapped; if the dialog is dismissed,
		// listener is never called.
		ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(context);
		d.setTitle(R.string.dialog_info);
		d.setMessage(String.format(context.getString(R.string.profile_popup_block_user_desc), displayName));
		d.setPositiveButton(R.string.dialog_btn_block_user, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The block entry sits under the current user's own node, keyed by the blocked
				// uid; blockUserCheck reads another user's block_user node to see whether that
				// user has blocked the current one.
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(context)).child("block_user").child(uid);
				
				// 업데이트한다.
				HashMap<String, Object> data = new HashMap<String, Object>();
				// Only the key's presence marks the block, because blockUserCheck looks at keys
				// alone; the timestamp is extra data.
				data.put("timestamp", CommonUtils.getServerTimestamp());
				
				// setValue replaces the whole child, so blocking the same uid twice only refreshes
				// the timestamp.
				firebase.setValue(data, listener);
				
			}
		});
		
		d.show();
		
	}
	
	
	
	/**
	 *  차단취소하기
	 * @param context
	 */
	
	public static void removeBlockUser(final Context context, final String uid, String displayName, final CompletionListener listener) {
		
		
		ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(context);
		d.setTitle(R.string.dialog_info);
		d.setMessage(String.format(context.getString(R.string.profile_popup_block_user_cancel_desc), displayName));
		d.setPositiveButton(R.string.dialog_btn_block_user_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Removes exactly the node that addBlockUser writes, which clears the block for
				// blockUserCheck.
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(context)).child("block_user").child(uid);
				
				// 업데이트한다.
				firebase.removeValue(listener);
				
			}
		});
		
		d.show();
		
	}
	
	
	
	/**
	 * 구독취소하기
	 * @param context
	 * @param uid
	 * @param listener
	 */
	
	public static void removeFriend(Context context, String uid, final CompletionListener listener) {
		// A subscription is stored on both sides, so both nodes are removed as two separate
		// writes.
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
		
		// 자신의 위치에서 friend 지우기
		firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(uid).removeValue(new CompletionListener() {
			
			// The outcome of the first removal is dropped; the caller's listener reports only the
			// second removal under the other user's node.
			@Override
			public void onComplete(FirebaseError arg0, Firebase arg1) {
				
				
			}
		});
		
		// 상대위치에서 subscriber 지우기
		firebase.child(uid).child("subscribers").child(CommonUtils.getAuthUid(context)).removeValue(listener);
		
	}
	
	
	/**
	 * 구독자 지우기
	 * @param context
	 * @param uid
	 * @param listener
	 */
	
	public static void removeSubscriber(Context context, String uid, final CompletionListener listener) {
		// Mirror of removeFriend: clears the other user from this user's subscribers and this user
		// from their mysubscribers.
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
		
		
		// 자신의 위치에서 subscriber 지우기
		firebase.child(CommonUtils.getAuthUid(context)).child("subscribers").child(uid).removeValue(new CompletionListener() {

			@Override
			public void onComplete(FirebaseError arg0, Firebase arg1) {
				
				
			}
		});
		
		// 상대위치에서 friend 지우기
		firebase.child(uid).child("mysubscribers").child(CommonUtils.getAuthUid(context)).removeValue(listener);
		
	}	
	
	/**
	 * 구독하기
	 * @param context
	 * @param uid
	 * @param listener
	 */
	
	public static void addFriend(Context context, String uid, String displayName, String imgPath, final CompletionListener listener) {
		
		// Writes both sides of the subscription: this user's mysubscribers gets the target's name
		// and image, and the target's subscribers gets this user's details.
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
		
		
		// friend에 추가를 한다.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("displayName", displayName);
		data.put("imgPath", imgPath);
		
		firebase.child(CommonUtils.getAuthUid(context)).child("mysubscribers").child(uid).setValue(data, new CompletionListener() {
			
			@Override
			public void onComplete(FirebaseError arg0, Firebase arg1) {
				
				
			}
		});	
		
		// Describes the current user as the target will see them, with a server timestamp as
		// viewingDate.
		HashMap<String, Object> data2 = new HashMap<String, Object>();
		data2.put("viewingDate", CommonUtils.getServerTimestamp());
		data2.put("displayName", CommonUtils.getAuthDiaplayName());
		data2.put("imgPath", CommonUtils.getAuthImgPath());

		
		// 상대 subscriber에 추가를한다.
		firebase.child(uid).child("subscribers").child(CommonUtils.getAuthUid(context)).setValue(data2, listener);
		
	}
	
	
	

	/**
	 * Callback for blockUserCheck; it receives true only when the checked user has blocked the
	 * current user.
	 */
	public interface BlockCheckListener {
		
		
		public void onCompleteBlockUser(boolean isBlock);
		
	}
	
	
	
	/**
	 * 블럭 유저 인지 체크를한다.
	 */
	
	public static void blockUserCheck(final Context context, final String uid, final BlockCheckListener listener) {
		
		
		// Reads the block list of the uid passed in, not the current user's list.
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(uid).child("block_user");
		
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onDataChange(DataSnapshot arg0) {
				
				
				if (arg0 == null) {
					listener.onCompleteBlockUser(false);
				}
				else {
					// Assumes a non-empty block_user node comes back as a map of blocked uids to
					// their entries.
					HashMap<String, Object> valueMap = (HashMap<String, Object>) arg0.getValue();
					
					// An empty or absent list means nobody is blocked, so the answer is false.
					if (valueMap == null || valueMap.isEmpty()) {
						listener.onCompleteBlockUser(false);
						
						return;
					}
					
					// A key scan that acts as a containsKey on the current user's uid.
					for (String key : valueMap.keySet()) {
						if (key.equals(CommonUtils.getAuthUid(context))) {
							listener.onCompleteBlockUser(true);
							
							return;
						}
					}
					
					listener.onCompleteBlockUser(false);
				}
				
				
			}
			
			@Override
			public void onCancelled(FirebaseError error) {
				
				// A cancelled or failed read counts as not blocked, so the caller still gets
				// exactly one answer.
				listener.onCompleteBlockUser(false);
				
			}
		});
		
	}
	
	
	/**
	 * 차단하기
	 * @param context
	 */
	
	public static void addBlockUser(final Context context, boolean isAdmin, final String uid, final String uniqueid, String displayName, final CompletionListener listener) {
		
	 
		
		// Admins get an AlertDialog with a second button for a timed block; other users get the
		// same plain block as the first addBlockUser.
		if (isAdmin) {
			
			AlertDialog.Builder d = new AlertDialog.Builder(context);
			d.setTitle(R.string.dialog_info);
			d.setMessage(String.format(context.getString(R.string.profile_popup_block_user_desc), displayName));
			d.setPositiveButton(R.string.dialog_btn_block_user, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(context)).child("block_user").child(uid);
					
					// 업데이트한다.
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("timestamp", CommonUtils.getServerTimestamp());
					
					firebase.setValue(data, listener);
					
				}
			});
			// The negative button does not block directly; it opens a second dialog that asks for
			// a duration and a reason.
			d.setNegativeButton("영정맥이기", new DialogInterface.OnClickListener() {
				@Override
				
				public void onClick(DialogInterface dialog, int which) {
					
					LinearLayout mLinearLayout = new LinearLayout(context);
					mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					LayoutParams LLParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					// Despite its name this is a NumberPicker for a count of days, 0 to 999999; 0
					// means no blocktime is stored.
					final NumberPicker mCheckBox = new NumberPicker(context);
					mCheckBox.setMinValue(0);
					mCheckBox.setMaxValue(999999);
					mCheckBox.setValue(0);
					mLinearLayout.addView(mCheckBox, LLParams);
					
					
					final EditText mEditText = new EditText(context);
					mEditText.setHint("사유를쓰삼");
					mLinearLayout.addView(mEditText, LLParams); 
					
					ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(context);
					d.setTitle(R.string.dialog_info);
					d.setMessage("사유를 쓰시오");
					d.addViewContentss(mLinearLayout);
					d.setPositiveButton("gogo!", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
							// The reason typed in the EditText becomes the job's desc.
							String dd = mEditText.getText().toString();

							// Both a reason and a uid are required; otherwise only a toast is
							// shown and listener is never called.
							if(!TextUtils.isEmpty(dd) && !TextUtils.isEmpty(uid)){
								String blockedId = uid;
								HashMap<String, Object> data = new HashMap<String, Object>();
								data.put("desc", dd);
								// desc2 is the device's local time as text; kk gives hours 01 to
								// 24.
								data.put("desc2", ""+DateFormat.format("yyyy-MM-dd_kk:mm:ss", Calendar.getInstance().getTimeInMillis()).toString());
								// blocktime adds the chosen days in milliseconds to the server
								// timestamp, e.g. 3 days adds 3*86,400,000 = 259,200,000; the 24L
								// keeps the product in long, since 999999 days would overflow an
								// int.
								if(mCheckBox.getValue() > 0)
									data.put("blocktime", CommonUtils.getServerTimestamp() + mCheckBox.getValue()*24L*60*60*1000);
								
								// The block is queued as a JobList entry of type "add" for
								// /blockUser/<id>/, not written to the blocked user's node.
								JobList mJobList = new JobList(CommonUtils.getAuthUid(context),"/blockUser/"+blockedId+"/", data);
								mJobList.setType("add");
								// push() creates a fresh unique key, so every confirmation adds a
								// new job instead of overwriting one.
								new Firebase(PlupConfig.FIREBASE_URL).child("JobList").push().setValue(mJobList, listener);
								// When uniqueid is present a second job with the same data is
								// queued, and listener can then be called twice.
								if(!TextUtils.isEmpty(uniqueid)){
									blockedId = uniqueid;
									JobList mJobList2 = new JobList(CommonUtils.getAuthUid(context),"/blockUser/"+blockedId+"/", data);
									mJobList2.setType("add");
									new Firebase(PlupConfig.FIREBASE_URL).child("JobList").push().setValue(mJobList2, listener);
								}
							}else{
								Toast.makeText(context, "사유를쓰셈", Toast.LENGTH_SHORT).show();
							}
							
						

							
						}
					});
					d.show();
					
				}
			}); 
			d.show();
		}else{
			// Same plain block as the three-argument overload above.
			ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(context);
			d.setTitle(R.string.dialog_info);
			d.setMessage(String.format(context.getString(R.string.profile_popup_block_user_desc), displayName));
			d.setPositiveButton(R.string.dialog_btn_block_user, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(CommonUtils.getAuthUid(context)).child("block_user").child(uid);
					
					// 업데이트한다.
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("timestamp", CommonUtils.getServerTimestamp());
					
					firebase.setValue(data, listener);
					
				}
			});
			
			d.show();
		}
		
		
	}

	
	
	/**
	 * 신고하기
	 * @param context
	 */
	
	public static void broadCastReport(final Activity context, final String broadCastKey, String screenName, boolean isReport, final CompletionListener listener) {
		// Convenience overload with no extra input view in the report dialog.
		broadCastReport(context, broadCastKey, screenName, isReport, listener, null);
	}
	
	public static void broadCastReport(final Activity context, final String broadCastKey, String screenName, boolean isReport, final CompletionListener listener,final EditText mEditText) {
		
		// isReport tells whether the user has already reported; false offers a report, true offers
		// to cancel it.
		if (!isReport) {
			ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(context);
			d.setTitle(R.string.dialog_info);
			d.setMessage(R.string.live_report_desc);
			// The optional EditText is only added to the report dialog, and its text is not
			// written anywhere here.
			if(mEditText != null)
				d.addViewContentss(mEditText);
			d.setPositiveButton(R.string.dialog_btn_report, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The report is keyed by the reporter's uid under the broadcast, so one user
					// holds at most one report per broadcast.
					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(broadCastKey).child("reportUser").child(CommonUtils.getAuthUid(context));
					
					// 업데이트한다.
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("timestamp", CommonUtils.getServerTimestamp());
					
					firebase.setValue(data, listener);
					
				}
			});
			
			// The analytics event that follows is logged when the dialog appears, whether or not
			// the user confirms.
			d.show();
			
			((PlupApplication) context.getApplication()).generateEvent("event", "click:report", screenName);
			
		}
		else {
			ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(context);
			d.setTitle(R.string.dialog_info);
			d.setMessage(R.string.live_report_cancel_desc);
			d.setPositiveButton(R.string.dialog_btn_report_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Deletes the same node the report branch writes.
					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("live").child(broadCastKey).child("reportUser").child(CommonUtils.getAuthUid(context));
					
					firebase.removeValue(listener);
					
				}
			});
			
			d.show();
		}
		
	}
	
	
	/**
	 * Callback for the contact and reward contact lookups; null means no data or an error, not an
	 * empty list.
	 */
	public interface ContactUserListener {
		
		
		public void onCompleteContactUser(ArrayList<ContactInfo> contactInfos);
		
	}
	
	
	
	
	/**
	 * 핸드폰 번호를 등록한다
	 * @param context
	 * @param phoneNumber
	 * @param listener
	 */
	
	public static void registUserPhoneNumber(final Context context, String phoneNumber, ContactInfo contactInfo, final CompletionListener listener) {
	
		// Entries go under userPhoneNumberList/<phone>/<uid>, so several accounts can share one
		// number without overwriting each other.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("displayName", contactInfo.getDisplayName());
		data.put("imgPath", contactInfo.getImgPath());
		data.put("allow", contactInfo.getAllow());
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userPhoneNumberList").child(phoneNumber).child(contactInfo.getUid()).setValue(data, listener);
		
	}
	
	public static void getUserPhoneNumber(final Context context, String phoneNumber, final ContactUserListener listener) {
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("userPhoneNumberList").child(phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot arg0) {
				
				// An unregistered number yields null rather than an empty list.
				if (arg0 == null || arg0.getValue() == null) {
					listener.onCompleteContactUser(null);
					
					return;
				}
				
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> valueMap = (HashMap<String, Object>) arg0.getValue();
					
					ArrayList<ContactInfo> infos = new ArrayList<ContactInfo>();
					
					for (String key : valueMap.keySet()) {
						// Each entry is converted inside its own try, so a malformed entry is
						// logged and skipped while the rest are still returned.
						try {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> itemMap = (HashMap<String, Object>) valueMap.get(key);
							
							ContactInfo info = new ContactInfo();
							info.setUid(key);
							info.setDisplayName((String) itemMap.get("displayName"));
							info.setImgPath((String) itemMap.get("imgPath"));
							// allow must come back as a Long; any other type throws here and the
							// entry is skipped.
							info.setAllow((Long) itemMap.get("allow"));
							// registUserPhoneNumber writes no desc, so entries created by it give
							// a null desc.
							info.setDesc((String) itemMap.get("desc"));
							
							infos.add(info);
						} catch (Exception e) {
							ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), e);
						}
					}
					
					listener.onCompleteContactUser(infos);
				} catch (Exception e) {
					ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), e);
					listener.onCompleteContactUser(null);
				}
				
			}
			
			@Override
			public void onCancelled(FirebaseError arg0) {
				
				if (arg0 != null) {
					ErrorLogger.INSTANCE.debug(SocialUserHelper.class.getSimpleName(), arg0.getMessage());
				}
				
				listener.onCompleteContactUser(null);
				
			}
		});
		
		
	}
	
	
	/**
	 * Stores the invitee's name and image under rewardPhoneNumberList/<owner>/rewardList/<phone>,
	 * which getRewardUserPhoneNumber reads back.
	 */
	public static void registRewardUidPhoneNumber(final Context context, String ownerphoneNumber, String phoneNumber, String displayName, String imgPath, final CompletionListener listener) {
		
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("displayName", displayName);
		data.put("imgPath", imgPath);
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardPhoneNumberList").child(ownerphoneNumber).child("rewardList").child(phoneNumber).setValue(data, listener);
		
	}	
	
	
	/**
	 * Creates a reward entry at rewardUserList/<touid>/<phone> with rewarded 0;
	 * giveRewardSpecialPoint with a phone number later sets it to 1.
	 */
	public static void registRewardUser(final Context context, String phoneNumber, String touid, String inviteUid, String displayName, String imgPath, int point, final CompletionListener listener) {
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("point", point);
		data.put("rewarded", 0);
		data.put("uid", inviteUid);
		data.put("displayName", displayName);
		data.put("imgPath", imgPath);
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardUserList").child(touid).child(phoneNumber).setValue(data, listener);
		
	}		

		
		
		
		
		/**
		 * updateChildren merges, so setting rewarded to 1 keeps the rewardList stored next to it.
		 */
		public static void setRewardUidPhoneNumberCompletion(final Context context, String phoneNumber, final CompletionListener listener) {
			
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("rewarded", 1);
			
			new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardPhoneNumberList").child(phoneNumber).updateChildren(data, listener);
			
		}	
	
	
	
	/**
	 * Reads the flag that setRewardUidPhoneNumberCompletion sets and hands the raw snapshot to the
	 * caller's listener.
	 */
	public static void getRewardUidPhoneNumberCompletion(final Context context, String phoneNumber, final ValueEventListener listener) {
		
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardPhoneNumberList").child(phoneNumber).child("rewarded")
				.addListenerForSingleValueEvent(listener);
		
	}
	
	
	public interface RewardUserListListener {
		
		
		public void onCompleteContactRewardUserList(ArrayList<RewardInfo> rewardInfos);
		
	}	
	
	
	/**
	 * Returns every reward entry of touid, keyed by phone number, whatever its rewarded state.
	 */
	public static void getRewardUserPoint(final Context context, String touid, final RewardUserListListener listener) {
		
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardUserList").child(touid)
			.addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onDataChange(DataSnapshot arg0) {
					
					if (arg0 == null || arg0.getValue() == null) {
						listener.onCompleteContactRewardUserList(null);
						return;
					}
					
					try {
						
						ArrayList<RewardInfo> rewardInfos = new ArrayList<RewardInfo>();

						@SuppressWarnings("unchecked")
						HashMap<String, Object> valueMap = (HashMap<String, Object>) arg0.getValue();
						
						for (String phoneNumber : valueMap.keySet()) {
							
							// A malformed entry is logged and skipped instead of failing the whole
							// list.
							try {
								@SuppressWarnings("unchecked")
								HashMap<String, Object> itemMap = (HashMap<String, Object>) valueMap.get(phoneNumber);
							
								RewardInfo info = new RewardInfo();
								info.setPhoneNumber(phoneNumber);
								// point is written as an int but read back as Long, the type the
								// Firebase client uses for whole numbers.
								info.setPoint((Long) itemMap.get("point"));
								info.setRewarded((Long) itemMap.get("rewarded"));
								info.setInviteUid((String) itemMap.get("uid"));
								info.setDisplayName((String) itemMap.get("displayName"));
								info.setImgPath((String) itemMap.get("imgPath"));
								
								rewardInfos.add(info);
								
							} catch (Exception e) {
								ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), e);
							}
							
						}
						
						listener.onCompleteContactRewardUserList(rewardInfos);
						
					} catch (Exception e) {
						ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), e);
						listener.onCompleteContactRewardUserList(null);
					}
				}

				@Override
				public void onCancelled(FirebaseError arg0) {
					
					if (arg0 != null) {
						ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), arg0.toException());
					}
					listener.onCompleteContactRewardUserList(null);
				}
			});
		
	}	
	
	
	/**
	 * Marks one invite entry as rewarded and stamps it; it does not change any point totals.
	 */
	public static void giveRewardSpecialPoint(final Context context, String touid, String fromPhoneNumber, final CompletionListener listener) {
		
		//rewardUserList
		
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("rewarded", 1);
		data.put("rewardedTime", CommonUtils.getServerTimestamp());

		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardUserList").child(touid).child(fromPhoneNumber).updateChildren(data, listener);
	
	}
	
	
	/**
	 * Writes the new totals under user/<touid>, taken from MainActivity.mUserInfo plus point, e.g.
	 * cached ppoint 100 plus 50 writes 150; when point is zero or negative nothing is written and
	 * listener is never called.
	 */
	public static void giveRewardSpecialPoint(final Context context, long point, String touid, final CompletionListener listener) {
		
		if (point > 0) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("ppoint", MainActivity.mUserInfo.getPpoint() + point);
			data.put("totalppoint", MainActivity.mUserInfo.getTotalppoint() + point);

			
			new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user").child(touid).updateChildren(data, listener);
		}
	
	}	
	
	
	
	/**
	 * The keys under rewardList are phone numbers, yet they are stored in each ContactInfo's uid
	 * field.
	 */
	public static void getRewardUserPhoneNumber(final Context context, String phoneNumber, final ContactUserListener listener) {
		
		
		new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("rewardPhoneNumberList").child(phoneNumber).child("rewardList")
			.addListenerForSingleValueEvent(new ValueEventListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					
					if (dataSnapshot == null || dataSnapshot.getValue() == null) {
						listener.onCompleteContactUser(null);
						return;
					}
					
					try {
						HashMap<String, Object> result = (HashMap<String, Object>) dataSnapshot.getValue();
						
						ArrayList<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
						
						
						// Unlike the other readers there is no per-entry try here, so one bad
						// entry drops the whole result to null.
						for (String key : result.keySet()) {
							
							HashMap<String, Object> item = (HashMap<String, Object>) result.get(key);
							
							ContactInfo info = new ContactInfo();
							info.setDisplayName((String) item.get("displayName"));
							info.setImgPath((String) item.get("imgPath"));
							info.setUid(key);
							
							contactInfos.add(info);
						}
						
						listener.onCompleteContactUser(contactInfos);
					}
					catch (Exception e) {
						ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), e);
						
						listener.onCompleteContactUser(null);
					}
					
				}
				
				@Override
				public void onCancelled(FirebaseError arg0) {
					
					if (arg0 != null) {
						// A cancelled read is logged with the error's exception, and the caller
						// gets null.
						ErrorLogger.INSTANCE.error(SocialUserHelper.class.getSimpleName(), arg0.toException());
					}
					
					listener.onCompleteContactUser(null);
				}
			});
		
	}	
		
	
	
}
