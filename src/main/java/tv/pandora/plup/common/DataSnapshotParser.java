/*
 * Converts Firebase DataSnapshot trees into the app's data objects: live broadcasts, users, chat
 * messages, version settings, profile chats, profiles, viewers, categories, events, feed entries,
 * AdminSingoInfo and AdminSingoLiveInfo records, and ShopProducInfo and ShopProducBuyInfo records.
 * Every public method returns null when the snapshot's value or the given map is null. Otherwise
 * it casts the value to a map and copies known keys into a new object, mostly with one try/catch
 * per field, so a missing or wrongly typed field keeps its default while the other fields still
 * load. Many numeric fields are read first as a decimal String and then, if that fails, as a Long,
 * so either stored form is accepted. Most list methods walk the child keys of one node and stop at
 * the first error that escapes the per-field guards, returning the items built so far; the class
 * keeps no state.
 */
package tv.pandora.plup.common;

import android.text.TextUtils;
import android.util.Log;

import com.firebase.client.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import tv.pandora.plup.data.AdminSingoInfo;
import tv.pandora.plup.data.AdminSingoLiveInfo;
import tv.pandora.plup.data.BlockInfo;
import tv.pandora.plup.data.CategoryInfo;
import tv.pandora.plup.data.ChatInfo;
import tv.pandora.plup.data.EventInfo;
import tv.pandora.plup.data.FeedMainInfo;
import tv.pandora.plup.data.LiveInfo;
import tv.pandora.plup.data.PrivateUserInfo;
import tv.pandora.plup.data.ProfileChatInfo;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.data.ShopProducBuyInfo;
import tv.pandora.plup.data.ShopProducInfo;
import tv.pandora.plup.data.SubscriberInfo;
import tv.pandora.plup.data.UserInfo;
import tv.pandora.plup.data.UserInfo2;
import tv.pandora.plup.data.VersionInfo;
import tv.pandora.plup.data.ViewerInfo;

public class DataSnapshotParser {

    /**
     * Reads the node with getValue(true) and passes the map to parseLiveInfoMap. A value that is
     * not a map makes this cast throw outside any guard, so that exception reaches the caller
     * instead of yielding null.
     */
    public static LiveInfo parseLiveInfo(DataSnapshot dataSnapShot) {
        if (dataSnapShot.getValue() == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) dataSnapShot.getValue(true);
        return parseLiveInfoMap(map);
    }

