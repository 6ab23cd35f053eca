/*
 * Gives the app and game one singleton that shows the privacy consent dialog, reports store,
 * version and install facts, forwards network and user-data notices, and keeps the user's save in
 * step with a per-user copy on the backup server. On Unity3D, messages go through
 * UnityMessageListener as small JSON objects; elsewhere they go to a DataSyncListener or only to
 * the log. The backup sync runs on a BaseInternalManager worker thread and leaves its result in
 * volatile fields, userData first and then userDataSynced, which any thread may read. Listeners
 * must be set before the events they should get, because nothing is queued for a listener that
 * arrives later.
 */
package com.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.listener.UnityMessageListener;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.datasync.DataBackupSyncListener;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.NetworkUtil;
import com.common.android.utils.PlatformCode;
import com.common.android.utils.TLog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's bridge to the app and the game engine: privacy consent, store and version facts,
 * network and user-data notices, and the user-data backup.
 */
public class InternalInterfaceManager {

    private static final String TAG = "InternalInterfaceManager";

    /** SharedPreferences key of the game's save, which the backup server keeps per user. */
    private static final String KEY_USER_DATA = "user_data";

    /** File-store key of the remote common key config (see MkSDK.getCachedTypeByKey). */
    private static final String KEY_COMMON_KEY = "common_key";

    /** PlatformCode's store name of the Chinese Android stores (code 34). */
    private static final String STORE_CN = "cn";

    /**
     * Lazily created by getInstance and cleared by destroy. Both are synchronized on the class, so
     * two threads never build two instances.
     */
    private static InternalInterfaceManager instance = null;

    /**
     * Not used by the SDK: kept as the type of a reserved field in MkSDK.
     */
    public interface NetworkCheckLister {
    }

    /**
     * Receives the synced user data when the app is not a Unity game.
     */
    public interface DataSyncListener {

        void onDataSync(String userData);
    }

    /**
     * Used by notifyDataSync only when the Unity branch is not taken.
     */
    private DataSyncListener dataSyncListener;

    /**
     * Told on the main thread only after a successful userDataSync. It is not told when the sync
     * fails or no user is signed in.
     */
    private DataBackupSyncListener dataBackupSyncListener;

    /**
     * Every Unity message needs it. While it is null the Unity branches are skipped, so
     * notifyDataSync falls back to the DataSyncListener.
     */
    private UnityMessageListener unityMessageListener;

    /**
     * Stored and returned as given, and false until setAllowedUserDataSync is called. userDataSync
     * runs whatever its value.
     */
    private boolean allowedUserDataSync = false;

    /**
     * Volatile because it may be set and read on different threads. notifyNetworkStatus does not
     * change it.
     */
    private volatile boolean networkIsReady = false;

    /**
     * Written on the sync worker thread after userData, so a thread that reads true here also sees
     * the new data in userData.
     */
    private volatile boolean userDataSynced = false;

    /**
     * Null until a sync succeeds. After that it holds the backup text, or the uploaded local save,
     * which is "" when there was no local save.
     */
    private volatile String userData = null;

    private InternalInterfaceManager() {
    }

    /**
     * The first call from any thread creates the object. destroy followed by getInstance gives a
     * new object with every flag false and every listener null.
     */
    public static synchronized InternalInterfaceManager getInstance() {
        if (instance == null) {
            instance = new InternalInterfaceManager();
        }
        return instance;
    }

    /**
     * A sync still running keeps writing into the old object, not into the one the next
     * getInstance creates.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    public void setDataSyncListener(DataSyncListener dataSyncListener) {
        this.dataSyncListener = dataSyncListener;
    }

    /**
     * Nothing is stored here; the setting lives in the NetworkUtil singleton.
     */
    public void setAllowedToCheckNetwork(boolean allowed) {
        NetworkUtil.getInstance().setAllowedToCheckNetwork(allowed);
    }

    public void setAllowedUserDataSync(boolean allowed) {
        this.allowedUserDataSync = allowed;
    }

    public boolean isAllowedUserDataSync() {
        return allowedUserDataSync;
    }

    /**
     * True when the build's store is a China store.
     */
    public boolean isCN() {
        // Calling equals on the constant keeps a null store name from throwing, so null simply
        // gives false.
        return STORE_CN.equals(getAppStoreName());
    }

    public void setUnityMessageListener(UnityMessageListener unityMessageListener) {
        this.unityMessageListener = unityMessageListener;
    }

    public String getAppStoreName() {
        return PlatformCode.getAppStoreName(getContext());
    }

