/*
 * Holds one record of feed, report and room fields as strings and longs. It moves that record
 * between three forms: plain getters and setters, a HashMap keyed by the field names (getHashMap,
 * setHashMap), and an Android Parcel written after BaseData's own part. key is marked @JsonIgnore,
 * so Jackson-based mapping skips it, yet both the map and the parcel carry it. String fields start
 * as "" and counters as 0, so a fresh instance returns those rather than null.
 */
package tv.pandora.plup.data;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

/**
 * Silences the lint warning about a missing CREATOR field.
 */
@SuppressLint("ParcelCreator")
public class AdminSingoInfo extends BaseData {

    /**
     * Map keys match the field names, and setHashMap reads the same keys, so the two round-trip
     * for non-null values.
     */
    @JsonIgnore
    public HashMap<String, Object> getHashMap() {
        HashMap<String, Object> hashMap = new HashMap<>();
        // key goes into the map even though Jackson ignores it.
        hashMap.put("key", getKey());
        hashMap.put("feed_key", getFeed_key());
        hashMap.put("feed_image", getFeed_image());
        hashMap.put("feed_message", getFeed_message());
        hashMap.put("feed_timeStamp", getFeed_timeStamp());
        hashMap.put("feed_uid", getFeed_uid());
        hashMap.put("feed_video", getFeed_video());
        hashMap.put("report_message", getReport_message());
        hashMap.put("report_timeStamp", getReport_timeStamp());
        hashMap.put("report_uid", getReport_uid());
        hashMap.put("room_key", getRoom_key());
        hashMap.put("room_uid", getRoom_uid());
        hashMap.put("processing", getProcessing());
        hashMap.put("feed_comment_count", getFeed_comment_count());
        hashMap.put("feed_star_count", getFeed_star_count());
        return hashMap;
    }

