package tv.pandora.plup.data;

/**
 * A banner of the event pager, read from "event/<key>". startTime and endTime are yyyyMMdd
 * numbers. type says what a tap does: "browser" and "link" open url, "live" and "vod" open the
 * broadcast whose id url holds. viewType 1 marks the slot of a native ad instead of an event.
 */
public class EventInfo {
    private String key;
    private String title;
    private String desc;
    private String type;
    private String image;
    private String url;
    private long sort;
    /**
     * 0 until read, which is below any yyyyMMdd value.
     */
    private long startTime;
    /**
     * No end date unless one is read.
     */
    private long endTime = Long.MAX_VALUE;
    /**
     * Shown unless the stored value is 0.
     */
    private long visible = 1;
    /**
     * No setter, so events read from the server keep 0; only the int constructor sets it.
     */
    private int viewType;

    public EventInfo() {
    }

    public EventInfo(int viewType) {
        // For placeholder rows such as the native-ad slot. The other fields keep their defaults,
        // so visible() is true and endTime has no limit.
        this.viewType = viewType;
    }

    public boolean visible() {
        return visible != 0;
    }

    public String getBroadcastId() {
        // The same field as getUrl(): for "live" and "vod" events url holds the broadcast id.
        return url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setVisible(long visible) {
        this.visible = visible;
    }

    public int getViewType() {
        return viewType;
    }
}
