/*
 * Shows, in a two-column grid, recorded broadcasts read once from the vodHistory2 node in Firebase
 * whose start time falls in a fixed window and whose title contains one of three keywords.
 * onCreate builds the grid and an adapter over the shared vodList, then loadVodHistory fills that
 * list behind a progress dialog, sorts it newest first and refreshes the adapter. Tapping an item
 * opens a player activity chosen by the form of its stream URL. After a confirmation,
 * deleteVodMainList removes an entry from vodMainList, drops it from vodList and writes a delete
 * record to vodMainListAdmin.
 */
package tv.pandora.plup.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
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
import tv.pandora.plup.ui.adapter.LiveListAdapter;

/**
 * 분식 event
 */
public class AdminVodEventListActivity extends ActionBarActivity {

    private RecyclerView recyclerView;
    private LiveListAdapter adapter;
    /**
     * Backing list shared with the adapter by reference; it is filled and pruned in place, so each
     * change needs a notifyDataSetChanged call before the grid shows it.
     */
    private ArrayList<LiveInfo> vodList = new ArrayList<>();
    private Comparator<LiveInfo> comparator = new Comparator<LiveInfo>() {
        @Override
        public int compare(LiveInfo  item1, LiveInfo item2) {
            // Sorts by start time descending, so a broadcast starting at 2000 ms comes before one
            // at 1000 ms, and equal times compare as 0; comparing with > and == means no long
            // subtraction is cast down to an int result.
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
        // Two columns; the decoration below is given the same span count of 2, and both must stay
        // equal for its column math to line up.
        recyclerView.setLayoutManager(new GridLayoutManager(getBaseContext(), 2));
        recyclerView.setHasFixedSize(true);
        // 1 dp converted to pixels, with includeEdge false so only the gaps between items are
        // padded, not the outer edges.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, CommonUtils.getDpToPix(this, 1.0), false));

        adapter = new LiveListAdapter(this, vodList);
        adapter.setOnItemClickListener(new LiveListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes vodList directly, which holds because the adapter was built
                // over this same list.
                LiveInfo info = vodList.get(position);
                String url = info.getVodPath();
                String title = info.getTitle();

                Intent i;
                // A URL ending in .m3u8, or with .m3u8 followed by a query string, opens
                // VideoExoViewActivity2; anything else, including the empty string that optString
                // yields for a missing vodPath, opens VideoViewActivity.
                if (url.endsWith(".m3u8") || url.contains(".m3u8?")) {
                    i = new Intent(AdminVodEventListActivity.this, VideoExoViewActivity2.class);
                } else {
                    i = new Intent(AdminVodEventListActivity.this, VideoViewActivity.class);
                }

                i.putExtra("url", url);
                i.putExtra("title", title);
                i.putExtra("lat", info.getLat());
                i.putExtra("lng", info.getLng());
                // The whole LiveInfo also travels in the extras, which requires it to be
                // Serializable or Parcelable.
                i.putExtra("liveinfo", info);
                i.putExtra("is_vod", true);
                i.putExtra("isProfile", true);
                i.putExtra("isadminevent",true);
                startActivity(i);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(adapter);
        loadVodHistory();
    }

    /**
     * The node is laid out as uid, then a start time in milliseconds as the key, then the
     * broadcast fields; matching items are appended to vodList.
     */
    private void loadVodHistory() {
        // ProgressBar
        final Dialog dialog = new Dialog(AdminVodEventListActivity.this, R.style.TransDialog);
        dialog.setContentView(new ProgressBar(AdminVodEventListActivity.this));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown before the read starts and dismissed in both the success and the cancel callback.
        dialog.show();

        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodHistory2");
        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // The snapshot value is the whole node as nested maps, converted to JSON for
                    // walking; any exception from here on skips the sort and refresh below.
                    JSONObject j = (JSONObject) CommonUtils.toJSON((HashMap) dataSnapshot.getValue());
                    Iterator<String> iter = j.keys();
                    Calendar c1 = Calendar.getInstance();
                    // clear() zeroes every field, including hour, minute and milliseconds, so each
                    // set call yields local midnight of that day.
                    c1.clear();
                    c1.set(2016, 02, 10);
                    long mStartTime = c1.getTimeInMillis();
                    c1.clear();
                    c1.set(2016, 02, 13);
                    // 86400000 ms is one day, so the end bound is the midnight after the second
                    // day and the check below is half-open: a start time equal to mEndTime is left
                    // out, one a millisecond earlier is kept.
                    long mEndTime = c1.getTimeInMillis()+86400000;
                    if(iter != null) {
                        while (iter.hasNext()) {
                            String uid = iter.next();
                            JSONObject jsonObj = (JSONObject) j.optJSONObject(uid);
                            Iterator<String> iter2 = jsonObj.keys();
                            if(iter2 != null) {
                                while(iter2.hasNext()) {
                                    String key = iter2.next();
                                    // Child keys are start times; a key that is not a decimal
                                    // number throws NumberFormatException into the outer catch and
                                    // ends the scan.
                                    long starttime = Long.parseLong(key);
                                    if(starttime>=mStartTime && starttime<mEndTime ) {
                                        JSONObject obj = (JSONObject) jsonObj.optJSONObject(key);
                                        String title = obj.optString("title");
                                        // A missing title comes back from optString as the empty
                                        // string and matches none of the keywords.
                                        if(title != null && (title.contains("분식") || title.contains("이벤트") || title.contains("먹방"))) {
                                            LiveInfo info = new LiveInfo();
                                            info.setChatPath(obj.optString("chatPath"));
                                            info.setDuration(obj.optDouble("duration"));
                                            // The start time comes from the key, not from a field
                                            // inside the record.
                                            info.setStartTime(starttime);
                                            info.setEndTime(obj.optLong("endTime"));
                                            info.setCapturePath(obj.optString("imgPath"));
                                            info.setLat(obj.optDouble("lat"));
                                            info.setLng(obj.optDouble("lng"));
                                            info.setTitle(obj.optString("title"));
                                            info.setVodPath(obj.optString("vodPath"));
                                            info.setVideoWidth(obj.optLong("videoWidth"));
                                            info.setVideoHeight(obj.optLong("videoHeight"));
                                            info.setSignLink(obj.optString("signLink"));
                                            // optInt defaults to 0, so a record without isPrivate
                                            // counts as public in the visibility check below.
                                            info.setIsPrivate(obj.optInt("isPrivate"));
                                            info.setVodUvCount(obj.optLong("vodUvCount"));
                                            info.setUid(uid);
                                            try {
                                                // getJSONObject throws when the field is absent or
                                                // not an object; the catch then leaves
                                                // background_animation unset while the item is still
                                                // kept.
                                                JSONObject background_animation = obj.getJSONObject("background_animation");
                                                if (background_animation != null) {
                                                    HashMap<String, String> m = new HashMap<String, String>();
                                                    Iterator<String> background_key = background_animation.keys();
                                                    while (background_key.hasNext()) {
                                                        String background_key_user = (String) background_key.next();
                                                        // Each value is stored as its string form, whatever
                                                        // its JSON type.
                                                        m.put(background_key_user, background_animation.optString(background_key_user));
                                                    }
                                                    info.setBackground_animation(m);
                                                }
                                            } catch (Exception e) {
                                            }
                                            boolean isadmin = false;
                                            try {
                                                // mUserInfo is static on MainActivity; a null value
                                                // or a thrown exception just means the viewer is not
                                                // treated as admin.
                                                if (MainActivity.mUserInfo != null && MainActivity.mUserInfo.isAdmin())
                                                    isadmin = true;
                                            } catch (Exception e) {
                                            }
                                            // An item is kept if the viewer is an admin, owns it
                                            // (its uid equals the signed-in uid), or its isPrivate
                                            // is anything other than 1.
                                            if (isadmin || uid.equals(CommonUtils.getAuthUid(AdminVodEventListActivity.this)) || info.getIsPrivate() != 1) {
                                                vodList.add(info);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // One sort after all children are added, then a single full refresh
                        // redraws the grid.
                        Collections.sort(vodList, comparator);
                        adapter.notifyDataSetChanged();

                    }

                } catch (Exception e) {
                }
                // Placed after the try so the spinner closes even when parsing throws.
                if (dialog != null) dialog.dismiss();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // On a cancelled or denied read the spinner closes and a short toast reports it;
                // vodList stays empty.
                if (dialog != null) dialog.dismiss();
                Toast.makeText(AdminVodEventListActivity.this, "Firebase Error!!!!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The removed node sits under vodMainList, keyed by the item's uid and start time.
     */
    public void deleteVodMainList(LiveInfo info) {
        ConfirmDialog2.Builder builder = new ConfirmDialog2.Builder(this);
        builder.setTitle(R.string.dialog_info);
        builder.setMessage( "delete main vod?");
        builder.setPositiveButton(R.string.profileinfo_vod_delete_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The start time is written with String.valueOf, matching the millisecond
                        // keys parsed with Long.parseLong on load.
                        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("vodMainList").child(info.getUid()).child(String.valueOf(info.getStartTime()));
                        firebase.removeValue(new Firebase.CompletionListener() {
                            @Override
                            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                                // The local removal and the admin record both wait for the server
                                // to confirm the delete; on error nothing further happens.
                                if (firebaseError == null) {
                                    for (LiveInfo li : vodList) {
                                        // Matches on start time only, so the first item with the
                                        // same start time is removed even if its uid differs.
                                        if (info.getStartTime() == li.getStartTime()) {
                                            vodList.remove(li);
                                            adapter.notifyDataSetChanged();
                                            // break is required: removing from an ArrayList inside
                                            // a for-each would throw
                                            // ConcurrentModificationException on the next
                                            // iteration.
                                            break;
                                        }
                                    }

                                    HashMap<String,Object> data = new HashMap<>();
                                    data.put("title",info.getTitle());
                                    data.put("signLink",info.getSignLink());
                                    data.put("endTime",info.getEndTime());
                                    // uvCount is filled from getViewCount, not from the vodUvCount
                                    // read on load.
                                    data.put("uvCount",info.getViewCount());
                                    data.put("lat",info.getLat());
                                    data.put("lng",info.getLng());
                                    data.put("videoWidth",info.getVideoWidth());
                                    data.put("videoHeight",info.getVideoHeight());
                                    try {
                                        // background_animation is written only when present, so
                                        // otherwise the record has no such key.
                                        if(info.getBackground_animation() != null) {
                                            data.put("background_animation", info.getBackground_animation());
                                        }
                                    }
                                    catch(Exception e) {}
                                    data.put("imgPath",info.getCapturePath());
                                    data.put("vodPath",info.getVodPath());
                                    data.put("chatPath",info.getChatPath());
                                    data.put("duration",info.getDuration());

                                    data.put("adminType","delete");

                                    // Same uid and start-time path as the removed node, under
                                    // vodMainListAdmin; the completion result is ignored.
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
        // Cancel runs no action of its own.
        builder.setNegativeButton(R.string.dialog_btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();
    }

    /**
     * Adds per-item offsets so a grid of spanCount columns gets even gaps of spacing pixels, using
     * only each item's adapter position.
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
            // With 2 columns, positions 0, 2, 4 land in column 0 and 1, 3, 5 in column 1.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges, for spacing 3 and 2 columns, column 0 gets left 3 and right 1,
                // column 1 gets left 2 and right 3, so outer edges get the full 3 and the gap
                // between columns sums to 3.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                // Only the first row gets a top offset here; every row gets a bottom offset, so
                // rows end up one spacing apart.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, for spacing 3 and 2 columns, column 0 gets left 0 and right
                // 3-1=2, column 1 gets left 1 and right 3-3=0, leaving a 3 pixel gap and none at
                // the outer sides.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Every row except the first gets a top offset, giving spacing between rows and
                // none above the grid.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
