/*
 * Writes, after BaseData's class name, uid, displayName and imgPath as three strings, and
 * readFromParcel reads them back in that same order, so adding a field means changing both methods
 * in step. equals and hashCode let two blockUser maps be compared.
 */
package tv.pandora.plup.data;

import android.os.Parcel;
import android.text.TextUtils;

/**
 * A user blocked from a broadcast, kept in LiveInfo's blockUser map under the same uid. equals
 * compares all fields, so two blockUser maps compare equal only when nothing changed.
 */
public class BlockInfo extends BaseData {
    private String uid;
    private String displayName;
    private String imgPath;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(uid);
        dest.writeString(displayName);
        dest.writeString(imgPath);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        uid = src.readString();
        displayName = src.readString();
        imgPath = src.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlockInfo))
            return false;
        BlockInfo b = (BlockInfo) o;
        // TextUtils.equals counts two nulls as equal, so unset fields match each other.
        return TextUtils.equals(uid, b.uid) && TextUtils.equals(displayName, b.displayName)
                && TextUtils.equals(imgPath, b.imgPath);
    }

    @Override
    public int hashCode() {
        // Only uid is hashed: equal records always share a uid, so the contract holds, while
        // records differing only in name or image fall into the same bucket.
        return uid == null ? 0 : uid.hashCode();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
