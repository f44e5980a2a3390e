package tv.pandora.plup.mapclustering;

import com.google.android.gms.maps.model.LatLng;

/** Something ClusterManager places on the map. */
public interface ClusterItem {
    /**
     * Read at each cluster(); an item that moves is regrouped only then.
     */
    LatLng getPosition();
}
