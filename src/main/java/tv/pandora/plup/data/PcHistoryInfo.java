/*
 * Holds one history record of a user's id and display name, an item code, OS, receipt, token,
 * point, money and datetime values, and moves them through a Parcel after the BaseData part.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

public class PcHistoryInfo extends BaseData {
	private String uid;
	private String displayName;
	private String itemCode;
	private String os;
	private String receipt;
	private String token;
	/**
	 * The long fields default to 0 and the strings to null, since only a no-argument constructor
	 * exists.
	 */
	private long point;
	private long money;
	private long datetime;
	public PcHistoryInfo() {} 
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Writes the six strings first and then the three longs. readFromParcel must read in
    	// exactly this order, because a Parcel stores values by position, not by name.
    	super.writeToParcel(dest, flags);
    	dest.writeString(uid);  
    	dest.writeString(displayName); 
    	dest.writeString(itemCode);
    	dest.writeString(os);
    	dest.writeString(receipt);
    	dest.writeString(token); 
    	dest.writeLong(point);
    	dest.writeLong(money);
    	dest.writeLong(datetime);
    }
    @Override
    public void readFromParcel(Parcel src) {
    	// Mirrors writeToParcel field for field, so a new field must be added at the same position
    	// in both methods.
    	super.readFromParcel(src);  
        uid = src.readString();  
        displayName = src.readString();  
        itemCode = src.readString();
        os = src.readString();
        receipt = src.readString();
        token = src.readString();
        point = src.readLong();
        money = src.readLong();
        datetime = src.readLong();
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
	public String getItemCode() {
		return itemCode;
	}
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getReceipt() {
		return receipt;
	}
	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public long getPoint() {
		return point;
	}
	public void setPoint(long point) {
		this.point = point;
	}
	public long getMoney() {
		return money;
	}
	public void setMoney(long money) {
		this.money = money;
	}
	public long getDatetime() {
		return datetime;
	}
	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

}
