/*
 * Builds the settings screen: onCreate wires each row to this activity's onClick, fills the push
 * and version labels, and loads the country list from Firebase once into countries. onClick sends
 * each row to a screen, a dialog or an outside link, and most rows also log an analytics event
 * through PlupApplication. Push settings are read and written through PreferenceUtils, and the
 * push type is chosen in an AlertDialog backed by PushTypeAdapter. Two long presses are hidden:
 * repeated long presses on the push row let an admin open AdminActivity, and a long press on the
 * version row offers logout.
 */
package tv.pandora.plup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.kakao.Session;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PreferenceUtils;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.data.CountryData;

public class SettingActivity extends ActionBarActivity implements View.OnClickListener{
	
	int selectedIndex = -1;
	/**
	 * Counts long presses on the push row by an admin; it is reset to 0 once it passes 3, whatever
	 * the admin lookup returns.
	 */
	private int adminTapCount  = 0;
	/**
	 * Shows ON, OFF or the third option's description; onCreate sets it first and the push dialog
	 * updates it.
	 */
	private TextView pushStatusView;
	
	/**
	 * Orders CountryData by name with the default locale's Collator, so names sort by locale rules
	 * rather than by raw char codes.
	 */
	private static final Comparator<CountryData> countryComparator = new Comparator<CountryData>() {
        private final Collator collator = Collator.getInstance();
        @Override

        public int compare(CountryData object1, CountryData object2) {
            return collator.compare(object1.getName(), object2.getName());
        }
    };
	
