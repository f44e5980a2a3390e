/*
 * Holds the fixed addresses of the servers the app reaches, plus a static, typed front end over
 * one private SharedPreferences file. Each public accessor in PlupPreferences names one key and
 * calls a private helper. The helper opens the file through prefs and either reads the key with a
 * default or writes it through a new editor with apply. No value is held in fields, so settings
 * live only in the preferences file and the framework's in-memory copy of it. The getter and
 * setter of one setting must use the same key string. The defaults in the getters are what a fresh
 * install sees.
 */
package tv.pandora.plup;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Addresses of the servers the app talks to, and the app's stored preferences. Every address
 * points at this machine: the realtime database and the object store are served locally.
 */
public class PlupConfig {

    /** Realtime database root; both names reach the same tree (public and signed-in data). */
    public static final String FIREBASE_URL = "https://localhost";
    /**
     * Both fields are compile-time constants, so Java copies their values into the classes that
     * use them. Changing an address here needs those classes rebuilt, and changing FIREBASE_URL
     * moves the signed-in root along with it.
     */
    public static final String FIREBASE_AUTH_URL = FIREBASE_URL;

    /** S3-compatible object store that receives uploads (AwsHelper points the client here). */
    public static final String S3_ENDPOINT = "http://127.0.0.1:9000";

    /**
     * Host whose CNAME target names the upload server: the label after "check" fills the %s of
     * the bucket and CDN names.
     */
    public static final String CHECK_DNS_URL = "check.localhost";
    /** Name server that answers the app's DNS lookups (PlupApplication points dnsjava at it). */
    public static final String DNS_SERVER = "127.0.0.1";
    /**
     * Queries go to this port instead of the standard DNS port 53, so the name server must listen
     * on 8053.
     */
    public static final int DNS_PORT = 8053;
    /**
     * The %s is filled with String.format; a CNAME label of "a1" gives the bucket "plup-a1".
     */
    public static final String PLUP_BUCKET_NAME = "plup-%s";
    public static final String PLUP_CDN_NAME = S3_ENDPOINT + "/plup-%s";

    /** Share landing page; the encrypted broadcast key and parameters are appended. */
    public static final String FACEBOOK_LANDING_URL = "http://127.0.0.1:8080/share?key=";

    /** Link shortening service used for share links (UrlShortener). */
    public static final String URL_SHORTENER_URL = "http://127.0.0.1:8080/shorten";
    /** Page MainActivity fetches at start to tell whether the network works. */
    public static final String NETWORK_CHECK_URL = "http://127.0.0.1:8080/";

    /** Where the ffmpeg binary is fetched from for saving a VOD as MP4 (VodListAdapter). */
    public static final String FFMPEG_BINARY_URL = "http://127.0.0.1:8091/ffmpeg/ffmpeg";

    /** Picture of a broadcast that has no capture of its own. */
    public static final String NO_CAPTURE_PICTURE_URL = "http://127.0.0.1:8080/img/default_live_thumbnail.png";

    /**
     * Typed access to the app's SharedPreferences, one getter/setter pair per setting.
     */
    public static class PlupPreferences {
        /**
         * Name of the preferences file on disk. Changing it returns every setting to its default,
         * because the old file is no longer read.
         */
        private static final String NAME = "plup_preferences";

        /**
         * MODE_PRIVATE keeps the file to this app. Within a process the framework returns the same
         * SharedPreferences object for the same name, so calling this on every access is cheap.
         */
        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }

        private static String getString(Context c, String key, String def) {
            // Returns def only when the key is absent. A key stored earlier under another type
            // makes SharedPreferences throw ClassCastException.
            return prefs(c).getString(key, def);
        }

        private static void putString(Context c, String key, String value) {
            // apply updates the in-memory copy at once and writes to disk in the background
            // without reporting failure. Each put uses its own editor, so two setters called in a
            // row are two separate writes, not one atomic change.
            prefs(c).edit().putString(key, value).apply();
        }

