/*
 * Lists every recorded broadcast stored under the vodMainList node in Firebase in a two-column
 * grid, newest first. onCreate wires the grid to an adapter built over vodList and starts a single
 * read; its callback walks the uid and start-time levels, applies a privacy check, appends items,
 * then sorts and refreshes. deleteVodMainList asks for confirmation, removes the node from
 * vodMainList, removes the matching item from vodList and copies the removed fields to
 * vodMainListAdmin tagged as a delete.
 */
package tv.pandora.plup.ui;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.ConfirmDialog2;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.ui.adapter.VodListAdapter2;

public class AdminVodListActivity extends ActionBarActivity {

    private RecyclerView recyclerView;
    private VodListAdapter2 adapter;
    /**
     * The same list instance the adapter holds; edits here show up only after
     * notifyDataSetChanged.
     */
    private ArrayList<LiveInfo> vodList = new ArrayList<>();
    private Comparator<LiveInfo> comparator = new Comparator<LiveInfo>() {
        @Override
        public int compare(LiveInfo  item1, LiveInfo item2) {
            // Larger start time first and equal times give 0; no subtraction is used, so long
            // values cannot overflow an int result.
            return item1.getStartTime() > item2.getStartTime() ? -1 : item1.getStartTime() == item2.getStartTime() ? 0 : 1;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UI Setting
        getSupportActionBar().hide();
        setContentView(R.layout.admin_vodlist_ui);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        recyclerView.setHasFixedSize(true);
        // Span count matches the 2-column layout manager; 1 dp spacing with no padding on the
        // outer edges.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, CommonUtils.getDpToPix(this, 1.0), false));

        // This activity sets no item click handler on the adapter.
        adapter = new VodListAdapter2(this, vodList);
        recyclerView.setAdapter(adapter);
        loadVodMainList();
    }

    /**
     * Reads the node once, with no progress indicator and no date or title filter; the layout is
     * uid, then a millisecond start-time key, then the broadcast fields.
     */
    private void loadVodMainList() {
        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodMainList");
        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Converts the nested-map snapshot to JSON; any exception during conversion or
                    // the walk skips the sort and refresh below.
                    JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap) dataSnapshot.getValue());
                    Iterator<String> iter = j.keys();
                    if(iter != null) {
                        while (iter.hasNext()) {
                            String uid = iter.next();
                            JSONObject jsonObj = (JSONObject) j.optJSONObject(uid);
                            Iterator<String> iter2 = jsonObj.keys();
                            if(iter2 != null) {
                                while(iter2.hasNext()) {
                                    String key = iter2.next();
                                    // Each child is converted as is; a key that is not a decimal
                                    // number makes parseLong throw below and ends the whole scan.
                                    JSONObject obj = (JSONObject) jsonObj.optJSONObject(key);
                                    LiveInfo info = new LiveInfo();
                                    info.setChatPath(obj.optString("chatPath"));
                                    info.setDuration(obj.optDouble("duration"));
                                    // The key itself is the start time in milliseconds.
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
                                    // A missing isPrivate reads as 0 through optInt and so counts
                                    // as public.
                                    info.setIsPrivate(obj.optInt("isPrivate"));
                                    info.setVodUvCount(obj.optLong("vodUvCount"));
                                    info.setUid(uid);
                                    try {
                                        // An absent or non-object background_animation throws here
                                        // and is swallowed, leaving the field unset while the item
                                        // is kept.
                                        JSONObject background_animation = obj.getJSONObject("background_animation");
                                        if(background_animation != null) {
                                            HashMap<String,String> m = new HashMap<String,String>();
                                            Iterator<String> background_key = background_animation.keys();
                                            while(background_key.hasNext()) {
                                                String background_key_user = (String)background_key.next();
                                                m.put(background_key_user,background_animation.optString(background_key_user));
                                            }
                                            info.setBackground_animation(m);
                                        }
                                    }
                                    catch(Exception e) {}
                                    boolean isadmin =false;
                                    try {
                                        // User info is a static on MainActivity; null or an
                                        // exception means the viewer is not treated as admin.
                                        if(MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin()) isadmin=true;
                                    }
                                    catch(Exception e) {}
                                    // Kept when the viewer is admin, owns the item by uid, or
                                    // isPrivate is anything but 1.
                                    if(isadmin || uid.equals(CommonUtils.getAuthUid(AdminVodListActivity.this)) || info.getIsPrivate() != 1) {
                                        vodList.add(info);
                                    }
                                }
                            }

                        }
                        // One sort and one full refresh after every child is appended.
                        Collections.sort(vodList, comparator);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            // A cancelled read leaves the grid empty and shows no message.
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    public void deleteVodMainList(LiveInfo info) {
        ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(this);
        builder.setTitle(R.string.dialog_info);
        builder.setMessage( "delete main vod?");
        builder.setPositiveButton(R.string.profileinfo_vod_delete_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The path is rebuilt from uid and String.valueOf of the start time, the
                        // same key format parsed on load.
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodMainList").child(info.getUid()).child(String.valueOf(info.getStartTime()));
                        firebase.removeValue(new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                // Only a successful removal triggers the local update and the
                                // admin write.
                                if (firebaseError == null) {
                                    for (LiveInfo li : vodList) {
                                        // Start time alone identifies the local item; the first
                                        // match is removed.
                                        if (info.getStartTime() == li.getStartTime()) {
                                            vodList.remove(li);
                                            adapter.notifyDataSetChanged();
                                            // Stopping right after the remove keeps the for-each
                                            // iterator from throwing
                                            // ConcurrentModificationException.
                                            break;
                                        }
                                    }

                                    HashMap<String,Object> data = new HashMap<>();
                                    data.put("title",info.getTitle());
                                    data.put("signLink",info.getSignLink());
                                    data.put("endTime",info.getEndTime());
                                    // The copy's uvCount comes from getViewCount.
                                    data.put("uvCount",info.getViewCount());
                                    data.put("lat",info.getLat());
                                    data.put("lng",info.getLng());
                                    data.put("videoWidth",info.getVideoWidth());
                                    data.put("videoHeight",info.getVideoHeight());
                                    try {
                                        if(info.getBackground_animation() != null) {
                                            data.put("background_animation", info.getBackground_animation());
                                        }
                                    }
                                    catch(Exception e) {}
                                    data.put("imgPath",info.getCapturePath());
                                    data.put("vodPath",info.getVodPath());
                                    data.put("chatPath",info.getChatPath());
                                    data.put("duration",info.getDuration());

                                    // Tags the copy so the admin node records it as a deletion.
                                    data.put("adminType","delete");

                                    // setValue replaces whatever is already stored at this uid and
                                    // start time under vodMainListAdmin; its completion result is
                                    // ignored.
                                    Firebase firebase_vod = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodMainListAdmin").child(info.getUid()).child(String.valueOf(info.getStartTime()));
                                    firebase_vod.setValue(data, new Firebase.CompletionListener() {
                                        @Override
                                        public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
        builder.setNegativeButton(R.string.dialog_btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Gives each grid cell offsets from its adapter position so columns and rows get equal gaps.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Position modulo span count, so position 5 in 2 columns is column 1.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges and spacing 4, column 0 gets left 4 and right 2, column 1 gets left 2
                // and right 4, so the inner gap is 2+2=4, equal to the outer edges.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                // Top offset only for the first row; the bottom offset applies to all rows.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges and spacing 4, column 0 gets left 0 and right 4-2=2, column 1 gets
                // left 2 and right 4-4=0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Rows after the first get a top offset, so no space sits above the grid.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
