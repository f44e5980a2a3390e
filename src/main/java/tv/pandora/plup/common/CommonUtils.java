package tv.pandora.plup.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tv.pandora.plup.PlupConfig;
import tv.pandora.plup.R;
import tv.pandora.plup.data.JobList;
import tv.pandora.plup.data.ProfileInfo;
import tv.pandora.plup.ui.MainActivity;

/**
 * Shared helpers: the signed-in user, server time, time and number texts, screen sizes, device
 * and network facts, sharing to other apps, and capture files.
 */
public class CommonUtils {

    static final long SECOND = 1000L;
    /**
     * MINUTE is 60,000 ms, HOUR 3,600,000 ms and DAY 86,400,000 ms.
     */
    static final long MINUTE = 60 * SECOND;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String KAKAOTALK_PACKAGE = "com.kakao.talk";
    /** In-app link that MainActivity's deep link handling reads (uid, vod, starttime, profile_uid). */
    static final String APP_LINK = "plup://kakaolink";

    // ---- signed-in user ----

    /**
     * Uid of the signed-in account, from the live auth data or else the uid saved at login; ""
     * when nobody is signed in.
     */
    public static String getAuthUid(Context context) {
        // The live auth data wins. The saved uid is used while the auth data is null or has no
        // uid.
        AuthData auth = MainActivity.mAuthData;
        if (auth != null && !TextUtils.isEmpty(auth.getUid())) {
            return auth.getUid();
        }
        String uid = PlupConfig.PlupPreferences.getLoginUid(context);
        return uid == null ? "" : uid;
    }

    /**
     * Name given by the sign-in provider only: its display name, else the part of the e-mail
     * before '@', else "".
     */
    public static String getOnlyAuthDiaplayName() {
        String name = authData("displayName");
        if (TextUtils.isEmpty(name)) {
            String email = authData("email");
            // Without an '@', the whole e-mail text is returned.
            name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        }
        return name;
    }

    /** The profile name, falling back to the provider's name. */
    public static String getAuthDiaplayName() {
        ProfileInfo profile = MainActivity.mProfileInfo;
        if (profile != null && !TextUtils.isEmpty(profile.getDisplayName())) {
            return profile.getDisplayName();
        }
        return getOnlyAuthDiaplayName();
    }

    /** The profile image, falling back to the provider's picture; "" when neither is known. */
    public static String getAuthImgPath() {
        ProfileInfo profile = MainActivity.mProfileInfo;
        if (profile != null && !TextUtils.isEmpty(profile.getImgPath())) {
            return profile.getImgPath();
        }
        return authData("profileImageURL");
    }

    /** Like getAuthDiaplayName, but the user record's name comes before the provider's. */
    public static String getDisplayName() {
        ProfileInfo profile = MainActivity.mProfileInfo;
        if (profile != null && !TextUtils.isEmpty(profile.getDisplayName())) {
            return profile.getDisplayName();
        }
        if (MainActivity.mUserInfo != null && !TextUtils.isEmpty(MainActivity.mUserInfo.getDisplayName())) {
            return MainActivity.mUserInfo.getDisplayName();
        }
        return getOnlyAuthDiaplayName();
    }

    /** Like getAuthImgPath, but the user record's image comes before the provider's. */
    public static String getImgPath() {
        ProfileInfo profile = MainActivity.mProfileInfo;
        if (profile != null && !TextUtils.isEmpty(profile.getImgPath())) {
            return profile.getImgPath();
        }
        if (MainActivity.mUserInfo != null && !TextUtils.isEmpty(MainActivity.mUserInfo.getImgPath())) {
            return MainActivity.mUserInfo.getImgPath();
        }
        return authData("profileImageURL");
    }

    /**
     * Returns "" both when nobody is signed in and when the provider did not give this key.
     */
    private static String authData(String key) {
        AuthData auth = MainActivity.mAuthData;
        if (auth == null || auth.getProviderData() == null) {
            return "";
        }
        Object value = auth.getProviderData().get(key);
        return value == null ? "" : value.toString();
    }

