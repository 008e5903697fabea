package com.amazon.tv.easyupgrade.restore;

import android.util.Log;

import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.Metric;

import java.util.concurrent.CountDownLatch;

/**
 * Sends one task's result to both metrics sinks and the caller's callback, then releases the loop
 * waiting on this task's latch.
 */
final class RestoreHandler$$Lambda$1 implements RestoreTask.Callback {
    private final RestoreHandler handler;
    private final RestoreHandler.RestoreCompleteCallback completeCallback;
    private final RestoreTaskInfo taskInfo;
    private final CountDownLatch latch;

    RestoreHandler$$Lambda$1(RestoreHandler restoreHandler, RestoreHandler.RestoreCompleteCallback restoreCompleteCallback, RestoreTaskInfo restoreTaskInfo, CountDownLatch countDownLatch) {
        this.handler = restoreHandler;
        this.completeCallback = restoreCompleteCallback;
        this.taskInfo = restoreTaskInfo;
        this.latch = countDownLatch;
    }

    /**
     * This may be called from the observer's binder thread, from the service connection, or
     * directly by the loop when binding fails.
     */
    public final void onRestoreComplete(RestoreTaskResult restoreTaskResult) {
        RestoreHandler restoreHandler = this.handler;
        RestoreHandler.RestoreCompleteCallback restoreCompleteCallback = this.completeCallback;
        RestoreTaskInfo restoreTaskInfo = this.taskInfo;
        CountDownLatch countDownLatch = this.latch;
        Log.i(RestoreHandler.TAG, "Restore status of client = " + restoreTaskResult);
        IMetricsReporter iMetricsReporter = restoreHandler.mMetricsReporter;
        if (restoreTaskResult == null) {
            throw new NullPointerException("restoreResultState");
        }
        String counterType;
        // RESTORE_FAILED and any other unlisted result fall through to the generic counter.
        switch (restoreTaskResult) {
            case RESTORE_SUCCESS:
                counterType = "restore_success";
                break;
            case CLIENT_NOT_FOUND:
                counterType = "restore_client_not_found";
                break;
            case REMOTE_EXCEPTION:
                counterType = "restore_failed_remote_exception";
                break;
            default:
                counterType = "restore_failed";
                break;
        }
        iMetricsReporter.logCounterMetric(RestoreHandler.TAG, counterType);
        IMetricsClient iMetricsClient = restoreHandler.mMetricsClient;
        if (restoreTaskResult == null) {
            throw new NullPointerException("restoreResultState");
        }
        Metric metric;
        // This mirrors the counter mapping above for the metrics client. Keep the two switches in
        // step when adding a result.
        switch (restoreTaskResult) {
            case RESTORE_SUCCESS:
                metric = MetricInfo.RESTORE_SUCCESS_METRIC.getMetric();
                break;
            case CLIENT_NOT_FOUND:
                metric = MetricInfo.RESTORE_CLIENT_NOT_FOUND_METRIC.getMetric();
                break;
            case REMOTE_EXCEPTION:
                metric = MetricInfo.RESTORE_FAILED_REMOTE_EXCEPTION_METRIC.getMetric();
                break;
            default:
                metric = MetricInfo.RESTORE_FAILED_METRIC.getMetric();
                break;
        }
        iMetricsClient.recordCounter(metric);
        restoreCompleteCallback.onRestoreTaskComplete(restoreTaskInfo.packageName, restoreTaskResult);
        // Counted down last, so the loop moves on and unbinds only after the caller has seen this
        // package's result.
        countDownLatch.countDown();
    }
}