    /**
     * Builds a LiveInfo from one broadcast node's map. The object is created before the null
     * check, but a null map still returns null, which lets parseProfileChatInfo pass an absent
     * vodInfo straight through. Each key has its own guard, so a bad value for one key never stops
     * the others from loading, and a skipped field keeps whatever LiveInfo's constructor gave it.
     */
    private static LiveInfo parseLiveInfoMap(Map<String, Object> map) {
        LiveInfo result = new LiveInfo();
        if (null == map) {
            return null;
        }

        try {
            // Casting null succeeds in Java, so an absent key reaches the setter as null; only a
            // value of another type throws ClassCastException, which is swallowed here.
            result.setCurrentFlag((Long) map.get("currentFlag"));
        } catch (Exception e) {
        }

        try {
            // The plain String fields below follow one rule: a missing key passes null, and a
            // non-String value such as a Long leaves the field untouched.
            result.setDisplayName((String) map.get("displayName"));
        } catch (Exception e) {
        }

        try {
            result.setTitle((String) map.get("title"));
        } catch (Exception e) {

        }

        try {
            result.setSignLink((String) map.get("signLink"));
        } catch (Exception e) {

        }

        try {
            result.setUrl((String) map.get("url"));
        } catch (Exception e) {

        }

        try {
            result.setVodPath((String) map.get("vodPath"));
        } catch (Exception e) {

        }

        try {
            // Accepts both stored forms. The String "1500" parses to 1500. A Long 1500 fails the
            // String cast, and the fallback then casts it to Long and stores 1500. A missing key
            // makes parseLong(null) throw NumberFormatException, so the fallback runs with null.
            result.setStartTime(Long.parseLong((String) map.get("startTime")));
        } catch (Exception e) {
            try {
                result.setStartTime((Long) map.get("startTime"));
            } catch (Exception e1) {

            }
        }

        try {
            result.setChatPath((String) map.get("chatPath"));
        } catch (Exception e) {

        }

        try {
            // Same two-step read as startTime; the fallback unboxes explicitly, so a missing key
            // throws NullPointerException inside the inner guard and duration stays unset.
            result.setDuration(Long.parseLong((String) map.get("duration")));
        } catch (Exception e) {
            try {
                result.setDuration(((Long) map.get("duration")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            result.setEndTime(Long.parseLong((String) map.get("endTime")));
        } catch (Exception e) {
            try {
                result.setEndTime((Long) map.get("endTime"));
            } catch (Exception e1) {
            }
        }

        try {
            // uvCount and viewCount use the same String-then-Long order, so a counter written
            // either as text or as a number loads the same way.
            result.setUvCount(Long.parseLong((String) map.get("uvCount")));
        } catch (Exception e) {
            try {
                result.setUvCount((Long) map.get("uvCount"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setViewCount(Long.parseLong((String) map.get("viewCount")));
        } catch (Exception e) {
            try {
                result.setViewCount(((Long) map.get("viewCount")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            result.setImgPath((String) map.get("imgPath"));
        } catch (Exception e) {
        }

        try {
            // Coordinates are read as a decimal String first and then as a Double. A whole number
            // delivered as a Long matches neither branch, so lat keeps its default; the same holds
            // for lng below.
            result.setLat(Double.parseDouble((String) map.get("lat")));
        } catch (Exception e) {
            try {
                result.setLat((Double) map.get("lat"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setLng(Double.parseDouble((String) map.get("lng")));
        } catch (Exception e) {
            try {
                result.setLng((Double) map.get("lng"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setConnection((String) map.get("connection"));
        } catch (Exception e) {
        }

        try {
            result.setUid((String) map.get("uid"));
        } catch (Exception e) {
        }

        try {
            result.setCaptureData((String) map.get("captureData"));
        } catch (Exception e) {

        }

        try {
            result.setCapturePath((String) map.get("capturePath"));
        } catch (Exception e) {

        }

        try {
            // userType and sortType use the String-then-Long pattern with explicit unboxing, so an
            // absent key leaves them at their defaults.
            result.setUserType(Long.parseLong((String) map.get("userType")));
        } catch (Exception e) {
            try {
                result.setUserType(((Long) map.get("userType")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            result.setSortType(Long.parseLong((String) map.get("sortType")));
        } catch (Exception e) {
            try {
                result.setSortType(((Long) map.get("sortType")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            // The String branch narrows through Integer.parseInt: "1920" gives 1920, but
            // "3000000000" is past the int range and throws. The fallback then fails to cast that
            // String to Long, so the width stays unset. A stored Long goes through the fallback as
            // a Long.
            result.setVideoWidth(Integer.parseInt((String) map.get("videoWidth")));
        } catch (Exception e) {
            try {
                result.setVideoWidth((Long) map.get("videoWidth"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setVideoHeight(Integer.parseInt((String) map.get("videoHeight")));
        } catch (Exception e) {
            try {
                result.setVideoHeight((Long) map.get("videoHeight"));
            } catch (Exception e1) {
            }
        }

        try {
            // blockUser maps each uid key to a child map holding displayName and imgPath. If the
            // node is absent, keySet() throws on null and no block users are added. A child that
            // is not a map ends the loop at that entry, and the users added before it stay on the
            // result.
            Map<String, Object> blockUser = (Map<String, Object>) map.get("blockUser");
            Set<String> keys = blockUser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                BlockInfo blockUserInfo = new BlockInfo();
                String key = iter.next();
                Map<String, Object> m = (Map<String, Object>) blockUser.get(key);
                blockUserInfo.setUid(key);
                blockUserInfo.setDisplayName((String) m.get("displayName"));
                blockUserInfo.setImgPath((String) m.get("imgPath"));
                result.addBlockUser(blockUserInfo);
            }
        } catch (Exception e) {

        }

        try {
            // Only the uid keys of reportUser are recorded; the child values are not copied onto
            // the result.
            Map<String, Object> reportUser = (Map<String, Object>) map.get("reportUser");
            Set<String> keys = reportUser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                String key = iter.next();
                Map m = (Map) reportUser.get(key);
                result.addReportUser(key);
            }
        } catch (Exception e) {

        }
        //uploadTime
        try {
            // uploadTime is set only when present, and only from a Long; a value of another type
            // is swallowed by the inner guard. The outer catch logs and returns the result early,
            // which would skip every field read after this point.
            Object obj = map.get("uploadTime");
            if (null != obj) {
                try {
                    result.setUploadTime((Long) obj);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);
            return result;
        }
        try {
            // Concatenating with "" turns a Long 1 or a String "1" into "1", which parses to 1. A
            // missing key becomes "null", which fails, and the fallback parseLong((String) null)
            // fails too, so isPrivate keeps its default. A Long too large for int, such as
            // 5000000000, fails both branches the same way.
            result.setIsPrivate(Integer.parseInt("" + map.get("isPrivate")));
        } catch (Exception e) {
            try {
                result.setIsPrivate((int) Long.parseLong((String) map.get("isPrivate")));
            } catch (Exception e1) {
            }
        }

        try {
            // privateUser maps uid keys to child maps whose timestamp must be a Long. Each entry
            // becomes a PrivateUserInfo added under its key, and the first bad entry ends the
            // loop.
            Map<String, Object> privateuser = (Map<String, Object>) map.get("privateUser");
            Set<String> keys = privateuser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                PrivateUserInfo privateUserInfo = new PrivateUserInfo();
                String key = iter.next();
                Map<String, Object> m = (Map<String, Object>) privateuser.get(key);
                privateUserInfo.setTimestamp((Long) m.get("timestamp"));
                result.addPrivateUser(key, privateUserInfo);
            }
        } catch (Exception e) {

        }

        try {
            // The String entries are gathered into a local map, and the setter runs only after the
            // loop finishes. A missing node or a single non-String value therefore skips the
            // setter, leaving the field unchanged rather than partly filled.
            HashMap<String, String> mm = new HashMap<>();
            Map<String, Object> privateuser = (Map<String, Object>) map.get("background_animation");
            Set<String> keys = privateuser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                String key = iter.next();
                String m = (String) privateuser.get(key);
                mm.put(key, m);
            }
            result.setBackground_animation(mm);
        } catch (Exception e) {

        }

        try {
            result.setOs((String) map.get("os"));
        } catch (Exception e) {
        }

        try {
            // rotation and chattingOff use the same concatenate-then-parseInt order as isPrivate.
            // For chattingOff, the fallback parses the raw String through parseLong and narrows it
            // to int.
            result.setRotation(Integer.parseInt("" + map.get("rotation")));
        } catch (Exception e) {
            try {
                result.setRotation(Integer.parseInt((String) map.get("rotation")));
            } catch (Exception e1) {
            }
        }

        try {
            result.setChattingOff(Integer.parseInt("" + map.get("chattingOff")));
        } catch (Exception e) {
            try {
                result.setChattingOff((int) Long.parseLong((String) map.get("chattingOff")));
            } catch (Exception e1) {
            }
        }

        try {
            result.setCategory((String) map.get("category"));
        } catch (Exception e) {

        }
        try {
            // Unlike the other child maps, chattingOffUser is checked for null, so an absent node
            // is silent. Each uid key is added with its String type, and any other failure is sent
            // to ErrorLogger; entries added before the failure remain.
            Map<String, Object> chattingOffkUser = (Map<String, Object>) map.get("chattingOffUser");
            if(chattingOffkUser!=null) {
                Set<String> keys = chattingOffkUser.keySet();
                for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                    String key = iter.next();
                    String type = (String) chattingOffkUser.get(key);
                    result.addChattingOffUser(key, type);
                }
            }
        } catch (Exception e) {
            try {
                ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

            } catch (Exception e1) {
                ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e1);
            }
        }

        return result;
    }

    /**
     * Parses a node whose children are user maps keyed by uid. A null value returns null, not an
     * empty list. Any exception, such as a child that is not a map, ends the loop, and the list
     * built so far is returned.
     */
    public static ArrayList<UserInfo2> parseUserInfoList(DataSnapshot data) {
        ArrayList<UserInfo2> mFeedMainInfo;
        if (data.getValue() == null) {
            mFeedMainInfo = null;
        } else {
            mFeedMainInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    Map<String, Object> itemMap = (Map<String, Object>) map.get(s);

                    UserInfo2 info = DataSnapshotParser.parseUserInfo2(itemMap);
                    // The child key becomes the uid, because parseUserInfo2 never reads a uid
                    // field. A null child makes parseUserInfo2 return null, and this call then
                    // throws, which ends the loop.
                    info.setUid(s);

                    mFeedMainInfo.add(info);
                }
            } catch (Exception e) {
            }
        }
        return mFeedMainInfo;
    }

    /**
     * Fills a UserInfo2 from a map, using the same keys and parsing rules as parseUserInfo, apart
     * from country, background_animation and lastNickTime, which it does not read. The child key
     * is not available here, so callers set the uid afterwards, as parseUserInfoList does.
     */
    public static UserInfo2 parseUserInfo2(Map<String, Object> map) {
        UserInfo2 result;
        if (null == map) {
            return null;
        } else {
            result = new UserInfo2();
        }
        // This cast is not guarded, so a non-String displayName throws out of this method. In
        // parseUserInfoList that ends the whole list.
        result.setDisplayName((String) map.get("displayName"));

        try {
            result.setImgPath((String) map.get("imgPath"));
        } catch (Exception e) {
        }

        try {
            // subscribers maps uid keys to child maps. viewingDate is read as a String or a Long,
            // while displayName and imgPath are unguarded inside the loop, so a wrongly typed name
            // ends the loop at that entry.
            Map<String, Object> subscribers = (Map<String, Object>) map.get("subscribers");
            Set<String> keys = subscribers.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                SubscriberInfo subscriberInfo = new SubscriberInfo();
                String key = iter.next();
                Map<String, Object> m = (Map<String, Object>) subscribers.get(key);
                subscriberInfo.setUid(key);

                try {
                    // A String "1500" or a Long 1500 both store 1500. If both forms fail,
                    // viewingDate stays unset, but the subscriber is still added.
                    subscriberInfo.setViewingDate(Long.parseLong((String) m.get("viewingDate")));

                } catch (Exception e) {
                    try {
                        subscriberInfo.setViewingDate((Long) m.get("viewingDate"));
                    } catch (Exception e1) {
                    }
                }
                subscriberInfo.setDisplayName((String) m.get("displayName"));
                subscriberInfo.setImgPath((String) m.get("imgPath"));

                result.addSubscribers(subscriberInfo);
            }
        } catch (Exception e) {
        }

        try {
            // mysubscribers has the same uid-keyed layout but carries lastBroadcastTime in place
            // of viewingDate. Each entry goes through addMysubscribers, separate from subscribers.
            Map<String, Object> mysubscribers = (Map<String, Object>) map.get("mysubscribers");
            Set<String> keys = mysubscribers.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                SubscriberInfo subscriberInfo = new SubscriberInfo();
                String key = iter.next();
                Map<String, Object> m = (Map<String, Object>) mysubscribers.get(key);
                subscriberInfo.setUid(key);
                subscriberInfo.setDisplayName((String) m.get("displayName"));
                subscriberInfo.setImgPath((String) m.get("imgPath"));
                try {
                    subscriberInfo.setLastBroadcastTime(Long.parseLong((String) m.get("lastBroadcastTime")));
                } catch (Exception e) {
                    try {
                        subscriberInfo.setLastBroadcastTime((Long) m.get("lastBroadcastTime"));
                    } catch (Exception e1) {
                    }
                }

                result.addMysubscribers(subscriberInfo);
            }
        } catch (Exception e) {
        }

        try {
            // The date and point counters below all try a decimal String first and then a Long, so
            // each one loads independently of the others.
            result.setRegDate(Long.parseLong((String) map.get("regDate")));
        } catch (Exception e) {
            try {
                result.setRegDate((Long) map.get("regDate"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setLastDate(Long.parseLong((String) map.get("lastDate")));
        } catch (Exception e) {
            try {
                result.setLastDate((Long) map.get("lastDate"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setPoint(Long.parseLong((String) map.get("point")));
        } catch (Exception e) {
            try {
                result.setPoint((Long) map.get("point"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setLike(Long.parseLong((String) map.get("like")));
        } catch (Exception e) {
            try {
                result.setLike((Long) map.get("like"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setTotalpoint(Long.parseLong((String) map.get("totalpoint")));
        } catch (Exception e) {
            try {
                result.setTotalpoint((Long) map.get("totalpoint"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setPpoint(Long.parseLong((String) map.get("ppoint")));
        } catch (Exception e) {
            try {
                result.setPpoint((Long) map.get("ppoint"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setTotalppoint(Long.parseLong((String) map.get("totalppoint")));
        } catch (Exception e) {
            try {
                result.setTotalppoint((Long) map.get("totalppoint"));
            } catch (Exception e1) {
            }
        }


        try {
            result.setType(Long.parseLong((String) map.get("type")));
        } catch (Exception e) {
            try {
                result.setType(((Long) map.get("type")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            result.setSortType(Long.parseLong((String) map.get("sortType")));
        } catch (Exception e) {
            try {
                result.setSortType(((Long) map.get("sortType")).longValue());
            } catch (Exception e1) {
            }
        }
        try {
            result.setMcnUid((String) map.get("mcnUid"));
        } catch (Exception e) {
        }
        try {
            result.setIsAdmin(Long.parseLong((String) map.get("isAdmin")));
        } catch (Exception e) {
            try {
                result.setIsAdmin(((Long) map.get("isAdmin")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            // Only the keys of block_user are kept, as blocked uids. Note the snake_case key here,
            // where a live node uses blockUser with child maps.
            Map<String, Object> blockuser = (Map<String, Object>) map.get("block_user");
            Set<String> keys = blockuser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                String key = iter.next();
                result.addBlock_user(key);

            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds a UserInfo from a user node read with getValue() rather than getValue(true). It reads
     * the same keys as parseUserInfo2, plus country, background_animation and lastNickTime. No uid
     * is set from the snapshot key here.
     */
    public static UserInfo parseUserInfo(DataSnapshot data) {
        UserInfo result;
        if (data.getValue() == null) {
            return null;
        } else {
            result = new UserInfo();
        }
        // A node whose value is not a map throws here, outside any guard, so the exception reaches
        // the caller.
        Map<String, Object> map = (Map<String, Object>) data.getValue();

        // Not guarded: a non-String displayName throws out of parseUserInfo, and none of the later
        // fields are read.
        result.setDisplayName((String) map.get("displayName"));

        try {
            result.setImgPath((String) map.get("imgPath"));
        } catch (Exception e) {
        }

        try {
            String country = (String) map.get("country");
            // TextUtils.isEmpty treats both null and "" as empty, so a missing or blank country
            // leaves UserInfo's own default in place.
            if (!TextUtils.isEmpty(country))
                result.setCountry(country);
        } catch (Exception e) {
        }

        try {
            Map<String, Object> subscribers = (Map<String, Object>) map.get("subscribers");
            Set<String> keys = subscribers.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                SubscriberInfo subscriberInfo = new SubscriberInfo();
                String key = iter.next();
                Map<String, Object> m = (Map<String, Object>) subscribers.get(key);
                subscriberInfo.setUid(key);


                try {
                    subscriberInfo.setViewingDate(Long.parseLong((String) m.get("viewingDate")));

                } catch (Exception e) {
                    try {
                        subscriberInfo.setViewingDate((Long) m.get("viewingDate"));
                    } catch (Exception e1) {
                    }
                }
                subscriberInfo.setDisplayName((String) m.get("displayName"));
                subscriberInfo.setImgPath((String) m.get("imgPath"));

                result.addSubscribers(subscriberInfo);
            }
        } catch (Exception e) {
        }

        try {
            Map<String, Object> mysubscribers = (Map<String, Object>) map.get("mysubscribers");
            Set<String> keys = mysubscribers.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                SubscriberInfo subscriberInfo = new SubscriberInfo();
                String key = iter.next();
                Map<String, Object> m = (Map<String, Object>) mysubscribers.get(key);
                subscriberInfo.setUid(key);
                subscriberInfo.setDisplayName((String) m.get("displayName"));
                subscriberInfo.setImgPath((String) m.get("imgPath"));
                try {
                    subscriberInfo.setLastBroadcastTime(Long.parseLong((String) m.get("lastBroadcastTime")));
                } catch (Exception e) {
                    try {
                        subscriberInfo.setLastBroadcastTime((Long) m.get("lastBroadcastTime"));
                    } catch (Exception e1) {
                    }
                }

                result.addMysubscribers(subscriberInfo);
            }
        } catch (Exception e) {
        }

        try {
            result.setRegDate(Long.parseLong((String) map.get("regDate")));
        } catch (Exception e) {
            try {
                result.setRegDate((Long) map.get("regDate"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setLastDate(Long.parseLong((String) map.get("lastDate")));
        } catch (Exception e) {
            try {
                result.setLastDate((Long) map.get("lastDate"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setPoint(Long.parseLong((String) map.get("point")));
        } catch (Exception e) {
            try {
                result.setPoint((Long) map.get("point"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setLike(Long.parseLong((String) map.get("like")));
        } catch (Exception e) {
            try {
                result.setLike((Long) map.get("like"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setTotalpoint(Long.parseLong((String) map.get("totalpoint")));
        } catch (Exception e) {
            try {
                result.setTotalpoint((Long) map.get("totalpoint"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setPpoint(Long.parseLong((String) map.get("ppoint")));
        } catch (Exception e) {
            try {
                result.setPpoint((Long) map.get("ppoint"));
            } catch (Exception e1) {
            }
        }
        try {
            result.setTotalppoint(Long.parseLong((String) map.get("totalppoint")));
        } catch (Exception e) {
            try {
                result.setTotalppoint((Long) map.get("totalppoint"));
            } catch (Exception e1) {
            }
        }


        try {
            result.setType(Long.parseLong((String) map.get("type")));
        } catch (Exception e) {
            try {
                result.setType(((Long) map.get("type")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            result.setSortType(Long.parseLong((String) map.get("sortType")));
        } catch (Exception e) {
            try {
                result.setSortType(((Long) map.get("sortType")).longValue());
            } catch (Exception e1) {
            }
        }
        try {
            result.setMcnUid((String) map.get("mcnUid"));
        } catch (Exception e) {
        }

        try {
            // Same all-or-nothing copy as in parseLiveInfoMap: the map is installed only if every
            // value is a String.
            HashMap<String, String> mm = new HashMap<>();
            Map<String, Object> privateuser = (Map<String, Object>) map.get("background_animation");
            Set<String> keys = privateuser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                String key = iter.next();
                String m = (String) privateuser.get(key);
                mm.put(key, m);
            }
            result.setBackground_animation(mm);

        } catch (Exception e) {

        }

        try {
            result.setIsAdmin(Long.parseLong((String) map.get("isAdmin")));
        } catch (Exception e) {
            try {
                result.setIsAdmin(((Long) map.get("isAdmin")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            Map<String, Object> blockuser = (Map<String, Object>) map.get("block_user");
            Set<String> keys = blockuser.keySet();
            for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                String key = iter.next();
                result.addBlock_user(key);

            }
        } catch (Exception e) {

        }
        try {
            // lastNickTime is the last field read, and it follows the String-then-Long order.
            result.setLastNickTime(Long.parseLong((String) map.get("lastNickTime")));

        } catch (Exception e) {
            try {
                result.setLastNickTime((Long) map.get("lastNickTime"));
            } catch (Exception e1) {

            }
        }

        return result;
    }

    /**
     * Reads one chat message. The ChatInfo is created before the null check, but an empty node
     * still returns null.
     */
    public static ChatInfo parseChatInfo(DataSnapshot data) {
        ChatInfo result = new ChatInfo();
        if (data.getValue() == null) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) data.getValue(true);

        // These five String reads are unguarded, so a wrongly typed value throws to the caller.
        // Only timeStamp and type below are protected.
        result.setMessage((String) map.get("message"));
        result.setAuthor((String) map.get("author"));
        result.setImgPath((String) map.get("imgPath"));
        result.setItemImgPath((String) map.get("itemImgPath"));
        result.setUid((String) map.get("uid"));

        try {
            // A String "1700" or a Long 1700 both give 1700. When neither form fits, timeStamp
            // keeps its default.
            result.setTimeStamp(Long.parseLong((String) map.get("timeStamp")));
        } catch (Exception e) {
            try {
                result.setTimeStamp((Long) map.get("timeStamp"));
            } catch (Exception e1) {
            }
        }

        try {
            result.setType(Long.parseLong((String) map.get("type")));
        } catch (Exception e) {
            try {
                result.setType(((Long) map.get("type")).longValue());
            } catch (Exception e1) {
            }
        }

        return result;
    }

    /**
     * Reads the settings node into a VersionInfo, or returns null when the node is empty.
     * block_ver and cur_ver are read together in one guard. If either is missing or not a Long,
     * the error is logged and the object returns early with only what was set so far, and none of
     * the optional fields below are read.
     */
    public static VersionInfo parseVersionInfo(DataSnapshot data) {
        VersionInfo versionInfo = new VersionInfo();
        if (data.getValue() == null) {
            versionInfo = null;
        } else {
            HashMap<String, Object> dataMap;
            try {
                // Here the value must be a HashMap specifically. Any failure of this cast also
                // lands in the early return, giving a VersionInfo with default fields rather than
                // null.
                dataMap = (HashMap<String, Object>) data.getValue();

                // The Long is narrowed to int by dropping its high bits, so 4294967297 would
                // become 1. A missing key throws NullPointerException on longValue(), which
                // triggers the early return.
                versionInfo.setBlock_ver((int) ((Long) dataMap.get("block_ver")).longValue());
                versionInfo.setCur_ver((int) ((Long) dataMap.get("cur_ver")).longValue());
            } catch (Exception e) {
                ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);
                return versionInfo;
            }

            try {
                // From here on, each setting is optional. A missing key or a non-Long value is
                // swallowed, and that setting keeps VersionInfo's default.
                versionInfo.setFilecount((int) ((Long) dataMap.get("filecount")).longValue());
            } catch (Exception e) {

            }

            try {
                versionInfo.setFilecountScreen((int) ((Long) dataMap.get("filecount_screen")).longValue());
            } catch (Exception e) {

            }
            try {
                versionInfo.setDuration((int) ((Long) dataMap.get("duration")).longValue());
            } catch (Exception e) {

            }
            try {
                versionInfo.setBitrate((Long) dataMap.get("bitrate"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setBitrate_world((Long) dataMap.get("bitrate_world"));

            } catch (Exception e) {

            }

            try {
                Object valueObj = dataMap.get("mj_popup_checked");
                // Set only when present, so an absent mj_popup_checked keeps the default instead
                // of triggering an unboxing failure.
                if (null != valueObj)
                    versionInfo.setMj_popup_checked((int) ((Long) valueObj).longValue());
            } catch (Exception e) {

            }

            try {
                versionInfo.setLive_request_redemand_time((Long) dataMap.get("live_request_redemand_time"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setLive_video_width((Long) dataMap.get("live_video_width"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setLive_video_width_world((Long) dataMap.get("live_video_width_world"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setChatstarcount((Long) dataMap.get("chatstarcount"));

            } catch (Exception e) {

            }

            try {
                // String concatenation never fails, so an absent chatstarcolor is stored as the
                // four-character text null rather than as a null reference.
                versionInfo.setChatstarcolor("" + dataMap.get("chatstarcolor"));

            } catch (Exception e) {

            }

            try {

                // ads_seq is set only when present, and only if it is a String.
                Object valueObj = dataMap.get("ads_seq");
                if (null != valueObj) {
                    versionInfo.setAds_seq((String) valueObj);
                }

            } catch (Exception e) {
            }
            try {
                HashMap<String, String> mm = new HashMap<>();
                // The same all-or-nothing copy of String entries as in the live and user parsers.
                Map<String, Object> privateuser = (Map<String, Object>) dataMap.get("background_animation");
                Set<String> keys = privateuser.keySet();
                for (Iterator<String> iter = keys.iterator(); iter.hasNext(); ) {
                    String key = iter.next();
                    String m = (String) privateuser.get(key);
                    mm.put(key, m);
                }
                versionInfo.setBackground_animation(mm);

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_bitrate((Long) dataMap.get("screen_bitrate"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_live_video_width((Long) dataMap.get("screen_live_video_width"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_live_video_height((Long) dataMap.get("screen_live_video_height"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_bitrate_world((Long) dataMap.get("screen_bitrate_world"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_live_video_width_world((Long) dataMap.get("screen_live_video_width_world"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_live_video_height_world((Long) dataMap.get("screen_live_video_height_world"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setScreen_frame((Long) dataMap.get("screen_frame"));

            } catch (Exception e) {

            }

            try {
                // Narrowed to int like block_ver. The Long casts for the screen and upload
                // settings around it are stored unchanged.
                versionInfo.setIsRotateView((int) ((Long) dataMap.get("isRotateView")).longValue());
            } catch (Exception e) {

            }
            try {
                versionInfo.setLastNickTime((Long) dataMap.get("lastNickTime"));

            } catch (Exception e) {

            }

            try {
                versionInfo.setUploadtype((Long) dataMap.get("uploadtype"));

            } catch (Exception e) {

            }
            try {
                versionInfo.setUploadtype_world((Long) dataMap.get("uploadtype_world"));

            } catch (Exception e) {

            }

        }
        return versionInfo;
    }


    /**
     * Parses a node of profile chat entries keyed by push key. A null value returns null. A null
     * child makes parseProfileChatInfo return null and the following setKey throw, which ends the
     * loop; the items built so far are returned.
     */
    public static ArrayList<ProfileChatInfo> parseProfileChatInfoList(DataSnapshot data) {
        ArrayList<ProfileChatInfo> mFeedMainInfo;
        if (data.getValue() == null) {
            mFeedMainInfo = null;
        } else {
            mFeedMainInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    Map<String, Object> itemMap = (Map<String, Object>) map.get(s);

                    ProfileChatInfo info = DataSnapshotParser.parseProfileChatInfo(itemMap);
                    // The key is assigned after parsing, because the map parser has no access to
                    // the child's own key.
                    info.setKey(s);

                    mFeedMainInfo.add(info);
                }
            } catch (Exception e) {
            }
        }
        return mFeedMainInfo;
    }

    /**
     * Reads a single entry with getValue(true) and defers to the map overload. A non-map value
     * throws on the cast instead of returning null.
     */
    public static ProfileChatInfo parseProfileChatInfo(DataSnapshot data) {
        ProfileChatInfo result;
        if (data.getValue() == null) {
            result = null;
        } else {
            Map<String, Object> map = (Map<String, Object>) data.getValue(true);
            result = parseProfileChatInfo(map);
        }
        return result;
    }

    /**
     * Fills a ProfileChatInfo with one guard per field. Numeric fields accept a decimal String or
     * a Long, except comment_count and star_count, which must be Longs.
     */
    public static ProfileChatInfo parseProfileChatInfo(Map<String, Object> map) {
        ProfileChatInfo result;
        if (null == map) {
            return null;
        }
        result = new ProfileChatInfo();

        try {
            result.setMessage((String) map.get("message"));
        } catch (Exception e) {

        }
        try {
            result.setAuthor((String) map.get("author"));
        } catch (Exception e) {

        }
        try {
            result.setImgPath((String) map.get("imgPath"));
        } catch (Exception e) {

        }
        try {

            result.setUid((String) map.get("uid"));
        } catch (Exception e) {

        }
        try {
            result.setTimeStamp(Long.parseLong((String) map.get("timeStamp")));
        } catch (Exception e) {
            try {
                result.setTimeStamp((Long) map.get("timeStamp"));
            } catch (Exception e1) {
            }
        }

        try {
            // The "" + form never throws, so an absent vodKey or vodUid is stored as the text
            // null, not as a null reference.
            result.setVodKey("" + map.get("vodKey"));
        } catch (Exception e) {

        }
        try {

            result.setVodUid("" + map.get("vodUid"));
        } catch (Exception e) {

        }
        try {
            // The nested vodInfo is parsed with the same rules as a live node. An absent vodInfo
            // gives parseLiveInfoMap a null map, so null is stored, and a value that is not a map
            // is swallowed.
            result.setVodInfo(parseLiveInfoMap((Map<String, Object>) map.get("vodInfo")));
        } catch (Exception e) {

        }

        try {
            result.setType(Long.parseLong((String) map.get("type")));
        } catch (Exception e) {
            try {
                result.setType(((Long) map.get("type")).longValue());
            } catch (Exception e1) {
            }
        }

        try {
            // Same concatenate-then-parse order as isPrivate: a Long 1 or a String "1" both give
            // 1, and a missing key leaves isFeed unchanged.
            result.setIsFeed(Integer.parseInt("" + map.get("isFeed")));
        } catch (Exception e) {

            try {
                result.setIsFeed((int) Long.parseLong((String) map.get("isFeed")));
            } catch (Exception e1) {
            }
        }
        try {
            result.setPermission(Long.parseLong((String) map.get("permission")));
        } catch (Exception e) {
            try {
                result.setPermission((Long) map.get("permission"));
            } catch (Exception e1) {
            }
        }

        try {
            // Only a Long is accepted for these counts. A count stored as text fails the cast and
            // keeps its default.
            result.setComment_count((Long) map.get("comment_count"));
        } catch (Exception e) {
        }
        try {
            result.setStar_count((Long) map.get("star_count"));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reads a profile node with getValue(). A value that is not a map throws on the cast to the
     * caller. The five String fields each have their own guard.
     */
    public static ProfileInfo parseProfileInfo(DataSnapshot data) {
        ProfileInfo result;
        if (data.getValue() == null) {
            result = null;
        } else {
            result = new ProfileInfo();
            Map<String, Object> map = (Map<String, Object>) data.getValue();

            try {

                result.setImgPath((String) map.get("imgPath"));
            } catch (Exception e) {

            }
            try {
                result.setDisplayName((String) map.get("displayName"));
            } catch (Exception e) {

            }
            try {

                result.setDesc((String) map.get("desc"));
            } catch (Exception e) {

            }
            try {
                result.setUid((String) map.get("uid"));
            } catch (Exception e) {

            }
            try {

                result.setImgData((String) map.get("imgData"));
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Builds the viewer list from the node's child values. The child keys are ignored, and uid
     * comes from each child's own uid field. There is no outer guard, so any cast failure on a
     * child ends the method with that exception instead of a partial list.
     */
    public static ArrayList<ViewerInfo> parseViewerInfoList(DataSnapshot dataSnapShot) {
        ArrayList<ViewerInfo> viewerInfos;
        if (dataSnapShot.getValue() == null) {
            viewerInfos = null;
        } else {
            viewerInfos = new ArrayList<>();
            Map<String, Object> map = (Map<String, Object>) dataSnapShot.getValue();
            for (Object item : map.values()) {
                // Each child must be a HashMap; any other value throws straight out of
                // parseViewerInfoList.
                HashMap<String, Object> itemMap = (HashMap<String, Object>) item;
                ViewerInfo viewerInfo = new ViewerInfo();
                try {
                    viewerInfo.setImgPath((String) itemMap.get("imgPath"));
                } catch (Exception e) {
                }


                try {
                    // likePoint is taken only as a Long, and its value decides below whether the
                    // viewer is kept at all.
                    viewerInfo.setLikePoint((Long) itemMap.get("likePoint"));
                } catch (Exception e) {
                }

                try {
                    // starCount is delivered as a Long and narrowed to int. A value of any other
                    // type fails the cast, and starCount keeps its default.
                    viewerInfo.setStarCount(((Long) itemMap.get("starCount")).intValue());
                } catch (Exception e) {
                }

                try {
                    viewerInfo.setTime((Long) itemMap.get("time"));
                } catch (Exception e) {
                }

                try {
                    viewerInfo.setUid((String) itemMap.get("uid"));
                } catch (Exception e) {
                }

                try {
                    viewerInfo.setName((String) itemMap.get("name"));
                } catch (Exception e) {
                }
                // Only viewers whose likePoint reads above zero are returned. For example, a child
                // with likePoint 0 is dropped even when its other fields loaded.
                if(viewerInfo.getLikePoint()>0)
                viewerInfos.add(viewerInfo);
            }
        }
        return viewerInfos;
    }

    /**
     * Returns one CategoryInfo per child key. Unlike most parsers here, each failed field is
     * logged through ErrorLogger. A failure outside the field guards is also logged, and the items
     * gathered so far are returned.
     */
    public static ArrayList<CategoryInfo> parseCategoryInfos(DataSnapshot data) {
        ArrayList<CategoryInfo> categoryInfos = null;
        try {
            // The list is created before the null check, but an empty node still returns null, not
            // an empty list.
            categoryInfos = new ArrayList<>();
            if (data.getValue() == null) {
                return null;
            }
            Map<String, Object> map = (Map<String, Object>) data.getValue(true);

            for (String s : map.keySet()) {
                CategoryInfo item = new CategoryInfo();
                // The child key becomes the category key before any field is read, so an item
                // keeps its key even if all of its fields fail.
                item.setKey(s);
                Map<String, Object> itemMap = (Map<String, Object>) map.get(s);
                // Casting an absent key to String succeeds with null, so only a value of another
                // type is logged; missing fields pass silently as null.
                try {
                    item.setName((String) itemMap.get("name"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                try {
                    item.setOffImage((String) itemMap.get("offImage"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }
                try {
                    item.setOnImage((String) itemMap.get("onImage"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                try {
                    // sort must be a Long. A String such as "3" fails the cast, is logged, and
                    // leaves sort at its default.
                    item.setSort((Long) itemMap.get("sort"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }
                // Every category is added, however many of its fields failed; a child that is not
                // a map stops the loop earlier, at the cast above.
                categoryInfos.add(item);
            }

        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

        }
        return categoryInfos;
    }

    /**
     * Same structure as parseCategoryInfos: one EventInfo per child key, each field guarded and
     * logged, and an empty node returns null.
     */
    public static ArrayList<EventInfo> parseEventInfos(DataSnapshot data) {
        ArrayList<EventInfo> eventInfos = null;
        try {
            eventInfos = new ArrayList<>();
            if (data.getValue() == null) {
                return null;
            }
            Map<String, Object> map = (Map<String, Object>) data.getValue(true);

            for (String s : map.keySet()) {
                EventInfo item = new EventInfo();
                item.setKey(s);

                Map<String, Object> itemMap = (Map<String, Object>) map.get(s);
                try {
                    item.setTitle((String) itemMap.get("title"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                try {
                    item.setDesc((String) itemMap.get("desc"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }
                try {
                    item.setType((String) itemMap.get("type"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                try {
                    item.setImage((String) itemMap.get("image"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }
                try {
                    item.setUrl((String) itemMap.get("url"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                try {
                    item.setSort((Long) itemMap.get("sort"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }
                try {
                    // The event node uses the lowercase keys starttime and endtime, unlike the
                    // startTime and endTime of a live node. Both must be Longs.
                    item.setStartTime((Long) itemMap.get("starttime"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }
                try {
                    item.setEndTime((Long) itemMap.get("endtime"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                try {
                    // visible is stored as a Long without any filtering, so hidden events are
                    // still returned and callers decide what to show.
                    item.setVisible((Long) itemMap.get("visible"));
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

                }

                // Each event is added regardless of failed fields; ordering follows the key set of
                // the map returned by getValue(true).
                eventInfos.add(item);
            }

        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(DataSnapshotParser.class.getSimpleName(), e);

        }
        return eventInfos;
    }

    /**
     * Reads a single feed entry with getValue(). The map cast is unguarded, so a non-map value
     * throws to the caller. Numeric fields here accept only Longs, with no String fallback.
     */
    public static FeedMainInfo parseFeedMainInfo(DataSnapshot dataSnapShot) {
        FeedMainInfo result;
        if (dataSnapShot.getValue() == null) {
            result = null;
        } else {
            result = new FeedMainInfo();
            Map<String, Object> itemMap = (Map<String, Object>) dataSnapShot.getValue();
            try {
                result.setRoom_key((String) itemMap.get("room_key"));
            } catch (Exception e) {

            }
            try {
                result.setRoom_uid((String) itemMap.get("room_uid"));
            } catch (Exception e) {

            }
            try {
                result.setVideo((String) itemMap.get("video"));
            } catch (Exception e) {

            }
            try {
                result.setImgPath((String) itemMap.get("imgPath"));
            } catch (Exception e) {

            }
            try {
                result.setAuthor((String) itemMap.get("author"));
            } catch (Exception e) {

            }
            try {
                result.setMessage((String) itemMap.get("message"));
            } catch (Exception e) {

            }
            try {
                result.setTimeStamp((Long) itemMap.get("timeStamp"));
            } catch (Exception e) {

            }
            try {
                result.setUid((String) itemMap.get("uid"));
            } catch (Exception e) {

            }
            try {
                result.setType((Long) itemMap.get("type"));
            } catch (Exception e) {

            }
            try {
                result.setFeed_comment_count((Long) itemMap.get("feed_comment_count"));
            } catch (Exception e) {

            }
            try {
                result.setFeed_star_count((Long) itemMap.get("feed_star_count"));
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Parses a feed node with the same field rules as parseFeedMainInfo, setting each child key as
     * the entry key. An exception such as a non-map child is written to the Android log under the
     * tag plup and ends the loop, returning what was built.
     */
    public static ArrayList<FeedMainInfo> parseFeedMainInfoList(DataSnapshot data) {
        ArrayList<FeedMainInfo> mFeedMainInfo;
        if (data.getValue() == null) {
            mFeedMainInfo = null;
        } else {
            mFeedMainInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    FeedMainInfo info = new FeedMainInfo();
                    info.setKey(s);
                    Map<String, Object> itemMap = (Map<String, Object>) map.get(s);


                    try {
                        info.setRoom_key((String) itemMap.get("room_key"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setRoom_uid((String) itemMap.get("room_uid"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setVideo((String) itemMap.get("video"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setImgPath((String) itemMap.get("imgPath"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setAuthor((String) itemMap.get("author"));
                    } catch (Exception e) {

                    }

                    try {

                        info.setMessage((String) itemMap.get("message"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setTimeStamp((Long) itemMap.get("timeStamp"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setUid((String) itemMap.get("uid"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setType((Long) itemMap.get("type"));
                    } catch (Exception e) {

                    }


                    try {
                        info.setFeed_comment_count((Long) itemMap.get("feed_comment_count"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setFeed_star_count((Long) itemMap.get("feed_star_count"));
                    } catch (Exception e) {

                    }
                    // Entries whose uid is missing, not a String or empty are left out. For
                    // example, a child lacking uid is parsed fully and then dropped.
                    if (null != info && !TextUtils.isEmpty(info.getUid()))
                        mFeedMainInfo.add(info);
                }
            } catch (Exception e) {
                Log.e("plup", e.toString());
            }
        }
        return mFeedMainInfo;
    }

    /**
     * Parses profile chat children as feed entries, using only imgPath, author, message,
     * timeStamp, uid and type. room_key, room_uid, video and the feed counters are not read, so
     * they keep FeedMainInfo's defaults.
     */
    public static ArrayList<FeedMainInfo> parseFeedMainInfoListFromMainProfileChat(DataSnapshot data) {
        ArrayList<FeedMainInfo> mFeedMainInfo;
        if (data.getValue() == null) {
            mFeedMainInfo = null;
        } else {
            mFeedMainInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    FeedMainInfo info = new FeedMainInfo();
                    info.setKey(s);
                    Map<String, Object> itemMap = (Map<String, Object>) map.get(s);


                    try {
                        info.setImgPath((String) itemMap.get("imgPath"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setAuthor((String) itemMap.get("author"));
                    } catch (Exception e) {

                    }

                    try {

                        info.setMessage((String) itemMap.get("message"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setTimeStamp((Long) itemMap.get("timeStamp"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setUid((String) itemMap.get("uid"));
                    } catch (Exception e) {

                    }

                    try {
                        info.setType((Long) itemMap.get("type"));
                    } catch (Exception e) {

                    }


                    // The same filter as the main feed list: only entries with a non-empty uid are
                    // kept.
                    if (null != info && !TextUtils.isEmpty(info.getUid()))
                        mFeedMainInfo.add(info);
                }
            } catch (Exception e) {
                Log.e("plup", e.toString());
            }
        }
        return mFeedMainInfo;
    }

    /**
     * Wraps each child in an AdminSingoInfo without reading any fields, setting the child key and
     * the child's raw map. A child that is not a HashMap fails the cast, is logged under plup and
     * ends the loop.
     */
    public static ArrayList<AdminSingoInfo> parseFeedSingoInfoList(DataSnapshot data) {
        ArrayList<AdminSingoInfo> mFeedMainInfo;
        if (data.getValue() == null) {
            mFeedMainInfo = null;
        } else {
            mFeedMainInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    AdminSingoInfo info = new AdminSingoInfo();
                    info.setKey(s);
                    HashMap<String, Object> itemMap = (HashMap<String, Object>) map.get(s);
                    // The child map is handed over as it is, so reading its fields is left to
                    // AdminSingoInfo.
                    info.setHashMap(itemMap);
                    mFeedMainInfo.add(info);
                }
            } catch (Exception e) {
                Log.e("plup", e.toString());
            }
        }
        return mFeedMainInfo;
    }

    /**
     * Mirrors parseFeedSingoInfoList for AdminSingoLiveInfo: key plus raw HashMap per child, with
     * a logged stop on the first child that is not a HashMap.
     */
    public static ArrayList<AdminSingoLiveInfo> parseLiveSingoInfoList(DataSnapshot data) {
        ArrayList<AdminSingoLiveInfo> mFeedMainInfo;
        if (data.getValue() == null) {
            mFeedMainInfo = null;
        } else {
            mFeedMainInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    AdminSingoLiveInfo info = new AdminSingoLiveInfo();
                    info.setKey(s);
                    HashMap<String, Object> itemMap = (HashMap<String, Object>) map.get(s);
                    info.setHashMap(itemMap);
                    mFeedMainInfo.add(info);
                }
            } catch (Exception e) {
                Log.e("plup", e.toString());
            }
        }
        return mFeedMainInfo;
    }

    /**
     * Wraps each child in a ShopProducInfo holding its raw HashMap and key. Here the map is set
     * before the key, the reverse of the AdminSingo lists. A null node gives null, and the first
     * failing child is logged and ends the loop.
     */
    public static ArrayList<ShopProducInfo> parseShopProducInfoList(DataSnapshot data) {
        ArrayList<ShopProducInfo> mShopProducInfo;
        if (data.getValue() == null) {
            mShopProducInfo = null;
        } else {
            mShopProducInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    ShopProducInfo info = new ShopProducInfo();
                    HashMap<String, Object> itemMap = (HashMap<String, Object>) map.get(s);
                    info.setHashMap(itemMap);
                    info.setKey(s);
                    mShopProducInfo.add(info);
                }
            } catch (Exception e) {
                Log.e("plup", e.toString());
            }
        }
        return mShopProducInfo;
    }

    /**
     * Wraps a single node's raw HashMap in a ShopProducInfo. No key is assigned here, unlike in
     * the list parser, and the unguarded cast throws to the caller for a value that is not a
     * HashMap.
     */
    public static ShopProducInfo parseShopProducInfo(DataSnapshot data) {
        ShopProducInfo info;
        if (data.getValue() == null) {
            info = null;
        } else {
            info = new ShopProducInfo();
            HashMap<String, Object> itemMap = (HashMap<String, Object>) data.getValue();
            info.setHashMap(itemMap);
        }
        return info;
    }

    /**
     * Same as parseShopProducInfoList, but yields ShopProducBuyInfo records, each holding its
     * child's raw HashMap and key.
     */
    public static ArrayList<ShopProducBuyInfo> parseShopProducBuyInfoList(DataSnapshot data) {
        ArrayList<ShopProducBuyInfo> mShopProducInfo;
        if (data.getValue() == null) {
            mShopProducInfo = null;
        } else {
            mShopProducInfo = new ArrayList<>();
            try {
                Map<String, Object> map = (Map<String, Object>) data.getValue(true);
                for (String s : map.keySet()) {
                    ShopProducBuyInfo info = new ShopProducBuyInfo();
                    HashMap<String, Object> itemMap = (HashMap<String, Object>) map.get(s);
                    info.setHashMap(itemMap);
                    info.setKey(s);
                    mShopProducInfo.add(info);
                }
            } catch (Exception e) {
                Log.e("plup", e.toString());
            }
        }
        return mShopProducInfo;
    }

    /**
     * Single-node form of parseShopProducBuyInfoList. It sets no key, and a value that is not a
     * HashMap throws out of the method.
     */
    public static ShopProducBuyInfo parseShopProducBuyInfo(DataSnapshot data) {
        ShopProducBuyInfo info;
        if (data.getValue() == null) {
            info = null;
        } else {
            info = new ShopProducBuyInfo();
            HashMap<String, Object> itemMap = (HashMap<String, Object>) data.getValue();
            info.setHashMap(itemMap);
        }
        return info;
    }

}
