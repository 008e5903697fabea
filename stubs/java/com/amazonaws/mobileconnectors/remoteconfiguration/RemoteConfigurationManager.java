/*
 * Stand-in for the remote configuration SDK, which cannot be had here. sync() fetches the app
 * configuration JSON over HTTP from the endpoint named by system property "eu.remoteConfigUrl"
 * (the stand-in server's /remoteconfig), keeps the last one in the app's preferences and answers
 * modified, unmodified or failure, or throttled when the endpoint answers 429 (Too Many
 * Requests). getConfiguration() returns the kept one.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class RemoteConfigurationManager {

    private final String mAppConfigId;
    private final SharedPreferences mStore;

    private RemoteConfigurationManager(Context context, String appConfigId) {
        mAppConfigId = appConfigId;
        mStore = context.getSharedPreferences("remote_configuration", Context.MODE_PRIVATE);
    }

    public static Builder forAppId(Context context, String appConfigId) {
        return new Builder(context, appConfigId);
    }

    public static final class Builder {
        private final Context mContext;
        private final String mAppConfigId;

        private Builder(Context context, String appConfigId) {
            mContext = context;
            mAppConfigId = appConfigId;
        }

        public RemoteConfigurationManager createOrGet() {
            return new RemoteConfigurationManager(mContext, mAppConfigId);
        }
    }

    /**
     * Fetches the configuration on the calling thread and answers through the callback.
     */
    public void sync(ConfigurationSyncCallback callback) {
        String endpoint = SystemPropertyUtil.getProperty("eu.remoteConfigUrl", null);
        String body;
        JSONObject json;
        try {
            if (endpoint == null) {
                throw new IOException("No configuration endpoint is set");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "?appConfigId="
                    + URLEncoder.encode(mAppConfigId, "UTF-8")).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code == 429) {
                    callback.onThrottle(connection.getHeaderFieldInt("Retry-After", 0) * 1000L);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Configuration endpoint answered " + code);
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            json = new JSONObject(body);
        } catch (IOException | JSONException e) {
            callback.onFailure(e);
            return;
        }
        boolean modified = !body.equals(mStore.getString(mAppConfigId, null));
        mStore.edit().putString(mAppConfigId, body).commit();
        if (modified) {
            callback.onConfigurationModified(new Configuration(json));
        } else {
            callback.onConfigurationUnmodified(new Configuration(json));
        }
    }

    /**
     * @throws IllegalStateException when no configuration was synced yet
     */
    public Configuration getConfiguration() {
        String kept = mStore.getString(mAppConfigId, null);
        if (kept == null) {
            throw new IllegalStateException("No configuration was synced yet");
        }
        try {
            return new Configuration(new JSONObject(kept));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
