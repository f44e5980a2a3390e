/*
 * Holds one user's profile, point totals, role flags, subscriber lists and blocked-user ids. Most
 * values are filled from a JSON object passed to setJSON and then read or edited through
 * accessors. setJSON copies only keys that are present and non-null, so an absent key keeps the
 * value set by the constructor or by an earlier call, and it keeps the whole JSON object for
 * getJSON. The subscriber count fields come from counting the keys of nested objects, while the
 * subscriber lists change only through the add, remove and set methods, so nothing keeps counts
 * and lists in step. Methods marked @JsonIgnore are left out of Jackson's property mapping.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class UserInfo2 extends BaseData {
    private long regDate;
    private long lastDate;
    private long point;
    private long like;
    private long totalpoint;
    private long ppoint;
    private long totalppoint;
    /**
     * The last object passed to setJSON, held by reference and handed back unchanged by getJSON.
     */
    private JSONObject mJSONObject;
    private long vodCount;
    
    private int type;
    private int sortType;
    
    private String uid;
    private String mcnUid;
    private String displayName;
    private String imgPath;
    
    /**
     * Set from the key count of the nested "mysubscribers" object in setJSON or by its setter;
     * adding or removing list entries does not change it.
     */
    private long mysubscribersCount;
    private long subscribersCount;
    private ArrayList<SubscriberInfo> mysubscribers;
    private ArrayList<SubscriberInfo> subscribers;
    
    private boolean isAdmin;
    
    private ArrayList<String> block_user;

    
    /**
     * Strings start empty rather than null and lists start empty, so the list helpers can iterate
     * without a null check; setJSON does not read uid, so it changes only through setUid.
     */
    public UserInfo2() {   
        uid = "";
        displayName = "";
        imgPath = "";
        type = 10000;
        sortType = 10000;
        mcnUid = "";
        isAdmin = false;
        mysubscribers = new ArrayList<SubscriberInfo>();
        subscribers = new ArrayList<SubscriberInfo>();
        
        block_user = new ArrayList<String>();
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so such keys leave the
     * field as it was; a value that cannot be converted gives the opt method's fallback of 0 or
     * false instead. Calling this twice with different objects merges them, with later values
     * winning, and j must be non-null.
     */
    public void setJSON(JSONObject j) {
        mJSONObject = j;
        
        if (!j.isNull("regDate"))
            try {
                regDate = j.optLong("regDate");
            } catch (Exception e) {
            }
        
        if (!j.isNull("lastDate"))
            try {
                lastDate = j.optLong("lastDate");
            } catch (Exception e) {
            }
        
        if (!j.isNull("point"))
            try {
                point = j.optLong("point");
            } catch (Exception e) {
            }
        
        
        if (!j.isNull("like"))
            try {
                like = j.optLong("like");
            } catch (Exception e) {
            }
        
        if (!j.isNull("totalpoint"))
            try {
                totalpoint = j.optLong("totalpoint");
            } catch (Exception e) {
            }
        
        if (!j.isNull("ppoint"))
            try {
                ppoint = j.optLong("ppoint");
            } catch (Exception e) {
            }
        
        
        if (!j.isNull("totalppoint"))
            try {
                totalppoint = j.optLong("totalppoint");
            } catch (Exception e) {
            }
        
        if (!j.isNull("type"))
            try {
                type = j.optInt("type");
            } catch (Exception e) {
            }
        
        if (!j.isNull("sortType"))
            try {
                sortType = j.optInt("sortType");
            } catch (Exception e) {
            }
        
        if (!j.isNull("mcnUid"))
            try {
                mcnUid = j.optString("mcnUid");
            } catch (Exception e) {
            }
        
        if (!j.isNull("displayName"))
            try {
                displayName = j.optString("displayName");
            } catch (Exception e) {
            }
        
        if (!j.isNull("imgPath"))
            try {
                imgPath = j.optString("imgPath");
            } catch (Exception e) {
            }
        
        // The second read can only switch the flag on. {"isAdmin": 1} ends true even though
        // optBoolean gave false, and {"isAdmin": true} stays true because optInt on a boolean
        // gives 0, not 1.
        if (!j.isNull("isAdmin")) {
            try {
                isAdmin = j.optBoolean("isAdmin");
            } catch (Exception e) {
            }
            
            // the flag may also arrive as a number, 1 meaning admin
            try {
                int adminsss = j.optInt("isAdmin");
                if (adminsss == 1) {
                    isAdmin = true;
                }
            } catch (Exception e) {
            }
            
            
        }
        
        // Only the number of keys in the nested object is stored, and its values are not turned
        // into SubscriberInfo entries; for {"a":{},"b":{}} the count is 2. If the key is missing
        // or is not an object, getJSONObject throws and the previous count is kept.
        try {
            JSONObject mysubscribers = j.getJSONObject("mysubscribers");
            int count = 0;
            Iterator<String> iter = mysubscribers.keys();
            while (iter.hasNext()) {
                iter.next();
                count++;
            }
            this.mysubscribersCount = count;
        } catch (Exception e) {
            
        }
        
        // Same key count for "subscribers", with the same rules as the block above.
        try{
            JSONObject subscribers = j.getJSONObject("subscribers");
            int count = 0;
            Iterator<String> iter = subscribers.keys();
            while (iter.hasNext()) {
                iter.next();
                count++;
            }
            this.subscribersCount= count;
        } catch (Exception e) {
            
        }
    }
    
    public JSONObject getJSON() {
        return mJSONObject;
    }
    
    /**
     * Only the base class state goes into the parcel; none of this class's own fields are written
     * here or read back in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        
    }
    
    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        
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

    public long getLastDate() {
        return lastDate;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    public long getLike() {
        return like;
    }

    public void setLike(long like) {
        this.like = like;
    }

    public String getMcnUid() {
        return mcnUid;
    }

    public void setMcnUid(String mcnUid) {
        this.mcnUid = mcnUid;
    }

    public ArrayList<SubscriberInfo> getMysubscribers() {
        return mysubscribers;
    }
        
    /**
     * Adds info unless an entry with an equal uid is already there. Null entries and entries with
     * a null uid are skipped in the check, and an info whose uid is null is always added; with
     * entries "u1" and "u2", adding another "u2" does nothing.
     */
    @JsonIgnore
    public void addMysubscribers(SubscriberInfo info) {
        boolean isExist = false;
        for(SubscriberInfo s : mysubscribers){
            if(s == null || s.getUid() == null)
                continue;
            if(s.getUid().equals(info.getUid())){
                isExist = true;
                break;
            }
        }
        if(!isExist){
            mysubscribers.add(info);
        }
    }
    /**
     * Removes only the first entry whose uid matches. The loop stops right after the removal
     * because continuing a for-each over a list just changed can throw
     * ConcurrentModificationException; uid and every entry before the match must be non-null.
     */
    @JsonIgnore
    public void removeMysubscribers(String uid){
        for(SubscriberInfo info : mysubscribers){
            if(uid.equals(info.getUid())){
                mysubscribers.remove(info);
                break;
            }
        }
    }
    /**
     * Same first-match removal as removeMysubscribers, applied to the subscribers list.
     */
    @JsonIgnore
    public void removeSubscribers(String uid){
        for(SubscriberInfo info : subscribers){
            if(uid.equals(info.getUid())){
                subscribers.remove(info);
                break;
            }
        }
    }
    
    /**
     * Linear scan by uid; uid must be non-null because equals is called on it.
     */
    @JsonIgnore
    public boolean containMysubscribers(String uid){
        boolean result = false;
        for(SubscriberInfo info : mysubscribers){
            if(uid.equals(info.getUid())){
                result = true;
                break;
            }
        }
        return result;
    }

    public void setMysubscribers(ArrayList<SubscriberInfo> mysubscribers) {
        this.mysubscribers = mysubscribers;
    }

    public long getPoint() {
        return point;
    }

    public void setPoint(long point) {
        this.point = point;
    }

    public long getPpoint() {
        return ppoint;
    }

    public void setPpoint(long ppoint) {
        this.ppoint = ppoint;
    }

    public long getRegDate() {
        return regDate;
    }

    public void setRegDate(long regDate) {
        this.regDate = regDate;
    }

    public ArrayList<SubscriberInfo> getSubscribers() {
        return subscribers;
    }

    /**
     * Appends without the duplicate check that addMysubscribers makes, so the same uid can appear
     * more than once.
     */
    @JsonIgnore
    public void addSubscribers(SubscriberInfo info) {
        subscribers.add(info);
    }

    public void setSubscribers(ArrayList<SubscriberInfo> subscribers) {
        this.subscribers = subscribers;
    }

    public long getTotalpoint() {
        return totalpoint;
    }

    public void setTotalpoint(long totalpoint) {
        this.totalpoint = totalpoint;
    }

    public long getTotalppoint() {
        return totalppoint;
    }

    public void setTotalppoint(long totalppoint) {
        this.totalppoint = totalppoint;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    /**
     * The cast keeps only the low 32 bits, so 4294967297L becomes 1, while values within int range
     * pass through unchanged.
     */
    public void setType(long type) {
        this.type = (int)type;
    }

    public int getSortType() {
        return sortType;
    }


    public void setSortType(int type) {
        this.sortType = type;
    }
    
    /**
     * Same narrowing as setType(long).
     */
    public void setSortType(long type) {
        this.sortType = (int)type;
    }
    
    /**
     * Only exactly 1 sets the flag; 0, 2 or any other value clears it.
     */
    @JsonIgnore
    public void setIsAdmin(long isadmin) {
        if(isadmin==1){
            isAdmin = true;
        } else {
            isAdmin = false;
        }
    }
    
    
    public boolean isAdmin() {
        return isAdmin;
    }


    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
    
    
    /**
     * Stores the given list itself, which may be null; containsBlockUser is the only block-list
     * method that checks for null.
     */
    public void setBlock_user(ArrayList<String> list) {
        block_user = list;
    }
    
    public ArrayList<String> getBlock_user() {
        return block_user;
    }
    
    /**
     * Adds uid only once, skipping it when an equal string is already stored. A null uid never
     * equals any entry, so each call with null appends another null.
     */
    @JsonIgnore
    public void addBlock_user(String uid) {
        boolean isExist = false;
        for(String s : block_user){
            if(s !=null && s.equals(uid)){
                isExist = true;
                break;
            }
        }
        if(!isExist){
            block_user.add(uid);
        }
    }
    
    /**
     * ArrayList.remove(Object) drops only the first equal element; addBlock_user keeps non-null
     * ids unique, but a list given to setBlock_user can hold repeats.
     */
    @JsonIgnore
    public void removeBlock_user(String uid) {
        block_user.remove(uid);
    }
    
    @JsonIgnore
    public boolean containsBlockUser(String uid) {
    	if(block_user != null){
    		return block_user.contains(uid);
    	}
        return false;
    }


	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}


	public long getVodCount() {
		return vodCount;
	}


	public void setVodCount(long vodCount) {
		this.vodCount = vodCount;
	}
	
	/**
	 * Returns the stored count, which does not follow getMysubscribers().size().
	 */
	public long getMysubscribersCount() {
		return mysubscribersCount;
	}
	

	public void setMysubscribersCount(long mysubscribersCount) {
		this.mysubscribersCount = mysubscribersCount;
	}
	

	public long getSubscribersCount() {
		return subscribersCount;
	}
	

	public void setSubscribersCount(long subscribersCount) {
		this.subscribersCount = subscribersCount;
	}


    
    
    
}
