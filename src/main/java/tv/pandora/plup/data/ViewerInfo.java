/*
 * Holds one viewer's uid, name, image path, star count, like points, time, ranking and chat block
 * state, and carries them through an Android Parcel in a fixed field order after the base class
 * data.
 */
package tv.pandora.plup.data;

import android.os.Parcel;
import android.text.TextUtils;

import com.shaded.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;

public class ViewerInfo extends BaseData {
    private String uid;
    private String name;
    private String imgPath;
    private int starCount;
    private long likePoint;
    private long time;
    private int ranking; //구독자 랭킹
    private int chattingOff; // 채팅 차단 상태, 0 : 정상, 1 : 차단
    
    public ViewerInfo() {}
    /**
     * Sets only the identity fields and starCount, leaving likePoint, time, ranking and
     * chattingOff at 0, while the no-argument constructor leaves all strings null.
     */
    public ViewerInfo(String uid, String name, String imgPath) {
        this.uid = uid;
        this.name = name;
        this.imgPath = imgPath;
        
        this.starCount = 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel must read in exactly this order, base class first, because a Parcel holds
        // no field names; adding or moving a field here needs the same change there.
        super.writeToParcel(dest, flags);
        
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(imgPath);
        dest.writeInt(starCount);
        dest.writeLong(likePoint);
        dest.writeLong(time);
        dest.writeInt(ranking);
        dest.writeInt(chattingOff);
    }
    
    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        
        uid = src.readString();
        name = src.readString();
        imgPath = src.readString();
        starCount = src.readInt();
        likePoint = src.readLong();
        time = src.readLong();
        ranking = src.readInt();
        chattingOff = src.readInt();

    }
    
    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getImgPath() {
        return imgPath;
    }
    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
    public int getStarCount() {
        return starCount;
    }
    public void setStarCount(int starCount) {
        this.starCount = starCount;
    }
    
    public void increaseStarCount()
    {
    	++starCount;
    }
    
    /**
     * The compound assignment narrows the long sum to int, so starCount 5 plus 3 gives 8, but a
     * sum past Integer.MAX_VALUE wraps to a negative number.
     */
    public void increaseStarCount(long plus) {
    	starCount += plus;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    /**
     * time is formatted as epoch milliseconds in the default time zone, and kk counts hours from 1
     * to 24, so midnight shows as 24. A result shaped yyyy.MM.dd kk:mm:ss loses its first two
     * characters and becomes yy.MM.dd kk:mm:ss, and if formatting throws, the empty string is
     * returned.
     */
    public String getTimeString() {
        String result = "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd kk:mm:ss");
        try {
            result = df.format(time);    
        } catch (Exception e) {
            
        }
        // drop the century digits of the year
        if (!TextUtils.isEmpty(result)) {
            result = result.substring(2);
        }
        return result;
    }
    public long getLikePoint() {
        return likePoint;
    }
    public void setLikePoint(long likePoint) {
        this.likePoint = likePoint;
    }
    public int getRanking() {
        return ranking;
    }
    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    /**
     * Only the exact value 1 counts as blocked; any other stored value reads as not blocked.
     */
    @JsonIgnore
    public boolean isChattingOff() {
        return (chattingOff == 1);
    }
    
    public int getChattingOff() {
		return chattingOff;
	}
	public void setChattingOff(int chattingOff) {
		this.chattingOff = chattingOff;
	}
    
}
