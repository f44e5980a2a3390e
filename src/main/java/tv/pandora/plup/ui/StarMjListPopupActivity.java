/*
 * Shows a popup list of top-ranked users, drawn from the daily ranking and, when that yields fewer
 * than ten rows, padded with the accrued GLOBAL ranking. onCreate slides the sheet up, attaches
 * RankingAdapter to the shared rankings list and starts loadDailyRanking, which may chain into
 * loadGlobalRanking. Whichever loader runs last sorts the list by rank and refreshes the adapter.
 * Each row shows the user's name and image through ProfileViewBinder and opens ProfileInfoActivity
 * on tap. The background, the OK button and back all close the popup with a slide-down animation
 * before it finishes.
 */
package tv.pandora.plup.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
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
import tv.pandora.plup.common.ProfileViewBinder;
import tv.pandora.plup.data.DBManager;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.RankingInfo;

public class StarMjListPopupActivity extends ActionBarActivity implements View.OnClickListener {

    private View backgroundView;
    private View rootLayout;

    private ListView listView;

    private RankingAdapter adapter;
    /**
     * Single list shared by both loaders and the adapter; daily rows are added first and global
     * rows appended after them, with no check for a uid already present.
     */
    private ArrayList<RankingInfo> rankings = new ArrayList<>();

    private Activity getActivity(){
        return this;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.star_mj_list_popup_ui);

        ((PlupApplication) getApplication()).sendTracker(this.getClass().getSimpleName());

        backgroundView = findViewById(R.id.view_background);
        backgroundView.setOnClickListener(this);
        backgroundView.setVisibility(View.INVISIBLE);

        rootLayout = findViewById(R.id.layout_root);
        rootLayout.setVisibility(View.INVISIBLE);

