package com.amazon.tv.easyupgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.tv.easyupgrade.constants.RemoteConfigKeys;
import com.amazon.tv.easyupgrade.data.provider.FetchFailureReason;
import com.amazon.tv.easyupgrade.job.EUJob;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.oobe.metricsclient.Metric;
import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * Utility class
 */

public final class Utils {

    private static final String TAG = getSafeTag(
            Utils.class.getSimpleName(),
            EUTag.COMMON);

    /**
     * Used by any job that has no case of its own in getMinLatency.
     */
    private static final long DEFAULT_JOB_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
    // Intervals for account change jobs in milliseconds
    private static final long ACCOUNT_CHANGE_JOB_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    /**
     * Cannot be instantiated, even through reflection. All members are static.
     */
    private Utils() {
        throw new AssertionError();
    }

    /**
     * Get a tag with {@link EUTag}
     *
     * @param tagName tag name without modification
     * @param euTag   the tag type
     * @return a safe tag that has the length of 23 characters or less
     */
    @NonNull
    public static String getSafeTag(@NonNull String tagName, @NonNull EUTag euTag) {
        if (tagName == null) {
            throw new NullPointerException("tagName");
        }
        if (euTag == null) {
            throw new NullPointerException("euTag");
        }
        // Android caps log tags at 23 characters. For example, "EU-R-" + "EasyUpgradeActivity" is
        // 24 characters and is cut to "EU-R-EasyUpgradeActivit".
        String unsafeTag = euTag.baseTag + tagName;
        if (unsafeTag.length() > 23) {
            return unsafeTag.substring(0, 23);
        }
        return unsafeTag;
    }

    /**
     * Create a intent to go back to OOBE feature
     *
     * @param moveForward          if should move forward in the flow or just go back
     * @param easyupgradeCompleted if the easyupgrade is completed
     * @return a {@link Intent} to go back to OOBE
     */
    static Intent createOobeIntent(boolean moveForward, boolean easyupgradeCompleted) {
        // OOBE reads these extras to pick the restore point, decide whether to advance past it,
        // and record whether the feature finished.
        Intent oobeIntent = new Intent("com.amazon.tv.oobe.action.RESTORE_OOBE");
        oobeIntent.putExtra(
                "extra_restore_point",
                "restore_point_easyupgrade");
        oobeIntent.putExtra(
                "extra_restore_point_move_forward",
                moveForward);
        oobeIntent.putExtra(
                "extra_feature_id",
                "easyupgrade");
        oobeIntent.putExtra(
                "extra_feature_completed",
                easyupgradeCompleted);
        return oobeIntent;
    }

    static Intent createNetworkPageIntent() {
        Intent networkPageIntent = new Intent("com.amazon.tv.oobe.action.RESTORE_OOBE");
        networkPageIntent.putExtra("extra_restore_point", "restore_point_network");
        return networkPageIntent;
    }

