/*
 * Shows a popup that matches phone contacts against registered users and presents two tabs:
 * friends who allow being found, and contacts to invite. When the stored allow flag is 1, onCreate
 * goes straight to initPhoneContacts. Otherwise a start screen is shown, and its button calls
 * registerPhoneNumber, which registers this user's number and then reloads contacts. loadContacts
 * issues one asynchronous lookup per contact and counts the replies down in pendingCount; only
 * when that count reaches zero does setupViewPager build the tabs from the shared friendInfos and
 * contacts lists. Closing always goes through exitPopup's slide-down animation.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;

import java.util.ArrayList;
import java.util.Set;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.R;
import tv.pandora.plup.common.Contact;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.PhoneNumberUtils;
import tv.pandora.plup.common.SlidingTabLayout;
import tv.pandora.plup.common.SocialUserHelper;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.ContactInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.swipeback.SwipeBackLayout;
import tv.pandora.plup.ui.chat.FriendListFragment;
import tv.pandora.plup.ui.chat.InviteFragment;

public class ContactPopupActivity extends ActionBarActivity implements View.OnClickListener {

	private FrameLayout rootLayout;
	private View backgroundView;
	private TabPagerAdapter pagerAdapter;
	private CustomViewPager viewPager;

	private String line1Number;
	private String countryIso;
	/**
	 * This list is filled lazily from preferences on the first isInvited call and then reused.
	 */
	private ArrayList<String> invitedPhoneNumbers;
	private String displayName;

	private Dialog progressDialog;

	/**
	 * After loading, this holds the contacts that are shown on the invite tab.
	 */
	private ArrayList<Contact> contacts = new ArrayList<>();
	/**
	 * Holds the matched users shown on the friend tab, with no two entries sharing a uid.
	 */
	private ArrayList<ContactInfo> friendInfos = new ArrayList<>();

	// number of contact lookups still waiting for a reply
	private int pendingCount = 0;

	public static final int TYPE_MAIN = 1;
	/**
	 * This takes the intent's "type" extra, which defaults to 0; TYPE_MAIN makes the pager open on
	 * the invite tab.
	 */
	int entryType = 0;
	SwipeBackLayout swipeBack;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.phone_number_popup_ui);
		((PlupApplication) getApplication()).sendTracker(getClass().getSimpleName());
		entryType = getIntent().getIntExtra("type",0);

		swipeBack = (SwipeBackLayout)findViewById(R.id.lay_swipeback);
		swipeBack.setEnablePullToBack(false);
		swipeBack.setEnablePullToFinish(false);

		backgroundView = findViewById(R.id.view_background);
		backgroundView.setVisibility(View.INVISIBLE);

		rootLayout = (FrameLayout) findViewById(R.id.layout_root);
		rootLayout.setVisibility(View.INVISIBLE);
		rootLayout.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		// The animator named fadeOut slides the root layout up from one screen height below to 0
		// over 500 ms, while the background alpha goes from 0.1 to 1.
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootLayout, "translationY", CommonUtils.getScreenHeight(this),0);
		fadeOut.setDuration(500);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha", .1f, 1f);
		fadeIn.setDuration(500);
		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.play(fadeIn).with(fadeOut);
		mAnimationSet.start();

		// The profile's display name is used first; if it is null or empty, the user info's name
		// is used instead.
		displayName = MainActivity.mProfileInfo.getDisplayName();
		if (TextUtils.isEmpty(displayName)){
			displayName = MainActivity.mUserInfo.getDisplayName();
		}

		findViewById(R.id.layout_finish).setOnClickListener(this);
		// A stored value of 1 means the user has already agreed, so the start screen is hidden and
		// contacts load at once.
		if(PlupPreferences.getFriendPhoneNumberAllow(ContactPopupActivity.this) == 1) {
			findViewById(R.id.layout_start).setVisibility(View.GONE);
			initPhoneContacts();
		}else{
			setupInviteView();
		}
	}

	private void setupInviteView(){
		View btnStart = findViewById(R.id.tv_start);
		TextView titleText = (TextView)findViewById(R.id.tv_title);
		titleText.setText(String.format(getString(R.string.friends_contact_popup_title),displayName));
		btnStart.setOnClickListener(this);
		ViewUtils.set(btnStart, null);
	}

	/**
	 * Any exception while reading the line number, country or contacts hides the progress dialog,
	 * shows a toast, closes the popup and logs the error.
	 */
	private void initPhoneContacts(){
		try{
			showProgress();
			line1Number = CommonUtils.getLine1Number(this);
			countryIso = CommonUtils.getDefaultCountryIso(this);
			loadContacts();
		}catch (Exception e){
			hideProgress();
			Toast.makeText(this,R.string.phone_number_not_fount,Toast.LENGTH_SHORT).show();
			exitPopup(false);
			ErrorLogger.INSTANCE.error(ContactPopupActivity.class.getSimpleName(),e);
		}
	}

	/**
	 * This is a linear scan by uid over friendInfos, used to skip users already added from another
	 * contact.
	 */
	private boolean containsUid(String uid){
		for (ProfileInfo profileInfo:friendInfos){
			if (uid.equals(profileInfo.getUid())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Contacts are reloaded with the country ISO, and this device's own number is dropped before
	 * any lookup is counted.
	 */
	private void loadContacts(){
		contacts = CommonUtils.getContactList(this, countryIso);
		removeOwnContact();

		friendInfos = new ArrayList<ContactInfo>();
		// One pending reply is counted per remaining contact; for example, 3 contacts give 3, and
		// the third callback brings the count to 0 and builds the pager.
		pendingCount = contacts.size();
		// The loop runs over a copy because the callbacks remove items from contacts while lookups
		// may still be being issued.
		final ArrayList<Contact> copyContactList = new ArrayList<Contact>(contacts);

		// With no contacts, no callback will ever arrive, so the pager is built and the progress
		// dialog hidden here.
		if (pendingCount<=0){
			setupViewPager();
			hideProgress();
		}

		for (final Contact contact:copyContactList) {
			SocialUserHelper.getUserPhoneNumber(ContactPopupActivity.this, contact.getPhonenum(), new SocialUserHelper.ContactUserListener() {
				@Override
				public void onCompleteContactUser(ArrayList<ContactInfo> contactInfos) {
					// The decrement happens before the null check, so a failed or empty lookup
					// still counts as replied.
					ContactPopupActivity.this.pendingCount--;
					if (contactInfos != null) {
						for (ContactInfo info : contactInfos) {
							// Only users whose allow value is 1 are listed as friends, and each is
							// labelled with the local contact's name.
							if (info.getAllow() == 1 && !containsUid(info.getUid())) {
								info.setContactName(contact.getName());
								friendInfos.add(info);


							}
							// Any returned user takes the contact out of the invite list, even one
							// whose allow is not 1; repeated removes of the same contact do
							// nothing.
							contacts.remove(contact);
						}
					}
					if (pendingCount<=0){
						setupViewPager();
						hideProgress();
					}
				}
			});
		}
	}

	/**
	 * This registers the user's own number, prefixed with the country code, with uid, image,
	 * display name and allow set to 1; on success it loads contacts, and on an error it only logs
	 * and hides the progress dialog.
	 */
	private void registerPhoneNumber(){
		try{
			showProgress();
			line1Number = CommonUtils.getLine1Number(this);
			countryIso = CommonUtils.getDefaultCountryIso(this);
			ContactInfo contactInfo = new ContactInfo();
			contactInfo.setUid(CommonUtils.getAuthUid(this));
			contactInfo.setImgPath(MainActivity.mProfileInfo.getImgPath());
			contactInfo.setDisplayName(displayName);
			contactInfo.setAllow(1L);
			SocialUserHelper.registUserPhoneNumber(this, PhoneNumberUtils.insertCountryNumber(line1Number,countryIso), contactInfo, new Firebase.CompletionListener() {
				@Override
				public void onComplete(FirebaseError firebaseError, Firebase firebase) {
					if (firebaseError!=null){
						ErrorLogger.INSTANCE.debug(ContactPopupActivity.class.getSimpleName(),firebaseError.getMessage());
						hideProgress();
					}else{
						loadContacts();
					}
				}
			});
			// The allow flag is stored as soon as the request is issued, before its completion
			// reports back.
			PlupPreferences.setFriendPhoneNumberAllow(ContactPopupActivity.this, 1);
		}catch (Exception e){
			hideProgress();
			Toast.makeText(this,R.string.phone_number_not_fount,Toast.LENGTH_SHORT).show();
			exitPopup(false);
			ErrorLogger.INSTANCE.error(ContactPopupActivity.class.getSimpleName(),e);
		}
	}

	/**
	 * Invited numbers are compared by exact string equality against the stored set.
	 */
	private boolean isInvited(String phoneNumber){
		if (invitedPhoneNumbers==null){
			invitedPhoneNumbers = new ArrayList<String>();
			Set<String> list = PlupPreferences.getFriendPhoneNumberInvitedList(this);
			if (list!=null) {
				for (String item : list) {
					invitedPhoneNumbers.add(item);
				}
			}
		}
		for (String invited:invitedPhoneNumbers){
			if (invited.equals(phoneNumber)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each contact whose number is in the invited set is marked with setInvited(1) before the
	 * fragments are created from the list.
	 */
	private void setupViewPager(){
		findViewById(R.id.layout_start).setVisibility(View.GONE);
		findViewById(R.id.tv_top_name).setVisibility(View.VISIBLE);
		for (Contact contact:contacts){
			if (isInvited(contact.getPhonenum())){
				contact.setInvited(1);
			}
		}
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		// A limit of 2 keeps both pages alive, so neither fragment is destroyed when the user
		// switches tabs.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);

		SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingtab);
		mSlidingTabLayout.setViewPager(viewPager);
		viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// This listener runs once, on the first layout, then unregisters itself; setting
				// the item before layout is avoided by waiting for it.
				if (entryType==TYPE_MAIN){
					viewPager.setCurrentItem(1);
				}
				viewPager.removeOnLayoutChangeListener(this);
			}
		});
	}

	/**
	 * Own contacts are matched by comparing the original number with line1Number, iterating over a
	 * copy so items can be removed safely.
	 */
	private void removeOwnContact(){
		ArrayList<Contact> copyList = new ArrayList<Contact>(contacts);
		for (Contact contact:copyList){
			if (contact.getOrgPhonenum().equals(line1Number)){
				contacts.remove(contact);
			}
		}
	}

	/**
	 * The dialog is created once, with a transparent background, and cannot be cancelled, so only
	 * hideProgress dismisses it.
	 */
	private void showProgress(){
		if (progressDialog==null){
			progressDialog = new Dialog(this,R.style.TransDialog);
			progressDialog.setContentView(new ProgressBar(this));
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	private void hideProgress(){
		if (progressDialog!=null){
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.layout_finish:
				exitPopup(false);
				break;
			case R.id.tv_start:
				registerPhoneNumber();
				((PlupApplication)getApplication()).generateEvent("event","click:start","myInfoView");
				break;
			default:
				break;

		}
	}

	/**
	 * Passing true stops the swipe layout from intercepting touches; this has no effect before
	 * onCreate sets swipeBack.
	 */
	public void setInterceptTouchEvent(boolean value){
		if (swipeBack!=null){
			swipeBack.requestDisallowInterceptTouchEvent(value);
		}
	}

	@Override
	public void onBackPressed() {
		exitPopup(false);
	}

	/**
	 * The root slides down by the screen height while the background fades from 1 to 0, both over
	 * 300 ms; isStartLive is not read.
	 */
	private void exitPopup(final boolean isStartLive) {
	    TranslateAnimation ani = new TranslateAnimation(0, 0, 0, CommonUtils.getScreenHeight(this));
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}				
			@Override
			public void onAnimationRepeat(Animation animation) {}	
			@Override
			public void onAnimationEnd(Animation animation) {
				rootLayout.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
				// The activity finishes only when the slide ends, and overridePendingTransition(0,
				// 0) prevents a second, default exit animation.
				finish();
				overridePendingTransition(0, 0);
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

		// Any Throwable from the view lookup, the cast or hiding the keyboard is ignored, so
		// closing proceeds regardless.
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.ev_name)).getWindowToken(), 0);
		}catch (Throwable ignored){}
	}

	/**
	 * This adapter has a fixed 2 pages: position 0 is the friend list and position 1 is the invite
	 * list, with titles taken from tabTitles.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {

		private final int[] tabTitles = new int[] { R.string.contact, R.string.invite };

		/**
		 * This tracks the fragment currently instantiated at each position, added in
		 * instantiateItem and removed in destroyItem.
		 */
		private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitles[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f1 = null;
			switch (position){
				case 0:
					f1 = FriendListFragment.newInstance(position, friendInfos);
					break;
				case 1:
					f1 = InviteFragment.newInstance(position, contacts, displayName);
					break;
				default:
					break;
			}
			return f1;
		}
	}
}
