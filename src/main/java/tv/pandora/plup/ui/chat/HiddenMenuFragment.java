package tv.pandora.plup.ui.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.pandora.plup.R;

/**
 * The player's swipe-away page: an empty, see-through page that leaves only the video on screen.
 * The player's return arrow brings the controls page back.
 */
public class HiddenMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the page view itself.
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}
