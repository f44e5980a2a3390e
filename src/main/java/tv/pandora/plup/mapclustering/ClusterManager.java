/*
 * Shows map items as markers, merging nearby ones. cluster() sorts every added item into a
 * latitude/longitude grid whose cell size depends on the zoom, removes the old markers and adds
 * new ones. It records which marker stands for which cluster or item, so the click callbacks can
 * look up what was tapped and pass it to the matching listener. These callbacks run only once the
 * map has this object set as its camera, marker and info-window listener.
 */
package tv.pandora.plup.mapclustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups map items that fall into the same square of a grid whose cells cover about 100 dp at
 * the current zoom, and draws one marker per group (a cluster marker titled with its size) or per
 * lone item. It re-groups when the zoom changes and passes marker and info-window clicks on to
 * the cluster or item listeners.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        /** true when the click was handled. */
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        /** true when the click was handled. */
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private static final int GRID_DP = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<T>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> itemMarkers = new HashMap<Marker, T>();
    /**
     * Zoom of the last grouping; -1 is a zoom the camera never reports, so the first camera change
     * always groups.
     */
    private float clusteredZoom = -1;

    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** Shown after the next cluster(). */
    public void addItem(T item) {
        items.add(item);
    }

    /** Re-groups all items for the current zoom and redraws the markers. */
    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        // Stored before grouping so onCameraChange can tell later whether the zoom moved since.
        clusteredZoom = zoom;
        // A world of 256 dp at zoom 0 doubles at every zoom step.
        double cellDegrees = 360.0 * GRID_DP / (256.0 * Math.pow(2, zoom));

        // Cells keep the order their first item was added, so markers are added in that order too.
        Map<String, Cluster<T>> cells = new LinkedHashMap<String, Cluster<T>>();
        for (T item : items) {
            LatLng p = item.getPosition();
            // floor rather than a plain cast, so -0.05 / cell goes to -1 and not 0, and cells do
            // not double in width around the equator and the prime meridian. Example at zoom 10:
            // longitude 127.0 and latitude 37.5 give 924 and 273, key "924:273".
            String key = (long) Math.floor(p.longitude / cellDegrees) + ":" + (long) Math.floor(p.latitude / cellDegrees);
            Cluster<T> cell = cells.get(key);
            if (cell == null) {
                cell = new Cluster<T>();
                cells.put(key, cell);
            }
            cell.add(item);
        }

        // Old markers must be taken off the map itself; clearing the maps alone would leave them
        // drawn.
        for (Marker m : clusterMarkers.keySet()) {
            m.remove();
        }
        for (Marker m : itemMarkers.keySet()) {
            m.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();

        for (Cluster<T> cell : cells.values()) {
            // A lone item gets a plain marker with no title; cells of two or more get one marker
            // at their mean position, titled with their size.
            if (cell.getSize() == 1) {
                T item = cell.getItems().iterator().next();
                itemMarkers.put(map.addMarker(new MarkerOptions().position(item.getPosition())), item);
            } else {
                Marker m = map.addMarker(new MarkerOptions().position(cell.getPosition()).title(String.valueOf(cell.getSize())));
                clusterMarkers.put(m, cell);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Only a zoom change groups again; panning keeps the current markers, and items added
        // since the last cluster() stay hidden until the zoom changes or cluster() is called.
        if (position.zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cell = clusterMarkers.get(marker);
        if (cell != null) {
            // Returning false, also when no listener is set, lets the map run its default
            // behaviour for the tap.
            return clusterClickListener != null && clusterClickListener.onClusterClick(cell);
        }
        T item = itemMarkers.get(marker);
        // A marker found in neither map gives false as well.
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cell = clusterMarkers.get(marker);
        if (cell != null) {
            if (clusterInfoWindowClickListener != null) {
                clusterInfoWindowClickListener.onClusterInfoWindowClick(cell);
            }
            // Cluster markers are checked first, and this return keeps them from reaching the item
            // lookup.
            return;
        }
        T item = itemMarkers.get(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }
}