    /** True when the signed-in user follows uid (uid is among the user's mysubscribers). */
    public static boolean isMyFriend(String uid) {
        // Any exception from the user record counts as not following.
        try {
            return uid != null && MainActivity.mUserInfo != null && MainActivity.mUserInfo.containMysubscribers(uid);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows a locally stored profile at once: its name, and its image or the default avatar.
     */
    public static void setProfileInfoFromDB(Context context, ProfileInfo info, TextView nameView, ImageView imageView) {
        if (nameView != null) {
            nameView.setText(info.getDisplayName());
        }
        if (imageView == null) {
            return;
        }
        String path = info.getImgPath();
        // An empty path shows the default avatar, so the view never keeps an earlier image.
        if (TextUtils.isEmpty(path)) {
            imageView.setImageResource(R.drawable.img_profile_d);
        } else if (imageView instanceof SimpleDraweeView) {
            ((SimpleDraweeView) imageView).setImageURI(Uri.parse(path));
        } else {
            // Other image views go through ImageLoader. A SimpleDraweeView loads the URI itself.
            ImageLoader.getInstance().displayImage(path, imageView);
        }
    }

    // ---- time ----

    /** Device time corrected by the offset the database server reported. */
    public static long getServerTimestamp() {
        // The offset may be negative: device time 1,000,000 with offset -2,000 gives 998,000.
        return System.currentTimeMillis() + MainActivity.mServerTimeOffset;
    }

    /**
     * How long ago time was, seen from now: under a minute (or in the future) "just now", then
     * whole minutes, whole hours, whole days up to 6, and from 7 days on the date (yyyy.MM.dd).
     */
    public static String getTimeBefore(Context context, long now, long time) {
        long diff = now - time;
        // A future time gives a negative diff and also reads "just now".
        if (diff < MINUTE) {
            return context.getString(R.string.common_time_just_now);
        } else if (diff < HOUR) {
            // Counts round down: 119 seconds reads 1 minute, and 90 minutes reads 1 hour.
            return context.getString(R.string.common_time_minutes_ago, diff / MINUTE);
        } else if (diff < DAY) {
            return context.getString(R.string.common_time_hours_ago, diff / HOUR);
        } else if (diff < 7 * DAY) {
            return context.getString(R.string.common_time_days_ago, diff / DAY);
        }
        return getTimestampByDateOnText(time);
    }

    /**
     * A remaining wait in its largest whole unit, rounded up so it never reads shorter than it
     * is: 5 days, 6 min, and 600 ms gives 1 sec.
     */
    public static String getTimeText(Context context, long millis) {
        if (millis >= DAY) {
            // Rounding up means 25 hours reads 2 days, and 61 minutes reads 2 hours.
            return context.getString(R.string.common_time_days, ceil(millis, DAY));
        } else if (millis >= HOUR) {
            return context.getString(R.string.common_time_hours, ceil(millis, HOUR));
        } else if (millis >= MINUTE) {
            return context.getString(R.string.common_time_minutes, ceil(millis, MINUTE));
        }
        // Zero or negative reads 0 seconds.
        return context.getString(R.string.common_time_seconds, ceil(Math.max(millis, 0), SECOND));
    }

    private static long ceil(long value, long unit) {
        // Example: 61,000 ms in minutes gives (61,000 + 59,999) / 60,000 = 2.
        return (value + unit - 1) / unit;
    }

    /** A play time as m:ss, or h:mm:ss from one hour on; negative counts as 0. */
    public static String getTimeSecondText(Context context, long millis) {
        // 3,725,000 ms gives 1:02:05, and 65,000 ms gives 1:05.
        long seconds = Math.max(millis, 0) / SECOND;
        if (seconds >= 3600) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** The calendar date of a time, yyyy.MM.dd in the device time zone. */
    public static String getTimestampByDateOnText(long time) {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(time));
    }

    // ---- texts ----

    /** Thousands separators: "12000" gives "12,000". Text that is not a whole number is returned as is. */
    public static String makePriceComma(String number) {
        try {
            // US symbols keep the separator a comma in every locale, and "-1500" gives "-1,500".
            // Null, "", and "12.5" come back unchanged.
            return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(Long.parseLong(number.trim()));
        } catch (Exception e) {
            return number;
        }
    }

    public static String getBroadCastTitle(Context context, String displayName, String title) {
        return context.getString(R.string.common_share_live_title, displayName, title == null ? "" : title);
    }

    public static String getBroadCastVodTitle(Context context, String displayName, String title) {
        return context.getString(R.string.common_share_vod_title, displayName, title == null ? "" : title);
    }

    /**
     * True when msg holds any blocked word. Spaces, punctuation and letter case are ignored on
     * both sides, so "b a-d" is caught by "bad".
     */
    public static boolean getSpecialBlock(ArrayList<String> blockWords, String msg) {
        if (blockWords == null || msg == null) {
            return false;
        }
        String text = plain(msg);
        for (String word : blockWords) {
            String w = plain(word);
            // A word that is empty once stripped is skipped, since "" would match every message.
            if (w.length() > 0 && text.contains(w)) {
                return true;
            }
        }
        return false;
    }

    private static String plain(String s) {
        return s.replaceAll("[\\s\\p{Punct}]", "").toLowerCase(Locale.US);
    }

    public static boolean StringFormatEmailCheck(String email) {
        // The part after '@' needs at least one dot followed by another label.
        return email != null && email.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * Index letter of a contact name: the initial consonant of a Hangul syllable (double
     * consonants under their single one, so the index stays short), the upper-case Latin letter,
     * or "#" for anything else.
     */
    public static String Direct(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        char c = name.charAt(0);
        // 0xAC00..0xD7A3 is the Hangul syllable block. Each initial consonant spans 21 vowels
        // times 28 endings, 588 syllables, so 0xB098 gives index 2, which is ㄴ.
        if (c >= 0xAC00 && c <= 0xD7A3) {
            return String.valueOf("ㄱㄱㄴㄷㄷㄹㅁㅂㅂㅅㅅㅇㅈㅈㅊㅋㅌㅍㅎ".charAt((c - 0xAC00) / 588));
        }
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        return "#";
    }

    /**
     * AES/CBC with PKCS5 padding; the key's UTF-8 bytes, cut or zero-padded to 16, serve as key
     * and IV. The result is URL-safe Base64 without line breaks, for use in links; "" for a null
     * text or on failure.
     */
    public static String AES_Encode(String text, String key) {
        if (text == null) {
            return "";
        }
        try {
            // Shorter keys are padded with zero bytes and longer ones are cut: a 3-byte key
            // becomes 16 bytes, 13 of them zero. A null key throws inside the try and gives "".
            byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
            // URL_SAFE uses '-' and '_' in place of '+' and '/'. The '=' padding is kept.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(CommonUtils.class.getSimpleName(), e);
            return "";
        }
    }

    /** Maps become JSONObjects and lists JSONArrays, all the way down; null becomes JSONObject.NULL. */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // Keys become text through String.valueOf, so a null key is stored as "null". A
                // null value leaves its key out, since JSONObject.put with null removes the key.
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if (object instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object value : (Iterable<?>) object) {
                array.put(toJSON(value));
            }
            return array;
        }
        // Strings, numbers and any other values pass through unchanged.
        return object;
    }

    // ---- screen ----

    public static int getDpToPix(Context context, double dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /** Full screen (status bar hidden) when remove is true, normal otherwise. */
    public static void removeStatusBar(Activity activity, boolean remove) {
        if (remove) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** One-button notice with the given message. */
    public static void showInfoDialog(Context context, int messageRes) {
        new ConfirmDialog2.Builder(context)
                .setTitle(R.string.dialog_info)
                .setMessage(messageRes)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .setHideNegativeButton(true)
                .show();
    }

    // ---- device ----

    /** True when a su binary or a superuser app is found on the device. */
    public static boolean getRootingCheck(Context context) {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
                "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            // A listed path counts as soon as it exists.
            if (new File(path).exists()) {
                return true;
            }
        }
        return ContextUtil.isPackageInstalled("eu.chainfire.supersu", context);
    }

    public static String getVersion(Context context) {
        try {
            // Returns "" also when the package manager cannot find this app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The device's Android id; "" when unavailable. */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getPhoneInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT
                + "), " + getScreenWidth(context) + "x" + getScreenHeight(context);
    }

    /** The SIM's own number as the network gives it; "" when unknown or not permitted. */
    public static String getLine1Number(Context context) {
        try {
            // A SecurityException when the phone permission is missing lands in the catch and
            // gives "".
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }

    /** The own number in international form (see PhoneNumberUtils.insertCountryNumber). */
    public static String getPhoneNumber(Context context) {
        return PhoneNumberUtils.insertCountryNumber(getLine1Number(context), getDefaultCountryIso(context));
    }

    /** Upper-case country of the SIM, else of the network, else of the device locale. */
    public static String getDefaultCountryIso(Context context) {
        String iso = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            iso = tm.getSimCountryIso();
            if (TextUtils.isEmpty(iso)) {
                iso = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(iso)) {
            // The locale country can itself be "", and then "" is returned.
            iso = Locale.getDefault().getCountry();
        }
        // "kr" gives "KR".
        return iso.toUpperCase(Locale.US);
    }

    /**
     * Phone contacts sorted by name, one per distinct number: orgPhonenum is the number as
     * stored, phonenum the international form.
     */
    public static ArrayList<Contact> getContactList(Context context, String countryIso) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        HashSet<String> seen = new HashSet<String>();
        // Sorted by display name, so when one number is stored twice, the first contact by name
        // keeps it.
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_ID},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (c == null) {
            return contacts;
        }
        try {
            while (c.moveToNext()) {
                String number = c.getString(1);
                String phone = PhoneNumberUtils.insertCountryNumber(number, countryIso);
                // Duplicates are found by the international form, so the same number written two
                // ways counts once. Numbers that give "" are skipped.
                if (TextUtils.isEmpty(phone) || !seen.add(phone)) {
                    continue;
                }
                Contact contact = new Contact();
                contact.setName(c.getString(0));
                contact.setOrgPhonenum(number);
                contact.setPhonenum(phone);
                contact.setPhotoid(c.getLong(2));
                contacts.add(contact);
            }
        } finally {
            c.close();
        }
        return contacts;
    }

    /** "WIFI", "MOBILE" and so on for the connected network, or "NONE". */
    public static String getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Example: "MOBILE:LTE". A network without a subtype name gives just its type.
        return TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getTypeName() + ":" + info.getSubtypeName();
    }

    // ---- admin ----

    /** Asks the server to end a live broadcast, as a "delete" job on its live entry. */
    public static void adminLiveBlock(Context context, String liveKey) {
        // The job carries the caller's uid and an empty data map, and the path ends in '/'.
        JobList job = new JobList(getAuthUid(context), "/live/" + liveKey + "/", new HashMap<String, Object>());
        job.setType("delete");
        // push() gives each job a new time-ordered key, so jobs never overwrite one another.
        new Firebase(PlupConfig.FIREBASE_URL).child("JobList").push().setValue(job);
    }

    /** Queues a push to every user of a country; the push server reads the AllPush list. */
    public static void AllPush(String title, String content, String country, boolean devServer) {
        HashMap<String, Object> push = new HashMap<String, Object>();
        push.put("title", title);
        push.put("msg", content);
        push.put("country", country);
        push.put("dev", devServer);
        // Uses server-corrected time.
        push.put("timeStamp", getServerTimestamp());
        new Firebase(PlupConfig.FIREBASE_AUTH_URL).child("AllPush").push().setValue(push);
    }

    // ---- sharing to other apps ----

    public static void sendFacebookPost(Activity activity, String title, String url) {
        startShare(activity, facebookIntent(title, url, null));
    }

    public static void sendFacebookPost(Activity activity, String title, String url, String imgUrl) {
        startShare(activity, facebookIntent(title, url, imgUrl));
    }

    public static void sendFacebookPost(Fragment fragment, String title, String url) {
        try {
            fragment.startActivity(facebookIntent(title, url, null));
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(CommonUtils.class.getSimpleName(), e);
        }
    }

    /** Posts a feed text with its saved image. */
    public static void sendFacebookPostFeed(Activity activity, String message, Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startShare(activity, intent);
    }

    private static Intent facebookIntent(String title, String url, String imgUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The image link goes on its own line after the page link.
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(imgUrl) ? url : url + "\n" + imgUrl);
        return intent;
    }

