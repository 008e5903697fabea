/*
 * Fetches a remote configuration through RemoteConfigurationManager and hands it to a TaskCallback
 * as a parsed Config, blocking the calling thread while it waits. execute stores the callback and
 * runs syncConfig. syncConfig starts a sync and waits on a latch that one of the four sync
 * callbacks releases. Those callbacks record the outcome in shared fields through
 * onConfigFetchSuccess or onConfigFetchFailure. syncConfig then either converts the stored JSON
 * with Gson, applying the optional contract override from system properties, or pauses 500 ms and
 * tries again, up to two more times. notifyFailure reports a failure only while no result has been
 * delivered.
 */
package com.amazon.tv.easyupgrade.task;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.constants.Constants;
import com.amazon.tv.easyupgrade.data.model.ClientConfig;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.sysappsinternal.SystemPropertyUtil;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;
import com.amazonaws.mobileconnectors.remoteconfiguration.ConfigurationSyncCallback;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.json.JSONObject;

/**
 * Task to fetch config from Arcus
 */
public class ConfigFetchTask implements Task<Config> {

    private static final String TAG = Utils.getSafeTag(ConfigFetchTask.class.getSimpleName(), EUTag.COMMON);

    private final RemoteConfigurationManager mRemoteConfigurationManager;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    /**
     * Written by the sync callbacks and read by syncConfig after the latch releases. A countDown
     * happens-before the matching successful await, so the waiting thread sees the value the
     * callback wrote.
     */
    private boolean mIsConfigFetchSuccess;
    /**
     * Once true, notifyFailure returns without reporting, and syncConfig skips the success
     * delivery, so the callback receives at most one outcome from those paths.
     */
    private boolean mResultNotified;
    /**
     * JSON of the most recently obtained configuration; read only when mIsConfigFetchSuccess is
     * true.
     */
    private JSONObject mJsonConfig;

    private TaskCallback<Config> mCallback;

    /**
     * Shared by the loop in syncConfig, its recursive calls and onFailure, and never reset here. A
     * second execute on the same instance therefore starts with retries already used.
     */
    private int mRetryCount = 0;

    public ConfigFetchTask(@NonNull IMetricsReporter metricsReporter,
                           @NonNull IMetricsClient metricsClient,
                           @NonNull RemoteConfigurationManager remoteConfigurationManager) {
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
        mRemoteConfigurationManager = remoteConfigurationManager;
    }

