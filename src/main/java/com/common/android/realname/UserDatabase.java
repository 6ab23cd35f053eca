/*
 * Stores one row per user in a local SQLite table keyed by uid, holding profile fields plus
 * activity counters, and offers insert, update, lookup and delete calls over it. The constructor
 * opens a writable database through the nested helper. The helper creates the table on first open
 * and drops and recreates it on a version change. Every method then reuses that one handle until
 * close. Activity tracking reads a value and then writes it back. The date update clears the daily
 * counter whenever the date changes, so it has to run before that day's time is added, or the
 * added time is wiped.
 */
package com.common.android.realname;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.utils.TLog;

public class UserDatabase {

    private static final String TAG = "UserDatabase";

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "user.db";

    private static final String TABLE_NAME = "user";

    static final String UID = "uid";

    static final String NICK_NAME = "nickName";

    static final String REAL_NAME = "realName";

    static final String ID = "ID";

    static final String AGE = "age";

    static final String FIRST_IN_TIME = "firstInTime";

    static final String ACTIVE_DATE = "activeDate";

    static final String DAILY_ACTIVE_TIME = "dailyActiveTime";

    static final String TOTAL_ACTIVE_TIME = "totalActiveTime";

    /**
     * Projection for full-row lookups; values are read back by column name, so this order does not
     * have to match the order in the schema.
     */
    private static final String[] TABLE_COLUMNS = {
            UID,
            NICK_NAME,
            REAL_NAME,
            ID,
            AGE,
            FIRST_IN_TIME,
            ACTIVE_DATE,
            DAILY_ACTIVE_TIME,
            TOTAL_ACTIVE_TIME
    };

    private DatabaseHelper mDatabaseHelper;

    /**
     * Obtained once in the constructor and shared by every method, so all reads and writes on an
     * instance go through the same connection.
     */
    private SQLiteDatabase mDb;

