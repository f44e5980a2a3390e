/*
 * Holds one feed entry and moves its fields between four forms: the Java object, a String-keyed
 * HashMap, an org.json JSONObject and an Android Parcel. getHashMap and getJSONObject emit the
 * same key set, in which the two counters appear as "comment_count" and "star_count" rather than
 * their field names. setHashMap and setJSONObject read those same keys back and leave any field
 * whose key is missing untouched. The Parcel pair writes and reads the fields in one shared order
 * after the superclass, and logList is carried by none of these conversions.
 */
package tv.pandora.plup.data;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ParcelCreator")
public class FeedMainInfo extends BaseData {
    public static final int TYPE_notice = 1;
    public static final int TYPE_message = 2;

    private String key = "";
    private String uid = "";
    private String author = "";
    private String imgPath = "";
    private String video = "";
    private String message = "";
    private String room_key = "";
    private String room_uid = "";
    /**
     * The -1 in timeStamp and type remains whenever no map, JSON or parcel supplies a value.
     */
    private long timeStamp = -1;
    private long type = -1;
    private ArrayList<ProfileChatInfo> logList = new ArrayList<ProfileChatInfo>();
    private long feed_comment_count = 0;
    private long feed_star_count = 0;
    /**
     * Excluded from Jackson binding, yet getHashMap, getJSONObject and the Parcel methods still
     * carry it under "permission".
     */
    @JsonIgnore
    private long permission;

    @JsonIgnore
    public HashMap<String, Object> getHashMap(){
        // A new map on each call; every number is boxed as Long, the type setHashMap casts back
        // to, so a map from here round-trips through setHashMap unchanged.
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("key", getKey());
        result.put("uid", getUid());
        result.put("author", getAuthor());
        result.put("imgPath", getImgPath());
        result.put("video", getVideo());
        result.put("message", getMessage());
        result.put("timeStamp", getTimeStamp());
        result.put("type", getType());
        result.put("room_key", getRoom_key());
        result.put("room_uid", getRoom_uid());
        result.put("comment_count", getFeed_comment_count());
        result.put("star_count", getFeed_star_count());
        result.put("permission", getPermission());

        return result;
    }

    @JsonIgnore
    public void setHashMap(HashMap<String, Object> result){
        // A null map changes nothing; for each key, a missing or null value leaves the current
        // field as it is.
        if (result != null) {
            // Concatenating with "" turns any value into its toString text, so a number 42 becomes
            // "42".
            if(result.get("key") != null) this.setKey("" + result.get("key"));
            if(result.get("uid") != null) this.setUid("" + result.get("uid"));
            if(result.get("author") != null) this.setAuthor("" + result.get("author"));
            if(result.get("imgPath") != null) this.setImgPath("" + result.get("imgPath"));
            if(result.get("video") != null) this.setVideo("" + result.get("video"));
            if(result.get("message") != null) this.setMessage("" + result.get("message"));
            // The cast requires a Long: an Integer here throws ClassCastException out of this
            // method, and every field after it in this sequence is then left unset.
            if(result.get("timeStamp") != null) this.setTimeStamp((Long) result.get("timeStamp"));
            if(result.get("type") != null){
                // Only type tolerates both widths: an Integer 2 fails the Long cast, then the
                // Integer cast yields 2, widened to long. Any other value type leaves the field
                // unchanged without an error.
                try{
                    this.setType((Long) result.get("type"));
                }catch (Exception e){
                    try{
                        this.setType((Integer) result.get("type"));
                    }catch (Exception ee){
                    }
                }
            }
            if(result.get("room_key") != null) this.setRoom_key("" + result.get("room_key"));
            if(result.get("room_uid") != null) this.setRoom_uid("" + result.get("room_uid"));
            if(result.get("comment_count") != null) this.setFeed_comment_count((Long) result.get("comment_count"));
            if(result.get("star_count") != null) this.setFeed_star_count((Long) result.get("star_count"));
            if(result.get("permission") != null) this.setPermission((Long) result.get("permission"));
        }
    }

