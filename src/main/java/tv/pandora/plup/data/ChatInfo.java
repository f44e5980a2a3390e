package tv.pandora.plup.data;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import tv.pandora.plup.common.CommonUtils;

/**
 * One line of a broadcast's chat as pushed under "chat/<key>". type is -1 for a join notice, 1 for
 * a star, a star style or item code for paid effects (negative for a charged item), 0 for text.
 */
public class ChatInfo {
    /**
     * Default to "" so a field absent from a mapped record reads as empty, not null.
     */
    private String message = "";
    private String author = "";
    private String uid = "";
    private String imgPath = "";
    private String itemImgPath = "";
    private int type;
    private long timeStamp;
    /**
     * Worked out by the chat view for display only; never written to the server.
     */
    @JsonIgnore
    private String nicknameColor;

    /**
     * The Jackson mapper needs this no-argument constructor to fill the object through its
     * setters.
     */
    public ChatInfo() {
    }

    /**
     * Stamps creation with the server-adjusted clock, not the device clock.
     */
    public ChatInfo(String message, String author, String uid) {
        this.message = message;
        this.author = author;
        this.uid = uid;
        this.timeStamp = CommonUtils.getServerTimestamp();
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

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getItemImgPath() {
        return itemImgPath;
    }

    public void setItemImgPath(String itemImgPath) {
        this.itemImgPath = itemImgPath;
    }

    public int getType() {
        return type;
    }

    /**
     * Narrows to int; values outside the int range wrap.
     */
    public void setType(long type) {
        this.type = (int) type;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Marked on both the getter and the setter so Jackson neither writes this field nor reads it
     * back.
     */
    @JsonIgnore
    public String getNicknameColor() {
        return nicknameColor;
    }

    @JsonIgnore
    public void setNicknameColor(String nicknameColor) {
        this.nicknameColor = nicknameColor;
    }
}