        private static int getInt(Context c, String key, int def) {
            return prefs(c).getInt(key, def);
        }

        private static void putInt(Context c, String key, int value) {
            prefs(c).edit().putInt(key, value).apply();
        }

        private static long getLong(Context c, String key, long def) {
            return prefs(c).getLong(key, def);
        }

        private static void putLong(Context c, String key, long value) {
            prefs(c).edit().putLong(key, value).apply();
        }

        private static boolean getBoolean(Context c, String key, boolean def) {
            return prefs(c).getBoolean(key, def);
        }

        private static void putBoolean(Context c, String key, boolean value) {
            prefs(c).edit().putBoolean(key, value).apply();
        }

        /**
         * Folder for the app's working files (profile images, crops, exports); created on demand.
         */
        public static File getProfileFile(Context c) {
            // getExternalFilesDir returns null when shared storage is unavailable; the folder then
            // goes under the internal files directory instead.
            File base = c.getExternalFilesDir(null);
            File dir = new File(base != null ? base : c.getFilesDir(), "profile");
            // An existing folder is reused as it is; mkdirs also creates any missing parent
            // folders.
            if (!dir.exists())
                dir.mkdirs();
            return dir;
        }

        // sign-in
        public static void setLoginComplete(Context c, boolean v) { putBoolean(c, "login_complete", v); }
        public static void setLoginProvider(Context c, String v) { putString(c, "login_provider", v); }
        /**
         * Returns "" when no uid was ever stored.
         */
        public static String getLoginUid(Context c) { return getString(c, "login_uid", ""); }
        public static void setLoginUid(Context c, String v) { putString(c, "login_uid", v); }
        public static void setPushKey(Context c, String v) { putString(c, "push_key", v); }
        public static String getMyUniqueId(Context c) { return getString(c, "my_unique_id", ""); }
        public static void setMyUniqueId(Context c, String v) { putString(c, "my_unique_id", v); }
        public static String getMyCurAppName(Context c) { return getString(c, "my_cur_app_name", ""); }
        public static void setMyCurAppName(Context c, String v) { putString(c, "my_cur_app_name", v); }
        public static boolean getFirstUserDeviceInfo(Context c) { return getBoolean(c, "first_user_device_info", false); }
        public static void setFirstUserDeviceInfo(Context c, boolean v) { putBoolean(c, "first_user_device_info", v); }
        public static void setFinishFindCountryCode(Context c, boolean v) { putBoolean(c, "finish_find_country_code", v); }
        /**
         * Without a stored choice the country is "KR".
         */
        public static String getSettingCountry(Context c) { return getString(c, "setting_country", "KR"); }
        public static void setSettingCountry(Context c, String v) { putString(c, "setting_country", v); }
        public static boolean getIsMeBlockUser(Context c) { return getBoolean(c, "is_me_block_user", false); }
        public static void setIsMeBlockUser(Context c, boolean v) { putBoolean(c, "is_me_block_user", v); }
        public static String getIsMeBlockUserDesc(Context c) { return getString(c, "is_me_block_user_desc", ""); }
        public static void setIsMeBlockUserDesc(Context c, String v) { putString(c, "is_me_block_user_desc", v); }
        public static long getIsMeBlockUserTime(Context c) { return getLong(c, "is_me_block_user_time", 0); }
        public static void setIsMeBlockUserTime(Context c, long v) { putLong(c, "is_me_block_user_time", v); }
        /**
         * The default is 30 days in milliseconds, 2,592,000,000, which is above Integer.MAX_VALUE
         * (2,147,483,647). The L on 30 makes the product a long; without it the int multiplication
         * would overflow to a negative number.
         */
        public static long getProfileLastNickTime(Context c) { return getLong(c, "profile_last_nick_time", 30L * 24 * 60 * 60 * 1000); }
        public static void setProfileLastNickTime(Context c, long v) { putLong(c, "profile_last_nick_time", v); }
        public static void setRecentMyProfileLogTime(Context c, long v) { putLong(c, "recent_my_profile_log_time", v); }

