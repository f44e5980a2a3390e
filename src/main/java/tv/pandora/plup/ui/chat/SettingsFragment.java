/*
 * Builds the user's settings screen. It shows the signed-in user's star counts and profile, a
 * horizontal list of subscribed users with live ones first, a push-notification mode picker, and
 * rows that open other screens or external links. onCreateView inflates the layout and points most
 * rows at this fragment's onClick, which dispatches on view id; the push row and the version row
 * also get their own long-press listeners. State is shared through MainActivity's static
 * mUserInfo, mSelectImgDrawable and isLiveUser, and a local broadcast triggers a rebuild of the
 * subscriber list. The receiver is registered in onCreateView and unregistered in onDestroy, and
 * the star images pulse in looping fades started from onActivityCreated.
 */
package tv.pandora.plup.ui.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.CountryData;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.ui.AdminActivity;
import tv.pandora.plup.ui.BlockListActivity;
import tv.pandora.plup.ui.CountrySelectPopupActivity;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.NoticeListActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.StarListActivity;
import tv.pandora.plup.ui.TermsActivity;
import tv.pandora.plup.ui.TermsBroadcastActivity;
import tv.pandora.plup.ui.adapter.SubscriberListAdapter;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private HListView subscriberList;
    private SubscriberListAdapter subscriberAdapter;
    private DisplayImageOptions imageOptions;

    private ImageView pushOnOffIcon;
    private TextView pushOnOffText;
    /**
     * Backing list handed to subscriberAdapter. refreshSubscriberList clears and refills this same
     * instance, so the adapter sees the new contents after notifyDataSetChanged, and a clicked
     * position indexes straight into it.
     */
    private ArrayList<SubscriberInfo> subscribers = new ArrayList<SubscriberInfo>();

    private ArrayList<CountryData> countries = new ArrayList<CountryData>();

    int pushTypeCache = -1;

    /**
     * Counts admin long-presses on the push row. It is reset to 0 as soon as a press pushes it
     * past 3.
     */
    private int adminTapCount = 0;

    /**
     * Orders subscribers by last broadcast time, newest first: times 500 and 200 give -1 for the
     * 500 item, so it sorts ahead. Comparing the longs explicitly, rather than subtracting them,
     * keeps large values from overflowing the int result.
     */
    private Comparator<SubscriberInfo> lastBroadcastComparator = new Comparator<SubscriberInfo>() {

            @Override
            public int compare(SubscriberInfo item1, SubscriberInfo item2) {
                int compare;
                if(item1.getLastBroadcastTime() > item2.getLastBroadcastTime()) {
                    compare = -1;
                } else if(item1.getLastBroadcastTime() == item2.getLastBroadcastTime()) {
                    compare = 0;
                } else {
                    compare = 1;
                }
                return compare;
            }
        };

        private ArrayList<Animation> starAnimations = new ArrayList<Animation>();

    /**
     * Rebuilds the subscriber row list whenever the local friend-update broadcast arrives.
     */
    private BroadcastReceiver friendUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSubscriberList();
        }
    };

    /**
     * Stores the page number in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static SettingsFragment newInstance(int page) {
        // Instantiate a new fragment
        SettingsFragment fragmentFirst = new SettingsFragment();

        // Create a new Bundle and add initialization arguments
        Bundle args = new Bundle();
        args.putInt("page", page);

        // Set the arguments on the fragment
        // Return the fragment for use
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree is kept in a field and inflated only the first time. Later onCreateView
        // calls reuse the same views and re-attach their listeners. attachToRoot is false because
        // the framework adds the returned view to the container itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.setting_ui, container, false);
        }

        // Caches images in memory and on disk, honours EXIF orientation, uses RGB_565 (2 bytes per
        // pixel instead of 4 for ARGB_8888), and fades images in over 500 ms.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(500, true, true, false)).build();

        subscriberList = (HListView) rootView.findViewById(R.id.hListView1);
        subscriberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The position maps directly into subscribers because the adapter is backed by
                // that same list.
                SubscriberInfo info = subscribers.get(position);
                Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("uid", info.getUid());
                if (view != null) {
                    ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
                    TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                    if (tv_name != null) {
                        i.putExtra("displayName", tv_name.getText().toString());
                    }
                    if (iv_img != null) {
                        // Passes the row's current drawable through a static field so the profile
                        // screen can show the image at once. onStop clears it again.
                        MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                    }
                }
                getActivity().startActivity(i);
                // Passing 0, 0 disables the activity transition animation. The other screens
                // opened from here do the same.
                getActivity().overridePendingTransition(0, 0);
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", "myInfoView");

            }
        });

        subscriberAdapter = new SubscriberListAdapter(this, R.layout.mypage_mjlist_row, subscribers);
        subscriberList.setAdapter(subscriberAdapter);

        rootView.findViewById(R.id.layout_setting_push).setOnClickListener(this);
        rootView.findViewById(R.id.layout_setting_push).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Non-admins get false, so the long press is not consumed and the row's normal
                // click, the push picker, still runs on release.
                if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) {

                    adminTapCount++;

                    // Needs four long presses: counts 1 to 3 do nothing, and the fourth makes the
                    // count 4, which is greater than 3. The admin node under the user's uid is
                    // then read once, and AdminActivity opens only if that node holds a value.
                    if (adminTapCount > 3) {
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("admin").child(CommonUtils.getAuthUid(getActivity()));

                        firebase.addListenerForSingleValueEvent(new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                    Intent i = new Intent(getActivity(), AdminActivity.class);
                                    startActivity(i);
                                }
                            }

                            @Override
                            public void onCancelled(FirebaseError firebaseError) {

                            }
                        });
                        // The counter resets right away, before the asynchronous read returns, so
                        // the next admin check again needs four presses.
                        adminTapCount = 0;
                    }

                    return true;
                }
                return false;
            }
        });
        rootView.findViewById(R.id.layout_setting_block_list).setOnClickListener(this);
        rootView.findViewById(R.id.layout_setting_version).setOnClickListener(this);
        rootView.findViewById(R.id.layout_setting_version).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
                d.setTitle(R.string.dialog_info);
                d.setMessage(R.string.main_logout_confirm);
                d.setPositiveButton(R.string.dialog_btn_logout, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).logout(PlupConfig.FIREBASE_AUTH_URL);
                    }
                });

                d.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                d.show();
                // Returning true consumes the long press after the logout confirmation is shown.
                return true;
            }
        });
        rootView.findViewById(R.id.layout_setting_term_broadcast).setOnClickListener(this);
        rootView.findViewById(R.id.layout_setting_term1).setOnClickListener(this);
        rootView.findViewById(R.id.layout_setting_facebook).setOnClickListener(this);
        rootView.findViewById(R.id.layout_setting_country).setOnClickListener(this);
        rootView.findViewById(R.id.layout_send_star).setOnClickListener(this);
        rootView.findViewById(R.id.layout_receive_star).setOnClickListener(this);

        String language = Locale.getDefault().getLanguage();

        // The notice row is wired only when the default language code contains "ko"; for every
        // other language it is hidden.
        if (language != null && language.toLowerCase().contains("ko")) {
            rootView.findViewById(R.id.layout_setting_notice).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.layout_setting_notice).setVisibility(View.GONE);
        }

        pushOnOffIcon = (ImageView) rootView.findViewById(R.id.iv_push_onoff);
        pushOnOffText = (TextView) rootView.findViewById(R.id.tv_push_onoff);

        // A stored push type of -1 means no type has been saved, so the older on/off flag decides.
        // Type 0 shows ON, 1 shows OFF, and 2 shows the on icon with the option-3 description.
        int push_type = PlupPreferences.getPushType(getActivity());
        if (push_type != -1) {
            if (push_type == 0) {
                pushOnOffIcon.setImageResource(R.drawable.icon_push_on);
                pushOnOffText.setText("ON");
            } else if (push_type == 1) {
                pushOnOffIcon.setImageResource(R.drawable.icon_push_off);
                pushOnOffText.setText("OFF");
            } else if (push_type == 2) {
                pushOnOffIcon.setImageResource(R.drawable.icon_push_on);
                pushOnOffText.setText(R.string.setting_push_option3_desc);
            }
        } else {
            boolean enable = PlupPreferences.getPushEnable(getActivity());
            if (enable) {
                pushOnOffIcon.setImageResource(R.drawable.icon_push_on);
                pushOnOffText.setText("ON");
            } else {
                pushOnOffIcon.setImageResource(R.drawable.icon_push_off);
                pushOnOffText.setText("OFF");
            }
        }

        // If the package lookup throws, info stays null and the version label keeps its layout
        // text.
        PackageInfo info = null;
        try {
            info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (Exception e) {
        }
        if (info != null) {
            TextView tv_version_info = (TextView) rootView.findViewById(R.id.tv_version_info);
            tv_version_info.setText("ver " + info.versionName);
        }

        // On ACTION_DOWN the parent is told not to intercept, so a horizontal drag scrolls this
        // strip. On ACTION_MOVE at the left edge (scrollX <= 0) the parent may intercept again and
        // take the gesture. Returning false lets the scroll view still handle every event itself.
        final HorizontalScrollView scrollview = (HorizontalScrollView) rootView.findViewById(R.id.scrollview);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.setOnTouchListener(new View.OnTouchListener() {

            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    if (scrollview.getScrollX() <= 0) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                return false;
            }
        });

        // Runs after the list adapter is set, because setUserProfile ends by refreshing the
        // subscriber list, which does nothing while the adapter is null.
        setUserProfile();

        // One-shot read of the country node. Each child key becomes a CountryData code, and a null
        // name or img becomes an empty string. If conversion to JSON fails, the list is left as it
        // was.
        final Firebase firebase_country = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("country");
        firebase_country.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject j = null;
                try {
                    j = (JSONObject) CommonUtils.toJSON((HashMap<String, Object>) dataSnapshot.getValue());
                } catch (JSONException e) {
                }
                if (j == null) {
                    return;
                }

                Iterator<String> iter = j.keys();

                // Clearing before filling keeps a repeated load from duplicating entries.
                countries.clear();

                while (iter.hasNext()) {
                    String key = iter.next();
                    String name = "";
                    String img = "";
                    String code = "";
                    try {
                        JSONObject g = j.getJSONObject(key);
                        if (!g.isNull("name")) {
                            name = g.optString("name");
                        }
                        if (!g.isNull("img")) {
                            img = g.optString("img");
                        }
                        code = key;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CountryData datas = new CountryData();
                    datas.setCode(code);
                    datas.setImg(img);
                    datas.setName(name);

                    countries.add(datas);
                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        // Listens only for the in-process friend-update action; onDestroy removes this
        // registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendUpdateReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
        return rootView;
    }

    /**
     * Orders countries by name using a Collator for the default locale, so names sort by that
     * locale's rules rather than by raw character codes.
     */
    private static final Comparator<CountryData> countryNameComparator = new Comparator<CountryData>() {

            private final Collator collator = Collator.getInstance();

            @Override
            public int compare(CountryData object1, CountryData object2) {
                return collator.compare(object1.getName(), object2.getName());
            }
        };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the star pulses once the hosting activity exists.
        startStarAnimations();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendUpdateReceiver);
    }

    /**
     * Does nothing until MainActivity.mUserInfo is set. It fills the star counts, clears the
     * profile image and then loads the image and nickname for the signed-in uid through
     * ProfileViewBinder, and ends by rebuilding the subscriber list.
     */
    public void setUserProfile() {

        if (MainActivity.mUserInfo != null) {
            UserInfo info = MainActivity.mUserInfo;
            TextView tv_receive_star = (TextView) rootView.findViewById(R.id.tv_receive_star);

            // setfocusView, called just below, writes this same label again and shows "0" for
            // values that are not positive.
            tv_receive_star.setText(CommonUtils.makePriceComma(String.valueOf(info.getLike())));

            final ImageView iv_profile_img = (ImageView) rootView.findViewById(R.id.iv_profile_img);
            ViewUtils.set(iv_profile_img, null);
            final TextView tv_profile_nickname = (TextView) rootView.findViewById(R.id.tv_profile_nickname);
            setfocusView();

            iv_profile_img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("uid", CommonUtils.getAuthUid(getActivity()));
                    i.putExtra("myactivity", true);
                    i.putExtra("displayName", tv_profile_nickname.getText().toString());
                    // Same drawable hand-off as the list rows, so the profile screen can show the
                    // current image immediately.
                    MainActivity.mSelectImgDrawable = iv_profile_img.getDrawable();
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);
                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:myProfile", "myInfoView");
                }
            });
            // An exception from the binder is swallowed, so the rest of the screen still fills in.
            try {
                new ProfileViewBinder(getActivity(), iv_profile_img, tv_profile_nickname).executeOnExecutor(CommonUtils.getAuthUid(getActivity()));
            } catch (Exception e) {

            }

            refreshSubscriberList();
        }

    }

    /**
     * Needs both the user info and the adapter. A broadcast that arrives before onCreateView has
     * set the adapter changes nothing.
     */
    private void refreshSubscriberList() {
        if (MainActivity.mUserInfo != null && subscriberAdapter != null) {
            TextView tv_mj_count = (TextView) rootView.findViewById(R.id.tv_mj_count);

            tv_mj_count.setText(String.valueOf(MainActivity.mUserInfo.getMysubscribers().size()));

            if (MainActivity.mUserInfo.getMysubscribers().size() <= 0) {
                rootView.findViewById(R.id.layout_friend_list).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.layout_friend_list).setVisibility(View.VISIBLE);
            }

            try {
                // The count label is visible only at 5 or more subscribers: 4 hides it, and 5
                // shows "5".
                if (MainActivity.mUserInfo.getMysubscribers().size() >= 5) {
                    tv_mj_count.setVisibility(View.VISIBLE);
                } else {
                    tv_mj_count.setVisibility(View.GONE);
                }
            } catch (Exception e) {

            }

            // 방송 중인 유저를 먼저 넣고, 나머지는 최근 방송 시간 순으로 정렬해서 붙인다.
            subscribers.clear();
            ArrayList<SubscriberInfo> list = MainActivity.mUserInfo.getMysubscribers();

            ArrayList<SubscriberInfo> list_live = new ArrayList<SubscriberInfo>();
            ArrayList<SubscriberInfo> list_normal = new ArrayList<SubscriberInfo>();

            // Example: A is live, B last broadcast at 100 and C at 300. The result is A, C, B, and
            // live users keep their source order.
            for (SubscriberInfo s : list) {
                if (isLiveUser(s.getUid())) {
                    list_live.add(s);
                } else {
                    list_normal.add(s);
                }
            }

            if (list_live != null && list_live.size() > 0) {
                subscribers.addAll(list_live);
            }

            if (list_normal != null && list_normal.size() > 0) {
                Collections.sort(list_normal, lastBroadcastComparator);
                subscribers.addAll(list_normal);
            }

            subscriberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the row that was tapped. Only rows given this listener in
        // onCreateView can reach these cases.
        switch (v.getId()) {
            case R.id.layout_setting_notice:
                Intent i = new Intent(getActivity(), NoticeListActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
                break;

            case R.id.layout_setting_term1:
                Intent i1 = new Intent(getActivity(), TermsActivity.class);
                startActivity(i1);
                getActivity().overridePendingTransition(0, 0);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:useTerm", "myInfoView");
                break;

            case R.id.layout_setting_version:

                // Opens the app's store listing through the market scheme. The analytics event is
                // sent whether or not an app could open the link.
                Intent i3 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "tv.pandora.plup"));
                try {
                    startActivity(i3);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:versionInfo", "myInfoView");

                break;

            case R.id.layout_setting_term_broadcast:
                Intent i4 = new Intent(getActivity(), TermsBroadcastActivity.class);
                startActivity(i4);
                getActivity().overridePendingTransition(0, 0);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:broadcastTerm", "myInfoView");
                break;

            case R.id.layout_setting_block_list:

                // Opens the block list only when it has at least one entry; otherwise an info
                // dialog explains that the list is empty. The event is logged in both cases.
                if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.getBlock_user() != null && MainActivity.mUserInfo.getBlock_user().size() > 0) {
                    Intent i6 = new Intent(getActivity(), BlockListActivity.class);
                    startActivity(i6);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    ConfirmDialog2.Builder d4 = new ConfirmDialog2.Builder(getActivity());
                    d4.setTitle(R.string.dialog_info);
                    d4.setMessage(R.string.blocklist_not_exist);
                    d4.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    d4.show();
                }

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:blockMJ", "myInfoView");

                break;

            case R.id.layout_setting_push:

                // The current choice is the stored type, or the older flag mapped to 0 (on) or 1
                // (off). It goes both to the adapter, for its checkmark, and to
                // setSingleChoiceItems.
                int index = PlupPreferences.getPushType(getActivity());
                if (index == -1) {
                    if (PlupPreferences.getPushEnable(getActivity())) {
                        index = 0;
                    } else {
                        index = 1;
                    }
                }

                final ArrayList<String> datas = new ArrayList<String>();
                datas.add(getString(R.string.setting_push_option1));
                datas.add(getString(R.string.setting_push_option2));
                datas.add(getString(R.string.setting_push_option3));

                PushTypeAdapter adapter = new PushTypeAdapter(getActivity(), R.layout.setting_push_type_list_row, datas, index);
                final AlertDialog d = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The index of the picked item is the saved push type, and the icon, label
                        // and analytics value are updated to match. The dialog is dismissed after
                        // any pick.
                        if (datas.size() > which) {

                            if (which == 0) {
                                PlupPreferences.setPushType(getActivity(), 0);
                                pushOnOffIcon.setImageResource(R.drawable.icon_push_on);
                                pushOnOffText.setText("ON");
                                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:push", "myInfoView", 1L);
                            } else if (which == 1) {
                                PlupPreferences.setPushType(getActivity(), 1);
                                pushOnOffIcon.setImageResource(R.drawable.icon_push_off);
                                pushOnOffText.setText("OFF");
                                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:push", "myInfoView", 0L);
                            } else if (which == 2) {
                                PlupPreferences.setPushType(getActivity(), 2);
                                pushOnOffIcon.setImageResource(R.drawable.icon_push_on);
                                pushOnOffText.setText(R.string.setting_push_option3_desc);
                                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:push", "myInfoView", 2L);
                            }
                        }

                        dialogInterface.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                }).create();
                // Tapping outside the dialog cancels it without changing the setting.
                d.setCanceledOnTouchOutside(true);
                d.show();
                break;
            case R.id.layout_setting_facebook:
                // Opens the page in whatever app handles ACTION_VIEW for a web link.
                Uri uri = Uri.parse("https://www.facebook.com/exampleliveapp");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:facebook", "myInfoView");
                break;
            case R.id.layout_setting_country:

                Intent i2 = new Intent(getActivity(), CountrySelectPopupActivity.class);
                startActivity(i2);
                getActivity().overridePendingTransition(0, 0);

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:national", "myInfoView");
                break;

            case R.id.layout_send_star: {
                Intent dintent = new Intent(getActivity(), StarListActivity.class);
                // Sent and received stars use the same list screen, told apart by the type extra:
                // 0 here, and 1 for received.
                dintent.putExtra("type", 0);
                startActivity(dintent);
                getActivity().overridePendingTransition(0, 0);
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:sendStar", "myInfoView");
                break;
            }
            case R.id.layout_receive_star: {
                Intent dintent = new Intent(getActivity(), StarListActivity.class);
                dintent.putExtra("type", 1);
                startActivity(dintent);
                getActivity().overridePendingTransition(0, 0);
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:receiveStar", "myInfoView");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAnimations();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void startStarAnimations() {
        ImageView iv_star_cover1 = (ImageView) rootView.findViewById(R.id.iv_star_cover1);

        ImageView iv_star_cover2 = (ImageView) rootView.findViewById(R.id.iv_star_cover2);
        ImageView iv_star_cover3 = (ImageView) rootView.findViewById(R.id.iv_star_cover3);
        ImageView iv_star_cover4 = (ImageView) rootView.findViewById(R.id.iv_star_cover4);
        ImageView iv_star_cover5 = (ImageView) rootView.findViewById(R.id.iv_star_cover5);
        ImageView iv_star_cover6 = (ImageView) rootView.findViewById(R.id.iv_star_cover6);
        ImageView iv_star_cover7 = (ImageView) rootView.findViewById(R.id.iv_star_cover7);

        // Staggered delays of 0, 300, 600 and 1000 ms keep the seven stars from pulsing together.
        // Stars given the same delay pulse in step.
        startFadeAnimation(0, iv_star_cover1);
        startFadeAnimation(1000, iv_star_cover2);
        startFadeAnimation(300, iv_star_cover3);
        startFadeAnimation(300, iv_star_cover4);
        startFadeAnimation(600, iv_star_cover5);
        startFadeAnimation(1000, iv_star_cover6);
        startFadeAnimation(600, iv_star_cover7);

    }

    /**
     * One cycle fades alpha from 1 to 0.1 over 2000 ms and then back over 2000 ms. The end
     * listener restarts the set, and the start delay applies on every start, so a star with a 1000
     * ms offset repeats every 5000 ms.
     */
    private void startFadeAnimation(long startoffset, ImageView imagview) {

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(imagview, "alpha", 1f, .1f);
        fadeOut.setDuration(2000);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imagview, "alpha", .1f, 1f);
        fadeIn.setDuration(2000);

        final AnimatorSet mAnimationSet = new AnimatorSet();

        mAnimationSet.setStartDelay(startoffset);
        // Orders the two animators so that fadeOut finishes before fadeIn begins.
        mAnimationSet.play(fadeIn).after(fadeOut);

        mAnimationSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimationSet.start();
            }

        });
        mAnimationSet.start();
    }


    private void cancelAnimations() {
    }

    /**
     * Live status comes from MainActivity's static check for the given uid.
     */
    public boolean isLiveUser(String uid) {
        MainActivity activity = (MainActivity) getActivity();
        return MainActivity.isLiveUser(uid);
    }

    /**
     * Only redraws the existing rows; it does not re-sort them. Moving newly live users to the
     * front needs refreshSubscriberList.
     */
    public void onLiveListChanged() {
        if (subscriberAdapter != null) {
            subscriberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the static drawable reference so it is not held after this screen stops.
        MainActivity.mSelectImgDrawable = null;
    }

    /**
     * Rows for the push picker. The checkmark is fixed to the index given at construction and is
     * not updated when the user picks, since the dialog closes on any pick.
     */
    public class PushTypeAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;
        private int checkedIndex = -1;

        public PushTypeAdapter(Context context, int resource, ArrayList<String> items, int index) {
            super(context, resource, items);
            this.items = items;

            this.checkedIndex = index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is passed and inflates a new row only otherwise.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.setting_push_type_list_row, parent, false);
            }
            CheckedTextView tv_type = (CheckedTextView) v.findViewById(R.id.tv_type);
            tv_type.setText(items.get(position));
            if (checkedIndex == position) {
                tv_type.setChecked(true);
            } else {
                tv_type.setChecked(false);
            }
            return v;
        }
    }

    /**
     * Fills the three star counters from mUserInfo. Sent stars are getTotalppoint minus getPpoint:
     * 1500 and 300 give 1200, which makePriceComma formats. Any value of zero or below shows "0".
     */
    public void setfocusView() {

        if (MainActivity.mUserInfo != null) {
            long like = MainActivity.mUserInfo.getLike();
            long point = MainActivity.mUserInfo.getPoint();
            long sendstar = MainActivity.mUserInfo.getTotalppoint() - MainActivity.mUserInfo.getPpoint();

            if (like > 0) {
                ((TextView) rootView.findViewById(R.id.tv_receive_star)).setText(CommonUtils.makePriceComma("" + like));
            } else {
                ((TextView) rootView.findViewById(R.id.tv_receive_star)).setText("0");
            }

            if (sendstar > 0) {
                ((TextView) rootView.findViewById(R.id.tv_receive_my_send_star)).setText(CommonUtils.makePriceComma("" + sendstar));
            } else {
                ((TextView) rootView.findViewById(R.id.tv_receive_my_send_star)).setText("0");
            }

            if (point > 0) {
                ((TextView) rootView.findViewById(R.id.tv_receive_my_get_star)).setText(CommonUtils.makePriceComma("" + point));
            } else {
                ((TextView) rootView.findViewById(R.id.tv_receive_my_get_star)).setText("0");
            }
        }
    }
}
