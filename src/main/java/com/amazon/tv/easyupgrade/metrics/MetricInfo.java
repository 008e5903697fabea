/*
 * Enumerates the metrics the app reports, each constant pairing a metric name with a group id
 * string, a schema id string, a metric type and a list of pivot names. Constants without a type
 * are counters, and constants without pivots get an empty list. The four constructors all delegate
 * to the five-argument one. getMetric builds a new Metric by name, optionally tagged with a Source
 * pivot. getMinervaAttributes turns the whole table into a map from metric name to its schema and
 * group ids.
 */
package com.amazon.tv.easyupgrade.metrics;

import com.amazon.tv.oobe.metricsclient.Metric;
import com.amazon.tv.oobe.metricsclient.MetricType;
import com.amazon.tv.oobe.metricsclient.minerva.MinervaAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the list of minerva metrics reported by EasyUpgrade.
 * Each entry holds the metric name along with the Minerva metric group id and schema id
 * that the metric name is mapped to.
 *
 * Each metric can specify additional pivot names.
 *
 * MetricType defaults to a counter. To change this, the constructor should be called with the
 * MetricType as an additional input field.
 */

public enum MetricInfo {
    /**
     * Timer entries pass the MetricType directly, so they use the typed four-argument constructor
     * and get no pivots.
     */
    PAGE_TIMER_METRIC("PageTimer", "kksj5u1m", "te8k/2/02330400", MetricType.TIMER),
    PAGE_DISPLAYED_METRIC("PageDisplayed", "kksj5u1m", "u1zf/2/02330400"),
    NETWORK_DIALOG_SELECT_NETWORK_METRIC("NetworkDialogSelectNetwork", "kksj5u1m",
                                         "rr41/2/02330400"),
    NETWORK_DIALOG_TRY_AGAIN_METRIC("NetworkDialogTryAgain", "kksj5u1m", "6cgs/2/02330400"),
    BACKUP_DEVICE_EMPTY_METRIC("BackupDeviceEmpty", "kksj5u1m", "idcc/2/02330400"),
    LOADING_PAGE_TIMEOUT_OCCURRED_METRIC("LoadingPageTimeoutOccurred", "kksj5u1m",
            "l4h9/2/02330400"),
    EU_STOPPED_ON_LOADING_FAILURE_METRIC("EuStoppedOnLoadingFailure", "kksj5u1m",
            "2mjp/2/02330400"),
    /**
     * Entries with a pivot list stay counters; the listed names are the pivots MetricHook fills
     * for each emission.
     */
    CONFIG_FETCH_FAILED_METRIC("ConfigFetchFailed", "kksj5u1m", "gvaj/2/02330400",
            new ArrayList<>(Arrays.asList("Reason"))),
    EASY_UPGRADE_SKIPPED_METRIC("EuSkipped", "kksj5u1m", "439x/2/02330400"),
    EASY_UPGRADE_STARTED_METRIC("EasyUpgradeStarted", "kksj5u1m", "uqif/2/02330400"),
    SELECTED_DEVICE_METRIC("SelectedDevice", "kksj5u1m", "qajr/2/02330400",
            new ArrayList<>(Arrays.asList("SelectedDevice"))),