        // push and screens
        public static int getPushType(Context c) { return getInt(c, "push_type", -1); }
        public static void setPushType(Context c, int v) { putInt(c, "push_type", v); }
        /**
         * Defaults to true, so push stays on until false is stored under push_enable.
         */
        public static boolean getPushEnable(Context c) { return getBoolean(c, "push_enable", true); }
        public static int getLiveListRowType(Context c) { return getInt(c, "live_list_row_type", 0); }
        public static void setLiveListRowType(Context c, int v) { putInt(c, "live_list_row_type", v); }
        public static boolean getCPIShowDialog(Context c) { return getBoolean(c, "cpi_show_dialog", true); }
        public static void setCPIShowDialog(Context c, boolean v) { putBoolean(c, "cpi_show_dialog", v); }
        /**
         * Unlike most int settings here, this one defaults to 1, not 0.
         */
        public static int getMjPopupChecked(Context c) { return getInt(c, "mj_popup_checked", 1); }
        public static void setMjPopupChecked(Context c, int v) { putInt(c, "mj_popup_checked", v); }
        public static boolean isShowenRecFriendPopup(Context c) { return getBoolean(c, "showen_rec_friend_popup", false); }
        public static void setShowenRecFriendPopup(Context c, boolean v) { putBoolean(c, "showen_rec_friend_popup", v); }
        public static long getReViewGo(Context c) { return getLong(c, "review_go", 0); }
        public static void setReViewGo(Context c, long v) { putLong(c, "review_go", v); }
        public static long getLastShowNoticeTime(Context c) { return getLong(c, "last_show_notice_time", 0); }
        public static void setLastShowNoticeTime(Context c, long v) { putLong(c, "last_show_notice_time", v); }
        /**
         * -1 means no version has been stored yet, here and for cur_version below.
         */
        public static int getBlockVersion(Context c) { return getInt(c, "block_version", -1); }
        public static void setBlockVersion(Context c, int v) { putInt(c, "block_version", v); }
        public static int getCurVersion(Context c) { return getInt(c, "cur_version", -1); }
        public static void setCurVersion(Context c, int v) { putInt(c, "cur_version", v); }
        public static void setLastVersionCheckTime(Context c, long v) { putLong(c, "last_version_check_time", v); }
        public static boolean getUseDevServer(Context c) { return getBoolean(c, "use_dev_server", false); }

