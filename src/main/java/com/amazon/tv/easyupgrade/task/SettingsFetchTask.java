/*
 * Downloads the settings saved for a backup device's account from the DPC device settings service
 * in the "EasyUpgrade" namespace and delivers them as RestoredSetting objects. The public callback
 * must be assigned before fetchSettingsFromCloud runs. That method issues a blocking Retrofit call
 * and records timer and counter metrics. It then delivers a result, retries through
 * retryServiceConnection, or reports through notifyFailure. An IOException and a retryable
 * response code both lead to at most two retries in total, each after a 500 ms pause.
 */
package com.amazon.tv.easyupgrade.task;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.network.NetworkManager;
import com.amazon.tv.easyupgrade.network.service.DpcDataConverter;
import com.amazon.tv.easyupgrade.network.service.api.DpcServiceApi;
import com.amazon.tv.easyupgrade.network.service.model.GetDeviceSettingsRequest;
import com.amazon.tv.easyupgrade.network.service.model.GetDeviceSettingsResponse;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Settings are fetched from DPC via device cloud service.
 * A retry attempt will be made in case of failure along with Metrics being recorded.
 */
public class SettingsFetchTask implements Task<List<RestoredSetting>> {

    public static final String TAG = Utils.getSafeTag(SettingsFetchTask.class.getSimpleName(),
            EUTag.RESTORE);

    private final BackupDeviceInfo mBackupDeviceInfo;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    /**
     * Looked up when the task is constructed, so the application instance must already exist at
     * that point.
     */
    private final NetworkManager mNetworkManager = NetworkManager.getInstance(
            EasyUpgradeApplication.getInstance().getApplicationContext());

    /**
     * Dereferenced without a check on every success and failure path, so it must be set before
     * fetching.
     */
    public TaskCallback<List<RestoredSetting>> callback;

    /**
     * Only ever incremented, so the two-retry allowance covers the whole life of the instance.
     */
    private int mRetryCount = 0;

    public SettingsFetchTask(BackupDeviceInfo backupDeviceInfo,
                             IMetricsReporter metricsReporter,
                             IMetricsClient metricsClient) {
        this.mBackupDeviceInfo = backupDeviceInfo;
        this.mMetricsReporter = metricsReporter;
        this.mMetricsClient = metricsClient;
    }

    /**
     * call.execute() runs the request synchronously, so this method blocks its thread through the
     * request and any retries.
     */
    public void fetchSettingsFromCloud(){
        long requestTime = System.currentTimeMillis();

        DpcServiceApi dpcServiceClient = mNetworkManager.getDpcServiceClient();

        Call<GetDeviceSettingsResponse> call = dpcServiceClient.getDeviceSettings(
                GetDeviceSettingsRequest.builder()
                        .setDeviceAccountId(mBackupDeviceInfo.getDeviceAccountId())
                        .setNamespace("EasyUpgrade")
                        .build());
        try {
            Response<GetDeviceSettingsResponse> response = call.execute();

            Log.i(TAG, "Settings fetch response : " + response.code());
            // Measured after the response arrives, so this covers the whole round trip, including
            // reading the status line.
            long callDurationInMillis = System.currentTimeMillis() - requestTime;

            if (response.isSuccessful()) {
                String fetchTimerResponseMetric =
                        Utils.getTaskTimerMetricKey("settings_fetch", true);
                mMetricsReporter.logTimerMetric(TAG, fetchTimerResponseMetric, callDurationInMillis);

                mMetricsClient.recordTimer(
                        Utils.getTaskTimerMinervaMetricKey("settings_fetch", true),
                        requestTime);

                // The response body is converted into RestoredSetting objects before delivery.
                callback.onTaskSuccess(DpcDataConverter.buildRestoredSettings(response.body()));

            } else {
                // The status code is appended to the failure key, for example "_503", so each code
                // is counted separately.
                String fetchFailureResponseCodeMetric = Utils.getTaskFailureMetricKey(
                        "settings_fetch", TaskFailureReason.SERVER_ERROR) + "_" + response.code();
                mMetricsReporter.logCounterMetric(TAG, fetchFailureResponseCodeMetric);

                String fetchTimerResponseMetric =
                        Utils.getTaskTimerMetricKey("settings_fetch", false);
                mMetricsReporter.logTimerMetric(TAG, fetchTimerResponseMetric, callDurationInMillis);

                mMetricsClient.recordCounter(
                        Utils.getTaskFailureMinervaMetricKey("settings_fetch",
                                TaskFailureReason.SERVER_ERROR, String.valueOf(response.code())));

                mMetricsClient.recordTimer(
                        Utils.getTaskTimerMinervaMetricKey("settings_fetch", false),
                        requestTime);

                // Utils.shouldRetry decides which status codes retry. Any other code fails at once
                // with SERVER_ERROR.
                if (Utils.shouldRetry(response.code())) {
                    retryServiceConnection(false);
                } else {
                    notifyFailure(TaskFailureReason.SERVER_ERROR);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Settings fetch failed due to exception ", e);
            // Transport errors are retried and, once retries run out, reported as NETWORK_ERROR.
            retryServiceConnection(true);
        }
    }

    private void retryServiceConnection(boolean isNetworkError) {
        // Trace of repeated failures: the first failure makes the count 1 and refetches, and the
        // second makes it 2 and refetches. The third failure finds 2 < 2 false and reports a
        // reason based only on that last failure's type.
        if (mRetryCount++ < 2) {
            Log.i(TAG, "Retrying... (" + mRetryCount + " out of 2)");
            try {
                //Adding 500ms delay before retrying
                CountDownLatch retryLatch = new CountDownLatch(1);
                // The latch is never counted down, so await returns false after 500 ms and the
                // refetch always runs, as a recursive call.
                boolean countReachedZero = retryLatch.await(500, TimeUnit.MILLISECONDS);
                if (!countReachedZero) {
                    fetchSettingsFromCloud();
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
     * Has no guard of its own. Each failure chain reaches it once, because every path ends in a
     * single delivery.
     */
    private void notifyFailure(TaskFailureReason taskFailureReason) {
        String fetchFailureMetric = Utils.getTaskFailureMetricKey("settings_fetch", taskFailureReason);
        mMetricsReporter.logCounterMetric(TAG, fetchFailureMetric);

        mMetricsClient.recordCounter(
                Utils.getTaskFailureMinervaMetricKey("settings_fetch", taskFailureReason,
                        null));

        callback.onTaskFailed(taskFailureReason);
    }
}