    /**
     * Rejects a null callback before any network work. Because syncConfig waits on a latch, this
     * does not return until a result or failure has been delivered or the timeout has passed.
     */
    public void execute(TaskCallback<Config> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must be not null to send the result");
        }
        mCallback = callback;
        syncConfig();
    }

    private void syncConfig() {
        while (true) {
            Log.i(TAG, "Fetch configuration from Arcus");
            final long connectionStartTimeMillis = System.currentTimeMillis();

            // Each of the four callbacks below counts down exactly once on every path, which lets
            // the await further down proceed.
            final CountDownLatch latch = new CountDownLatch(1);
            mRemoteConfigurationManager.sync(
                    new ConfigurationSyncCallback() {
                        @Override
                        public void onConfigurationModified(Configuration bundle) {
                            Log.i(TAG, "Sync remote configuration from Arcus returned as modified");
                            onConfigFetchSuccess(connectionStartTimeMillis, bundle);
                            latch.countDown();
                        }

                        @Override
                        public void onConfigurationUnmodified(Configuration bundle) {
                            Log.i(TAG, "Sync remote configuration from Arcus returned as unmodified");
                            onConfigFetchSuccess(connectionStartTimeMillis, bundle);
                            latch.countDown();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // The first two failures (mRetryCount 0 and 1) are only recorded, and
                            // the loop below retries. Once mRetryCount has reached 2, the last
                            // attempt falls back to the locally cached configuration, so it can
                            // still succeed when the sync itself keeps failing.
                            mMetricsReporter.logCounterMetric(TAG, "arcusSyncFailed");
                            mMetricsClient.recordCounter(MetricInfo.ARCUS_SYNC_FAILED.getMetric());
                            if (mRetryCount < 2) {
                                onConfigFetchFailure(connectionStartTimeMillis, e);
                                latch.countDown();
                                return;
                            }

                            try {
                                Log.i(TAG, "Arcus sync failed. Trying to get cached config");
                                Configuration configuration = mRemoteConfigurationManager.getConfiguration();
                                onConfigFetchSuccess(connectionStartTimeMillis, configuration);
                            } catch (Exception ex) {
                                Log.e(TAG, "Exception while trying to get cached config", e);
                                onConfigFetchFailure(connectionStartTimeMillis, e);
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onThrottle(long waitMillis) {
                            mMetricsReporter.logCounterMetric(TAG, "arcusSyncThrottled");
                            mMetricsClient.recordCounter(MetricInfo.ARCUS_SYNC_THROTTLED.getMetric());
                            // Unlike onFailure, throttling does not depend on the retry count and
                            // goes straight to the cached configuration. If that throws, a failure
                            // with a new "Arcus Throttling" exception is recorded, and the loop
                            // may retry.
                            try {
                                Log.i(TAG, "Arcus sync throttled. Wait period: " + waitMillis
                                        + ". Trying to get cached config");
                                Configuration configuration = mRemoteConfigurationManager.getConfiguration();
                                onConfigFetchSuccess(connectionStartTimeMillis, configuration);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception while trying to get cached config", e);
                                onConfigFetchFailure(connectionStartTimeMillis,
                                        new Exception("Arcus Throttling"));
                            }
                            latch.countDown();
                        }
                    });

            try {
                // A timeout or interruption ends the task with INTERNAL_ERROR and no retry. A
                // callback that arrives later still updates the fields and metrics, but nothing
                // reads them after this return.
                if (!latch.await(Constants.CONFIG_FETCH_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)) {
                    Log.i(TAG, "Timeout occurred while fetching config from Marina");
                    notifyFailure(TaskFailureReason.INTERNAL_ERROR);
                    return;
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "Exception occurred while waiting for config fetch", e);
                notifyFailure(TaskFailureReason.INTERNAL_ERROR);
                return;
            }

            // The configuration is converted by turning the stored JSONObject into a string and
            // parsing that string into Config.
            if (mIsConfigFetchSuccess && !mResultNotified) {
                try {
                    //Convert JSONObject to Config object.
                    Gson gson = new Gson();
                    Config config = gson.fromJson(mJsonConfig.toString(), Config.class);
                    mCallback.onTaskSuccess(updateContractIfRequired(config));
                    mResultNotified = true;
                    return;
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "JSON syntax exception occurred.", e);
                    notifyFailure(TaskFailureReason.INTERNAL_ERROR);
                    return;
                }
            }

            // Trace of repeated failures: the first attempt fails, so 0 < 2, the count becomes 1
            // and the method recurses. The second attempt fails, so 1 < 2, the count becomes 2 and
            // it recurses again. On the third attempt onFailure tries the cached configuration. If
            // that also fails, 2 < 2 is false and the loop breaks to NETWORK_ERROR. That makes
            // three sync calls at most.
            if (mRetryCount++ < 2) {
                Log.i(TAG, "Retrying... (" + mRetryCount + " out of 2)");
                try {
                    //Adding 500ms delay before retrying
                    CountDownLatch retryLatch = new CountDownLatch(1);
                    // Nothing ever counts down retryLatch, so await always returns false after 500
                    // ms and acts as a pause. The retry runs as a recursive call, and the return
                    // keeps this frame from reporting again after it.
                    boolean countReachedZero = retryLatch.await(500, TimeUnit.MILLISECONDS);
                    if (!countReachedZero) {
                        syncConfig();
                    }
                    return;
                } catch (InterruptedException ex) {
                    Log.e(TAG, "Error occurred during network operation. ", ex);
                }
                // Reached only when the pause is interrupted; the loop then retries the sync
                // directly without the delay.
                continue;
            }

            break;
        }
        // Reached once the retries are exhausted without a usable configuration. It reports
        // NETWORK_ERROR even when the last cause was throttling or a failed cache read.
        notifyFailure(TaskFailureReason.NETWORK_ERROR);
    }

    /**
     * Update the contract of a client with a specific value if
     * eu.local.contract.enabled is true
     *
     * @param config the fetched config
     * @return Modified config if eu.local.contract.enabled is true and package name exist
     */
    private static Config updateContractIfRequired(@NonNull Config config) {
        // With the property unset or false, the fetched config is returned unchanged.
        if (!SystemPropertyUtil.getBooleanProperty("eu.local.contract.enabled", false)) {
            return config;
        }

        List<ClientConfig> clientConfigList = config.getClientConfigs();
        for (ClientConfig clientConfig : clientConfigList) {
            String packageName = clientConfig.getPackageName();
            // The default "undefined_package" applies when the target property is unset.
            String targetPackageName = SystemPropertyUtil.getProperty("eu.package.name.local.contract",
                    "undefined_package");

            if (!packageName.equals(targetPackageName)) {
                continue;
            }

            // Defaults to contract 4 when eu.local.contract is unset.
            int newContract = SystemPropertyUtil.getIntProperty(
                    "eu.local.contract", 4);
            Log.i(TAG, "Update contract of " + packageName + " to " + newContract);
            // The matching entry is removed and a replacement is appended, so it moves to the end
            // of the list. The break right after stops the for-each iterator from advancing over
            // the modified list. For example, with eu.package.name.local.contract set to "p" and
            // eu.local.contract unset, the entry for "p" becomes a ClientConfig built with only
            // package name "p" and contract 4, and other fields of the old entry are not carried
            // over.
            clientConfigList.remove(clientConfig);
            // Using builder pattern object to set package name and contract
            ClientConfig.ClientConfigBuilder clientConfigBuilder = ClientConfig.builder();
            clientConfig = clientConfigBuilder.setPackageName(packageName).setContract(newContract).build();
            clientConfigList.add(clientConfig);
            config.setClientConfigs(clientConfigList);
            break;
        }
        return config;
    }

    /**
     * The guard makes repeated calls harmless: only the first call logs metrics and calls
     * onTaskFailed.
     */
    private void notifyFailure(@NonNull TaskFailureReason reason) {
        if (mResultNotified) {
            return;
        }
        mResultNotified = true;
        mMetricsReporter.logCounterMetric(
                TAG,
                Utils.getTaskFailureMetricKey("config_fetch", reason));

        mMetricsClient.recordCounter(
                Utils.getTaskFailureMinervaMetricKey("config_fetch", reason, null));

        mCallback.onTaskFailed(reason);
    }

    /**
     * Runs on whichever thread delivers the sync callback. The reporter gets a duration computed
     * here, while the metrics client gets the start time. For example, start 1000 and end 1350
     * logs a 350 ms timer.
     */
    void onConfigFetchSuccess(long startTimeMillis, @NonNull Configuration config) {
        Log.i(TAG, "Config fetch success");
        mIsConfigFetchSuccess = true;
        mJsonConfig = config.getAsJsonObject();
        long endTimeMillis = System.currentTimeMillis();
        long timerValue = endTimeMillis - startTimeMillis;
        String fetchTimerMetric = Utils.getTaskTimerMetricKey("config_fetch", true);
        mMetricsReporter.logCounterMetric(TAG,
                "configFetchSuccess");
        mMetricsReporter.logTimerMetric(TAG, fetchTimerMetric, timerValue);

        mMetricsClient.recordCounter(MetricInfo.CONFIG_FETCH_SUCCESS.getMetric());
        mMetricsClient.recordTimer(
                Utils.getTaskTimerMinervaMetricKey("config_fetch", true), startTimeMillis);
    }

    void onConfigFetchFailure(long startTimeMillis, @NonNull Exception e) {
        Log.e(TAG, "Configuration fetch failed", e);
        // Clearing the flag makes the loop ignore any JSON left over from an earlier attempt.
        mIsConfigFetchSuccess = false;
        long endTimeMillis = System.currentTimeMillis();
        long timerValue = endTimeMillis - startTimeMillis;
        String fetchTimerMetric = Utils.getTaskTimerMetricKey("config_fetch", false);
        mMetricsReporter.logCounterMetric(TAG,
                "configFetchFailure");
        mMetricsReporter.logTimerMetric(TAG, fetchTimerMetric, timerValue);
        mMetricsClient.recordCounter(MetricInfo.CONFIG_FETCH_FAILURE.getMetric());
        mMetricsClient.recordTimer(
                Utils.getTaskTimerMinervaMetricKey("config_fetch", false), startTimeMillis);
    }
}
