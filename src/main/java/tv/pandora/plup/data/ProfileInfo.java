/*
 * Holds a user's public profile fields and carries them through an Android Parcel after whatever
 * BaseData writes; plain getters and setters are the only other way in or out.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

/**
 * A user's public profile as stored under "profile/<uid>" and cached by DBManager. imgData, when
 * set, is shown in place of imgPath.
 */
public class ProfileInfo extends BaseData {
    private String uid;
    private String displayName;
    private String imgPath;
    private String imgData;
    private String desc;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class's data goes first, so readFromParcel must read it first too; the five
        // strings then follow in one fixed order.
        super.writeToParcel(dest, flags);
        dest.writeString(uid);
        dest.writeString(displayName);
        dest.writeString(imgPath);
        dest.writeString(imgData);
        dest.writeString(desc);
    }

    @Override
    public void readFromParcel(Parcel src) {
        // Reads back in the exact order writeToParcel wrote: base data, then uid, displayName,
        // imgPath, imgData, desc. Adding or moving a field means changing both methods together,
        // or every later field lands in the wrong slot.
        super.readFromParcel(src);
        uid = src.readString();
        displayName = src.readString();
        imgPath = src.readString();
        imgData = src.readString();
        desc = src.readString();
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

    public String getImgData() {
        return imgData;
    }

    public void setImgData(String imgData) {
        this.imgData = imgData;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
