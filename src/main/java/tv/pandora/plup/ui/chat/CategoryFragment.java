/*
 * Builds a two-column category grid with an event carousel as its parallax header, and slides a
 * broadcast-start bar at the bottom in step with the grid's scrolling. onCreateView wires the
 * views and listeners, then reads the category list once from Firebase for the saved country. Only
 * when that read returns a non-empty list does it build the adapter, hand the categories to a
 * LiveListFragment2 parent and call loadEvents to fill the carousel. Category and event taps are
 * routed to that parent when it is one, and they are also reported through
 * PlupApplication.generateEvent. The scroll listener keeps scrollState, savedScrollOffset and
 * headerHeight across callbacks to decide how far the bar is pushed off screen.
 */
package tv.pandora.plup.ui.chat;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import tv.pandora.plup.PlupApplication;
import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.common.CommonUtils;
import tv.pandora.plup.common.DataSnapshotParser;
import tv.pandora.plup.common.ErrorLogger;
import tv.pandora.plup.common.ViewUtils;
import tv.pandora.plup.data.CategoryInfo;
import tv.pandora.plup.data.EventInfo;
import tv.pandora.plup.data.ViewerInfo;
import tv.pandora.plup.ui.EventWebViewPopupActivity;
import tv.pandora.plup.ui.adapter.CategoryGridAdapter;
import tv.pandora.plup.ui.adapter.GridSpacingDecoration;

public class CategoryFragment extends Fragment {

    private RecyclerView categoryList;
    private CategoryGridAdapter categoryAdapter;
    /**
     * Negative of the accumulated scroll distance; it stays 0 until headerHeight has been
     * measured.
     */
    private int scrollOffset;
    private TranslateAnimation translateAnimation;

    private LinearLayout startLayout;
    private String[] startTitles;
    private TextView startText;
    /**
     * Index into startTitles of the title now shown; it wraps back to 0 after the last title.
     */
    private int titleIndex;
    /**
     * Set while the bar is even partly moved off, so the title advances once each time the bar
     * fully reappears rather than on every scroll event at rest.
     */
    private boolean titleArmed;

    private View headerView;
    private ViewPager eventPager;
    private View rootView;

    private ArrayList<EventInfo> events = new ArrayList<>();
    private ArrayList<CategoryInfo> categories = new ArrayList<>();
    private String screenName;
    private Animation starFadeIn;
    private Animation starFadeOut;

    /**
     * Scroll phase for the bar: 0 while it follows the scroll directly from the top, 1 while it is
     * fully hidden during downward scroll, 2 while it slides back in during upward scroll.
     */
    private int scrollState = 0;
    /**
     * In phase 1 this is the deepest scroll position reached; in phase 2 it is the position at
     * which the bar would be fully hidden again.
     */
    private int savedScrollOffset = 0;
    /**
     * Height of layout_start_bottom in pixels, -1 until a layout pass of the grid has measured it.
     */
    private int headerHeight = -1;
    /**
     * Bound to the looper of the thread that creates the fragment; used to delay the star
     * animation.
     */
    private Handler handler = new Handler();

    /**
     * Stores type in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static CategoryFragment newInstance(int type) {
        CategoryFragment fragmentFirst = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragmentFirst.setArguments(args);

        return fragmentFirst;
    }

    /**
     * Same as the one-argument factory, and also stores the viewer list under "list".
     */
    public static CategoryFragment newInstance(int type, ArrayList<ViewerInfo> list) {
        CategoryFragment fragmentFirst = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putParcelableArrayList("list", list);
        fragmentFirst.setArguments(args);

        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and reused when the framework asks for the view again, so
        // repeated calls keep the same view tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.category_ui, container, false);
        }

        categoryList = (RecyclerView) rootView.findViewById(R.id.list_category);
        categoryList.setHasFixedSize(true);
        // Inflated with no parent so it can later be handed to the adapter as its parallax header.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_header, null);
        eventPager = (ViewPager) headerView.findViewById(R.id.pager_event);

