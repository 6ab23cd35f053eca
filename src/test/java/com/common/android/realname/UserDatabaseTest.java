/*
 * Exercises UserDatabase, the local store of real-name users keyed by uid, against the Robolectric
 * application context. Each test opens a fresh UserDatabase in open and closes it in close. The
 * user helper builds a fully populated RealNameUser, so inserts differ only in uid, name, ID
 * number, age and active date. The first test covers lookups by uid, ID number and real name, the
 * comma-joined name list, updates and deletion. The second covers how daily and total play time
 * accumulate, and how changing the active date resets only the daily count.
 */
package com.common.android.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    private UserDatabase db;

    @Before
    public void open() {
        db = new UserDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * The nickname is always "nick-" plus the uid, so the update test can prove a changed nickname
     * was written. First-in time is a fixed millisecond value so it compares exactly, and both
     * active-time counters start at zero.
     */
    static RealNameUser user(String uid, String realName, String id, long age, String date) {
        RealNameUser user = new RealNameUser();
        user.setUid(uid);
        user.setNickName("nick-" + uid);
        user.setRealName(realName);
        user.setID(id);
        user.setAge(age);
        user.setFirstInTime(1714521600000L);
        user.setActiveDate(date);
        user.setDailyActiveTime(0L);
        user.setTotalActiveTime(0L);
        return user;
    }

    /** Users are stored, found by uid / ID number / real name, listed, updated and deleted. */
    @Test
    public void storesFindsUpdatesAndDeletesUsers() {
        db.insertUser(user("u1", "赵文博", "320102198810151230", 35, "2024-05-01"));
        db.insertUser(user("u2", "王小雨", "310104201508122469", 8, "2024-05-01"));
        // A user with a null real name and a null ID number is stored too; the name list below is
        // expected to hold only the two non-null names, joined by a comma with no space.
        db.insertUser(user("u3", null, null, 0, "2024-05-01"));

        RealNameUser byUid = db.queryUserByUUID("u1");
        assertEquals("赵文博", byUid.getRealName());
        assertEquals("320102198810151230", byUid.getID());
        // Age and first-in time come back boxed as Long, so the expected values are boxed as well.
        assertEquals(Long.valueOf(35), byUid.getAge());
        assertEquals(Long.valueOf(1714521600000L), byUid.getFirstInTime());
        assertEquals("u2", db.queryUserByPersonalID("310104201508122469").getUid());
        assertEquals("u1", db.queryUserByRealName("赵文博").getUid());
        assertEquals("赵文博,王小雨", db.queryUserRealNames());
        // An unknown uid yields null rather than an empty user.
        assertNull(db.queryUserByUUID("nobody"));

        // The update is matched by uid: u2 again, with a new nickname, age and date, replaces the
        // stored values.
        RealNameUser changed = user("u2", "王小雨", "310104201508122469", 9, "2024-05-02");
        changed.setNickName("rain");
        db.updateUser(changed);
        assertEquals("rain", db.queryUserByUUID("u2").getNickName());
        assertEquals(Long.valueOf(9), db.queryUserByUUID("u2").getAge());

        // Deleting by uid removes the row from every lookup, including the one by ID number, and
        // drops the name from the list.
        db.deleteByUUID("u1");
        assertNull(db.queryUserByUUID("u1"));
        assertNull(db.queryUserByPersonalID("320102198810151230"));
        assertEquals("王小雨", db.queryUserRealNames());
    }

    /** Play time adds up per user; the same day keeps the daily time, a new day resets only it. */
    @Test
    public void addsPlayTimeAndNewDayResetsDailyTime() {
        db.insertUser(user("u1", "赵文博", "320102198810151230", 35, "2024-05-01"));
        db.insertUser(user("u2", "王小雨", "310104201508122469", 8, "2024-05-01"));
        // Two rounds of 60000 add up, so u1's daily and total times reach 120000, while u2, never
        // updated, stays at 0.
        for (int i = 0; i < 2; i++) {
            db.updateUserDailyActiveTime(60000L, "u1");
            db.updateUserTotalActiveTime(60000L, "u1");
        }
        // Setting the date that is already stored keeps the daily total at 120000.
        db.updateUserActiveDate("2024-05-01", "u1");
        assertEquals(Long.valueOf(120000L), db.queryUserDailyActiveTime("u1"));
        assertEquals(Long.valueOf(0L), db.queryUserDailyActiveTime("u2"));

        // A new date resets the daily time to 0 but keeps the total at 120000; the next add of
        // 30000 then starts from 0 and gives 30000.
        db.updateUserActiveDate("2024-05-02", "u1");
        assertEquals("2024-05-02", db.queryUserActiveDate("u1"));
        assertEquals(Long.valueOf(0L), db.queryUserDailyActiveTime("u1"));
        assertEquals(Long.valueOf(120000L), db.queryUserTotalActiveTime("u1"));
        db.updateUserDailyActiveTime(30000L, "u1");
        assertEquals(Long.valueOf(30000L), db.queryUserByUUID("u1").getDailyActiveTime());
    }
}
