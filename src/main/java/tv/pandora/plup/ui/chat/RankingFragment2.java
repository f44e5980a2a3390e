package tv.pandora.plup.ui.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CircleImageView;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.common.RankingUserSearch;
import tv.pandora.plup.data.RankingInfo;
import tv.pandora.plup.ui.LogListActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.adapter.RankingAdapter;

public class RankingFragment2 extends Fragment {

	/**
	 * Inflated only while null, so a recreated view reuses the same hierarchy and the fields found
	 * in it.
	 */
	private View rootView;
	private FrameLayout fragmentContainer;

	private TextView myRankingCountView;

	private EditText searchEditText;
	private CircleImageView profileImageView;
	private TextView profileNameView;
	private TextView profileIntroduceView;

	/**
	 * Filled from the "rank" value that loadMyGlobalRanking reads.
	 */
	private long myGlobalRank;

	private RankingAdapter searchResultAdapter;
	private ListView searchResultListView;

	private View topLayout;

	private View tabLayout;
	/**
	 * -1 means not yet measured; setChangeFragment does nothing until both this and
	 * tabLayoutHeight hold a real height.
	 */
	private int topLayoutHeight = -1;
	private int tabLayoutHeight = -1;
	/**
	 * Both children are created lazily by setChangeFragment and then kept, so switching tabs
	 * reuses the same instance.
	 */
	RankingFragment3 dayRankFragment;
	RankingFragment3 weekRankFragment;

	/**
	 * -1 until the first child is shown, then 0 for the day tab and 1 for the week tab.
	 */
	int currentTab = -1;

	private boolean keyboardVisible;
	/**
	 * Last visible window height seen, so the layout listener acts only when the height actually
	 * changes.
	 */
	private int previousWindowHeight;
	/**
	 * True from the moment a search is sent until its callback runs; while true, a closing
	 * keyboard does not hide the result overlay.
	 */
	private boolean searching = false;
	/**
	 * Every running blink set is kept here so onDestroyView can stop the loops.
	 */
	private ArrayList<AnimatorSet> blinkAnimations = new ArrayList<AnimatorSet>();

