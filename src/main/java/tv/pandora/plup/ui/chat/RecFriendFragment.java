/*
 * Shows up to ten recommended users taken from a remote ranking database, lets the user tick them,
 * and subscribes the current user to the ticked ones. The type argument picks the source: 0 loads
 * the daily ranking and tops it up from the global accumulated ranking when fewer than ten entries
 * arrive, while 1 uses the accumulated ranking alone. rankingList and checkedList are parallel
 * lists shared with the adapter, so an index in one always refers to the same row in the other.
 * The host RecFriendPopupActivity's check-all control is kept in step through syncAllCheckState.
 * The public addFriendFirebase writes both sides of each subscription and closes the popup once
 * every per-user write has reported back.
 */
package tv.pandora.plup.ui.chat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RankingInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.SubscriberInfoAdd;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfilePopupActivity;
import tv.pandora.plup.ui.RecFriendPopupActivity;
import tv.pandora.plup.ui.adapter.RankingAdapter2;

public class RecFriendFragment extends Fragment {
    private View rootView;
    private ListView listView;

    private ProgressDialog progressDialog;
    /**
     * Number of per-user subscriber writes still waiting for their completion callback; the dialog
     * is dismissed and the popup closed when it reaches zero or below.
     */
    private int pendingSubscribeCount;
    /**
     * Read from the arguments in onCreateView: 0 loads daily then accrue, 1 loads accrue only, and
     * any other value loads nothing.
     */
    private int type;

    /**
     * Starting checked state for every loaded entry, taken from a stored preference.
     */
    private boolean allChecked = false;

    /**
     * Passed to the adapter by reference, so later additions and sorts show up after
     * notifyDataSetChanged without a new adapter.
     */
    private ArrayList<RankingInfo> rankingList = new ArrayList<RankingInfo>();
    /**
     * Must stay as long as rankingList, because addFriendFirebase and setAllCheck index it by
     * rankingList positions.
     */
    private ArrayList<Boolean> checkedList = new ArrayList<>();
    private RankingAdapter2 adapter;

    private Firebase firebase;

