/*
 * Holds one entry's display data (uid, name, title, url, image and capture data, location,
 * counters, paths) plus per-user collections for blocking, reports, private access and
 * chatting-off, and moves it through an Android Parcel in one fixed field order after the
 * superclass. Helper methods derive values from the fields: a short sample string and a Bitmap
 * from the Base64 text in captureData, a formatted start time, and a test that compares
 * currentFlag with the server clock from CommonUtils and requires connection to read "YES".
 * Members marked JsonIgnore stay out of Jackson binding.
 */
package tv.pandora.plup.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import tv.pandora.plup.common.CommonUtils;

public class LiveInfo extends BaseData {
    @JsonIgnore
    private String key;
    private String uid;
    private String displayName;
    private String title;
    private String signLink;
    private String url;
    private long currentFlag;
    private String imgPath;
    private String password;
    private int viewCount;
    private long startTime;
    /**
     * lat and lng default to -1.0, and userType and sortType to 10000, when nothing sets them.
     */
    private double lat = -1.0;
    private double lng = -1.0;
    private int userType = 10000;
    private int sortType = 10000;
    private String captureData;
    private String capturePath;
    /**
     * These collections are created eagerly so the add methods and readFromParcel can fill them in
     * place; replacing one with null through its setter makes those calls throw
     * NullPointerException.
     */
    private HashMap<String, BlockInfo> blockUser = new HashMap<String, BlockInfo>();
    private ArrayList<String> reportUser = new ArrayList<>();
    private long uploadTime;
    private HashMap<String, String> background_animation = new HashMap<>();
    private String connection;

    private int isPrivate = 0;
    private HashMap<String, PrivateUserInfo> privateUser = new HashMap<>();

    /**
     * Marked JsonIgnore like key and the counters below, yet all of them are still written to and
     * read from the Parcel.
     */
    @JsonIgnore
    private long endTime;
    private String chatPath;
    private String vodPath;
    @JsonIgnore
    private double duration;
    private int videoWidth;
    private int videoHeight;
    @JsonIgnore
    private long uvCount;
    @JsonIgnore
    private long likeCount;
    @JsonIgnore
    private long reportCount;
    @JsonIgnore
    private long vodUvCount;
    /**
     * View-only flags: excluded from Jackson and neither written to nor read from the Parcel, so a
     * freshly parceled copy holds false for both.
     */
    @JsonIgnore
    public boolean isEmptyView;
    @JsonIgnore
    public boolean itemType;

    private String os = "";
    private int rotation;
    private int chattingOff;
    private HashMap<String, String> chattingOffUser = new HashMap<>();
    private String category = "";

    public LiveInfo(){
    }

    @JsonIgnore
    public LiveInfo(String displayname, String title, String url, long currentFlag){
        this.displayName = displayname;
        this.title = title;
        this.url = url;
        this.currentFlag = currentFlag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is a contract with readFromParcel: each write needs a read of the same
        // kind at the same position, or every later field is misread.
        super.writeToParcel(dest, flags);

        dest.writeString(key);
        dest.writeString(uid);
        dest.writeString(displayName);
        dest.writeString(title);
        dest.writeString(signLink);
        dest.writeString(url);
        dest.writeLong(currentFlag);
        dest.writeLong(startTime);
        dest.writeInt(viewCount);
        dest.writeString(imgPath);
        dest.writeString(password);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(connection);
        dest.writeInt(userType);
        dest.writeInt(sortType);
        dest.writeString(captureData);
        dest.writeString(capturePath);
        dest.writeMap(blockUser);
        dest.writeStringList(reportUser);
        dest.writeLong(uploadTime);
        dest.writeInt(isPrivate);
        dest.writeMap(privateUser);
        dest.writeLong(endTime);
        dest.writeString(chatPath);
        dest.writeString(vodPath);
        dest.writeDouble(duration);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeLong(uvCount);
        dest.writeLong(likeCount);
        dest.writeLong(reportCount);
        dest.writeLong(vodUvCount);
        dest.writeMap(background_animation);
        dest.writeString(os);
        dest.writeInt(rotation);
        dest.writeInt(chattingOff);
        dest.writeMap(chattingOffUser);
        dest.writeString(category);
    }

