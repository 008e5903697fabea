/*
 * Saves a fetched Config locally in two stages. The app-level values go to default
 * SharedPreferences first, including the accountSpecificDimensions set that DeRegistrationService
 * reads. Then the client-info and setting-info tables are replaced by one content-provider batch
 * of deletes followed by inserts. The first time the batch succeeds, a one-time sync metric is
 * recorded and a preference flag is set so it is not recorded again. The outcome goes to an
 * optional callback, and success means only that the batch was applied without an exception.
 */
package com.amazon.tv.easyupgrade.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.AppConfig;
import com.amazon.tv.easyupgrade.data.model.ClientConfig;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.data.model.SettingConfig;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.NonNull;

/**
 * Task to store the latest Arcus config to local db.
 */
public final class ConfigDbUpdateTask implements Task<Void> {

    private static final String TAG = Utils.getSafeTag(ConfigDbUpdateTask.class.getSimpleName(),
            EUTag.COMMON);

    @NonNull
    private final Config mConfig;
    @NonNull
    private final ContentResolver mContentResolver;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;
    private final SharedPreferences mDefaultSharedPreferences;

    /**
     * The content resolver comes from the given context, but the preferences always come from the
     * application context.
     */
    public ConfigDbUpdateTask(
            @NonNull final Context context,
            @NonNull final Config config,
            @NonNull final IMetricsReporter metricsReporter,
            @NonNull final IMetricsClient metricsClient) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        if (config == null) {
            throw new NullPointerException("config");
        }

        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }

        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }

        mConfig = config;
        mContentResolver = context.getContentResolver();
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                EasyUpgradeApplication.getInstance().getApplicationContext()
        );
    }

    /**
     * The method runs synchronously on the caller's thread. A null appConfig throws out of it,
     * while problems in the database stage only produce a failure callback.
     */
    public final void execute(final Task.TaskCallback<Void> callback) {
        final AppConfig appConfig = mConfig.appConfig;
        if (appConfig == null) {
            throw new NullPointerException("appConfig");
        }

        final SharedPreferences.Editor editor = mDefaultSharedPreferences.edit();
        editor.putLong("dpcSyncIntervalInSeconds",
                appConfig.dpcSyncIntervalInSeconds);
        editor.putLong("remoteConfigSyncIntervalInSeconds",
                appConfig.remoteConfigSyncIntervalInSeconds);
        editor.putBoolean("shouldBackup",
                appConfig.shouldBackup);
        editor.putLong(
                "dpcSyncJitterIntervalInSeconds",
                appConfig.dpcSyncJitterIntervalInSeconds);
        editor.putLong(
                "remoteConfigSyncJitterIntervalInSeconds",
                appConfig.remoteConfigSyncJitterIntervalInSeconds);
        // A null list leaves the previously stored set untouched. An empty list stores an empty
        // set, which makes DeRegistrationService skip its delete.
        if (appConfig.accountSpecificDimensions != null) {
            editor.putStringSet(
                    "accountSpecificDimensions",
                    new HashSet<>(appConfig.accountSpecificDimensions));
        }
        // Preferences are committed before the database update, so these values stay saved even if
        // the batch below fails.
        editor.commit();

        if (updateConfigToDb(mConfig)) {
            Log.i(TAG, "Config update to easyupgrade db successful");
            // The flag is checked and set only after a successful database update, so failed
            // updates never trigger the one-time metric.
            if (!mDefaultSharedPreferences.getBoolean(
                    "configFetchSuccessAtleastOnce", false)) {
                mMetricsReporter.logCounterMetric(TAG, "arcus_sync_occurred_once");
                mMetricsClient.recordCounter(MetricInfo.ARCUS_SYNC_OCCURRED_ONCE_METRIC.getMetric());
                mDefaultSharedPreferences.edit()
                        .putBoolean("configFetchSuccessAtleastOnce", true)
                        .commit();
            }
            if (callback != null) {
                callback.onTaskSuccess(null);
            }
        } else if (callback != null) {
            callback.onTaskFailed(TaskFailureReason.INTERNAL_ERROR);
        }
    }

    private boolean updateConfigToDb(@NonNull final Config config) {
        if (config == null) {
            throw new NullPointerException("config");
        }

        // Everything inside the try goes to the catch below, including exceptions thrown while
        // building the insert values.
        try {
            // Delete existing config information from db
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The operations run in list order. Wiping both tables first means the inserts produce
            // exactly the given configs, with no leftovers from the last sync.
            operations.add(ContentProviderOperation.newDelete(EasyUpgradeContract.SettingInfoEntry.CONTENT_URI)
                    .withSelection(null, null)
                    .build());
            operations.add(ContentProviderOperation.newDelete(EasyUpgradeContract.ClientInfoEntry.CONTENT_URI)
                    .withSelection(null, null)
                    .build());

            // Add new config information to db
            for (final ContentValues clientInfoContentValues :
                    buildClientInfoValuesList(config.clientConfigs)) {
                operations.add(ContentProviderOperation.newInsert(EasyUpgradeContract.ClientInfoEntry.CONTENT_URI)
                        .withValues(clientInfoContentValues)
                        .build());
            }

            for (final ContentValues settingInfoContentValues :
                    buildSettingInfoValuesList(config.settingConfigs)) {
                operations.add(ContentProviderOperation.newInsert(EasyUpgradeContract.SettingInfoEntry.CONTENT_URI)
                        .withValues(settingInfoContentValues)
                        .build());
            }

            // The authority passed here must be the provider that serves both table URIs used in
            // this batch.
            mContentResolver.applyBatch("com.amazon.tv.easyupgrade", operations);
            return true;
        } catch (Exception e) {
            mMetricsReporter.logCounterMetric(TAG,
                    Utils.getTaskFailureMetricKey("config_db_update", TaskFailureReason.INTERNAL_ERROR));
            mMetricsClient.recordCounter(
                    Utils.getTaskFailureMinervaMetricKey("config_db_update", TaskFailureReason.INTERNAL_ERROR, null));
            Log.e(TAG, "Exception occurred while updating arcus config to db");
            return false;
        }
    }

    /**
     * Builds one row per client config, in list order, with no filtering of duplicates. An empty
     * list yields no inserts, leaving the client table empty after the delete.
     */
    private static List<ContentValues> buildClientInfoValuesList(
            @NonNull final List<ClientConfig> clientConfigs) {
        if (clientConfigs == null) {
            throw new NullPointerException("clientConfigs");
        }

        final List<ContentValues> contentValues = new ArrayList<>();
        for (final ClientConfig clientInfo : clientConfigs) {
            final String packageName = clientInfo.packageName;
            final int contract = clientInfo.contract;
            final ContentValues clientContentValues = new ContentValues();
            clientContentValues.put("package_name", packageName);
            clientContentValues.put("contract", contract);
            contentValues.add(clientContentValues);
        }
        return contentValues;
    }

    private static List<ContentValues> buildSettingInfoValuesList(
            @NonNull final List<SettingConfig> settingConfigs) {
        if (settingConfigs == null) {
            throw new NullPointerException("settingConfigs");
        }

        final List<ContentValues> contentValues = new ArrayList<>();
        for (final SettingConfig settingInfo : settingConfigs) {
            final String name = settingInfo.settingKey;
            // Lists are stored as comma-joined text, so owners [a, b] becomes "a,b". Values that
            // contain commas cannot be split back apart.
            final String owners = TextUtils.join(",", settingInfo.owners);
            String dimensions = null;
            // Null dimensions are stored as a null column value, not an empty string, which keeps
            // "no dimensions" separate from an empty list.
            if (settingInfo.dimensions != null) {
                dimensions = TextUtils.join(",", settingInfo.dimensions);
            }
            final ContentValues settingContentValues = new ContentValues();
            settingContentValues.put("name", name);
            settingContentValues.put("owners", owners);
            settingContentValues.put("dimensions", dimensions);
            contentValues.add(settingContentValues);
        }
        return contentValues;
    }
}
