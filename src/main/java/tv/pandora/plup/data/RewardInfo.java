/*
 * Carries six reward values (phone number, point, rewarded, invite uid, display name and image
 * path) as a parcelable record built on BaseData. It is filled either all at once by the
 * six-argument constructor or field by field through the setters.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

public class RewardInfo extends BaseData {
    private String phoneNumber;
    private long point;
    private long rewarded;
    private String inviteUid;
    private String displayName;
    private String imgPath;

    public RewardInfo() {
    }

    public RewardInfo(String phoneNumber, long point, long rewarded, String inviteUid, String displayName, String imgPath) {
        this.phoneNumber = phoneNumber;
        this.point = point;
        this.rewarded = rewarded;
        this.inviteUid = inviteUid;
        this.displayName = displayName;
        this.imgPath = imgPath;
    }

    /**
     * Writes BaseData's fields first, then the six fields in a fixed order that readFromParcel
     * must mirror. Reordering one method alone would shift every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(phoneNumber);
        dest.writeLong(point);
        dest.writeLong(rewarded);
        dest.writeString(inviteUid);
        dest.writeString(displayName);
        dest.writeString(imgPath);
    }

    /**
     * Reads in the same sequence. point and rewarded are longs and the rest are strings, so a swap
     * would misalign the whole stream rather than just one value.
     */
    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        phoneNumber = src.readString();
        point = src.readLong();
        rewarded = src.readLong();
        inviteUid = src.readString();
        displayName = src.readString();
        imgPath = src.readString();
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getPoint() {
        return point;
    }

    public void setPoint(long point) {
        this.point = point;
    }

    public long getRewarded() {
        return rewarded;
    }

    public void setRewarded(long rewarded) {
        this.rewarded = rewarded;
    }

    public String getInviteUid() {
        return inviteUid;
    }

    public void setInviteUid(String inviteUid) {
        this.inviteUid = inviteUid;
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
