/*
 * Describes a category with a key, sort order, name and on/off image URLs, and parcels them after
 * BaseData's own data. Setting an image URL through its setter also starts loading that image into
 * CategoryImageLoader under the category key. The constructor and readFromParcel assign the fields
 * without loading anything.
 */
package tv.pandora.plup.data;

import android.os.Parcel;
import android.text.TextUtils;

public class CategoryInfo extends BaseData {
    private String key;
    private long sort;
    private String name;
    private String onImage;
    private String offImage;

    public CategoryInfo() {
    }

    public CategoryInfo(String key, long sort, String name, String onImage, String offImage) {
        this.key = key;
        this.sort = sort;
        this.name = name;
        this.onImage = onImage;
        this.offImage = offImage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data goes first, and the read order below mirrors this write order.
        super.writeToParcel(dest, flags);

        dest.writeString(this.key);
        dest.writeLong(this.sort);
        dest.writeString(this.name);
        dest.writeString(this.onImage);
        dest.writeString(this.offImage);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        this.key = in.readString();
        this.sort = in.readLong();
        this.name = in.readString();
        this.onImage = in.readString();
        this.offImage = in.readString();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOnImage() {
        return onImage;
    }

    /**
     * Loads only when the URL is non-empty and differs from the current one, so setting the same
     * URL again does not reload it. key must be set first, since the drawable is stored under
     * getKey().
     */
    public void setOnImage(String onImage) {
        if (!TextUtils.isEmpty(onImage) && !onImage.equals(this.onImage)) {
            CategoryImageLoader.getInstance().loadOnImage(this.getKey(), onImage);
        }
        this.onImage = onImage;
    }

    public String getOffImage() {
        return offImage;
    }

    /**
     * Same rule as setOnImage, filling the off image that getLoadedDrawable needs before it
     * returns anything.
     */
    public void setOffImage(String offImage) {
        if (!TextUtils.isEmpty(offImage) && !offImage.equals(this.offImage)) {
            CategoryImageLoader.getInstance().loadOffImage(this.getKey(), offImage);
        }
        this.offImage = offImage;
    }
}
