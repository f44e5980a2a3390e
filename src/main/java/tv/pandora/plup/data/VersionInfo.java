/*
 * Plain holder for numeric and string settings, each read and written through its own getter and
 * setter with no checks or derived values. Fields with initializers start at those values and the
 * rest start at Java defaults, 0 or null, until a setter replaces them.
 */
package tv.pandora.plup.data;

import java.util.HashMap;

/**
 * The Class VersionInfo.
 */
public class VersionInfo{

    /** The block_ver. */
    private int block_ver;
    private long bitrate;
    private long bitrate_world;
    private long live_request_redemand_time = 1L;
    private long live_video_width = 640L;
    private long live_video_width_world = 320L;
    private int cur_ver;
    private int filecount;
    private int filecount_screen;
    private int duration;
    private int mj_popup_checked = 1;
    /**
     * Starts as an empty map, so getBackground_animation returns a usable map before any setter
     * call.
     */
    private HashMap<String, String> background_animation = new HashMap<String, String>();
    private long chatstarcount;
    /**
     * Starts null, as does ads_seq, so callers of these getters must handle null until a setter
     * runs.
     */
    private String chatstarcolor;
    private long screen_bitrate = 350000L;
    private long screen_live_video_width = 480L;
    private long screen_live_video_height = 854L;
    private long screen_bitrate_world = 100000L;
    private long screen_live_video_width_world = 240L;
    private long screen_live_video_height_world = 426L;
    private long screen_frame = 60L;
    private String ads_seq;
    private int isRotateView = 0;
    private long lastNickTime = -1702967296L;
    
    private long uploadtype = 0;
    
    private long uploadtype_world = 0;
    
    
    /**
     * Gets the block_ver.
     *
     * @return the block_ver
     */
    public int getBlock_ver() {
        return block_ver;
    }
    
