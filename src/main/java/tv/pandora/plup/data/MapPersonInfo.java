package tv.pandora.plup.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * A person shown as a marker on the map tab: where, who, and the drawable of their photo.
 */
public class MapPersonInfo implements tv.pandora.plup.mapclustering.ClusterItem {
    public final String name;
    /**
     * A drawable resource id, not an image path or URL.
     */
    public final int profilePhoto;
    /**
     * Fixed at construction; ClusterManager groups the person by it at each cluster().
     */
    private final LatLng position;

    public MapPersonInfo(LatLng position, String name, int profilePhoto) {
        this.position = position;
        this.name = name;
        this.profilePhoto = profilePhoto;
    }

    public LatLng getPosition() {
        return position;
    }
}
