// Stand-in for the vendor SDK initializers (MkBaseMediationSDKInitUtil subclasses) that the
// manifest names under "<VENDOR>-InitializerClassName": Amazon APS, AppLovin, Meta Audience
// Network, ironSource, Unity Ads and the others. The vendor SDKs are ad services, so this one
// only logs and records each start.
package mediation.stub;

import android.content.Context;
import android.os.Bundle;

import com.common.android.base.monitor.MkBaseMediationSDKInitUtil;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;
import com.common.android.utils.amz.AmzApsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubMediationSDKInitUtil extends MkBaseMediationSDKInitUtil {
    private static final String TAG = "StubMediationSDKInitUtil";

    /** "initialized <key> with <app id>", one entry per start, in order. */
    private static final List<String> sInitRecords = new CopyOnWriteArrayList<>();

    public StubMediationSDKInitUtil() {
    }

    @Override
    public void handleExtraWork(Bundle params) {
        if (params == null) {
            return;
        }
        int action = params.getInt("ACTION", -1);
        TLog.i(TAG, getKey(), " handleExtraWork: ACTION = ", action);
        if (action == AmzApsUtil.ACTION_INIT_SDK) {
            initSDK(CustomActivityManager.getInstance().getApplicationContext(), params.getString("APP_ID"));
        }
    }

    @Override
    public void initSDK(Context context, String appId) {
        String record = "initialized " + getKey() + " with " + appId;
        sInitRecords.add(record);
        TLog.i(TAG, record);
    }

    public static List<String> getInitRecords() {
        return new ArrayList<>(sInitRecords);
    }
}