    @Override
    public void readFromParcel(Parcel src) {
        // Reads back in writeToParcel's order, starting with the superclass.
        super.readFromParcel(src);

        key = src.readString();
        uid = src.readString();
        displayName = src.readString();
        title = src.readString();
        signLink = src.readString();
        url = src.readString();
        currentFlag = src.readLong();
        startTime = src.readLong();
        viewCount = src.readInt();
        imgPath = src.readString();
        password = src.readString();
        lat = src.readDouble();
        lng = src.readDouble();
        connection = src.readString();
        userType = src.readInt();
        sortType = src.readInt();
        captureData = src.readString();
        capturePath = src.readString();
        // readMap adds entries into the existing map instead of replacing it, so the field must be
        // non-null; the loader is used to rebuild the BlockInfo values.
        src.readMap(blockUser, BlockInfo.class.getClassLoader());
        // Fills the existing list with the written strings.
        src.readStringList(reportUser);
        uploadTime = src.readLong();
        isPrivate = src.readInt();
        src.readMap(privateUser, PrivateUserInfo.class.getClassLoader());
        endTime = src.readLong();
        chatPath = src.readString();
        vodPath = src.readString();
        duration = src.readDouble();
        videoWidth = src.readInt();
        videoHeight = src.readInt();
        uvCount = src.readLong();
        likeCount = src.readLong();
        reportCount = src.readLong();
        vodUvCount = src.readLong();
        // The values of this map and chattingOffUser are strings, so the String class loader is
        // enough.
        src.readMap(background_animation, String.class.getClassLoader());
        os = src.readString();
        rotation = src.readInt();
        chattingOff = src.readInt();
        src.readMap(chattingOffUser, String.class.getClassLoader());
        category = src.readString();
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSignLink() {
        return signLink;
    }

    public void setSignLink(String signLink) {
        this.signLink = signLink;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCurrentFlag() {
        return currentFlag;
    }

    public void setCurrentFlag(long currentFlag) {
        this.currentFlag = currentFlag;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setViewCount(long viewCount) {
        // The narrowing cast keeps the low 32 bits: 4294967301 (2^32 + 5) becomes 5. setUserType,
        // setSortType, setVideoHeight and setVideoWidth narrow their long arguments the same way.
        this.viewCount = (int)viewCount;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getCaptureData() {
        return captureData;
    }

    public String getCapturePath() {
        return capturePath;
    }

    public void setCapturePath(String capturePath) {
        this.capturePath = capturePath;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setUserType(long userType) {
        this.userType = (int)userType;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public void setSortType(long sortType) {
        this.sortType = (int)sortType;
    }

    @JsonIgnore
    public String getCaptureDataHash() {
        String result = "";

        // Samples two 5-character pieces, at one third and at two thirds of captureData. Example:
        // length 30 takes indices 10 to 14 and 20 to 24, a 10-character result; text shorter than
        // 10 comes back whole. For lengths 10 and 12 the second piece runs past the end (for 12 it
        // spans 8 to 13), and the catch returns the whole text; a null captureData also lands
        // there and yields null. Every length from 15 up fits.
        try{
            if(captureData.length() < 10){
                result = captureData;
            }else{
                result += captureData.substring((captureData.length() / 3), (captureData.length() / 3) + 5);
                result += captureData.substring(((captureData.length() / 3) * 2), ((captureData.length() / 3) * 2) + 5);
            }
        }catch(Exception e){
            result = captureData;
        }

        return result;
    }

    public void setCaptureData(String captureData) {
        this.captureData = captureData;
    }

    @JsonIgnore
    public Bitmap getCaptureDataBitmap() {
        Bitmap result = null;
        // A null captureData gives null; text that is not valid Base64 throws
        // IllegalArgumentException, and decoded bytes that are not an image make BitmapFactory
        // return null.
        if(captureData != null){
            byte[] imageAsBytes = Base64.decode(captureData.getBytes(), Base64.DEFAULT);
            result = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        }
        return result;
    }

    @JsonIgnore
    public String getStartTimeString(){
        String time = "";

        // kk is hour of day 1 to 24, so midnight prints as 24; the default time zone and locale
        // apply, and an unset startTime of 0 formats as the epoch in that zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        try {
            // Any formatting error is swallowed and the empty string is returned.
            time = df.format((long) getStartTime());
        }catch (Exception e){
        }

        return time;
    }

    @JsonIgnore
    public boolean checkCurrentFlagTimeStamp(Context context){

        // A currentFlag of -1 returns false at once.
        if(currentFlag != -1){
            CommonUtils.getServerTimestamp();

            // All three must hold: the server timestamp is less than 20000 ms past currentFlag,
            // connection is "YES", and the signed-in uid differs from this entry's uid. Example:
            // server 100000 and flag 85000 give 15000, which passes; a flag ahead of the server
            // clock gives a negative difference, which also passes.
            if(CommonUtils.getServerTimestamp() - currentFlag < 20000L && checkConnection() && !CommonUtils.getAuthUid(context).equals(getUid()))
                return true;
        }
        return false;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    @JsonIgnore
    public boolean checkConnection(){
        // Exact, case-sensitive match: "yes", empty or null all return false.
        return !TextUtils.isEmpty(connection) && connection.equals("YES");
    }

    public HashMap<String, BlockInfo> getBlockUser() {
        return blockUser;
    }

    public void setBlockUser(HashMap<String, BlockInfo> blockUser) {
        this.blockUser = blockUser;
    }

    public void addBlockUser(BlockInfo info) {
        // Keyed by the block info's uid, so a second entry for the same uid replaces the first.
        this.blockUser.put(info.getUid(), info);
    }

    public ArrayList<String> getReportUser() {
        return reportUser;
    }

    public void setReportUser(ArrayList<String> reportuser) {
        this.reportUser = reportuser;
    }
    public void addReportUser(String uid) {
        // A list, so the same uid can be added more than once.
        this.reportUser.add(uid);
    }

    public String getChatPath() {
        return chatPath;
    }

    public void setChatPath(String chatPath) {
        this.chatPath = chatPath;
    }

    @JsonIgnore
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getVodPath() {
        return vodPath;
    }

    public void setVodPath(String vodPath) {
        this.vodPath = vodPath;
    }

    @JsonIgnore
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(long videoHeight) {
        this.videoHeight = (int)videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(long videoWidth) {
        this.videoWidth = (int)videoWidth;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public HashMap<String, PrivateUserInfo> getPrivateUser() {
        return privateUser;
    }

    public void setPrivateUser(HashMap<String, PrivateUserInfo> privateUser) {
        this.privateUser = privateUser;
    }

    @JsonIgnore
    public void addPrivateUser(String uid, PrivateUserInfo data) {
        // Replaces any existing entry for this uid.
        this.privateUser.put(uid, data);
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public HashMap<String, String> getBackground_animation() {
        return background_animation;
    }

    public void setBackground_animation(HashMap<String, String> background_animation) {
        this.background_animation = background_animation;
    }

    @JsonIgnore
    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    @JsonIgnore
    public long getReportCount() {
        return reportCount;
    }

    public void setReportCount(long reportCount) {
        this.reportCount = reportCount;
    }

    @JsonIgnore
    public long getUvCount() {
        return uvCount;
    }

    public void setUvCount(long uvCount) {
        this.uvCount = uvCount;
    }

    @JsonIgnore
    public long getVodUvCount() {
        return vodUvCount;
    }

    public void setVodUvCount(long vodUvCount) {
        this.vodUvCount = vodUvCount;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getChattingOff() {
        return chattingOff;
    }

    public void setChattingOff(int chattingOff) {
        this.chattingOff = chattingOff;
    }

    public HashMap<String, String> getChattingOffUser() {
        return chattingOffUser;
    }

    public void setChattingOffUser(HashMap<String, String> chattingOffUser) {
        this.chattingOffUser = chattingOffUser;
    }

    @JsonIgnore
    public void addChattingOffUser(String uid, String type) {
        // One type per uid; a later call for the same uid overwrites the earlier one.
        this.chattingOffUser.put(uid, type);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