    public static RecFriendFragment newInstance(int type) {
        RecFriendFragment fragmentFirst = new RecFriendFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    /**
     * Also stores the viewer list under "list", although this fragment reads only "type" from its
     * arguments.
     */
    public static RecFriendFragment newInstance(int type, ArrayList<ViewerInfo> viewerList) {
        RecFriendFragment fragmentFirst = new RecFriendFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelableArrayList("list", viewerList);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused if onCreateView runs again, so the same list widget
        // is kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.profile_list_ui, container, false);
        }
        type = getArguments().getInt("type", 0);
        // A stored value of 1 means every entry starts ticked; the host's check-all control is set
        // to match before any data arrives.
        allChecked = PlupConfig.PlupPreferences.getMjPopupChecked(getActivity()) == 1;
        ((RecFriendPopupActivity) getActivity()).setAllCheck(allChecked);

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // The size check ignores clicks on positions the list doesn't hold, and any
                    // exception while opening the profile popup is caught and dropped.
                    if (rankingList.size() > position) {
                        RankingInfo mViewerInfo = rankingList.get(position);
                        Intent i = new Intent(getActivity(),
                                ProfilePopupActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("uid", mViewerInfo.getUid());
                        if (view != null) {
                            ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
                            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
                            if (tv_name != null)
                                i.putExtra("displayName", tv_name.getText().toString());
                            // The row's displayed name goes through the intent, while its drawable
                            // is handed over through a static field on MainActivity.
                            if (iv_img != null) MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                        }
                        getActivity().startActivity(i);
                        getActivity().overridePendingTransition(0, 0);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Every checkbox toggle in the adapter re-derives the host's check-all state from the
        // whole list.
        adapter = new RankingAdapter2(getActivity(), R.layout.rec_friend_row, rankingList, checkedList, new RankingAdapter2.RankingCheckedListener() {
            @Override
            public void onChecked(int position, boolean checked) {
                syncAllCheckState();
            }
        });
        listView.setAdapter(adapter);
        // Registered here and removed in onDestroy; each ACTION_FRIEND_UPDATE broadcast, including
        // the one addFriendFirebase sends, redraws the rows.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(friendUpdateReceiver, new IntentFilter("tv.pandora.plup.ACTION_FRIEND_UPDATE"));
        return rootView;
    }

    /**
     * Raw results of each query, kept separately so accrue entries can be filtered against the
     * ones already in rankingList.
     */
    private ArrayList<RankingInfo> dailyRankingList = new ArrayList<>();
    private ArrayList<RankingInfo> accrueRankingList = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Type 1 goes straight to the accumulated ranking; type 0 loads the daily ranking first
        // and may fall through to it.
        if (type == 1) {
            loadAccrueRanking();
        } else if (type == 0) {
            final String country = PlupConfig.PlupPreferences.getSettingCountry(getActivity());
            firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("daily");
            // One-time read of the ten children with the lowest "rank". The value arrives as a map
            // from uid to that user's fields, and HashMap iteration order is arbitrary, so the
            // list is sorted afterwards.
            firebase.orderByChild("rank").limitToFirst(10).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // If the node holds no data the map is null, the resulting exception is
                        // caught, and dailyRankingList stays empty so the accrue ranking supplies
                        // all ten slots.
                        HashMap<String, Object> items = (HashMap<String, Object>) dataSnapshot.getValue();

                        Set<String> keySet = items.keySet();
                        Iterator<String> iter = keySet.iterator();
                        if (iter != null) {
                            while (iter.hasNext()) {
                                final String key = iter.next();
                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> item = (HashMap<String, Object>) items.get(key);
                                RankingInfo info = new RankingInfo();
                                info.setUid(key);
                                info.setRanking((Long) item.get("rank"));
                                // Each daily entry is tagged with the locally stored country
                                // setting; accrue entries are not.
                                info.setCountry(country);
                                dailyRankingList.add(info);
                            }
                        }
                    } catch (Exception e) {
                    }

                    rankingList.addAll(dailyRankingList);

                    // The check lists are sized to whatever rankingList holds now;
                    // loadAccrueRanking rebuilds them again after it adds entries.
                    fillCheckedList(allChecked);

                    // With, for example, 7 daily entries, the accrue ranking supplies the
                    // remaining 3 and also does the final sort and refresh.
                    if (rankingList.size() < 10) {
                        loadAccrueRanking();
                    } else {
                        Collections.sort(rankingList, rankingComparator);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onCancelled(FirebaseError arg0) {
                }
            });
        }
    }

    /**
     * Replaces every flag with one value and resizes checkedList to rankingList's size, discarding
     * any ticks made before.
     */
    private void fillCheckedList(boolean checked) {
        checkedList.clear();
        for (int i = 0; i < rankingList.size(); i++) {
            checkedList.add(checked);
        }
        syncAllCheckState();
    }

    private void loadAccrueRanking() {
        // Shared by both types; for type 0 it replaces the daily reference held in the firebase
        // field.
        firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("accrue").child("GLOBAL");
        firebase.orderByChild("rank").limitToFirst(10).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    HashMap<String, Object> items = (HashMap<String, Object>) dataSnapshot.getValue();

                    Set<String> keySet = items.keySet();
                    Iterator<String> iter = keySet.iterator();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            final String key = iter.next();
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> item = (HashMap<String, Object>) items.get(key);
                            RankingInfo info = new RankingInfo();
                            info.setUid(key);
                            info.setRanking((Long) item.get("rank"));
                            accrueRankingList.add(info);
                        }
                    }
                } catch (Exception e) {
                }

                // Sorted by rank first so fillFromAccrueRanking takes the best-ranked users before
                // the list fills up.
                Collections.sort(accrueRankingList, rankingComparator);
                fillFromAccrueRanking();

                fillCheckedList(allChecked);
                // The merged list is sorted by ranking value before the adapter is refreshed.
                Collections.sort(rankingList, rankingComparator);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError arg0) {
            }
        });
    }

    /**
     * Appends accrue entries whose uid is not already present until the list holds ten. Each added
     * entry's ranking is overwritten with the list size at that moment: with 7 daily entries, the
     * next three get 7, 8 and 9 whatever their accrue rank was; for type 1 the list starts empty
     * and entries get 0 through 9 in accrue order.
     */
    private void fillFromAccrueRanking() {
        // 1~10 위 만 필요
        for (int i = 0; i < accrueRankingList.size(); i++) {
            if (rankingList.size() >= 10) break;
            RankingInfo info = accrueRankingList.get(i);
            if (!containsUid(info)) {
                info.setRanking(rankingList.size());
                rankingList.add(info);
            }
        }
    }

    /**
     * Linear scan comparing uids with equals; the list never exceeds ten entries when it is
     * called.
     */
    private boolean containsUid(RankingInfo checkInfo) {
        for (RankingInfo rankingInfo : rankingList) {
            if (rankingInfo.getUid().equals(checkInfo.getUid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders ascending by ranking value, lowest first, returning only -1, 0 or 1.
     */
    private Comparator<RankingInfo> rankingComparator = new Comparator<RankingInfo>() {

        @Override
        public int compare(RankingInfo item1, RankingInfo item2) {
            if (item1.getRanking() > item2.getRanking()) {
                return 1;
            } else if (item1.getRanking() == item2.getRanking()) {
                return 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Only redraws rows from the existing lists; nothing is reloaded from the database.
     */
    private BroadcastReceiver friendUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds two forms of each ticked entry: SubscriberInfoAdd values keyed by uid for the remote
     * write, and SubscriberInfo objects for the in-memory user record. One updateChildren merges
     * the map into the current user's "mysubscribers", then one setValue per chosen user writes
     * the current user under that user's "subscribers". With nothing ticked the popup closes at
     * once, and any exception is logged rather than rethrown.
     */
    public void addFriendFirebase() {
        try {
            HashMap<String, Object> subscribers = new HashMap<>();
            final ArrayList<SubscriberInfo> subscriberInfos = new ArrayList<>();
            for (int i = 0; i < rankingList.size(); i++) {
                if (checkedList.get(i)) {
                    RankingInfo item = rankingList.get(i);
                    SubscriberInfoAdd addInfo = new SubscriberInfoAdd();
                    SubscriberInfo subscriberInfo = new SubscriberInfo();
                    if (item.getName() == null) {
                        // When a ranking entry has no name, the display name and image are read
                        // from the local database, and left empty when it has no such profile.
                        ProfileInfo info = DBManager.createInstnace(getActivity()).getProfileInfo(item.getUid());
                        addInfo.setDisplayName(info != null ? info.getDisplayName() : "");
                        addInfo.setImgPath(info != null ? info.getImgPath() : "");
                        subscriberInfo.setDisplayName(info != null ? info.getDisplayName() : "");
                        subscriberInfo.setImgPath(info != null ? info.getImgPath() : "");
                    } else {
                        addInfo.setDisplayName(item.getName());
                        addInfo.setImgPath(item.getImgPath());
                        subscriberInfo.setDisplayName(item.getName());
                        subscriberInfo.setImgPath(item.getImgPath());
                    }
                    // Keyed by uid, so a second entry with the same uid replaces the first in this
                    // map.
                    subscribers.put(item.getUid(), addInfo);
                    subscriberInfo.setUid(item.getUid());
                    subscriberInfos.add(subscriberInfo);
                }
            }

            if (!subscribers.isEmpty() && !subscriberInfos.isEmpty()) {
                Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                // updateChildren adds the users checked here to the existing "mysubscribers"
                // entries. The in-memory list and the broadcast are updated on completion,
                // whether or not firebaseError is set.
                firebase.child(CommonUtils.getAuthUid(getActivity())).child("mysubscribers").updateChildren(subscribers, new com.firebase.client.Firebase.CompletionListener() {
                    @Override
                    public void onComplete(FirebaseError firebaseError, com.firebase.client.Firebase firebase) {
                        for (SubscriberInfo subscriberInfo : subscriberInfos) {
                            MainActivity.mUserInfo.addMysubscribers(subscriberInfo);
                        }

                        final Intent intent = new Intent("tv.pandora.plup.ACTION_FRIEND_UPDATE");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                });

                // The same map, describing the current user, is written under each chosen user's
                // "subscribers" node.
                HashMap<String, Object> data2 = new HashMap<>();
                data2.put("viewingDate", CommonUtils.getServerTimestamp());
                data2.put("displayName", CommonUtils.getAuthDiaplayName());
                data2.put("imgPath", CommonUtils.getAuthImgPath());
                // Set before any setValue starts so every callback counts down from the full
                // total; with three chosen users it starts at 3 and the third callback, reaching
                // 0, dismisses the dialog and closes the popup, with or without a firebaseError.
                pendingSubscribeCount = subscriberInfos.size();

                progressDialog = new ProgressDialog(getActivity());
                // Not cancelable, so the dialog stays up until the last per-user write reports
                // back.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_loading));
                progressDialog.show();

                for (SubscriberInfo subscriberInfo : subscriberInfos) {
                    firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("user");
                    firebase.child(subscriberInfo.getUid()).child("subscribers").child(CommonUtils.getAuthUid(getActivity())).setValue(data2,
                            new com.firebase.client.Firebase.CompletionListener() {
                                @Override
                                public void onComplete(FirebaseError firebaseError, com.firebase.client.Firebase firebase) {
                                    pendingSubscribeCount--;
                                    if (pendingSubscribeCount <= 0) {
                                        progressDialog.dismiss();
                                        ((RecFriendPopupActivity) getActivity()).finishAnimation(false);
                                    }
                                }
                            });
                }

                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:following", "recommendFriendPopupView", 1L);
            } else {
                ((RecFriendPopupActivity) getActivity()).finishAnimation(false);
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(getClass().getSimpleName(), e);
        }
    }

    /**
     * Sets each existing flag in place without resizing, so checkedList must already be as long as
     * rankingList or set throws.
     */
    public void setAllCheck(boolean checked) {
        for (int i = 0; i < rankingList.size(); i++) {
            checkedList.set(i, checked);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports to the host whether every flag is true; an empty list counts as all checked. Each
     * call casts the activity to RecFriendPopupActivity.
     */
    private void syncAllCheckState() {
        for (Boolean aBoolean : checkedList) {
            if (aBoolean == false) {
                ((RecFriendPopupActivity) getActivity()).setAllCheck(false);
                return;
            }
        }

        ((RecFriendPopupActivity) getActivity()).setAllCheck(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(friendUpdateReceiver);
    }
}
