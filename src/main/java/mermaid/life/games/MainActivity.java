/*
 * Builds a vertical list of buttons that call AdsManager's show and remove methods with AdType
 * values. It then starts MkSDK once per process and runs preProcess with this activity. Finally it
 * polls every 500 ms until InternalInterfaceManager reports the network ready, then asks
 * AdsManager to preload. Each button only runs its Runnable on click.
 */
package mermaid.life.games;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.utils.MkSDK;

import java.util.HashMap;

/**
 * Stands in for the game engine that calls the SDK: it starts MkSDK and offers the game's ad calls
 * as buttons.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        // AdsManager takes the int value of an AdType, not the enum.
        addButton(buttons, "Show banner", () -> AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue()));
        addButton(buttons, "Remove banner", () -> AdsManager.getInstance().removeAd(AdType.AdTypeBannerAds.getValue()));
        addButton(buttons, "Show interstitial", () -> AdsManager.getInstance().showAd(AdType.AdTypeInterstitialAds.getValue()));
        addButton(buttons, "Show interstitial with info", () -> {
            // The map is passed along with the show call as extra info: a placement name and a
            // level, both as strings.
            HashMap<String, String> params = new HashMap<>();
            params.put("placement", "level_end");
            params.put("level", "3");
            AdsManager.getInstance().showAdWithInfo(AdType.AdTypeInterstitialAds.getValue(), params);
        });
        addButton(buttons, "Show house ad", () -> AdsManager.getInstance().showAd(AdType.AdTypeHouseInterstitialAds.getValue()));
        addButton(buttons, "Show rewarded ad", () -> AdsManager.getInstance().showAd(AdType.AdTypeRewardedAds.getValue()));
        setContentView(buttons);

        // The builder runs only while the SDK is not yet initialised, so a recreated activity does
        // not build it a second time.
        if (!MkSDK.checkSDKInited()) {
            new MkSDK.Builder(this)
                    .setApplication(getApplication())
                    .appStoreCode(MkSDK.getPlatformCode(this))
                    .enableAdsEvent(true)
                    .needDataSync(true)
                    .needShowNetwrokCheckingProgress(true)
                    .build();
            // The sync listener only logs the user data it receives.
            MkSDK.getInstance().setAndroidDataSyncListener(
                    userData -> Log.i("MainActivity", "user data from the sync: " + userData));
        }
        // preProcess runs on every onCreate, outside the guard, so each new activity instance is
        // handed to the SDK.
        MkSDK.getInstance().preProcess(this);
        askForThirdPartyAdsWhenReady();
    }

    /**
     * The SDK preloads only house ads and promo units by itself; like a game, ask for the
     * third-party banner, rewarded and interstitial units once the SDK reports the network ready.
     */
    private void askForThirdPartyAdsWhenReady() {
        // Each attempt schedules the next one 500 ms later until the network is ready. The loop
        // ends without preloading once this activity is destroyed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }
            if (!InternalInterfaceManager.getInstance().isNetworkIsReady()) {
                askForThirdPartyAdsWhenReady();
                return;
            }
            // notifyToPreloadAds is called first, then the interstitial is requested explicitly by
            // its AdType value.
            AdsManager.getInstance().notifyToPreloadAds();
            AdsManager.getInstance().preload3rdPartAd(AdType.AdTypeInterstitialAds.getValue());
        }, 500);
    }

    private void addButton(LinearLayout parent, String text, Runnable call) {
        Button button = new Button(this);
        button.setText(text);
        // The click listener runs the given call on the main thread.
        button.setOnClickListener(v -> call.run());
        parent.addView(button);
    }
}
