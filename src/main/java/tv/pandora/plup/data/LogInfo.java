/*
 * Carries one log-list entry: a user's id, display name, image path and description, two
 * timestamps, a new-data counter, a view type and a list of ProfileChatInfo entries. writeToParcel
 * and readFromParcel move the scalar fields through an Android Parcel after the BaseData part, in
 * one fixed order, so the two methods must change together.
 */
package tv.pandora.plup.data;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

/**
 * The lint suppression silences Android's warning that a Parcelable class declares no CREATOR
 * field.
 */
@SuppressLint("ParcelCreator")
public class LogInfo extends BaseData {
   private String uid;
   private String displayName;
   private String imgPath;
   private String desc;
   /**
    * Both timestamps start at -1 and keep it until a setter or a parcel read replaces them.
    */
   private long serverTime = -1;
   private long dbTime = -1;
   private int newData = 0;
   private int viewType = 1;
   /**
    * The list starts empty, not null, and is neither written to nor read from the parcel, so a
    * parcelled copy keeps whatever list the receiving instance already holds.
    */
   private ArrayList<ProfileChatInfo> logList = new ArrayList<ProfileChatInfo>();
   
   public LogInfo(){}
   /**
    * Sets only the view type; every other field keeps its default.
    */
   public LogInfo(int viewType){
		this.viewType = viewType;
	}
   @JsonIgnore
   public LogInfo(String uid,String displayName,String imgPath) {
    	this.uid = uid;
    	this.displayName = displayName;
    	this.imgPath = imgPath;
	}
  
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	dest.writeString(uid);  
    	dest.writeString(displayName);
   	 	dest.writeString(imgPath);
   	 	dest.writeString(desc);
    	dest.writeLong(serverTime);
    	dest.writeLong(dbTime);
    	dest.writeInt(newData);
    	dest.writeInt(viewType);
    }
    @Override
    public void readFromParcel(Parcel src) {
    	super.readFromParcel(src);  
        uid = src.readString();  
        displayName = src.readString();  
        imgPath =src.readString();
        desc =src.readString();
        serverTime = src.readLong();
        dbTime = src.readLong();
        newData = src.readInt();
        viewType = src.readInt();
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
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public ArrayList<ProfileChatInfo> getLogList() {
		return logList;
	}
	public void setLogList(ArrayList<ProfileChatInfo> logList) {
		this.logList = logList;
	}
	public long getServerTime() {
		return serverTime;
	}
	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
	public long getDbTime() {
		return dbTime;
	}
	public void setDbTime(long dbTime) {
		this.dbTime = dbTime;
	}
	public int getNewData() {
		return newData;
	}
	public void setNewData(int newData) {
		this.newData = newData;
	}
	public int getViewType() {
		return viewType;
	}
	

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