    /**
     * Sends a broadcast to KakaoTalk as text: the title, the in-app link (uid = live key, or the
     * broadcaster for a VOD with its start time) and the screenshot link when there is one. The
     * image size only matters to link cards and is not part of a text share.
     */
    public static void sendKakaoTalkLink(Activity activity, String title, String key, String imgUrl, int width, int height,
                                         boolean isVod, long startTime) {
        Uri.Builder link = Uri.parse(APP_LINK).buildUpon()
                .appendQueryParameter("uid", key)
                .appendQueryParameter("vod", String.valueOf(isVod));
        if (isVod) {
            link.appendQueryParameter("starttime", String.valueOf(startTime));
        }
        sendKakaoText(activity, title + "\n" + link.build() + (TextUtils.isEmpty(imgUrl) ? "" : "\n" + imgUrl));
    }

    /** Sends a feed post to KakaoTalk with a link to the writer's profile. */
    public static void sendKakaoTalkLinkFromFeed(Activity activity, String message, String uid, String imgPath, int width,
                                                 int height, String author) {
        Uri link = Uri.parse(APP_LINK).buildUpon().appendQueryParameter("profile_uid", uid).build();
        sendKakaoText(activity, author + ": " + message + "\n" + link + (TextUtils.isEmpty(imgPath) ? "" : "\n" + imgPath));
    }

