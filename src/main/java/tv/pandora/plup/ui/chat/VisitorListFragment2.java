/*
 * Shows the visitors stored under the Firebase "CurVisitor" node as a RecyclerView list, ordered
 * newest first, with a header that reads total = seen in the last minute + older. A delayed post
 * and each swipe-to-refresh call loadVisitors. It clears the shared list, reads the node once,
 * sorts it by timestamp and recomputes the header. The fragment, its adapter, the child listener
 * and the repeating count updater all read or change the one feedItems list, and the adapter holds
 * that same list, so each change is followed by notifyDataSetChanged. Tapping a row opens the
 * profile screen for that visitor's uid.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.ProfileInfo;

public class VisitorListFragment2 extends Fragment {
    private View rootView;

    private TextView countView;
    private SwipeRefreshLayout refreshLayout;
    private VisitorAdapter adapter;
    /**
     * Shared with VisitorAdapter by reference. After loadVisitors it is ordered newest timestamp
     * first, and the one-minute counting loops rely on that order to stop early.
     */
    private ArrayList<FeedMainInfo> feedItems = new ArrayList<>();

    private DisplayImageOptions imageOptions;
    private int offset = 0;
    /**
     * Replaced by every loadVisitors call. onDestroy uses it to detach visitorListener.
     */
    Firebase curVisitorRef;

    /**
     * Stores the given type in the fragment arguments under the key "type", where it survives
     * recreation of the fragment by the framework.
     */
    public static VisitorListFragment2 newInstance(int type) {
        VisitorListFragment2 fragmentFirst = new VisitorListFragment2();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }


    @Override
    public View onCreateView(	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept across onCreateView calls, but everything below runs again
        // each time. That rebinds the listeners, builds a new adapter and posts a fresh delayed
        // load.
        if (rootView == null) {
            rootView = inflater.inflate( R.layout.leftmenu_ui, container, false );
        }

        // Caches in memory and on disk, honours EXIF rotation, decodes as RGB_565 (2 bytes per
        // pixel instead of 4 for ARGB_8888) and shows a placeholder while loading.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory( true )
                .cacheOnDisk( true )
                .considerExifParams( true )
                .bitmapConfig( Bitmap.Config.RGB_565 )
                .showImageOnLoading( R.drawable.img_list_channel_d )
                .build();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById( R.id.swipe );
        refreshLayout.setColorSchemeColors( Color.parseColor("#ee145b") );
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVisitors();
            }
        });


        // Header text written by both loadVisitors and countUpdater.
        countView = (TextView) rootView.findViewById( R.id.tv_count );
        countView.setVisibility( View.VISIBLE );
        countView.setGravity( Gravity.RIGHT );
        countView.setPadding( 10, 10, 10, 10 );


        RecyclerView mListView = (RecyclerView) rootView.findViewById(R.id.list);
        // A fixed size lets RecyclerView skip re-measuring itself when its items change.
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

        adapter = new VisitorAdapter( feedItems, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The click position can be stale if a refresh cleared the list after the row
                    // was drawn, so the size check avoids reading past the end. Any other failure
                    // is swallowed by the catch below.
                    if( feedItems.size() > position ) {
                        FeedMainInfo mSubscriberInfo = feedItems.get( position );
                        Intent i = new Intent(getActivity(), tv.pandora.plup.ui.ProfileInfoActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("uid", mSubscriberInfo.getUid());
                        // The profile image path comes from the local database and is added only
                        // when a stored profile exists for that uid.
                        ProfileInfo profileinfo = DBManager.createInstnace(getActivity()).getProfileInfo(mSubscriberInfo.getUid());
                        if( profileinfo != null )
                            i.putExtra( "profileImgPath", profileinfo.getImgPath() );
                        getActivity().startActivity(i);
                        // Zero animation resources turn off the activity transition.
                        getActivity().overridePendingTransition(0, 0);

                        ( ( PlupApplication ) getActivity().getApplication() ).generateEvent( "event", "click:profile", "LogListFragment" );
                    }
                }
                catch( Exception e ) {
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        } );
        mListView.setAdapter(adapter);

        // The first load is posted on handler 100 ms later instead of running inline, so the view
        // is returned before loadVisitors touches the spinner and the adapter.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadVisitors();
            }
        }, 100);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. It runs the initial delayed
     * load and the 5-second countUpdater loop.
     */
    private Handler handler = new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Drops any pending countUpdater post so the loop cannot write to views after
            // destruction.
            if (handler != null && countUpdater != null) {
                handler.removeCallbacks(countUpdater);
            }
        }
        catch (Exception e) {
        }

        // Null until loadVisitors has run once. Only the reference from the latest call is
        // detached.
        if( curVisitorRef != null ) {
            curVisitorRef.removeEventListener( visitorListener );
        }
    }

    private void loadVisitors() {

        // The list is cleared and the adapter notified at once, which keeps the adapter consistent
        // while the one-shot read is in flight. Rows reappear only in onDataChange.
        refreshLayout.setRefreshing(true);
        curVisitorRef = new Firebase( PlupConfig.FIREBASE_URL).child( "CurVisitor" );

        feedItems.clear();
        adapter.notifyDataSetChanged();

        // A single-value read: the callback fires once with the whole node, and no live updates
        // follow from this listener.
        curVisitorRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                refreshLayout.setRefreshing(false);

                if( dataSnapshot != null ) {
                    try {
                        ArrayList<FeedMainInfo> m = DataSnapshotParser.parseFeedMainInfoList( dataSnapshot );
                        Collections.sort( m, timeStampComparator );
                        feedItems.addAll( m );
                        adapter.notifyDataSetChanged();

                        // The list is sorted newest first, so the loop counts entries within 60
                        // 000 ms of server time and stops at the first older one. Example: server
                        // time 1 000 000 gives a threshold of 940 000, and timestamps 990 000, 950
                        // 000, 900 000 give count1m = 2.
                        long count1m = 0;
                        long last1m = CommonUtils.getServerTimestamp() - 1000*60;
                        for (FeedMainInfo mm : feedItems) {
                            if (mm.getTimeStamp() >= last1m)
                                count1m++;
                            else
                                break;
                        }

                        // With 5 visitors of whom 2 are recent, the header reads "5 = 2 + 3".
                        if (countView != null && feedItems != null)
                            countView.setText(feedItems.size() + " = " + ( count1m ) + " + " + ( feedItems.size() - count1m ) );
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Sorts in descending order of timestamp, returning -1 when item1 is newer. Equal stamps
     * compare as 0, and because Collections.sort is stable they keep their previous order.
     */
    private Comparator<FeedMainInfo> timeStampComparator = new Comparator<FeedMainInfo>() {
        @Override
        public int compare(FeedMainInfo item1, FeedMainInfo item2) {
            // newest timestamp first
            return item1.getTimeStamp() > item2.getTimeStamp() ? -1 : (item1.getTimeStamp() == item2.getTimeStamp() ? 0 : 1);
        }
    };

    /**
     * Receives row clicks together with the adapter position reported by the view holder.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Binds the feedItems rows. Every row uses the single view type 1 and the curvisitorlist_row
     * layout.
     */
    public class VisitorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * The constructor replaces this empty list with the caller's list, which is kept by
         * reference rather than copied.
         */
        private ArrayList<FeedMainInfo> items = new ArrayList<>();
        private ItemClickListener clickListener;

        class VisitorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
            LinearLayout background;
            RelativeLayout clickLayout;
            ImageView thumbnail;
            ImageView newBadge;
            TextView titleView;
            TextView timeView;
            View topLine;

            public VisitorViewHolder(View v){
                super(v);
                background = (LinearLayout) v.findViewById( R.id.layout_bg );
                clickLayout = (RelativeLayout) v.findViewById( R.id.layout_click );
                thumbnail = (ImageView) v.findViewById( R.id.iv_img );
                newBadge = (ImageView) v.findViewById( R.id.iv_new );
                titleView = (TextView) v.findViewById( R.id.tv_title );
                timeView = (TextView) v.findViewById( R.id.tv_time );
                topLine = v.findViewById( R.id.layout_top_line );

                // Only the inner click area triggers the callbacks, not the whole row.
                clickLayout.setOnClickListener(this);
                clickLayout.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if( clickListener != null ) {
                    clickListener.onItemClick( v, getPosition() );
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if( clickListener != null ) {
                    clickListener.onItemLongClick( v, getPosition() );
                }
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        }
        public VisitorAdapter(ArrayList<FeedMainInfo> data, ItemClickListener clickListener){
            items = data;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.curvisitorlist_row, viewGroup, false);
            VisitorViewHolder visitorViewHolder = new VisitorViewHolder(view);
            return visitorViewHolder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holders, int position) {
            FeedMainInfo item = items.get(position);

            if( holders instanceof VisitorViewHolder ) {
                VisitorViewHolder holder = (VisitorViewHolder) holders;
                goViewHolder( holder, position, item );
            }
        }

        public void goViewHolder(VisitorViewHolder holder, int position, FeedMainInfo item ) {
            // The divider above a row is hidden only for the first row, so the list has no leading
            // line.
            if (position == 0) {
                holder.topLine.setVisibility(View.GONE);
            } else {
                holder.topLine.setVisibility(View.VISIBLE);
            }

            // Holders are recycled, so the default picture is set first. Without it, the previous
            // row's picture would stay until the binder fills the thumbnail and title for this
            // uid.
            holder.thumbnail.setImageResource( R.drawable.img_profile_d_2 );

            ProfileViewBinder binder = new ProfileViewBinder( getActivity(), holder.thumbnail, holder.titleView, true );
            binder.executeOnExecutor( item.getUid() );

            holder.newBadge.setVisibility( View.GONE );
            // The relative time uses the device clock, while the header counts use
            // CommonUtils.getServerTimestamp.
            holder.timeView.setText( CommonUtils.getTimeBefore( getActivity(), Calendar.getInstance().getTimeInMillis(), item.getTimeStamp() ) );
        }
    }


    /**
     * Merges single-visitor additions, timestamp changes and removals into feedItems by uid
     * without re-sorting. countUpdater restores the newest-first order on its next run.
     */
    ChildEventListener visitorListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot != null) {
                try {
                    FeedMainInfo m = DataSnapshotParser.parseFeedMainInfo(dataSnapshot);
                    // Firebase passes the key of the preceding sibling as s (null for the first
                    // child), and that value is stored as the item's key.
                    m.setKey(s);
                    // An item is appended only when no entry with the same uid exists, so repeated
                    // additions never duplicate a visitor. New items go to the end whatever their
                    // timestamp.
                    boolean is_new = true;
                    for (FeedMainInfo list : feedItems) {
                        if (list.getUid().equals(m.getUid())) {
                            is_new = false;
                            break;
                        }
                    }
                    if (is_new)
                        feedItems.add(m);

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if (dataSnapshot != null) {
                try {
                    FeedMainInfo m = DataSnapshotParser.parseFeedMainInfo(dataSnapshot);
                    m.setKey(s);
                    // Only the first entry with a matching uid gets the new timestamp, set in
                    // place. A uid not yet in the list is ignored.
                    for (FeedMainInfo list : feedItems) {
                        if (list.getUid().equals(m.getUid())) {
                            list.setTimeStamp(m.getTimeStamp());
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            try {
                if (dataSnapshot != null) {
                    FeedMainInfo m = DataSnapshotParser.parseFeedMainInfo(dataSnapshot);
                    // Matches are gathered first and removed in a second loop, because removing
                    // inside the for-each would throw ConcurrentModificationException. Every entry
                    // with the uid is removed.
                    ArrayList<FeedMainInfo> remove = new ArrayList();
                    for (FeedMainInfo list : feedItems) {
                        if (list.getUid().equals(m.getUid())) {
                            remove.add(list);
                        }
                    }
                    for (FeedMainInfo list : remove) {
                        feedItems.remove(list);
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };

    /**
     * Re-sorts feedItems in place, recomputes the header against server time, then schedules
     * itself again after 5000 ms.
     */
    Runnable countUpdater = new Runnable() {

        @Override
        public void run() {
            long count1m = 0;

            if (feedItems != null && timeStampComparator != null) {
                Collections.sort(feedItems, timeStampComparator);

                long last1m = CommonUtils.getServerTimestamp() - 1000 * 60;
                for (FeedMainInfo m : feedItems) {
                    if (m.getTimeStamp() >= last1m)
                        count1m++;
                    else
                        break;
                }
            }

            if (countView != null && feedItems != null)
                countView.setText(feedItems.size() + " = " + ( count1m ) + " + " + ( feedItems.size() - count1m ) );


            if (handler != null && countUpdater != null) {
                // Removing any pending copy before posting again keeps at most one countUpdater
                // queued on handler, even when run was also called directly.
                handler.removeCallbacks(countUpdater);

                // 일정시간만큼 코드 수행을 지연시키기 위해 Handler를 사용할 수 있습니다.
                // postDelay()에 지정된 시간이 지난 이후 이 개체의 스레드에서 코드가 수행됩니다.
                handler.postDelayed(countUpdater, 5000);
            }
        }

    };


}
