/*
 * Fetches the customer's device list from the EasyUpgrade service with a blocking Retrofit call on
 * the caller's thread. It converts the response into BackupDeviceInfo objects for the public
 * callback field, which must be set before fetchBackupDeviceFromCloud runs. Failed HTTP responses
 * and IOExceptions record metrics and may retry after a 500 ms wait by calling the fetch again
 * recursively. The retry counter lives in the instance and is never reset, so at most two retries
 * happen over the object's lifetime. Each top-level fetch ends in exactly one onTaskSuccess or
 * onTaskFailed call, with NETWORK_ERROR, SERVER_ERROR or INTERNAL_ERROR as the failure reason.
 */
package com.amazon.tv.easyupgrade.task;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.network.NetworkManager;
import com.amazon.tv.easyupgrade.network.service.EasyUpgradeDataConverter;
import com.amazon.tv.easyupgrade.network.service.api.BaseUrl;
import com.amazon.tv.easyupgrade.network.service.api.EasyUpgradeServiceApi;
import com.amazon.tv.easyupgrade.network.service.model.CustomerDevices;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task to fetch backup device info from EasyUpgrade service.
 */
public class BackupDeviceInfoFetchTask implements Task<List<BackupDeviceInfo>> {

    public static final String TAG = Utils.getSafeTag(
            BackupDeviceInfoFetchTask.class.getSimpleName(),
            EUTag.RESTORE);

    /**
     * The callback is assigned from outside and read on both the success and the failure paths.
     */
    public Task.TaskCallback<List<BackupDeviceInfo>> callback;
    private final NetworkManager mNetworkManager;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;
    /**
     * The count survives across calls, so a reused instance that has already retried twice fails
     * at once on its next failure.
     */
    private int mRetryCount = 0;

    public BackupDeviceInfoFetchTask(
            @NonNull final IMetricsReporter metricsReporter,
            @NonNull final IMetricsClient metricsClient) {
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
        mNetworkManager = NetworkManager.getInstance(
                EasyUpgradeApplication.getInstance().getApplicationContext()
        );
    }

    public final void fetchBackupDeviceFromCloud() {
        // logTimerMetric receives the elapsed duration computed below, while recordTimer receives
        // this raw start timestamp.
        final long startTime = System.currentTimeMillis();
        final Call<CustomerDevices> customerDevicesCall = mNetworkManager.getRetrofit(
                BaseUrl.EASYUPGRADE_SERVICE.value)
                .create(EasyUpgradeServiceApi.class)
                .getCustomerDevices();

        try {
            final Response<CustomerDevices> response = customerDevicesCall.execute();
            Log.i(TAG, "Backup device fetch response : " + response.raw().code());
            final long timeTaken = System.currentTimeMillis() - startTime;
            if (response.raw().isSuccessful()) {
                mMetricsReporter.logTimerMetric(TAG,
                        Utils.getTaskTimerMetricKey("backup_deviceinfo_fetch", true),
                        timeTaken);
                mMetricsClient.recordTimer(
                        Utils.getTaskTimerMinervaMetricKey("backup_deviceinfo_fetch", true),
                        startTime);
                callback.onTaskSuccess(EasyUpgradeDataConverter.buildBackupDeviceInfos(response.body()));
            } else {
                // The failure counter carries the HTTP status, so a 503 logs the SERVER_ERROR key
                // plus "_503". notifyFailure later adds a second counter without the status.
                mMetricsReporter.logCounterMetric(TAG,
                        Utils.getTaskFailureMetricKey("backup_deviceinfo_fetch",
                                TaskFailureReason.SERVER_ERROR) + "_" + response.raw().code());
                mMetricsReporter.logTimerMetric(TAG,
                        Utils.getTaskTimerMetricKey("backup_deviceinfo_fetch", false),
                        timeTaken);
                mMetricsClient.recordCounter(
                        Utils.getTaskFailureMinervaMetricKey("backup_deviceinfo_fetch",
                                TaskFailureReason.SERVER_ERROR, String.valueOf(response.raw().code())));
                mMetricsClient.recordTimer(
                        Utils.getTaskTimerMinervaMetricKey("backup_deviceinfo_fetch", false),
                        startTime);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Connection failed due to = " + response.errorBody());
                }
                // Utils.shouldRetry decides by status code alone. A non-retryable status fails
                // immediately with SERVER_ERROR and uses up no retries.
                if (Utils.shouldRetry(response.raw().code())) {
                    retryServiceConnection(false);
                } else {
                    notifyFailure(TaskFailureReason.SERVER_ERROR);
                }
            }
        } catch(IOException e) {
            Log.e(TAG, "Backup device fetch failed due to exception ", e);
            // Any IOException, such as a connect failure or timeout, goes to retry flagged as a
            // network error, so running out of retries reports NETWORK_ERROR.
            retryServiceConnection(true);
        }
    }

    private void retryServiceConnection(boolean isNetworkError) {
        // The post-increment compares the old value. A count of 0 gives retry 1, 1 gives retry 2,
        // and 2 stops, so there are at most three attempts. The log line shows the new count, for
        // example "1 out of 2".
        if (mRetryCount++ < 2) {
            Log.i(TAG, "Retrying... (" + mRetryCount + " out of 2)");
            try {
                // No code counts this latch down, so await always waits the full 500 ms and
                // returns false. It acts as an interruptible pause before the next attempt.
                final CountDownLatch latch =  new CountDownLatch(1);
                final boolean countReachedZero = latch.await(500L, TimeUnit.MILLISECONDS);
                // retry the fetch once the delay has elapsed
                if (!countReachedZero) {
                    // The nested fetch delivers the outcome itself. After it returns, this frame
                    // and the outer fetch do nothing more, so the callback fires only once.
                    fetchBackupDeviceFromCloud();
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
     * Records a failure counter with a null detail argument, unlike the status-tagged counter
     * recorded in the HTTP error branch, then reports the reason through the callback.
     */
    private void notifyFailure(@NonNull final TaskFailureReason reason) {
        if (reason == null) {
            throw new NullPointerException("reason");
        }
        mMetricsReporter.logCounterMetric(TAG,
                Utils.getTaskFailureMetricKey("backup_deviceinfo_fetch", reason));
        mMetricsClient.recordCounter(
                Utils.getTaskFailureMinervaMetricKey("backup_deviceinfo_fetch", reason, null));
        callback.onTaskFailed(reason);
    }
}
