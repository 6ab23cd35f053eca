// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config), which is
// not available here. fetchAndActivate() reads a JSON object of key/value pairs from the source
// named by the system property "firebase.rc.source" (a file path or a URL, e.g. one served by
// localserver.LocalServer) and activates it. Tasks are the real play-services-tasks ones.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRC-stub";
    private static FirebaseRemoteConfig instance;

    /**
     * Kept in memory only, so each process starts empty; the real SDK keeps activated values on
     * disk across restarts and can also return defaults set with setDefaultsAsync.
     */
    private volatile Map<String, String> activeValues = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Every fetch reads the source again, so the settings change nothing here. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** The task's result is true when the fetched values differ from the active ones. */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        final String location = System.getProperty("firebase.rc.source");
        Thread thread = new Thread(() -> {
            if (location == null || location.isEmpty()) {
                Log.w(TAG, "no firebase.rc.source set, fetch fails");
                source.setException(new IOException("firebase.rc.source is not set"));
                return;
            }
            try {
                Map<String, String> fetched = parse(read(location));
                boolean changed = !fetched.equals(activeValues);
                activeValues = Collections.unmodifiableMap(fetched);
                Log.i(TAG, "fetched and activated " + fetched.size() + " values from " + location
                        + (changed ? "" : " (unchanged)"));
                source.setResult(changed);
            } catch (Exception e) {
                Log.w(TAG, "fetch from " + location + " failed: " + e);
                source.setException(e);
            }
        }, "FirebaseRemoteConfig-fetch");
        thread.setDaemon(true);
        thread.start();
        return source.getTask();
    }

    public String getString(String key) {
        String value = activeValues.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : activeValues.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** String values are taken as they are; any other JSON value as its JSON text. */
    private static Map<String, String> parse(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                values.put(entry.getKey(), value.getAsString());
            } else if (!value.isJsonNull()) {
                values.put(entry.getKey(), value.toString());
            }
        }
        return values;
    }

    private static String read(String location) throws IOException {
        InputStream in;
        if (location.startsWith("https://") || location.startsWith("http://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            // Five-second timeouts here; the real SDK's default fetch timeout is 60 seconds and is
            // set through FirebaseRemoteConfigSettings.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + location);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(location);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
