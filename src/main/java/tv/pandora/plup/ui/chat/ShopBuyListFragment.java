/*
 * Shows the signed-in user's gift-shop purchase history together with their current point balance.
 * On view creation it wires the close and back buttons, binds a RecyclerView to the items list,
 * fills the point label from MainActivity.mUserInfo and starts a one-shot Firebase read of the
 * user's purchase records. When the read returns, the parsed records are sorted newest first and
 * interleaved with date header entries before the adapter is notified. If the read returns no
 * records, or is cancelled while the list is empty, an empty-state view is shown. A local
 * broadcast receiver, registered here and unregistered in onDestroyView, refreshes the point label
 * while the view exists.
 */
package tv.pandora.plup.ui.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.data.ShopProducBuyInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ShopProductActivity;

public class ShopBuyListFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * The adapter receives this list by reference, so loadBuyList changes it in place and then
     * calls notifyDataSetChanged instead of handing over a new list.
     */
    private ArrayList<ShopProducBuyInfo> items = new ArrayList<ShopProducBuyInfo>();
    private tv.pandora.plup.ui.adapter.ShopProductBuyAdapter adapter;
    private TextView pointText;
    private View emptyView;
    private Handler handler = new Handler();

    /**
     * Each matching broadcast rebuilds only the point label; the purchase list is not read again.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPointText();
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView and reused when the fragment's view is created
        // again, so the lookups and listeners below run again on the same view objects.
        if(rootView == null) rootView = inflater.inflate(R.layout.shop_produc_buy_list_fragment, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close acts only when the host is ShopProductActivity; in any other host the
                // button does nothing.
                if(getActivity() instanceof ShopProductActivity) ((ShopProductActivity)getActivity()).setFinish();
            }
        });
        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        pointText = (TextView) rootView.findViewById(R.id.tv_received_star);
        emptyView = (View) rootView.findViewById(R.id.v_none);

        adapter = new tv.pandora.plup.ui.adapter.ShopProductBuyAdapter(getActivity(), items , this);
        // Both callbacks are empty, so tapping or long-pressing a row has no effect on this
        // screen.
        adapter.SetOnItemClickListener(new tv.pandora.plup.ui.adapter.ShopProductBuyAdapter.ShopProductBuyItemClickListener() {
            @Override
            public void onItemClick(ShopProducBuyInfo view, int position) {
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshPointText();
        // The read is asynchronous, so the rows appear later, when onDataChange runs.
        loadBuyList();

        if(updateReceiver != null){
            IntentFilter filter;
            // Listens for the point-update action on the local broadcast manager; the matching
            // unregister in onDestroyView pairs each registration with one view lifetime.
            filter = new IntentFilter("tv.pandora.plup.ACTION_LIVE_UPDATE_MYPAYMENT_STARPPOINT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
        }


        // The event label records whether the shop was opened from live ("liveGiftShop") or from
        // the main screen; a host that is not ShopProductActivity counts as main.
        if(getActivity() instanceof ShopProductActivity && !((ShopProductActivity)getActivity()).isMain()){
            ((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopBuyList", "liveGiftShop");
        }else{
            ((PlupApplication) getActivity().getApplication()).generateEvent("giftshopproduct", "giftshopBuyList", "mainGiftShop");
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        }
        super.onDestroyView();
    }

    private void loadBuyList() {
        // Reads the current user's node under giftShopBuyList2 ordered by buy_timeStamp;
        // addDateHeaders sorts the parsed list again, newest first.
        Query root = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("giftShopBuyList2").child(CommonUtils.getAuthUid(getActivity())).orderByChild("buy_timeStamp");
        root.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot != null) {
                    // The list is cleared before new records are added, because onCreateView calls
                    // this again on the same items list and rows would otherwise appear twice.
                    items.clear();
                    ArrayList<ShopProducBuyInfo> list = DataSnapshotParser.parseShopProducBuyInfoList(snapshot);
                    if (list != null && list.size() > 0){
                        items.addAll(addDateHeaders(list));
                    }else{
                        // Shown when the parser returns null or an empty list; the adapter is
                        // still notified, so any old rows cleared above disappear.
                        if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
                    }
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // On a failed read the empty view appears only if an earlier load did not leave
                // items in the list.
                if(items == null || items.size() <= 0) {
                    if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sorts by buy_timeStamp in descending order. For stamps 200 and 100, compare returns -1, so
     * the 200 item comes first. Equal stamps return 0 and keep their relative order, because
     * Collections.sort is stable.
     */
    private Comparator<ShopProducBuyInfo> dateComparator = new Comparator<ShopProducBuyInfo>() {
        @Override
        public int compare(ShopProducBuyInfo item1, ShopProducBuyInfo item2) {
            return (item1.getBuy_timeStamp() > item2.getBuy_timeStamp() ? -1 : (item1.getBuy_timeStamp() == item2.getBuy_timeStamp() ? 0 : 1));
        }
    };

    // Sorts newest first and inserts a header item (type 1) before each new date
    private ArrayList<ShopProducBuyInfo> addDateHeaders(ArrayList<ShopProducBuyInfo> messages) {
        ArrayList<ShopProducBuyInfo> list = new ArrayList<ShopProducBuyInfo>();
        String prevDate = "";
        ShopProducBuyInfo item = null;
        String date = "";

        Collections.sort(messages, dateComparator);
        for (int i = 0; i < messages.size(); i++) {

            try {
                item = messages.get(i);
                date = CommonUtils.getTimestampByDateOnText(item.getBuy_timeStamp());

                // Groups records by the date text from CommonUtils.getTimestampByDateOnText. For
                // example, purchases at 10:00 and 09:00 on one day and one purchase on the day
                // before become header, item, item, header, item.
                if (prevDate.equals(date)) {
                    list.add(item);

                } else {
                    // Builds a synthetic record that carries only the newest timestamp of its date
                    // group and type 1, which marks it as a header among the real records.
                    ShopProducBuyInfo dateHeader = new ShopProducBuyInfo();
                    dateHeader.setBuy_timeStamp(item.getBuy_timeStamp());
                    dateHeader.setType(1L);
                    list.add(dateHeader);
                    list.add(item);
                }
                prevDate = date;
            } catch (Exception ex) {

            }
        }
        return list;
    }


    /**
     * Writes the label only when MainActivity.mUserInfo is set, showing a negative point value as
     * "0"; if mUserInfo is null the label keeps its earlier text.
     */
    private void refreshPointText() {
        if(MainActivity.mUserInfo != null){
            if(MainActivity.mUserInfo.getPoint() > -1){
                if(pointText != null){
                    pointText.setText(String.format(getString(R.string.shop_received_star), ""+MainActivity.mUserInfo.getPoint()));
                }
            }else{
                if(pointText != null){
                    pointText.setText(String.format(getString(R.string.shop_received_star), "0"));
                }
            }
        }
    }

}
