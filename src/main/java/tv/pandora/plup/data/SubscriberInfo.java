/*
 * Holds one subscriber entry (uid, display name, image path and two long times) and parcels these
 * five fields after BaseData's state, reading them back in the same order they were written.
 * UserInfo's list helpers tell entries apart only by uid.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

public class SubscriberInfo extends BaseData {

	/**
	 * UserInfo's add, remove and contain helpers match entries on this value alone.
	 */
	private String uid;
	private String displayName;
	private String imgPath;

	private long viewingDate; // 시청 날짜
	
	private long lastBroadcastTime; // 최종 방송시간

	/**
	 * Any field added here must be written and read at the same position in both methods, after
	 * the call to super.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(uid);
		dest.writeString(displayName);
		dest.writeString(imgPath);
		dest.writeLong(viewingDate);
		dest.writeLong(lastBroadcastTime);
	}
	
	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);
		uid = src.readString();
		displayName = src.readString();
		imgPath = src.readString();
		viewingDate = src.readLong();
		lastBroadcastTime = src.readLong();
	}
	

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getViewingDate() {
		return viewingDate;
	}

	public void setViewingDate(long viewingDate) {
		this.viewingDate = viewingDate;
	}

	public long getLastBroadcastTime() {
		return lastBroadcastTime;
	}

	public void setLastBroadcastTime(long lastBroadcastTime) {
		this.lastBroadcastTime = lastBroadcastTime;
	}
	

}