	/**
	 * Filled by the one-time country query in onCreate; it is cleared before each fill so a
	 * repeated callback adds no duplicates.
	 */
	private ArrayList<CountryData> countries = new ArrayList<CountryData>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		setContentView(R.layout.setting_activity_ui);
		
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.layout_setting_push).setOnClickListener(this);
		// Admins open the admin screen after repeated long presses
		findViewById(R.id.layout_setting_push).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only an admin's long press is consumed. For anyone else false is returned, so
				// Android treats the press as a normal click on release and the push dialog opens.
				if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {
					adminTapCount ++;
					// The fourth long press starts the check (count 4 > 3), and the count then
					// restarts, so four more presses are needed next time.
					if (adminTapCount > 3) {
						
						// isAdmin alone is not enough: the uid must also have a non-null value
						// under the admin node in Firebase before AdminActivity opens.
						final Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("admin").child(CommonUtils.getAuthUid(getActivity()));
						firebase.addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								if(dataSnapshot != null && dataSnapshot.getValue() != null) {
									Intent intent = new Intent(getActivity(), AdminActivity.class);
									startActivity(intent);
								}
							}

							@Override
							public void onCancelled(FirebaseError firebaseError) {
								
							}
							
						});
						adminTapCount = 0;
					}
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.layout_setting_block_list).setOnClickListener(this);
		findViewById(R.id.layout_setting_version).setOnClickListener(this);
		// Long press on the version row offers a logout
		findViewById(R.id.layout_setting_version).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Confirming calls logout with the auth URL; cancelling only closes the dialog.
				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
				builder.setTitle(R.string.dialog_info);
				builder.setMessage(R.string.main_logout_confirm);
				builder.setPositiveButton(R.string.dialog_btn_logout, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(PlupConfig.FIREBASE_AUTH_URL);
						
					}
				});
				
				builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				builder.show();

				return true;
			}
		});
		findViewById(R.id.layout_setting_term_broadcast).setOnClickListener(this);
		findViewById(R.id.layout_setting_term1).setOnClickListener(this);
		findViewById(R.id.layout_setting_facebook).setOnClickListener(this);
		findViewById(R.id.layout_setting_country).setOnClickListener(this);
		findViewById(R.id.layout_send_star).setOnClickListener(this);
		findViewById(R.id.layout_receive_star).setOnClickListener(this);

		findViewById(R.id.layout_contact_friend).setOnClickListener(this);
		findViewById(R.id.layout_setting_notice).setOnClickListener(this);
		
		Locale.getDefault().getLanguage();
		
		pushStatusView = (TextView) findViewById(R.id.tv_push_onoff);
		
		// A stored type of -1 means no type was saved, so the boolean push flag decides between ON
		// and OFF. Types 0, 1 and 2 show ON, OFF and the third option's description, and any other
		// value leaves the label as it is.
		int push_type = PreferenceUtils.getPushType(getActivity());
		if ( push_type == -1 ){
			boolean enable = PreferenceUtils.getPushEnable(getActivity());
			if(enable) pushStatusView.setText("ON");
			else pushStatusView.setText("OFF");
		} else {
			if ( push_type == 0 ) pushStatusView.setText("ON");
			else if ( push_type == 1 ) pushStatusView.setText("OFF");
			else if ( push_type == 2 ) pushStatusView.setText(R.string.setting_push_option3_desc);
		}
		
		PackageInfo info = null;
		// A failure to read the package info is swallowed, and the version label keeps its layout
		// text.
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {}
		if(info != null){
			TextView tv_version_info = (TextView) findViewById(R.id.tv_version_info);
			tv_version_info.setText("ver "+info.versionName);
		}
		
		// Reads the country node once; each child key becomes a country code, and the child's name
		// and img fields fill in the rest.
		final Firebase firebase_country = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("country");
		firebase_country.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				
				JSONObject json = null;
				try {
					// A conversion error leaves json null, and the callback returns without
					// touching countries.
					json = (JSONObject) CommonUtils.toJSON((HashMap)dataSnapshot.getValue());
				} catch (JSONException e) {

				}
				
				if (json == null) return;
				Iterator<String> iter = json.keys();
				countries.clear();
				while(iter.hasNext()){
					String key = iter.next();
					String name = "";
					String img = "";
					String code = "";
					try {
						JSONObject item = json.getJSONObject(key);
						// A missing or null field stays an empty string. If a child is not a JSON
						// object, the exception is printed and a CountryData with empty code, name
						// and img is still added.
						if(!item.isNull("name")) name = item.optString("name");
						if(!item.isNull("img")) img = item.optString("img");
						code = key;
						 
					} catch (JSONException e) {
						e.printStackTrace();
					}
					 
					CountryData country = new CountryData();
					country.setCode(code);
					country.setImg(img);
					country.setName(name);
					countries.add(country);
				}
			}
			
			@Override
			public void onCancelled(FirebaseError firebaseError) {
				
			}
		});
		
		
	}
	
	/**
	 * Returns this activity so the anonymous listeners can reach it the way fragment code would.
	 */
	private Activity getActivity(){
		return this;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_setting_version:
			// If no installed app handles the store link, the exception is caught and only the
			// event is logged.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv.pandora.plup"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app on this device can open the store link.
			}
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:versionInfo", "myInfoView");
			break;
		case R.id.layout_setting_notice:
			final String language = Locale.getDefault().getLanguage();
			// The notice list opens only when the device language contains "ko"; any other
			// language gets a toast instead.
			if ( language != null && language.toLowerCase().contains("ko")){
				Intent noticeIntent = new Intent(getActivity(), NoticeListActivity.class);
				startActivity(noticeIntent);
				getActivity().overridePendingTransition(0,0);
			} else {
				Toast.makeText(this, R.string.profile_info_empty_chating,Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.layout_setting_term1:
			Intent intent1 = new Intent(getActivity(), TermsActivity.class);
			startActivity(intent1);
			getActivity().overridePendingTransition(0,0);
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:useTerm", "myInfoView");
			break;
		case R.id.layout_setting_term_broadcast:
			Intent intent2 = new Intent(getActivity(), TermsBroadcastActivity.class);
			startActivity(intent2);
			getActivity().overridePendingTransition(0,0);
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:broadcastTerm", "myInfoView");
			break;
		case R.id.layout_setting_block_list:
			// The block list opens only if the user info holds at least one blocked user; null
			// info or an empty list shows an info dialog instead. The event is logged in both
			// cases.
			if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.getBlock_user() != null && MainActivity.mUserInfo.getBlock_user().size() > 0) {
				Intent intent3 = new Intent(getActivity(), BlockListActivity.class);
				startActivity(intent3);
				getActivity().overridePendingTransition(0,0);
			} else {
				
				ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
				builder.setTitle(R.string.dialog_info);
				builder.setMessage(R.string.blocklist_not_exist);
				builder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:blockMJ", "myInfoView");
			break;
		case R.id.layout_contact_friend:
			showPhoneNumberDialog();
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:contact", "myInfoView");
			break;
		case R.id.layout_setting_push:
			
			// Uses the same fallback as onCreate: with no stored type, the boolean flag gives 0
			// (ON) or 1 (OFF), so the dialog's checked row matches the label.
			int index = PreferenceUtils.getPushType(getActivity());
			
			if ( index == -1 ){
				boolean push_enable = PreferenceUtils.getPushEnable(getActivity());
				if(push_enable) index = 0;
				else index = 1;
			} 
			
			final ArrayList<String> datas = new ArrayList<String>();
			datas.add(getString(R.string.setting_push_option1));
			datas.add(getString(R.string.setting_push_option2));
			datas.add(getString(R.string.setting_push_option3));
			
			// index is both the adapter's checked row and the dialog's initial choice.
			PushTypeAdapter adapter = new PushTypeAdapter(getActivity(), R.layout.setting_push_type_list_row, datas, index);
			
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
		    .setSingleChoiceItems(adapter,index,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface,int index ) {
					
					// Each pick saves the type, updates the label and logs the push event with
					// value 1 for ON, 0 for OFF and 2 for the third option. An index past the list
					// only dismisses the dialog.
					if ( datas.size() > index ){
					
						if ( index == 0 ) {
							
							PreferenceUtils.setPushType(getActivity(), 0);
							pushStatusView.setText("ON");
							((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:push", "myInfoView", 1l);
							
						} else if ( index == 1) {
							
							PreferenceUtils.setPushType(getActivity(), 1);
							pushStatusView.setText("OFF");
							((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:push", "myInfoView", 0l);
							
						} else if ( index == 2) {
							
							PreferenceUtils.setPushType(getActivity(), 2);
							pushStatusView.setText(R.string.setting_push_option3_desc);
							((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:push", "myInfoView", 2l);
							
						}
					}
					dialogInterface.dismiss();
				}
			})
			.setOnCancelListener( new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					dialogInterface.dismiss();	
				}
			})
			.create();
			
			// Touching outside or pressing back closes the dialog without changing the setting.
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			break;
		case R.id.layout_setting_facebook:
			final Uri uri = Uri.parse("https://www.facebook.com/examplepage");
			final Intent fb_intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(fb_intent);
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:facebook", "myInfoView");
			break;
		case R.id.layout_setting_country:
			final Intent popupIntent = new Intent(getActivity(), CountrySelectPopupActivity.class);
			startActivity(popupIntent);
			getActivity().overridePendingTransition(0,0);
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:national", "myInfoView");
			break;

		case R.id.layout_send_star:
			final Intent star_send = new Intent(getActivity(), StarListActivity.class);
			// The type extra tells StarListActivity which list to show: this row passes 0, and the
			// receive row passes 1.
			star_send.putExtra("type", 0);
			startActivity(star_send);
			getActivity().overridePendingTransition(0,0);
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:sendStar", "myInfoView");

			break;
		case R.id.layout_receive_star:
			final Intent star_receive = new Intent(getActivity(), StarListActivity.class);
			star_receive.putExtra("type", 1);
			startActivity(star_receive);
			getActivity().overridePendingTransition(0,0);
			((PlupApplication)getActivity().getApplication()).generateEvent("event", "click:receiveStar", "myInfoView");
			break;

		default:
			break;
		}
	}

	
	/**
	 * Asks for confirmation before reading the phone number. On OK, a missing or empty line number
	 * shows a toast; otherwise ContactPopupActivity opens. Any exception from reading the number
	 * is swallowed, so the dialog just closes.
	 */
	private void showPhoneNumberDialog(){
		ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(this);
		builder.setMessage(R.string.phone_number_msg).setTitle(R.string.dialog_info)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							final String phoneNumber = CommonUtils.getLine1Number(SettingActivity.this);
							if (TextUtils.isEmpty(phoneNumber)) {
								Toast.makeText(SettingActivity.this, R.string.phone_number_not_fount, Toast.LENGTH_SHORT).show();
							} else {
								startActivity(new Intent(SettingActivity.this, ContactPopupActivity.class));
							}
						} catch (Exception e) {

						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Renders the push options as checkable rows with only the row at selected checked. selected
	 * is fixed at construction, so a new adapter is built each time the dialog opens.
	 */
	public class PushTypeAdapter extends ArrayAdapter<String> {
	   
		private ArrayList<String> items;
		private int selected;

		public PushTypeAdapter(Context context, int textViewResourceId, ArrayList<String> items, int selected) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        this.selected = selected;
	    }

		@Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		   
	       View view = convertView;
	       // A recycled row is reused, and a row is inflated only when there is none to reuse.
	       if (view == null) {
	           LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	           view = vi.inflate(R.layout.setting_push_type_list_row, parent, false);
	       }
	       
	       CheckedTextView tv_type = (CheckedTextView)view.findViewById(R.id.tv_type);
	     	       
	       tv_type.setText(items.get(position));
	       
	       // The check state is set both ways because a recycled row keeps the state from its last
	       // position.
	       if( selected == position) tv_type.setChecked(true);
	       else tv_type.setChecked(false);
	       
	       return view;
	   }
	}
	
	/**
	 * Signs out of Firebase and the login SDKs only when auth data is present, but always resets
	 * the login, country and onboarding preferences, then starts IntroActivity for a result.
	 */
	public void logout(String url)
    {
        if(MainActivity.mAuthData != null) {
        	Firebase mFirebaseRef = new Firebase(url);
            mFirebaseRef.unauth();
            // The Facebook login is closed only for facebook sign-ins; the Kakao session cache is
            // cleared for every provider.
            if(MainActivity.mAuthData.getProvider().equals("facebook")) {
            	LoginManager.getInstance().logOut();
            } 
            Session.getAppCache().clearAll();
            MainActivity.mAuthData = null;
        }
        
        PreferenceUtils.setLoginComplete(this, false);
        PreferenceUtils.setLoginProvider(this, "");
    	PreferenceUtils.setLoginUid(this, "");
    	PreferenceUtils.setFinishFindCountryCode(this, false);
    	// The country setting is reset to a fixed default rather than left empty.
    	PreferenceUtils.setSettingCountry(this, "KR");
    	PreferenceUtils.setBroadcastSingLink(this, "");
    	PreferenceUtils.setFirstUserDeviceInfo(this, false);
    	PreferenceUtils.setShowenRecFriendPopup(this, false);
        
    	final Intent intent = new Intent(this, IntroActivity.class);
		startActivityForResult(intent, 1111);
    } 
}