        // broadcasting
        public static String getBroadcastSingLink(Context c) { return getString(c, "broadcast_sign_link", ""); }
        /**
         * Stored under the key "broadcast_sign_link"; the key, not the method name, ties the
         * setting to saved data.
         */
        public static void setBroadcastSingLink(Context c, String v) { putString(c, "broadcast_sign_link", v); }
        public static String getCategoryBroadcast(Context c) { return getString(c, "category_broadcast", ""); }
        public static void setCategoryBroadcast(Context c, String v) { putString(c, "category_broadcast", v); }
        public static String getBroadcastFilter(Context c) { return getString(c, "broadcast_filter", ""); }
        public static void setBroadcastFilter(Context c, String v) { putString(c, "broadcast_filter", v); }
        /**
         * Defaults to 1 rather than 0.
         */
        public static long getLiveRequestRedemandTime(Context c) { return getLong(c, "live_request_redemand_time", 1); }
        public static void setLiveRequestRedemandTime(Context c, long v) { putLong(c, "live_request_redemand_time", v); }
        public static void setRecorderBitrate(Context c, long v) { putLong(c, "recorder_bitrate", v); }
        public static void setLiveVideoWidth(Context c, long v) { putLong(c, "live_video_width", v); }
        public static void setMyRecorderBitrate(Context c, long v) { putLong(c, "my_recorder_bitrate", v); }
        public static void setMyRecorderVideoWidth(Context c, long v) { putLong(c, "my_recorder_video_width", v); }
        /**
         * The screen recording defaults are 350,000 bit/s, 480 by 854 pixels and 60 frames per
         * second. If these reach SessionConfigFactory as width 480 and height 854, the shorter
         * side 480 is halved to 240. The 854 side becomes 427, which is rounded down to the even
         * 426.
         */
        public static long getScreenRecorderBitrate(Context c) { return getLong(c, "screen_recorder_bitrate", 350000L); }
        public static void setScreenRecorderBitrate(Context c, long v) { putLong(c, "screen_recorder_bitrate", v); }
        public static long getScreenRecorderVideoWidth(Context c) { return getLong(c, "screen_recorder_video_width", 480L); }
        public static void setScreenRecorderVideoWidth(Context c, long v) { putLong(c, "screen_recorder_video_width", v); }
        public static long getScreenRecorderVideoHeight(Context c) { return getLong(c, "screen_recorder_video_height", 854L); }
        public static void setScreenRecorderVideoHeight(Context c, long v) { putLong(c, "screen_recorder_video_height", v); }
        public static long getScreenRecorderFrame(Context c) { return getLong(c, "screen_recorder_frame", 60L); }
        public static void setScreenRecorderFrame(Context c, long v) { putLong(c, "screen_recorder_frame", v); }
        /**
         * Both segment counts default to 3.
         */
        public static int getTsFileCount(Context c) { return getInt(c, "ts_file_count", 3); }
        public static void setTsFileCount(Context c, int v) { putInt(c, "ts_file_count", v); }
        public static int getTsFileCountScreen(Context c) { return getInt(c, "ts_file_count_screen", 3); }
        public static void setTsFileCountScreen(Context c, int v) { putInt(c, "ts_file_count_screen", v); }
        /**
         * Segment length in seconds, default 1. ScreenRecorder writes TARGETDURATION as this value
         * plus one, which is 2 here. It sizes each segment as bitrate/8 times this value:
         * 350,000/8*1 gives 43,750 bytes, which is raised to the 65,536-byte floor.
         */
        public static int getTsFileDuration(Context c) { return getInt(c, "ts_file_duration", 1); }
        public static void setTsFileDuration(Context c, int v) { putInt(c, "ts_file_duration", v); }
        public static int getTsUploadType(Context c) { return getInt(c, "ts_upload_type", 0); }
        public static void setTsUploadType(Context c, int v) { putInt(c, "ts_upload_type", v); }
        /**
         * The chat star count defaults to 1; its color defaults to "".
         */
        public static long getChatStarCount(Context c) { return getLong(c, "chat_star_count", 1); }
        public static void setChatStarCount(Context c, long v) { putLong(c, "chat_star_count", v); }
        public static String getChatStarColor(Context c) { return getString(c, "chat_star_color", ""); }
        public static void setChatStarColor(Context c, String v) { putString(c, "chat_star_color", v); }

