// Stand-in for a vendor's full-screen ad adapter (the MkAdBasePlugin class that the manifest names
// under a unit's vendor prefix, e.g. "UNITY-" or "IRON_SOURCE-"). The vendor SDKs are ad services,
// so this one "loads" at once and shows a plain full-screen placeholder with a close button.
package adplugin.stub;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.common.android.base.MkAdBasePlugin;
import com.common.android.base.adunit.AdCloseType;
import com.common.android.base.adunit.AdUnitConfig;
import com.common.android.base.callback.MkAdPluginListener;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

public class StubFullScreenAdPlugin extends MkAdBasePlugin {
    private static final String TAG = "StubFullScreenAdPlugin";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdUnitConfig mConfig;
    private MkAdPluginListener mListener;
    private volatile boolean mLoaded = false;
    private FrameLayout mPlaceholder;

    public StubFullScreenAdPlugin() {
    }

    @Override
    public void setup(AdUnitConfig config, MkAdPluginListener listener) {
        mConfig = config;
        mListener = listener;
        TLog.i(TAG, "setup: ", config);
    }

    /**
     * Reports the start of a load, then the load, both posted to the main looper.
     */
    @Override
    public void requestFullScreenAd() {
        TLog.i(TAG, "requestFullScreenAd: ", getAdUnit());
        mLoaded = false;
        mMainHandler.post(() -> {
            if (mListener != null) {
                mListener.onAdPluginBeforeToLoad();
            }
            mMainHandler.post(() -> {
                mLoaded = true;
                TLog.i(TAG, "loaded: ", getAdUnit());
                if (mListener != null) {
                    mListener.onAdPluginLoaded();
                }
            });
        });
    }

    /**
     * Covers the top activity with the placeholder. False when nothing is loaded or no activity
     * is in front.
     */
    @Override
    public boolean showInterstitialOrRewardAd() {
        final Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (!mLoaded || activity == null) {
            TLog.w(TAG, "show refused: loaded = ", mLoaded, ", top activity = ", activity);
            return false;
        }
        mLoaded = false;
        mMainHandler.post(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                if (mListener != null) {
                    mListener.onAdPluginOpenFailed("no content view");
                }
                return;
            }
            mPlaceholder = buildPlaceholder(activity);
            content.addView(mPlaceholder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TLog.i(TAG, "opened: ", getAdUnit(), " over ", activity.getClass().getSimpleName());
            if (mListener != null) {
                mListener.onAdPluginOpened();
            }
        });
        return true;
    }

    private FrameLayout buildPlaceholder(Activity activity) {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Swallows touches so the game below stays untouched while the ad is up.
        root.setClickable(true);

        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setText("Ad placeholder\n" + getAdUnit() + (mConfig != null && mConfig.isRewardAd() ? "\n(rewarded)" : ""));
        label.setGravity(Gravity.CENTER);
        root.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> closePlaceholder());
        root.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    private void closePlaceholder() {
        if (removePlaceholder()) {
            TLog.i(TAG, "closed: ", getAdUnit());
            if (mListener != null) {
                mListener.onAdPluginClosed(AdCloseType.COMPLETED);
            }
        }
    }

    private boolean removePlaceholder() {
        if (mPlaceholder == null) {
            return false;
        }
        if (mPlaceholder.getParent() instanceof ViewGroup) {
            ((ViewGroup) mPlaceholder.getParent()).removeView(mPlaceholder);
        }
        mPlaceholder = null;
        return true;
    }

    @Override
    public boolean isAdLoaded() {
        return mLoaded;
    }

    @Override
    public void onDestroy() {
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler.post(this::removePlaceholder);
        mListener = null;
        mLoaded = false;
    }

    private String getAdUnit() {
        return mConfig == null ? null : mConfig.getAdUnit();
    }
}