    RESTORE_CONTINUE_CLICKED_METRIC("RestoreContinueClicked", "kksj5u1m", "2yuk/2/02330400"),
    RESTORE_INTERVAL_TIMER_METRIC("RestoreIntervalTimer", "kksj5u1m", "vlch/2/02330400",
                                  MetricType.TIMER),
    TASK_FAILED_INTERNAL_ERROR_METRIC("TaskFailedInternalError", "kksj5u1m", "fxbp/2/02330400",
                                      new ArrayList<>(Arrays.asList("TaskType"))),
    TASK_FAILED_SERVER_ERROR_METRIC("TaskFailedServerError", "kksj5u1m", "6zdf/2/02330400",
            new ArrayList<>(Arrays.asList("TaskType"))),
    TASK_FAILED_NETWORK_ERROR_METRIC("TaskFailedNetworkError", "kksj5u1m", "zrej/2/02330400",
            new ArrayList<>(Arrays.asList("TaskType"))),
    SUCCESS_RESPONSE_TIMER_METRIC("SuccessResponseTimer", "kksj5u1m", "iuky/2/02330400",
            MetricType.TIMER),
    FAILURE_RESPONSE_TIMER_METRIC("FailureResponseTimer", "kksj5u1m", "xeii/2/03330400",
                                  MetricType.TIMER),
    JOB_STOPPED_METRIC("JobStopped", "kksj5u1m", "xcx9/2/02330400"),
    SETTINGS_FETCH_TIMEOUT_OCCURRED_METRIC("SettingsFetchTimeoutOccurred", "kksj5u1m",
            "tfy1/2/02330400"),
    RESTORE_SETTINGS_EMPTY_METRIC("RestoreSettingsEmpty", "kksj5u1m", "fbxy/2/02330400"),
    RESTORE_SUCCESS_METRIC("RestoreSuccess", "kksj5u1m", "c7qy/2/02330400",
                           new ArrayList<>(Arrays.asList("Package"))),
    RESTORE_FAILED_METRIC("RestoreFailed", "kksj5u1m", "enu7/2/02330400"),
    RESTORE_FAILED_REMOTE_EXCEPTION_METRIC("RestoreFailedRemoteException", "kksj5u1m",
            "5ybs/2/02330400"),
    RESTORE_CLIENT_NOT_FOUND_METRIC("RestoreClientNotFound", "kksj5u1m", "9ty8/2/02330400"),
    RESTORE_CLIENT_TIMEOUT_OCCURRED_METRIC("RestoreClientTimeoutOccurred", "kksj5u1m",
            "pgo0/2/03330400", new ArrayList<>(Arrays.asList("Package"))),
    UNSUPPORTED_URI_METRIC("BackupUnsupportedUri", "kksj5u1m", "nk5s/2/02330400"),
    BACKUP_UNAUTHORIZED_SETTING_METRIC("BackupUnauthorizedSetting", "kksj5u1m",
            "u7ds/2/02330400"),
    BACKUP_FAILED_CONFIG_NOT_FOUND_METRIC("BackupFailedConfigNotFound", "kksj5u1m",
            "j53t/2/02330400"),
    FILTER_BACKED_UP_SETTINGS_FAILED_METRIC("FilterBackedUpSettingsFailed", "kksj5u1m",
            "t5zp/2/02330400"),
    DB_BULK_INSERT_FAILED_METRIC("DbBulkInsertFailed", "kksj5u1m", "fsgg/2/02330400",
            new ArrayList<>(Arrays.asList("TableName"))),
    DB_BULK_INSERT_SUCCESS_METRIC("DbBulkInsertSuccess", "kksj5u1m", "kvqp/2/02330400",
            new ArrayList<>(Arrays.asList("TableName"))),
    DB_INSERT_FAILED_METRIC("DbInsertFailed", "kksj5u1m", "3bfk/2/03330400",
            new ArrayList<>(Arrays.asList("TableName"))),
    CLIENT_ACCESS_UNAUTHORIZED_TABLE_METRIC("ClientAccessUnauthorizedTable", "kksj5u1m",
            "e48i/2/02330400"),
    ARCUS_SYNC_OCCURRED_ONCE_METRIC("ArcusSyncOccurredOnce", "kksj5u1m", "55uu/2/02330400"),
    BULK_BACKUP_METRIC("BulkBackup", "kksj5u1m", "toap/2/02330400",
                       new ArrayList<>(Arrays.asList("CallingPackage"))),
    BACKUP_SUCCESS_AFTER_BACKFILL_METRIC("BackupSuccessAfterBackfill", "kksj5u1m",
            "90m0/2/02330400"),
    BACKFILL_SUCCESS_METRIC("BackfillSuccess", "kksj5u1m", "chsn/2/02330400",
                            new ArrayList<>(Arrays.asList("CallingPackage"))),
    EASYUPGRADE_SUCCESS_METRIC("EasyUpgradeSuccess", "kksj5u1m", "qr6r/2/02330400"),
    SQLITE_EXCEPTION_METRIC("SqliteException", "kksj5u1m", "er6p/2/02330400"),
    TOKEN_FETCH_EXCEPTION_METRIC("TokenFetchException", "kksj5u1m", "kxdo/2/02330400"),
    DEREGISTRATION_SERVICE_COMPLETED_METRIC("DeregistrationServiceCompleted", "kksj5u1m",
            "mkpi/2/02330400"),
    CONFIG_FETCH_SUCCESS("configFetchSuccess", "kksj5u1m", "afdm/2/02330400"),
    CONFIG_FETCH_FAILURE("configFetchFailure", "kksj5u1m","fi5v/2/02330400"),
    ARCUS_SYNC_FAILED("arcusSyncFailed", "kksj5u1m", "8qmt/2/02330400"),
    ARCUS_SYNC_THROTTLED("arcusSyncThrottled", "kksj5u1m", "p9m8/2/02330400");
    /**
     * The name is the metric identity, used both by getMetric and as the key in
     * getMinervaAttributes. The two ids are read only in getMinervaAttributes.
     */
    private final String mMetricName;
    private final String mMetricGroupId;
    private final String mMetricSchemaId;

