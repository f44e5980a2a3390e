/*
 * Holds one record made of a live key, an image, reporting and live user ids, two timestamps, a
 * processing flag, a description and a viewer map. It converts the record to and from a HashMap
 * keyed by field names and an Android Parcel written after BaseData's own part. key is ignored by
 * Jackson but carried by both forms. key starts as "" and viewerList as an empty HashMap, while
 * the other string fields start null.
 */
package tv.pandora.plup.data;

import android.annotation.SuppressLint;
import android.os.Parcel;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;

@SuppressLint("ParcelCreator")
public class AdminSingoLiveInfo extends BaseData {
    //liveSingo에 대한 정보

    @JsonIgnore
    public HashMap<String, Object> getHashMap() {
        // viewerList goes in as the same map object the field holds, so changes made through the
        // returned map show in this record.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("key", getKey());
        hashMap.put("liveKey", getLiveKey());
        hashMap.put("img", getImg());
        hashMap.put("timeStamp", getTimeStamp());
        hashMap.put("report_uid", getReport_uid());
        hashMap.put("live_uid", getLive_uid());
        hashMap.put("startTime", getStartTime());
        hashMap.put("viewerList", getViewerList());
        hashMap.put("processing", getProcessing());
        hashMap.put("desc", getDesc());
        return hashMap;
    }
    /**
     * Absent entries keep their current values. Strings come from ""+value, numbers must be Long,
     * and viewerList must be a HashMap, or the cast throws ClassCastException.
     */
    @JsonIgnore
    public void setHashMap(HashMap<String, Object> hashMap) {
        if (hashMap == null)
            return;
        if (hashMap.get("key") != null)
            setKey("" + hashMap.get("key"));
        if (hashMap.get("liveKey") != null)
            setLiveKey("" + hashMap.get("liveKey"));
        if (hashMap.get("img") != null)
            setImg("" + hashMap.get("img"));
        if (hashMap.get("timeStamp") != null)
            setTimeStamp((long) hashMap.get("timeStamp"));
        if (hashMap.get("report_uid") != null)
            setReport_uid("" + hashMap.get("report_uid"));
        if (hashMap.get("live_uid") != null)
            setLive_uid("" + hashMap.get("live_uid"));
        if (hashMap.get("startTime") != null)
            setStartTime((long) hashMap.get("startTime"));
        // The cast is unchecked, so the types of the inner keys and values are not verified here.
        if (hashMap.get("viewerList") != null)
            setViewerList((HashMap<String , Object>)hashMap.get("viewerList"));
        if (hashMap.get("processing") != null)
            setProcessing((long) hashMap.get("processing"));
        if (hashMap.get("desc") != null)
            setDesc("" + hashMap.get("desc"));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data goes first, matching the parent-first read in readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeString(key);
        dest.writeString(liveKey);
        dest.writeString(img);
        dest.writeLong(timeStamp);
        dest.writeString(report_uid);
        dest.writeString(live_uid);
        dest.writeLong(startTime);
        // writeMap stores the viewer map's entries, so each value must be a type that Parcel can
        // write.
        dest.writeMap(viewerList);
        dest.writeLong(processing);
        dest.writeString(desc);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        key = in.readString();
        liveKey = in.readString();
        img = in.readString();
        timeStamp = in.readLong();
        report_uid = in.readString();
        live_uid = in.readString();
        startTime = in.readLong();
        // readMap adds entries into the existing viewerList rather than replacing it, which fills
        // the empty map of a fresh instance. The given class loader recreates the values.
        in.readMap(viewerList, AdminSingoLiveInfo.class.getClassLoader());
        processing = in.readLong();
        desc = in.readString();
    }
    /**
     * Identifier of the record, skipped by Jackson but kept in the map and in the parcel.
     */
    @JsonIgnore
    private String key = "";
    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }
    @JsonIgnore
    public String getKey() {
        return key;
    }

    public String getLiveKey() {
        return liveKey;
    }

    public void setLiveKey(String liveKey) {
        this.liveKey = liveKey;
    }

    private String liveKey;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    private String img;

    public String getReport_uid() {
        return report_uid;
    }

    public void setReport_uid(String report_uid) {
        this.report_uid = report_uid;
    }

    private String report_uid;

    public String getLive_uid() {
        return live_uid;
    }

    public void setLive_uid(String live_uid) {
        this.live_uid = live_uid;
    }

    private String live_uid;

    public HashMap<String, Object> getViewerList() {
        return viewerList;
    }

    public void setViewerList(HashMap<String, Object> viewerList) {
        this.viewerList = viewerList;
    }

    /**
     * Starts non-null so that getHashMap, writeToParcel and readFromParcel have a map to use.
     */
    private HashMap<String, Object> viewerList = new HashMap<>();

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    private long timeStamp;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private long startTime;

    public long getProcessing() {
        return processing;
    }

    public void setProcessing(long processing) {
        this.processing = processing;
    }

    private long processing = 0;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    private String desc;
}
