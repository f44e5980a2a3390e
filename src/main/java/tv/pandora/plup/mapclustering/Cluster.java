/*
 * Collects the items ClusterManager put into one grid cell and reports their count and the plain
 * average of their coordinates as the marker position.
 */
package tv.pandora.plup.mapclustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Items drawn as one marker, placed at their mean position. */
public class Cluster<T extends ClusterItem> {
    private final List<T> items = new ArrayList<T>();

    void add(T item) {
        items.add(item);
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }

    public LatLng getPosition() {
        double lat = 0, lng = 0;
        for (T item : items) {
            lat += item.getPosition().latitude;
            lng += item.getPosition().longitude;
        }
        // ClusterManager adds an item to each cluster as soon as it creates it, so the size here
        // is at least one.
        return new LatLng(lat / items.size(), lng / items.size());
    }
}
