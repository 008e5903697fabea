/*
 * Holds the collaborators that a remote configuration fetch needs: the store, the account manager,
 * the Retrofit clients keyed by region, the context and the handler. It has no behaviour of its
 * own. RemoteConfigClientImpl.syncConfig reads these package-visible fields directly to check
 * connectivity, choose a Retrofit client and post results.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;
import android.os.Handler;

import com.amazon.tv.remoteconfig.network.AccountManager;
import com.amazon.tv.remoteconfig.network.Region;
import com.google.gson.Gson;

import java.util.Map;

import lombok.NonNull;

import retrofit2.Retrofit;

/**
 * Implementation to execute a remote call and fetch all configurations for a given client
 */
class ConfigurationFetcher {

    /**
     * Log tag shared with RemoteConfigClientImpl, which logs its fetch progress under this name
     * instead of its own.
     */
    static final String TAG = "ConfigurationFetcher";

    final ConfigurationStore configurationStore;
    final AccountManager accountManager;
    /**
     * One Retrofit instance per region. syncConfig looks up the entry for the resolved region, so
     * every region it can resolve needs an entry here.
     */
    final Map<Region, Retrofit> retrofitClients;
    final Context context;
    final Handler handler;

    /**
     * A single shared Gson instance that turns each client's header map into one JSON string for
     * the request.
     */
    static final Gson GSON = new Gson();

    ConfigurationFetcher(@NonNull ConfigurationStore configurationStore,
                         @NonNull AccountManager accountManager,
                         @NonNull Map<Region, Retrofit> retrofitClients,
                         @NonNull Context context,
                         @NonNull Handler handler) {
        if (configurationStore == null) {
            throw new NullPointerException("configurationStore");
        }
        if (retrofitClients == null) {
            throw new NullPointerException("retrofitClients");
        }
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        this.configurationStore = configurationStore;
        this.retrofitClients = retrofitClients;
        this.accountManager = accountManager;
        this.context = context;
        this.handler = handler;
    }

}