    /**
     * getWritableDatabase creates the file and runs onCreate on first use, so construction does
     * disk I/O and throws if the database cannot be opened.
     */
    public UserDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }


    /**
     * Closing the helper closes the shared handle as well, so any later call on this instance
     * fails; open a new UserDatabase instead.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Always adds a new row. Because uid is the primary key, inserting a uid that already exists
     * makes insert return -1, which is only logged, so callers get no signal here. Existing users
     * go through updateUser.
     */
    public void insertUser(RealNameUser userInfo) {
        ContentValues cv = new ContentValues();
        cv.put(UID, userInfo.getUid());
        cv.put(NICK_NAME, userInfo.getNickName());
        cv.put(REAL_NAME, userInfo.getRealName());
        cv.put(ID, userInfo.getID());
        cv.put(AGE, userInfo.getAge());
        cv.put(FIRST_IN_TIME, userInfo.getFirstInTime());
        cv.put(ACTIVE_DATE, userInfo.getActiveDate());
        cv.put(DAILY_ACTIVE_TIME, userInfo.getDailyActiveTime());
        cv.put(TOTAL_ACTIVE_TIME, userInfo.getTotalActiveTime());

        long rowId = mDb.insert(TABLE_NAME, null, cv);
        TLog.i(TAG, "insertUser row = ", rowId);
    }

    /**
     * Overwrites every column of the row whose uid matches, uid included with the same value; if
     * no row matches, nothing is inserted and the logged count is 0.
     */
    public void updateUser(RealNameUser userInfo) {
        ContentValues cv = new ContentValues();
        cv.put(UID, userInfo.getUid());
        cv.put(NICK_NAME, userInfo.getNickName());
        cv.put(REAL_NAME, userInfo.getRealName());
        cv.put(ID, userInfo.getID());
        cv.put(AGE, userInfo.getAge());
        cv.put(FIRST_IN_TIME, userInfo.getFirstInTime());
        cv.put(ACTIVE_DATE, userInfo.getActiveDate());
        cv.put(DAILY_ACTIVE_TIME, userInfo.getDailyActiveTime());
        cv.put(TOTAL_ACTIVE_TIME, userInfo.getTotalActiveTime());

        long rowCount = mDb.update(TABLE_NAME, cv, UID + " = ?", new String[]{userInfo.getUid()});
        TLog.i(TAG, "updateUser row = ", rowCount);
    }

    /**
     * Joins every non-empty real name with commas, in the order the query returns the rows, since
     * there is no ORDER BY. Example: rows "Li", null, "", "Wang" give "Li,Wang"; an empty table
     * gives "".
     */
    public String queryUserRealNames() {
        Cursor cursor = mDb.query(TABLE_NAME, new String[]{REAL_NAME}, null, null, null, null, null);
        StringBuffer buffer = new StringBuffer();
        while (cursor.moveToNext()) {
            String realName = cursor.getString(cursor.getColumnIndex(REAL_NAME));
            if(!TextUtils.isEmpty(realName)) {
                // Empty names are skipped, so the buffer is empty only before the first name is
                // appended; that decides whether a comma goes in front.
                if (TextUtils.isEmpty(buffer.toString())) {
                    buffer.append(realName);
                } else {
                    buffer.append(",").append(realName);
                }
            }
        }
        cursor.close();
        return buffer.toString();
    }

    /**
     * Returns null for empty input or when nothing matches. The ID column is not unique, so if
     * several rows share it, each pass replaces userInfo and the last row the cursor yields wins.
     */
    public RealNameUser queryUserByPersonalID(String personalID) {
        RealNameUser userInfo = null;
        if(TextUtils.isEmpty(personalID)) {
            Log.e(TAG, "queryUserByPersonalID: parameter personalID is null!!!!");
            return null;
        }
        Cursor cursor = mDb.query(TABLE_NAME, TABLE_COLUMNS, ID + " = ?", new String[]{personalID}, null, null, null);
        while (cursor.moveToNext()) {
            String uid = cursor.getString(cursor.getColumnIndex(UID));
            String nickName = cursor.getString(cursor.getColumnIndex(NICK_NAME));
            String realName = cursor.getString(cursor.getColumnIndex(REAL_NAME));
            String idNumber = cursor.getString(cursor.getColumnIndex(ID));
            Long age = cursor.getLong(cursor.getColumnIndex(AGE));
            Long firstInTime = cursor.getLong(cursor.getColumnIndex(FIRST_IN_TIME));
            String activeDate = cursor.getString(cursor.getColumnIndex(ACTIVE_DATE));
            Long dailyActiveTime = cursor.getLong(cursor.getColumnIndex(DAILY_ACTIVE_TIME));
            Long totalActiveTime = cursor.getLong(cursor.getColumnIndex(TOTAL_ACTIVE_TIME));
            userInfo = new RealNameUser();
            userInfo.setUid(uid);
            userInfo.setNickName(nickName);
            userInfo.setRealName(realName);
            userInfo.setID(idNumber);
            userInfo.setAge(age);
            userInfo.setFirstInTime(firstInTime);
            userInfo.setActiveDate(activeDate);
            userInfo.setDailyActiveTime(dailyActiveTime);
            userInfo.setTotalActiveTime(totalActiveTime);
        }
        cursor.close();

        return userInfo;
    }

    /**
     * Same as the personal-ID lookup but with an exact, case-sensitive match on the real name; the
     * last matching row wins here too.
     */
    public RealNameUser queryUserByRealName(String realName) {
        RealNameUser userInfo = null;
        if(TextUtils.isEmpty(realName)) {
            Log.e(TAG, "queryUserByRealName: parameter realname is null!!!!");
            return null;
        }
        Cursor cursor = mDb.query(TABLE_NAME, TABLE_COLUMNS, REAL_NAME + " = ?", new String[]{realName}, null, null, null);
        while (cursor.moveToNext()) {
            String uid = cursor.getString(cursor.getColumnIndex(UID));
            String nickName = cursor.getString(cursor.getColumnIndex(NICK_NAME));
            String realname = cursor.getString(cursor.getColumnIndex(REAL_NAME));
            String idNumber = cursor.getString(cursor.getColumnIndex(ID));
            Long age = cursor.getLong(cursor.getColumnIndex(AGE));
            Long firstInTime = cursor.getLong(cursor.getColumnIndex(FIRST_IN_TIME));
            String activeDate = cursor.getString(cursor.getColumnIndex(ACTIVE_DATE));
            Long dailyActiveTime = cursor.getLong(cursor.getColumnIndex(DAILY_ACTIVE_TIME));
            Long totalActiveTime = cursor.getLong(cursor.getColumnIndex(TOTAL_ACTIVE_TIME));
            userInfo = new RealNameUser();
            userInfo.setUid(uid);
            userInfo.setNickName(nickName);
            userInfo.setRealName(realname);
            userInfo.setID(idNumber);
            userInfo.setAge(age);
            userInfo.setFirstInTime(firstInTime);
            userInfo.setActiveDate(activeDate);
            userInfo.setDailyActiveTime(dailyActiveTime);
            userInfo.setTotalActiveTime(totalActiveTime);
        }
        cursor.close();

        return userInfo;
    }

    /**
     * uid is the primary key, so at most one row matches and the loop body runs once or not at
     * all.
     */
    public RealNameUser queryUserByUUID(String uuid) {
        RealNameUser userInfo = null;
        if(TextUtils.isEmpty(uuid)) {
            Log.e(TAG, "queryUserByUUID: parameter uuid is null!!!!");
            return null;
        }
        Cursor cursor = mDb.query(TABLE_NAME, TABLE_COLUMNS, UID + " = ?", new String[]{uuid}, null, null, null);
        while (cursor.moveToNext()) {
            String uid = cursor.getString(cursor.getColumnIndex(UID));
            String nickName = cursor.getString(cursor.getColumnIndex(NICK_NAME));
            String realName = cursor.getString(cursor.getColumnIndex(REAL_NAME));
            String idNumber = cursor.getString(cursor.getColumnIndex(ID));
            Long age = cursor.getLong(cursor.getColumnIndex(AGE));
            Long firstInTime = cursor.getLong(cursor.getColumnIndex(FIRST_IN_TIME));
            String activeDate = cursor.getString(cursor.getColumnIndex(ACTIVE_DATE));
            Long dailyActiveTime = cursor.getLong(cursor.getColumnIndex(DAILY_ACTIVE_TIME));
            Long totalActiveTime = cursor.getLong(cursor.getColumnIndex(TOTAL_ACTIVE_TIME));
            userInfo = new RealNameUser();
            userInfo.setUid(uid);
            userInfo.setNickName(nickName);
            userInfo.setRealName(realName);
            userInfo.setID(idNumber);
            userInfo.setAge(age);
            userInfo.setFirstInTime(firstInTime);
            userInfo.setActiveDate(activeDate);
            userInfo.setDailyActiveTime(dailyActiveTime);
            userInfo.setTotalActiveTime(totalActiveTime);
        }
        cursor.close();

        return userInfo;
    }

    /**
     * Adds activeTime to the stored daily value, for example 600000 plus 300000 giving 900000.
     * activeTime must be non-null because it is unboxed. If no row has this uuid, the read gives 0
     * and the update touches no rows.
     */
    public void updateUserDailyActiveTime(Long activeTime, String uuid) {

        Long lastRecordTime = queryUserDailyActiveTime(uuid);
        ContentValues cv = new ContentValues();
        cv.put(DAILY_ACTIVE_TIME, lastRecordTime + activeTime);
        int rowCount = mDb.update(TABLE_NAME, cv, UID + " = ?", new String[]{uuid});
        // The counters are divided by 1000 and then by 60 and labelled as minutes, so they are
        // held in milliseconds; the logged minutes are truncated, so 900000 shows as 15.
        TLog.i(TAG, "updateUserDailyActiveTime row = ", rowCount, ",lastRecordTime = ", lastRecordTime / 1000 / 60, " min, update time = ", (lastRecordTime + activeTime) / 1000 / 60, " min");
    }

    /**
     * Accumulates the same way as the daily counter, but updateUserActiveDate never clears this
     * column, so it keeps growing across days.
     */
    public void updateUserTotalActiveTime(Long activeTime, String uuid) {

        Long lastRecordTime = queryUserTotalActiveTime(uuid);
        ContentValues cv = new ContentValues();
        cv.put(TOTAL_ACTIVE_TIME, lastRecordTime + activeTime);
        int rowCount = mDb.update(TABLE_NAME, cv, UID + " = ?", new String[]{uuid});
        TLog.i(TAG, "updateUserTotalActiveTime row = ", rowCount, ",lastRecordTime = ", lastRecordTime / 1000 / 60, " min, update time = ", (lastRecordTime + activeTime) / 1000 / 60, " min");
    }

    /**
     * date must be non-null. Example: stored "A" and new "B" sets the date to "B" and the daily
     * time to 0, while a new "A" rewrites only the date. A uid with no row reads as "", and the
     * update then changes nothing.
     */
    public void updateUserActiveDate(String date, String uuid) {

        String lastActiveDate = queryUserActiveDate(uuid);
        ContentValues cv = new ContentValues();
        cv.put(ACTIVE_DATE, date);
        // a new day resets the daily active time
        if (!date.equals(lastActiveDate)) {
            cv.put(DAILY_ACTIVE_TIME, 0L);
        }
        int rowCount = mDb.update(TABLE_NAME, cv, UID + " = ?", new String[]{uuid});
        TLog.i(TAG, "updateUserActiveDate row = ", rowCount);
    }

    /**
     * Returns 0 when no row matches, so callers cannot tell a missing user from one with no
     * recorded time.
     */
    public Long queryUserDailyActiveTime(String uuid) {
        Long dailyActiveTime = 0L;
        Cursor cursor = mDb.query(TABLE_NAME, new String[]{DAILY_ACTIVE_TIME}, UID + " = ?", new String[]{uuid}, null, null, null);
        while (cursor.moveToNext()) {
            dailyActiveTime = cursor.getLong(cursor.getColumnIndex(DAILY_ACTIVE_TIME));
        }
        cursor.close();
        return dailyActiveTime;
    }

    public Long queryUserTotalActiveTime(String uuid) {
        Long totalTime = 0L;
        Cursor cursor = mDb.query(TABLE_NAME, new String[]{TOTAL_ACTIVE_TIME}, UID + " = ?", new String[]{uuid}, null, null, null);
        while (cursor.moveToNext()) {
            totalTime = cursor.getLong(cursor.getColumnIndex(TOTAL_ACTIVE_TIME));
        }
        cursor.close();
        return totalTime;
    }

    /**
     * Returns "" when no row exists, but null when the row exists with no date stored;
     * updateUserActiveDate treats both as a changed day.
     */
    public String queryUserActiveDate(String uuid) {
        String date = "";
        Cursor cursor = mDb.query(TABLE_NAME, new String[]{ACTIVE_DATE}, UID + " = ?", new String[]{uuid}, null, null, null);
        while (cursor.moveToNext()) {
            date = cursor.getString(cursor.getColumnIndex(ACTIVE_DATE));
        }
        cursor.close();
        return date;
    }

    /**
     * An empty uuid is only logged and nothing is deleted; an unknown uuid deletes 0 rows.
     */
    public void deleteByUUID(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            TLog.i(TAG, "deleteByUUID: uuid is null");
            return;
        }
        int rowCount = mDb.delete(TABLE_NAME, UID + " = ?", new String[]{uuid});
        TLog.i(TAG, "deleteByUUID row = ", rowCount);
    }

    /**
     * Owns the file name and version; raising DATABASE_VERSION makes onUpgrade discard every
     * stored user on the next open.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            createUserTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (newVersion != oldVersion) {
                Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                // The table is dropped rather than migrated, so all rows are lost on upgrade.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                createUserTable(db);
            }

        }

        /**
         * Declaring uid as TEXT PRIMARY KEY is what makes insertUser reject duplicates and lets
         * the uid lookups return at most one row.
         */
        private void createUserTable(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder("CREATE TABLE ");
            builder.append(TABLE_NAME).append("(");
            builder.append(UID)
                    .append(" TEXT PRIMARY KEY, ")
                    .append(NICK_NAME)
                    .append(" TEXT, ")
                    .append(REAL_NAME)
                    .append(" TEXT, ")
                    .append(ID)
                    .append(" TEXT, ")
                    .append(AGE)
                    .append(" INTEGER, ")
                    .append(FIRST_IN_TIME)
                    .append(" INTEGER, ")
                    .append(ACTIVE_DATE)
                    .append(" TEXT, ")
                    .append(DAILY_ACTIVE_TIME)
                    .append(" INTEGER, ")
                    .append(TOTAL_ACTIVE_TIME)
                    .append(" INTEGER )");
            TLog.i(TAG, "SQL = ", builder.toString());
            db.execSQL(builder.toString());
        }
    }

}