    @JsonIgnore
    public JSONObject getJSONObject(){
        // Same keys as getHashMap; a String field that has been set to null leaves its key out,
        // because put with a null value removes the mapping.
        JSONObject result = new JSONObject();
        try {

            result.put("key", getKey());
            result.put("uid", getUid());
            result.put("author", getAuthor());
            result.put("imgPath", getImgPath());
            result.put("video", getVideo());
            result.put("message", getMessage());
            result.put("timeStamp", getTimeStamp());
            result.put("type", getType());
            result.put("room_key", getRoom_key());
            result.put("room_uid", getRoom_uid());
            result.put("comment_count", getFeed_comment_count());
            result.put("star_count", getFeed_star_count());
            result.put("permission", getPermission());
        }catch (Exception e){
        }
        return result;
    }

    @JsonIgnore
    public void setJSONObject(String JSONObjectString){

        JSONObject result = null;

        // Input that is null or not valid JSON yields no object, and then no field changes.
        try {
            result = new JSONObject(JSONObjectString);
        }catch (Exception e){
            result = null;
        }

        if(result != null){
            // opt returns null only for absent keys, so a JSON null passes each check: string
            // fields then become "null" and getLong throws. All setters share one try, so the
            // first failing key stops the rest while fields set before it keep their new values.
            try {
                if(result.opt("key") != null) this.setKey("" + result.get("key"));
                if(result.opt("uid") != null) this.setUid("" + result.get("uid"));
                if(result.opt("author") != null) this.setAuthor("" + result.get("author"));
                if(result.opt("imgPath") != null) this.setImgPath("" + result.get("imgPath"));
                if(result.opt("video") != null) this.setVideo("" + result.get("video"));
                if(result.opt("message") != null) this.setMessage("" + result.get("message"));
                // getLong also accepts numeric strings and non-integral numbers, so "1500" gives
                // 1500 and 3.7 gives 3.
                if(result.opt("timeStamp") != null) this.setTimeStamp(result.getLong("timeStamp"));
                if(result.opt("type") != null) this.setType(result.getLong("type"));
                if(result.opt("room_key") != null) this.setRoom_key("" + result.get("room_key"));
                if(result.opt("room_uid") != null) this.setRoom_uid("" + result.get("room_uid"));
                if(result.opt("comment_count") != null) this.setFeed_comment_count(result.getLong("comment_count"));
                if(result.opt("star_count") != null) this.setFeed_star_count(result.getLong("star_count"));
                if(result.opt("permission") != null) this.setPermission(result.getLong("permission"));
            }catch (Exception e){
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, then the fields in exactly the order readFromParcel reads
        // them; adding, removing or reordering a field here needs the same change there, or every
        // later value lands in the wrong field.
        super.writeToParcel(dest, flags);
        dest.writeString(key);
        dest.writeString(uid);
        dest.writeString(author);
        dest.writeString(imgPath);
        dest.writeString(video);
        dest.writeString(message);
        dest.writeLong(timeStamp);
        dest.writeLong(type);
        dest.writeString(room_key);
        dest.writeString(room_uid);
        dest.writeLong(feed_comment_count);
        dest.writeLong(feed_star_count);
        dest.writeLong(permission);
    }

    @Override
    public void readFromParcel(Parcel src) {
        // Mirrors writeToParcel step for step, starting with the superclass.
        super.readFromParcel(src);
        key = src.readString();
        uid = src.readString();
        author = src.readString();
        imgPath = src.readString();
        video = src.readString();
        message = src.readString();
        timeStamp = src.readLong();
        type = src.readLong();
        room_key = src.readString();
        room_uid = src.readString();
        feed_comment_count = src.readLong();
        feed_star_count = src.readLong();
        permission = src.readLong();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<ProfileChatInfo> getLogList() {
        return logList;
    }

    public void setLogList(ArrayList<ProfileChatInfo> logList) {
        this.logList = logList;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRoom_key() {
        return room_key;
    }

    public void setRoom_key(String room_key) {
        this.room_key = room_key;
    }

    public String getRoom_uid() {
        return room_uid;
    }

    public void setRoom_uid(String room_uid) {
        this.room_uid = room_uid;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public long getFeed_comment_count() {
        return feed_comment_count;
    }

    public void setFeed_comment_count(long feed_comment_count) {
        this.feed_comment_count = feed_comment_count;
    }

    public long getFeed_star_count() {
        return feed_star_count;
    }

    public void setFeed_star_count(long feed_star_count) {
        this.feed_star_count = feed_star_count;
    }

    @JsonIgnore
    public long getPermission() {
        return permission;
    }

    @JsonIgnore
    public void setPermission(long permission) {
        this.permission = permission;
    }
}
