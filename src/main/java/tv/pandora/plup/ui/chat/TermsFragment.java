/*
 * newInstance stores the page in the arguments, which survive fragment recreation, and
 * onCreateView reads it back. Every touch of the scroll view feeds
 * TermsActivity.setInterceptTouchEvent, but only when hosted by that activity.
 */
package tv.pandora.plup.ui.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.pandora.plup.R;
import tv.pandora.plup.ui.TermsActivity;

/**
 * One tab of TermsActivity: page 0 shows the first terms text, page 1 the second, in a scrolling
 * view that lets the sheet be swiped away only while scrolled to the top.
 */
public class TermsFragment extends Fragment {

    /**
     * Index 0 is the first terms text, index 1 the second.
     */
    private static final int[] termResIds = {R.string.mypage_term1_desc, R.string.mypage_term2_desc};

    public static TermsFragment newInstance(int page) {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.terms_fragment_ui, container, false);
        // Missing arguments or key give page 0; any value but 1 shows the first text.
        int page = getArguments() == null ? 0 : getArguments().getInt("page", 0);
        ((TextView) rootView.findViewById(R.id.tv_term)).setText(termResIds[page == 1 ? 1 : 0]);

        final ScrollView scrollview = (ScrollView) rootView.findViewById(R.id.scrollview);
        scrollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity() instanceof TermsActivity) {
                    // DOWN always passes true. A MOVE passes true only when scrolled off the top:
                    // a scrollY of 120 gives true, and 0 gives false.
                    boolean scrolling = event.getAction() == MotionEvent.ACTION_DOWN
                            || (event.getAction() == MotionEvent.ACTION_MOVE && scrollview.getScrollY() != 0);
                    // Other actions, such as UP, leave the last value in place.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        ((TermsActivity) getActivity()).setInterceptTouchEvent(scrolling);
                    }
                }
                // Never consumes, so the ScrollView still scrolls itself.
                return false;
            }
        });
        return rootView;
    }
}