        startLayout = (LinearLayout) rootView.findViewById(R.id.layout_start);
        startText = (TextView) rootView.findViewById(R.id.tv_broadcast_start);
        startTitles = getResources().getStringArray(R.array.broadcast_start_title_array);
        RelativeLayout layout_start_bottom = (RelativeLayout) rootView.findViewById(R.id.layout_start_bottom);
        layout_start_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Only a LiveListFragment2 parent can start a broadcast; with any other parent the tap
            // does nothing.
            if (getParentFragment() instanceof LiveListFragment2) {
                ((LiveListFragment2) getParentFragment()).startBroadCast();
                ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:broadcast", screenName);
            }
            }
        });

        ViewUtils.set(layout_start_bottom, null);

        screenName = "categoryListView";

        // Runs on every layout pass of the grid, so headerHeight follows the bar if its height
        // changes.
        categoryList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout layout_start_bottom = (RelativeLayout) rootView.findViewById(R.id.layout_start_bottom);
                headerHeight = layout_start_bottom.getHeight();
            }
        });

        categoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrollY;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state stops the adapter's refresh animation.
                categoryAdapter.setRefreshAnimation(false);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Sums the deltas into a total scroll distance, clamped at 0 so overscroll at the
                // top cannot make it negative.
                scrollY += dy;
                if (scrollY < 0) scrollY = 0;

                scrollOffset = 0;
                int rawY = 0;
                int translationY = 0;

                // Until the bar height is known, rawY stays 0 and the phase logic has nothing to
                // move.
                if (headerHeight != -1) {
                    scrollOffset = -scrollY;
                }

                rawY = -scrollOffset;

                Log.e("morgan.recyclerscroll", "rawY = " + rawY);

                // Slides the start bar out while scrolling down and back in while scrolling up
                switch (scrollState) {
                    case 0:
                        translationY = rawY;

                        if (rawY > headerHeight) {
                            scrollState = 1;
                            savedScrollOffset = rawY;
                        }

                        break;
                    case 1:
                        translationY = rawY;

                        if (rawY < savedScrollOffset) {
                            scrollState = 2;
                        } else {
                            savedScrollOffset = rawY;
                        }

                        break;
                    case 2:
                        // Example with headerHeight 100: after scrolling down to rawY 300 the
                        // saved offset is 300, and scrolling back up to 250 gives 250 - 300 + 100
                        // = 50, so the bar is halfway back.
                        translationY = rawY - savedScrollOffset + headerHeight;

                        // Scrolling further up to rawY 180 would give -20; it is clamped to 0 and
                        // the saved offset becomes 280, so scrolling down again starts hiding the
                        // bar from 0, e.g. rawY 230 gives 50.
                        if (translationY < 0) {
                            translationY = 0;
                            savedScrollOffset = rawY + headerHeight;
                        }

                        // Reaching the very top returns to phase 0, where the bar follows rawY
                        // directly.
                        if (rawY == 0) {
                            translationY = 0;
                            scrollState = 0;
                        }

                        // Scrolled down far enough to hide the bar fully again, so it goes back to
                        // tracking the deepest offset.
                        if (translationY > headerHeight) {
                            scrollState = 1;
                            savedScrollOffset = rawY;
                        }

                        break;
                }

                // Keeps the offset within 0 to headerHeight, so the bar never rises above its
                // resting place or moves further than its own height.
                if (translationY < 0) translationY = 0;
                if (translationY > headerHeight) translationY = headerHeight;

                // On API 11 and below a zero-length TranslateAnimation with fill-after holds the
                // bar at the offset; the title rotation in the other branch runs only on later
                // versions.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                    translateAnimation = new TranslateAnimation(0
                        , 0
                        , translationY
                        , translationY
                    );
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(0);
                    startLayout.startAnimation(translateAnimation);
                } else {
                    startLayout.setTranslationY(translationY);

                    // The title advances only when the bar is fully back in view after having been
                    // moved.
                    if (translationY == 0 && titleArmed) {
                        titleIndex++;
                        if (titleIndex >= startTitles.length) {
                            titleIndex = 0;
                        }

                        try {
                            startText.setText(startTitles[titleIndex]);
                        } catch (Exception e) {
                        }

                        // The stars start fading 300 ms after the title changes.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startStarAnimation();
                            }
                        }, 300);

                        titleArmed = false;
                    } else if (translationY != 0) {
                        titleArmed = true;
                    }
                }
            }
        });

        // Both Firebase reads in this class use the country saved in preferences as a child key.
        String countryCode = PlupConfig.PlupPreferences.getSettingCountry(getActivity());
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("category").child(countryCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
            categories = DataSnapshotParser.parseCategoryInfos(dataSnapshot);
            // With no categories the grid keeps no adapter and no events are loaded.
            if (categories == null || categories.isEmpty()) return;

            // Sorted by ascending sort value.
            Collections.sort(categories, categoryComparator);

            // The adapter gets its own copy of the list, so later reassignment of categories does
            // not change what it holds.
            categoryAdapter = new CategoryGridAdapter(getActivity(), new ArrayList<>(categories));

            categoryAdapter.setParallaxHeader(headerView, categoryList);
            categoryAdapter.setOnItemClickListener(new CategoryGridAdapter.CategoryGridItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (getParentFragment() instanceof LiveListFragment2) {
                        categoryAdapter.setRefreshAnimation(false);
                        LiveListFragment2 parentFragment = (LiveListFragment2) getParentFragment();
                        // The clicked position is looked up directly in categories to find the key
                        // passed to the parent.
                        String key = categories.get(position).getKey();
                        setSelectedCatetgoryKey(key);
                        parentFragment.setCurrentCategory(key);
                        // After the parent switches category, it is told to close this category
                        // view.
                        parentFragment.dismissCategoryFragment();
                        ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:category:" + key, screenName);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            });
            // Two columns with 5 dp of spacing, converted to pixels for the current display.
            categoryList.addItemDecoration(new GridSpacingDecoration(2, CommonUtils.getDpToPix(getContext(), 5.0), false, 1));
            categoryList.setAdapter(categoryAdapter);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    // Position 0 spans both columns; every other position takes one column.
                    return position == 0 ? 2 : 1;
                }
            });
            categoryList.setLayoutManager(gridLayoutManager);

            // The parent gets the sorted list and is asked to show this fragment only once data
            // has arrived.
            if (getParentFragment() instanceof LiveListFragment2) {
                LiveListFragment2 parentFragment = (LiveListFragment2) getParentFragment();
                parentFragment.setCategoryItems(categories, true);
                parentFragment.showCategoryFragment();
            }

            // Events load only after a non-empty category read, so an empty or cancelled category
            // read leaves the carousel unloaded.
            CategoryFragment.this.loadEvents(countryCode); }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });

        return rootView;
    }

    /**
     * Does nothing until the category read has created the adapter.
     */
    public void refreshList() {
        if (categoryAdapter != null) {
            categoryAdapter.refreshList();
        }
    }

    /**
     * Reads event/android/<country> once; the header is hidden when nothing remains after
     * filtering or when the read is cancelled with an error.
     */
    private void loadEvents(String countryCode) {
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("event").child("android").child(countryCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
            events = DataSnapshotParser.parseEventInfos(dataSnapshot);
            // Filtering runs before the empty check; filterAndSortEvents itself tolerates a null
            // list from the parser.
            filterAndSortEvents();

            if (events == null || events.isEmpty()) {
                headerView.setVisibility(View.GONE);
                return;
            }

            if (eventPager != null) {
                // The adapter reads the events field on each call, so the list just assigned above
                // is what the pager shows.
                eventPager.setAdapter(eventPagerAdapter);
                eventPagerAdapter.notifyDataSetChanged();
            }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            if (firebaseError != null) {
                headerView.setVisibility(View.GONE);
            }
            }
        });
    }

    /**
     * Each page view is its own key: instantiateItem returns the view it adds, and
     * isViewFromObject compares by identity.
     */
    private PagerAdapter eventPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Created lazily when the first page is built.
        public LayoutInflater mInflater;

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (mInflater == null) mInflater = LayoutInflater.from(getContext());

            View v = mInflater.inflate(R.layout.event_pager_item, null);

            final EventInfo item = events.get(position);
            String imgPath = item.getImage();
            String title = item.getTitle();

            SimpleDraweeView imageEvent = (SimpleDraweeView) v.findViewById(R.id.iv_event);
            // The placeholder shows first and stays if the path is empty or building the image
            // request throws.
            imageEvent.setImageResource(R.drawable.img_list_channel_d);
            if (!TextUtils.isEmpty(imgPath)) {
                try {
                    Uri uri = Uri.parse(imgPath);
                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                            .build();

                    ControllerListener<ImageInfo> draweeControllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onSubmit(String id, Object callerContext) {
                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            // Animated images start playing as soon as their final image is set.
                            if (animatable != null) {
                                try {
                                    animatable.start();
                                } catch (Exception e) {
                                }
                            }
                        }

                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        }

                        @Override
                        public void onIntermediateImageFailed(String id, Throwable throwable) {

                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {

                        }

                        @Override
                        public void onRelease(String id) {

                        }
                    };

                    DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                            .setControllerListener(draweeControllerListener)
                            .setImageRequest(imageRequest)
                            .build();

                    imageEvent.setController(draweeController);
                } catch (Exception e) {
                }
            }
            TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
            if (!TextUtils.isEmpty(title)) {
                tv_title.setText(title);
            }

            // Every tap is reported with the event key, even when the type matches none of the
            // cases below.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "browser" must match exactly, while the other types ignore case.
                    if (item.getType().equals("browser")) {
                        Intent intent = new Intent(getActivity(), EventWebViewPopupActivity.class);
                        intent.putExtra("url", item.getUrl());
                        intent.putExtra("title", item.getTitle());
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().startActivity(intent);
                    } else if (item.getType().equalsIgnoreCase("live")) {
                        // "live" and "vod" pass the broadcast id to the parent, and only when it
                        // is a LiveListFragment2.
                        if (getParentFragment() instanceof LiveListFragment2) {
                            ((LiveListFragment2) getParentFragment()).startLiveByUid(item.getBroadcastId());
                        }
                    } else if (item.getType().equalsIgnoreCase("vod")) {
                        if (getParentFragment() instanceof LiveListFragment2) {
                            ((LiveListFragment2) getParentFragment()).startVod(item.getBroadcastId());
                        }
                    } else if (item.getType().equalsIgnoreCase("link") && !TextUtils.isEmpty(item.getUrl())) {
                        // "link" opens the URL with whatever app handles ACTION_VIEW, and only
                        // when the URL is non-empty.
                        Uri uri = Uri.parse(item.getUrl());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(it);
                    }

                    ((PlupApplication) getActivity().getApplication()).generateEvent("event", "click:event:" + item.getKey(), screenName);
                }
            });

            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    };

    /**
     * Orders categories by ascending sort value.
     */
    private Comparator<CategoryInfo> categoryComparator = new Comparator<CategoryInfo>() {
        @Override
        public int compare(CategoryInfo item1, CategoryInfo item2) {
            return item1.getSort() < item2.getSort() ? -1 : 1;
        }
    };

    /**
     * Orders events by ascending sort value.
     */
    private Comparator<EventInfo> eventComparator = new Comparator<EventInfo>() {
        @Override
        public int compare(EventInfo item1, EventInfo item2) {
            return item1.getSort() < item2.getSort() ? -1 : 1;
        }
    };

    // Drops hidden events and events outside their yyyyMMdd start/end range, then sorts
    private void filterAndSortEvents() {
        if(events != null) {
            // Iterates a copy so items can be removed from events without disturbing the loop.
            ArrayList<EventInfo> copyEventInfos = new ArrayList<>(events);
            for(EventInfo eventInfo : copyEventInfos) {
                if(!eventInfo.visible()) {
                    events.remove(eventInfo);
                    continue;
                }

                try {
                    // Today is formatted as eight yyyyMMdd digits and parsed to a long, so
                    // comparing numbers follows calendar order when start and end times use the
                    // same form.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                    String currentDate = df.format(new Date(System.currentTimeMillis()));
                    long currentTime = Long.parseLong(currentDate);

                    // Both bounds are inclusive: an event whose end or start equals today is kept.
                    if(eventInfo.getEndTime() < currentTime) {
                        events.remove(eventInfo);
                    }

                    if(eventInfo.getStartTime() > currentTime) {
                        events.remove(eventInfo);
                    }
                } catch (Exception e) {
                    // A failure while checking dates is logged and the event is kept.
                    ErrorLogger.INSTANCE.error(CategoryFragment.class.getSimpleName(), e);
                }
            }
            // Remaining events are sorted by ascending sort value, which sets the page order.
            Collections.sort(events, eventComparator);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restarts the fade on both stars, cancelling any run still in progress so rapid title changes
     * do not stack animations.
     */
    private void startStarAnimation() {
        final ImageView iv_broadcast_start_star1 = (ImageView) rootView.findViewById(R.id.iv_broadcast_start_star1);
        final ImageView iv_broadcast_start_star2 = (ImageView) rootView.findViewById(R.id.iv_broadcast_start_star2);

        if (starFadeIn != null) {
            starFadeIn.cancel();
        }
        if (starFadeOut != null) {
            starFadeOut.cancel();
        }
        // An 800 ms fade from transparent to opaque, shared by both stars.
        starFadeIn = new AlphaAnimation(0.0f, 1.0f);
        starFadeIn.setDuration(800);
        starFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // When this fade-out ends, both stars are given the fade-in again and it is restarted.
        starFadeOut = new AlphaAnimation(1.0f, 0.0f);
        starFadeOut.setDuration(800);
        starFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iv_broadcast_start_star1.setAnimation(starFadeIn);
                iv_broadcast_start_star2.setAnimation(starFadeIn);
                starFadeIn.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        iv_broadcast_start_star1.setAnimation(starFadeIn);
        iv_broadcast_start_star2.setAnimation(starFadeIn);

        // Invalidating makes both views redraw so the newly set animation runs.
        iv_broadcast_start_star1.invalidate();
        iv_broadcast_start_star2.invalidate();

        starFadeIn.start();
    }

    /**
     * Redraws the grid; needs categoryAdapter, which exists once categories have loaded.
     */
    public void setSelectedCatetgoryKey(String key) {
        categoryAdapter.notifyDataSetChanged();
    }
}
