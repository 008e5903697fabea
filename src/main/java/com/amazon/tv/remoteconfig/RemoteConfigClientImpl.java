/*
 * Serves one client's configuration. getConfigAsString reads the stored string from
 * ConfigurationStore, and syncConfig starts an asynchronous network fetch through the fields of
 * ConfigurationFetcher. The constructor seeds the store with the client's default configuration
 * when nothing is stored yet, so a value exists before any sync. syncConfig returns nothing; its
 * outcome is handled by a runnable posted to the handler or by the Retrofit callback.
 */
package com.amazon.tv.remoteconfig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazon.tv.remoteconfig.model.ClientConfigurationsAPI;
import com.amazon.tv.remoteconfig.network.Region;

import java.util.Map;

import lombok.NonNull;

/**
 * Implementation for {@link RemoteConfigClient}
 */
class RemoteConfigClientImpl implements RemoteConfigClient {

    private static final String TAG = "RemoteConfigClientImpl";

    private final RemoteConfigClientParams remoteConfigClientParams;
    private final ConfigurationStore configurationStore;
    private final ConfigurationFetcher configurationFetcher;

    RemoteConfigClientImpl(@NonNull RemoteConfigClientParams remoteConfigClientParams,
                           @NonNull ConfigurationStore configurationStore,
                           @NonNull ConfigurationFetcher configurationFetcher) {
        super();
        if (remoteConfigClientParams == null) {
            throw new NullPointerException("remoteConfigClientParams");
        }
        if (configurationStore == null) {
            throw new NullPointerException("configurationStore");
        }
        if (configurationFetcher == null) {
            throw new NullPointerException("configurationFetcher");
        }
        this.remoteConfigClientParams = remoteConfigClientParams;
        this.configurationStore = configurationStore;
        this.configurationFetcher = configurationFetcher;
        // Seeding happens only when retrieve returns null. A value saved earlier, for example by a
        // previous sync, is kept and not overwritten by the default.
        String defaultConfigurations = this.remoteConfigClientParams.defaultConfiguration;
        // Check if a configuration already exists
        if (this.configurationStore.retrieveConfiguration(this.remoteConfigClientParams) == null) {
            // Save default configuration
            this.configurationStore.storeConfiguration(this.remoteConfigClientParams, defaultConfigurations);
        }
    }

    @Override
    public final String getConfigAsString() {
        // Reads the store on every call instead of caching, so a value stored after a completed
        // sync is returned on the next call.
        return this.configurationStore.retrieveConfiguration(remoteConfigClientParams);
    }

    @Override
    public final void syncConfig(@NonNull RemoteConfigSyncCallback remoteConfigSyncCallback) {
        // Sync configurations
        ConfigurationFetcher configurationFetcher = this.configurationFetcher;
        RemoteConfigClientParams remoteConfigClientParams = this.remoteConfigClientParams;
        if (remoteConfigClientParams == null) {
            throw new NullPointerException("remoteConfigClientParams");
        }
        Log.i(ConfigurationFetcher.TAG, "Trying to fetch remote configuration");
        // Connectivity is checked first. If there is no active network, or it is not connected, a
        // runnable built from the fetcher and the callback is posted to the handler and no request
        // is made. That runnable then runs on the handler's thread, not inside this call.
        ConnectivityManager connectivityManager = (ConnectivityManager) configurationFetcher.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null
                || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            Log.e(ConfigurationFetcher.TAG, "Unable to connect to network");
            configurationFetcher.handler.post(
                    new ConfigurationFetcher$1(configurationFetcher, remoteConfigSyncCallback));
            return;
        }
        String clientId = remoteConfigClientParams.clientId;
        // Fall back to the account's region when the client set none
        Region region = remoteConfigClientParams.region != null ? remoteConfigClientParams.region
                : configurationFetcher.accountManager.fetchRegion();
        // The Retrofit client for the region creates the API proxy. If the region has no map
        // entry, get returns null and this line throws a NullPointerException.
        ClientConfigurationsAPI clientConfigurationsAPI = configurationFetcher.retrofitClients.get(region)
                .create(ClientConfigurationsAPI.class);
        Map<String, String> clientHeaderParams = remoteConfigClientParams.clientHeaderParams;
        // The header map is sent as one JSON string; for example, a map of a to 1 becomes
        // {"a":"1"}. A null map sends null.
        String clientHeaderParamsJson = clientHeaderParams == null ? null
                : ConfigurationFetcher.GSON.toJson(clientHeaderParams);
        // enqueue returns at once. The Retrofit callback receives the fetcher, the params and the
        // caller's callback so it can handle the response later.
        clientConfigurationsAPI.getConfiguration(clientId, clientHeaderParamsJson)
                .enqueue(new ConfigurationFetcher$2(configurationFetcher, remoteConfigClientParams,
                        remoteConfigSyncCallback));
    }

    /**
     * Carries the store and the fetcher from the core component to RemoteConfigManager, which
     * reads both fields to build each client.
     */
    static final class Factory {
        final ConfigurationStore configurationStore;
        final ConfigurationFetcher configurationFetcher;

        Factory(@NonNull ConfigurationStore configurationStore,
                @NonNull ConfigurationFetcher configurationFetcher) {
            super();
            if (configurationStore == null) {
                throw new NullPointerException("configurationStore");
            }
            this.configurationStore = configurationStore;
            this.configurationFetcher = configurationFetcher;
        }
    }

}
