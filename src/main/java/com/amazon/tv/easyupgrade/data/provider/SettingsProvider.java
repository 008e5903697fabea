/*
 * Caches the restored settings fetched for one backup device and hands a single running fetch's
 * outcome to every caller waiting on it. fetchData queues the caller's callback, then under the
 * object lock either returns because a fetch is running or sets the state to in progress and
 * starts a SettingsFetchTask through FetchTaskRunnable. An anonymous TaskCallback stores the
 * result, updates providerState and drains the shared callback list. reset drops the queue, the
 * data and the state without telling anyone.
 */
package com.amazon.tv.easyupgrade.data.provider;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.task.SettingsFetchTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

/**
 * Holds the restored settings for one backup device. Each fetch runs once on its own single-thread
 * executor. Every callback queued while that fetch is pending gets the same result, and each is
 * removed from the queue as it is told.
 */
public class SettingsProvider implements DataProvider<List<RestoredSetting>> {
    private static final String TAG = Utils.getSafeTag(SettingsProvider.class.getSimpleName(), EUTag.RESTORE);

    /**
     * Volatile so getState on any thread sees writes from the fetch thread; only the check-and-set
     * in fetchData takes the lock.
     */
    private volatile ProviderState providerState;
    /**
     * Null until a fetch ends or after reset; an ended fetch stores an empty list on a null
     * result, a task failure or an exception.
     */
    private List<RestoredSetting> settings;
    @NonNull
    private final List<DataProviderCallback<List<RestoredSetting>>> mProviderCallbacks;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    public SettingsProvider(@NonNull IMetricsReporter metricsReporter, @NonNull IMetricsClient metricsClient) {
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        this.providerState = ProviderState.DATA_NOT_AVAILABLE;
        // Copy-on-write lets the notify loops remove entries while iterating a snapshot, and lets
        // fetchData add callbacks from other threads during notification.
        this.mProviderCallbacks = new CopyOnWriteArrayList<>();
        this.mMetricsReporter = metricsReporter;
        this.mMetricsClient = metricsClient;
    }

    @Override
    public final ProviderState getState() {
        return providerState;
    }

    @Override
    public final List<RestoredSetting> getData() {
        return settings;
    }

    @Override
    public final <I> void fetchData(@NonNull I backupDeviceInfo, @NonNull DataProviderCallback<List<RestoredSetting>> callback) {
        if (backupDeviceInfo == null) {
            throw new NullPointerException("backupDeviceInfo");
        }
        if (callback == null) {
            throw new NullPointerException("callback");
        }

        // Queued before the state check, so a caller arriving mid-fetch is still told by that
        // fetch: A starts the task, B is added and returns at the log line, and completion
        // notifies both.
        mProviderCallbacks.add(callback);
        // Checking and setting the state under one lock stops two concurrent callers from both
        // starting a task.
        synchronized (this) {
            if (ProviderState.DATA_FETCH_IN_PROGRESS == providerState) {
                Log.i(TAG, "Fetch already in progress");
                return;
            }
            providerState = ProviderState.DATA_FETCH_IN_PROGRESS;
        }

        Task.TaskCallback<List<RestoredSetting>> taskCallback = new Task.TaskCallback<List<RestoredSetting>>() {
            @Override
            public final void onTaskSuccess(List<RestoredSetting> list) {
                Log.i(TAG, "Fetch completed");

                // Storing an empty list on a null result means getData after a completed fetch
                // returns a list, not null.
                if (list == null) {
                    settings = new ArrayList<>();
                } else {
                    settings = list;
                }
                // The state is set before callbacks run, so a callback that reads getState sees
                // DATA_AVAILABLE. Each callback is removed as it is notified, so one that a new
                // fetchData call queues meanwhile stays for that fetch.
                providerState = ProviderState.DATA_AVAILABLE;
                for (DataProviderCallback<List<RestoredSetting>> providerCallback : mProviderCallbacks) {
                    mProviderCallbacks.remove(providerCallback);
                    providerCallback.onFetchSuccess(settings);
                }
            }

            @Override
            public final void onTaskFailed(@NonNull TaskFailureReason taskFailureReason) {
                if (taskFailureReason == null) {
                    throw new NullPointerException("failureReason");
                }
                Log.i(TAG, "Fetch failed due to = " + taskFailureReason);

                // Earlier data is replaced by an empty list, and ERROR_OCCURRED lets the next
                // fetchData start a new task, since only DATA_FETCH_IN_PROGRESS blocks one.
                settings = new ArrayList<>();
                providerState = ProviderState.ERROR_OCCURRED;
                // Turns the task-level reason into the provider-level FetchFailureReason that
                // callbacks receive.
                FetchFailureReason fetchFailureReason = Utils.getFetchFailureReason(taskFailureReason);
                for (DataProviderCallback<List<RestoredSetting>> providerCallback : mProviderCallbacks) {
                    mProviderCallbacks.remove(providerCallback);
                    providerCallback.onFetchFailed(fetchFailureReason);
                }
            }
        };
        SettingsFetchTask settingsFetchTask = new SettingsFetchTask((BackupDeviceInfo) backupDeviceInfo, this.mMetricsReporter, this.mMetricsClient);

        // Each fetch gets its own executor; shutdown right after execute lets the queued runnable
        // finish but takes no further work, so the thread ends with the fetch.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new FetchTaskRunnable(settingsFetchTask, taskCallback));
        executorService.shutdown();
    }

    @Override
    public final void fetchData(@NonNull DataProviderCallback<List<RestoredSetting>> callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        // Only the overload with device info can fetch; this one checks its argument and then
        // always throws.
        throw new UnsupportedOperationException("fetch data requires backupdeviceInfo");
    }

    @Override
    public final void reset() {
        // Queued callbacks are dropped without any result; a fetch still running can later write
        // settings and providerState again when it ends.
        mProviderCallbacks.clear();
        settings = null;
        providerState = ProviderState.DATA_NOT_AVAILABLE;
    }

    /**
     * Inner class so its failure path can write the provider's settings, state and callback queue.
     */
    protected final class FetchTaskRunnable implements Runnable
    {
        private SettingsFetchTask settingsFetchTask;
        private final Task.TaskCallback<List<RestoredSetting>> callback;

        public FetchTaskRunnable(SettingsFetchTask settingsFetchTask, Task.TaskCallback<List<RestoredSetting>> callback)
        {
            this.settingsFetchTask = settingsFetchTask;
            this.callback = callback;
        }

        @Override
        public final void run() {
            try {
                if (this.callback == null) {
                    throw new IllegalArgumentException("Callback must be not null to send the result");
                }
                Log.i(SettingsFetchTask.TAG, "Get settings from cloud");
                // The task gets its TaskCallback through this field, so it is set before
                // fetchSettingsFromCloud runs.
                this.settingsFetchTask.callback = this.callback;
                this.settingsFetchTask.fetchSettingsFromCloud();
            } catch (Exception exception) {
                Log.e(TAG, "Exception occurred. ", exception);

                settings = new ArrayList<>();
                providerState = ProviderState.ERROR_OCCURRED;
                FetchFailureReason failureReason = Utils.getFetchFailureReason(TaskFailureReason.INTERNAL_ERROR);
                for (DataProviderCallback<List<RestoredSetting>> providerCallback : mProviderCallbacks) {
                    mProviderCallbacks.remove(providerCallback);
                    providerCallback.onFetchFailed(failureReason);
                }
            }
        }
    }
}
