/*
 * Describes one job: a user uid, a slash-separated target path in child, a task payload map and
 * two millisecond times. The constructor stamps timeStamp and serverTime with the same device
 * clock value and keeps the given child only when it splits into at least three pieces; otherwise
 * the "/xxxx/" default stays, and type stays "" until set.
 */
package tv.pandora.plup.data;

import android.util.Log;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Calendar;
import java.util.HashMap;

public class JobList extends BaseData {
    private String type = "";
    private String uid;
    private String child = "/xxxx/";
    private long timeStamp;
    private long serverTime;

    private HashMap<String, Object> taskdata = new HashMap<String, Object>();

    @JsonIgnore
    public JobList(String uid, String child, HashMap<String, Object> taskdata){
        this.uid = uid;
        this.timeStamp = Calendar.getInstance().getTimeInMillis();
        this.serverTime = timeStamp;
        // The caller's map is stored by reference, not copied.
        this.taskdata = taskdata;

        // Example: "/a/b" splits into "", "a", "b" and is kept; "a/b" gives two pieces and "/a/"
        // also gives two because split drops trailing empty strings, so both fall back to the
        // default. A null child throws NullPointerException here.
        String[] d = child.split("/");

        if(d != null && d.length >= 3){
            this.child = child;
        }

        Log.e("mun", child);
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public HashMap<String, Object> getTaskdata() {
        return taskdata;
    }

    public void setTaskdata(HashMap<String, Object> taskdata) {
        this.taskdata = taskdata;
    }

}
