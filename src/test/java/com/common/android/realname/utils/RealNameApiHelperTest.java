/*
 * Checks RealNameApiHelper.verify against a LocalServer that is started once for the class and
 * stopped after it, with Conscrypt off for the Robolectric run. The verify helper turns the
 * asynchronous listener callbacks into a return value. It waits on a latch for up to three
 * seconds, then reports which callback fired and with which VerifiedRealNameUser. The tests cover
 * a matching and a mismatched identity, the built-in tester identities that pass with an empty
 * APPCODE, and a stopped server, where a failure callback must still arrive. A verified result is
 * also stored through UserDatabase to show its fields fit a stored user.
 */
package com.common.android.realname.utils;

import static org.junit.Assert.assertEquals;

import com.common.android.realname.RealNameUser;
import com.common.android.realname.UserDatabase;
import com.common.android.realname.utils.RealNameApiHelper.VerifiedRealNameUser;

import localserver.LocalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RealNameApiHelperTest {

    /**
     * Static so one server serves every test; serviceDownFails replaces it with a new one after
     * stopping it.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** "passed:" or "failed:" and the user the listener heard, or "none" when it heard nothing. */
    private static Object[] verify(String appcode, String name, String id) throws InterruptedException {
        // Slot 0 keeps "none" if neither callback fires before the latch times out, so a silent
        // helper fails the assertion with "none" and does not hang the test.
        final Object[] heard = {"none", null};
        final CountDownLatch latch = new CountDownLatch(1);
        RealNameApiHelper.verify(appcode, name, id, new RealNameApiHelper.RealNameVerifyListener() {
            @Override
            public void onRealNameVerifyPassed(VerifiedRealNameUser user) {
                heard[0] = "passed";
                heard[1] = user;
                latch.countDown();
            }

            @Override
            public void onRealNameVerifyFailed(VerifiedRealNameUser user) {
                heard[0] = "failed";
                heard[1] = user;
                latch.countDown();
            }
        });
        // The await result is ignored: on a timeout the array is returned unchanged.
        latch.await(3, TimeUnit.SECONDS);
        return heard;
    }

    /**
     * A registered identity that matches passes through the ID service and is stored;
     * a wrong name for the same number fails.
     */
    @Test
    public void matchPassesAndIsStoredMismatchFails() throws Exception {
        Object[] heard = verify("test-appcode", "赵文博", "320102198810151230");
        assertEquals("passed", heard[0]);
        VerifiedRealNameUser verified = (VerifiedRealNameUser) heard[1];
        // A passed result carries respCode "0000"; the mismatch below carries "0008".
        assertEquals("0000", verified.respCode);
        assertEquals("19881015", verified.birthday);

        UserDatabase db = new UserDatabase(RuntimeEnvironment.getApplication());
        RealNameUser user = new RealNameUser();
        user.setUid("player-1");
        user.setRealName("赵文博");
        // The stored ID comes from the verified idNo, and the age is parsed from the string age
        // field, so a non-numeric age would throw NumberFormatException here.
        user.setID(verified.idNo);
        user.setAge(Long.parseLong(verified.age));
        user.setFirstInTime(System.currentTimeMillis());
        user.setActiveDate("2024-05-01");
        user.setDailyActiveTime(0L);
        user.setTotalActiveTime(0L);
        db.insertUser(user);
        // The record is then updated as a later day's play would update it, and is found again by
        // the ID number passed to verify, which shows that idNo matched it.
        db.updateUserActiveDate("2024-05-02", "player-1");
        db.updateUserDailyActiveTime(90000L, "player-1");
        db.updateUserTotalActiveTime(90000L, "player-1");
        assertEquals("player-1", db.queryUserByPersonalID("320102198810151230").getUid());
        assertEquals(Long.valueOf(90000L), db.queryUserDailyActiveTime("player-1"));
        assertEquals(Long.valueOf(90000L), db.queryUserTotalActiveTime("player-1"));
        db.close();

        // The same ID number with a different name makes the listener hear failed, with respCode
        // "0008" on the user.
        heard = verify("test-appcode", "钱文博", "320102198810151230");
        assertEquals("failed", heard[0]);
        assertEquals("0008", ((VerifiedRealNameUser) heard[1]).respCode);
    }

    /**
     * The built-in testers pass without the ID service: with no APPCODE the service refuses (401)
     * and the listener hears a failure. The adult tester is 20, the minor 10.
     */
    @Test
    public void testersPassWithoutTheService() throws Exception {
        Object[] adult = verify("", "张三", "000000199905060000");
        assertEquals("passed", adult[0]);
        assertEquals("20", ((VerifiedRealNameUser) adult[1]).age);
        Object[] minor = verify("", "李小四", "000000201505060000");
        assertEquals("passed", minor[0]);
        assertEquals("10", ((VerifiedRealNameUser) minor[1]).age);

        // A registered identity with an empty APPCODE is refused by the service, so only the
        // tester identities above pass.
        assertEquals("failed", verify("", "赵文博", "320102198810151230")[0]);
    }

    /** With the ID service out of reach the listener hears a failure, not nothing. */
    @Test
    public void serviceDownFails() throws Exception {
        // Stopping the shared server makes the request fail; the finally block restarts it so
        // later tests in the class still have a server and stopServer still has one to stop.
        server.stop();
        try {
            assertEquals("failed", verify("test-appcode", "赵文博", "320102198810151230")[0]);
        } finally {
            server = LocalServer.start();
        }
    }
}