    private static void sendKakaoText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(KAKAOTALK_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startShare(activity, intent);
    }

    /** Opens the SMS app with the text filled in. */
    public static void sendSmsApp(Activity activity, String text) {
        // smsto: with no number leaves the choice of recipient to the user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        startShare(activity, intent);
    }

    /** A missing target app is logged, not thrown. */
    private static void startShare(Activity activity, Intent intent) {
        try {
            // A missing app throws ActivityNotFoundException, which lands here.
            activity.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(CommonUtils.class.getSimpleName(), e);
        }
    }

    // ---- files and bitmaps ----

    /** Removes the folder and everything in it; true when it is gone. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            // A child that fails to delete makes the final delete fail, so the method returns
            // false.
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // Also true when dir did not exist to begin with.
        return dir.delete() || !dir.exists();
    }

    /** Packs one file into a zip archive at zipPath, under the file's own name. */
    public static void gzipFile(String srcPath, String zipPath) throws IOException {
        File src = new File(srcPath);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
        InputStream in = new FileInputStream(src);
        try {
            zip.putNextEntry(new ZipEntry(src.getName()));
            copy(in, zip);
            zip.closeEntry();
        } finally {
            in.close();
            // Closing the zip stream writes the archive's directory. Without that, the file cannot
            // be read.
            zip.close();
        }
    }

