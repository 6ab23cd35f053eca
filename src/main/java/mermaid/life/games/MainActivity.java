package mermaid.life.games;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.utils.MkSDK;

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
        addButton(buttons, "Show banner", () -> AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue()));
        addButton(buttons, "Remove banner", () -> AdsManager.getInstance().removeAd(AdType.AdTypeBannerAds.getValue()));
        addButton(buttons, "Show interstitial", () -> AdsManager.getInstance().showAd(AdType.AdTypeInterstitialAds.getValue()));
        addButton(buttons, "Show house ad", () -> AdsManager.getInstance().showAd(AdType.AdTypeHouseInterstitialAds.getValue()));
        addButton(buttons, "Show rewarded ad", () -> AdsManager.getInstance().showAd(AdType.AdTypeRewardedAds.getValue()));
        setContentView(buttons);

        if (!MkSDK.checkSDKInited()) {
            new MkSDK.Builder(this)
                    .setApplication(getApplication())
                    .enableAdsEvent(true)
                    .build();
        }
        MkSDK.getInstance().preProcess(this);
    }

    private void addButton(LinearLayout parent, String text, Runnable call) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> call.run());
        parent.addView(button);
    }
}