    /**
     * Sets the block_ver.
     *
     * @param block_ver the new block_ver
     */
    public void setBlock_ver(int block_ver) {
        this.block_ver = block_ver;
    }
    
    
    /**
     * cur_ver has no initializer, so it reads 0 until setCur_ver runs.
     */
    public int getCur_ver() {
        return cur_ver;
    }
    public void setCur_ver(int cur_ver) {
        this.cur_ver = cur_ver;
    }
    public int getFilecount() {
        return filecount;
    }
    public void setFilecount(int filecount) {
        this.filecount = filecount;
    }
    /**
     * These accessor names drop the underscore, so under JavaBeans naming the field shows up as
     * the property filecountScreen, while most other fields keep underscored names such as
     * block_ver.
     */
    public int getFilecountScreen() {
        return filecount_screen;
    }
    public void setFilecountScreen(int filecount) {
        this.filecount_screen = filecount;
    }
    public int getDuration() {
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    /**
     * Widths, heights, bitrates and frame values are long, while versions, counts, duration and
     * flags are int; each setter takes the field's own type, so no narrowing happens inside this
     * class.
     */
    public long getBitrate() {
        return bitrate;
    }
    public void setBitrate(long bitrate) {
        this.bitrate = bitrate;
    }
    public long getBitrate_world() {
        return bitrate_world;
    }
    public void setBitrate_world(long bitrate_world) {
        this.bitrate_world = bitrate_world;
    }
    public int getMj_popup_checked() {
        return mj_popup_checked;
    }
    public void setMj_popup_checked(int mj_popup_checked) {
        this.mj_popup_checked = mj_popup_checked;
    }
    /**
     * Starts at 1 from its initializer, and the setter accepts any long, including 0 or negative
     * values.
     */
    public long getLive_request_redemand_time() {
        return live_request_redemand_time;
    }
    public void setLive_request_redemand_time(long live_request_redemand_time) {
        this.live_request_redemand_time = live_request_redemand_time;
    }
    /**
     * The width fields start at 640 and 320; each plain field and its _world partner is set on its
     * own, and nothing here ties them together.
     */
    public long getLive_video_width() {
        return live_video_width;
    }
    public void setLive_video_width(long live_video_width) {
        this.live_video_width = live_video_width;
    }
    public long getLive_video_width_world() {
        return live_video_width_world;
    }
    public void setLive_video_width_world(long live_video_width_world) {
        this.live_video_width_world = live_video_width_world;
    }
    /**
     * Returns the map itself, so changes a caller makes through it show up in this object.
     */
    public HashMap<String, String> getBackground_animation() {
        return background_animation;
    }
    /**
     * Stores the given map as is, replacing the empty starting map; passing null makes later
     * getBackground_animation calls return null.
     */
    public void setBackground_animation(HashMap<String, String> background_animation) {
        this.background_animation = background_animation;
    }
    public long getChatstarcount() {
        return chatstarcount;
    }
    public void setChatstarcount(long chatstarcount) {
        this.chatstarcount = chatstarcount;
    }
    public String getChatstarcolor() {
        return chatstarcolor;
    }
    public void setChatstarcolor(String chatstarcolor) {
        this.chatstarcolor = chatstarcolor;
    }
    public String getAds_seq() {
        return ads_seq;
    }
    public void setAds_seq(String ads_seq) {
        this.ads_seq = ads_seq;
    }
    public long getScreen_bitrate() {
        return screen_bitrate;
    }
    public void setScreen_bitrate(long screen_bitrate) {
        this.screen_bitrate = screen_bitrate;
    }
    public long getScreen_live_video_width() {
        return screen_live_video_width;
    }
    public void setScreen_live_video_width(long screen_live_video_width) {
        this.screen_live_video_width = screen_live_video_width;
    }
    public long getScreen_live_video_height() {
        return screen_live_video_height;
    }
    public void setScreen_live_video_height(long screen_live_video_height) {
        this.screen_live_video_height = screen_live_video_height;
    }
    public long getScreen_bitrate_world() {
        return screen_bitrate_world;
    }
    public void setScreen_bitrate_world(long screen_bitrate_world) {
        this.screen_bitrate_world = screen_bitrate_world;
    }
    public long getScreen_live_video_width_world() {
        return screen_live_video_width_world;
    }
    public void setScreen_live_video_width_world(long screen_live_video_width_world) {
        this.screen_live_video_width_world = screen_live_video_width_world;
    }
    public long getScreen_live_video_height_world() {
        return screen_live_video_height_world;
    }
    public void setScreen_live_video_height_world(long screen_live_video_height_world) {
        this.screen_live_video_height_world = screen_live_video_height_world;
    }
    public long getScreen_frame() {
        return screen_frame;
    }
    public void setScreen_frame(long screen_frame) {
        this.screen_frame = screen_frame;
    }
    /**
     * An int flag that starts at 0; the class stores whatever is set and does not limit it to 0 or
     * 1.
     */
    public int getIsRotateView() {
        return isRotateView;
    }
    public void setIsRotateView(int isRotateView) {
        this.isRotateView = isRotateView;
    }
    
    /**
     * Returns the initializer's negative value until setLastNickTime is called.
     */
    public long getLastNickTime() {
        return lastNickTime;
    }
    
    public void setLastNickTime(long time) {
        this.lastNickTime = time;
    }
    
    
    public long getUploadtype() {
    	return uploadtype;
    	
    }
    /**
     * Replaces the starting value of 0; this setter does not touch uploadtype_world.
     */
    public void setUploadtype(long uploadtype) {
    	this.uploadtype = uploadtype;
    }
    

    public long getUploadtype_world() {
    	return uploadtype_world;
    	
    }
    /**
     * Writes uploadtype_world even though the parameter is named uploadtype; the uploadtype field
     * is left unchanged.
     */
    public void setUploadtype_world(long uploadtype) {
    	this.uploadtype_world = uploadtype;
    }
    
}