        // free charge and rewards
        public static String getAdsSeq(Context c) { return getString(c, "ads_seq", null); }
        /**
         * getAdsSeq reads this back with a null default, so an unset sequence reaches callers as
         * null, not "".
         */
        public static void setAdsSeq(Context c, String v) { putString(c, "ads_seq", v); }
        public static int getUseNativeAd(Context c) { return getInt(c, "use_native_ad", 0); }
        public static void setUseNativeAd(Context c, int v) { putInt(c, "use_native_ad", v); }
        /**
         * The free charge and reward numbers in this group all default to 0 until a value is
         * stored.
         */
        public static int getConfigFreeChargePoint(Context c) { return getInt(c, "config_free_charge_point", 0); }
        public static void setConfigFreeChargePoint(Context c, int v) { putInt(c, "config_free_charge_point", v); }
        public static int getConfigFreeChargeDailyMax(Context c) { return getInt(c, "config_free_charge_daily_max", 0); }
        public static void setConfigFreeChargeDailyMax(Context c, int v) { putInt(c, "config_free_charge_daily_max", v); }
        public static int getConfigFreeChargeShowVideoAd(Context c) { return getInt(c, "config_free_charge_show_video_ad", 0); }
        public static void setConfigFreeChargeShowVideoAd(Context c, int v) { putInt(c, "config_free_charge_show_video_ad", v); }
        public static long getFreeChargeLastDateTime(Context c) { return getLong(c, "free_charge_last_date_time", 0); }
        public static void setFreeChargeLastDateTime(Context c, long v) { putLong(c, "free_charge_last_date_time", v); }
        public static int getFreeChargeTodayCount(Context c) { return getInt(c, "free_charge_today_count", 0); }
        public static void setFreeChargeTodayCount(Context c, int v) { putInt(c, "free_charge_today_count", v); }
        public static int getFamStoryRewardPoint(Context c) { return getInt(c, "fam_story_reward_point", 0); }
        public static void setFamStoryRewardPoint(Context c, int v) { putInt(c, "fam_story_reward_point", v); }
        public static int getFamStoryRewardFullDays(Context c) { return getInt(c, "fam_story_reward_full_days", 0); }
        public static void setFamStoryRewardFullDays(Context c, int v) { putInt(c, "fam_story_reward_full_days", v); }
        public static int getFamStoryRewardFullDaysPoint(Context c) { return getInt(c, "fam_story_reward_full_days_point", 0); }
        public static void setFamStoryRewardFullDaysPoint(Context c, int v) { putInt(c, "fam_story_reward_full_days_point", v); }

        // phone number friends; -1 = not asked yet, 0 = refused, 1 = allowed
        public static int getFriendPhoneNumberAllow(Context c) { return getInt(c, "friend_phone_number_allow", -1); }
        /**
         * The value is stored as given; nothing here limits it to -1, 0 or 1.
         */
        public static void setFriendPhoneNumberAllow(Context c, int v) { putInt(c, "friend_phone_number_allow", v); }
        public static long getFriendPhoneNumberPopupTime(Context c) { return getLong(c, "friend_phone_number_popup_time", 0); }
        public static void setFriendPhoneNumberPopupTime(Context c, long v) { putLong(c, "friend_phone_number_popup_time", v); }
        /**
         * The interval is kept as an int, while the popup time beside it is a long.
         */
        public static int getFriendPhoneNumberPopupInterval(Context c) { return getInt(c, "friend_phone_number_popup_interval", 0); }
        public static void setFriendPhoneNumberPopupInterval(Context c, int v) { putInt(c, "friend_phone_number_popup_interval", v); }
        public static int getRewardFriendPhoneNumberPoint(Context c) { return getInt(c, "reward_friend_phone_number_point", 0); }
        public static void setRewardFriendPhoneNumberPoint(Context c, int v) { putInt(c, "reward_friend_phone_number_point", v); }
        public static int getRewardInvitePhoneNumberPoint(Context c) { return getInt(c, "reward_invite_phone_number_point", 0); }
        public static void setRewardInvitePhoneNumberPoint(Context c, int v) { putInt(c, "reward_invite_phone_number_point", v); }

        public static Set<String> getFriendPhoneNumberInvitedList(Context c) {
            // When the key is absent, the default is a new empty HashSet on each call. When the
            // key exists, the set handed back may be the preferences' own instance.
            return prefs(c).getStringSet("friend_phone_number_invited", new HashSet<String>());
        }

        public static void addFriendPhoneNumberInvited(Context c, String phoneNumber) {
            // The set returned by SharedPreferences must not be changed in place.
            Set<String> list = new HashSet<>(getFriendPhoneNumberInvitedList(c));
            // Adding a number that is already in the set leaves it unchanged, so each number is
            // kept once.
            list.add(phoneNumber);
            // Replaces the whole stored set with the changed copy; apply makes it visible to the
            // next read at once.
            prefs(c).edit().putStringSet("friend_phone_number_invited", list).apply();
        }
    }

    /** The same preferences under the name SettingActivity uses. */
    public static class PreferenceUtils extends PlupPreferences {
    }
}