    /**
     * Package visible so MetricHook can choose between recording a counter and recording a timer.
     */
    final int mMetricType;
    /**
     * Package visible and read by MetricHook. Each constant holds its own ArrayList, built in its
     * entry or by the shorter constructors.
     */
    final List<String> mAdditionalPivots;

    /**
     * Pivots without a type, so the type defaults to COUNTER.
     */
    MetricInfo(String metricName, String metricGroupId,
               String metricSchemaId, List<String> additionalPivots) {
        this(metricName, metricGroupId, metricSchemaId, MetricType.COUNTER, additionalPivots);
    }


    /**
     * Name and ids only, which makes a counter with an empty pivot list.
     */
    MetricInfo(String metricName, String metricGroupId,
            String metricSchemaId) {
        this(metricName, metricGroupId, metricSchemaId, new ArrayList<>());
    }

    /**
     * Typed but without pivots, so it gets a new empty list.
     */
    MetricInfo(String metricName, String metricGroupId,
               String metricSchemaId, int metricType) {
        this(metricName, metricGroupId, metricSchemaId, metricType, new ArrayList<>());
    }

    /**
     * Every other constructor ends here, and the values are stored as given, the pivot list
     * included.
     */
    MetricInfo(String metricName, String metricGroupId,
               String metricSchemaId,
            int metricType, List<String> additionalPivots) {
        mMetricName = metricName;
        mMetricGroupId = metricGroupId;
        mMetricSchemaId = metricSchemaId;
        mMetricType = metricType;
        mAdditionalPivots = additionalPivots;
    }

    /**
     * @param source source of metric emission.
     * @return Metric object with the metric source set.
     */
    public final Metric getMetric(String source) {
        // Example: JOB_STOPPED_METRIC.getMetric("settings_update_") gives a Metric named
        // JobStopped with pivot Source set to settings_update_, as SettingsUpdateService records
        // when its job is stopped.
        Metric metric = getMetric();
        metric.addAdditionalPivots("Source", source);
        return metric;
    }

    /**
     * @return Metric object
     */
    public final Metric getMetric() {
        // Builds a new Metric on each call, so pivots added by one caller don't carry over to the
        // next. Only the name is passed; the type, ids and pivot list are not attached here.
        return new Metric(mMetricName);
    }

    /**
     * @return map of metric names to minerva attributes.
     */
    public static Map<String, MinervaAttributes> getMinervaAttributes() {
        // Builds one entry per constant keyed by metric name, and MinervaAttributes takes the
        // schema id before the group id. The names in this enum are all distinct, so no entry
        // overwrites another. A repeated name would keep only the later constant's ids, since
        // values() runs in declaration order.
        Map<String, MinervaAttributes> attributesMap = new HashMap<>();
        for (MetricInfo mi: values()) {
            MinervaAttributes attributes = new MinervaAttributes(mi.mMetricSchemaId,
                    mi.mMetricGroupId);
            attributesMap.put(mi.mMetricName, attributes);
        }
        return attributesMap;
    }
}
