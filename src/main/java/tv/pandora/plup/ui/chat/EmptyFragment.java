/*
 * Shows a fixed layout with no behaviour, inflating it once and returning that same view on later
 * calls.
 */
package tv.pandora.plup.ui.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.pandora.plup.R;

public class EmptyFragment extends Fragment {
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeping the view in a field means a recreated view hierarchy reuses the first inflation.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.empty_fragment, container, false);

        return rootView;
    }
}
