/*
 * Turns one restore task's outcome into two counter metrics, a string counter through the
 * handler's MetricsReporter and a Metric through its metrics client. It then passes the package
 * name and result to the caller's RestoreCompleteCallback and counts down the task's latch.
 * RestoreTaskRunner creates one instance per task, sharing a fresh one-count latch that it then
 * awaits, and sets it on the RestoreTask before binding. A report from the bind failure, the
 * service connection or the observer therefore ends the runner's wait the same way.
 */
package com.amazon.tv.easyupgrade.restore;

import android.util.Log;

import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.oobe.metricsclient.Metric;

import java.util.concurrent.CountDownLatch;

/**
 * Sends one task's result to both metrics sinks and the caller's callback, then releases the loop
 * waiting on this task's latch.
 */
final class RestoreTaskResultCallback implements RestoreTask.Callback {
    private final RestoreHandler restoreHandler;
    private final RestoreHandler.RestoreCompleteCallback restoreCompleteCallback;
    private final RestoreTaskInfo restoreTaskInfo;
    /**
     * Owned by the runner, which creates it with a count of one and awaits it; counting it down is
     * this object's only signal back to the loop.
     */
    private final CountDownLatch countDownLatch;

    RestoreTaskResultCallback(RestoreHandler restoreHandler, RestoreHandler.RestoreCompleteCallback restoreCompleteCallback, RestoreTaskInfo restoreTaskInfo, CountDownLatch countDownLatch) {
        this.restoreHandler = restoreHandler;
        this.restoreCompleteCallback = restoreCompleteCallback;
        this.restoreTaskInfo = restoreTaskInfo;
        this.countDownLatch = countDownLatch;
    }

    /**
     * This may be called from the observer's binder thread, from the service connection, or
     * directly by the loop when binding fails.
     */
    public final void onRestoreComplete(RestoreTaskResult restoreTaskResult) {
        Log.i(RestoreHandler.TAG, "Restore status of client = " + restoreTaskResult);
        // A null result is logged as null and then rejected before any metric or callback, so the
        // latch stays up and the runner waits out the timeout.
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
        // For example, CLIENT_NOT_FOUND logs the counter restore_client_not_found under the
        // handler's tag.
        restoreHandler.mMetricsReporter.logCounterMetric(RestoreHandler.TAG, counterType);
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
        restoreHandler.mMetricsClient.recordCounter(metric);
        restoreCompleteCallback.onRestoreTaskComplete(restoreTaskInfo.packageName, restoreTaskResult);
        // Counted down last, so the loop moves on and unbinds only after the caller has seen this
        // package's result.
        countDownLatch.countDown();
    }
}
