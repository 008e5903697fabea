/*
 * Fetches the list of backup device records on a background thread and caches it for later reads.
 * fetchData queues the caller's callback and, unless a fetch is already running, starts a
 * BackupDeviceInfoFetchTask inside FetchTaskRunnable on a fresh single-thread executor. The task's
 * result, or any exception the runnable catches, goes through handleFetchResult, which stores the
 * list, sets the state and drains the callback queue. getState, getData and reset read or clear
 * that shared state, and the fetchData overload that takes an input always throws.
 */
package com.amazon.tv.easyupgrade.data.provider;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.task.BackupDeviceInfoFetchTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

public class BackupDeviceInfoProvider implements DataProvider<List<BackupDeviceInfo>> {
    private static final String TAG = Utils.getSafeTag(BackupDeviceInfoProvider.class.getSimpleName(), EUTag.RESTORE);

    /**
     * Both the caller thread and the fetch thread write this, so it is volatile;
     * DATA_FETCH_IN_PROGRESS is the value that stops a second fetch from starting.
     */
    private volatile ProviderState providerState = ProviderState.DATA_NOT_AVAILABLE;
    /**
     * Null until a fetch finishes and again after reset. A finished fetch leaves it non-null, and
     * empty on failure.
     */
    private List<BackupDeviceInfo> backupDeviceInfos;

    /**
     * Callbacks waiting for the current fetch. The copy-on-write list lets handleFetchResult
     * remove entries while it iterates over them.
     */
    @NonNull private final List<DataProviderCallback<List<BackupDeviceInfo>>> mProviderCallbacks = new CopyOnWriteArrayList<>();
    @NonNull private final IMetricsReporter mMetricsReporter;
    @NonNull private final IMetricsClient mMetricsClient;

    public BackupDeviceInfoProvider(@NonNull final IMetricsReporter metricsReporter, @NonNull final IMetricsClient metricsClient){
        if (metricsReporter == null) throw new NullPointerException("metricsReporter");
        if (metricsClient == null) throw new NullPointerException("metricsClient");
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

    @Override
    @NonNull
    public ProviderState getState() {
        return providerState;
    }

    /**
     * Stores the list, using an empty list when none is given, and sets the state. It then
     * removes and notifies each queued callback; one that a new fetchData call queues meanwhile
     * stays for that fetch.
     */
    private void handleFetchResult(boolean success, List<BackupDeviceInfo> backupDeviceInfoList, TaskFailureReason failureReason) {

        if (backupDeviceInfoList == null) {
            backupDeviceInfos = new ArrayList<>();
        } else {
            backupDeviceInfos = backupDeviceInfoList;
        }
        if(success){
            providerState = ProviderState.DATA_AVAILABLE;
            for (final DataProviderCallback<List<BackupDeviceInfo>> callback : mProviderCallbacks) {
                mProviderCallbacks.remove(callback);
                callback.onFetchSuccess(backupDeviceInfos);
            }
        } else {
            providerState = ProviderState.ERROR_OCCURRED;
            final FetchFailureReason reason = Utils.getFetchFailureReason(failureReason);
            for (final DataProviderCallback<List<BackupDeviceInfo>> callback : mProviderCallbacks) {
                mProviderCallbacks.remove(callback);
                callback.onFetchFailed(reason);
            }
        }
    }

    @Override
    public void fetchData(@NonNull final DataProviderCallback<List<BackupDeviceInfo>> callback) {
        if (callback == null) throw new NullPointerException("callback");
        // The callback is queued before the state check, so a caller that arrives mid-fetch is
        // still notified when the running fetch ends.
        mProviderCallbacks.add(callback);

        // The check and the state change happen under one lock, so two concurrent calls cannot
        // both start a task.
        synchronized (this) {
            if (providerState == ProviderState.DATA_FETCH_IN_PROGRESS) {
                Log.i(TAG, "Fetch task already in progress");
                return;
            }
            providerState = ProviderState.DATA_FETCH_IN_PROGRESS;
        }

        Task.TaskCallback<List<BackupDeviceInfo>> fetchCallback = new Task.TaskCallback<List<BackupDeviceInfo>>() {
            @Override
            public void onTaskSuccess(final List<BackupDeviceInfo> backupDeviceInfoList) {
                Log.i(TAG, "Fetch completed");
                handleFetchResult(true, backupDeviceInfoList, null);
            }

            @Override
            public void onTaskFailed(@NonNull final TaskFailureReason failureReason) {
                if (failureReason == null) throw new NullPointerException("failureReason");
                Log.i(TAG, "Fetch failed due to = " + failureReason);
                handleFetchResult(false, null, failureReason);
            }
        };

        final FetchTaskRunnable fetchTask = new FetchTaskRunnable(new BackupDeviceInfoFetchTask(mMetricsReporter, mMetricsClient), fetchCallback);
        // Each fetch gets its own executor. shutdown still lets the runnable already submitted
        // finish, and then the thread ends.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(fetchTask);
        executorService.shutdown();
    }

    @Override
    public <I> void fetchData(@NonNull final I inputParam, @NonNull final DataProviderCallback<List<BackupDeviceInfo>> callback) {
        if (inputParam == null) throw new NullPointerException("inputParam");
        if (callback == null) throw new NullPointerException("callback");
        // The arguments are checked first, so a null argument gives NullPointerException instead
        // of UnsupportedOperationException.
        throw new UnsupportedOperationException("fetch data doesn't require any input param");
    }

    @Override
    public List<BackupDeviceInfo> getData() {
        return backupDeviceInfos;
    }

    @Override
    public void reset() {
        // Callbacks that are waiting on a fetch in progress are dropped and will not be notified.
        mProviderCallbacks.clear();
        backupDeviceInfos = null;
        providerState = ProviderState.DATA_NOT_AVAILABLE;
    }

    protected final class FetchTaskRunnable implements Runnable {

        private BackupDeviceInfoFetchTask backupDeviceInfoFetchTask;
        private final Task.TaskCallback<List<BackupDeviceInfo>> callback;

        public FetchTaskRunnable(BackupDeviceInfoFetchTask backupDeviceInfoFetchTask, Task.TaskCallback<List<BackupDeviceInfo>> callback) {
            this.backupDeviceInfoFetchTask = backupDeviceInfoFetchTask;
            this.callback = callback;
        }

        @Override
        public final void run() {
            // A null callback throws inside the try. It therefore ends up as an INTERNAL_ERROR
            // result through handleFetchResult, like any exception from the task.
            try {
                // run a fetch task
                if (callback == null) {
                    throw new IllegalArgumentException("Callback must be not null to send the result");
                }
                Log.i(BackupDeviceInfoFetchTask.TAG, "Get backup device list from cloud.");
                // The task receives its callback through this field, so the assignment has to come
                // before the cloud fetch is started.
                backupDeviceInfoFetchTask.callback = callback;
                backupDeviceInfoFetchTask.fetchBackupDeviceFromCloud();
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred. ", e);
                // Reports the exception to the queued callbacks and moves the state to
                // ERROR_OCCURRED, so a later fetchData can start a new task.
                handleFetchResult(false, null, TaskFailureReason.INTERNAL_ERROR);
            }
        }
    }
}
