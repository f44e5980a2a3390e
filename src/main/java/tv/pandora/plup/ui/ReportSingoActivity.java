/*
 * Shows a popup for sharing a feed item: it slides in over a fading background, loads the feed's
 * image into a preview, and shows share buttons for installed apps. The bitmap the loader delivers
 * into image is needed by every share branch. On a tap, saveShareImage or saveShareImageWithText
 * writes a watermarked JPEG once, keeps its Uri in imageUri or textImageUri, and the click handler
 * passes that Uri on. A tap on the background, a tap on the finish layout or the back key runs
 * dismiss, which slides the popup out and finishes the activity once the slide ends.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ContextUtil;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class ReportSingoActivity extends ActionBarActivity implements View.OnClickListener {
	SwipeBackLayout swipeBack;
	private View backgroundView;
	private LinearLayout rootLayout;
	/**
	 * Set from the isSingo extra; true shows btn_singo, false shows layout_scroll instead.
	 */
	private boolean singoMode = false;
	private FeedMainInfo feedInfo;
	private ImageView shareImage;
	private Activity activity;
	/**
	 * Uri of the watermarked image written by saveShareImage; null until a save sets it, after
	 * which later taps reuse it without writing again.
	 */
	private Uri imageUri;
	/**
	 * Counterpart of imageUri for the image with author and message text drawn below it, set by
	 * saveShareImageWithText.
	 */
	private Uri textImageUri;
	/**
	 * Filled only by the loader's completion callback; while it is null, both save methods show an
	 * error toast and return.
	 */
	private Bitmap image;
	private DisplayImageOptions displayOptions;
	/**
	 * Taken from the imageSize extra; the kakaotalk branch reads Integer values under w and h, and
	 * saveShareImage overwrites them with the saved bitmap's size and adds url.
	 */
	private HashMap<String, Object> imageSize;
	private boolean fromMainActivity = false;
	/**
	 * Passed as the last argument of each share event; onCreate replaces this default with
	 * mainFeed or mjProfilePopupViewFeed.
	 */
	private String trackingName = "ReportSingoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.feed_reportsingo_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		
		activity = this;

		// Caches in memory and on disk, honours EXIF orientation, decodes as RGB_565 and shows a
		// placeholder while loading.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.img_roading).build();

		swipeBack = (SwipeBackLayout) findViewById(R.id.lay_swipeback);

		backgroundView = (View) findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (LinearLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);

		// Both views become visible at once; the animator set then starts rootLayout one screen
		// height down and the background at alpha 0.1, so the popup slides up while the background
		// fades in, both over 500 ms.
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0);
		fadeOut.setDuration(500);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);

		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();
		findViewById(R.id.layout_finish).setOnClickListener(this);

		shareImage = (ImageView) findViewById(R.id.iv_share);

		// The index into share_app_package picks the button: entry 0 reveals layout_facebook and
		// entry 1 reveals layout_kakaotalk, each only if its package is installed, so the array
		// order must match these branches.
		String[] packageNames = getResources().getStringArray(R.array.share_app_package);
		for (int i = 0; i < packageNames.length; i++) {
			if (ContextUtil.isPackageInstalled(packageNames[i], activity)) {
				if (i == 0) { // facebook
					findViewById(R.id.layout_facebook).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_facebook).setOnClickListener(this);
				} else if (i == 1) { // kakao
					findViewById(R.id.layout_kakaotalk).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_kakaotalk).setOnClickListener(this);
				}
			}
		}
		// These two buttons get listeners with no package check and both lead to the same
		// text-image share.
		findViewById(R.id.layout_btn_sms).setOnClickListener(this);
		findViewById(R.id.layout_btn_img).setOnClickListener(this);

		Intent mIntent = getIntent();
		if (mIntent != null) {

			// The data extra is a serialized map wrapped by FeedMainInfo; without it feedInfo
			// stays null, no image or message is shown, and each share branch stops after its save
			// step.
			if (mIntent.getSerializableExtra("data") != null) {
				feedInfo = new FeedMainInfo();
				feedInfo.setHashMap((HashMap<String, Object>) mIntent.getSerializableExtra("data"));
			}

			if (mIntent.getSerializableExtra("imageSize") != null) {
				imageSize = (HashMap<String, Object>) mIntent.getSerializableExtra("imageSize");
			}

			singoMode = mIntent.getBooleanExtra("isSingo", false);
			fromMainActivity = mIntent.getBooleanExtra("isMainActivity", false);
		}

		if (singoMode) {
			findViewById(R.id.btn_singo).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_singo).setOnClickListener(this);
		} else {
			findViewById(R.id.layout_scroll).setVisibility(View.VISIBLE);
		}
		if (feedInfo != null) {
			if (!TextUtils.isEmpty(feedInfo.getImgPath())) {
				// Loads asynchronously, so a share tapped before completion, or after a failed
				// load, finds image still null and gets the toast.
				ImageLoader.getInstance().displayImage(feedInfo.getImgPath(), shareImage, displayOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bit) {
						image = bit;
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}

			if (!TextUtils.isEmpty(feedInfo.getMessage())) {
				TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
				tv_desc.setVisibility(View.VISIBLE);
				tv_desc.setText(feedInfo.getMessage());
				// Lets a long message scroll inside its TextView.
				tv_desc.setMovementMethod(new ScrollingMovementMethod());
			}
		}
		
		// The origin flag picks the tracking name used by this event and by later share events.
		if( fromMainActivity ) {
			trackingName = "mainFeed";
			((PlupApplication) activity.getApplication()).generateEvent("event", "click:viewFeedShare", "mainFeed");
		} else {
			trackingName = "mjProfilePopupViewFeed";
			((PlupApplication) activity.getApplication()).generateEvent("event", "click:viewFeedShare", "mjProfilePopupViewFeed");
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_background:
		case R.id.layout_finish:
			dismiss(false);
			break;
		case R.id.layout_facebook:
			// Saving comes first so imageUri exists; if no Uri could be produced, no share starts.
			saveShareImage();
			if (feedInfo != null && imageUri != null) {
				CommonUtils.sendFacebookPostFeed(activity, feedInfo.getMessage(), imageUri);
				((PlupApplication) activity.getApplication()).generateEvent("event", "click:btnFeedShareFacebook", trackingName);
			}
			break;

		case R.id.layout_kakaotalk:
			saveShareImage();
			if (feedInfo != null && imageUri != null) {
				int w = 0;
				int h = 0;

				// Missing or non-Integer w and h values are swallowed and leave 0 in place.
				if (imageSize != null) {
					try {
						w = (Integer) imageSize.get("w");
						h = (Integer) imageSize.get("h");
					} catch (Exception e) {
					}
				}
				CommonUtils.sendKakaoTalkLinkFromFeed(activity, feedInfo.getMessage(), feedInfo.getUid(), feedInfo.getImgPath(), w, h,
						feedInfo.getAuthor());
				((PlupApplication) activity.getApplication()).generateEvent("event", "click:btnFeedShareKakao", trackingName);
			}
			break;
		case R.id.layout_btn_sms:
		case R.id.layout_btn_img:
			// Both buttons share the text image through the system chooser; the subject and
			// message passed along are not put into that intent.
			saveShareImageWithText();
			if (feedInfo != null && textImageUri != null) {
				sendFacebook(textImageUri, String.format(activity.getString(R.string.feed_profile_share_subject), feedInfo.getAuthor()),
						feedInfo.getMessage());
				((PlupApplication) activity.getApplication()).generateEvent("event", "click:btnFeedShareZzal", trackingName);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		dismiss(false);
	}

	@SuppressWarnings("deprecation")
	private void dismiss(boolean isStartLive) {
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				finish();

				// Passing 0, 0 turns off the default exit transition, since the slide has already
				// hidden the views.
				overridePendingTransition(0, 0);
			}
		});
		// Clears any running animation first so the new one takes over from its starting frame.
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);

		AlphaAnimation ani2 = new AlphaAnimation(1.f, 0);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);
		ani.start();
		ani2.start();

		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		} catch (Throwable e) {
		}
	}

	/**
	 * Copies src to dst in 1 KB chunks; read returns -1 at end of file, which ends the loop.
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

	public void sendFacebook(Uri uri, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		activity.startActivity(Intent.createChooser(shareIntent, getString(R.string.feed_mainlist_option01)));
	}

	/**
	 * Starts the first matching activity whose class name contains pakage_name, matched as a
	 * substring of the activity name, not the package name; if none matches, nothing starts.
	 */
	public void sendFacebook(String pakage_name, Uri uri, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

		List<ResolveInfo> activityList = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) {
			if ((app.activityInfo.name).contains(pakage_name)) {
				final ActivityInfo activityInfo = app.activityInfo;
				final ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				shareIntent.setComponent(name);
				activity.startActivity(shareIntent);
				break;
			}
		}
	}

	/**
	 * Returns a new bitmap with mBit on top and a white band below holding text wrapped to mBit's
	 * width. Example: a 600x400 image whose text lays out 90 px tall gives a 600x490 bitmap with
	 * the band starting at y 400. Only the band bitmap is recycled, so mBit stays with the caller.
	 */
	public Bitmap drawText(String text, Bitmap mBit, int textSize, int color) {
		int textWidth = mBit.getWidth();

		TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(color);
		textPaint.setTextSize(textSize);

		StaticLayout mTextLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// Create bitmap and canvas to draw to
		Bitmap b = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		// Draw background
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		c.drawPaint(paint);

		// Draw text
		c.save();
		c.translate(0, 0);
		mTextLayout.draw(c);
		c.restore();

		int topMargin = 0;

		// With topMargin 0 the band sits directly under the image.
		Bitmap bmOverlay = Bitmap.createBitmap(mBit.getWidth(), mBit.getHeight() + topMargin + b.getHeight(), mBit.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(mBit, new Matrix(), null);
		canvas.drawBitmap(b, 0, mBit.getHeight() + topMargin, null);

		b.recycle();
		return bmOverlay;
	}

	/**
	 * Writes a watermarked copy of image as a quality-100 JPEG through MediaStore and, if that
	 * leaves imageUri null, as a timestamped file under plup/screen on external storage, whose
	 * file Uri is sent to the media scanner. A non-null imageUri skips all work. Errors are
	 * swallowed, so callers check imageUri afterwards.
	 */
	private void saveShareImage() {
		if (image == null) {
			Toast.makeText(this, R.string.profile_crop_err, Toast.LENGTH_SHORT).show();
			return;
		}

		if (imageUri == null) {

			imageSize.put("w", image.getWidth());
			imageSize.put("h", image.getHeight());

			try {
				// The watermark is applied to a copy drawn from image, not to image itself.
				Bitmap mBit = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
				Canvas canvas = new Canvas(mBit);
				canvas.drawBitmap(image, new Matrix(), null);

				mBit = CommonUtils.addWaterMark(mBit, activity, false);

				File f = Environment.getExternalStorageDirectory();
				File folder = new File(f.getAbsolutePath() + "/plup/screen");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				try {
					ContentValues values = new ContentValues();

					values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
					values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "plup");
					values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.intro_welcome_desc));
					values.put("mime_type", "image/jpeg");

					Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					OutputStream outstream;
					outstream = getContentResolver().openOutputStream(uri);
					mBit.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
					outstream.close();

					imageSize.put("w", mBit.getWidth());
					imageSize.put("h", mBit.getHeight());

					imageUri = uri;

					// url is stored next to w and h so the map describes the saved image.
					imageSize.put("url", imageUri);

					mBit.recycle();
					mBit = null;
				} catch (Exception e) {
				}

				// Reached when the MediaStore insert or write threw before imageUri was set.
				if (imageUri == null) {
					String filepath = folder.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";

					File file = new File(filepath);
					FileOutputStream filestream;
					try {
						filestream = new FileOutputStream(file);
						mBit.compress(Bitmap.CompressFormat.JPEG, 100, filestream);

						imageSize.put("w", mBit.getWidth());
						imageSize.put("h", mBit.getHeight());

						mBit.recycle();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// Set even if the file write threw, so later taps reuse this Uri without
					// writing again.
					imageUri = Uri.parse("file:///" + filepath);

					imageSize.put("url", imageUri);

					sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same two-step save as saveShareImage, but into textImageUri, and first adds text bands: the
	 * formatted subject in red at 12 dp, then the message in black at 10 dp when it is non-empty.
	 * Each drawText call returns a taller bitmap, so the result stacks picture, subject and
	 * message.
	 */
	private void saveShareImageWithText() {
		if (image == null) {
			Toast.makeText(this, R.string.profile_crop_err, Toast.LENGTH_SHORT).show();
			return;
		}

		if (textImageUri == null) {

			try {
				Bitmap mBit = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
				Canvas canvas = new Canvas(mBit);
				canvas.drawBitmap(image, new Matrix(), null);

				mBit = CommonUtils.addWaterMark(mBit, activity, false);

				mBit = drawText(String.format(activity.getString(R.string.feed_profile_share_subject), feedInfo.getAuthor()), mBit,
						CommonUtils.getDpToPix(activity, 12), 0xFFFF0000);
				if (!TextUtils.isEmpty(feedInfo.getMessage())) {
					mBit = drawText(feedInfo.getMessage(), mBit, CommonUtils.getDpToPix(activity, 10), 0xFF000000);
				}

				File f = Environment.getExternalStorageDirectory();
				File folder = new File(f.getAbsolutePath() + "/plup/screen");
				if (!folder.exists()) {
					folder.mkdirs();
				}

				try {
					ContentValues values = new ContentValues();

					values.put(MediaStore.Images.ImageColumns.TITLE, getString(R.string.app_name));
					values.put(MediaStore.Images.ImageColumns.BUCKET_ID, "plup");
					values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.intro_welcome_desc));
					values.put("mime_type", "image/jpeg");

					Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					OutputStream outstream;
					outstream = getContentResolver().openOutputStream(uri);
					mBit.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
					outstream.close();

					textImageUri = uri;

					mBit.recycle();
					mBit = null;
				} catch (Exception e) {
				}

				if (textImageUri == null) {
					String filepath = folder.getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".jpg";

					File file = new File(filepath);
					FileOutputStream filestream;
					try {
						filestream = new FileOutputStream(file);
						mBit.compress(Bitmap.CompressFormat.JPEG, 100, filestream);

						mBit.recycle();
					} catch (Throwable e) {
						e.printStackTrace();
					}

					textImageUri = Uri.parse("file:///" + filepath);

					sendBroadcast(new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, textImageUri));
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Drops the reference to the loaded bitmap, which the image loader's memory cache
			// still owns. After this, image must not be drawn or shared again.
			if (image != null) {
				image = null;
			}
		} catch (Exception e) {
		}

	}

}
