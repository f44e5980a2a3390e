/*
 * Holds one phone contact's photo id, numbers, name and invite flag, and moves them through a
 * Parcel after the BaseData fields. writeToParcel and readFromParcel must keep the same field
 * order and types, since a Parcel is read back by position.
 */
package tv.pandora.plup.common;

import android.os.Parcel;

import tv.pandora.plup.data.BaseData;

public class Contact extends BaseData{
	
	long photoid;
	String phonenum;
	String name;
	String orgPhonenum;
	int invited;

	public long getPhotoid() {
		return photoid;
	}

	public void setPhotoid(long photoid) {
		this.photoid = photoid;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrgPhonenum() {
		return orgPhonenum;
	}

	public void setOrgPhonenum(String orgPhonenum) {
		this.orgPhonenum = orgPhonenum;
	}

	public int getInvited() {
		return invited;
	}

	public void setInvited(int invited) {
		this.invited = invited;
	}
	
	/**
	 * Only the value 1 counts as invited; any other value, such as 0 or 2, gives false.
	 */
	public boolean invited(){
		return invited == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(photoid);
		dest.writeString(phonenum);
		dest.writeString(name);
		dest.writeString(orgPhonenum);
		dest.writeInt(invited);
	}

	@Override
	public void readFromParcel(Parcel src) {
		// The superclass fields are read first, matching the order writeToParcel used.
		super.readFromParcel(src);
		photoid = src.readLong();
		phonenum = src.readString();
		name = src.readString();
		orgPhonenum = src.readString();
		invited = src.readInt();
	}
	
	
}
