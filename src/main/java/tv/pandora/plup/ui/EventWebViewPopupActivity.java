package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URISyntaxException;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.swipeback.SwipeBackLayout;

public class EventWebViewPopupActivity extends ActionBarActivity implements View.OnClickListener {

	private FrameLayout rootLayout;

	private View backgroundView;

	SwipeBackLayout swipeBackLayout;

	private Handler handler = new Handler();

	private WebView webView;

	private String url;

	private String title;

	@SuppressLint({
		"NewApi", "JavascriptInterface"
	})
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.event_webview_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");

		swipeBackLayout = (SwipeBackLayout) findViewById(R.id.lay_swipeback);
		// Swipe-to-close is off for this sheet, so it closes only through the backdrop, the close
		// button or back.
		swipeBackLayout.setEnablePullToBack(false);

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setOnClickListener(this);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);

		rootLayout.setVisibility(View.INVISIBLE);

		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);
		// Same entrance as the other popups: the sheet slides up from one screen height while the
		// backdrop fades from 0.1 to full alpha over 500 ms.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this), 0f);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		findViewById(R.id.layout_finish).setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new UrlOverrideClient());
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
		// Page scripts reach WebJsBridge methods through a global object named plupEvent, for
		// example plupEvent.goWeb(url).
		webView.addJavascriptInterface(new WebJsBridge(), "plupEvent");
		webView.loadUrl(url);

		((TextView) findViewById(R.id.tv_top_name)).setText(title);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.view_background:
			case R.id.layout_finish:
				dismiss(false);
				break;
			default:
				break;
		}
	}

	public void setInterceptTouchEvent(boolean value) {

		if (swipeBackLayout != null) {
			swipeBackLayout.requestDisallowInterceptTouchEvent(value);
		}
	}

	class UrlOverrideClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// intent:// 는 설치된 앱 또는 마켓으로, market:// 는 마켓으로 연결
			if (url != null && url.startsWith("intent://")) {
				try {
					Intent intent = toBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
					Intent existPackage = getPackageManager().getLaunchIntentForPackage(intent.getPackage());
					if (existPackage != null) {
						startActivity(intent);
						return true;
					}
					else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						startActivity(marketIntent);
						return true;
					}
				}
				catch (Exception e) {
					ErrorLogger.INSTANCE.error(EventWebViewPopupActivity.class.getSimpleName(), e);
				}
			}
			else if (url != null && url.startsWith("market://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						startActivity(toBrowsableIntent(intent));
					}
					return true;
				}
				catch (URISyntaxException e) {
					ErrorLogger.INSTANCE.error(EventWebViewPopupActivity.class.getSimpleName(), e);
				}
				catch (ActivityNotFoundException e) {
					ErrorLogger.INSTANCE.error(EventWebViewPopupActivity.class.getSimpleName(), e);
				}
			}
			// All other URLs load in this same WebView; returning true tells the WebView the
			// client has handled the navigation.
			view.loadUrl(url);
			return true;
		}

		/**
		 * Adds the BROWSABLE category and clears any explicit component and selector. A link from
		 * the page can then reach only activities that accept browsable intents, not a component
		 * the page names directly.
		 */
		private Intent toBrowsableIntent(Intent intent) {
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			return intent;
		}
	}

	@Override
	public void onBackPressed() {

		dismiss(false);
	}

	/**
	 * Plays the same slide-down and fade-out as the other popups and finishes when the slide ends.
	 * It also tries to hide the soft keyboard through the ev_name field's window token; any error
	 * from that lookup is swallowed so closing still goes ahead.
	 */
	private void dismiss(final boolean isStartLive) {

		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
		ani.setDuration(300);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);

				finish();

				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		rootLayout.clearAnimation();
		rootLayout.setVisibility(View.VISIBLE);
		rootLayout.setAnimation(ani);

		AlphaAnimation ani2 = new AlphaAnimation(1, 0);
		ani2.setDuration(300);
		backgroundView.clearAnimation();
		backgroundView.setVisibility(View.VISIBLE);
		backgroundView.setAnimation(ani2);

		ani.start();
		ani2.start();

		try {
			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.ev_name)).getWindowToken(), 0);
		}
		catch (Throwable th) {
		}
	}

	@Override
	protected void onResume() {
		// WebView timers are process-wide, so they are resumed here and paused in onPause to stop
		// page JavaScript timers while the activity is in the background.
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
	}

	class WebJsBridge {

		@JavascriptInterface
		public void goWeb(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					i.setData(uri);
					startActivity(i);
				}
			});
		}
	}

}