    /**
     * Shows the privacy consent dialog on the current top activity. It cannot be cancelled:
     * "Refuse" calls onRefuse, "Agree" calls onAgree, each with the tapped button.
     */
    public void showPrivacyDialog(final View.OnClickListener onRefuse, final View.OnClickListener onAgree) {
        // Dialogs must be built on the main thread. A call from any other thread is reposted to
        // the UI thread and returns at once, and the same checks then run there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            BaseApplication.runOnUiThread(() -> showPrivacyDialog(onRefuse, onAgree));
            return;
        }
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        // Without a live top activity nothing is shown and neither callback ever runs.
        if (activity == null || activity.isFinishing()) {
            TLog.e(TAG, "showPrivacyDialog: no activity to show the dialog on");
            return;
        }
        TLog.i(TAG, "showPrivacyDialog: showing on ", activity.getClass().getSimpleName());
        // Not cancellable, so the back key and taps outside do not close it; only the two buttons
        // answer.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Privacy Policy")
                .setMessage("We use your data to show ads and to measure how the game is played. "
                        + "Please read and agree to our Privacy Policy to continue.")
                .setCancelable(false)
                .create();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Refuse", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                TLog.i(TAG, "showPrivacyDialog: refused");
                if (onRefuse != null) {
                    // The dialog is already shown when a button is tapped, so getButton returns
                    // the tapped Button, which is the View the caller's listener receives.
                    onRefuse.onClick(dialog.getButton(which));
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                TLog.i(TAG, "showPrivacyDialog: agreed");
                if (onAgree != null) {
                    onAgree.onClick(dialog.getButton(which));
                }
            }
        });
        dialog.show();
        TLog.i(TAG, "showPrivacyDialog: shown, waiting for the answer");
    }

    public void setDataBackupSyncListener(DataBackupSyncListener dataBackupSyncListener) {
        this.dataBackupSyncListener = dataBackupSyncListener;
    }

    /**
     * With the anonymous user's uid, reads https://<Domain>/backup/<package>/<uid>.json. A stored
     * backup is restored as the user data (and as the local save); without one, the local save is
     * uploaded as the backup. Then the sync is marked done and the DataBackupSyncListener is told
     * on the main thread. Runs on a background thread.
     */
    public void userDataSync() {
        // Without a signed-in Firebase user that has a uid there is no per-user path, so the
        // method returns at once: userDataSynced stays false and the DataBackupSyncListener is not
        // told.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || TextUtils.isEmpty(user.getUid())) {
            TLog.e(TAG, "userDataSync: not signed in, no sync");
            return;
        }
        final Context context = getContext();
        // The host comes from the Domain meta-data read through AppUtils, and the path holds the
        // package name and the uid. For example, package com.example.game with uid abc gives
        // /backup/com.example.game/abc.json.
        final String strUrl = "https://" + AppUtils.getStringMetaData(context, "Domain")
                + "/backup/" + context.getPackageName() + "/" + user.getUid() + ".json";
        // Network I/O may not run on the main thread, so the whole exchange happens on a new
        // worker thread and this method returns before it ends.
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            TLog.i(TAG, "userDataSync: url = ", strUrl);
            try {
                String backup = readBackup(strUrl);
                // readBackup returns null only for a 404, so a backup that exists but is empty is
                // restored as an empty save.
                if (backup != null) {
                    userData = backup;
                    BaseInternalManager.saveLocalValueToSP(KEY_USER_DATA, backup);
                    TLog.i(TAG, "userDataSync: restored user data from backup, length = ", backup.length());
                } else {
                    // A missing local save is uploaded as an empty body. The server then holds "",
                    // and later syncs restore that.
                    String localData = BaseInternalManager.getLocalValueFromSP(KEY_USER_DATA);
                    if (localData == null) {
                        localData = "";
                    }
                    writeBackup(strUrl, localData);
                    userData = localData;
                    TLog.i(TAG, "userDataSync: no backup yet, uploaded local user data, length = ", localData.length());
                }
            } catch (IOException e) {
                // Any network failure or error code other than 404 ends here, for example a 500
                // from the GET or a 403 from the PUT. userData keeps its old value, the sync is
                // not marked done and the listener is not called.
                TLog.e(TAG, "userDataSync: failed, ", e.getMessage());
                return;
            }
            // Set before the main-thread callback is posted, so the listener already sees
            // isUserDataSynced() return true.
            userDataSynced = true;
            BaseApplication.runOnUiThread(() -> {
                TLog.i(TAG, "userDataSync: finished");
                if (dataBackupSyncListener != null) {
                    dataBackupSyncListener.onSyncFinished();
                }
            });
        });
    }

    /**
     * May be null before the first successful sync. It can be read from any thread because the
     * field is volatile.
     */
    public String getUserData() {
        return userData;
    }

    /**
     * Unity3D gets the message "OnDataSync" with {"user_data": ...}; other apps get the
     * DataSyncListener call.
     */
    public void notifyDataSync(String userData) {
        // Needs both Unity3D and a set UnityMessageListener. A Unity app without the listener
        // falls through to the DataSyncListener.
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            // Unity always gets a string, so notifyDataSync(null) sends {"user_data":""}, while
            // the DataSyncListener receives the null unchanged.
            String message = toJson("user_data", userData == null ? "" : userData);
            TLog.i(TAG, "notifyDataSync: Unity OnDataSync ", message);
            unityMessageListener.sendMessage(AdsManager.getInstance().getGameObjName(), "OnDataSync", message);
        } else if (dataSyncListener != null) {
            TLog.i(TAG, "notifyDataSync: to the app's DataSyncListener");
            dataSyncListener.onDataSync(userData);
        } else {
            TLog.w(TAG, "notifyDataSync: nobody listens for the user data");
        }
    }

    public boolean isUserDataSynced() {
        return userDataSynced;
    }

    /**
     * The app's versionName, or null when it cannot be read.
     */
    public String getAppCurrentVersion() {
        Context context = getContext();
        try {
            // versionName can itself be null when the manifest sets none, so a null return does
            // not always mean the lookup failed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.e(TAG, "getAppCurrentVersion: ", e.getMessage());
            return null;
        }
    }

    public void setNetworkIsReady(boolean ready) {
        this.networkIsReady = ready;
    }

    public boolean isNetworkIsReady() {
        return networkIsReady;
    }

    /**
     * Unity3D gets the message "OnNetworkStatus" with {"network_status": "true"|"false"}.
     */
    public void notifyNetworkStatus(boolean available) {
        if (AppPlateform.isUnity3D() && unityMessageListener != null) {
            // The status travels as a string, so false becomes {"network_status":"false"}. Outside
            // Unity the value is only logged.
            String message = toJson("network_status", String.valueOf(available));
            TLog.i(TAG, "notifyNetworkStatus: Unity OnNetworkStatus ", message);
            unityMessageListener.sendMessage(AdsManager.getInstance().getGameObjName(), "OnNetworkStatus", message);
        } else {
            TLog.i(TAG, "notifyNetworkStatus: network available = ", available);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; no request code is handled here.
        TLog.d(TAG, "handleActivityResult: requestCode = ", requestCode, ", resultCode = ", resultCode,
                ", data = ", data);
    }

    /**
     * False for a null or empty name and for a package that is not installed.
     */
    public boolean checkAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flag 0 asks for no extra package details, because only whether the lookup throws
            // matters. On recent Android versions, packages hidden by package-visibility rules
            // also read as not installed.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The cached remote "common_key" JSON from the file store; may be null or empty.
     */
    public String getCommonKeyValue() {
        return BaseInternalManager.getLocalValueFromFile(KEY_COMMON_KEY);
    }

    private static Context getContext() {
        // The application context, not an activity, serves the package, store and meta-data
        // lookups.
        return CustomActivityManager.getInstance().getApplicationContext();
    }

    private static String toJson(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Keys here are always non-null literals. If put ever threw, the caught error would
            // leave "{}" as the result.
            jsonObject.put(key, value);
        } catch (JSONException e) {
            TLog.e(TAG, e.getMessage());
        }
        return jsonObject.toString();
    }

    /** The stored backup, or null when the server has none (404). */
    private static String readBackup(String strUrl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        try {
            conn.setRequestMethod("GET");
            // Connecting and reading each get 10 seconds, so a stalled server fails the sync with
            // an IOException instead of blocking the worker.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            int code = conn.getResponseCode();
            // 404 is the only code that means no backup. Every other code besides 200, such as 204
            // or 500, throws.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + strUrl + " answered " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the body in 8 KB chunks until end of stream, then decodes all the bytes at
            // once as UTF-8, so a multi-byte character split across two chunks stays intact.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on every path, including the 404 return and thrown errors.
            conn.disconnect();
        }
    }

    private static void writeBackup(String strUrl, String data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
        try {
            // Encoded before the length is fixed, so the length counts bytes, not characters: "é"
            // is one character but two bytes.
            byte[] body = data.getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends the body without buffering it all and makes the
            // connection expect exactly body.length bytes.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int code = conn.getResponseCode();
            // Any 2xx answer, such as 200, 201 or 204, counts as stored. Anything else fails the
            // sync.
            if (code < 200 || code >= 300) {
                throw new IOException("PUT " + strUrl + " answered " + code);
            }
        } finally {
            conn.disconnect();
        }
    }
}
