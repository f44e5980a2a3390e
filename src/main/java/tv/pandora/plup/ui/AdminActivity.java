/*
 * Runs an administrator screen over the realtime database: each button either shows a count
 * summary in a text view, writes an Excel workbook into the profile directory, edits the notice
 * list, sends a regional push, or opens another screen. Two date pickers pick a start and an end
 * day, and these become a half-open range from local midnight of the start day to local midnight
 * after the end day, which most reports apply to timestamps found in the data. Reads use
 * single-value listeners whose callbacks often chain a second or third read; most then hand the
 * decoded maps to an AsyncTask on the thread pool. There the maps are turned into JSON, filtered,
 * sorted by one of the descending comparators and written by the matching header and row writers.
 * One progress dialog instance, created on demand, is shown before a report and hidden or
 * dismissed when its result arrives. When started with a user id extra, the screen runs the
 * per-user broadcast log or the subscriber export at once.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ImageDownloader;
import tv.pandora.plup.common.ImageUploadTask;
import tv.pandora.plup.data.NoticeInfo;
import tv.pandora.plup.data.PcHistoryInfo;
import tv.pandora.plup.data.UserInfo2;

/**
 * Registers itself as the click listener for every view wired in onCreate, so all buttons and both
 * date labels end up in the single switch in onClick, keyed by view id.
 */
