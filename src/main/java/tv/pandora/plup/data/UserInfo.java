/*
 * Holds a user's profile, point counters, two SubscriberInfo lists, a list of blocked uids and a
 * string-to-string map, and parcels all of them after BaseData's state. Both constructors start
 * with empty subscriber lists, and the Parcel constructor then calls readFromParcel, which
 * replaces both. The helpers for subscribers and blocked users search their lists by uid.
 * addMysubscribers and addBlock_user skip duplicates, but addSubscribers does not. The long
 * overloads of setType, setSortType and setIsAdmin convert wider values into the int and boolean
 * fields.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class UserInfo extends BaseData {

	private String displayName;
	private String imgPath;
	private String mcnUid;
    /**
     * Starts as "KR" until readFromParcel or setCountry overwrites it.
     */
    private String country = "KR";

	private ArrayList<SubscriberInfo> subscribers;
	private ArrayList<SubscriberInfo> mysubscribers;

    private long regDate;
	private long lastDate;
    private long lastNickTime;
	private long point;
	private long like;
	private long totalpoint;
	private long ppoint;
	private long totalppoint;


    /**
     * Both start at 10000. The long setters narrow with an int cast, so out-of-range values wrap;
     * for example, 4294967297L becomes 1.
     */
    private int type = 10000;
	private int sortType = 10000;

    private boolean isAdmin = false;
    private ArrayList<String> block_user = new ArrayList<>();

    private HashMap<String, String> background_animation = new HashMap<>();


    public UserInfo() {
        subscribers = new ArrayList<>();
        mysubscribers = new ArrayList<>();
    }

	/**
	 * Builds the object from a parcel. The subscriber lists are created before readFromParcel
	 * runs, and block_user and background_animation already exist from their field initializers.
	 */
	@JsonIgnore
	public UserInfo(Parcel in) {
		subscribers = new ArrayList<SubscriberInfo>();
		mysubscribers = new ArrayList<SubscriberInfo>();

		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(displayName);
		dest.writeString(imgPath);
		dest.writeString(mcnUid);
		dest.writeString(country);

		dest.writeLong(regDate);
		dest.writeLong(lastDate);
		dest.writeLong(point);
		dest.writeLong(like);
		
		dest.writeLong(totalpoint);
		dest.writeLong(ppoint);
		dest.writeLong(totalppoint);

        dest.writeLong(lastNickTime);

        dest.writeInt(type);
		dest.writeInt(sortType);

        dest.writeStringList(block_user);

        dest.writeMap(background_animation);

        // Both lists are written as arrays, so any null entry is written as a null element.
        dest.writeParcelableArray(subscribers.toArray(new SubscriberInfo[subscribers.size()]), flags);
		dest.writeParcelableArray(mysubscribers.toArray(new SubscriberInfo[mysubscribers.size()]), flags);

        // isAdmin is written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte((byte) (isAdmin ? 1 : 0));
	}
	
	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);
        displayName = src.readString();
		imgPath = src.readString();
		mcnUid = src.readString();		
        country = src.readString();

		regDate = src.readLong();
		lastDate = src.readLong();
		point = src.readLong();
		like = src.readLong();
		
		totalpoint = src.readLong();
		ppoint = src.readLong();
		totalppoint = src.readLong();

        lastNickTime = src.readLong();

        type = src.readInt();
		sortType = src.readInt();

        // readStringList writes into the list object that already exists, so block_user must be
        // non-null when this runs.
        src.readStringList(block_user);

        // readMap adds the parcelled entries to the existing map without clearing it first, so any
        // entries already there and not in the parcel remain.
        src.readMap(background_animation, String.class.getClassLoader());

        // readParcelableArray returns a Parcelable[], so the elements are copied without an array cast
        subscribers = new ArrayList(Arrays.asList(src.readParcelableArray(SubscriberInfo.class.getClassLoader())));
        // The array is copied into a new ArrayList because Arrays.asList alone gives a fixed-size
        // list, and addSubscribers and addMysubscribers need to grow these lists.
        mysubscribers = new ArrayList(Arrays.asList(src.readParcelableArray(SubscriberInfo.class.getClassLoader())));

        isAdmin = src.readByte() != 0;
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
	 * An entry counts as a duplicate only when its uid is non-null and equals info's uid, so an
	 * info whose uid is null is always appended.
	 */
	@JsonIgnore
	public void addMysubscribers(SubscriberInfo info) {
		boolean isExist = false;

		for(SubscriberInfo s : mysubscribers) {
			if(s != null && s.getUid() != null && s.getUid().equals(info.getUid())) {
				isExist = true;
				break;
			}
		}

		if(!isExist)
			mysubscribers.add(info);
	}

	/**
	 * Removes only the first entry whose uid matches. The loop breaks right after the removal,
	 * because continuing a for-each over a modified ArrayList throws
	 * ConcurrentModificationException. uid must be non-null whenever the list is not empty.
	 */
	@JsonIgnore
	public void removeMysubscribers(String uid) {
		for (SubscriberInfo info : mysubscribers) {
			if (uid.equals(info.getUid())) {
				mysubscribers.remove(info);
				break;
			}
		}
	}

	@JsonIgnore
	public void removeSubscribers(String uid) {
		for (SubscriberInfo info : subscribers) {
			if (uid.equals(info.getUid())) {
				subscribers.remove(info);
				break;
			}
		}
	}

	/**
	 * Stops at the first match. uid must be non-null whenever the list is not empty.
	 */
	@JsonIgnore
	public boolean containMysubscribers(String uid) {
		boolean result = false;
		for (SubscriberInfo info : mysubscribers) {
			if (uid.equals(info.getUid())) {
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
	 * Appends without checking for duplicates, unlike addMysubscribers.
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

    public void setType(long type) {
        this.type = (int) type;
    }

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int type) {
		this.sortType = type;
	}
	
	public void setSortType(long type) {
		this.sortType = (int) type;
	}

    /**
     * Only 1 sets the flag; any other value, such as 2 or -1, clears it.
     */
    @JsonIgnore
    public void setIsAdmin(long isadmin) {
        if(isadmin == 1)
            this.isAdmin = true;
        else
            this.isAdmin = false;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setBlock_user(ArrayList<String> list) {
        this.block_user = list;
    }

    public ArrayList<String> getBlock_user() {
        return this.block_user;
    }

    /**
     * Returns true and appends uid when no entry in the list equals it, and returns false and
     * leaves the list unchanged when it is already there. A null uid never matches, so it is
     * appended.
     */
    @JsonIgnore
    public boolean addBlock_user(String uid) {
		boolean isExist = true;

        for(String s : block_user) {
            if(s != null && s.equals(uid)) {
				isExist = false;
				break;
			}
        }

        if(isExist)
            block_user.add(uid);

        return isExist;
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry.
     */
    @JsonIgnore
    public void removeBlock_user(String uid) {
        block_user.remove(uid);
    }

    /**
     * A null list is treated as containing no uids.
     */
    @JsonIgnore
    public boolean containsBlockUser(String uid) {
        return block_user == null ? false : block_user.contains(uid);
    }


    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public HashMap<String, String> getBackground_animation() {
        return background_animation;
    }

    public void setBackground_animation(HashMap<String, String> background_animation) {
        this.background_animation = background_animation;
    }

    public long getLastNickTime() {
        return lastNickTime;
    }

    public void setLastNickTime(long lastNickTime) {
        this.lastNickTime = lastNickTime;
    }
}