        // The views are hidden and then shown again at once; what the user sees comes from the
        // animator below, which starts the sheet one screen height below its place.
        rootLayout.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        // Slide and fade run together for 500 ms: the sheet moves from a translationY of one
        // screen height to 0 while the background goes from alpha 0.1 to 1.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(
                rootLayout, "translationY", CommonUtils.getScreenHeight(this),
                0f);
        fadeOut.setDuration(500);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(backgroundView, "alpha",
                0.1f, 1f);
        fadeIn.setDuration(500);

        AnimatorSet mAnimationSet = new AnimatorSet();

        mAnimationSet.play(fadeIn).with(fadeOut);
        mAnimationSet.start();

        listView = (ListView) findViewById(R.id.list) ;
        listView.setVerticalScrollBarEnabled(false);
        // The adapter is handed this same rankings list, so rows the loaders add show up after
        // notifyDataSetChanged.
        adapter = new RankingAdapter(this, R.layout.loglist_row, rankings);
        listView.setAdapter(adapter);

        loadDailyRanking();
    }

    /**
     * Reads the ten lowest rank values under ranking/daily. The snapshot value is a map from uid
     * to a child map, and each child's rank becomes a RankingInfo tagged with the country from
     * settings.
     */
    private void loadDailyRanking() {
        final String country = PlupConfig.PlupPreferences.getSettingCountry(getActivity());
        final Firebase firebaseRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("daily");
        firebaseRef.orderByChild("rank").limitToFirst(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    // An empty node gives a null value, so keySet throws and is caught with no
                    // rows added. A rank that is not a Long throws a ClassCastException, which
                    // ends the loop but keeps the rows already added.
                    HashMap<String, Object> items = (HashMap<String, Object>) dataSnapshot.getValue();
                    Set keySet = items.keySet();
                    Iterator iter = keySet.iterator();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            HashMap<String, Object> item = (HashMap<String, Object>) items.get(key);
                            final RankingInfo info = new RankingInfo();
                            info.setUid(key);
                            info.setRanking((Long) item.get("rank"));
                            info.setCountry(country);
                            rankings.add(info);
                        }
                    }
                }catch (Exception e){}

                // Fewer than ten daily rows hands off to the global ranking, which then sorts and
                // refreshes instead; for example, 7 daily rows lead to up to 10 global rows being
                // appended, for up to 17 rows in all.
                if ( rankings.size() < 10 ) {
                    loadGlobalRanking();
                } else {
                    // HashMap iteration order is not rank order, so the rows are sorted before
                    // display.
                    Collections.sort(rankings, rankingComparator);
                    adapter.notifyDataSetChanged();
                }
            }

            // On a cancelled read nothing is added and the global fallback is not tried, so the
            // list stays empty.
            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Parses the same way as the daily load but from ranking/accrue/GLOBAL and without setting a
     * country. It runs only as the daily fallback, and its data callback ends by sorting and
     * refreshing even when parsing failed.
     */
    private void loadGlobalRanking() {
        final Firebase firebaseRef = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("accrue").child("GLOBAL");
        firebaseRef.orderByChild("rank").limitToFirst(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    HashMap<String, Object> items = (HashMap<String, Object>) dataSnapshot.getValue();
                    Set keySet = items.keySet();
                    Iterator iter = keySet.iterator();
                    if (iter != null) {
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            HashMap<String, Object> item = (HashMap<String, Object>) items.get(key);
                            final RankingInfo info = new RankingInfo();
                            info.setUid(key);
                            info.setRanking((Long) item.get("rank"));
                            rankings.add(info);
                        }
                    }
                }catch (Exception e){}

                Collections.sort(rankings, rankingComparator);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Ascending by rank, so rank 1 sorts before rank 2.
     */
    private Comparator<RankingInfo> rankingComparator = new Comparator<RankingInfo>() {
        @Override
        public int compare(RankingInfo item1, RankingInfo item2) {
            int compare;
            if ( item1.getRanking() > item2.getRanking()) {
                compare = 1;
            } else if (item1.getRanking() == item2.getRanking()) {
                compare = 0;
            } else{
                compare = -1;
            }
            return compare;
        }
    };

    @Override
    public void onClick(View view) {

        // layout_finish is handled here, though onCreate registers this listener only on
        // view_background and btn_ok.
        switch(view.getId()) {
            case R.id.view_background:
            case R.id.layout_finish:
                finishAnimation(false);
                break;

            case R.id.btn_ok:
                finishAnimation(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishAnimation(false);
    }

    /**
     * isStartLive is not read. The sheet slides down one screen height and the background fades
     * from 1 to 0, both over 300 ms; only the slide's end listener hides the views, finishes and
     * turns off the system transition.
     */
    public void finishAnimation(boolean isStartLive) {

        TranslateAnimation ani = new TranslateAnimation(0, 0, 0,
                CommonUtils.getScreenHeight(this));
        ani.setDuration(300);
        ani.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rootLayout.setVisibility(View.GONE);
                backgroundView.setVisibility(View.GONE);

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
    }

    /**
     * List adapter that reuses row views through ViewHolder tags and reads rows from the list it
     * was given, which is the activity's rankings.
     */
    public class RankingAdapter extends ArrayAdapter<RankingInfo> {
        private ArrayList<RankingInfo> rankings;
        private int layoutRes;
        private Context context;

        public RankingAdapter(Context context, int res , ArrayList<RankingInfo> list) {
            super( context , res , list);
            this.context = context;
            this.rankings = list;
            this.layoutRes = res;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;
            // A new row is inflated and its subviews are looked up once; recycled rows take them
            // back from the tag.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(this.layoutRes, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.tv_title);
                holder.topLine = v.findViewById(R.id.layout_top_line);
                holder.image = (ImageView) v.findViewById(R.id.iv_img);
                holder.newBadge = v.findViewById(R.id.iv_new);
                holder.clickArea = v.findViewById(R.id.layout_click);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final RankingInfo item = rankings.get(position);

            // The new badge is always hidden in this list.
            holder.newBadge.setVisibility(View.GONE);

            // An empty name sets blank text rather than leaving the title a recycled row showed
            // before.
            if(!TextUtils.isEmpty(item.getName())) {
                holder.title.setText(item.getName());
            }
            else {
                holder.title.setText("");
            }

            // The divider above a row is hidden only for the first row.
            if (position == 0) {
                holder.topLine.setVisibility(View.GONE);
            } else {
                holder.topLine.setVisibility(View.VISIBLE);
            }

            // Hands the row's uid to ProfileViewBinder together with the image and title views.
            new ProfileViewBinder(context, holder.image, holder.title, true).executeOnExecutor(item.getUid());

            // The listener is replaced on every bind, so a recycled row opens the profile of the
            // item it now shows, not the one it showed before.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                    // SINGLE_TOP reuses ProfileInfoActivity when it is already on top of the
                    // stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("uid", item.getUid());
                    // The image path is added only when the local database holds a profile for
                    // this uid.
                    ProfileInfo profileinfo = DBManager.createInstnace(getActivity()).getProfileInfo(item.getUid());
                    if (profileinfo != null) {
                        i.putExtra("profileImgPath", profileinfo.getImgPath());
                    }
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(0, 0);

                }
            });

            return v;
        }

        class ViewHolder {
            TextView title;
            ImageView image;
            View topLine;
            View newBadge;
            View clickArea;
        }

    }
}