    /**
     * Absent or null entries are skipped and leave the current value in place. String fields take
     * ""+value, so a number 5 becomes "5".
     */
    @JsonIgnore
    public void setHashMap(HashMap<String, Object> hashMap) {
        if (hashMap == null)
            return;
        if (hashMap.get("key") != null)
            setKey("" + hashMap.get("key"));
        if (hashMap.get("feed_key") != null)
            setFeed_key("" + hashMap.get("feed_key"));
        if (hashMap.get("feed_image") != null)
            setFeed_image("" + hashMap.get("feed_image"));
        if (hashMap.get("feed_message") != null)
            setFeed_message("" + hashMap.get("feed_message"));
        // Numeric entries must be boxed Long. The (long) cast first casts to Long, so an Integer
        // or Double here throws ClassCastException.
        if (hashMap.get("feed_timeStamp") != null)
            setFeed_timeStamp((long) hashMap.get("feed_timeStamp"));
        if (hashMap.get("feed_uid") != null)
            setFeed_uid("" + hashMap.get("feed_uid"));
        if (hashMap.get("feed_video") != null)
            setFeed_video("" + hashMap.get("feed_video"));
        if (hashMap.get("report_message") != null)
            setReport_message("" + hashMap.get("report_message"));
        if (hashMap.get("report_timeStamp") != null)
            setReport_timeStamp((long) hashMap.get("report_timeStamp"));
        if (hashMap.get("report_uid") != null)
            setReport_uid("" + hashMap.get("report_uid"));
        if (hashMap.get("room_key") != null)
            setRoom_key("" + hashMap.get("room_key"));
        if (hashMap.get("room_uid") != null)
            setRoom_uid("" + hashMap.get("room_uid"));
        if (hashMap.get("processing") != null)
            setProcessing((long) hashMap.get("processing"));
        if (hashMap.get("feed_comment_count") != null)
            setFeed_comment_count((long) hashMap.get("feed_comment_count"));
        if (hashMap.get("feed_star_count") != null)
            setFeed_star_count((long) hashMap.get("feed_star_count"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data goes first, and readFromParcel reads the parent first in the same way.
        super.writeToParcel(dest, flags);
        // Parcel values are read back by position. This order, with key first and the two
        // timestamps after report_uid, must therefore match readFromParcel exactly, and a new
        // field needs the same place in both.
        dest.writeString(key);
        dest.writeString(feed_key);
        dest.writeString(feed_image);
        dest.writeString(feed_message);
        dest.writeString(feed_uid);
        dest.writeString(feed_video);
        dest.writeString(report_message);
        dest.writeString(report_uid);
        dest.writeLong(feed_timeStamp);
        dest.writeLong(report_timeStamp);
        dest.writeString(room_key);
        dest.writeString(room_uid);
        dest.writeLong(processing);
        dest.writeLong(feed_comment_count);
        dest.writeLong(feed_star_count);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Reads in the sequence writeToParcel used; one mismatch would shift every value after it.
        key = in.readString();
        feed_key = in.readString();
        feed_image = in.readString();
        feed_message = in.readString();
        feed_uid = in.readString();
        feed_video = in.readString();
        report_message = in.readString();
        report_uid = in.readString();
        feed_timeStamp = in.readLong();
        report_timeStamp = in.readLong();
        room_key = in.readString();
        room_uid = in.readString();
        processing = in.readLong();
        feed_comment_count = in.readLong();
        feed_star_count = in.readLong();
    }

    /**
     * Identifier of the record. Jackson ignores it, but the map and the parcel both carry it.
     */
    @JsonIgnore
    private String key = "";

    public String getFeed_key() {
        return feed_key;
    }

    public void setFeed_key(String feed_key) {
        this.feed_key = feed_key;
    }

    private String feed_key = "";
    private String feed_image = "";
    private String feed_message = "";

    public String getFeed_image() {
        return feed_image;
    }

    public void setFeed_image(String feed_image) {
        this.feed_image = feed_image;
    }

    public String getFeed_message() {
        return feed_message;
    }

    public void setFeed_message(String feed_message) {
        this.feed_message = feed_message;
    }

    public long getFeed_timeStamp() {
        return feed_timeStamp;
    }

    public void setFeed_timeStamp(long feed_timeStamp) {
        this.feed_timeStamp = feed_timeStamp;
    }

    /**
     * Stays 0 until set. setHashMap fills it only from a Long entry.
     */
    private long feed_timeStamp;

    public String getFeed_uid() {
        return feed_uid;
    }

    public void setFeed_uid(String feed_uid) {
        this.feed_uid = feed_uid;
    }

    private String feed_uid = "";

    public String getFeed_video() {
        return feed_video;
    }

    public void setFeed_video(String feed_video) {
        this.feed_video = feed_video;
    }

    private String feed_video = "";

    public String getReport_message() {
        return report_message;
    }

    public void setReport_message(String report_message) {
        this.report_message = report_message;
    }

    private String report_message = "";

    public long getReport_timeStamp() {
        return report_timeStamp;
    }

    public void setReport_timeStamp(long report_timeStamp) {
        this.report_timeStamp = report_timeStamp;
    }

    private long report_timeStamp;

    public String getReport_uid() {
        return report_uid;
    }

    public void setReport_uid(String report_uid) {
        this.report_uid = report_uid;
    }

    private String report_uid = "";

    public String getRoom_key() {
        return room_key;
    }

    public void setRoom_key(String room_key) {
        this.room_key = room_key;
    }

    private String room_key = "";

    public String getRoom_uid() {
        return room_uid;
    }

    public void setRoom_uid(String room_uid) {
        this.room_uid = room_uid;
    }

    private String room_uid = "";

    public long getProcessing() {
        return processing;
    }

    public void setProcessing(long processing) {
        this.processing = processing;
    }

    /**
     * Defaults to 0, and setHashMap changes it only when the map has a processing entry.
     */
    private long processing = 0;

    public long getFeed_comment_count() {
        return feed_comment_count;
    }

    public void setFeed_comment_count(long feed_comment_count) {
        this.feed_comment_count = feed_comment_count;
    }

    /**
     * Both counters default to 0 and are parcelled as the last two longs.
     */
    private long feed_comment_count = 0;
    private long feed_star_count = 0;

    public long getFeed_star_count() {
        return feed_star_count;
    }

    public void setFeed_star_count(long feed_star_count) {
        this.feed_star_count = feed_star_count;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }
}
