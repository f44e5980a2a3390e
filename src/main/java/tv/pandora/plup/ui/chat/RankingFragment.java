/*
 * Shows the signed-in user's own rank in two places, national and global, above a two-page
 * swipeable list of rankings with tabs. onCreateView builds the pager and tabs. onActivityCreated
 * then starts the star blink loops and makes one Firebase read for each rank. Each read fills its
 * TextView asynchronously when the snapshot arrives. The blink loops are tracked in starAnimations
 * so that onDestroyView can stop them. refreshRankingList lets callers re-read the national rank
 * and refresh the child list pages through the adapter's record of live page fragments.
 */
package tv.pandora.plup.ui.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.PlupConfig.PlupPreferences;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.CustomViewPager;
import tv.pandora.plup.common.SlidingTabLayout;

/**
 * 랭킹에 대하여 탭 컨트롤 UI
 */
public class RankingFragment extends Fragment {
    /**
     * Tab title resources indexed by pager position: 0 is national, 1 is global; the length
     * matches getCount.
     */
    private final int[] tabTitleIds = {   R.string.ranking_national,  R.string.ranking_global};
    private RankingPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private View rootView;
    private TextView localRankingText;
    private TextView globalRankingText;
    /**
     * Last rank read from Firebase for each scope; 0 until a snapshot with a "rank" value arrives.
     */
    private long localRank, globalRank;
    private String country;
    /**
     * Live blink loops; an AnimatorSet restarts itself only while it is still in this list.
     */
    private final List<AnimatorSet> starAnimations = new ArrayList<>();

