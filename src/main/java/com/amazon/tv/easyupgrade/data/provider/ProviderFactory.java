/*
 * A process-wide registry that lazily creates and caches one data provider per ProviderIds value.
 * getInstance returns the single factory. getProvider builds the matching provider on first
 * request, using the application's metrics reporter and client, and returns the cached one
 * afterwards. cleanUp resets every cached provider and empties the cache. Both instance methods
 * lock the factory, so creation and cleanup never interleave.
 */
package com.amazon.tv.easyupgrade.data.provider;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

public final class ProviderFactory {
    /**
     * Volatile so that the double-checked null test in getInstance sees a fully built factory from
     * any thread.
     */
    private static volatile ProviderFactory sInstance = null;
    private Map<ProviderIds, DataProvider> providerMap = new HashMap<>();
    private static final String TAG = Utils.getSafeTag(ProviderFactory.class.getSimpleName(), EUTag.RESTORE);

    private ProviderFactory() {
    }

    public static ProviderFactory getInstance() {
        if (sInstance == null) {
            synchronized (ProviderFactory.class) {
                if (sInstance == null) {
                    sInstance = new ProviderFactory();
                }
            }
        }
        return sInstance;
    }

    @SuppressWarnings("unchecked")
    public final synchronized <T> DataProvider<T> getProvider(@NonNull final ProviderIds providerId) throws IllegalArgumentException {
        if (providerId == null) { throw new NullPointerException("providerId"); }
        if (providerMap.containsKey(providerId)) {
            return providerMap.get(providerId);
        }

        // The metrics objects are looked up only when a provider is first created.
        IMetricsReporter metricsReporter = MetricsReporter.getInstance(EasyUpgradeApplication.getInstance().getApplicationContext());
        IMetricsClient metricsClient = MinervaMetricFactory.getMetricClient(EasyUpgradeApplication.getInstance().getApplicationContext());
        DataProvider<T> provider;
        switch (providerId) {
            case SETTINGS_PROVIDER:
                provider = (DataProvider<T>) new SettingsProvider(metricsReporter, metricsClient);
                break;
            case CONFIGURATION_PROVIDER:
                provider = (DataProvider<T>) new ConfigProvider(metricsReporter, metricsClient);
                break;
            case BACKUP_DEVICEINFO_PROVIDER:
                provider = (DataProvider<T>) new BackupDeviceInfoProvider(metricsReporter, metricsClient);
                break;
            default:
                throw new IllegalArgumentException("providerId must be valid");
        }
        providerMap.put(providerId, provider);
        return provider;
    }

    public final synchronized void cleanUp() {
        Log.i(TAG, "Reset all data providers");
        for (DataProvider dataProvider : providerMap.values()) {
            dataProvider.reset();
        }
        // Emptying the map makes the next getProvider call build a fresh provider; references
        // still held to old providers keep their reset state.
        providerMap.clear();
    }
}
