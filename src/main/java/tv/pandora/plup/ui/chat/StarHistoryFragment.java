/*
 * Shows a list of star transfers for one user: either the stars that user sent or the stars that
 * user received. newInstance puts a type into the fragment arguments, along with either a user id
 * or a ready-made list. onCreateView works out the user id and type, sets up the list view and
 * binds a ViewerArrayAdapter to the shared viewers list. onActivityCreated then fills that list,
 * either from the passed list or from one Firebase read. Both Firebase paths clear viewers,
 * convert the snapshot to JSON, add one row per entry, sort newest first and notify the adapter.
 * onCreateView must run first, because the adapter, uid and type that onActivityCreated uses are
 * set there.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.MainActivity;
import tv.pandora.plup.ui.ProfileInfoActivity;
import tv.pandora.plup.ui.StarListActivity;
import tv.pandora.plup.ui.adapter.ViewerArrayAdapter;

public class StarHistoryFragment extends Fragment {

	private View rootView;

    private ListView listView;

    /**
     * Picks which Firebase path onActivityCreated reads. If the type matches neither constant and
     * no list argument was given, the list stays empty.
     */
    public static final int TYPE_SEND_STAR = 0;
    public static final int TYPE_RECEIVE_STAR = 1;

    /**
     * This list is shared with the adapter and the click handler. It is only cleared and refilled
     * in place, so the adapter always holds the same object.
     */
    private ArrayList<ViewerInfo> viewers = new ArrayList<ViewerInfo>();

    private ViewerArrayAdapter adapter;

    private int type = TYPE_SEND_STAR;

    /**
     * Starts empty and is set in onCreateView, either from the signed-in user's id or from the
     * "uid" argument.
     */
    private String uid = "";

    private Firebase obtainedRef;

    /**
     * A null or empty uid is not stored, so onCreateView falls back to the signed-in user's id.
     */
    public static StarHistoryFragment newInstance(int type, String uid) {

        StarHistoryFragment fragmentFirst = new StarHistoryFragment();
        Bundle args = new Bundle();

        args.putInt("type", type);

        if(!TextUtils.isEmpty(uid)) {
            args.putString("uid", uid);
        }

        fragmentFirst.setArguments(args);
        return fragmentFirst;

    }

    /**
     * When a list is passed, onActivityCreated shows it exactly as given: no Firebase read is made
     * and the list is not re-sorted.
     */
    public static StarHistoryFragment newInstance(int type, ArrayList<ViewerInfo> list) {

        StarHistoryFragment fragmentFirst = new StarHistoryFragment();
        Bundle args = new Bundle();

        args.putInt("type", type);
        args.putParcelableArrayList("list", list);

        fragmentFirst.setArguments(args);
        return fragmentFirst;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        // The inflated tree is kept, so a later onCreateView returns the same views, re-attaches
        // the listeners and binds a new adapter to them.
        if(rootView == null) {
		    rootView = inflater.inflate(R.layout.profile_list_ui, container, false);
        }


        uid = CommonUtils.getAuthUid(getActivity());

        // A non-empty "uid" argument overrides the signed-in user's id read just above.
        String argUid = getArguments().getString("uid", "");
        if(!TextUtils.isEmpty(argUid)) {
            uid = argUid;
        }

        type = getArguments().getInt("type", TYPE_SEND_STAR);

        loadState = 1;
        // This label is sent with each profile-click analytics event, so sent and received lists
        // can be told apart.
        popupViewName = type == TYPE_SEND_STAR ? "sendStarPopupView" : "receiveStarPopupView";

        listView = (ListView) rootView.findViewById(R.id.list);
		listView.setVerticalScrollBarEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // A position at or beyond the current list size is ignored, because the list
                    // can be refilled while rows are on screen.
                    if(viewers.size() > position) {

                        ViewerInfo mViewerInfo = viewers.get(position);
                        
                        Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                        i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("uid", mViewerInfo.getUid());

                        // The name and picture from the tapped row are handed to the profile
                        // screen. The picture goes through a static field on MainActivity, not
                        // through the intent.
                        if( view != null ) {

                            ImageView iv_img = (ImageView) view.findViewById(R.id.iv_img);
                            TextView tv_name = (TextView) view.findViewById(R.id.tv_name);

                            if(tv_name != null) {
                                i.putExtra("displayName", tv_name.getText().toString());
                            }

                            if(iv_img != null) {
                                MainActivity.mSelectImgDrawable = iv_img.getDrawable();
                            }

                        }

                        getActivity().startActivity(i);
                        getActivity().overridePendingTransition(0, 0);

                        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:profile", popupViewName );

                    }

                } catch( Exception e ) {}

				
			} 
		});

        listView.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) 
                {
                    // A press asks a host StarListActivity to intercept touches. During a move,
                    // interception is turned off only while the list sits exactly at its top, and
                    // on again otherwise.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {

                        if( getActivity() instanceof StarListActivity ) {
                            ((StarListActivity) getActivity()).setInterceptTouchEvent(true);
                        }

                    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {

                        // The list counts as at its top when it is empty, or when item 0 is first
                        // and its top edge is at 0. If item 0 is first but scrolled to top -12,
                        // interception stays on.
                        if (listView.getFirstVisiblePosition() == 0 && (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)) {
                            
                            if( getActivity() instanceof StarListActivity ) {
                                ((StarListActivity) getActivity()).setInterceptTouchEvent(false);
                            }
                            
                        } else {
                            
                            if( getActivity() instanceof StarListActivity ) {
                                ((StarListActivity) getActivity()).setInterceptTouchEvent(true);
                            }

                        }

                    }

                    // Returning false lets the ListView still scroll and deliver clicks itself.
                    return false;
                }
            });

		adapter = new ViewerArrayAdapter(getActivity(), R.layout.chat_viewer_row, viewers);
		listView.setAdapter(adapter);

		return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A list argument takes priority over loading from Firebase.
        ArrayList<ViewerInfo> argList = getArguments().getParcelableArrayList("list");
        if(argList != null) {
            viewers.clear();
            viewers.addAll(argList);
            adapter.notifyDataSetChanged();
            return;
        }

        if(type == TYPE_SEND_STAR) {
            
            Firebase ref = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("sendStarList");
            // Selects the sendStarList entries whose sendUid equals uid. It is a single read, so
            // later changes do not update the list.
            ref.orderByChild("sendUid").equalTo(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        viewers.clear();

                        try {

                            // If nothing matches, the snapshot value is null, convertToJson
                            // returns null and keys() throws. The outer catch then leaves the list
                            // empty, but the sort and notify still run.
                            JSONObject j = (JSONObject) convertToJson((HashMap<String, Object>) dataSnapshot.getValue());
                            

                            Iterator<String> iter = j.keys();
                            if(iter != null) {
                                while (iter.hasNext()){
                                    String key = iter.next();
                                    try {
                                        JSONObject obj = j.getJSONObject(key);

                                        // Each entry becomes one row. brUid gives the row's user,
                                        // spPoint its star count and sendTime its sort time. This
                                        // local uid hides the field of the same name.
                                        String uid = obj.optString("brUid");
                                        long point = obj.optLong("spPoint");
                                        long sendTime = obj.optLong("sendTime");                                     

                                        ViewerInfo info = new ViewerInfo();
                                        info.setUid( uid );
                                        info.setStarCount( (int)point );
                                        info.setTime(sendTime);

                                        // A bad entry is skipped by the inner catch, and the rest
                                        // are still read.
                                        viewers.add(info);

                                    } catch (Exception e) {}
                                }
                            }

                        } catch( Exception e ) {
                        }

                        // Sorting runs even when reading failed, so the adapter is always told
                        // that the list was cleared or refilled.
                        Collections.sort(viewers, timeComparator);
                        adapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }

                });


        } else if( type == TYPE_RECEIVE_STAR ) {

            // Obtained/<uid> is read as a map from a time key to a map from a sender id to an
            // object holding pmPoint.
            obtainedRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("Obtained").child(uid);
            obtainedRef.addListenerForSingleValueEvent(
                    new ValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            viewers.clear();

                            try {

                                JSONObject j = (JSONObject) convertToJson((HashMap<String, Object>) dataSnapshot.getValue());


                                Iterator<String> iter = j.keys();
                                if(iter != null) {

                                    while (iter.hasNext()){
                                        String key = iter.next();

                                        // This call sits outside the inner try. An outer entry
                                        // that is not an object ends the whole read in the outer
                                        // catch, but the rows already added are kept and sorted.
                                        JSONObject obj = j.getJSONObject(key);

                                        Iterator<String> iter2 = obj.keys();
                                        if(iter2 != null) {

                                            while( iter2.hasNext() ) {
                                                try {

                                                    // The inner key is the sender's id and becomes the
                                                    // row's uid.
                                                    String uid = iter2.next();
                                                    JSONObject obj2 = obj.getJSONObject(uid);

                                                    long point = obj2.optLong("pmPoint");

                                                    ViewerInfo info = new ViewerInfo();
                                                    info.setUid( uid );
                                                    info.setStarCount( (int)point );
                                                    // The outer key is the row's time. For example,
                                                    // {"1500":{"abc":{"pmPoint":3}}} gives user abc, 3
                                                    // stars, time 1500. A non-numeric key makes
                                                    // parseLong throw, and only that row is skipped.
                                                    info.setTime(Long.parseLong(key));

                                                    viewers.add(info);
                                                }catch( Exception e ) {}
                                            }
                                            
                                        }


                                    }
                                }

                            } catch( Exception e ) {
                                
                            }

                            Collections.sort(viewers, timeComparator);
                             adapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                        }

                    });

        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    // Turns a Firebase value map into JSON; list items are copied without conversion.
    private Object convertToJson(Object object)
        throws JSONException {
        // Maps are converted recursively, so nested maps become nested JSONObjects. Any other
        // value, including null, is returned unchanged.
        Object json = null;
 
        if (object instanceof HashMap) {
            json = new JSONObject();
 
            HashMap<String,Object> map = (HashMap)object;
            Iterator i = map.keySet().iterator();
            while (i.hasNext()) {
                Object key = i.next();
                ((JSONObject)json).put(key.toString(),
                                       convertToJson(map.get(key)));
            }
        } else if (object instanceof Iterable) {
            json = new JSONArray();
 
            Iterable<Object> iterable = (Iterable)object;
            Iterator i = iterable.iterator();
            while (i.hasNext()) {
                Object item = i.next();
                ((JSONArray)json).put(item);
            }
        } else {
            json = object;
        }
 
        return json;
    }


    /**
     * Sorts newest first: times 100 and 200 end up ordered 200, then 100. It compares the values
     * instead of subtracting them, so large long times cannot overflow an int result.
     */
    private Comparator<ViewerInfo> timeComparator = new Comparator<ViewerInfo>() {
        @Override
        public int compare(ViewerInfo item1, ViewerInfo item2) {

            int compare = 0;

            if (item1.getTime() > item2.getTime())
                compare = -1;
            else if (item1.getTime() == item2.getTime())
                compare = 0;
            else
                compare = 1;

            return compare;

        }
    };

    private String popupViewName;

    private int loadState;

}
