/*
 * Shows a staggered grid of current live broadcasts, fed by a Firebase child listener on
 * MainActivity.mFirebaseRef, followed by recorded videos read once from the vodMainList node.
 * Child events add, update or remove entries in allLiveInfos. sortListData then filters that list
 * by country, block list and timestamp, puts friends first, rebuilds liveList (the list given to
 * the adapter) and appends VODs through loadVodList. A tap opens a player activity chosen by
 * whether the URL is HLS (.m3u8), and changes to the broadcast being watched are sent out as local
 * broadcasts. A header holding the start-broadcast button slides with the list scroll, and
 * pull-to-refresh detaches and re-attaches the listener to rebuild everything.
 */
package tv.pandora.plup.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PrivateUserInfo;
import tv.pandora.plup.ui.BroadCastHWActivity2;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.VideoExoViewActivity;
import tv.pandora.plup.ui.VideoExoViewActivity2;
import tv.pandora.plup.ui.VideoViewActivity;
import tv.pandora.plup.ui.adapter.LiveListAdapter2;
import tv.pandora.plup.ui.customgridview.StaggeredGridView;

public class LiveListFragment extends Fragment{

    /**
     * Kept across onCreateView calls and inflated only while null, so a recreated view reuses the
     * same tree; listeners are still bound again on each call.
     */
    private View rootView;
    private SwipeRefreshLayout refreshLayout;


    private StaggeredGridView listView;
    private LiveListAdapter2 listAdapter;
    /**
     * The displayed list, handed to the adapter. sortListData rebuilds it, loadVodList appends VOD
     * entries to it, and updateEmptyState may leave a single placeholder in it whose isEmptyView
     * flag is set.
     */
    private ArrayList<LiveInfo> liveList = new ArrayList<LiveInfo>();
    /**
     * Every live entry accepted from Firebase, before any country or user-block filtering;
     * sortListData, isLiveUser, startLiveByUid and startKakaoResponse(String) all read from it.
     */
    private ArrayList<LiveInfo> allLiveInfos = new ArrayList<LiveInfo>();
    private RelativeLayout startLayout;

    /**
     * Static, so other classes can read the entry most recently opened for live playback; each
     * live play path sets it, and startLiveByUid resets it to null before it searches.
     */
    public static LiveInfo mNowPlayLiveInfo=null;
    private String[] titleArray;
    private TextView startText;

    private TranslateAnimation headerTranslateAnim;

    // Indicates the state our ListView is in
    private int headerState = 0;
    /**
     * In header state 1 this holds the largest rawY seen; in state 2 it is the point from which
     * the header's slide back is measured.
     */
    private int savedOffset = 0;
    /**
     * Stays -1 until the first global layout reports startLayout's height; while it is -1 the
     * scroll handler keeps scrollDistance at 0, so the header does not move.
     */
    private int headerHeight = -1;

    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    private boolean isLoadingFinish = false;
    /**
     * True right after creation or a refresh; it makes the first empty check in updateEmptyState
     * fetch VODs instead of showing the empty layout.
     */
    private boolean firstLoad;
    /**
     * Set by refreshLiveList so that the first onChildAdded after re-subscribing clears both lists
     * before new data goes in; until then the old entries stay visible.
     */
    private boolean needsReset = false;

    /**
     * Bound to the looper of the thread that creates the fragment. Delayed work (the empty-state
     * check, the refresh, the star animation and the startKakaoResponse runnables) goes through
     * it, and onDestroy drops everything still pending.
     */
    private Handler handler = new Handler();

    /**
     * True shows broadcasts from all countries; false keeps only keys whose second ':' field
     * equals the saved setting country. It also picks which empty layout (global or local) is
     * shown.
     */
    private boolean isGlobal =true;