    /**
     * Unpacks a zip archive made by gzipFile into outDir and returns the entry names in archive
     * order. Entries that would land outside outDir are skipped; a broken archive returns what
     * was unpacked so far.
     */
    public static ArrayList<String> ungzipFile(String zipPath, String outDir) {
        ArrayList<String> names = new ArrayList<String>();
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(zipPath));
            // The trailing separator makes an entry under a sibling folder such as "out2" fail the
            // prefix check for "out".
            String root = new File(outDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(outDir, entry.getName());
                // Canonical paths resolve "..", so an entry named "../x" is skipped.
                if (entry.isDirectory() || !out.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                // Parent folders are created per file because directory entries are skipped.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(zip, os);
                } finally {
                    os.close();
                }
                // A name is added only after its file is fully written.
                names.add(entry.getName());
            }
        } catch (IOException e) {
            ErrorLogger.INSTANCE.error(CommonUtils.class.getSimpleName(), e);
        } finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
            }
        }
        return names;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream. For a ZipInputStream, that is the end of the
        // current entry.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** What the view shows now, drawn into a new bitmap; null before it is laid out. */
    public static Bitmap viewToBitmap(View view) {
        // createBitmap rejects a zero width or height, hence the size check.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A copy of src with the app logo in the lower right corner, a fifth of the image wide. With
     * recycleSource, src is recycled once the copy is drawn.
     */
    public static Bitmap addWaterMark(Bitmap src, Context context, boolean recycleSource) {
        // The copy is mutable, since a Canvas needs one, and src stays untouched.
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        drawLogo(new Canvas(result), result.getWidth(), result.getHeight(), context);
        if (recycleSource) {
            src.recycle();
        }
        return result;
    }

    /**
     * A video frame with the screen's overlay (chat, buttons) stretched over it and the app logo
     * on top. A null overlay gives frame plus logo. With recycleSources, both inputs are recycled
     * once the result is drawn.
     */
    public static Bitmap addBroadcastWaterMark(Bitmap frame, Bitmap overlay, Context context, boolean recycleSources) {
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        if (overlay != null) {
            // A null source rect stretches the whole overlay over the frame, whatever their sizes.
            canvas.drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        }
        // Drawn last, so the logo sits above the overlay.
        drawLogo(canvas, result.getWidth(), result.getHeight(), context);
        if (recycleSources) {
            frame.recycle();
            if (overlay != null) overlay.recycle();
        }
        return result;
    }

    private static void drawLogo(Canvas canvas, int width, int height, Context context) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_actionbar_logo_white);
        if (logo == null) {
            return;
        }
        int w = width / 5;
        // Keeps the logo's aspect ratio: a 300 by 100 logo on a 1080-wide image is drawn 216 by 72
        // with a 27 px margin. The max(1) calls prevent a division by zero and a zero height.
        int h = Math.max(1, w * logo.getHeight() / Math.max(1, logo.getWidth()));
        int margin = width / 40;
        canvas.drawBitmap(logo, null, new Rect(width - margin - w, height - margin - h, width - margin, height - margin), null);
        // Decoded on every call and recycled here, so nothing is cached.
        logo.recycle();
    }

    /** Saves a capture under a name taken from the current time; see saveBitmap. */
    public static String saveCaptureImagePath(Context context, Bitmap bitmap, boolean waterMark) {
        return saveBitmap(context, bitmap, waterMark, "capture_" + System.currentTimeMillis());
    }

    /**
     * Writes bitmap as JPEG "fileName.jpg" into the app's capture folder, watermarked when asked.
     * Returns the path, or "" for a null bitmap or a failed write.
     */
    static String saveBitmap(Context context, Bitmap bitmap, boolean waterMark, String fileName) {
        if (bitmap == null) {
            return "";
        }
        try {
            // The watermark goes on a copy. The caller's bitmap is never changed or recycled here.
            Bitmap out = waterMark ? addWaterMark(bitmap, context, false) : bitmap;
            File dir = context.getExternalFilesDir("capture");
            if (dir == null) {
                // getExternalFilesDir returns null when external storage is unavailable.
                dir = new File(context.getCacheDir(), "capture");
            }
            dir.mkdirs();
            // An existing file with the same name is overwritten.
            File file = new File(dir, fileName + ".jpg");
            OutputStream os = new FileOutputStream(file);
            try {
                // JPEG at quality 90, so any transparency is lost.
                out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
            if (out != bitmap) {
                // Only the copy made above is recycled.
                out.recycle();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            ErrorLogger.INSTANCE.error(CommonUtils.class.getSimpleName(), e);
            return "";
        }
    }
}