	/**
	 * Registered under two filters in onCreateView, so one receiver handles both actions.
	 */
	private BroadcastReceiver friendRankingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("tv.pandora.plup.ACTION_FRIEND_UPDATE".equals(intent.getAction()))
			{
				refreshSearchAdapter();
			}
			else if ("tv.pandora.plup.ACTION_RANKING_SCROLL_TOP".equals(intent.getAction()))
			{

				// With currentTab still -1 no child exists yet, so the scroll request is ignored.
				if (currentTab == 0)
				{
					dayRankFragment.scrollToTop();
				}
				else if (currentTab == 1)
				{
					weekRankFragment.scrollToTop();
				}

			}

		}
	};

	/**
	 * String resources in tab-index order: day at 0, week at 1.
	 */
	private final int[] tabTitles = {R.string.main_profile_info_day_rank, R.string.main_profile_info_week_rank};

	/**
	 * Factory that stores type in the arguments bundle under the key "type".
	 */
	public static RankingFragment2 newInstance(int type) {
		RankingFragment2 f = new RankingFragment2();
		Bundle b = new Bundle();
		b.putInt("type", type);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null)
		{

			rootView = inflater.inflate(R.layout.ranking_new_ui, container, false);
		}

		// Detects the soft keyboard from the visible window height
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout()
			{

				try
				{
					Rect r = new Rect();
					rootView.getWindowVisibleDisplayFrame(r);
					int height = r.bottom - r.top;

					// Global layout fires on many passes; comparing with the previous height skips
					// passes where the window size did not change.
					if (previousWindowHeight != height)
					{
						previousWindowHeight = height;
						// The keyboard counts as hidden while the visible frame is more than two
						// thirds of the screen. For example, on a 1920 px screen the threshold is
						// 1280, so 1800 means hidden and 1000 means shown.
						if (previousWindowHeight > (CommonUtils.getScreenHeight(getActivity()) * 2 / 3))
						{
							keyboardVisible = false;
							// The overlay stays up while a search is pending or results exist, so
							// closing the keyboard does not hide found results.
							if (!searching && searchResults.size() == 0)
							{

								rootView.findViewById(R.id.layout_search_result).setVisibility(View.GONE);
								rootView.findViewById(R.id.layout_search_result_back).setVisibility(View.GONE);

							}
						}
						else
						{
							keyboardVisible = true;
							rootView.findViewById(R.id.layout_search_result).setVisibility(View.VISIBLE);
							rootView.findViewById(R.id.layout_search_result_back).setVisibility(View.VISIBLE);

						}
					}
				}
				catch (Exception e)
				{

				}
			}

		});

		// The back layer closes the overlay and the keyboard, and moves focus onto the profile
		// image so the search field loses it.
		rootView.findViewById(R.id.layout_search_result_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

				rootView.findViewById(R.id.layout_search_result).setVisibility(View.GONE);
				rootView.findViewById(R.id.layout_search_result_back).setVisibility(View.GONE);

				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				profileImageView.requestFocus();
			}
		});

		rootView.findViewById(R.id.btn_log).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(getActivity(), LogListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		topLayout = rootView.findViewById(R.id.lay_top);
		fragmentContainer = (FrameLayout) rootView.findViewById(R.id.fragment);

		tabLayout = rootView.findViewById(R.id.lay_tab);

		searchEditText = (EditText) rootView.findViewById(R.id.et_search);

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only the search key is handled. Returning false leaves the event unconsumed in
				// every case.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					String search = searchEditText.getText().toString();
					if (TextUtils.isEmpty(search))
					{
						Toast.makeText(getActivity(), "input search text", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Set before the request so the layout listener keeps the overlay visible
						// while the keyboard closes.
						searching = true;
						// Transparent dialog holding a spinner, dismissed in both callbacks.
						final Dialog dialog = new Dialog(getActivity(), R.style.TransDialog);
						dialog.setContentView(new ProgressBar(getActivity()));
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						dialog.show();

						((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:search", "RankingFragment");
						((PlupApplication) getActivity().getApplication()).generateEvent("search", CommonUtils.getAuthUid(getActivity()), search);
						RankingUserSearch.getRankingUserSearch().requestSearch(search, new RankingUserSearch.SearchListener() {

							@Override
							public void OnFail(int error_type)
							{
								if (dialog != null)
								{
									dialog.dismiss();
								}
								searching = false;
								// The user may have left the page while the search ran.
								if (getActivity() == null)
								{
									return;
								}
								Toast.makeText(getActivity(), "search fail!", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void OnSuccess(ArrayList<RankingInfo> info)
							{

								if (dialog != null)
								{
									dialog.dismiss();
								}
								if (getActivity() == null)
								{
									searching = false;
									return;
								}

								// Cleared first so results from an earlier search never mix with
								// the new ones; the same list backs searchResultAdapter.
								searchResults.clear();

								if (info != null && info.size() > 0)
								{
									searchResults.addAll(info);

									showSearchResults();
								}
								else
								{
									if (searchResultAdapter != null)
									{
										searchResultAdapter.notifyDataSetChanged();
									}

									Toast.makeText(getActivity(), "no data", Toast.LENGTH_SHORT).show();
									// On an empty result the overlay is hidden together with the
									// "no data" toast.
									if (searching)
									{
										rootView.findViewById(R.id.layout_search_result).setVisibility(View.GONE);
										rootView.findViewById(R.id.layout_search_result_back).setVisibility(View.GONE);
									}
								}

								// Once the keyboard hides, a non-empty searchResults keeps the
								// overlay shown through the layout listener.
								InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

								profileImageView.requestFocus();
								// Cleared last so the layout pass triggered by hiding the keyboard
								// still sees the search as running.
								searching = false;
							}

						});
					}
				}
				return false;
			}
		});

		profileImageView = (CircleImageView) rootView.findViewById(R.id.iv_profile_img);
		profileImageView.requestFocus();
		profileNameView = (TextView) rootView.findViewById(R.id.tv_profile_name);
		profileIntroduceView = (TextView) rootView.findViewById(R.id.tv_profile_introduce);
		rootView.findViewById(R.id.layout_my_profile).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// While the overlay is visible, a tap on the header only closes it; otherwise it
				// opens the user's own profile.
				if (rootView.findViewById(R.id.layout_search_result).getVisibility() == View.VISIBLE)
				{
					rootView.findViewById(R.id.layout_search_result).setVisibility(View.GONE);
					rootView.findViewById(R.id.layout_search_result_back).setVisibility(View.GONE);
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					profileImageView.requestFocus();
				}
				else
				{
					Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("uid", CommonUtils.getAuthUid(getActivity()));
					i.putExtra("myactivity", true);
					i.putExtra("displayName", profileNameView.getText().toString());

					// The current drawable goes to the next screen through a static field on
					// MainActivity.
					MainActivity.mSelectImgDrawable = profileImageView.getDrawable();
					getActivity().startActivity(i);
					getActivity().overridePendingTransition(0, 0);

					((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:myProfile", "RankingFragment");
				}
			}
		});

		myRankingCountView = (TextView) rootView.findViewById(R.id.tv_my_global_ranking_count);

		// Whichever of this listener and the top-layout one runs first finds the other height
		// still -1, so its setChangeFragment call returns early; the second call adds the day
		// child. The firstLayout flag limits each listener to one run.
		tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			boolean firstLayout = true;

			@Override
			public void onGlobalLayout()
			{

				try
				{
					if (firstLayout)
					{

						firstLayout = false;

						tabLayoutHeight = tabLayout.getHeight();

						setTabChange(0);
						setChangeFragment(0);

					}
				}
				catch (Exception ex)
				{

				}
			}
		});

		topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			boolean firstLayout = true;

			@Override
			public void onGlobalLayout()
			{

				try
				{
					if (firstLayout)
					{

						firstLayout = false;

						topLayoutHeight = topLayout.getHeight();

						setTabChange(0);
						setChangeFragment(0);

					}
				}
				catch (Exception ex)
				{

				}
			}
		});

		rootView.findViewById(R.id.tab01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				setTabChange(0);
				setChangeFragment(0);
			}
		});

		rootView.findViewById(R.id.tab02).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setTabChange(1);
				setChangeFragment(1);

			}
		});

		// LocalBroadcastManager.unregisterReceiver in onDestroy removes both registrations at
		// once.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendRankingReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendRankingReceiver, new IntentFilter("tv.pandora.plup.ACTION_RANKING_SCROLL_TOP"));
		return rootView;
	}

	/**
	 * count 1 highlights the week tab; every other value highlights the day tab and clears the
	 * week underline.
	 */
	public void setTabChange(int count)
	{
		if (count == 1)
		{
			((TextView) rootView.findViewById(R.id.tab01)).setTextColor(Color.parseColor("#B1B1B1"));
			((TextView) rootView.findViewById(R.id.tab02)).setTextColor(Color.parseColor("#ee145b"));

			rootView.findViewById(R.id.line01).setBackgroundColor(Color.parseColor("#00000000"));
			rootView.findViewById(R.id.line02).setBackgroundColor(Color.parseColor("#ee145b"));
		}
		else
		{
			((TextView) rootView.findViewById(R.id.tab01)).setTextColor(Color.parseColor("#ee145b"));
			((TextView) rootView.findViewById(R.id.tab02)).setTextColor(Color.parseColor("#B1B1B1"));

			rootView.findViewById(R.id.line01).setBackgroundColor(Color.parseColor("#ee145b"));
			rootView.findViewById(R.id.line02).setBackgroundColor(Color.parseColor("#00000000"));
		}

	}

	/**
	 * Does nothing until both heights are measured. The header shift is taken from the child of
	 * the tab that was active: reselecting that same tab applies its getTotalReturnY, and
	 * switching resets it to 0. For example, with the day tab scrolled to a return Y of -120,
	 * tapping day again shifts topLayout by -120, while tapping week sets 0. The chosen child is
	 * then reset with setReturnVDefault, or created, and swapped into the container.
	 */
	public void setChangeFragment(int count)
	{
		if ((topLayoutHeight > -1) && (tabLayoutHeight > -1))
		{
			if (currentTab > -1)
			{
				if ((currentTab == 0) && (dayRankFragment != null))
				{

					int translationY = 0;
					if (currentTab == count)
						translationY = (int) dayRankFragment.getTotalReturnY();
					else
						translationY = 0;

					// On API level 11 and below the shift is applied as a zero-length
					// TranslateAnimation that stays in place after it ends; newer levels set the
					// view translation directly.
					if (Build.VERSION.SDK_INT <= 11)
					{

						TranslateAnimation anim = new TranslateAnimation(0, 0, translationY, translationY);
						anim.setFillAfter(true);
						anim.setDuration(0);
						topLayout.startAnimation(anim);

					}
					else
					{

						topLayout.setTranslationY(translationY);

					}
				}
				else if ((currentTab == 1) && (weekRankFragment != null))
				{

					int translationY = 0;
					if (currentTab == count)
						translationY = (int) weekRankFragment.getTotalReturnY();
					else
						translationY = 0;

					if (Build.VERSION.SDK_INT <= 11)
					{

						TranslateAnimation anim = new TranslateAnimation(0, 0, translationY, translationY);
						anim.setFillAfter(true);
						anim.setDuration(0);
						topLayout.startAnimation(anim);

					}
					else
					{

						topLayout.setTranslationY(translationY);

					}
				}

			}

			if (count == 1)
			{

				if (weekRankFragment != null)
				{
					weekRankFragment.setReturnVDefault();
				}
				else
				{
					weekRankFragment = RankingFragment3.newInstance(1, rootView);
				}

				// Recorded before the transaction, so currentTab changes even if the commit
				// throws.
				currentTab = 1;

				try
				{
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.replace(rootView.findViewById(R.id.fragment).getId(), weekRankFragment);
					// commitAllowingStateLoss lets the swap run even after state was saved, at the
					// cost of that change not being restored. Failures are only logged.
					transaction.commitAllowingStateLoss();
				}
				catch (Exception ex)
				{
					Log.e("ranking", ex.toString());
				}
			}
			else
			{
				if (dayRankFragment != null)
				{
					dayRankFragment.setReturnVDefault();
				}
				else
				{
					dayRankFragment = RankingFragment3.newInstance(0, rootView);
				}

				currentTab = 0;

				try
				{
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.replace(rootView.findViewById(R.id.fragment).getId(), dayRankFragment);
					transaction.commitAllowingStateLoss();
				}
				catch (Exception ex)
				{
					Log.e("ranking", ex.toString());
				}
			}

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Keeps focus off the search field each time the page returns, so the keyboard does not
		// open by itself.
		profileImageView.requestFocus();
	}

	/**
	 * Loads the header through ProfileViewBinder, and only when MainActivity holds auth data.
	 */
	public void setUserProfile()
	{
		if (MainActivity.mAuthData != null)
		{

			CircleImageView iv_profile_img = (CircleImageView) rootView.findViewById(R.id.iv_profile_img);
			TextView tv_profile_name = (TextView) rootView.findViewById(R.id.tv_profile_name);
			TextView tv_profile_introduce = (TextView) rootView.findViewById(R.id.tv_profile_introduce);
			ProfileViewBinder profileViewBinder = new ProfileViewBinder(getActivity(), iv_profile_img, tv_profile_name, tv_profile_introduce, true);
			profileViewBinder.executeOnExecutor(CommonUtils.getAuthUid(getActivity()));

		}
	}

	/**
	 * Shows the like count with thousands separators from makePriceComma, and only when
	 * MainActivity.mUserInfo is set.
	 */
	public void setUserLikeData()
	{
		if (MainActivity.mUserInfo != null)
		{

			TextView tv_profile_like = (TextView) rootView.findViewById(R.id.tv_profile_like);
			tv_profile_like.setText(CommonUtils.makePriceComma(String.valueOf(MainActivity.mUserInfo.getLike())));

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startStarAnimations();
		loadMyGlobalRanking();
	}

	/**
	 * Single read of ranking/weekly/<uid>. A missing or empty node shows "1000+". onCancelled
	 * leaves the text as it was.
	 */
	public void loadMyGlobalRanking()
	{
		Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("weekly").child(CommonUtils.getAuthUid(getActivity()));
		firebase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot)
			{
				// The read can end after the user has left the page.
				if (!isAdded())
				{
					return;
				}

				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap<String, Object>) snapshot.getValue();
				if (item != null && !item.isEmpty())
				{
					// The rank is read as a Long, since Firebase returns whole numbers as Long.
					myGlobalRank = (Long) item.get("rank");
					myRankingCountView.setText(String.format(getString(R.string.ranking_format_number2), String.valueOf(myGlobalRank)));
				}
				else
				{
					myRankingCountView.setText("1000+");
				}
			}

			@Override
			public void onCancelled(FirebaseError firebaseError)
			{
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		// The blink loops restart themselves when they end, so their listeners go before they are
		// cancelled; onActivityCreated starts them again on the kept views.
		for (AnimatorSet blink : blinkAnimations)
		{
			blink.removeAllListeners();
			blink.cancel();
		}
		blinkAnimations.clear();
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendRankingReceiver);
		super.onDestroy();
	}

	/**
	 * The seven stars get start offsets of 0, 300, 600 and 1000 ms, so pairs share an offset and
	 * the rest blink out of step.
	 */
	private void startStarAnimations() {
		ImageView iv_star_cover1 = (ImageView) rootView.findViewById(R.id.iv_star_cover1);
		ImageView iv_star_cover2 = (ImageView) rootView.findViewById(R.id.iv_star_cover2);
		ImageView iv_star_cover3 = (ImageView) rootView.findViewById(R.id.iv_star_cover3);
		ImageView iv_star_cover4 = (ImageView) rootView.findViewById(R.id.iv_star_cover4);
		ImageView iv_star_cover5 = (ImageView) rootView.findViewById(R.id.iv_star_cover5);
		ImageView iv_star_cover6 = (ImageView) rootView.findViewById(R.id.iv_star_cover6);
		ImageView iv_star_cover7 = (ImageView) rootView.findViewById(R.id.iv_star_cover7);

		startBlinkAnimation(0, iv_star_cover1);

		startBlinkAnimation(1000, iv_star_cover2);

		startBlinkAnimation(300, iv_star_cover3);

		startBlinkAnimation(300, iv_star_cover4);

		startBlinkAnimation(600, iv_star_cover5);

		startBlinkAnimation(1000, iv_star_cover6);

		startBlinkAnimation(600, iv_star_cover7);
	}

	/**
	 * One cycle fades alpha from 1.0 to 0.1 over 2000 ms, then back over 2000 ms. When it ends the
	 * set restarts itself, and the start delay applies again on each start, so a star with a 600
	 * ms offset repeats every 4600 ms.
	 */
	private void startBlinkAnimation(long startoffset, ImageView imagview)
	{
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(imagview, "alpha", 1.0f, 0.1f);
		fadeOut.setDuration(2000);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imagview, "alpha", 0.1f, 1.0f);
		fadeIn.setDuration(2000);

		final AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.setStartDelay(startoffset);
		mAnimationSet.play(fadeIn).after(fadeOut);
		mAnimationSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				mAnimationSet.start();
			}
		});

		mAnimationSet.start();
		// Added after starting so onDestroyView can remove the restart listener and cancel the
		// set.
		blinkAnimations.add(mAnimationSet);
	}

	/**
	 * Shared with searchResultAdapter. Each change to it is followed by notifyDataSetChanged so
	 * the list redraws.
	 */
	private ArrayList<RankingInfo> searchResults = new ArrayList<RankingInfo>();

	/**
	 * The first call finds the list view, sets the click handler and builds the adapter. Later
	 * calls only notify the existing adapter of the refilled list.
	 */
	private void showSearchResults()
	{
		if (searchResultListView != null && searchResultAdapter != null)
		{
			searchResultAdapter.notifyDataSetChanged();
		}
		else
		{
			searchResultListView = (ListView) rootView.findViewById(R.id.list_search_result);
			searchResultListView.setVerticalScrollBarEnabled(false);
			searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					try
					{

						// The tapped row's RankingInfo supplies the uid. Its name and image, when
						// present, go to the profile screen; any exception here is swallowed.
						RankingInfo viewerInfo = (RankingInfo) parent.getAdapter().getItem(position);
						if (viewerInfo != null)
						{
							Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("uid", viewerInfo.getUid());

							if (view != null)
							{
								final ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
								final TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
								if (tv_name != null)
									i.putExtra("displayName", tv_name.getText().toString());
								if (iv_img != null)
									MainActivity.mSelectImgDrawable = iv_img.getDrawable();
							}

							getActivity().startActivity(i);
							getActivity().overridePendingTransition(0, 0);
							((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", "localRankingView");
						}

					}
					catch (Exception e)
					{
					}
				}
			});

			// setRankingSearch and the analytics name configure the adapter for search rows before
			// it is attached.
			searchResultAdapter = new RankingAdapter(getActivity(), R.layout.ranking_viewer_row, searchResults);
			searchResultAdapter.setRankingSearch();
			searchResultAdapter.setAnalyticsScreenName("localRankingView");
			searchResultListView.setAdapter(searchResultAdapter);
		}
	}

	/**
	 * Returns false after closing a visible overlay, which marks the press as handled here;
	 * returns true when there was nothing to close.
	 */
	public boolean onBackPressed()
	{
		if (rootView.findViewById(R.id.layout_search_result).getVisibility() == View.VISIBLE)
		{
			rootView.findViewById(R.id.layout_search_result).setVisibility(View.GONE);
			rootView.findViewById(R.id.layout_search_result_back).setVisibility(View.GONE);

			return false;
		}
		return true;
	}

	/**
	 * Called for a friend update broadcast, and does nothing before the first search has built the
	 * adapter.
	 */
	private void refreshSearchAdapter()
	{
		if (searchResultAdapter != null)
		{
			searchResultAdapter.notifyDataSetChanged();
		}
	}
}
