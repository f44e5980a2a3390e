/*
 * Holds one message entry (text, author, uid, image path, type, timestamp, an attached LiveInfo
 * and counters) and moves it between three forms. getHashMap and setHashMap convert it to and from
 * a string-keyed map, writeToParcel and readFromParcel carry it through an Android Parcel after
 * the BaseData fields, and setAllData copies another instance into this one. Fields marked
 * @JsonIgnore are skipped by the shaded Jackson binding, yet key and the two counts still travel
 * through the map and the parcel.
 */
package tv.pandora.plup.data;

import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

import tv.pandora.plup.common.CommonUtils;

public class ProfileChatInfo extends BaseData {
    private String message = "";
    private String author = "";
    /**
     * Stored as int even when it arrives as a long; setType(long) narrows it.
     */
    private int type;
    private String uid = "";
    private String imgPath = "";
    private long timeStamp;
    @JsonIgnore
    private String nicknameColor;
    @JsonIgnore
    private String key = "";
    private LiveInfo vodInfo;
    private String vodUid;
    private String vodKey;
    private int isFeed = 0;
    private long permission;
    @JsonIgnore
    private long comment_count = 0;
    @JsonIgnore
    private long star_count = 0;

    public ProfileChatInfo() {

    }

    /**
     * Stamps timeStamp from CommonUtils.getServerTimestamp(); the no-argument constructor leaves
     * it at 0 and the string fields at "".
     */
    public ProfileChatInfo(String message, String author, String uid) {
        this.message = message;
        this.author = author;
        this.uid = uid;
        this.timeStamp = CommonUtils.getServerTimestamp();
    }

    /**
     * Builds a fresh map with exactly nine keys. vodInfo, vodUid, vodKey, isFeed, permission and
     * nicknameColor are not included, so a trip through setHashMap leaves those fields at whatever
     * the target already holds. timeStamp and both counts are boxed as Long, and type as Integer.
     */
    @JsonIgnore
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("key", getKey());
        result.put("uid", getUid());
        result.put("author", getAuthor());
        result.put("imgPath", getImgPath());
        result.put("message", getMessage());
        result.put("timeStamp", getTimeStamp());
        result.put("type", getType());
        result.put("comment_count", getComment_count());
        result.put("star_count", getStar_count());
        return result;
    }

    /**
     * Reads only keys whose values are non-null, so absent keys leave the current field untouched,
     * and a null map returns at once. Strings are formed by appending "", so a value such as 42L
     * becomes "42". The long casts unbox a Long and throw ClassCastException for an Integer, so
     * timeStamp and the counts must arrive as Long.
     */
    @JsonIgnore
    public void setHashMap(HashMap<String, Object> result) {
        if (result == null)
            return;
        if (result.get("key") != null)
            setKey(result.get("key") + "");
        if (result.get("uid") != null)
            setUid(result.get("uid") + "");
        if (result.get("author") != null)
            setAuthor(result.get("author") + "");
        if (result.get("imgPath") != null)
            setImgPath(result.get("imgPath") + "");
        if (result.get("message") != null)
            setMessage(result.get("message") + "");
        if (result.get("timeStamp") != null)
            setTimeStamp((long) result.get("timeStamp"));
        // type accepts either boxing. A Long 5L goes through setType(long). An Integer 3 fails the
        // long cast, is caught, and is then set through the Integer cast. Any other type leaves
        // type unchanged.
        if (result.get("type") != null)
            try {
                setType((long) result.get("type"));
            } catch (Exception ee) {
                try {
                    setType((Integer) result.get("type"));
                } catch (Exception e) {
                }
            }
        if (result.get("comment_count") != null)
            setComment_count((long) result.get("comment_count"));
        if (result.get("star_count") != null)
            setStar_count((long) result.get("star_count"));
    }

    /**
     * Copies each field of p except permission. p must be non-null. vodInfo is assigned by
     * reference, so both instances share one LiveInfo afterwards.
     */
    @JsonIgnore
    public void setAllData(ProfileChatInfo p) {
        setMessage(p.getMessage());
        setAuthor(p.getAuthor());
        setImgPath(p.getImgPath());
        setType(p.getType());
        setUid(p.getUid());
        setTimeStamp(p.getTimeStamp());
        setNicknameColor(p.getNicknameColor());
        setKey(p.getKey());
        setVodInfo(p.getVodInfo());
        setVodKey(p.getVodKey());
        setVodUid(p.getVodUid());
        setIsFeed(p.getIsFeed());
        setComment_count(p.getComment_count());
        setStar_count(p.getStar_count());
    }

    /**
     * The parcel layout is positional: this write order must match readFromParcel field for field,
     * and both run after BaseData's own fields. vodInfo and nicknameColor are not written, so they
     * come back null after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
        dest.writeString(author);
        dest.writeInt(type);
        dest.writeString(imgPath);
        dest.writeString(uid);
        dest.writeLong(timeStamp);
        dest.writeString(vodKey);
        dest.writeString(vodUid);
        dest.writeInt(isFeed);
        dest.writeString(key);
        dest.writeLong(permission);
        dest.writeLong(comment_count);
        dest.writeLong(star_count);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        message = src.readString();
        author = src.readString();
        type = src.readInt();
        imgPath = src.readString();
        uid = src.readString();
        timeStamp = src.readLong();
        vodKey = src.readString();
        vodUid = src.readString();
        isFeed = src.readInt();
        key = src.readString();
        permission = src.readLong();
        comment_count = src.readLong();
        star_count = src.readLong();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    /**
     * Narrows with a plain int cast that keeps the low 32 bits: 5L stays 5, but 4294967297L
     * becomes 1.
     */
    public void setType(long type) {
        this.type = (int)type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @JsonIgnore
    public String getNicknameColor() {
        return nicknameColor;
    }

    @JsonIgnore
    public void setNicknameColor(String nicknameColor) {
        this.nicknameColor = nicknameColor;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

    public LiveInfo getVodInfo() {
        return vodInfo;
    }

    public void setVodInfo(LiveInfo vodInfo) {
        this.vodInfo = vodInfo;
    }

    public String getVodKey() {
        return vodKey;
    }

    public void setVodKey(String vodKey) {
        this.vodKey = vodKey;
    }

    public String getVodUid() {
        return vodUid;
    }

    public void setVodUid(String vodUid) {
        this.vodUid = vodUid;
    }

    public int getIsFeed() {
        return isFeed;
    }

    public void setIsFeed(int isFeed) {
        this.isFeed = isFeed;
    }

    public long getPermission() {
        return permission;
    }

    public void setPermission(long permission) {
        this.permission = permission;
    }

    @JsonIgnore
    public long getComment_count() {
        return comment_count;
    }

    @JsonIgnore
    public void setComment_count(long comment_count) {
        this.comment_count = comment_count;
    }

    @JsonIgnore
    public long getStar_count() {
        return star_count;
    }

    @JsonIgnore
    public void setStar_count(long star_count) {
        this.star_count = star_count;
    }
}
