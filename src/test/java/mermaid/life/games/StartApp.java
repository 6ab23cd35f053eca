/*
 * Runs one scripted session as a single Robolectric test, with every step steered by system
 * properties and every wait done through AppDriver's loop. Setup runs in a fixed order: server,
 * fake Play services, optional network cut, then the launch. The first alert dialog is answered,
 * and then the comma-separated calls run one by one against whatever activity is on top at that
 * moment. At the end the top activity is drawn to the png path and the server, if one was started,
 * is stopped.
 */
package mermaid.life.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.utils.MkSDK;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command (see README): starts the app from its manifest under Robolectric with the
 * local server running (-Dserver=off leaves it stopped), agrees to the privacy dialog, performs the
 * game calls named in -Dcalls with -Dstep ms between them, and writes the screen to -Dpng.
 * "relaunch" closes the game and starts it again in the same app data, as a second launch.
 * -Dnetwork=off starts the device without connectivity; the call "online" brings it back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // The server is started before the app so it is up for the app's first requests. It stays
        // null when server=off, which is why the stop at the end checks for null.
        LocalServer server = "off".equals(System.getProperty("server")) ? null : LocalServer.start();
        // The value is parsed before the app starts, so a non-numeric step fails the run at once
        // with NumberFormatException.
        long step = Long.parseLong(System.getProperty("step", "3000"));
        // Installed before MainActivity is built, so the package is already present when the app
        // first looks.
        AppDriver.installPlayServices();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network info is saved before it may be cleared, so the "online" call can
        // restore the same object.
        NetworkInfo online = cm.getActiveNetworkInfo();
        if ("off".equals(System.getProperty("network"))) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        // Registered through launched(), so MainActivity is the bottom entry of AppDriver's stack
        // and the activities it starts stack above it.
        Activity main = AppDriver.launched(Robolectric.buildActivity(MainActivity.class).setup());

        // Waits up to 2 s for any dialog. If none appears, the check below fails and no button is
        // pressed.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() != null, 2000);
        // Only a showing AlertDialog is answered, with its positive button, and its text is not
        // checked. Whatever alert came last gets the press.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("StartApp: privacy dialog shown, pressing Agree");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppDriver.pump(Long.parseLong(System.getProperty("startWait", "8000")));

        // An empty calls property gives one empty entry from split, which is skipped, and so are
        // empty entries left by doubled commas.
        for (String call : System.getProperty("calls", "").split(",")) {
            if (call.isEmpty()) {
                continue;
            }
            System.out.println("StartApp: game call " + call);
            // Looked up again for every call, so presses go to the activity on top now, or to main
            // when the stack has no live entry.
            Activity top = AppDriver.top(main);
            if (call.startsWith("wait:")) {
                // For example, wait:500 pumps 500 ms and skips the usual step pause.
                AppDriver.pump(Long.parseLong(call.substring(5)));
                continue;
            } else if (call.startsWith("position:")) {
                // The number after "position:" is passed to AdsManager as it stands; position:2
                // passes 2.
                AdsManager.getInstance().setBannerPosition(AdType.AdTypeBannerAds.getValue(),
                        Integer.parseInt(call.substring(9)));
            } else if (call.equals("relaunch")) {
                // The player leaves the game and starts it again: the SDK starts from what it cached.
                for (int i = AppDriver.STARTED.size() - 1; i >= 0; i--) {
                    // Tears the stack down from the top, each entry through pause, stop and
                    // destroy.
                    AppDriver.STARTED.get(i).pause().stop().destroy();
                }
                AppDriver.STARTED.clear();
                // Runs after every activity is gone and before the new MainActivity is built.
                MkSDK.destroy();
                // The new MainActivity replaces main as the fallback for later calls. Nothing here
                // clears app files, so the second launch finds what the first one left.
                main = AppDriver.launched(Robolectric.buildActivity(MainActivity.class).setup());
                AppDriver.pump(Long.parseLong(System.getProperty("startWait", "8000")));
                continue;
            } else if (call.equals("online")) {
                shadowOf(cm).setActiveNetworkInfo(online);
            } else if (call.equals("back")) {
                // If back finishes the activity, the next AppDriver round takes it down and
                // resumes the one below.
                top.onBackPressed();
            } else {
                // Short names map to button texts through label(), and any other call is searched
                // as exact text. For example, calls=Play presses a shown view reading "Play".
                View target = AppDriver.findByText(top.getWindow().getDecorView(), label(call));
                // When no shown view reads "Close", the close call falls back to two close ids
                // from the common library and takes the first one that is shown.
                if (target == null && call.equals("close")) {
                    target = findShownById(top, com.common.android.R.id.close, com.common.android.R.id.imageClose);
                }
                // An unmatched call is only logged and the run goes on, so a misspelled call does
                // not fail the test.
                if (target == null) {
                    System.out.println("StartApp: nothing to press for " + call);
                } else {
                    target.performClick();
                }
            }
            // Every call except wait and relaunch is followed by step ms of pumping, so its
            // effects land before the next call.
            AppDriver.pump(step);
        }

        // A relative path resolves against the test JVM's working directory.
        File png = new File(System.getProperty("png", "target/screen.png"));
        // Draws whichever activity is on top at the end, which is not always main.
        AppDriver.screenshot(AppDriver.top(main), png);
        System.out.println("StartApp: screen written to " + png.getAbsolutePath());
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Maps call names to the exact texts that findByText looks for; unknown names pass through
     * unchanged.
     */
    private static String label(String call) {
        switch (call) {
            case "banner":
                return "Show banner";
            case "remove":
                return "Remove banner";
            case "interstitial":
                return "Show interstitial";
            case "house":
                return "Show house ad";
            case "rewarded":
                return "Show rewarded ad";
            case "close":
                return "Close";
            default:
                return call;
        }
    }

    /**
     * Tries the ids in the given order and returns the first view that exists and is shown, or
     * null.
     */
    private static View findShownById(Activity activity, int... ids) {
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }
}
