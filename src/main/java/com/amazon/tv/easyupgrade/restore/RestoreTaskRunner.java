/*
 * Restores client packages in list order on the thread that calls run. For each RestoreTaskInfo it
 * builds a RestoreTask, attaches a RestoreTaskResultCallback that shares a one-count latch, binds
 * to the package's restore service and waits on the latch. A reported result, a failed bind, a
 * timeout or an interrupt each lead to a report to the RestoreCompleteCallback, then to an unbind
 * if the bind succeeded. The RestoreTask's callback, bound flag, context and connection are read
 * and set directly from here.
 */
package com.amazon.tv.easyupgrade.restore;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.oobe.metricsclient.Metric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs restore tasks one at a time and blocks the calling thread on each task until its client
 * reports back or its timeout elapses. Android delivers service connection callbacks on the main
 * thread, so running this there would stall every task until its timeout.
 */
public final class RestoreTaskRunner implements Runnable {
    private final RestoreHandler restoreHandler;
    private final List<RestoreTaskInfo> taskInfoList;
    private final RestoreHandler.RestoreCompleteCallback restoreCompleteCallback;

    public RestoreTaskRunner(RestoreHandler restoreHandler, List<RestoreTaskInfo> taskInfoList, RestoreHandler.RestoreCompleteCallback restoreCompleteCallback) {
        this.restoreHandler = restoreHandler;
        this.taskInfoList = taskInfoList;
        this.restoreCompleteCallback = restoreCompleteCallback;
    }

    public final void run() {
        for (RestoreTaskInfo restoreTaskInfo : taskInfoList) {
            RestoreTask restoreTask = new RestoreTask(restoreHandler.mContext, restoreTaskInfo);
            // A null entry or a null callback throws out of run, so the remaining entries and the
            // final onRestoreComplete are skipped.
            if (restoreTaskInfo == null) {
                throw new NullPointerException("restoreTaskInfo");
            }
            if (restoreCompleteCallback == null) {
                throw new NullPointerException("restoreCompleteCallback");
            }
            // One count per task. The task's callback counts it down, so await returns true only
            // once a result has been reported.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // A new callback and latch per task keep a late report for one package from releasing
            // the wait on the next.
            RestoreTaskResultCallback restoreCallback = new RestoreTaskResultCallback(restoreHandler, restoreCompleteCallback, restoreTaskInfo, countDownLatch);

            // Bind to the client's restore service and hand it the restore data
            Log.i(RestoreTask.TAG, "Start service connection for " + restoreTask.mRestoreTaskInfo.packageName);
            // This must be set before binding, because a failed bind reports through it
            // immediately and the connection and observer call it without a null check.
            restoreTask.mRestoreCallback = restoreCallback;
            Intent intent = new Intent();
            intent.setPackage(restoreTask.mRestoreTaskInfo.packageName);
            intent.setAction("com.amazon.tv.easyupgrade.INVOKE_RESTORE_SERVICE");
            // The intent names only the client package and action, so only a service in that
            // package can answer. BIND_AUTO_CREATE starts the service if it is not running.
            restoreTask.isBound = restoreTask.mContext.bindService(intent, restoreTask.mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!restoreTask.isBound) {
                Log.i(RestoreTask.TAG, "Unable to bind service with " + restoreTask.mRestoreTaskInfo.packageName);
                // Reporting through the callback counts the latch down, so the await below returns
                // at once instead of waiting out the timeout.
                restoreTask.mRestoreCallback.onRestoreComplete(RestoreTaskResult.CLIENT_NOT_FOUND);
            }

            try {
                // The timeout is in milliseconds, for example 30000 for a 30 s config. A value of
                // zero or less returns false at once unless a result was already reported.
                if (!countDownLatch.await(restoreTaskInfo.timeout, TimeUnit.MILLISECONDS)) {
                    // Reached only when no report arrived within the timeout; a bound service is
                    // still unbound below.
                    Log.i(RestoreHandler.TAG, "Timeout occurred while restoration to " + restoreTaskInfo.packageName);
                    // The counter name carries the package, for example
                    // restore_client_timeout_occurred_com.example.tv.sound, while the Metric keeps
                    // one name and carries the package as a Package pivot.
                    restoreHandler.mMetricsReporter.logCounterMetric(RestoreHandler.TAG, "restore_client_timeout_occurred_" + restoreTaskInfo.packageName);
                    Metric metric = MetricInfo.RESTORE_CLIENT_TIMEOUT_OCCURRED_METRIC.getMetric();
                    metric.addAdditionalPivots("Package", restoreTaskInfo.packageName);
                    restoreHandler.mMetricsClient.recordCounter(metric);
                    // A timeout reaches the caller as RESTORE_FAILED, the same value a failing
                    // client reports; only the metrics tell the two apart.
                    restoreCompleteCallback.onRestoreTaskComplete(restoreTaskInfo.packageName, RestoreTaskResult.RESTORE_FAILED);
                }
            } catch (InterruptedException interruptedException) {
                // An interrupt marks this package as failed, and the loop continues with the next
                // one.
                Log.e(RestoreHandler.TAG, "Error occurred during restore operation. ", interruptedException);
                // These are the same counters RestoreTaskResultCallback emits for RESTORE_FAILED.
                restoreHandler.mMetricsReporter.logCounterMetric(RestoreHandler.TAG, "restore_failed");
                restoreHandler.mMetricsClient.recordCounter(MetricInfo.RESTORE_FAILED_METRIC.getMetric());
                restoreCompleteCallback.onRestoreTaskComplete(restoreTaskInfo.packageName, RestoreTaskResult.RESTORE_FAILED);
            }
            // Unbind only after a successful bind, because unbinding a connection that was never
            // bound throws IllegalArgumentException.
            if (restoreTask.isBound) {
                Log.i(RestoreTask.TAG, "Unbind service");
                // Unbinding here, after the wait, ends the connection whether the client answered,
                // failed or timed out.
                restoreTask.mContext.unbindService(restoreTask.mServiceConnection);
            }
        }
        // Reached after every entry, including failed and timed-out ones. An empty list comes
        // straight here.
        Log.i(RestoreHandler.TAG, "Restoration is completed");
        // Called once, after the last entry, so the caller can treat it as the end of the whole
        // run.
        restoreCompleteCallback.onRestoreComplete();
    }
}
