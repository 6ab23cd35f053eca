/*
 * Every public helper leans on until(): each round idles the main looper by 20 ms, starts the
 * activities the app queued, takes down the finished ones, tests the caller's condition, and then
 * sleeps 20 ms of real time so that other threads can post their results. STARTED is static state
 * shared by all callers and serves as the back stack, with the newest live entry on top.
 * Activities built outside the driver must go through launched() before the loop can pause, stop
 * or bring them back. findByText and screenshot work on whatever view tree the caller passes in.
 */
package mermaid.life.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as a device would: runs the main looper in step with real
 * time (the SDK's network and timers run on real threads), starts the activities the app asks
 * for, finds views by their text and draws the screen to a PNG.
 */
public final class AppDriver {

    /**
     * Used both as the simulated looper time per round and as the real sleep between rounds. For
     * example, until(cond, 100) with a condition that never holds does about five rounds, because
     * each round sleeps at least 20 ms of real time.
     */
    private static final long STEP_MS = 20;
    /** The activities started so far, newest last. */
    public static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();
    /** The intents that left the app (store links and the like). */
    public static final List<Intent> OUTSIDE_INTENTS = new ArrayList<>();

    private AppDriver() {
    }

    /** The device has Google Play services, as a phone from the Play store does. */
    public static void installPlayServices() {
        // Registers a bare package under the Play services name with the shadow package manager,
        // so a check for that installed package succeeds. No code or services come with it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper for about ms milliseconds of real time. */
    public static void pump(long ms) {
        // The condition never holds, so until() always runs out its full time; pump drops the
        // false result.
        until(() -> false, ms);
    }

    /** Runs the main looper until the condition holds or ms pass; returns the condition. */
    public static boolean until(BooleanSupplier condition, long ms) {
        // The deadline is in wall-clock time, while the looper advances only 20 ms per round.
        // Since each round also sleeps at least 20 ms, looper time never runs ahead of real time.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Runs every main-looper task due within the next 20 ms of looper time, including
            // tasks posted from background threads since the last round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            // Requested activities start before finished ones close, and the condition is tested
            // only after both, so it sees the resulting screen.
            startRequestedActivities();
            closeFinishedActivities();
            // The condition is tested before the deadline, so it is checked after at least one
            // round even when ms is 0.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            // The real sleep lets background threads (network, timers) post their results before
            // the next idle.
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reporting false as a timeout does.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Starts the activities of this app that were asked for; other intents are only recorded. */
    @SuppressWarnings("unchecked")
    public static void startRequestedActivities() {
        Intent intent;
        // Drains Robolectric's record of startActivity calls in order, and each intent is taken
        // off only once, so one request starts at most one activity.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Only intents with no explicit component count as leaving the app. A component that
            // names a class missing from the test classpath ends in IllegalStateException below.
            if (intent.getComponent() == null) {
                System.out.println("AppDriver: intent out of the app: " + intent);
                OUTSIDE_INTENTS.add(intent);
                continue;
            }
            try {
                Class<? extends Activity> cls =
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                // Follows the system order for a new activity: the one below pauses, the new one
                // is created and resumed by setup(), and then the one below stops.
                ActivityController<? extends Activity> below = topController();
                if (below != null) {
                    below.pause();
                }
                STARTED.add(Robolectric.buildActivity(cls, intent).setup());
                if (below != null) {
                    below.stop();
                }
                System.out.println("AppDriver: started " + cls.getSimpleName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Adds an activity that was started outside the driver, such as the launcher. */
    public static <T extends Activity> T launched(ActivityController<T> controller) {
        // Puts the controller on top of the stack without touching its lifecycle; the caller
        // normally has already run setup().
        STARTED.add(controller);
        return controller.get();
    }

    /**
     * Takes finished activities down as the system does: the one below comes back to the front,
     * then the finished one stops and is destroyed.
     */
    private static void closeFinishedActivities() {
        // Walks from the top down, so removing an entry never shifts the entries still to be
        // visited.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = STARTED.get(i);
            Activity activity = controller.get();
            // The isDestroyed check skips activities that were already destroyed by other means,
            // so each activity is taken down only once.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause();
                ActivityController<? extends Activity> below = topController();
                // The activity below is brought back only when the finished one is the top entry.
                // For example, with [Main, Ad] and Ad finishing, Main (stopped when Ad started)
                // restarts and resumes, and then Ad stops and is destroyed. A finished entry lower
                // in the stack leaves the visible activity alone.
                if (below != null && i == STARTED.size() - 1) {
                    below.restart().resume();
                }
                controller.stop().destroy();
                STARTED.remove(i);
            }
        }
    }

    /**
     * Returns the newest entry that is neither finishing nor destroyed, or null. It picks the
     * activity to pause, stop or bring back.
     */
    private static ActivityController<? extends Activity> topController() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            Activity a = STARTED.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return STARTED.get(i);
            }
        }
        return null;
    }

    /** The newest started activity that has not finished, or the given one. */
    public static Activity top(Activity fallback) {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            Activity a = STARTED.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        // Reached when the stack is empty or every entry has finished, for example before anything
        // has been launched.
        return fallback;
    }

    /** The first shown view under root whose text is text, or null. */
    public static View findByText(View root, String text) {
        // contentEquals compares the whole text, so "Close" does not match "Close ad". A matching
        // view that is not shown is passed over.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched from last to first, so among several matches the later-added
            // one (such as an overlay's Close button) is found before the ones drawn under it.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out has size 0, and Bitmap.createBitmap rejects a zero
        // width or height, so the bitmap is at least 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