    /**
     * Builds the fragment with the page number stored under "page" in its arguments bundle.
     */
    public static LiveListFragment newInstance(int page) {
        LiveListFragment fragmentFirst = new LiveListFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only once per fragment instance; a returning view is reused as it is.
        if( rootView == null){
            rootView = inflater.inflate(R.layout.livelist_ui, container, false);
        }
        // Broadcast-button captions; startText shows the entry at index 1, and titleIndex cycles
        // through the array's range.
        titleArray = getResources().getStringArray(R.array.broadcast_start_title_array);
        TextView tv_empty_livelist = (TextView) rootView.findViewById(R.id.tv_empty_livelist);
        tv_empty_livelist.setText(Html.fromHtml(getActivity().getString(R.string.main_empty_livelist02)));

        TextView tv_empty_local_title = (TextView) rootView.findViewById(R.id.tv_empty_local_title);
        tv_empty_local_title.setPaintFlags(tv_empty_local_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

        // Random start for titleIndex, always in 0..length-1; the scroll handler advances it each
        // time the header comes back into place.
        Random r = new Random();
        titleIndex = r.nextInt(titleArray.length);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);

        // The refresh spinner is drawn in a single fixed colour.
        refreshLayout.setColorSchemeColors(Color.parseColor("#ee145b") );
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual pull shows the spinner and waits 1000 ms before re-subscribing (see
                // refreshLiveList), then logs a refresh click event.
                refreshLiveList(true);
                ( (PlupApplication) getActivity().getApplication() ).generateEvent("event", "click:listRefresh",
                        "LiveListFragment");
            }
        });


        startLayout = (RelativeLayout) rootView.findViewById(R.id.layout_start);
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While MainActivity.isLoadingPayItemList is false, starting a broadcast is
                // refused with a short toast.
                if( !MainActivity.isLoadingPayItemList ){
                    Toast.makeText(getActivity(), getActivity().getString(R.string.broadcast_start_btn_initialize),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Deletes this user's public and private broadcast nodes, keyed "B:" or "P:" +
                    // device country + ":" + auth uid, before a new broadcast starts. That is the
                    // same key shape sortListData splits on ':'.
                    MainActivity.mFirebaseRef.child("B:" + Locale.getDefault().getCountry() + ":" + CommonUtils.getAuthUid(getActivity())).removeValue();
                    MainActivity.mFirebaseRef.child("P:" + Locale.getDefault().getCountry() + ":" + CommonUtils.getAuthUid(getActivity())).removeValue();
                    // Broadcasting needs API 18 (JELLY_BEAN_MR2) or newer; older devices get an
                    // info dialog instead.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                        try {
                            // Removes the "live" folder under the app's external files directory;
                            // any Throwable is ignored, so a failed delete does not stop the
                            // broadcast screen from opening.
                            CommonUtils.deleteDirectory(new File(getActivity().getExternalFilesDir(null), "live"));
                        } catch(Throwable e){

                        }

                        Intent i = new Intent(getActivity(), BroadCastHWActivity2.class);
                        // Opens the broadcast screen for a result, with request code 1112.
                        startActivityForResult(i, 1112);
                    } else {
                        ConfirmDialog2.Builder d = new ConfirmDialog2.Builder(getActivity());
                        d.setTitle(R.string.dialog_info);
                        d.setMessage(R.string.err_msg_broadcast_androidver);
                        d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        d.show();
                    }
                }
            }
        });
        ViewUtils.set(startLayout, null);
        startText = (TextView) rootView.findViewById(R.id.tv_broadcast_start);
        startText.setPaintFlags(startText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        // The try guards a captions array with fewer than two entries, in which case the layout's
        // own text stays.
        try {
            startText.setText( titleArray[1] );
        } catch(Exception e){

        }


        listView = (StaggeredGridView) rootView.findViewById(R.id.list);
        // Runs on every global layout, so headerHeight follows the header's current measured
        // height and leaves -1 after the first pass.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerHeight = startLayout.getHeight();

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reset on each event so that, while headerHeight is still -1, rawY stays 0 and
                // the header remains at rest.
                scrollDistance = 0;
                int translationY = 0;
                // Pull-to-refresh is enabled only when the first child's top is at or below the
                // list top (top >= 0), meaning the grid is scrolled to its start. Otherwise a
                // downward drag scrolls the list. With no children, refresh stays enabled.
                if (listView.getChildAt(0) != null) {
                    int topRowVerticalPosition =
                            (listView == null || listView.getChildCount() == 0) ?
                                    0 : listView.getChildAt(0).getTop();
                    refreshLayout.setEnabled(topRowVerticalPosition >= 0);

                } else {
                    refreshLayout.setEnabled(true);

                }
                if (headerHeight != -1) {
                    scrollDistance = listView.getDistanceToTop();
                }

                // rawY is the negated value of getDistanceToTop, and it is what the header state
                // machine below compares against headerHeight.
                int rawY = -scrollDistance;

                // State 0: the header follows the scroll. State 1: scrolled past the header
                // height, tracking the farthest point. State 2: scrolling back, so the header
                // slides in measured from savedOffset. The traces below use headerHeight 200.
                switch (headerState) {
                    case 0:
                        // Example: rawY 250 is greater than 200, so state becomes 1, savedOffset
                        // becomes 250 and translationY is 250.
                        if (rawY > headerHeight) {
                            headerState = 1;
                            savedOffset = rawY;
                        }
                        translationY = rawY;
                        break;
                    case 1:
                        // Example: with savedOffset 300, rawY 310 raises savedOffset to 310; rawY
                        // 280 switches to state 2, while translationY is still 280 for this event.
                        if (rawY >= savedOffset) {
                            savedOffset = rawY;
                        } else {
                            headerState = 2;
                        }
                        translationY = rawY;
                        break;
                    case 2:
                        // Example: savedOffset 300 and rawY 260 give 260 - 300 + 200 = 160; at
                        // rawY 300 it is 200, the full header height.
                        translationY = rawY - savedOffset + headerHeight;
                        // Example: rawY 80 gives -20, which is clamped to 0, and savedOffset moves
                        // to 280 so later reverse movement is measured from there.
                        if (translationY < 0) {
                            translationY = 0;
                            savedOffset = rawY + headerHeight;
                        }
                        // Reaching rawY 0 returns to state 0 with no offset, whatever savedOffset
                        // was.
                        if (rawY == 0) {
                            headerState = 0;
                            translationY = 0;
                        }
                        // Example: savedOffset 300 and rawY 330 give 230, which is greater than
                        // 200, so state goes back to 1 with savedOffset 330.
                        if (translationY > headerHeight) {
                            headerState = 1;
                            savedOffset = rawY;
                        }
                        break;
                }

                // Final clamp, so the header offset never goes negative in any state.
                if (translationY < 0) {
                    translationY = 0;
                }

                // setTranslationY exists only from API 11, so the oldest path holds the header in
                // place with a zero-duration TranslateAnimation and fillAfter.
                if (Build.VERSION.SDK_INT <= 11) {
                    headerTranslateAnim = new TranslateAnimation(0, 0, translationY, translationY);
                    headerTranslateAnim.setFillAfter(true);
                    headerTranslateAnim.setDuration(0);
                    startLayout.startAnimation(headerTranslateAnim);
                } else {
                    startLayout.setTranslationY(translationY);

                    // When the header comes back to offset 0 after it had moved, the caption index
                    // advances and the star animation replays after 300 ms. Clearing
                    // wasScrolledAway makes this happen once per return.
                    if (translationY == 0 && wasScrolledAway) {

                        titleIndex++;
                        // Wraps the index; for example, with 3 captions index 2 becomes 3 and then
                        // 0.
                        if (titleIndex >= titleArray.length) {
                            titleIndex = 0;
                        }
                        try {
                            startText.setText(titleArray[1]);
                        } catch (Exception e){

                        }

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LiveListFragment.this.startStarAnimation();
                            }
                        }, 300);
                        wasScrolledAway = false;

                    } else {
                        // Any non-zero offset marks the header as moved, which arms the replay
                        // above.
                        if (translationY != 0 ) {
                            wasScrolledAway = true;
                        }
                    }
                }

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // position indexes liveList directly, so it can land on a VOD entry appended by
                // loadVodList.
                final LiveInfo info = liveList.get(position);
                // A non-blank vodPath marks a recorded video. It is played with is_vod set, and
                // there is no block check or currentPlayingKey change.
                if (info.getVodPath() != null && !"".equals(info.getVodPath().trim())) {


                    String url =info.getVodPath();
                    String title = info.getTitle();

                    Intent i;
                    // HLS detection: a URL ending in ".m3u8" or holding ".m3u8?", such as
                    // "a/list.m3u8?t=1", opens VideoExoViewActivity2; any other URL opens
                    // VideoViewActivity.
                    if( url.endsWith(".m3u8") || url.contains(".m3u8?"))
                        i = new Intent(getActivity(), VideoExoViewActivity2.class);
                    else
                        i = new Intent(getActivity(), VideoViewActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", title);
                    i.putExtra("lat", info.getLat());
                    i.putExtra("lng", info.getLng());
                    i.putExtra("liveinfo", info);
                    i.putExtra("is_vod", true);
                    getActivity().startActivity(i);
                    ( (PlupApplication) getActivity().getApplication() ).generateEvent("event", "click:vod",
                            "LiveListFragment");
                } else {
                    // Admin path inside a try: if mUserInfo is null, the exception is swallowed
                    // and the normal viewer path below runs.
                    try {
                        if( MainActivity.mUserInfo.isAdmin() ){
                            // Two choices for the admin; picking index 1 adds private_roomin to
                            // the player intent.
                            final ArrayList<String> datas = new ArrayList<String>();
                            datas.add("그냥들어가기");
                            datas.add("비밀로들어가기");
                            ListAdapter adapter = new ArrayAdapter<String> (getActivity(),
                                    android.R.layout.simple_list_item_1,
                                    datas);
                            ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(getActivity());
                            builder.setTitle("모드선택!!");
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            ConfirmDialog2 alertDialog = builder.create();
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    dialogInterface.dismiss();
                                }
                            });
                            alertDialog.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry is read again when the choice is made, using the
                                    // position captured from the tap.
                                    final LiveInfo info = liveList.get(position);
                                    if( isBlockedForMe(info) ){
                                        CommonUtils.showInfoDialog(getActivity(),
                                                R.string.mediaplay_block_user_desc);
                                    } else {
                                        currentPlayingKey = info.getKey();
                                        mNowPlayLiveInfo = info;

                                        String url = info.getUrl();
                                        String title = info.getTitle();
                                        Intent i;
                                        if( url.endsWith(".m3u8") || url.contains(".m3u8?") )
                                            i = new Intent(getActivity(), VideoExoViewActivity2.class);
                                        else
                                            i = new Intent(getActivity(), VideoViewActivity.class);
                                        i.putExtra("url", url);
                                        i.putExtra("title", title);
                                        i.putExtra("lat", info.getLat());
                                        i.putExtra("lng", info.getLng());
                                        i.putExtra("liveinfo", info);
                                        // The extra is added only when index 1 exists and was the
                                        // item chosen; index 0 opens the player normally.
                                        if (datas.size() > which && which == 1) {
                                            i.putExtra( "private_roomin", true );
                                        }
                                        startActivity(i);
                                        dialog.dismiss();
                                    }
                                }
                            });
                            alertDialog.show();
                            // Returning here keeps the normal path below from also starting
                            // playback; playback now depends on the dialog choice.
                            return;

                        }
                    } catch(Exception e){}
                    // Normal viewers (and admins whose check fell through) get an info dialog when
                    // this user is in the broadcast's block list; otherwise the player opens.
                    if( isBlockedForMe(info) ){
                        CommonUtils.showInfoDialog(getActivity(),
                                R.string.mediaplay_block_user_desc);
                    } else {
                        // Recorded so that later Firebase change or remove events for this key are
                        // passed on to the player through sendLiveUpdate.
                        currentPlayingKey = info.getKey();
                        mNowPlayLiveInfo = info;

                        String url = info.getUrl();
                        String title = info.getTitle();
                        Intent i;
                        if (url.endsWith(".m3u8") || url.contains(".m3u8?"))
                            i = new Intent(getActivity(), VideoExoViewActivity2.class);
                        else
                            i = new Intent(getActivity(), VideoViewActivity.class);
                        i.putExtra("url", url);
                        i.putExtra("title", title);
                        i.putExtra("lat", info.getLat());
                        i.putExtra("lng", info.getLng());
                        i.putExtra("liveinfo", info);
                        startActivity(i);

                        // The analytics label gets a ":P" suffix for private broadcasts, where the
                        // uid starts with "P" or isPrivate is 1.
                        if( info.getUid().startsWith("P") || info.getIsPrivate() == 1){
                            ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:internal:P",
                                    "Android:"+ MainActivity.mAuthData.getUid());
                        } else {
                            ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:internal",
                                    "Android:"+ MainActivity.mAuthData.getUid());
                        }
                    }
                }
            }
        });

        // A long press lets admins end a broadcast: after confirmation, adminLiveBlock receives
        // the entry's key. Non-admins see nothing.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if( MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin() ){
                    final LiveInfo info = liveList.get(position);

                    AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
                    d.setTitle("Admin");
                    d.setMessage("live end?");
                    d.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.adminLiveBlock(getActivity(), info.getKey());
                        }
                    });
                    d.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    d.show();
                }


                // Returns false, so the long press is not reported as consumed.
                return false;
            }

        });


        // The adapter is built over liveList. setIsAdmin sits in a try because mUserInfo may still
        // be null here; sortListData sets it again later.
        listAdapter = new LiveListAdapter2(getActivity(), R.layout.livelist_row, liveList);
        try {
            listAdapter.setIsAdmin(MainActivity.mUserInfo.isAdmin());
        } catch(Exception e){}
        listView.setAdapter(listAdapter);

        // With firstLoad true, updateEmptyState(2000) checks after 2 s and fetches VODs if no live
        // entry has arrived by then.
        firstLoad = true;
        updateEmptyState(2000);

        // Attaching the listener starts loading the live list (see subscribeLiveList).
        subscribeLiveList();

        return rootView;
    }


    /**
     * The currently registered child listener, kept so it can be detached before re-subscribing,
     * on refresh and in onDestroy.
     */
    private ChildEventListener childListener;
    /**
     * Key of the live entry last opened here. Change and remove events for this key turn into
     * ACTION_LIVE_UPDATE broadcasts.
     */
    private String currentPlayingKey;

    /**
     * Firebase delivers onChildAdded for each existing child when a child listener is attached, so
     * subscribing also loads the current broadcasts and then keeps following changes.
     */
    private void subscribeLiveList(){
        // Detaching first keeps two listeners from delivering each event twice.
        if( childListener != null ){
            MainActivity.mFirebaseRef.removeEventListener(childListener);
        }

        childListener = MainActivity.mFirebaseRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot ds, String s) {
                String uid = ds.getKey();
                // Only keys starting with "B" (public) or "P" (private) are handled as broadcasts;
                // any other child is ignored.
                if( uid.startsWith("B") || uid.startsWith("P") ){
                    LiveInfo model = DataSnapshotParser.parseLiveInfo(ds);
                    model.setKey(uid);
                    boolean isAdmin = false;
                    try{
                        if( MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin() ){
                            isAdmin = true;
                        }
                    } catch (Exception e){

                    }
                    // A private entry (key prefix "P" or isPrivate 1) is visible to a non-admin
                    // only when its privateUser map has an entry for this user's auth uid.
                    if( (uid.startsWith("P") || model.getIsPrivate() == 1) && !isAdmin ){
                        PrivateUserInfo private_data = model.getPrivateUser().get( CommonUtils.getAuthUid( getActivity() ) );
                        if( private_data == null )
                            return;
                    }
                    // After a refresh, the first child to arrive clears the old lists, so stale
                    // entries stay visible until new data comes in.
                    if( needsReset ){
                        liveList.clear();
                        allLiveInfos.clear();
                        listAdapter.notifyDataSetChanged();
                        needsReset = false;
                    }

                    // Entries that fail checkCurrentFlagTimeStamp are not added at all.
                    if( model.checkCurrentFlagTimeStamp( getActivity() ))
                    {
                        boolean isExist = false;
                        // Duplicate keys are ignored, so replayed events do not create a second
                        // entry.
                        for(LiveInfo info : allLiveInfos) {
                            if (model.getKey().equals(info.getKey())) {
                                isExist = true;
                                break;
                            }
                        }
                        // Broadcasts that block this user are never added; admins are never
                        // treated as blocked.
                        if( !isExist && !isBlockedForMe(model)) {
                            allLiveInfos.add(model);

                            sortListData();

                            // Requires the host activity to be a MainActivity, which is told that
                            // the live list changed.
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.onLiveListChanged();
                        }
                    }
                }
            }

            // Handles updates to a broadcast node: it applies the same privacy filter, notifies
            // the owner, merges the new values into the existing entry or adds it, then tells the
            // player if this is the one being watched.
            @Override
            public void onChildChanged(DataSnapshot ds, String s) {
                String uid = ds.getKey();

                if( uid.startsWith("B") || uid.startsWith("P") ){
                    LiveInfo model = DataSnapshotParser.parseLiveInfo(ds);
                    model.setKey(uid);
                    boolean isAdmin = false;
                    try{
                        if( MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin() ){
                            isAdmin = true;
                        }
                    } catch (Exception e){

                    }
                    if( (uid.startsWith("P") || model.getIsPrivate() == 1 ) && !isAdmin ){
                        PrivateUserInfo private_data = model.getPrivateUser().get( CommonUtils.getAuthUid( getActivity() ) );
                        if( private_data == null )
                            return;
                    }

                    // When the changed broadcast is this user's own, ACTION_BROADCAST_UPDATE
                    // carries type 1 if connection is "ADMIN", and otherwise type 2 with the
                    // number of report entries.
                    if (CommonUtils.getAuthUid(getActivity()).equals(model.getUid())) {
                        if ("ADMIN".equals(model.getConnection())) {
                            Intent intent = new Intent("tv.pandora.plup.ACTION_BROADCAST_UPDATE");
                            intent.putExtra("type", 1);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("tv.pandora.plup.ACTION_BROADCAST_UPDATE");
                            intent.putExtra("type", 2);
                            intent.putExtra("reportCount", model.getReportUser().size());
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    }

                    // These flags record which visible fields changed. They are computed before
                    // the existing entry is overwritten.
                    boolean hasInfo = false;

                    boolean title_change = false;
                    boolean sign_change = false;
                    boolean blockuser_change = false;
                    boolean uvCount_change = false;
                    for( LiveInfo info : allLiveInfos ){
                        if( info.getKey() != null && info.getKey().equals(uid)){
                            hasInfo = true;
                            // The existing object is updated in place, so the same object held in
                            // liveList, and in mNowPlayLiveInfo when it came from a tap, sees the
                            // new values.
                            info.setCurrentFlag( model.getCurrentFlag());
                            info.setDisplayName( model.getDisplayName() );
                            // A change is flagged only when the old value is non-null and differs;
                            // an old null title or sign link never sets a flag.
                            if( info.getTitle() != null && !info.getTitle().equals( model.getTitle()) ){
                                title_change = true;
                            }
                            if( info.getSignLink() != null && !info.getSignLink().equals(model.getSignLink()) ){
                                sign_change = true;
                            }
                            // uvCount is compared as a primitive here; any difference flags an
                            // update, which is sent to the player as a string.
                            if( info.getUvCount() != model.getUvCount() ){
                                uvCount_change = true;
                            }

                            info.setTitle( model.getTitle() );
                            info.setSignLink(model.getSignLink());
                            info.setUrl( model.getUrl() );
                            info.setStartTime( model.getStartTime() );
                            info.setViewCount( model.getViewCount() );
                            info.setImgPath( model.getImgPath() );
                            info.setPassword( model.getPassword() );
                            info.setLat( model.getLat() );
                            info.setLng( model.getLng() );
                            info.setConnection(model.getConnection());
                            info.setCaptureData(model.getCaptureData());
                            info.setCapturePath(model.getCapturePath());
                            info.setIsPrivate( model.getIsPrivate());
                            info.setUvCount(model.getUvCount());
                            // A change to the block list removes the entry only when the new list
                            // blocks this user; a block list that gains other users keeps it.
                            if( info.getBlockUser() != null &&
                                    !info.getBlockUser().equals( model.getBlockUser() ) ){
                                if( isBlockedForMe(model)) {
                                    blockuser_change = true;
                                    allLiveInfos.remove(info);
                                }
                            }
                            info.setBlockUser(model.getBlockUser());
                            info.setReportUser(model.getReportUser());

                            // An entry whose timestamp check now fails is dropped from
                            // allLiveInfos, but it is still updated and the loop still exits.
                            if( !model.checkCurrentFlagTimeStamp(getActivity())){
                                allLiveInfos.remove(info);
                            }

                            info.setPrivateUser(model.getPrivateUser());
                            // The loop breaks right after the matching entry, so the for-each
                            // iterator is never advanced after an entry was removed.
                            break;
                        }
                    }


                    // An unknown key, such as one skipped earlier by the timestamp check, is
                    // treated like an add: it goes through the same duplicate, block and timestamp
                    // checks.
                    if( !hasInfo ) {
                        if( model.checkCurrentFlagTimeStamp( getActivity() ) )
                        {
                            boolean isExist = false;
                            for(LiveInfo info : allLiveInfos) {
                                if (model.getKey().equals(info.getKey())) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if( !isExist && !isBlockedForMe(model)) {
                                allLiveInfos.add(model);
                                sortListData();
                                MainActivity mainActivity = (MainActivity) getActivity();
                                mainActivity.onLiveListChanged();

                            }
                        }
                    } else {

                        // A known entry is re-sorted even when no field changed, since sortType,
                        // startTime or the filters may now place it elsewhere.
                        sortListData();

                    }


                    // Changes to the broadcast being watched go to the player: type 1 with the new
                    // title and sign link, type 3 when this user became blocked, and type 4 with
                    // the new uvCount as text.
                    if( uid.equals( currentPlayingKey )){
                        if( title_change || sign_change){
                            sendLiveUpdate(1, model.getTitle(), model.getSignLink());

                        }
                        if( blockuser_change ){
                            sendLiveUpdate(3, null, null);
                        }
                        if( uvCount_change ){
                            try {
                                sendLiveUpdate(4, ""+model.getUvCount(), null);
                            } catch(Exception e){

                            }
                        }
                    }

                }
            }



            // Drops the entry with this key and re-sorts whether or not one matched; if it was
            // being watched, type 2 tells the player the broadcast ended.
            @Override
            public void onChildRemoved(DataSnapshot ds) {
                String uid = ds.getKey();

                // The break after the removal keeps the loop from continuing over the changed
                // list; only the first matching key is removed.
                for( LiveInfo info : allLiveInfos ) {
                    if (info.getKey() != null && info.getKey().equals(uid)) {
                        allLiveInfos.remove(info);
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.onLiveListChanged();
                        break;
                    }
                }

                sortListData();

                if( uid.equals( currentPlayingKey )){
                    sendLiveUpdate(2, null, null);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot ds, String s) {

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A null token removes every pending runnable and message, so no delayed refresh, empty
        // check or star animation runs after destroy.
        handler.removeCallbacksAndMessages(null);
        // Detaching stops further child events from reaching this fragment.
        MainActivity.mFirebaseRef.removeEventListener(childListener);
    }

    /**
     * Sends ACTION_LIVE_UPDATE locally with type, message and signLink. The types used here are 1
     * for title or sign link, 2 for ended, 3 for blocked and 4 for viewer count.
     */
    private void sendLiveUpdate(int type, String message, String signLink){
        Intent intent = new Intent( "tv.pandora.plup.ACTION_LIVE_UPDATE" );
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        intent.putExtra("signLink", signLink);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Plays the given entry if it passes the timestamp check; there is no block check here, and
     * HLS URLs open VideoExoViewActivity rather than VideoExoViewActivity2.
     */
    public void startKakaoResponse(final LiveInfo info){
        handler.postAtTime( new Runnable() {
            @Override
            public void run() {
                if( info.checkCurrentFlagTimeStamp( getActivity())) {
                    currentPlayingKey = info.getKey();
                    mNowPlayLiveInfo = info;
                    String url = info.getUrl();
                    String title = info.getTitle();
                    Intent i;
                    if (url.endsWith(".m3u8") || url.contains(".m3u8?"))
                        i = new Intent(getActivity(), VideoExoViewActivity.class);
                    else
                        i = new Intent(getActivity(), VideoViewActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", title);
                    i.putExtra("lat", info.getLat());
                    i.putExtra("lng", info.getLng());
                    i.putExtra("liveinfo", info);
                    startActivity(i);
                }
            }
        }, 300 );
    }

    /**
     * Looks up a live entry whose key equals the argument, opens it unless this user is blocked,
     * and otherwise shows MainActivity's subscriber dialog.
     */
    public void startKakaoResponse(final String  uid){
        handler.postAtTime( new Runnable() {
            @Override
            public void run() {

                boolean isExist = false;
                for (LiveInfo info : allLiveInfos) {
                    // Matching is on the entry key, not the uid, so the argument must use the full
                    // key form.
                    if ( !uid.equals(info.getKey())) {
                        continue;
                    }
                    // A blocked match shows the subscriber dialog (when the host is MainActivity)
                    // and stops the search.
                    if( isBlockedForMe(info) ) {
                        if( getActivity() instanceof MainActivity ) {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.showSubscriberDialog(uid, false);
                        }
                        return;
                    } else {
                        isExist = true;

                        currentPlayingKey = info.getKey();
                        mNowPlayLiveInfo = info;
                        String url = info.getUrl();
                        String title = info.getTitle();
                        Intent i;
                        if (url.endsWith(".m3u8") || url.contains(".m3u8?"))
                            i = new Intent(getActivity(), VideoExoViewActivity.class);
                        else
                            i = new Intent(getActivity(), VideoViewActivity.class);
                        i.putExtra("url", url);
                        i.putExtra("title", title);
                        i.putExtra("lat", info.getLat());
                        i.putExtra("lng", info.getLng());
                        i.putExtra("liveinfo", info);
                        startActivity(i);
                        break;
                    }
                }
                // No match at all also falls back to the subscriber dialog.
                if( !isExist && getActivity() instanceof MainActivity ) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.showSubscriberDialog(uid, false);
                }

            }
        }, 300 );
    }

    /**
     * Decides, after delayMills, between fetching VODs, showing the empty layout with a
     * placeholder row, or hiding the empty layout.
     */
    private void updateEmptyState(long delayMills)
    {
        try {
            // A lone placeholder is removed first, so the check below sees 0 items and no real
            // entry is ever shown next to it.
            if (liveList.size() == 1 && liveList.get(0).isEmptyView) {
                liveList.clear();
                listAdapter.notifyDataSetChanged();
            }
        } catch(Exception e){

        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if( liveList.size() == 0 ) {
                    // The first empty check fetches VODs; loadVodList calls back here with delay
                    // 0, and by then firstLoad is false. For example: creation, 2 s with no data,
                    // VOD fetch, still empty, so the empty layout appears.
                    if( firstLoad){
                        loadVodList();
                    } else {
                        // Global mode shows the global empty message, and local mode shows the
                        // local one.
                        if( isGlobal){
                            rootView.findViewById(R.id.layout_empty_local).setVisibility(View.GONE);
                            rootView.findViewById(R.id.layout_empty_global).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(R.id.layout_empty_local).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.layout_empty_global).setVisibility(View.GONE);
                        }
                        rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
                        // A placeholder entry keeps the grid from being empty; the next call
                        // removes it again.
                        LiveInfo info = new LiveInfo();
                        info.isEmptyView = true;
                        liveList.add(info);
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
                }
                // Cleared after every check, so only the first check after creation or a refresh
                // can trigger the VOD fetch path.
                firstLoad = false;
            }
        }, delayMills);
    }

    /**
     * Switches between global and local country filtering and rebuilds the list right away.
     */
    public void sortListData( boolean isGlobal ){
        this.isGlobal = isGlobal;
        sortListData();
    }

    /**
     * Rebuilds liveList from allLiveInfos: it keeps entries passing the timestamp check, applies
     * the country filter in local mode, drops users in this user's block list, sorts friends and
     * others separately, puts friends first and then appends VODs.
     */
    public void sortListData(){
        String country_code = PlupPreferences.getSettingCountry(getActivity());
        ArrayList<LiveInfo> live_friend = new ArrayList<LiveInfo>();
        ArrayList<LiveInfo> live_normal = new ArrayList<LiveInfo>();
        for( LiveInfo info : allLiveInfos ) {
            if( info.checkCurrentFlagTimeStamp(getActivity()) && !info.isEmptyView) {
                if( !isGlobal ){
                    String key = info.getKey();
                    if( key != null ){
                        try {
                            // Example: key "B:KR:abc" splits into B, KR and abc, so the country is
                            // "KR". Keys with fewer than two fields, or a failed split, pass the
                            // filter.
                            String[] splits = key.split(":");
                            if (splits != null && splits.length >= 2) {
                                String iso = splits[1];
                                if (!country_code.equals(iso)) {
                                    continue;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Drops broadcasters that this user has blocked, as opposed to broadcasts that
                // block this user, which were never added.
                if( MainActivity.mUserInfo != null &&
                        MainActivity.mUserInfo.containsBlockUser(info.getUid()))
                    continue;
                // Friends go to a separate list so they always come before other broadcasts,
                // whatever their sort keys.
                if( CommonUtils.isMyFriend( info.getUid() )){
                    live_friend.add( info );
                } else {
                    live_normal.add( info );
                }
            }
        }
        Collections.sort(live_friend, sortComparator);
        Collections.sort(live_normal, sortComparator);
        // Rebuilding drops the VOD entries and any placeholder; loadVodList below appends the VODs
        // again.
        liveList.clear();
        liveList.addAll(live_friend);
        liveList.addAll(live_normal);
        try{
            listAdapter.setIsAdmin(MainActivity.mUserInfo.isAdmin());
        } catch(Exception e){

        }
        listAdapter.notifyDataSetChanged();

        MainActivity activity = (MainActivity) getActivity();
        // Refreshes the profile shown on MainActivity's my-page through its static method.
        MainActivity.setMyPageUserProfile();

        // Appends VODs: it fetches them when needsVodLoad is set and otherwise reuses the cached
        // vodList, then runs the empty check.
        loadVodList();
    }



    /**
     * Caption index, kept within 0..titleArray.length-1 by the wrap in the scroll handler.
     */
    private int titleIndex;

    /**
     * Orders by ascending sortType, then newer startTime first. Example: sortType 1 comes before
     * 2; with equal sortType, startTime 500 comes before 300.
     */
    private Comparator<LiveInfo> sortComparator =new Comparator<LiveInfo>() {
        @Override
        public int compare(LiveInfo item1, LiveInfo item2) {
            int compare ;
            if( item1.getSortType() < item2.getSortType()){
                compare = -1;
            } else if( item1.getSortType() == item2.getSortType()) {
                if( item1.getStartTime() > item2.getStartTime()){
                    compare = -1;
                } else if( item1.getStartTime() == item2.getStartTime()){
                    compare = 0;
                } else {
                    compare = 1;
                }
            } else {
                compare = 1;
            }
            return compare;
        }
    };

    /**
     * True means the next loadVodList reads vodMainList from Firebase; false reuses vodList. It
     * starts true and refreshLiveList sets it again.
     */
    private boolean needsVodLoad = true;
    /**
     * Cache of public VODs from the last fetch, sorted newest first.
     */
    private ArrayList<LiveInfo> vodList = new ArrayList<LiveInfo>();

    /**
     * Appends recorded videos to liveList, skipping any whose uid already has an entry there, and
     * then runs updateEmptyState(0).
     */
    private void loadVodList(){
        if( needsVodLoad ) {
            // Cleared before the request goes out, so calls made while it is pending take the
            // cached branch with whatever vodList holds.
            needsVodLoad = false;
            // One-time read of vodMainList, an object keyed by user id whose values are objects
            // keyed by start time.
            Firebase mFirebase = new Firebase(PlupConfig.FIREBASE_URL + "/vodMainList");
            mFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        try {
                            JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap) dataSnapshot.getValue());
                            vodList.clear();
                            Iterator<String> iter_user = j.keys();
                            if (iter_user != null) {
                                while (iter_user.hasNext()) {
                                    String key_user = iter_user.next();
                                    // Inner objects are keyed by start time; each becomes one VOD
                                    // entry for user key_user.
                                    JSONObject obj_user = j.optJSONObject(key_user);

                                    Iterator<String> iter = obj_user.keys();
                                    if (iter != null) {
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            JSONObject obj = obj_user.optJSONObject(key);

                                            LiveInfo info = new LiveInfo();
                                            info.setChatPath(obj.optString("chatPath"));
                                            info.setDuration(obj.optDouble("duration"));
                                            // The child key is parsed as the start time; for
                                            // example, key "1500" gives startTime 1500.
                                            info.setStartTime(Long.parseLong(key));
                                            info.setEndTime(obj.optLong("endTime"));
                                            info.setCapturePath(obj.optString("imgPath"));
                                            info.setLat(obj.optDouble("lat"));
                                            info.setLng(obj.optDouble("lng"));
                                            info.setTitle(obj.optString("title"));
                                            info.setVodPath(obj.optString("vodPath"));
                                            info.setVideoWidth(obj.optLong("videoWidth"));
                                            info.setVideoHeight(obj.optLong("videoHeight"));
                                            info.setSignLink(obj.optString("signLink"));
                                            info.setIsPrivate(obj.optInt("isPrivate"));
                                            info.setUid(key_user);
                                            info.setConnection("YES");
                                            // A fixed current flag and sortType 10000 are set on
                                            // every VOD entry.
                                            info.setCurrentFlag(9451968927645L);
                                            info.setSortType(10000);
                                            // Key built as "B:KR:" + user id + "_" + start-time
                                            // key, so each video gets its own key.
                                            info.setKey("B:KR:" + key_user + "_" + key);
                                            info.setUvCount( obj.optLong("uvCount" ));
                                            info.setVodUvCount(obj.optLong("vodUvCount"));

                                            try {
                                                // getJSONObject throws when the field is absent; the
                                                // catch keeps the entry without background animation
                                                // data.
                                                JSONObject background_animation = obj.getJSONObject("background_animation");
                                                if( background_animation != null ){
                                                    Iterator<String > background_key = background_animation.keys();
                                                    if( background_key != null ) {
                                                        HashMap<String, String> m = new HashMap<String, String>();
                                                        while (background_key.hasNext()) {
                                                            String background_key_user = background_key.next();
                                                            m.put(background_key_user, background_animation.optString(background_key_user));
                                                        }
                                                        info.setBackground_animation(m);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }

                                            // Private VODs (isPrivate 1) are left out of the list.
                                            if( info.getIsPrivate() != 1 ) {
                                                vodList.add(info);
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                        }

                        try {
                            // Sorted newest first. Because each added VOD joins liveList, later
                            // VODs from the same uid match it, so each uploader shows only their
                            // newest video. Uploaders already live get none.
                            Collections.sort(vodList, vodComparator);
                            for( LiveInfo info : vodList ){
                                boolean isIning = false;
                                for( LiveInfo in : liveList ){
                                    if( in.getUid().equals(info.getUid()) ){
                                        isIning = true;
                                        break;
                                    }
                                }
                                if( !isIning ){
                                    liveList.add( info );
                                }
                            }
                        } catch (Exception e) {
                        }

                        listAdapter.notifyDataSetChanged();
                    }
                    // Runs even when the snapshot is empty, so the empty check still happens after
                    // a fetch with no data.
                    updateEmptyState(0);
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    // A cancelled read still runs the empty check, so the empty layout can appear.
                    updateEmptyState(0);
                }
            });

        } else {
            // Cached branch: the same uid-based merge, using vodList as already sorted by an
            // earlier fetch.
            try {
                for (LiveInfo info : vodList) {
                    boolean isIning = false;
                    for (LiveInfo in : liveList) {
                        if (in.getUid().equals(info.getUid())) {
                            isIning = true;
                            break;
                        }
                    }
                    if (!isIning) {
                        liveList.add(info);
                    }
                }
            } catch (Exception e) {}

            listAdapter.notifyDataSetChanged();
            updateEmptyState(0);
        }
    }

    /**
     * Orders VODs by start time alone, newest first; for example, 1500 comes before 1200.
     */
    private Comparator<LiveInfo> vodComparator= new Comparator<LiveInfo>() {
        @Override
        public int compare(LiveInfo item1, LiveInfo item2) {
            int compare ;

            if( item1.getStartTime() > item2.getStartTime()){
                compare = -1;
            } else if( item1.getStartTime() == item2.getStartTime()){
                compare = 0;
            } else {
                compare = 1;
            }

            return compare;
        }
    };


    /**
     * Admins are never blocked; any other user is blocked when their auth uid is a key in the
     * entry's blockUser map, which must be non-null.
     */
    private boolean isBlockedForMe(LiveInfo info){
        if( MainActivity.mUserInfo != null
                && MainActivity.mUserInfo.isAdmin() ){
            return false;
        } else {
            String my_uid = CommonUtils.getAuthUid( getActivity() );
            for( String uid : info.getBlockUser().keySet() ){
                if( my_uid.equals(uid) ){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fades both star images from transparent to opaque over 800 ms, sharing one animation object.
     */
    private void startStarAnimation(){
        final ImageView iv_broadcast_start_star1 = (ImageView) rootView.findViewById(R.id.iv_broadcast_start_star1);
        final ImageView iv_broadcast_start_star2 = (ImageView) rootView.findViewById(R.id.iv_broadcast_start_star2);
        // Earlier animations are cancelled first, so calls from onResume and the header's return
        // do not stack up.
        if(fadeInAnim != null)
            fadeInAnim.cancel();
        if(fadeOutAnim != null)
            fadeOutAnim.cancel();
        fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(800);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });

        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(800);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            // When the fade-out finishes, the fade-in is attached to both stars again and
            // restarted.
            public void onAnimationEnd(Animation animation) {
                iv_broadcast_start_star1.setAnimation(fadeInAnim);
                iv_broadcast_start_star2.setAnimation(fadeInAnim);
                fadeInAnim.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        iv_broadcast_start_star1.setAnimation(fadeInAnim);
        iv_broadcast_start_star2.setAnimation(fadeInAnim);
        iv_broadcast_start_star1.invalidate();
        iv_broadcast_start_star2.invalidate();
        fadeInAnim.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stars animate each time the fragment resumes.
        startStarAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * True when allLiveInfos has a public ("B" key) entry for this uid, or a private entry for it
     * whose privateUser map includes this user.
     */
    public boolean isLiveUser(String uid) {
        boolean result = false;
        for( LiveInfo info : allLiveInfos ){
            if( uid.equals( info.getUid())
                    && info.getKey().startsWith("B")){
                result = true;
                break;
            } else if( uid.equals( info.getUid()) && ( info.getKey().startsWith("P") || info.getIsPrivate () == 1 )
                    && info.getPrivateUser().containsKey( CommonUtils.getAuthUid( getActivity() ) )){
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean wasScrolledAway;
    private int scrollDistance;
    /**
     * Opens the first live entry whose uid matches (the uid, not the key), unless this user is
     * blocked, and logs it as an external watch.
     */
    public void startLiveByUid(final String uid){
        // Reset first, so a uid with no entry leaves mNowPlayLiveInfo null and nothing opens.
        mNowPlayLiveInfo = null;
        for( LiveInfo info : allLiveInfos ){
            if( uid.equals( info.getUid()) ){
                mNowPlayLiveInfo = info;
                break;
            }
        }

        if( mNowPlayLiveInfo != null ){
            if( isBlockedForMe(mNowPlayLiveInfo) ){
                CommonUtils.showInfoDialog(getActivity(),
                        R.string.mediaplay_block_user_desc);
            } else {
                currentPlayingKey = mNowPlayLiveInfo.getKey();
                String url = mNowPlayLiveInfo.getUrl();
                String title = mNowPlayLiveInfo.getTitle();
                Intent i;
                if (url.endsWith(".m3u8") || url.contains(".m3u8?"))
                    i = new Intent(getActivity(), VideoExoViewActivity.class);
                else
                    i = new Intent(getActivity(), VideoViewActivity.class);
                i.putExtra("url", url);
                i.putExtra("title", title);
                i.putExtra("lat", mNowPlayLiveInfo.getLat());
                i.putExtra("lng", mNowPlayLiveInfo.getLng());
                i.putExtra("liveinfo", mNowPlayLiveInfo);
                startActivity(i);

                if( mNowPlayLiveInfo.getUid().startsWith("P") ||  mNowPlayLiveInfo.getIsPrivate() == 1){
                    ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:external:P",
                            "Android:"+ MainActivity.mAuthData.getUid());
                } else {
                    ((PlupApplication) getActivity().getApplication()).generateEvent("broadcast", "watch:external",
                            "Android:"+ MainActivity.mAuthData.getUid());
                }
            }

        }
    }

    /**
     * Stores the flag and rebuilds the displayed list.
     */
    public void setIsLoadingFinish(boolean isFinish){
        this.isLoadingFinish = isFinish;
        sortListData();
    }

    /**
     * Restarts loading: it marks VODs for a new fetch, detaches the child listener at once, and
     * after 1000 ms (manual pull) or 100 ms re-subscribes with a reset pending.
     */
    public void refreshLiveList(final boolean isUiRefresh) {
        needsVodLoad = true;
        if( isUiRefresh ) {
            refreshLayout.setRefreshing(true);
        }
        // Detaching now means no child events arrive during the delay.
        MainActivity.mFirebaseRef.removeEventListener(childListener);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reset waits for the first new child, so the old list stays on screen until
                // fresh data arrives.
                needsReset= true;
                listView.resetToTop();
                firstLoad = true;
                // Same path as creation: firstLoad and the 2 s empty check can trigger the VOD
                // fetch again.
                updateEmptyState(2000);
                subscribeLiveList();
                // The spinner turns off as soon as the listener is attached again, not when data
                // arrives.
                if( isUiRefresh ) {
                    refreshLayout.setRefreshing(false);
                }
            }
        }, isUiRefresh ? 1000 : 100 );
    }
}