    /**
     * Get {@link EUJob}'s minLatency value.
     * For debugging, the job interval can be overridden with a system property.
     * @param context used to read shared preferences
     * @param euJob The EUJob that needs to have minLatency fetched.
     * @return minLatency in milliseconds
     */
    public static long getMinLatency(@NonNull Context context, @NonNull EUJob euJob) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (euJob == null) {
            throw new NullPointerException("euJob");
        }
        long intervalOverride;
        // Precedence for each job: a system property override, then a fixed minLatency in the job
        // params, then the synced interval plus random jitter. A property value of -1 means unset,
        // and a minLatency of 0 means no fixed value.
        switch(euJob) {
            case SETTINGS_UPDATE_JOB_ID:
                intervalOverride = SystemPropertyUtil.getLongProperty("eu.settingsUpdateJobInterval", -1);
                // Any override other than -1 is returned as is, including 0.
                if (intervalOverride != -1) {
                    return intervalOverride;
                } else if (euJob.getJobParams().minLatency != 0) {
                    return euJob.getJobParams().minLatency;
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Preferences hold seconds, so values are converted to milliseconds. Remote
                    // config defaults apply when a key was never synced.
                    long baseSyncInterval = TimeUnit.SECONDS.toMillis(
                            sharedPreferences.getLong(
                                    "dpcSyncIntervalInSeconds",
                                    RemoteConfigKeys.DEFAULT_DPC_SYNC_INTERVAL_IN_SECONDS
                            )
                    );
                    long syncJitter = TimeUnit.SECONDS.toMillis(
                            sharedPreferences.getLong(
                                    "dpcSyncJitterIntervalInSeconds",
                                    RemoteConfigKeys.DEFAULT_DPC_SYNC_JITTER_INTERVAL_IN_SECONDS
                            )
                    );
                    // Math.random is in [0, 1), so with a 3600 s interval and 600 s jitter the
                    // result falls in [3,600,000, 4,200,000) ms.
                    return baseSyncInterval + (long)(Math.random() * syncJitter);
                }
            case CONFIG_FETCH_JOB_ID:
                intervalOverride = SystemPropertyUtil.getLongProperty("eu.configFetchJobInterval", -1);
                if (intervalOverride != -1) {
                    return intervalOverride;
                } else if(euJob.getJobParams().minLatency != 0) {
                    return euJob.getJobParams().minLatency;
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    long baseSyncInterval = TimeUnit.SECONDS.toMillis(
                            sharedPreferences.getLong(
                                    "remoteConfigSyncIntervalInSeconds",
                                    RemoteConfigKeys.DEFAULT_REMOTE_CONFIG_SYNC_INTERVAL_IN_SECONDS
                            )
                    );
                    long syncJitter = TimeUnit.SECONDS.toMillis(
                            sharedPreferences.getLong(
                                    "remoteConfigSyncJitterIntervalInSeconds",
                                    RemoteConfigKeys.DEFAULT_REMOTE_CONFIG_SYNC_JITTER_INTERVAL_IN_SECONDS
                            )
                    );
                    return baseSyncInterval + (long)(Math.random() * syncJitter);
                }
            default:
                return DEFAULT_JOB_INTERVAL_MS;

        }
    }

    /**
     * INTERNAL_ERROR and any reason not listed both map to INTERNAL_ERROR.
     */
    public static FetchFailureReason getFetchFailureReason(
            @NonNull TaskFailureReason taskFailureReason) {
        if (taskFailureReason == null) {
            throw new NullPointerException("taskFailureReason");
        }
        FetchFailureReason fetchFailureReason;
        switch (taskFailureReason) {
            case NETWORK_ERROR:
                fetchFailureReason = FetchFailureReason.NETWORK_ERROR;
                break;
            case SERVER_ERROR:
                fetchFailureReason = FetchFailureReason.SERVER_ERROR;
                break;
            case INTERNAL_ERROR:
            default:
                fetchFailureReason = FetchFailureReason.INTERNAL_ERROR;
                break;
        }
        return fetchFailureReason;
    }

    /**
     * Get Metric name to be used for task failures based on the taskFailureReason.
     */
    public static String getTaskFailureMetricKey(
            @NonNull String taskType, @NonNull TaskFailureReason taskFailureReason) {
        if (taskFailureReason == null) {
            throw new NullPointerException("taskFailureReason");
        }
        String metricKey;
        switch (taskFailureReason) {
            case NETWORK_ERROR:
                metricKey = taskType + "_task_failed_network_error";
                break;
            case SERVER_ERROR:
                metricKey = taskType + "_task_failed_server_error";
                break;
            case INTERNAL_ERROR:
            default:
                metricKey = taskType + "_task_failed_internal_error";
                break;
        }
        return metricKey;
    }

    /**
     * Get Metric to be used for task failures based on the taskFailureReason, pivoted by the
     * task type.
     */
    public static Metric getTaskFailureMinervaMetricKey(
            @NonNull String taskType, @NonNull TaskFailureReason taskFailureReason, String idType) {
        if (taskFailureReason == null) {
            throw new NullPointerException("taskFailureReason");
        }
        Metric metric;
        switch (taskFailureReason) {
            case NETWORK_ERROR:
                metric = MetricInfo.TASK_FAILED_NETWORK_ERROR_METRIC.getMetric();
                break;
            case SERVER_ERROR:
                metric = MetricInfo.TASK_FAILED_SERVER_ERROR_METRIC.getMetric();
                break;
            case INTERNAL_ERROR:
            default:
                metric = MetricInfo.TASK_FAILED_INTERNAL_ERROR_METRIC.getMetric();
                break;
        }
        // taskType and idType are joined with no separator, so "restore" and "Id" give the pivot
        // "restoreId".
        metric.addAdditionalPivots("TaskType", taskType + idType);
        return metric;
    }

    /**
     * For example, "restore" gives "restore_success_response_timer" or
     * "restore_failure_response_timer".
     */
    public static String getTaskTimerMetricKey(@NonNull String taskType, boolean taskSuccess) {
        return taskSuccess ? taskType + "_success_response_timer" :
                taskType + "_failure_response_timer";
    }

    public static Metric getTaskTimerMinervaMetricKey(@NonNull String taskType, boolean taskSuccess) {
        Metric metric;
        if (taskSuccess) {
            metric = MetricInfo.SUCCESS_RESPONSE_TIMER_METRIC.getMetric();
            metric.addAdditionalPivots("TaskType", taskType);
            return metric;
        } else {
            metric = MetricInfo.FAILURE_RESPONSE_TIMER_METRIC.getMetric();
            metric.addAdditionalPivots("TaskType", taskType);
            return metric;
        }
    }

    /**
     * Internal method to check if easy Upgrade is previously completed.
     */
    static boolean checkEUCompleted(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // Reads false when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_eu_completed", false);
    }

    /**
     * Internal method to set if the feature is completed in current session, the flag will remain in
     * app data, hence it is not effected by reboot.
     */
    static void setEUCompleted(@NonNull Context context, boolean isCompleted) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // apply writes to disk later, but reads from this process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("is_eu_completed", isCompleted)
                .apply();
    }

    /**
     * Internal method to check if the EU should be started or not.
     * If EU is completed, or network is unavailable more than two times, or
     * the device is not registered, Easy upgrade feature will be skipped.
     */
    static boolean shouldSkipEasyUpgrade(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        boolean isEUCompleted = checkEUCompleted(context);
        boolean isRegistered = isRegistered(context);
        int networkErrorCount = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("network_error_count", 0);
        Log.i(TAG, "isEUCompleted : " + isEUCompleted + " isRegistered : "
                + isRegistered + " networkErrorCount : "
                + networkErrorCount);
        // The threshold matches the counter raised once per network-page visit, so the third
        // network failure skips the feature. The docs' "more than two times" means the same thing.
        return isEUCompleted
                || networkErrorCount >= 3
                || !isRegistered;
    }

    /**
     * When EU fails due to network unavailable, increment counter
     */
    static void updateNetworkErrorFlag(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing counter reads as 0, so the first failure stores 1.
        int networkErrorCount = preferences
                .getInt("network_error_count", 0) + 1;
        Log.i(TAG, "Update network error counter to " + networkErrorCount);
        preferences
                .edit()
                .putInt("network_error_count", networkErrorCount)
                .apply();
    }

    /**
     * Internal method to check if the device is registered with an account
     *
     * @return {@code true} if registered
     */
    public static boolean isRegistered(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        MAPAccountManager mapAccountManager = new MAPAccountManager(context);
        // Having any account counts as registered.
        if (mapAccountManager.getAccount() == null) {
            Log.i(TAG, "Device not registered with an account");
            return false;
        }
        return true;
    }

    /**
     * Get the App Configuration Id to use depending on whether we are using and beta or prod
     * endpoints
     */
    public static String getAppConfigId() {
        // Only the exact value "beta" selects the beta config. An unset property or any other
        // value uses prod.
        boolean isArcusBeta = "beta".equals(
                SystemPropertyUtil.getProperty("EasyUpgradeArcusEndpoint", null));
        if (isArcusBeta) {
            Log.i(TAG, "Using beta config for Easy Upgrade");
            return "arn:aws:remote-config:us-west-2:<BETA_ACCOUNT_ID>:appConfig:<BETA_APP_CONFIG_ID>";
        } else {
            Log.i(TAG, "Using prod config for Easy Upgrade");
            return "arn:aws:remote-config:us-west-2:<PROD_ACCOUNT_ID>:appConfig:<PROD_APP_CONFIG_ID>";
        }
    }

    /**
     * Method used to determine if we have a transient failure that deserves a retry.
     */
    public static boolean shouldRetry(int responseCode) {
        // 405 and every status of 500 or above count as transient. All other codes are not
        // retried.
        return responseCode == 405 || responseCode >= 500;
    }
}