    /**
     * Stores the given type in the arguments bundle under "type".
     */
    public static RankingFragment newInstance(int type) {
        RankingFragment fragmentFirst = new RankingFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);

        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the view inflated earlier if the fragment returns from the back stack, so view
        // state such as the rank texts is kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ranking_ui, container, false);
        }

        // 뷰 페이저 어댑터 생성
        pagerAdapter = new RankingPagerAdapter(getChildFragmentManager());
        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both page fragments alive, so both stay
        // reachable for refresh.
        viewPager.setOffscreenPageLimit(2);    //미리 로딩할 페이지 갯수
        viewPager.setAdapter(pagerAdapter);

        localRankingText = (TextView)rootView.findViewById(R.id.tv_my_local_ranking_count);
        globalRankingText = (TextView)rootView.findViewById(R.id.tv_my_global_ranking_count);

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.slidingtab);
        mSlidingTabLayout.setViewPager(viewPager);


        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initStarAnimations();

        loadMyCountryRanking();
        loadMyGlobalRanking();
    }


    /**
     * Reads ranking/accrue/<setting country>/<auth uid> once; a missing or empty node shows
     * "1000+", otherwise the "rank" value is formatted into ranking_format_number2, e.g. rank 42
     * gives that format applied to "42".
     */
    public void loadMyCountryRanking(){
        // Kept in a field so the latest country from settings is used on every reload.
        country = PlupPreferences.getSettingCountry(getActivity());

        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("accrue").child(country).child(CommonUtils.getAuthUid(getActivity()));
        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try{
                    // The node is expected to be a map; a non-map value throws a
                    // ClassCastException here and leaves the text unchanged.
                    HashMap<String, Object> item = (HashMap<String, Object>) dataSnapshot.getValue();

                    if(item==null || item.isEmpty()){
                        localRankingText.setText("1000+");
                    }else{
                        localRank = ((Long)item.get("rank")).longValue();
                        localRankingText.setText(String.format(getString(R.string.ranking_format_number2), String.valueOf(localRank)));
                    }

                }catch(Exception e){

                }
            }

            // A cancelled read leaves the text as it was.
            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    /**
     * Same one-shot read as the country rank, but under the fixed "GLOBAL" node in place of a
     * country code.
     */
    public void loadMyGlobalRanking(){
        Firebase firebase = new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("ranking").child("accrue").child("GLOBAL").child(CommonUtils.getAuthUid(getActivity()));
        firebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // As in the country path, any cast or format error is swallowed by the catch.
                try{
                    HashMap<String, Object> item = (HashMap<String, Object>) dataSnapshot.getValue();

                    if(item==null || item.isEmpty()){
                        globalRankingText.setText("1000+");
                    }else{
                        globalRank = ((Long)item.get("rank")).longValue();
                        globalRankingText.setText(String.format(getString(R.string.ranking_format_number2), String.valueOf(globalRank)));
                    }
                }catch(Exception e){

                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is cleared before cancelling because cancel() fires onAnimationEnd; with the
        // set already gone from starAnimations, the listener does not restart it.
        List<AnimatorSet> sets = new ArrayList<>(starAnimations);
        starAnimations.clear();
        for (AnimatorSet set : sets) {
            set.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Seven star images blink with staggered delays of 0, 300, 600 or 1000 ms, so they are out of
     * step with each other.
     */
    private void initStarAnimations() {
        ImageView iv_star_cover1 = (ImageView) rootView.findViewById(R.id.iv_star_cover1);
        ImageView iv_star_cover2 = (ImageView) rootView.findViewById(R.id.iv_star_cover2);
        ImageView iv_star_cover3 = (ImageView) rootView.findViewById(R.id.iv_star_cover3);
        ImageView iv_star_cover4 = (ImageView) rootView.findViewById(R.id.iv_star_cover4);
        ImageView iv_star_cover5 = (ImageView) rootView.findViewById(R.id.iv_star_cover5);
        ImageView iv_star_cover6 = (ImageView) rootView.findViewById(R.id.iv_star_cover6);
        ImageView iv_star_cover7 = (ImageView) rootView.findViewById(R.id.iv_star_cover7);

        startBlinkAnimation(0, iv_star_cover1);
        startBlinkAnimation(1000, iv_star_cover2);
        startBlinkAnimation(300, iv_star_cover3);
        startBlinkAnimation(300, iv_star_cover4);
        startBlinkAnimation(600, iv_star_cover5);
        startBlinkAnimation(1000, iv_star_cover6);
        startBlinkAnimation(600, iv_star_cover7);

    }

    /**
     * One cycle fades alpha from 1 to 0.1 over 2000 ms, then back to 1 over 2000 ms; with a 1000
     * ms offset, a star repeats about every 5000 ms.
     */
    private void startBlinkAnimation(long startOffset, ImageView imageView) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(imageView, "alpha",  1f, .1f);
        fadeOut.setDuration(2000);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imageView, "alpha", .1f, 1f);
        fadeIn.setDuration(2000);

        final AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.setStartDelay(startOffset);
        // Runs fadeIn after fadeOut, so the image dims first and then brightens.
        mAnimationSet.play(fadeIn).after(fadeOut);
        // Restarting the whole set on end makes the blink loop forever, and each restart waits the
        // start delay again. It is cancelled in onDestroyView and started again with the view.
        mAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (starAnimations.contains(mAnimationSet)) {
                    mAnimationSet.start();
                }
            }
        });
        // Registered before start() so the end listener finds the set and keeps looping.
        starAnimations.add(mAnimationSet);
        mAnimationSet.start();
    }

    /**
     * Does nothing until onCreateView has created the adapter. The global rank is not re-read
     * here, only the national rank and the page fragments' country lists.
     */
    public void refreshRankingList(){
        if(pagerAdapter!=null){
            loadMyCountryRanking();
            pagerAdapter.refreshCountryListFragment();
        }
    }

    class RankingPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps pager position to its current page fragment; filled in instantiateItem and emptied
         * in destroyItem.
         */
        private final SparseArray<Fragment> fragmentsByPosition = new SparseArray<>();

        public RankingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitleIds[position]);
        }

        // Keeps track of the fragment created for each position
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already held by the child FragmentManager if
            // there is one, and calls getItem only when none exists. This records whichever
            // instance is actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentsByPosition.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass detaches the fragment, so the refresh methods stop
            // reaching it.
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            // Both positions use the same page class and differ only by the position passed in;
            // other positions return null, which getCount of 2 never requests.
            switch (position) {
                case 0:

                    f = RankingFragment3.newInstance(position);
                    break;
                case 1:
                    f = RankingFragment3.newInstance(position);
                    break;

                default:
                    break;
            }

            return f;
        }

        /**
         * Calls refreshCountryList on every recorded page fragment, using the loop index as the
         * lookup key.
         */
        public void refreshCountryListFragment() {
            for(int i=0;i<fragmentsByPosition.size();i++){
                RankingFragment3 fragment = (RankingFragment3) fragmentsByPosition.get(i);
                fragment.refreshCountryList();
            }
        }

        /**
         * Same walk as refreshCountryListFragment, but asks each page to refresh its list adapter.
         */
        public void refreshListFragment() {
            for(int i=0;i<fragmentsByPosition.size();i++){
                RankingFragment3 fragment = (RankingFragment3) fragmentsByPosition.get(i);
                fragment.refreshListAdapter();
            }
        }
    }


}