public class AdminActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * The two date labels show the chosen range as year-month-day with a one-based month and are
	 * also click targets that open the pickers; resultView receives the plain-text summaries some
	 * reports produce.
	 */
	private TextView startDateView;
	private TextView endDateView;
	private TextView resultView;
	/**
	 * Built lazily by showProgress and then reused by every report. Some completion paths call
	 * hide() and others dismiss(); in both cases the next showProgress shows this same instance
	 * again.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Replaced with a fresh list inside the background sheet builders for the broadcast-time
	 * export and the per-user broadcast log, and only read inside those builders after being
	 * filled.
	 */
	private ArrayList<BroadcastStats> broadcastStatsList;
	/**
	 * Rebuilt from scratch by the subscriber export's background builder on each run, with one
	 * entry per user in the downloaded user node.
	 */
	private ArrayList<UserSummary> userSummaries;

	/**
	 * The notice editor views are looked up on the first press of either notice button, not in
	 * onCreate, and both notice buttons share them to show, fill, read and clear the editor.
	 */
	private EditText noticeContentView;
	private EditText noticeSubjectView;
	private Button noticeImageButton;
	/**
	 * Holds the latest notice loaded by the modify button. It is reset to null before each load,
	 * and a save is only sent when it is non-null, because its time value is the key the update
	 * writes to.
	 */
	private NoticeInfo notice;
	
	/**
	 * These starting values are replaced in onCreate by today's date. Months here use zero-based
	 * Calendar.MONTH numbering, so 7 means the eighth month.
	 */
	private int startYear = 2015;
	private int startMonth = 7;
	private int startDay = 1;
	/**
	 * The end fields stay zero until onCreate sets them to today; they are only read after that
	 * point.
	 */
	private int endYear;
	private int endMonth;
	private int endDay;
    /**
     * Same object as this. Anonymous listeners and tasks use it where a bare this would be the
     * listener or task rather than the activity.
     */
    Context context;
    /**
     * Created during field initialisation, which runs on the main thread because the platform
     * constructs activities there, so runnables posted from collectBroadcastImages' worker thread
     * run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Set by a region button just before showAllPushDialog opens, and read only when OK is
     * pressed, so the dialog sends to the region of the button that opened it.
     */
    private String allPushRegion = "KR";
	/**
	 * Copies the picked date into the start fields and refreshes both labels. monthOfYear is
	 * zero-based like Calendar, so it can be passed straight to getStartTimeMillis. Nothing
	 * requires the start to precede the end; if it does not, every half-open filter and every
	 * server range matches nothing.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;
			updateDateLabels();
		}
	};

	/**
	 * Mirror of the start listener for the end day. The end day is inclusive for reports because
	 * getEndTimeMillis adds one day to its midnight.
	 */
	private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			endYear = year;
			endMonth = monthOfYear;
			endDay = dayOfMonth;
			updateDateLabels();
		}
	};
	/**
	 * Request code that onActivityResult checks to recognise the result of the notice image picker
	 * started by the add-image button.
	 */
	private int imagePickRequestCode = 144;

	/**
	 * Builds the screen, wires every button to onClick, sets both range ends to today, and then
	 * checks the launching intent for a user id to export.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.admin_ui);
        context = this;
		findViewById(R.id.btn_allpush_kr).setOnClickListener(this);
        findViewById(R.id.btn_allpush_hk).setOnClickListener(this);
        findViewById(R.id.btn_allpush_jp).setOnClickListener(this);
        findViewById(R.id.btn_allpush_sg).setOnClickListener(this);
        findViewById(R.id.btn_allpush_tw).setOnClickListener(this);
		findViewById(R.id.btn_main_vod_list).setOnClickListener(this);
		findViewById(R.id.btn_main_vod_event_list).setOnClickListener(this);
		findViewById(R.id.btn_notice).setOnClickListener(this);
        findViewById(R.id.btn_notice_modify).setOnClickListener(this);
		findViewById(R.id.btn_notice_add_img).setOnClickListener(this);
        findViewById(R.id.btn_live_analys).setOnClickListener(this);
        findViewById(R.id.btn_user_analys).setOnClickListener(this);
        findViewById(R.id.btn_user_payment).setOnClickListener(this);
		findViewById(R.id.btn_info_payment).setOnClickListener(this);
        findViewById(R.id.btn_user_totalsss).setOnClickListener(this);
        findViewById(R.id.btn_user_search).setOnClickListener(this);
        findViewById(R.id.btn_user_broadcast_time).setOnClickListener(this);
        findViewById(R.id.btn_broadcastlist_all).setOnClickListener(this);
		findViewById(R.id.btn_last_login_excel).setOnClickListener(this);
		findViewById(R.id.btn_broadcastimage_down).setOnClickListener(this);
		findViewById(R.id.btn_main_feed_singo).setOnClickListener(this);
		findViewById(R.id.btn_getppointtotal).setOnClickListener(this);
		findViewById(R.id.btn_main_live_singo).setOnClickListener(this);
		findViewById(R.id.btn_getpointlist).setOnClickListener(this);
		findViewById(R.id.btn_getppointlist).setOnClickListener(this);
		startDateView = (TextView) findViewById(R.id.tv_before);
		startDateView.setOnClickListener(this);
		endDateView = (TextView) findViewById(R.id.tv_limit);
		endDateView.setOnClickListener(this);
		resultView = (TextView) findViewById(R.id.tv_result);

		// Both ends are set to today, so the default range is the single current day from local
		// midnight to the next midnight.
		Calendar calendar = Calendar.getInstance();
		startYear = calendar.get(Calendar.YEAR);
		startMonth = calendar.get(Calendar.MONTH);
		startDay = calendar.get(Calendar.DAY_OF_MONTH);
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH);
		endDay = calendar.get(Calendar.DAY_OF_MONTH);
		updateDateLabels();
		// With a non-empty "userid" extra an export starts immediately: when "is_user" is false or
		// missing it writes that user's broadcast log, and when it is true it writes the
		// subscriber list, using "name" in the file name. Without the extra nothing runs until a
		// button is pressed.
		Intent getIntents = getIntent();
		if(getIntents != null){
			String userid = getIntents.getStringExtra("userid");
			boolean isUser = getIntents.getBooleanExtra("is_user", false);
			String name = getIntents.getStringExtra("name");
			if(userid != null && !"".equals(userid)){
				if(!isUser)
					exportUserBroadcastLog(userid);
				else
					exportSubscriberList(userid,name);
			}
		}
	}

	/**
	 * Adds one to the zero-based month for display and does not pad with zeros, so a stored month
	 * of 6 and day 1 shows as "-7-1" after the year.
	 */
	private void updateDateLabels() {
		startDateView.setText(new StringBuilder().append(startYear)
				.append("-").append(startMonth + 1).append("-").append(startDay));
		endDateView.setText(new StringBuilder().append(endYear)
				.append("-").append(endMonth + 1).append("-").append(endDay));
	}

	/**
	 * Creates the dialog once with a fixed title and message and makes it non-cancellable, so the
	 * user cannot back out while a report runs; later calls only show it again.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Admin");
			progressDialog.setMessage("waiting...");
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	/**
	 * clear() zeroes every Calendar field before the date is set, so the result is local midnight
	 * at the start of the chosen day rather than the current time of day on it.
	 */
	private long getStartTimeMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(startYear, startMonth, startDay);
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns local midnight after the end day, which is used as an exclusive bound. With start
	 * and end both set to day D, the range runs from midnight of D to midnight of D+1, so one full
	 * day of 86,400,000 ms outside daylight-saving changes.
	 */
	private long getEndTimeMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(endYear, endMonth, endDay);
		return calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
	}

	/**
	 * Dispatches on the node name. "user" is fetched up to the range's end by regDate and
	 * "brHistory2" range-filtered on the server by startTime; any other target downloads the
	 * whole node. Inside each listener only the matching branch can run. For example, the "user" listener never sees "brHistory2", and a
	 * plain "brHistory" reaches BroadcastStatsTask only through the last branch.
	 */
	private void loadTargetData(final String target) {
		// The range is read once, before the query is sent, so changing the pickers while the read
		// is in flight does not change the report already running.
		showProgress();
		final long startTime = getStartTimeMillis();
		final long endTime = getEndTimeMillis();
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child(target);
		if("user".equals(target)){
			// Everyone registered up to the end of the range is fetched (endAt is inclusive on the
			// server), so earlier users count too; UserCountTask tests the range itself, half-open.
			// A regDate exactly equal to endTime is fetched but not counted as new.
			firebase.orderByChild("regDate").endAt(endTime).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (target.equals("brHistory")) {
						new BroadcastStatsTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					} else if (target.equals("user")) {
						new UserCountTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					} else if (target.equals("pcHistory")) {
						new PaymentStatsTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					}
				}
				@Override
				public void onCancelled(FirebaseError firebaseError) {
					// On a cancelled read the dialog is only hidden and no message is shown, so
					// the result text keeps whatever the previous report wrote.
					if (progressDialog != null) {
						progressDialog.hide();
					}
				}
			});
		}
		else if("brHistory2".equals(target)){
			// The server range is inclusive at both ends. BroadcastStatsTask then applies the
			// half-open test and requires end after start, so an entry starting exactly at endTime
			// is downloaded but not counted.
			firebase.orderByChild("startTime").startAt(startTime).endAt(endTime).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (target.equals("brHistory2")) {
						new BroadcastStatsTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					} else if (target.equals("user")) {
						new UserCountTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					} else if (target.equals("pcHistory")) {
						new PaymentStatsTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					}
				}
				@Override
				public void onCancelled(FirebaseError firebaseError) {
					if (progressDialog != null) {
						progressDialog.hide();
					}
				}
			});
		}
		else {
			// Any other target, which from onClick is "pcHistory", downloads the whole node;
			// PaymentStatsTask then filters each payment by the timestamp in its key.
			firebase.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (target.equals("brHistory")) {
						new BroadcastStatsTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					} else if (target.equals("user")) {
						new UserCountTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					} else if (target.equals("pcHistory")) {
						new PaymentStatsTask(dataSnapshot).execute(new Long[]{startTime, endTime});
					}
				}

				@Override
				public void onCancelled(FirebaseError firebaseError) {
					if (progressDialog != null) {
						progressDialog.hide();
					}
				}
			});
		}

	}
	/**
	 * Handles only a successful result from the notice image picker. Any other request code or a
	 * cancelled pick falls through with nothing done.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == imagePickRequestCode && resultCode == Activity.RESULT_OK) {
			try {
				// The DATA column of the media store gives the filesystem path of the picked
				// image, which is needed because the upload works from a file copy rather than
				// from the content URI.
				String[] projection = {MediaStore.Images.Media.DATA};
				@SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(data.getData(), projection, null, null, null);
				int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String uploadFile = cursor.getString(column_index_data);

				File profileDir = PlupConfig.PlupPreferences.getProfileFile(AdminActivity.this);
				// Copies the image into the profile directory as notice_ followed by the current
				// millisecond count and ".jpg", so repeated picks get distinct names and the
				// upload reads this copy, not the original.
				String filepath = profileDir.getAbsolutePath() + "/notice_" + Calendar.getInstance().getTimeInMillis() + ".jpg";
				copy(new File(uploadFile), new File(filepath));
				showProgress();
				// On success the dialog is dismissed and a tag describing the uploaded image is
				// appended to the notice body; on failure the dialog is dismissed and the body is
				// left unchanged.
				ImageUploadTask mImageUploaderTask = new ImageUploadTask(this, new ImageUploadTask.UploadListener() {
					@Override
					public void onSuccess(ImageUploadTask.UploadResult result) {
						progressDialog.dismiss();
						JSONObject obj = new JSONObject();
						try {
							obj.put("width", result.width);
							obj.put("height", result.height);
							obj.put("filepath", result.imgUrl);
						} catch (JSONException e) {
						}
						// The tag is the JSON object wrapped in "<#" and "#>"; for a 640 by 480
						// image it reads <#{"width":640,"height":480,"filepath":"..."}#>. The tag
						// goes at the end of the body, not at the cursor, and key order follows
						// JSONObject's own output.
						String tag = "<#" + obj.toString() + "#>";
                        noticeContentView.setText(noticeContentView.getText().toString() + tag);
					}

					@Override
					public void onFail() {
						progressDialog.dismiss();
					}
				});
                // Runs on the shared thread-pool executor, so the upload starts at once instead of
                // waiting behind other AsyncTasks on the default serial executor.
                mImageUploaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{filepath, null, null, "1"});
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies the file in 1024-byte chunks; the loop ends when read returns -1 at end of file. An
	 * existing destination file is overwritten because FileOutputStream opens it for writing from
	 * the start.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	/**
	 * Single dispatcher for every registered view. Most cases either start another activity, open
	 * a dialog, or start an asynchronous database read whose callback finishes the work.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            // The five region buttons differ only in the two-letter code stored before the same
            // push dialog opens.
            case R.id.btn_allpush_kr:
                allPushRegion = "KR";
                showAllPushDialog();
                break;
            case R.id.btn_allpush_hk:
                allPushRegion = "HK";
                showAllPushDialog();
                break;
            case R.id.btn_allpush_jp:
                allPushRegion = "JP";
                showAllPushDialog();
                break;
            case R.id.btn_allpush_sg:
                allPushRegion = "SG";
                showAllPushDialog();
                break;
            case R.id.btn_allpush_tw:
                allPushRegion = "TW";
                showAllPushDialog();
                break;
			case R.id.btn_main_feed_singo:
				startActivity(new Intent(this, SingoListPopupActivity.class));
				break;
			case R.id.btn_main_live_singo:
				startActivity(new Intent(this, SingoLiveListPopupActivity.class));
				break;
			// Both point-list buttons open the same user list screen and differ only in the "type"
			// extra, "point" here and "ppoint" in the next case.
			case R.id.btn_getpointlist:
			{
				Intent i = new Intent(this, AllUserListActivity.class);
				i.putExtra("type","point");
				startActivity(i);
			}
				break;
			case R.id.btn_getppointlist:
			{
				Intent i = new Intent(this, AllUserListActivity.class);
				i.putExtra("type","ppoint");
				startActivity(i);
			}
			break;
			// Sums ppoint over users returned by a server query ordered by ppoint starting at 1.0,
			// so users with a zero or missing balance are never fetched.
			case R.id.btn_getppointtotal:
			{
				showProgress();
				final long startTime = CommonUtils.getServerTimestamp() - -1702967296L;
				final String childss_key = "ppoint";
				Firebase user_ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
				user_ref.orderByChild(childss_key).startAt(1.0).addListenerForSingleValueEvent(
						new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								progressDialog.dismiss();
								ArrayList<UserInfo2> mUserInfoList = new ArrayList<UserInfo2>();
								JSONObject json = null;
								try {
									json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
								} catch (JSONException e) {
								}
								// Each child key is a user id; its value is parsed into a
								// UserInfo2, and a child that cannot be read as a JSON object is
								// skipped after its stack trace is printed.
								Iterator<String> iter = json.keys();
								while (iter.hasNext()) {
									String key = iter.next();
									UserInfo2 mUserInfo = new UserInfo2();
									try {
										String value = json.getJSONObject(key).toString();
										mUserInfo.setJSON(json.getJSONObject(key));
										mUserInfo.setUid(key);
										mUserInfoList.add(mUserInfo);

									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
								// total adds the ppoint of every non-admin user with a
								// non-negative balance, and mm adds only balances above 1000,
								// logging each one. For balances of 500 and 2000, total is 2500,
								// mm is 2000 and the log shows 500 as the difference; the toast
								// shows only the total.
								long total = 0;
								long mm = 0;
								for (UserInfo2 u : mUserInfoList) {
									if (!u.isAdmin() && u.getPpoint() >= 0) {
										total += u.getPpoint();
										if (u.getPpoint() > 1000) {
											mm += u.getPpoint();
											Log.e("statp", u.getPpoint() + " / " + u.getDisplayName() + "/" + u.getLastDate() + " / " + u.getUid());
										}
									}
								}
								Log.e("statp", "총:" + total + ", minus:" + mm+"  = "+(total-mm));
								Toast.makeText(context, "총:" + total + "", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onCancelled(FirebaseError firebaseError) {
								progressDialog.dismiss();
							}
						});
			}
			break;
			// Opens the VOD list screen; no data is loaded here.
			case R.id.btn_main_vod_list:
			{
				Intent i = new Intent(AdminActivity.this, AdminVodListActivity.class);
				startActivity(i);
			}
			break;
			case R.id.btn_main_vod_event_list:
			{
				Intent i = new Intent(AdminActivity.this, AdminVodEventListActivity.class);
				startActivity(i);
			}
			break;
			// First press shows the subject, body and image button. A second press writes a new
			// notice when both fields are non-empty and then hides the editor in every case; text
			// is cleared only after a successful write.
			case R.id.btn_notice: {
                if (noticeContentView == null) {
                    noticeContentView = (EditText) findViewById(R.id.et_notice);
                    noticeSubjectView = (EditText) findViewById(R.id.et_notice_subject);
                    noticeImageButton = (Button) findViewById(R.id.btn_notice_add_img);
                }
                if (noticeContentView.getVisibility() != View.VISIBLE) {
                    noticeContentView.setVisibility(View.VISIBLE);
                    noticeSubjectView.setVisibility(View.VISIBLE);
                    noticeImageButton.setVisibility(View.VISIBLE);
                } else {
                    final String subject = noticeSubjectView.getText().toString();
                    final String notice = noticeContentView.getText().toString();
                    if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(notice)) {
                        showProgress();
                        // The server timestamp is both the stored time field and the child key, so
                        // notices under "notice" are keyed in time order, and the modify path can
                        // later rebuild the key from the time field.
                        final long serverTime = CommonUtils.getServerTimestamp();
                        NoticeInfo noticeInfo = new NoticeInfo(subject, notice, serverTime);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("subject", subject);
                        map.put("contents", notice);
                        map.put("time", serverTime);
                        // Notices are written under the second configured root URL, not the one
                        // the statistics reads use. setValue replaces whatever is already stored
                        // at this key.
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice").child(String.valueOf(serverTime));
                        // The completion runs after the server confirms or rejects the write: an
                        // error shows the server message and keeps the text, success clears both
                        // fields and hides the editor.
                        firebase.setValue(map, new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                progressDialog.dismiss();
                                if (firebaseError != null) {
                                    Toast.makeText(AdminActivity.this, firebaseError.getMessage(), Toast.LENGTH_SHORT).show();
                                } else {

                                    Toast.makeText(AdminActivity.this, "Success!!!!!!", Toast.LENGTH_SHORT).show();
                                    noticeContentView.setVisibility(View.GONE);
                                    noticeSubjectView.setVisibility(View.GONE);
                                    noticeImageButton.setVisibility(View.GONE);
                                    noticeContentView.setText("");
                                    noticeSubjectView.setText("");
                                }
                            }
                        });
                    } else {
                        noticeContentView.setVisibility(View.GONE);
                        noticeSubjectView.setVisibility(View.GONE);
                        noticeImageButton.setVisibility(View.GONE);
                    }
                    noticeContentView.setVisibility(View.GONE);
                    noticeSubjectView.setVisibility(View.GONE);
                    noticeImageButton.setVisibility(View.GONE);
                }
            }
                break;

			// Modify works in two presses: the first shows the editor and loads the latest notice
			// into it, the second writes the edited text back to that same notice's key.
			case R.id.btn_notice_modify:
                if (noticeContentView == null) {
                    noticeContentView = (EditText) findViewById(R.id.et_notice);
                    noticeSubjectView = (EditText) findViewById(R.id.et_notice_subject);
                    noticeImageButton = (Button) findViewById(R.id.btn_notice_add_img);
                }
                if (noticeContentView.getVisibility() != View.VISIBLE) {
                    noticeContentView.setVisibility(View.VISIBLE);
                    noticeSubjectView.setVisibility(View.VISIBLE);
                    noticeImageButton.setVisibility(View.VISIBLE);

					showProgress();

					Firebase notice_firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice");
					// Ordering by time and keeping only the last child returns at most one notice,
					// the one with the largest time value.
					notice_firebase.orderByChild("time").limitToLast(1).addListenerForSingleValueEvent(
							new ValueEventListener(){
								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {
									progressDialog.dismiss();
									// The field is cleared before parsing, so an empty or
									// unreadable result leaves it null; the editor is then hidden
									// here and a later save is blocked.
									notice = null;
									try{
										if(dataSnapshot != null && dataSnapshot.getValue() != null){
											// The result map has at most one key because of
											// limitToLast(1), so the loop fills the editor with
											// that single notice.
											JSONObject json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
											Iterator<String> iter = json.keys();
											while(iter.hasNext()){
												String key = iter.next();
												try{
													JSONObject obj = json.getJSONObject(key);
													String subject = obj.optString("subject");
													String contents = obj.optString("contents");
													long time = obj.optLong("time");

													notice = new NoticeInfo(subject, contents, time);
													noticeSubjectView.setText(notice.getSubject());
													noticeContentView.setText(notice.getContents());
												}
												catch(Exception e){}
											}
										}
									}
									catch(Exception e){}
									if(notice == null){
										noticeContentView.setVisibility(View.GONE);
										noticeSubjectView.setVisibility(View.GONE);
										noticeImageButton.setVisibility(View.GONE);
										Toast.makeText(AdminActivity.this, "공지사항이 없습니다", Toast.LENGTH_SHORT).show();
									}
								}

								@Override
								public void onCancelled(FirebaseError firebaseError) {
								}
							}
					);
                } else {
                    // The local notice string holds the edited body and shadows the field inside
                    // this block, which is why the loaded notice is reached through this.notice
                    // below.
                    final String subject = noticeSubjectView.getText().toString();
                    final String notice = noticeContentView.getText().toString();
                    if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(notice)) {
						// this.notice is the loaded notice held in the field. It is null if the
						// load has not finished or found nothing; then, as with an unchanged
						// subject and body, no write is sent.
						if(this.notice == null || (subject.equals(this.notice.getSubject()) && notice.equals(this.notice.getContents()))) {

						}
						else {
							showProgress();
							// Reuses the loaded notice's time as both key and time value, so
							// updateChildren changes subject and contents of the same node in
							// place instead of creating a new notice.
							final long serverTime = this.notice.getTime();
							NoticeInfo noticeInfo = new NoticeInfo(subject, notice, serverTime);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("subject", subject);
							map.put("contents", notice);
							map.put("time", serverTime);
							Firebase firebase = new Firebase(PlupConfig.FIREBASE_URL).child("notice").child(String.valueOf(serverTime));
							firebase.updateChildren(map, new Firebase.CompletionListener() {
								@Override
								public void onComplete(FirebaseError firebaseError, Firebase firebase) {
									progressDialog.dismiss();
									if (firebaseError != null) {
										Toast.makeText(AdminActivity.this, firebaseError.getMessage(), Toast.LENGTH_SHORT).show();
									} else {

										Toast.makeText(AdminActivity.this, "Success!!!!!!", Toast.LENGTH_SHORT).show();
										noticeContentView.setVisibility(View.GONE);
										noticeSubjectView.setVisibility(View.GONE);
										noticeImageButton.setVisibility(View.GONE);
										noticeContentView.setText("");
										noticeSubjectView.setText("");
									}
								}
							});
						}
                    } else {
                        noticeContentView.setVisibility(View.GONE);
                        noticeSubjectView.setVisibility(View.GONE);
                        noticeImageButton.setVisibility(View.GONE);
                    }
                    noticeContentView.setVisibility(View.GONE);
                    noticeSubjectView.setVisibility(View.GONE);
                    noticeImageButton.setVisibility(View.GONE);
                }
                break;
			// Opens the system image picker; the result comes back to onActivityResult under
			// imagePickRequestCode.
			case R.id.btn_notice_add_img:
				Intent intent1 = new Intent(Intent.ACTION_PICK).setType("image/*");
				startActivityForResult(intent1, imagePickRequestCode);
				break;
			// Each picker opens at the currently chosen date for its end of the range, and its
			// listener writes the new date back and refreshes the labels.
			case R.id.tv_before:
				new DatePickerDialog(this, startDateListener, startYear, startMonth, startDay).show();
				break;
			case R.id.tv_limit:
				new DatePickerDialog(this, endDateListener, endYear, endMonth, endDay).show();
				break;
			case R.id.btn_last_login_excel:
				exportLastLogin();
				break;
			// The live statistics read the flat "brHistory2" node, while the per-user reports
			// further down read "brHistory", which is grouped by user.
			case R.id.btn_live_analys:
                loadTargetData("brHistory2");
                break;
            case R.id.btn_user_analys:
                loadTargetData("user");
                break;
            case R.id.btn_user_payment:
                loadTargetData("pcHistory");
                break;
            case R.id.btn_info_payment:
                exportPaymentHistory();
                break;
            // showProgress is called here because exportUserStats, unlike the other exports, does
            // not show the dialog itself.
            case R.id.btn_user_totalsss:
                showProgress();
                exportUserStats();
                break;
            // Searches broadcasts by user id over the chosen range and writes per-user counts,
            // total time and an hour-of-day breakdown into the result text.
            case R.id.btn_user_search: {
                final String userId = ((EditText) findViewById(R.id.edit_user_id)).getText().toString().trim();
                // An empty id shows a toast and leaves the switch without starting a read or
                // showing the dialog.
                if(TextUtils.isEmpty(userId)) {
                    Toast.makeText(this, "user id를 입력하세요", Toast.LENGTH_SHORT).show();
                    break;
                }

                showProgress();
                final long startTime = getStartTimeMillis();
                final long endTime = getEndTimeMillis();
                // Downloads the whole "brHistory" node, shaped as user id, then broadcast start
                // time in milliseconds as the key, then fields such as endTime.
                Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory");
                firebase.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            ArrayList<BroadcastStats> broadCastInfos = new ArrayList<>();
                            JSONObject json = (JSONObject) toJsonValue((HashMap<String, Object>) dataSnapshot.getValue());
                            Iterator<String> iter = json.keys();
                            if (iter != null) {
                                while (iter.hasNext()) {
									String key = iter.next();
									// This is a substring test, so entering "ab" also matches user
									// ids such as "ab1" and "xab", and each matching user gets its
									// own result line.
									if(key.contains(userId)){
										JSONObject obj = json.getJSONObject(key);
										Iterator<String> iter2 = obj.keys();
										BroadcastStats bi = new BroadcastStats();
										int broadCastCount = 0;
										long broadCastTime = 0;
										if (iter2 != null) {
											while (iter2.hasNext()) {
												String itemKey = iter2.next();
												JSONObject obj2 = obj.getJSONObject(itemKey);
												long start = Long.parseLong(itemKey);
												long end = obj2.optLong("endTime");
												// A broadcast counts when its start lies in the
												// half-open range and its end is after its start; a
												// missing endTime reads as 0 and excludes it. A
												// broadcast from 10:00 to 10:30 adds 1,800,000 ms to
												// the total.
												if (start >= startTime && start < endTime && end > start) {
													broadCastCount++;
													broadCastTime += end - start;
													Calendar calendar = Calendar.getInstance();
													calendar.setTimeInMillis(start);
													// The hour is taken in the device's time zone and
													// used directly as the index into the 24 hour slots.
													int hour = calendar.get(Calendar.HOUR_OF_DAY);
													bi.countHour(hour);
												}
											}
										}
										// Users whose id matched but who had no counted broadcast
										// in the range are left out of the result.
										if (broadCastCount > 0) {
											bi.uid = key;
											bi.broadcastCount = broadCastCount;
											bi.totalTime = broadCastTime;
											broadCastInfos.add(bi);
										}
									}
                                }
                                StringBuilder sb = new StringBuilder();
								int arraylength = broadCastInfos.size();
								// The first line gives the number of users listed; each user line
								// is followed by the non-zero hour slots from formatHourCounts.
								sb.append("result : " + arraylength + "\n");
                                for (int i = 0; i < arraylength; i++) {
                                    String result = String.format
                                            ("%s : 방송횟수 : %d , 방송시간 : %s\n", broadCastInfos.get(i).uid , broadCastInfos.get(i).broadcastCount, formatDuration(broadCastInfos.get(i).totalTime));
                                    result += formatHourCounts(broadCastInfos.get(i).hourCounts);
                                    sb.append(result);
                                }
                                resultView.setText(sb.toString());
                            }
                        } catch (JSONException e) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                        // The dialog is dismissed after both success and a JSON failure; on
                        // failure the result text keeps its previous content.
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        progressDialog.dismiss();
                    }
                });
                break;
            }
            // Builds a workbook of total broadcast time per user over the range: profiles are read
            // first for names and images, then "brHistory", and the parsing and writing run in a
            // background task.
            case R.id.btn_user_broadcast_time: {
				showProgress();
				final long startTime = getStartTimeMillis();
				final long endTime = getEndTimeMillis();
				Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
				firebase.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						try {
							final HashMap<String, Object> dataValues = (HashMap<String, Object>) dataSnapshot.getValue();

							Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory");
							firebase.addListenerForSingleValueEvent(new ValueEventListener() {
								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {
									final HashMap valueMap = (HashMap) dataSnapshot.getValue();

									new AsyncTask() {
										@Override
										protected Object doInBackground(Object[] objects) {
											return buildBroadcastTimeSheet((Void[]) objects);
										}

										@Override
										protected void onPostExecute(Object o) {
											showExcelResult((String) o);
										}

										protected String buildBroadcastTimeSheet(Void... params) {
											try {
												JSONObject json = (JSONObject) toJsonValue(valueMap);
												Iterator<String> iter = json.keys();
												if (iter != null) {
													// The shared field is replaced here; the per-user
													// loop below has the same counting rules as the user
													// search, without the id filter.
													broadcastStatsList = new ArrayList<BroadcastStats>();
													while (iter.hasNext()) {
														String key = iter.next();
														JSONObject obj = json.getJSONObject(key);
														Iterator<String> iter2 = obj.keys();
														BroadcastStats bi = new BroadcastStats();
														int broadCastCount = 0;
														long broadCastTime = 0;
														if (iter2 != null) {
															while (iter2.hasNext()) {
																String itemKey = iter2.next();
																JSONObject obj2 = obj.getJSONObject(itemKey);
																long start = Long.parseLong(itemKey);
																long end = obj2.optLong("endTime");
																if (start >= startTime && start < endTime && end > start) {
																	broadCastCount++;
																	broadCastTime += end - start;
																	Calendar calendar = Calendar.getInstance();
																	calendar.setTimeInMillis(start);
																	int hour = calendar.get(Calendar.HOUR_OF_DAY);
																	bi.countHour(hour);
																}
															}
														}
														if (broadCastCount > 0) {
															bi.uid = key;
															bi.broadcastCount = broadCastCount;
															bi.totalTime = broadCastTime;
															broadcastStatsList.add(bi);
														}
													}

													// The file name starts with the current time
													// formatted with "kk", which writes hours 1 to 24,
													// so a file made at 00:05 gets 24:05 in its name; if
													// formatting fails, the raw millisecond count is
													// used.
													long timestamp = System.currentTimeMillis();
													String datetime = null;
													SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
													try {
														datetime = df.format(new Date(timestamp));
													} catch (Exception e) {
													}
													if (datetime == null) {
														datetime = String.valueOf(timestamp);
													}
													final String filename = datetime + "_time.xls";
													final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
													WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
													WritableSheet sheet_broadcast = workbook.createSheet("방송시간", 0);
													writeBroadcastStatsHeader(sheet_broadcast);
													int countss = 1;
													// Sorted by total broadcast time, largest first,
													// before names are attached, so the sheet rows and
													// the top-ten text share the same order.
													Collections.sort(broadcastStatsList, broadcastTimeComparator);
													for (BroadcastStats broadCastInfo : broadcastStatsList) {
														// Users without a profile entry keep null name and
														// image, which the row writer passes on to those
														// cells.
														HashMap<String, Object> userInfo = (HashMap<String, Object>) dataValues.get(broadCastInfo.uid);
														if (userInfo != null){
															broadCastInfo.name = (String) userInfo.get("displayName");
															broadCastInfo.imgPath = (String) userInfo.get("imgPath");
														}
														writeBroadcastStatsRow(sheet_broadcast, broadCastInfo, countss);
														countss++;
													}
													workbook.write();
													workbook.close();

													// Announces the new file to the media scanner so it
													// appears in file and media listings without a
													// rescan of the device.
													Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
													Uri uri = Uri.parse("file://" + localPath + "/" + filename);
													intent.setData(uri);
													sendBroadcast(intent);

													StringBuilder sb = new StringBuilder();
													// at most the top 10 entries
													for (int i = 0; i < 10 && i < broadcastStatsList.size(); i++) {
														String result = String.format("%s : 방송횟수 : %d , 방송시간 : %s\n", broadcastStatsList.get(i).uid, broadcastStatsList.get(i).broadcastCount, formatDuration(broadcastStatsList.get(i).totalTime));
														sb.append(result);
													}
													return sb.toString();
												}
											} catch (JSONException e) {
												Log.e(getClass().getSimpleName(), e.getMessage());
											} catch (IOException e) {
												Log.e(getClass().getSimpleName(), e.getMessage());
											} catch (WriteException e) {
												Log.e(getClass().getSimpleName(), e.getMessage());
											}
											return null;
										}

										// Runs on the main thread through onPostExecute; on
										// failure the builder returns null, and setText(null)
										// leaves the result text empty.
										protected void showExcelResult(String s) {
											super.onPostExecute(s);
											progressDialog.dismiss();
											resultView.setText(s);
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
								}

								@Override
								public void onCancelled(FirebaseError firebaseError) {
									progressDialog.dismiss();
								}
							});

						} catch (Exception e) {
							Log.e(getClass().getSimpleName(), e.getMessage());
							progressDialog.dismiss();
						}
					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
						progressDialog.dismiss();
					}
				});
				break;
			}
			case R.id.btn_broadcastlist_all: {
				exportBroadcastList();
				break;
			}
			// Downloads the images of VOD entries that ended during the last month into a folder
			// on external storage, named by user id plus the image's file name.
			case R.id.btn_broadcastimage_down: {
				collectBroadcastImages(new PathListCallback() {
					@Override
					public void result(ArrayList<String> pathlist,ArrayList<String> uidList) {
						final tv.pandora.plup.Prograss.LoadingDialog mPrograssCustomDialog  = new tv.pandora.plup.Prograss.LoadingDialog(AdminActivity.this);
						mPrograssCustomDialog.setMessage("sibal download");
						mPrograssCustomDialog.setCancelable(false);
						mPrograssCustomDialog.show();
						File localPath = new File(Environment.getExternalStorageDirectory().toString()+"/PlupImages");

						if (!localPath.exists()) {
							localPath.mkdirs();
						}
						ArrayList<String> localFileNames = new ArrayList<String>();
						for(int i=0;i<pathlist.size();i++){
							String s = pathlist.get(i);
							String filename = null;
							// The local name joins the user id and the last path segment, so user
							// "u1" with a path ending in "/a/b.jpg" gets "u1b.jpg"; a path with no
							// "/" gets no local name.
							String[] splits = s.split("/");
							if(splits != null && splits.length > 1){
								filename = uidList.get(i) + splits[splits.length - 1];
							}
							if(filename != null){
								localFileNames.add(filename);
							}
						}
						// The downloader runs on its own thread; progress updates the dialog text
						// and success dismisses the dialog.
						ImageDownloader fileDownloadThread = new ImageDownloader(pathlist, localPath.getAbsolutePath(),localFileNames, new ImageDownloader.DownloadCallback() {
							@Override
							public void onProgress(int index, int total) {
								mPrograssCustomDialog.setMessage("sibal   "+index+" / "+total);
							}
							@Override
							public void onFail(int errorType) {

							}
							@Override
							public void onSuccess() {
								mPrograssCustomDialog.dismiss();
							}
						});
						fileDownloadThread.start();
				    }
				});
				break;
			}
			default:
				break;
		}
	}
    /**
     * Builds the push dialog in code: a vertical layout with a title field and a content field,
     * each with 10 dp margins converted to pixels.
     */
    private void showAllPushDialog() {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Admin - All Push");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params= new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);


        final EditText et_title = new EditText(this);
        et_title.setHint("title");
        LinearLayout.LayoutParams params_title = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params_title.topMargin = CommonUtils.getDpToPix(this, 10.0);
        params_title.leftMargin = CommonUtils.getDpToPix(this, 10.0);
        params_title.rightMargin = CommonUtils.getDpToPix(this, 10.0);
        et_title.setLayoutParams(params_title);
        layout.addView(et_title);

        final EditText et_content = new EditText(this);
        et_content.setHint("content");
        LinearLayout.LayoutParams params_content = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params_content.topMargin = CommonUtils.getDpToPix(this, 10.0);
        params_content.leftMargin = CommonUtils.getDpToPix(this, 10.0);
        params_content.rightMargin = CommonUtils.getDpToPix(this, 10.0);
        params_content.bottomMargin = CommonUtils.getDpToPix(this, 10.0);
        et_content.setLayoutParams(params_content);
        layout.addView(et_content);
        builder.setView(layout);
        // Title is checked before content; when either is empty a toast names the missing one and
        // nothing is sent. The dialog closes in both cases because the builder's buttons dismiss
        // it after their listener runs.
        builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = et_title.getText().toString();
                String content = et_content.getText().toString();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(AdminActivity.this, "need title!", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(content)) {
                    Toast.makeText(AdminActivity.this, "need content!", Toast.LENGTH_SHORT).show();
                } else {
                    // The toast shows the region code being sent to. The send also passes the
                    // dev-server preference, so the same dialog can target either server.
                    Toast.makeText(AdminActivity.this, allPushRegion, Toast.LENGTH_SHORT).show();
                    CommonUtils.AllPush(title, content,
                            allPushRegion,
                            PlupConfig.PlupPreferences.getUseDevServer(AdminActivity.this));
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
	 * Exports one user's full broadcast log without the date range: the profile gives the display
	 * name, then "brHistory" under that user gives one child per broadcast keyed by start time.
	 */
	private void exportUserBroadcastLog(final String uid) {
		showProgress();
		Firebase profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile/" + uid);
		profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {
					String name = "";
					final HashMap<String, Object> dataValues = (HashMap<String, Object>) dataSnapshot.getValue();
					// With no profile the name stays "", making the file name the date, two
					// underscores and "log.xls". With a profile that has no displayName the name
					// is null, which becomes the text "null" in the file name.
					if(dataValues != null){
						name = (String) dataValues.get("displayName");
					}
					final String mname = name;
					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory/" + uid);
					firebase.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							final HashMap valueMap = (HashMap) dataSnapshot.getValue();
							new AsyncTask() {
								@Override
								protected Object doInBackground(Object[] objects) {
									return buildUserLogSheet((Void[]) objects);
								}
								@Override
								protected void onPostExecute(Object o) {
									showExcelResult((String) o);
								}
								protected String buildUserLogSheet(Void... params) {
									try {
										JSONObject json = (JSONObject) toJsonValue(valueMap);
										Iterator<String> iter = json.keys();
										if (iter != null) {
											broadcastStatsList = new ArrayList<BroadcastStats>();
											while (iter.hasNext()) {
												String key = iter.next();
												JSONObject obj = json.getJSONObject(key);
												BroadcastStats bi = new BroadcastStats();
												// A key that is not a number leaves the start at 0
												// and totalTime unset, so that broadcast's length is
												// computed from time zero.
												long startTime = 0;
												try {
													startTime = Long.parseLong(key);
													// In this export totalTime holds the broadcast's
													// start timestamp and totalMinutes, set below, its
													// length in milliseconds; the sort and the row
													// writer read them in that sense.
													bi.totalTime = startTime;
												} catch (Exception ff) {
												}
												if (!obj.isNull("endTime")) {
													long endTime = obj.optLong("endTime");
													bi.totalMinutes = endTime - startTime;
												}
												if (!obj.isNull("title")) {
													String title = obj.optString("title");
													bi.name = title;
												}
												if (!obj.isNull("uvCount")) {
													int uvCount = (int) obj.optLong("uvCount");
													bi.uvCount = uvCount;
												}
												broadcastStatsList.add(bi);
											}
											// broadcastTimeComparator orders by totalTime, which
											// here is the start timestamp, so the log lists the
											// newest broadcast first.
											Collections.sort(broadcastStatsList, broadcastTimeComparator);
											String memo = "총 방송 갯수 : " + broadcastStatsList.size() + " 개";
											long timestamp = System.currentTimeMillis();
											String datetime = null;
											SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
											try {
												datetime = df.format(new Date(timestamp));
											} catch (Exception e) {
											}
											if (datetime == null) {
												datetime = String.valueOf(timestamp);
											}
											final String filename = datetime + "_" + toFileNamePart(mname) + "_log.xls";
											final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
											WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
											WritableSheet sheet_broadcast = workbook.createSheet("방송내역", 0);
											// Rows 0 to 2 hold the user id, the name and the
											// broadcast count line; row 3 is the header, data
											// starts at row 4, and the average line follows the
											// last data row.
											int countss = 0;
											sheet_broadcast.addCell(new Label(0, countss, uid));
											countss++;
											sheet_broadcast.addCell(new Label(0, countss, mname));
											countss++;
											sheet_broadcast.addCell(new Label(0, countss, memo));
											countss++;
											writeBroadcastDurationHeader(sheet_broadcast, countss);
											countss++;
											double total =0;
											for (BroadcastStats broadCastInfo : broadcastStatsList) {
												total+= (double) broadCastInfo.totalMinutes;
												writeBroadcastDurationRow(sheet_broadcast, broadCastInfo, countss);
												countss++;
											}
											// The average is the summed length divided by the
											// number of broadcasts: lengths of 30 and 60 minutes
											// give 2,700,000 ms. With no broadcasts 0.0 divided by
											// 0 is NaN, and the cast turns it into 0.
											sheet_broadcast.addCell(new Label(0, countss, "평균 방송시간 " + formatDuration((long) (total /broadcastStatsList.size())) + " "));
											countss++;
											workbook.write();
											workbook.close();
											Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
											Uri uri = Uri.parse("file://" + localPath + "/" + filename);
											intent.setData(uri);
											sendBroadcast(intent);

											// The empty string returned here reaches
											// showExcelResult, which only dismisses the dialog and
											// does not change the result text.
											StringBuilder sb = new StringBuilder();
											return sb.toString();
										}
									} catch (JSONException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (IOException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (WriteException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									}
									return null;
								}

								protected void showExcelResult(String s) {
									super.onPostExecute(s);
									progressDialog.dismiss();
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						@Override
						public void onCancelled(FirebaseError firebaseError) {
							progressDialog.dismiss();
						}
					});

				} catch (Exception e) {

				}
			}
			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});

	}
	/**
	 * Takes milliseconds and converts them to whole seconds by integer division, dropping any
	 * remainder under one second. For 5,025,000 ms that gives 5025 s, which splits into 1 hour, 23
	 * minutes and 45 seconds in the hour format.
	 */
	private String formatDuration(long time) {
		int secondTime = (int) (time / 1000);
		String timeStr = secondTime + "초";
		if (time > 3600) {
			int hour = secondTime / 3600;
			secondTime -= hour * 3600;
			timeStr = String.format("%d시간%d분%d초", hour, secondTime / 60, secondTime % 60);
		} else if (time > 60) {
			timeStr = String.format("%d분%d초", secondTime / 60, secondTime % 60);
		}
		return timeStr;
	}

	/**
	 * Lists only the non-zero hour slots, one per line: a count of 3 in slot 21 gives "21 ~ 22 :
	 * 3". A null array gives an empty string.
	 */
	private String formatHourCounts(int[] hours) {
		if (hours == null) return "";
		int length = hours.length;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (hours[i] > 0)
				sb.append(String.format("%d ~ %d : %d\n", i, i + 1, hours[i]));
		}
		return sb.toString();
	}

	/**
	 * Replaces forward and back slashes with underscores so a user name cannot add directories to
	 * the export path. A null name returns null, which string concatenation writes as "null".
	 */
	private String toFileNamePart(String text) {
		if (text == null) return null;
		return text.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Converts the maps returned by a snapshot into a JSONObject, recursing through nested
	 * HashMaps with keys made by toString. An Iterable becomes a JSONArray with its elements added
	 * as they are, without recursion, and any other value, null included, is returned unchanged.
	 */
	private Object toJsonValue(Object object) throws JSONException {
		Object result;
		if (object instanceof HashMap) {
			JSONObject jsonObject = new JSONObject();
			result = jsonObject;
			HashMap map = (HashMap) object;
			for (Object key : map.keySet())
				jsonObject.put(key.toString(), toJsonValue(map.get(key)));
		} else if (object instanceof Iterable) {
			JSONArray array = new JSONArray();
			result = array;
			for (Object value : (Iterable) object)
				array.put(value);
		} else
			result = object;
		return result;
	}

	/**
	 * Chains three reads, profiles, then "vodHistory2" from the second root URL, then every user,
	 * and writes a workbook of six sheets. Each sheet is a filtered view of the same user list,
	 * sorted by one field.
	 */
	private void exportUserStats() {
		Firebase firebase_profile = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
		firebase_profile.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				final HashMap<String, Object> profile_map = (HashMap<String, Object>) dataSnapshot.getValue();
				Firebase firebase_vodHistory = new Firebase(PlupConfig.FIREBASE_URL).child("vodHistory2");
				firebase_vodHistory.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						final HashMap<String, Object> vodHistory_map = (HashMap<String, Object>) dataSnapshot.getValue();
						Firebase user_ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
						// The ordering requested on the server does not survive the conversion
						// into a HashMap, whose iteration order is unspecified; each sheet below
						// sorts the list itself.
						user_ref.orderByChild("like").addListenerForSingleValueEvent(
								new ValueEventListener() {
									@Override
									public void onDataChange(DataSnapshot dataSnapshot) {
										final ArrayList<UserInfo2> mUserInfoList = new ArrayList<UserInfo2>();
										JSONObject json = null;
										try {
											json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
											Log.e("stat", json.toString());
										} catch (JSONException e1) {
										}
										Iterator<String> iter = json.keys();
										while (iter.hasNext()) {
											String key = iter.next();
											String value = null;
											UserInfo2 mUserInfo = new UserInfo2();
											try {
												value = json.getJSONObject(key).toString();
												mUserInfo.setJSON(json.getJSONObject(key));
												mUserInfo.setUid(key);
												try {
													// Name and image come from the profile map; a user
													// with no profile entry throws inside this inner
													// try, and that user keeps whatever UserInfo2 holds
													// by default.
													mUserInfo.setDisplayName((String) ((HashMap<String, Object>) profile_map.get(key)).get("displayName"));
													mUserInfo.setImgPath((String) ((HashMap<String, Object>) profile_map.get(key)).get("imgPath"));
												} catch (Exception e) {
												}
												try {
													// The VOD count is the number of children under
													// "vodHistory2" for that user; users with no entry
													// keep the default count.
													HashMap<String, Object> vodHistory = (HashMap<String, Object>) vodHistory_map.get(key);
													if (vodHistory != null) {
														mUserInfo.setVodCount(vodHistory.size());
														Log.e("stat", "vodSize = " + vodHistory.size());
													}
												} catch (Exception e) {
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											if (value.contains("like"))
												Log.d("stat", "key : " + key + ", value : " + value);
											// Only users whose like value is above -1 enter the
											// list, so every sheet below is drawn from this
											// filtered set.
											if (mUserInfo.getLike() > -1) {
												mUserInfoList.add(mUserInfo);
											}
										}

										new AsyncTask() {
											@Override
											protected Object doInBackground(Object[] objects) {
												return buildUserStatsSheet((Void[]) objects);
											}

											@Override
											protected void onPostExecute(Object o) {
												showExcelDone((Void) o);
											}

											protected Void buildUserStatsSheet(Void... params) {
												Log.e("stat", "start =========================================");
												try {
													long timestamp = System.currentTimeMillis();
													String datetime = null;
													SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
													try {
														datetime = df.format(new Date(timestamp));
													} catch (Exception e) {
													}
													if (datetime == null) {
														datetime = String.valueOf(timestamp);
													}
													final String filename = datetime + ".xls";
													final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
													WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
													// createSheet with index 0 inserts each new sheet in
													// front of the earlier ones, so the finished
													// workbook's tabs are in reverse creation order,
													// with the last sheet created here first.
													WritableSheet sheet_totalppoint = workbook.createSheet("총충전별", 0);
													WritableSheet sheet_point = workbook.createSheet("받은별", 0);
													WritableSheet sheet_like = workbook.createSheet("인기도", 0);
													WritableSheet sheet_cla = workbook.createSheet("제휴사A", 0);
													WritableSheet sheet_click = workbook.createSheet("제휴사B", 0);
													WritableSheet sheet_admin = workbook.createSheet("운영자", 0);
													writeTotalPointHeader(sheet_totalppoint);
													writeTotalPointHeader(sheet_point);
													writeTotalPointHeader(sheet_like);
													writeTotalPointHeader(sheet_cla);
													writeTotalPointHeader(sheet_click);
													writeTotalPointHeader(sheet_admin);

													Log.e("stat", "start =========================================1");
													// The first sheet lists users with a non-negative
													// total ppoint, largest first.
													Collections.sort(mUserInfoList, userTotalPointComparator);
													int countss = 1;
													for (UserInfo2 u : mUserInfoList) {
														if (u.getTotalppoint() > -1) {
															writeTotalPointRow(sheet_totalppoint, u, countss);
															countss++;
														}
													}

													Log.e("stat", "start =========================================2");
													// Sheets list only users with a positive value of
													// the field they sort by; this one uses point, and
													// the next uses like.
													Collections.sort(mUserInfoList, userPointComparator);
													countss = 1;
													for (UserInfo2 u : mUserInfoList) {
														if (u.getPoint() > 0) {
															writeTotalPointRow(sheet_point, u, countss);
															countss++;
														}
													}

													Log.e("stat", "start =========================================3");
													// Collections.sort is stable, so after this like
													// sort, users with equal likes stay in the
													// point-descending order left by the previous sort.
													Collections.sort(mUserInfoList, userLikeComparator);
													countss = 1;
													for (UserInfo2 u : mUserInfoList) {
														if (u.getLike() > 0) {
															writeTotalPointRow(sheet_like, u, countss);
															countss++;
														}
													}

													Log.e("stat", "start =========================================4");
													Collections.sort(mUserInfoList, userLikeComparator);
													countss = 1;
													for (UserInfo2 u : mUserInfoList) {
														// The last three sheets split users by the numeric
														// type field, 100 or 1 here, 200 next and 0 last,
														// each in like-descending order; a user with any
														// other type appears on none of them.
														if (u.getType() == 100 || u.getType() == 1) {
															writeTotalPointRow(sheet_cla, u, countss);
															countss++;
														}
													}

													Log.e("stat", "start =========================================5");
													Collections.sort(mUserInfoList, userLikeComparator);
													countss = 1;
													for (UserInfo2 u : mUserInfoList) {
														if (u.getType() == 200) {
															writeTotalPointRow(sheet_click, u, countss);
															countss++;
														}
													}
													Log.e("stat", "start =========================================6");
													Collections.sort(mUserInfoList, userLikeComparator);
													countss = 1;
													for (UserInfo2 u : mUserInfoList) {
														if (u.getType() == 0) {
															writeTotalPointRow(sheet_admin, u, countss);
															countss++;
														}
													}

													workbook.write();
													workbook.close();

													Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
													Uri uri = Uri.parse("file://" + localPath + "/" + filename);
													intent.setData(uri);
													sendBroadcast(intent);

													// After the file is written, a chooser for the
													// folder and then a view intent are started; if no
													// app can handle them the exception is printed and
													// onPostExecute still shows the finishing toast.
													Intent folderIntent = new Intent(Intent.ACTION_GET_CONTENT);
													String folderPath = localPath;
													Uri folderUri = Uri.parse("file://" + folderPath + "/");
													folderIntent.setDataAndType(folderUri, "file/*");
													startActivity(Intent.createChooser(folderIntent, "Open folder"));

													String selectedFilePath = localPath;
													Uri selectedUri = Uri.parse("file://" + selectedFilePath + "/");
													Intent viewIntent = new Intent(Intent.ACTION_VIEW);
													viewIntent.setData(selectedUri);
													viewIntent.setType("file/*");
													startActivity(viewIntent);
												} catch (Exception ef) {
													ef.printStackTrace();
												}
												Log.e("stat", "end =========================================");
												return null;
											}

											protected void showExcelDone(Void aVoid) {
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
												Toast.makeText(context, "엑셀끝!", Toast.LENGTH_SHORT).show();
											}
										}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
									}

									@Override
									public void onCancelled(FirebaseError firebaseError) {
										Log.e("stat", firebaseError.toString());
									}
								});

					}

					@Override
					public void onCancelled(FirebaseError firebaseError) {
					}
				});

			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});
	}

	/**
	 * Writes row 0 with the 14 column titles, 0 to 13, in the same order as writeTotalPointRow, in
	 * 20-point bold italic Arial. A failing cell ends the header there, because all cells share
	 * one try.
	 */
	private void writeTotalPointHeader(WritableSheet sheet) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 20, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(0, 0, "id", arial10format));
			sheet.addCell(new Label(1, 0, "이름", arial10format));
			sheet.addCell(new Label(2, 0, "인기도", arial10format));
			sheet.addCell(new Label(3, 0, "받은별", arial10format));
			sheet.addCell(new Label(4, 0, "총받은별", arial10format));
			sheet.addCell(new Label(5, 0, "결제별", arial10format));
			sheet.addCell(new Label(6, 0, "총결제별", arial10format));
			sheet.addCell(new Label(7, 0, "타입", arial10format));
			sheet.addCell(new Label(8, 0, "이미지", arial10format));
			sheet.addCell(new Label(9, 0, "vod갯수", arial10format));
			sheet.addCell(new Label(10, 0, "subscribers", arial10format));
			sheet.addCell(new Label(11, 0, "mysubscribers", arial10format));
			sheet.addCell(new Label(12, 0, "마지막접속", arial10format));
			sheet.addCell(new Label(13, 0, "가입날짜", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Nine titles for the last-login sheet, matching writeLastLoginRow column for column, in the
	 * same 20-point bold italic style.
	 */
	private void writeLastLoginHeader(WritableSheet sheet) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 20, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(0, 0, "id", arial10format));
			sheet.addCell(new Label(1, 0, "이름", arial10format));
			sheet.addCell(new Label(2, 0, "인기도", arial10format));
			sheet.addCell(new Label(3, 0, "이미지", arial10format));
			sheet.addCell(new Label(4, 0, "subscribers", arial10format));
			sheet.addCell(new Label(5, 0, "mysubscribers", arial10format));
			sheet.addCell(new Label(6, 0, "마지막접속", arial10format));
			sheet.addCell(new Label(7, 0, "가입날짜", arial10format));
			sheet.addCell(new Label(8, 0, "유지일수", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Five titles for the per-user broadcast-time sheet, matching writeBroadcastStatsRow.
	 */
	private void writeBroadcastStatsHeader(WritableSheet sheet) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 20, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(0, 0, "id", arial10format));
			sheet.addCell(new Label(1, 0, "총방송시간", arial10format));
			sheet.addCell(new Label(2, 0, "방송횟수", arial10format));
			sheet.addCell(new Label(3, 0, "닉네임", arial10format));
			sheet.addCell(new Label(4, 0, "이미지", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every cell is a text label built with "" +, so numbers become decimal text and a null field
	 * becomes "null"; spreadsheet sorting on these columns is therefore textual.
	 */
	private void writeTotalPointRow(WritableSheet sheet_totalppoint, UserInfo2 u, int countss) {
		try {
			sheet_totalppoint.addCell(new Label(0, countss, "" + u.getUid()));
			sheet_totalppoint.addCell(new Label(1, countss, "" + u.getDisplayName()));
			sheet_totalppoint.addCell(new Label(2, countss, "" + u.getLike()));
			sheet_totalppoint.addCell(new Label(3, countss, "" + u.getPoint()));
			sheet_totalppoint.addCell(new Label(4, countss, "" + u.getTotalpoint()));
			sheet_totalppoint.addCell(new Label(5, countss, "" + u.getPpoint()));
			sheet_totalppoint.addCell(new Label(6, countss, "" + u.getTotalppoint()));
			sheet_totalppoint.addCell(new Label(7, countss, "" + u.getType()));
			sheet_totalppoint.addCell(new Label(8, countss, "" + u.getImgPath()));
			sheet_totalppoint.addCell(new Label(9, countss, "" + u.getVodCount()));
			sheet_totalppoint.addCell(new Label(10, countss, "" + u.getSubscribersCount()));
			sheet_totalppoint.addCell(new Label(11, countss, "" + u.getMysubscribersCount()));
			sheet_totalppoint.addCell(new Label(12, countss, "" + formatDateTime(u.getLastDate())));
			sheet_totalppoint.addCell(new Label(13, countss, "" + formatDateTime(u.getRegDate())));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	private void writeLastLoginRow(WritableSheet sheet_totalppoint, UserInfo2 u, int countss) {
		try {
			sheet_totalppoint.addCell(new Label(0, countss, "" + u.getUid()));
			sheet_totalppoint.addCell(new Label(1, countss, "" + u.getDisplayName()));
			sheet_totalppoint.addCell(new Label(2, countss, "" + u.getLike()));
			sheet_totalppoint.addCell(new Label(3, countss, "" + u.getImgPath()));
			sheet_totalppoint.addCell(new Label(4, countss, "" + u.getSubscribersCount()));
			sheet_totalppoint.addCell(new Label(5, countss, "" + u.getMysubscribersCount()));
			sheet_totalppoint.addCell(new Label(6, countss, "" + formatDateTime(u.getLastDate())));
			sheet_totalppoint.addCell(new Label(7, countss, "" + formatDateTime(u.getRegDate())));
			// Days kept counts whole days between registration and last visit plus one: the same
			// day gives 1, and 36 hours apart gives 1 + 1 = 2.
			sheet_totalppoint.addCell(new Label(8, countss, "" + ((u.getLastDate() - u.getRegDate())/DateUtils.DAY_IN_MILLIS +1 )));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the broadcast count is written as a numeric cell; total time is formatted text from
	 * formatDuration.
	 */
	private void writeBroadcastStatsRow(WritableSheet sheet_broadcast, BroadcastStats bi, int countss) {
		try {
			sheet_broadcast.addCell(new Label(0, countss, bi.uid));
			sheet_broadcast.addCell(new Label(1, countss, formatDuration(bi.totalTime)));
			sheet_broadcast.addCell(new Number(2, countss, bi.broadcastCount));
			sheet_broadcast.addCell(new Label(3, countss, bi.name));
			sheet_broadcast.addCell(new Label(4, countss, bi.imgPath));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Titles start at column 1 on the given row, leaving column 0 for the id, name and count lines
	 * written above it.
	 */
	private void writeBroadcastDurationHeader(WritableSheet sheet, int count) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 20, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(1, count, "방송시작시간", arial10format));
			sheet.addCell(new Label(2, count, "총방송시간", arial10format));
			sheet.addCell(new Label(3, count, "제목", arial10format));
			sheet.addCell(new Label(4, count, "총인원수", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column 1 formats totalTime as a date because the per-user log stores the start timestamp
	 * there, and column 2 formats totalMinutes, which holds the length in milliseconds.
	 */
	private void writeBroadcastDurationRow(WritableSheet sheet_broadcast, BroadcastStats bi, int countss) {
		try {
			sheet_broadcast.addCell(new Label(1, countss, formatDateTime(bi.totalTime)));
			sheet_broadcast.addCell(new Label(2, countss, formatDuration(bi.totalMinutes)));
			sheet_broadcast.addCell(new Label(3, countss, bi.name));
			sheet_broadcast.addCell(new Label(4, countss, "" + bi.uvCount));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats in the device's time zone with "kk", so midnight shows as hour 24 of the same date;
	 * if formatting throws, the raw millisecond value is returned as text.
	 */
	private String formatDateTime(long timestamp) {
		String datetime = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		try {
			datetime = df.format(new Date(timestamp));
		} catch (Exception e) {
		}
		if (datetime == null) {
			datetime = String.valueOf(timestamp);
		}
		return datetime;
	}

	/**
	 * Nine payment titles at the given row, starting at column 1, in the same order as
	 * writePaymentRow.
	 */
	private void writePaymentHeader(WritableSheet sheet, int count) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 20, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(1, count, "결제시간", arial10format));
			sheet.addCell(new Label(2, count, "이름", arial10format));
			sheet.addCell(new Label(3, count, "OS", arial10format));
			sheet.addCell(new Label(4, count, "ID", arial10format));
			sheet.addCell(new Label(5, count, "금액", arial10format));
			sheet.addCell(new Label(6, count, "충전포인트", arial10format));
			sheet.addCell(new Label(7, count, "아이템코드", arial10format));
			sheet.addCell(new Label(8, count, "아이템코드2", arial10format));
			sheet.addCell(new Label(9, count, "토큰", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	private void writePaymentRow(WritableSheet sheet_broadcast, PcHistoryInfo bi, int countss) {
		try {
			sheet_broadcast.addCell(new Label(1, countss, formatDateTime(bi.getDatetime())));
			sheet_broadcast.addCell(new Label(2, countss, bi.getDisplayName()));
			sheet_broadcast.addCell(new Label(3, countss, bi.getOs()));
			sheet_broadcast.addCell(new Label(4, countss, bi.getUid()));
			sheet_broadcast.addCell(new Label(5, countss, "" + bi.getMoney()));
			sheet_broadcast.addCell(new Label(6, countss, "" + bi.getPoint()));
			sheet_broadcast.addCell(new Label(7, countss, bi.getItemCode()));
			sheet_broadcast.addCell(new Label(8, countss, bi.getReceipt()));
			sheet_broadcast.addCell(new Label(9, countss, bi.getToken()));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports all payments in the range to a workbook: profiles give names, "pcHistory" gives
	 * payments grouped by user and keyed by payment time in milliseconds.
	 */
	private void exportPaymentHistory() {
		showProgress();
		final long startTime = getStartTimeMillis();
		final long endTime = getEndTimeMillis();
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {

					final HashMap<String, Object> dataValues = (HashMap<String, Object>) dataSnapshot.getValue();

					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("pcHistory");
					firebase.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							final HashMap valueMap = (HashMap) dataSnapshot.getValue();

							new AsyncTask() {
								@Override
								protected Object doInBackground(Object[] objects) {
									return buildPaymentSheet((Void[]) objects);
								}

								@Override
								protected void onPostExecute(Object o) {
									showExcelResult((String) o);
								}

								protected String buildPaymentSheet(Void... params) {
									try {
										JSONObject json = (JSONObject) toJsonValue(valueMap);
										Iterator<String> iter = json.keys();
										if (iter != null) {
											ArrayList<PcHistoryInfo> mPcHistoryInfo = new ArrayList<PcHistoryInfo>();
											while (iter.hasNext()) {
												String key = iter.next();
												JSONObject obj = json.getJSONObject(key);
												Iterator<String> iter2 = obj.keys();
												if (iter2 != null) {
													while (iter2.hasNext()) {
														String itemKey = iter2.next();
														JSONObject obj2 = obj.getJSONObject(itemKey);
														long start = Long.parseLong(itemKey);
														// The payment time comes from the child key, and
														// only times inside the half-open range are kept.
														if (start >= startTime && start < endTime) {
															PcHistoryInfo bi = new PcHistoryInfo();
															bi.setUid(key);
															HashMap<String, Object> userInfo = (HashMap<String, Object>) dataValues.get(key);

															if (userInfo != null){
																bi.setDisplayName((String) userInfo.get("displayName"));
															}
															bi.setDatetime(start);
															// Fields are copied only when present and non-null;
															// absent ones keep whatever PcHistoryInfo holds by
															// default.
															if(!obj2.isNull("itemCode"))
																bi.setItemCode(obj2.optString("itemCode"));
															if(!obj2.isNull("os"))
																bi.setOs(obj2.optString("os"));
															if(!obj2.isNull("receipt"))
																bi.setReceipt(obj2.optString("receipt"));
															if(!obj2.isNull("token"))
																bi.setToken(obj2.optString("token"));
															if(!obj2.isNull("point"))
																bi.setPoint(obj2.optLong("point"));
															if(!obj2.isNull("money"))
																bi.setMoney(obj2.optLong("money"));
															mPcHistoryInfo.add(bi);
														}
													}
												}
											}
											// Newest payment first.
											Collections.sort(mPcHistoryInfo, pcHistoryDatetimeComparator);

											long timestamp = System.currentTimeMillis();
											String datetime = null;
											SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
											try {
												datetime = df.format(new Date(timestamp));
											} catch (Exception e) {
											}
											if (datetime == null) {
												datetime = String.valueOf(timestamp);
											}
											final String filename = datetime + "_결제내역.xls";
											final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
											WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
											WritableSheet sheet_broadcast = workbook.createSheet("내역", 0);
											int countss = 0;
											// Row 0 shows the range. Because of the "kk" format, a
											// range of the single day D reads as D 24:00:00 ~ D+1
											// 24:00:00, where the second value is the exclusive
											// end.
											sheet_broadcast.addCell(new Label(0, countss, formatDateTime(startTime) + "~" + formatDateTime(endTime)));
											countss++;
											sheet_broadcast.addCell(new Label(0, countss, "결제수:" + mPcHistoryInfo.size()));
											countss++;
											long ios = 0;
											long android = 0;
											long iosCount = 0;
											long androidCount = 0;
											// Only an os value of exactly "android" goes to the
											// first total; every other value, a missing one
											// included, is added to the second line's total and
											// count.
											for (PcHistoryInfo broadCastInfo : mPcHistoryInfo) {
												if("android".equals(broadCastInfo.getOs())){
													android += broadCastInfo.getMoney();
													androidCount++;
												}
												else{
													ios += broadCastInfo.getMoney();
													iosCount++;
												}
											}
											sheet_broadcast.addCell(new Label(0, countss, "android결제금액:" + android+"원 => "+androidCount+"개"));
											countss++;
											sheet_broadcast.addCell(new Label(0, countss, "ios결제금액:$" + ios+" => "+iosCount+"개"));
											countss++;
											// Rows 0 to 3 hold the range, the count and the two
											// platform totals, so the header is row 4 and payments
											// start at row 5.
											writePaymentHeader(sheet_broadcast, countss);
											countss++;
											for (PcHistoryInfo broadCastInfo : mPcHistoryInfo) {
												writePaymentRow(sheet_broadcast, broadCastInfo, countss);
												countss++;
											}
											workbook.write();
											workbook.close();

											Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
											Uri uri = Uri.parse("file://" + localPath + "/" + filename);
											intent.setData(uri);
											sendBroadcast(intent);

											StringBuilder sb = new StringBuilder();
											return sb.toString();
										}
									} catch (JSONException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (IOException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (WriteException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									}
									return null;
								}

								protected void showExcelResult(String s) {
									super.onPostExecute(s);
									progressDialog.dismiss();
									resultView.setText(s);
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}

						@Override
						public void onCancelled(FirebaseError firebaseError) {
							progressDialog.dismiss();
						}
					});

				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					progressDialog.dismiss();
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Exports the subscribers of one user: profiles give names and images, the whole user node
	 * gives each user's dates and the target user's "subscribers" child.
	 */
	private void exportSubscriberList(final String uid, final String name) {
		showProgress();
		Firebase profileRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
		profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {
					final HashMap<String, Object> dataValues = (HashMap<String, Object>) dataSnapshot.getValue();
					Firebase userRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
					userRef.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							final HashMap valueMap = (HashMap) dataSnapshot.getValue();
							new AsyncTask() {
								@Override
								protected Object doInBackground(Object[] objects) {
									return buildSubscriberSheet((Void[]) objects);
								}

								@Override
								protected void onPostExecute(Object o) {
									showExcelResult((String) o);
								}

								protected String buildSubscriberSheet(Void... params) {
									try {
										JSONObject json = (JSONObject) toJsonValue(valueMap);
										Iterator<String> iter = json.keys();
										if (iter != null) {
											userSummaries = new ArrayList<UserSummary>();
											ArrayList<String> mSubscriberList = new ArrayList<String>();
											while (iter.hasNext()) {
												String key = iter.next();
												JSONObject obj = json.getJSONObject(key);
												UserSummary info = new UserSummary();
												info.uid = key;
												// Only the target user's "subscribers" keys are
												// collected. If that user has no such child,
												// getJSONObject throws, the exception is logged
												// below, and no workbook is written.
												if(uid.equals(info.uid)){
													JSONObject obj2 = obj.getJSONObject("subscribers");
													Iterator<String> iter2 = obj2.keys();
													if (iter2 != null) {
														while (iter2.hasNext()) {
															String key2 = iter2.next();
															mSubscriberList.add(key2);
														}
													}
												}

												try {
													info.regDate = obj.optLong("regDate");
												} catch (Exception e) {
												}
												// A missing lastDate leaves 0, which sorts after
												// every real date under the descending comparator.
												if(!obj.isNull("lastDate"))
													info.lastDate = obj.optLong("lastDate");

												HashMap<String, Object> userInfo = (HashMap<String, Object>) dataValues.get(key);
												if (userInfo != null){
													info.displayName = (String) userInfo.get("displayName");
													info.imgPath = (String) userInfo.get("imgPath");
												}
												userSummaries.add(info);
											}
											Collections.sort(userSummaries, userSummaryLastDateComparator);

											long timestamp = System.currentTimeMillis();
											String datetime = null;
											SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
											try {
												datetime = df.format(new Date(timestamp));
											} catch (Exception e) {
											}
											if (datetime == null) {
												datetime = String.valueOf(timestamp);
											}
											final String filename = datetime + "_"+toFileNamePart(name)+"_log.xls";
											final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
											WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
											WritableSheet sheet_broadcast = workbook.createSheet("애청자리스트", 0);
											int countss = 0;
											writeSubscriberHeader(sheet_broadcast, countss);
											countss++;
											if(mSubscriberList.size()>0){
												// Rows follow the iteration order of the subscriber
												// keys; each key is matched by a linear search over
												// all users and written once, and a key with no user
												// entry produces no row.
												for(String str: mSubscriberList){
													if(!TextUtils.isEmpty(str)) {
														for (UserSummary user : userSummaries) {
															if (str.equals(user.uid)) {
																writeSubscriberRow(sheet_broadcast, user, countss);
																countss++;
																break;
															}
														}
													}
												}
											}

											workbook.write();
											workbook.close();

											Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
											Uri uri = Uri.parse("file://" + localPath + "/" + filename);
											intent.setData(uri);
											sendBroadcast(intent);

											StringBuilder sb = new StringBuilder();
											return sb.toString();
										}
									} catch (JSONException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (IOException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (WriteException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									}
									return null;
								}

								protected void showExcelResult(String s) {
									super.onPostExecute(s);
									progressDialog.dismiss();
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}
						@Override
						public void onCancelled(FirebaseError firebaseError) {
						}
					});

				} catch (Exception e) {

				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});
	}

	private void writeSubscriberHeader(WritableSheet sheet, int count) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 15, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(0, count, "id", arial10format));
			sheet.addCell(new Label(1, count, "닉네임", arial10format));
			sheet.addCell(new Label(2, count, "이미지", arial10format));
			sheet.addCell(new Label(3, count, "가입날짜", arial10format));
			sheet.addCell(new Label(4, count, "마지막접속", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	private void writeSubscriberRow(WritableSheet sheet_broadcast, UserSummary bi, int countss) {
		try {
			sheet_broadcast.addCell(new Label(0, countss, bi.uid));
			sheet_broadcast.addCell(new Label(1, countss, bi.displayName));
			sheet_broadcast.addCell(new Label(2, countss, bi.imgPath));
			sheet_broadcast.addCell(new Label(3, countss, formatDateTime(bi.regDate)));
			sheet_broadcast.addCell(new Label(4, countss, formatDateTime(bi.lastDate)));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports every broadcast in the range, one row per broadcast, with the broadcaster's name and
	 * image taken from the profiles.
	 */
	private void exportBroadcastList() {
		showProgress();
		final long startTime = getStartTimeMillis();
		final long endTime = getEndTimeMillis();
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {

					final HashMap<String, Object> dataValues = (HashMap<String, Object>) dataSnapshot.getValue();

					Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("brHistory");
					firebase.addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							final HashMap valueMap = (HashMap) dataSnapshot.getValue();

							new AsyncTask() {
								@Override
								protected Object doInBackground(Object[] objects) {
									return buildBroadcastListSheet((Void[]) objects);
								}

								@Override
								protected void onPostExecute(Object o) {
									showExcelResult((String) o);
								}

								protected String buildBroadcastListSheet(Void... params) {
									try {
										JSONObject json = (JSONObject) toJsonValue(valueMap);
										Iterator<String> iter = json.keys();
										if (iter != null) {
											ArrayList<BroadcastInfo> broadcastList = new ArrayList<BroadcastInfo>();
											while (iter.hasNext()) {
												String key = iter.next();
												JSONObject obj = json.getJSONObject(key);
												Iterator<String> iter2 = obj.keys();
												if(iter2 != null){
													while(iter2.hasNext()){
														String itemKey = iter2.next();
														JSONObject obj2 = obj.getJSONObject(itemKey);
														BroadcastInfo data = new BroadcastInfo();
														data.uid = key;
														long start = Long.parseLong(itemKey);
														long end = obj2.optLong("endTime");
														// Same rule as the other broadcast reports: the
														// start key must lie in the half-open range and
														// endTime must be after it.
														if (start >= startTime && start < endTime && end > start) {
															data.startTime = start;
															data.endTime = end;
															data.title = obj2.optString("title");
															data.uvCount = (int) obj2.optLong("uvCount");
															HashMap<String, Object> userInfo = (HashMap<String, Object>) dataValues.get(data.uid);
															if(userInfo != null){
																data.displayName = (String) userInfo.get("displayName");
																data.imgPath = (String) userInfo.get("imgPath");
															}
															broadcastList.add(data);
														}
													}
												}
											}

											long timestamp = System.currentTimeMillis();
											String datetime = null;
											SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
											try {
												datetime = df.format(new Date(timestamp));
											} catch (Exception e) {
											}
											if (datetime == null) {
												datetime = String.valueOf(timestamp);
											}
											final String filename = datetime + "_date_broadcast.xls";
											final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
											WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
											WritableSheet sheet_broadcast = workbook.createSheet("방송내역", 0);
											writeBroadcastListHeader(sheet_broadcast, 0);
											int countss = 1;
											// Newest broadcast first; the header occupies row 0
											// and data starts at row 1.
											Collections.sort(broadcastList, broadcastStartComparator);
											for (BroadcastInfo broadCastInfo : broadcastList) {
												writeBroadcastListRow(sheet_broadcast, broadCastInfo, countss);
												countss++;
											}

											workbook.write();
											workbook.close();

											Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
											Uri uri = Uri.parse("file://" + localPath + "/" + filename);
											intent.setData(uri);
											sendBroadcast(intent);

											StringBuilder sb = new StringBuilder();
											return sb.toString();
										}
									} catch (JSONException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (IOException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									} catch (WriteException e) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									}
									return null;
								}

								protected void showExcelResult(String s) {
									super.onPostExecute(s);
									progressDialog.dismiss();
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						}

						@Override
						public void onCancelled(FirebaseError firebaseError) {
							progressDialog.dismiss();
						}
					});

				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					progressDialog.dismiss();
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				progressDialog.dismiss();
			}
		});
	}

	private void writeBroadcastListHeader(WritableSheet sheet, int count) {
		try {
			WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 15, WritableFont.BOLD, true);
			WritableCellFormat arial10format = new WritableCellFormat(arial10font);
			sheet.addCell(new Label(0, count, "id", arial10format));
			sheet.addCell(new Label(1, count, "닉네임", arial10format));
			sheet.addCell(new Label(2, count, "이미지", arial10format));
			sheet.addCell(new Label(3, count, "시작시간", arial10format));
			sheet.addCell(new Label(4, count, "종료시간", arial10format));
			sheet.addCell(new Label(5, count, "방송시간", arial10format));
			sheet.addCell(new Label(6, count, "방송제목", arial10format));
			sheet.addCell(new Label(7, count, "시청자수", arial10format));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}

	private void writeBroadcastListRow(WritableSheet sheet_broadcast, BroadcastInfo bi, int countss) {
		try {
			sheet_broadcast.addCell(new Label(0, countss, bi.uid));
			sheet_broadcast.addCell(new Label(1, countss, bi.displayName));
			sheet_broadcast.addCell(new Label(2, countss, bi.imgPath));
			sheet_broadcast.addCell(new Label(3, countss, formatDateTime(bi.startTime)));
			sheet_broadcast.addCell(new Label(4, countss, formatDateTime(bi.endTime)));
			// The duration column is end minus start, formatted by formatDuration.
			sheet_broadcast.addCell(new Label(5, countss, formatDuration(bi.endTime - bi.startTime)));
			sheet_broadcast.addCell(new Label(6, countss, bi.title));
			sheet_broadcast.addCell(new Label(7, countss, String.valueOf(bi.uvCount)));
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Exports users whose last visit falls in the range, sorted by last visit, newest first, with
	 * a count of days kept.
	 */
	private void exportLastLogin() {
		showProgress();
		final long startTime = getStartTimeMillis();
		final long endTime = getEndTimeMillis();
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("profile");
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {
					final HashMap<String, Object> profile_map = (HashMap<String, Object>) dataSnapshot.getValue();
					Firebase user_ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
					// The server range is inclusive at both ends, so a lastDate exactly at
					// endTime, midnight after the end day, is included here, unlike the half-open
					// filters used in the task code.
					user_ref.orderByChild("lastDate").startAt(startTime).endAt(endTime).addListenerForSingleValueEvent(
							new ValueEventListener() {
								@Override
								public void onDataChange(DataSnapshot dataSnapshot) {
									final ArrayList<UserInfo2> mUserInfoList = new ArrayList<UserInfo2>();
									JSONObject json = null;
									try {
										json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
									} catch (JSONException e) {
									}
									// If the range matches no users, the snapshot value is null,
									// and the sheet is written with no rows.
									if (json == null) {
										json = new JSONObject();
									}
									Iterator<String> iter = json.keys();
									while (iter.hasNext()) {
										String key = iter.next();
										UserInfo2 mUserInfo = new UserInfo2();
										try {
											String value = json.getJSONObject(key).toString();
											mUserInfo.setJSON(json.getJSONObject(key));
											mUserInfo.setUid(key);
											try {
												// A user missing from the profile map throws inside
												// the inner try and keeps the default name and
												// image.
												mUserInfo.setDisplayName((String) ((HashMap<String, Object>) profile_map.get(key)).get("displayName"));
												mUserInfo.setImgPath((String) ((HashMap<String, Object>) profile_map.get(key)).get("imgPath"));
											} catch (Exception e) {
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										mUserInfoList.add(mUserInfo);
									}

									new AsyncTask() {
										@Override
										protected Object doInBackground(Object[] objects) {
											return buildLastLoginSheet((Void[]) objects);
										}

										@Override
										protected void onPostExecute(Object o) {
											showExcelDone((Void) o);
										}

										protected Void buildLastLoginSheet(Void... params) {
											Log.e("stat", "start =========================================");
											try {
												long timestamp = System.currentTimeMillis();
												String datetime = null;
												SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
												try {
													datetime = df.format(new Date(timestamp));
												} catch (Exception e) {
												}
												if (datetime == null) {
													datetime = String.valueOf(timestamp);
												}
												final String filename = datetime + "_lastlogin.xls";
												final String localPath = PlupConfig.PlupPreferences.getProfileFile(context).getAbsolutePath();
												WritableWorkbook workbook = Workbook.createWorkbook(new File(localPath + "/" + filename));
												WritableSheet sheet_totalppoint = workbook.createSheet("LastLogin", 0);
												writeLastLoginHeader(sheet_totalppoint);
												Log.e("stat", "start =========================================1");
												Collections.sort(mUserInfoList, userLastDateComparator);
												int countss = 1;
												for (UserInfo2 u : mUserInfoList) {
													// Only users with a total ppoint above -1 get a row;
													// row numbers stay consecutive because countss
													// advances only when a row is written.
													if (u.getTotalppoint() > -1) {
														writeLastLoginRow(sheet_totalppoint, u, countss);
														countss++;
													}
												}
												workbook.write();
												workbook.close();

												Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
												Uri uri = Uri.parse("file://" + localPath + "/" + filename);
												intent.setData(uri);
												sendBroadcast(intent);

												Intent folderIntent = new Intent(Intent.ACTION_GET_CONTENT);
												String folderPath = localPath;
												Uri folderUri = Uri.parse("file://" + folderPath + "/");
												folderIntent.setDataAndType(folderUri, "file/*");
												startActivity(Intent.createChooser(folderIntent, "Open folder"));

												String selectedFilePath = localPath;
												Uri selectedUri = Uri.parse("file://" + selectedFilePath + "/");
												Intent viewIntent = new Intent(Intent.ACTION_VIEW);
												viewIntent.setData(selectedUri);
												viewIntent.setType("file/*");
												startActivity(viewIntent);
											} catch (Exception ef) {
												ef.printStackTrace();
											}
											Log.e("stat", "end =========================================");
											return null;
										}

										protected void showExcelDone(Void aVoid) {
											if (progressDialog != null) {
												progressDialog.dismiss();
											}
											Toast.makeText(context, "엑셀끝!", Toast.LENGTH_SHORT).show();
										}
									}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
								}

								@Override
								public void onCancelled(FirebaseError firebaseError) {
									progressDialog.dismiss();
								}
							});

				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
					progressDialog.dismiss();
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				progressDialog.dismiss();
			}
		});
	}
	/**
	 * Compute live broadcast stats.
	 */
	private class BroadcastStatsTask extends AsyncTask {
		/**
		 * The snapshot comes in through the constructor. stats is filled in doInBackground and
		 * read in onPostExecute, and AsyncTask makes those writes visible to the main thread.
		 */
		private DataSnapshot snapshot;
		private BroadcastStats stats = new BroadcastStats();

		@Override
		protected Object doInBackground(Object[] objects) {
			return computeBroadcastStats((Long[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showBroadcastStats((Void) o);
		}

		public BroadcastStatsTask(DataSnapshot dataSnapshot) {
			snapshot = dataSnapshot;
		}

		/**
		 * Reads the flat node in which each child is one broadcast carrying its own startTime,
		 * endTime and uid, unlike "brHistory", which groups broadcasts by user.
		 */
		protected Void computeBroadcastStats(Long... params) {
			long startTime = params[0];
			long endTime = params[1];
			ArrayList<String> userList = new ArrayList<String>();
			try {
				JSONObject json = (JSONObject) toJsonValue((HashMap<String, Object>) snapshot.getValue());
				Iterator<String> iter = json.keys();
				if (iter != null) {
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject obj2 = json.getJSONObject(key);
						try {
							long start = obj2.optLong("startTime");
							long end = obj2.optLong("endTime");
							String user_id = obj2.optString("uid");
							if (start >= startTime && start < endTime && end > start) {
								stats.broadcastCount++;
								// Minutes are truncated per broadcast before summing: 150,000 ms
								// adds 2 minutes, so many short broadcasts can add up to less than
								// their real total.
								stats.totalMinutes += (end - start) / (1000 * 60);
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(start);
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								stats.countHour(hour);
								// Distinct broadcasters are tracked with a linear scan of
								// userList; each uid raises uvCount once, on its first counted
								// broadcast.
								boolean isexist = false;
								for (String uid : userList) {
									if (uid.equals(user_id)) {
										isexist = true;
										break;
									}
								}
								if (!isexist) {
									stats.uvCount++;
									userList.add(user_id);
								}
							}
						}
						catch(Exception e){

						}
					}
				}
			} catch (JSONException e) {
			}
			return null;
		}

		/**
		 * The average is integer minutes divided by the broadcast count, so 95 minutes over 2
		 * broadcasts shows 47; with no broadcasts 0 is shown instead of dividing by zero.
		 */
		protected void showBroadcastStats(Void aVoid) {
			if (progressDialog != null) {
				progressDialog.hide();
			}
			String result = "총 방송횟수 : " + stats.broadcastCount + "\n총 방송한사람(UV) : " + stats.uvCount + "\n총 방송시간 : " + stats.totalMinutes
					+ "분\n평균 방송 시간 : " + (stats.broadcastCount > 0 ? stats.totalMinutes / stats.broadcastCount : 0) + "분\n";
			result += formatHourCounts(stats.hourCounts);
			resultView.setText(result);
		}
	}

	/**
	 * Compute user counts.
	 */
	private class UserCountTask extends AsyncTask {
		/**
		 * totalUsers counts every user in the snapshot; for the "user" target the server query has
		 * already limited that to users registered up to the end of the range.
		 */
		private DataSnapshot snapshot;
		private int totalUsers = 0;
		private int newUsers = 0;
		private int returningUsers = 0;

		@Override
		protected Object doInBackground(Object[] objects) {
			return computeUserCounts((Long[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showUserCounts((Void) o);
		}

		public UserCountTask(DataSnapshot dataSnapshot) {
			snapshot = dataSnapshot;
		}

		protected Void computeUserCounts(Long... params) {
			long startTime = params[0];
			long endTime = params[1];
			try {
				JSONObject json = (JSONObject) toJsonValue((HashMap<String, Object>) snapshot.getValue());
				Iterator<String> iter = json.keys();
				if (iter != null) {
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject obj = json.getJSONObject(key);
						long regData = obj.optLong("regDate");
						long lastData = obj.optLong("lastDate");
						totalUsers++;
						if (regData >= startTime && regData < endTime) {
							newUsers++;
						}
						// A user can count as both new and a recent visitor. A missing lastDate
						// reads as 0, so it falls outside any range that does not include time
						// zero.
						if (lastData >= startTime && lastData < endTime) {
							returningUsers++;
						}
					}
				}
			} catch (JSONException e) {
			}
			return null;
		}

		protected void showUserCounts(Void aVoid) {
			if (progressDialog != null) {
				progressDialog.hide();
			}
			String result = "총 유저수 : " + totalUsers + "\n기간 내 가입자수 : " + newUsers + "\n기간 내 마지막 방문자수(중복제외) : " + returningUsers;
			resultView.setText(result);
		}
	}

	/**
	 * Compute payment stats.
	 */
	private class PaymentStatsTask extends AsyncTask {
		/**
		 * The six counters hold payment counts, paying users and money per platform; they are
		 * filled on the background thread and read in showPaymentStats.
		 */
		private DataSnapshot snapshot;
		private int androidUsers = 0;
		private int iosUsers = 0;
		private int androidCount = 0;
		private int iosCount = 0;
		private double androidMoney = 0;
		private double iosMoney = 0;
		private ArrayList<String> seenUids = new ArrayList<String>();

		@Override
		protected Object doInBackground(Object[] objects) {
			return computePaymentStats((Long[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			showPaymentStats((Void) o);
		}

		public PaymentStatsTask(DataSnapshot dataSnapShot) {
			snapshot = dataSnapShot;
		}

		protected Void computePaymentStats(Long... params) {
			long startTime = params[0];
			long endTime = params[1];
			seenUids.add("fdsafsa");
			try {
				JSONObject json = (JSONObject) toJsonValue((HashMap<String, Object>) snapshot.getValue());
				Iterator<String> iter = json.keys();
				if (iter != null) {
					while (iter.hasNext()) {
						String key = iter.next();
						if(!seenUids.contains(key)) {
							JSONObject obj = json.getJSONObject(key);
							Iterator<String> iter2 = obj.keys();
							if (iter2 != null) {
								boolean isExist = false;
								while (iter2.hasNext()) {
									try {
										// The child key is the payment time; a key that is not a
										// number throws and that one payment is skipped by the
										// catch below.
										long start = Long.parseLong(iter2.next());
										JSONObject obj2 = obj.getJSONObject(String.valueOf(start));
										double money = obj2.optDouble("money");
										String os = obj2.optString("os");
										// Only an os of exactly "ios" goes to the iOS totals;
										// every other value, a missing one included, counts as
										// Android.
										if ("ios".equals(os)) {
											if (start >= startTime && start < endTime) {
												iosCount++;
												iosMoney += money;
												// isExist is per user and shared by both branches,
												// so each uid adds at most one to androidUsers and
												// iosUsers together.
												if (!isExist) {
													iosUsers++;
													isExist = true;
												}
											}
										} else {
											if (start >= startTime && start < endTime) {
												androidCount++;
												androidMoney += money;
												Log.d("admin.payment", "uid = " + key);
												if (!isExist) {
													androidUsers++;
													isExist = true;
												}
											}
										}
									}
									catch (Exception e){

									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
			}
			return null;
		}

		protected void showPaymentStats(Void aVoid) {
			if (progressDialog != null) {
				progressDialog.hide();
			}
			String result = "Android\n";
			result += "- 기간 내 결제수 : " + androidCount + "\n";
			result += "- 기간 내 결제 유저 수 : " + androidUsers + "\n";
			result += "- 기간 내 결제금액 : " + androidMoney + "\n";
			result += "\nIOS\n";
			result += "- 기간 내 결제수 : " + iosCount + "\n";
			result += "- 기간 내 결제 유저 수 : " + iosUsers + "\n";
			result += "- 기간 내 결제금액 : " + iosMoney;
			resultView.setText(result);
		}
	}
	/**
	 * Every comparator here sorts in descending order and returns 0 on equal values;
	 * Collections.sort is stable, so equal items keep the order they had before sorting.
	 */
	private Comparator<UserInfo2> userTotalPointComparator = new Comparator<UserInfo2>() {
		@Override
		public int compare(UserInfo2 item1, UserInfo2 item2) {
			return  (item1.getTotalppoint() > item2.getTotalppoint() ? -1 :
					(item1.getTotalppoint() == item2.getTotalppoint() ? 0 : 1));
		}
	};
	private Comparator<UserInfo2> userPointComparator = new Comparator<UserInfo2>() {
		@Override
		public int compare(UserInfo2 item1, UserInfo2 item2) {
			return  (item1.getPoint() > item2.getPoint() ? -1 :
					(item1.getPoint() == item2.getPoint() ? 0 : 1));
		}
	};
	private Comparator<UserInfo2> userLikeComparator = new Comparator<UserInfo2>() {
		@Override
		public int compare(UserInfo2 item1, UserInfo2 item2) {
			return  (item1.getLike() > item2.getLike() ? -1 :
					(item1.getLike() == item2.getLike() ? 0 : 1));
		}
	};
	private Comparator<UserInfo2> userLastDateComparator = new Comparator<UserInfo2>() {
		@Override
		public int compare(UserInfo2 item1, UserInfo2 item2) {
			return  (item1.getLastDate() > item2.getLastDate() ? -1 :
					(item1.getLastDate() == item2.getLastDate() ? 0 : 1));
		}
	};
	/**
	 * Orders by totalTime, largest first. In the per-user log totalTime holds start timestamps, so
	 * the same comparator puts the newest broadcast first there.
	 */
	private Comparator<BroadcastStats> broadcastTimeComparator = new Comparator<BroadcastStats>() {
		@Override
		public int compare(BroadcastStats item1, BroadcastStats item2) {
			return  (item1.totalTime > item2.totalTime ? -1 :
					(item1.totalTime == item2.totalTime ? 0 : 1));
		}
	};

	private Comparator<PcHistoryInfo> pcHistoryDatetimeComparator = new Comparator<PcHistoryInfo>() {
		@Override
		public int compare(PcHistoryInfo item1, PcHistoryInfo item2) {
			return  (item1.getDatetime() > item2.getDatetime() ? -1 :
					(item1.getDatetime() == item2.getDatetime() ? 0 : 1));
		}
	};
	private Comparator<UserSummary> userSummaryLastDateComparator = new Comparator<UserSummary>() {
		@Override
		public int compare(UserSummary item1, UserSummary item2) {
			return  (item1.lastDate > item2.lastDate ? -1 :
					(item1.lastDate == item2.lastDate ? 0 : 1));
		}
	};
	private Comparator<BroadcastInfo> broadcastStartComparator = new Comparator<BroadcastInfo>() {
		@Override
		public int compare(BroadcastInfo item1, BroadcastInfo item2) {
			return  (item1.startTime > item2.startTime ? -1 :
					(item1.startTime == item2.startTime ? 0 : 1));
		}
	};
	/**
	 * Shared result holder whose fields mean different things per report: summed milliseconds in
	 * totalTime for the per-user reports, a start timestamp in totalTime and a length in
	 * totalMinutes for the per-user log, and whole minutes in totalMinutes for the live
	 * statistics.
	 */
	class BroadcastStats {
		String uid;
		String name;
		String imgPath;
		int broadcastCount;
		int uvCount;
		long totalTime;
		long totalMinutes;
		/**
		 * Twenty-four slots indexed by Calendar.HOUR_OF_DAY, which is 0 to 23, so countHour can
		 * index directly without a range check.
		 */
		int[] hourCounts = new int[24];

		void countHour(int hour) {
			hourCounts[hour]++;
		}
	}

	/**
	 * One user's dates and profile details for the subscriber sheet; dates are millisecond
	 * timestamps and stay 0 when absent.
	 */
	class UserSummary {
		String uid;
		String displayName;
		String imgPath;
		long regDate;
		long lastDate;
	}

	/**
	 * One broadcast row for the date-range broadcast list, with times in milliseconds and uvCount
	 * narrowed to int from the stored long.
	 */
	class BroadcastInfo {
		String uid;
		String displayName;
		String imgPath;
		long startTime;
		long endTime;
		String title;
		int uvCount;
	}
	/**
	 * Receives two parallel lists in which the same index gives an image path and the user id it
	 * came from; it is invoked on the main thread.
	 */
	interface PathListCallback{
		void result(ArrayList<String> pathList, ArrayList<String> uidList);
	}
	/**
	 * Reads "vodHistory2", parses it on a worker thread, collects images of entries that ended
	 * within the last month, and then hands the parallel lists to the callback on the main thread.
	 */
	private void collectBroadcastImages(final PathListCallback mOnCallBack) {
		final ArrayList<String> mPathList = new ArrayList<String>();
		final ArrayList<String> mUidList = new ArrayList<String>();
		final tv.pandora.plup.Prograss.LoadingDialog mPrograssCustomDialog = new tv.pandora.plup.Prograss.LoadingDialog(this);
		mPrograssCustomDialog.setMessage("sibal");
		mPrograssCustomDialog.show();
		mPrograssCustomDialog.setMessage("sibal2");
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2");
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				mPrograssCustomDialog.setMessage("계산중");
				// Parsing runs on a plain thread rather than an AsyncTask, and the result returns
				// to the UI through handler.post.
				new Thread() {
					@Override
					public void run() {
						try {
							long count = 0;
							JSONObject json = null;
							try {
								json = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
							} catch (JSONException e) {
							}
							Iterator<String> iter = json.keys();
							while (iter.hasNext()) {
								String userid = iter.next();
								try {
									JSONObject useriddata = json.getJSONObject(userid);
									Iterator<String> dateKeys = useriddata.keys();
									while (dateKeys.hasNext()) {
										try {
											String dateKey = dateKeys.next();
											JSONObject dateInfo = useriddata.getJSONObject(dateKey);
											long curtime = dateInfo.optLong("endTime");
											// The window runs from one calendar month before now
											// up to now, both ends inclusive, and it is recomputed
											// for every entry, so it moves forward slightly while
											// the loop runs.
											final Calendar mCalendar = Calendar.getInstance();
											long end = mCalendar.getTimeInMillis();
											mCalendar.add(Calendar.MONTH, -1);
											long start = mCalendar.getTimeInMillis();

											String path = dateInfo.optString("imgPath");
											// Entries without an image path are skipped even when
											// their end time falls inside the window.
											if(!TextUtils.isEmpty(path)) {
												if (start <= curtime && curtime <= end) {
													Log.e("stat", count + " :" + path + "");
													mPathList.add(path);
													mUidList.add(userid);
													count++;
												}
											}
										}
										catch(Exception e){
										}
									}
								} catch (JSONException e) {
								}
							}
						} catch (Exception e) {
							Log.e("stat", "Exception11 :" + e.toString());
						}

						// The dialog is dismissed and the callback is called even after an
						// exception, with whatever the lists held at that point.
						handler.post(new Runnable() {
							@Override
							public void run() {
								mPrograssCustomDialog.dismiss();
								if(mOnCallBack != null){
									mOnCallBack.result(mPathList, mUidList);
								}
							}
						});
					}
				}.start();
			}
			@Override
			public void onCancelled(FirebaseError firebaseError) {
			}
		});

	}
}
