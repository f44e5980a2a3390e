/*
 * Shows a Google map with clustered person markers. initMap centres it on a fixed point and wires
 * the cluster manager to the map's camera, marker and info-window events. It then adds 100
 * randomly placed people plus one named "Walter", clusters them, and moves the camera once to the
 * user's current location. initMap runs from onActivityCreated, after onCreateView has inflated
 * the layout holding the nested map fragment, and onDestroyView removes that map fragment again.
 */
package tv.pandora.plup.ui.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Random;

import tv.pandora.plup.R;
import tv.pandora.plup.data.MapPersonInfo;
import tv.pandora.plup.mapclustering.Cluster;
import tv.pandora.plup.mapclustering.ClusterManager;
import tv.pandora.plup.ui.MainActivity;

public class MapFragment extends Fragment implements
		ClusterManager.OnClusterClickListener<MapPersonInfo>,
		ClusterManager.OnClusterInfoWindowClickListener<MapPersonInfo>,
		ClusterManager.OnClusterItemClickListener<MapPersonInfo>,
		ClusterManager.OnClusterItemInfoWindowClickListener<MapPersonInfo> {

    private View rootView;

	private ClusterManager<MapPersonInfo> clusterManager;

	private com.google.android.gms.maps.GoogleMap map;

	/**
	 * A fixed seed, so the generated positions follow the same sequence on every run.
	 */
	private Random random = new Random(1984);

    /**
     * Set by the first setmMyLocationInit call, so later calls leave the camera where it is.
     */
    private boolean locationInitialized = false;

	/**
	 * Drawables from which each generated person's icon is picked at random.
	 */
	private final int[] markerIcons = new int[] {
				R.drawable.walter,
				R.drawable.gran,
				R.drawable.ruth,
				R.drawable.stefan,
				R.drawable.mechanic,
				R.drawable.yeats,
				R.drawable.john,
				R.drawable.turtle,
				R.drawable.teacher
			};

    public static MapFragment newInstance(int page) {
        MapFragment fragmentFirst = new MapFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If inflation fails, the exception is swallowed and rootView keeps its previous value.
        try {
            rootView = inflater.inflate(R.layout.map_ui, container, false);
        } catch (InflateException e) {
        }

        return rootView;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initMap();
    }

    private void initMap() {
		// Initial centre, replaced at the end by the user's location; zoom 9.5 is used both times.
		String[] coordinates = new String[]{"37.4978970","127.0264600"};
		double lat = Double.parseDouble(coordinates[0]);
		double lng = Double.parseDouble(coordinates[1]);
		LatLng position = new LatLng(lat, lng);

		com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		map = getMapFragment().getMap();

		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 9.5f));

        map.setOnMyLocationChangeListener(null);

		clusterManager = new ClusterManager<MapPersonInfo>(getActivity(), map);

		// The cluster manager takes the map's camera, marker and info-window events, and this
		// fragment registers as its four listeners below.
		map.setOnCameraChangeListener(clusterManager);
		map.setOnMarkerClickListener(clusterManager);
		map.setOnInfoWindowClickListener(clusterManager);


		clusterManager.setOnClusterClickListener(this);
		clusterManager.setOnClusterInfoWindowClickListener(this);
		clusterManager.setOnClusterItemClickListener(this);
		clusterManager.setOnClusterItemInfoWindowClickListener(this);
        addTestPersons(100);
		clusterManager.addItem(new MapPersonInfo(randomLatLng(), "Walter", R.drawable.walter));
		// Groups all the items added above into clusters for display.
		clusterManager.cluster();

        setmMyLocationInit();
	}

    /**
     * Moves the camera to MainActivity.mMyLocation on the first call only; the map must already be
     * set.
     */
    public void setmMyLocationInit() {
        if(locationInitialized) {
            // 초기화는 한번만하자!!!....
        } else {
            locationInitialized = true;

            double lat = MainActivity.mMyLocation.getLatitude();
            double lng = MainActivity.mMyLocation.getLongitude();

            LatLng position = new LatLng(lat, lng);
		    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(position, 9.5f));


        }

    }

	private SupportMapFragment getMapFragment() {
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        return f;
    }

    /**
     * Icons come from an unseeded Random, so they vary between runs while the positions do not.
     */
    private void addTestPersons(final int maxcount) {
		Random r = new Random();
		for (int i = 0; i < maxcount; i++) {
			int resource = markerIcons[r.nextInt(markerIcons.length)];
			clusterManager.addItem(new MapPersonInfo(randomLatLng(), "TestPerson"+i, resource));
		}        
	}
    
	/**
	 * Latitude falls within a 0.3° band and longitude within a 0.4° band; the bounds are passed
	 * high first, which randomBetween accepts.
	 */
	private LatLng randomLatLng() {
		return new LatLng(randomBetween(37.4000702, 37.1000702), randomBetween(127.1124584, 126.7124584));
	}

	/**
	 * Also works with min above max: nextDouble 0.5 with 37.4000702 and 37.1000702 gives
	 * 37.4000702 + 0.5 × -0.3 = 37.2500702.
	 */
	private double randomBetween(double min, double max) {
		return random.nextDouble() * (max - min) + min;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if (rootView != null) {
                // Detaches the kept view from its old parent, removes the nested map fragment and
                // drops the map reference; any failure is ignored.
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {

                    parent.removeView(rootView);
                    Fragment fragment = (this.getFragmentManager().findFragmentById(R.id.map));
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();

                    map = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
	public boolean onClusterClick(Cluster<MapPersonInfo> cluster) {
		// The toast shows the cluster size and the first item's name, e.g. "5 (including Walter)".
		String firstName = cluster.getItems().iterator().next().name;
		Toast.makeText(getActivity(), cluster.getSize() + " (including " + firstName + ")", Toast.LENGTH_SHORT).show();
		return true;
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<MapPersonInfo> cluster) {
		
	}

	@Override
	public boolean onClusterItemClick(MapPersonInfo item) {
		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(MapPersonInfo item) {
		
	}

}
