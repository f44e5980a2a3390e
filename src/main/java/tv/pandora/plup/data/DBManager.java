/*
 * Keeps the app's local SQLite data in one database file opened through an inner SQLiteOpenHelper.
 * That data covers profiles, live-call and profile-chat request times, a log list, live titles,
 * block words and received push payloads. Callers get one shared instance from createInstnace.
 * Every public method is synchronized and fetches the database through rw() or ro(), so the first
 * call opens the file and triggers onCreate (createTables) or onUpgrade (DBUpdate). Writes mostly
 * use replace, which keeps one row per primary key. Reads walk a cursor into Strings, longs,
 * ProfileInfo or LogInfo, returning -1, null or an empty list when nothing matches or the query
 * throws.
 */
package tv.pandora.plup.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class DBManager {
	private static final String TAG = "dev.DBManager";
	
    /**
     * Used by isNotExistDB for the databaseList lookup and passed on to DBUpdate during upgrades.
     */
    Context mContext = null;
	/**
	 * Shared instance handed out by createInstnace; stays null until the first call.
	 */
	private static DBManager mdbmgr = null;
	private MyDatabaseOpenHelper mHelper = null;

	/**
	 * Both accessors go through the helper, which opens the database file on first use and runs
	 * onCreate or onUpgrade before returning; later calls get the database the helper already
	 * holds open.
	 */
	public synchronized SQLiteDatabase ro() {
		return  mHelper.getReadableDatabase();
	}
	public synchronized SQLiteDatabase rw() {
		return mHelper.getWritableDatabase();
	}
	
	public DBManager(Context c) {
        mContext = c;
		mHelper = new MyDatabaseOpenHelper(c);
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards; the
	 * context given first is the one kept, and later arguments are ignored.
	 */
	public static DBManager createInstnace(Context cxt) {
		return (mdbmgr != null) ? mdbmgr : (mdbmgr = new DBManager(cxt));
	}

	/**
	 * Deletes every row of the eight tables that createTables builds, leaving the tables and their
	 * schema in place. Each deleteTable call catches its own failure, so one failing table does
	 * not stop the rest.
	 */
	public synchronized void deleteAllDB() {
        prof p = prof.enter();
        deleteTable(DB_TABLE_PROFILE);
		deleteTable(DB_TABLE_LIVECALLPUSH);
		deleteTable(DB_TABLE_LIVE_TITLE);
		deleteTable(DB_TABLE_PROFILECHAT);
		deleteTable(DB_TABLE_LOGLIST);
        deleteTable(DB_TABLE_MYTAG_LIST);
        deleteTable(DB_TABLE_BLOCK_WORD_LIST);
        deleteTable(DB_TABLE_PUSH_GET_LIST);
        prof.exit(p);
	}
	
	/**
	 * A null where clause deletes all rows and yields the number deleted; if the delete throws,
	 * the error goes to prof.exception and 0 is returned.
	 */
	public synchronized int deleteTable(String tablename) {
		int result = 0;
        prof p = prof.enter("tablename="+tablename);
		try {
			result = rw().delete(tablename, null, null);
        } catch (Exception e) {
            prof.exception(e);
        }
        prof.exit(p);

		return result;
	}

	public synchronized void closeDBManager() {
	}
	
	/**
	 * Runs from onCreate for a brand-new file, with all CREATE statements in one transaction so
	 * they are committed together. The profile table already includes desc here, which is why
	 * DBUpdate only has to add that column to older files.
	 */
	private synchronized void createTables(SQLiteDatabase sqlitedb) {
        prof p = prof.enter();

		sqlitedb.beginTransaction();
		String createSql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_PROFILE
	                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
	                + ", " + DB_RECORD_DISPLAYNAME + " TEXT"
	                + ", " + DB_RECORD_IMGPATH + " TEXT"
                    + ", " + DB_RECORD_DESC + " TEXT"
	                + ", " + DB_RECORD_IMGDATA + " TEXT"
	                + ");";

		sqlitedb.execSQL(createSql);

        String createSql2 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_LIVECALLPUSH
                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createSql2);
		
		String createSql3 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_LIVE_TITLE
                + " (" + DB_RECORD_BNO + " integer NOT NULL PRIMARY KEY AUTOINCREMENT"
                + ", " + DB_RECORD_MEMO + " TEXT DEFAULT ('')"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

		sqlitedb.execSQL(createSql3);

        String createSql4 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_PROFILECHAT
                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";
	
		sqlitedb.execSQL(createSql4);

        String createTable8 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_LOGLIST
                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createTable8);

        String createTable9 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_MYTAG_LIST
                + " (" + DB_RECORD_TAG_PRIMARY_KEY + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_TAG_key + " TEXT"
                + ", " + DB_RECORD_TAG_tag + " TEXT"
                + ", " + DB_RECORD_TAG_type + " Numeric DEFAULT (1) "
                + ", " + DB_RECORD_TAG_sort + " Numeric DEFAULT (0) "
                + ", " + DB_RECORD_TAG_seleted + " Numeric DEFAULT (0) "
                + ");";

        sqlitedb.execSQL(createTable9);

        String createTable10 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_BLOCK_WORD_LIST
                + " (" + DB_RECORD_DESC + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createTable10);

        String createTable12 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_PUSH_GET_LIST
                + " (" + DB_RECORD_BNO + " integer NOT NULL PRIMARY KEY AUTOINCREMENT" //作為排序來用
                + ", " + DB_RECORD_TAG_type + " Numeric DEFAULT (1) " //是否已讀
                + ", " + DB_RECORD_MEMO + " TEXT DEFAULT ('')"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createTable12);

		sqlitedb.setTransactionSuccessful();
		sqlitedb.endTransaction();

        prof.exit(p);
	}

	/**
	 * Returns true when the app's database list has no entry named DB_NAME, that is, before the
	 * helper has created the file; it does not open the database.
	 */
	public synchronized boolean isNotExistDB() {
		boolean result =false;

		String[] ss = mContext.databaseList();

		for(String s : ss) {
            if (s.equals(DB_NAME)) {
				result = false;
				return result;
			}
		}
		result = true;
		return result;
	}
    /**
     * Called from onUpgrade with the old version as text, which serves only as the prof label. It
     * first checks whether the profile table already has desc. Then, in one transaction, it
     * creates any of the other tables still missing and, if needed, adds desc with ALTER TABLE, so
     * running it over an up-to-date file changes nothing.
     */
    private synchronized void DBUpdate(SQLiteDatabase sqlitedb, Context context, String ver) {
        Cursor mCount =null;
        boolean isAddColumDesc=true;
        try {
	        String sql = "PRAGMA table_info(" +DB_TABLE_PROFILE+ ");";
	        mCount = sqlitedb.rawQuery(sql, null);
        } catch (Exception e) {
        }
        if(mCount!=null){
            if(mCount.moveToFirst()){
                do{
        	        String name = mCount.getString(1);
        	        if(DB_RECORD_DESC.equals(name)){
        	            isAddColumDesc = false;
        	            break;
        	        }
                }while (mCount.moveToNext());
            }
       		mCount.close();
        } else {
            isAddColumDesc = false;
        }

        prof p = prof.enter(ver);
        sqlitedb.beginTransaction();

        // CREATE TABLE IF NOT EXISTS leaves existing tables untouched, so only tables the old file
        // lacks are created here.
        String createSql2 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_LIVECALLPUSH
                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createSql2);
		
		String createSql3 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_LIVE_TITLE
                + " (" + DB_RECORD_BNO + " integer NOT NULL PRIMARY KEY AUTOINCREMENT"
                + ", " + DB_RECORD_MEMO + " TEXT"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

		sqlitedb.execSQL(createSql3);

        String createSql4 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_PROFILECHAT
                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";
	
		sqlitedb.execSQL(createSql4);

        String createTable_8 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_LOGLIST
                + " (" + DB_RECORD_UID + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createTable_8);

        String createTable9 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_MYTAG_LIST
                + " (" + DB_RECORD_TAG_PRIMARY_KEY + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_TAG_key + " TEXT"
                + ", " + DB_RECORD_TAG_tag + " TEXT"
                + ", " + DB_RECORD_TAG_type + " Numeric DEFAULT (1) "
                + ", " + DB_RECORD_TAG_sort + " Numeric DEFAULT (0) "
                + ", " + DB_RECORD_TAG_seleted + " Numeric DEFAULT (0) "
                + ");";

        sqlitedb.execSQL(createTable9);

        String createTable10 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_BLOCK_WORD_LIST
                + " (" + DB_RECORD_DESC + " TEXT PRIMARY KEY"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createTable10);

        String createTable12 = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_PUSH_GET_LIST
                + " (" + DB_RECORD_BNO + " integer NOT NULL PRIMARY KEY AUTOINCREMENT" //作為排序來用
                + ", " + DB_RECORD_TAG_type + " Numeric DEFAULT (1) " //是否已讀
                + ", " + DB_RECORD_MEMO + " TEXT DEFAULT ('')"
                + ", " + DB_RECORD_LONGDATETIME + " Numeric DEFAULT (-1)"
                + ");";

        sqlitedb.execSQL(createTable12);

        // ADD COLUMN appends desc as a nullable TEXT column, so existing profile rows hold null
        // there.
        if(isAddColumDesc){
            String createSql_d = "ALTER TABLE " + DB_TABLE_PROFILE+ " ADD COLUMN " + DB_RECORD_DESC+" TEXT;";
		    sqlitedb.execSQL(createSql_d);
        }

        sqlitedb.setTransactionSuccessful();
        sqlitedb.endTransaction();

        prof.exit(p);
    }

    /**
     * Clears the live-title history; a SQLite failure is logged and swallowed.
     */
    public synchronized void delLiveTitleAll() {
        try {
            rw().delete(DB_TABLE_LIVE_TITLE, null, null);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    /**
     * Inserts a new row rather than replacing, so repeated memos stay as separate entries; the
     * automatic bno fixes their order.
     */
    public synchronized void addLiveTitle(String memo, long datetime) {
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_MEMO, memo);
        values.put(DB_RECORD_LONGDATETIME, datetime);

        try {
            rw().insert(DB_TABLE_LIVE_TITLE, null, values);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }
    /**
     * Returns memos oldest first by bno, or an empty list when the table is empty or the query
     * fails.
     */
    public synchronized ArrayList<String> getLiveTitleList() {
        ArrayList<String> resultData = new ArrayList<String>();
        String order = DB_RECORD_BNO+" asc ";

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_LIVE_TITLE, null, null, null, null, null, order);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    resultData.add(c.getString(c.getColumnIndex(DB_RECORD_MEMO)));
                } while (c.moveToNext());
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }

	/**
	 * replace keeps one row per uid because uid is the primary key: a second call for the same uid
	 * overwrites its time. The begin, mark and end calls each go through rw(), which works because
	 * the helper hands back the same open database each time.
	 */
	public synchronized void addLiveRequest(String uid, long datetime) {
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_UID, uid);
        values.put(DB_RECORD_LONGDATETIME, datetime);

        rw().replace(DB_TABLE_LIVECALLPUSH, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }
	
    /**
     * Returns the stored time for uid, or -1 when no row matches or the query throws.
     * String.valueOf turns a null uid into the text "null", which is then matched literally.
     */
    public synchronized long getLiveRequest(String uid) {
		long resultData = -1;
        String sql = DB_RECORD_UID +"=?";

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_LIVECALLPUSH, null, sql, new String[]{String.valueOf(uid)}, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                resultData = c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME));
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }

    /**
     * Same keyed replace as addLiveRequest, on the log list: one row per uid holding its latest
     * time.
     */
    public synchronized void addLogList(String uid, long datetime) {
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_UID, uid);
        values.put(DB_RECORD_LONGDATETIME, datetime);

        rw().replace(DB_TABLE_LOGLIST, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }

    public synchronized long getLogList(String uid) {
        long resultData = -1;
        String sql = DB_RECORD_UID +"=?";

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_LOGLIST, null, sql, new String[]{String.valueOf(uid)}, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                resultData = c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME));
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }

    /**
     * Counts log rows whose uid differs from Me. The -1 start value survives only if the query
     * failed or returned no row, so callers can tell a failure from an empty table's 0.
     */
    public synchronized int getLogListAllCount(String Me) {
        int count = -1;
        Cursor mCount=null;
        try {
            String sql = "select count(*) from " +DB_TABLE_LOGLIST+ " where "+DB_RECORD_UID+" !=? ";
            mCount = ro().rawQuery(sql, new String[]{String.valueOf(Me)});
        } catch (Exception e) {
        }
        if (mCount != null) {
            if (mCount.moveToFirst()) {
                count = mCount.getInt(0);
            }
            mCount.close();
        }
        return count;
    }

    /**
     * When endTime is positive, returns entries at or after endTime, excluding Me, newest first.
     * The ORDER BY rides inside the selection string and lands after WHERE because the orderBy
     * argument is null. With endTime of 0 or less, the empty selection matches every row,
     * including Me's, with no ordering.
     */
    public synchronized ArrayList<LogInfo> getLogListAll(String Me, long endTime) {
        ArrayList<LogInfo> resultData = new ArrayList<LogInfo>();
        String sql = "";
        String[] args = null;
        if(endTime>0){
            sql = DB_RECORD_LONGDATETIME +" >= " +endTime+" and "+DB_RECORD_UID+" !=? order by " +DB_RECORD_LONGDATETIME+ " desc";
            args = new String[]{String.valueOf(Me)};
        }

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_LOGLIST, null, sql, args, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    LogInfo mData = new LogInfo();
                    mData.setUid(c.getString(c.getColumnIndex(DB_RECORD_UID)));
                    mData.setDbTime(c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME)));
                    resultData.add(mData);
                } while (c.moveToNext());
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }

    /**
     * Loads a page of older entries. For startTime 5000 and count 20, it returns up to 20 rows
     * with time below 5000, excluding Me, newest first, so the oldest returned time can serve as
     * the next startTime. If either argument is not positive, the selection stays empty and every
     * row comes back unordered.
     */
    public synchronized ArrayList<LogInfo> getLogListAllCount(String Me, long startTime, int count) {
        ArrayList<LogInfo> resultData = new ArrayList<LogInfo>();
        String sql = "";
        String[] args = null;

        if (startTime > 0 && count > 0) {
            sql = DB_RECORD_LONGDATETIME + " < " + startTime + " and "+DB_RECORD_UID+" !=? order by " + DB_RECORD_LONGDATETIME + " desc limit " + count;
            args = new String[]{String.valueOf(Me)};
        }

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_LOGLIST, null, sql, args, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    LogInfo mData = new LogInfo();
                    mData.setUid(c.getString(c.getColumnIndex(DB_RECORD_UID)));
                    mData.setDbTime(c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME)));
                    resultData.add(mData);
                } while (c.moveToNext());
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }

    /**
     * Deletes the row for uid, if any; a SQLite failure is logged and not rethrown.
     */
    public synchronized void removeLogList(String uid) {
        String sql = DB_RECORD_UID +"=?";
        try {
            rw().delete(DB_TABLE_LOGLIST, sql, new String[]{String.valueOf(uid)});
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }
	
	/**
	 * One row per uid via replace, like addLiveRequest, in the profile-chat table.
	 */
	public synchronized void addProfileChatRequest(String uid, long datetime) {
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_UID, uid);
        values.put(DB_RECORD_LONGDATETIME, datetime);

        rw().replace(DB_TABLE_PROFILECHAT, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }
	
    /**
     * Returns -1 when uid has no profile-chat entry or the query fails.
     */
    public synchronized long getProfileChatRequest(String uid) {
		long resultData = -1;
        String sql = DB_RECORD_UID +"=?";

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_PROFILECHAT, null, sql, new String[]{String.valueOf(uid)}, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                resultData = c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME));
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }
	
	/**
	 * replace deletes the old row for uid before inserting, so any column not put here becomes
	 * null: this overload clears desc.
	 */
	public synchronized void addProfileInfo(String uid, String displayName, String imgpath, String imgdata) {
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_UID, uid);
        values.put(DB_RECORD_DISPLAYNAME, displayName);
        values.put(DB_RECORD_IMGPATH, imgpath);
        values.put(DB_RECORD_IMGDATA, imgdata);

        rw().replace(DB_TABLE_PROFILE, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }
	
	public synchronized void addProfileInfo(String uid, String displayName, String imgpath, String imgdata, String desc) {
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_UID, uid);
        values.put(DB_RECORD_DISPLAYNAME, displayName);
        values.put(DB_RECORD_IMGPATH, imgpath);
        values.put(DB_RECORD_IMGDATA, imgdata);

        values.put(DB_RECORD_DESC, desc);

        rw().replace(DB_TABLE_PROFILE, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }
	
	/**
	 * Writes only name and image path; because replace swaps the whole row, imgdata and desc of an
	 * existing profile become null.
	 */
	public synchronized void addProfileInfo(String uid, String displayName, String imgpath) {
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_UID, uid);
        values.put(DB_RECORD_DISPLAYNAME, displayName);
    	values.put(DB_RECORD_IMGPATH, imgpath);

        rw().replace(DB_TABLE_PROFILE, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }

    /**
     * Passes every stored field of profileInfo to the five-argument overload, so no column is
     * cleared.
     */
    public synchronized void addProfileInfo(ProfileInfo profileInfo) {
        addProfileInfo(profileInfo.getUid(), profileInfo.getDisplayName(), profileInfo.getImgPath(),
          profileInfo.getImgData(), profileInfo.getDesc());
    }

    /**
     * Returns null when no row matches or the query fails. Otherwise it returns a new ProfileInfo
     * with display name, image path, image data and desc filled from the row; uid is not set from
     * the row.
     */
    public synchronized ProfileInfo getProfileInfo(String uid) {
        ProfileInfo resultData =  null;
        String sql = DB_RECORD_UID +"=?";

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_PROFILE, null, sql, new String[]{String.valueOf(uid)}, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
            	resultData = new ProfileInfo();
                resultData.setDisplayName(c.getString(c.getColumnIndex(DB_RECORD_DISPLAYNAME)));
                resultData.setImgPath(c.getString(c.getColumnIndex(DB_RECORD_IMGPATH)));
                resultData.setImgData(c.getString(c.getColumnIndex(DB_RECORD_IMGDATA)));
                resultData.setDesc(c.getString(c.getColumnIndex(DB_RECORD_DESC)));
            }
        }

        if (c != null)
            c.close();

        return resultData;
    }

    /**
     * Replaces the whole block-word list. The old rows are deleted first, outside the transaction,
     * then each word is written with the same time. desc is the primary key, so duplicate words
     * collapse to one row, and a null or empty list leaves the table empty.
     */
    public synchronized void setBlockWordList(ArrayList<String> list, long time){
        removeBlockWordList();

        rw().beginTransaction();
        if(list!=null &&list.size()>0){
            for(String mHashTagInfo: list){
                ContentValues values = new ContentValues();
                values.put(DB_RECORD_DESC, mHashTagInfo);
                values.put(DB_RECORD_LONGDATETIME, time);
                rw().replace(DB_TABLE_BLOCK_WORD_LIST, null, values);
            }
        }
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }

    /**
     * Returns the first positive time found while scanning rows, which after setBlockWordList is
     * the time shared by all of them. It returns -1 when the table is empty, no time is positive,
     * or the query fails.
     */
    public synchronized long getBlockWordTime(){
        long re = -1;
        ArrayList<Long> resultData = new ArrayList<Long>();

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_BLOCK_WORD_LIST, null,  null, null, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    long mData = c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME));
                    if(mData>0) {
                        resultData.add(mData);
                        break;
                    }
                } while (c.moveToNext());
            }
        }

        if (c != null) c.close();
        if(resultData.size()>0) re = resultData.get(0);
        return re;
    }

    /**
     * Returns the stored words in cursor order, skipping null or empty entries.
     */
    public synchronized ArrayList<String> getBlockWordList() {
        ArrayList<String> resultData = new ArrayList<String>();

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_BLOCK_WORD_LIST, null,  null, null, null, null, null);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String mData = c.getString(c.getColumnIndex(DB_RECORD_DESC));
                    if(!TextUtils.isEmpty(mData))
                        resultData.add(mData);
                } while (c.moveToNext());
            }
        }

        if (c != null) c.close();

        return resultData;
    }

    /**
     * An empty where clause adds no WHERE to the DELETE, so every row is removed.
     */
    private synchronized void removeBlockWordList() {
        String sql = "";
        try {
            rw().delete(DB_TABLE_BLOCK_WORD_LIST, sql, null);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    /**
     * Keeps the push table near 30 rows. The list comes back newest first, so index 29 is the 30th
     * newest bno, and deleting every bno up to it leaves 29 rows before the insert. With bno 1 to
     * 31 present, index 29 is bno 2: rows 1 and 2 go, and the insert brings the count to 30. At
     * exactly 30 rows nothing is trimmed, so the table reaches 31 until the next call. A failure
     * in the trim is swallowed so the insert still runs.
     */
    public synchronized void addPushGetList(String jsonString, long time) {
        try{
            ArrayList<LogInfo> list = getPushGetList();
            if(list!=null && list.size()>30){
                removePushGetListOld(list.get(29).getUid());
            }
        } catch (Exception e){

        }
        rw().beginTransaction();
        // Only memo and time are set; bno is assigned automatically and type takes its default of
        // 1.
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_MEMO, jsonString);
        values.put(DB_RECORD_LONGDATETIME, time);
        rw().replace(DB_TABLE_PUSH_GET_LIST, null, values);
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }

    /**
     * Marks one entry read by setting type to 0; bno is the row key as text, the same value
     * getPushGetList stores as a LogInfo uid.
     */
    public synchronized void setPushGetListRead(String bno) {
        String sql = DB_RECORD_BNO + "=?";
        rw().beginTransaction();
        ContentValues values = new ContentValues();
        values.put(DB_RECORD_TAG_type, 0);
        rw().update(DB_TABLE_PUSH_GET_LIST, values, sql, new String[]{String.valueOf(bno)});
        rw().setTransactionSuccessful();
        rw().endTransaction();
    }

    /**
     * Returns every push row newest first. Each LogInfo carries bno as its uid, the type flag as
     * its new-data value, the time, and the memo as desc only when the memo is non-empty.
     */
    public synchronized ArrayList<LogInfo> getPushGetList() {
        ArrayList<LogInfo> resultData = new ArrayList<LogInfo>();
        String order = DB_RECORD_BNO+" desc ";

        Cursor c = null;
        try {
            c = ro().query(DB_TABLE_PUSH_GET_LIST, null, null, null, null, null, order);
        } catch (SQLiteException e) {
        }
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    LogInfo m = new LogInfo();
                    m.setUid(c.getString(c.getColumnIndex(DB_RECORD_BNO)));
                    m.setNewData(c.getInt(c.getColumnIndex(DB_RECORD_TAG_type)));
                    m.setDbTime(c.getLong(c.getColumnIndex(DB_RECORD_LONGDATETIME)));
                    String mData = c.getString(c.getColumnIndex(DB_RECORD_MEMO));
                    if(!TextUtils.isEmpty(mData)){
                        m.setDesc(mData);
                    }
                    resultData.add(m);
                } while (c.moveToNext());
            }
        }
        if (c != null)
            c.close();

        return resultData;
    }

    private synchronized void removePushGetListAll() {
        String sql = "";
        try {
            rw().delete(DB_TABLE_PUSH_GET_LIST, sql, null);
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    private synchronized void removePushGetList(String bno) {
        String sql = DB_RECORD_BNO +"=?";
        try {
            rw().delete(DB_TABLE_PUSH_GET_LIST, sql, new String[]{String.valueOf(bno)});
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

    /**
     * Deletes every row whose bno is at or below the given one; addPushGetList uses it to drop the
     * 30th newest row and all older ones.
     */
    private synchronized void removePushGetListOld(String bno) {
        String sql = DB_RECORD_BNO +"<=?";
        try {
            rw().delete(DB_TABLE_PUSH_GET_LIST, sql, new String[]{String.valueOf(bno)});
        } catch (SQLiteException e) {
            prof.exception(e);
        }
    }

	/**
	 * An inner, non-static class, so onCreate and onUpgrade can call the manager's createTables
	 * and DBUpdate and reach its mContext.
	 */
	private class MyDatabaseOpenHelper extends SQLiteOpenHelper {
		
		public MyDatabaseOpenHelper(Context context) {
			// No CursorFactory is passed; DB_VERSION_INT decides whether onCreate or onUpgrade
			// runs when the file is opened.
			super(context, DB_NAME, null, DB_VERSION_INT);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "DBManager onCreate()");
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "DBManager onUpgrade()");
			// Splits the old integer version into two-digit fields for the log label: 112 gives
			// major 112/10000 = 0, minor (112/100)%100 = 1 and patch 112%100 = 12, so "0.1.12".
			int major = oldVersion / 10000;
			int minor = (oldVersion / 100) % 100;
			int patch = oldVersion % 100;
			String version = String.format("%d.%d.%d", major, minor, patch);
			DBUpdate(db, mContext, version);
		}

	}

	/**
	 * enter returns null and exit does nothing, so calls to them log nothing; exception writes the
	 * throwable with Log.e.
	 */
	private static class prof {
        private prof(String msg) {
            msg_ = msg;
            time_ = new Date().getTime();
            Log.d(TAG, " >>> " + msg_);
        }
        private void close() {
            long endtime = new Date().getTime();
            Log.d(TAG, " <<< " + msg_ + " (" + (endtime - time_) + ") elapsed");
        }
		public static prof enter(String msg) { return null; }
		public static prof enter() { return null; }
		public static void exit(prof o) { }
		public static void exception(Throwable e) { Log.e(TAG, "Exception: " + e); }
		private long time_;
		private String msg_;
	}

	/**
	 * File name checked by isNotExistDB and opened by the helper.
	 */
	public static final String DB_NAME = "plup.db";

	public static final String DB_TABLE_PROFILE = "table_profile";
	public static final String DB_RECORD_UID = "uid";
	public static final String DB_RECORD_DISPLAYNAME = "displayname";
	public static final String DB_RECORD_IMGPATH = "imgpath";
    public static final String DB_RECORD_DESC = "desc";
	public static final String DB_RECORD_IMGDATA = "imgdata";

	public static final String DB_TABLE_LIVECALLPUSH = "table_live_call_push";
	public static final String DB_RECORD_LONGDATETIME = "longdatetime";

	public static final String DB_TABLE_LIVE_TITLE = "table_live_title";
	/**
	 * Autoincrementing key of the live-title and push tables; it fixes insertion order.
	 */
	public static final String DB_RECORD_BNO = "bno";
	public static final String DB_RECORD_MEMO = "memo";

	public static final String DB_TABLE_PROFILECHAT = "table_profile_chat";

    public static final String DB_TABLE_LOGLIST = "table_log_list";

    public static final String DB_TABLE_MYTAG_LIST = "table_tags_list";
    public static final String DB_RECORD_TAG_PRIMARY_KEY = "record_tag_key_primary";
    public static final String DB_RECORD_TAG_key = "record_tag_key";
    public static final String DB_RECORD_TAG_tag = "record_tag_tag";
    /**
     * Also used as the read flag of the push table.
     */
    public static final String DB_RECORD_TAG_type = "record_tag_type";
    public static final String DB_RECORD_TAG_sort = "record_tag_sort";
    public static final String DB_RECORD_TAG_seleted = "record_tag_seleted";

    public static final String DB_TABLE_BLOCK_WORD_LIST = "table_block_word_list";

    public static final String DB_TABLE_PUSH_GET_LIST = "table_push_get_list";

    public static final String DB_TABLE_BBSLIST = "table_bbslist";
    public static final String DB_RECORD_TITLE = "record_title";
    public static final String DB_RECORD_FAMLIY = "record_famliy";
    public static final String DB_RECORD_OPEN_BBS = "record_open_bbs";
    public static final String DB_RECORD_READ_LV = "record_read_lv";
    public static final String DB_RECORD_WRITER_LV = "record_writer_lv";
    public static final String DB_RECORD_COMMENT_LV = "record_comment_lv";
    public static final String DB_RECORD_ADMIN_LV = "record_admin_lv";

    public static final String DB_TABLE_CALENDAR = "table_carendar";
    public static final String DB_RECORD_YEAR = "year";
    public static final String DB_RECORD_MONTH = "month";
    public static final String DB_RECORD_DAY = "day";
    public static final String DB_RECORD_REPEAT = "repeat";
    public static final String DB_RECORD_CHINESE = "chinese";

    public static final String DB_VERSION = "1.1.2";
	/**
	 * Schema version given to the helper; raising it makes existing installs run onUpgrade and
	 * DBUpdate on the next open.
	 */
	public static final int DB_VERSION_INT = 112;
}
