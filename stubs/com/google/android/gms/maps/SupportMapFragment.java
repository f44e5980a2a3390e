// Stand-in for Play services' SupportMapFragment: a fragment showing a stand-in MapView, whose GoogleMap getMap() returns.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null; the real one can return null.
        return map;
    }
}
