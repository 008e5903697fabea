/*
 * Uploads a prepared settings request to the DPC device settings service and reports completion
 * through a TaskCallback. The caller must assign mPutDeviceSettingsRequest and callback before
 * calling updateSettingsToCloud. That method runs a blocking Retrofit call and records metrics,
 * then calls onTaskSuccess with null, retries, or fails. IOExceptions and retryable status codes
 * lead to at most two retries, each after a 500 ms pause. After that, the reason comes from the
 * type of the last failure.
 */
package com.amazon.tv.easyupgrade.task;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.network.NetworkManager;
import com.amazon.tv.easyupgrade.network.service.api.DpcServiceApi;
import com.amazon.tv.easyupgrade.network.service.model.PutDeviceSettingsRequest;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task to update settings to Dpc.
 */
public class SettingsUpdateTask implements Task<Void> {

    public static final String TAG = Utils.getSafeTag(SettingsUpdateTask.class.getSimpleName(),
                                                        EUTag.BACKUP);

    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    private final NetworkManager mNetworkManager;

    /**
     * Sent as is on every attempt, including retries; it is not validated here.
     */
    public PutDeviceSettingsRequest mPutDeviceSettingsRequest;

    /**
     * Dereferenced without a check, so it must be set before updateSettingsToCloud.
     */
    public TaskCallback<Void> callback;

    /**
     * Never reset, so all calls on one instance share two retries.
     */
    private int retryCount = 0;

    public SettingsUpdateTask(@NonNull IMetricsReporter metricsReporter,
                              @NonNull IMetricsClient metricsClient) {
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
        mNetworkManager = NetworkManager.getInstance(
                EasyUpgradeApplication.getInstance()
                        .getApplicationContext());
    }

    /**
     * Blocks its thread for the request and any retries, because call.execute() is synchronous.
     */
    public void updateSettingsToCloud() {
        long requestTime = System.currentTimeMillis();

        DpcServiceApi dpcServiceClient = mNetworkManager.getDpcServiceClient();

        Call<Void> call = dpcServiceClient.putDeviceSettings(mPutDeviceSettingsRequest);

        try {
            Response<Void> response = call.execute();

            Log.i(TAG, "Settings update response : " + response.code());

            long callDurationInMillis = System.currentTimeMillis() - requestTime;
            if (response.isSuccessful()) {
                String updateTimerResponseMetric = Utils.getTaskTimerMetricKey(
                        "settings_update", true);
                mMetricsReporter.logTimerMetric(TAG, updateTimerResponseMetric, callDurationInMillis);

                mMetricsClient.recordTimer(
                        Utils.getTaskTimerMinervaMetricKey("settings_update", true),
                        requestTime);

                // The task type is Void, so a successful upload delivers null.
                callback.onTaskSuccess(null);
            } else {
                // The status code is appended to the failure counter key, for example "_500".
                String updateFailureResponseCodeMetric = Utils.getTaskFailureMetricKey(
                        "settings_update", TaskFailureReason.SERVER_ERROR) + "_" +
                        response.code();
                mMetricsReporter.logCounterMetric(TAG, updateFailureResponseCodeMetric);

                String updateTimerResponseMetric = Utils.getTaskTimerMetricKey(
                        "settings_update", false);
                mMetricsReporter.logTimerMetric(TAG, updateTimerResponseMetric, callDurationInMillis);

                mMetricsClient.recordCounter(
                        Utils.getTaskFailureMinervaMetricKey("settings_update",
                                TaskFailureReason.SERVER_ERROR, String.valueOf(response.code())));

                mMetricsClient.recordTimer(
                        Utils.getTaskTimerMinervaMetricKey("settings_update", false),
                        requestTime);

                // Retryable codes go through retryServiceConnection. Any other code fails
                // immediately with SERVER_ERROR.
                if (Utils.shouldRetry(response.code())) {
                    retryServiceConnection(false);
                } else {
                    notifyFailure(TaskFailureReason.SERVER_ERROR);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Update settings failed due to exception ", e);
            retryServiceConnection(true);
        }
    }

    private void retryServiceConnection(boolean isNetworkError) {
        // Trace of repeated failures: retryCount goes 0→1 and then 1→2 across the first two
        // failures, each followed by another upload. The third failure skips this branch, so three
        // uploads are made at most.
        if (retryCount++ < 2) {
            Log.i(TAG, "Retrying... (" + retryCount + " out of 2)");
            try {
                //Adding 500ms delay before retrying
                CountDownLatch retryLatch = new CountDownLatch(1);
                // Nothing counts this latch down, so it only waits out 500 ms before the recursive
                // retry. An interruption instead ends the task with INTERNAL_ERROR.
                boolean countReachedZero = retryLatch.await(500, TimeUnit.MILLISECONDS);
                if (!countReachedZero) {
                    updateSettingsToCloud();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "Error occurred during network operation. ", e);
                notifyFailure(TaskFailureReason.INTERNAL_ERROR);
            }
        } else if (isNetworkError) {
            notifyFailure(TaskFailureReason.NETWORK_ERROR);
        } else {
            notifyFailure(TaskFailureReason.SERVER_ERROR);
        }
    }

    /**
     * Logs both failure counters before handing the reason to the callback. There is no duplicate
     * guard; each failure chain calls it once.
     */
    private void notifyFailure(@NonNull TaskFailureReason reason) {
        String backupFailureMetric = Utils.getTaskFailureMetricKey(
                "settings_update", reason);
        mMetricsReporter.logCounterMetric(TAG, backupFailureMetric);

        mMetricsClient.recordCounter(
                Utils.getTaskFailureMinervaMetricKey("settings_update",
                        reason, null));

        callback.onTaskFailed(reason);
    }
}
