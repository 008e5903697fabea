/*
 * Fetches the remote configuration through a RemoteConfigurationManager on a background thread,
 * caches the resulting Config and passes it on to a database update task. fetchData queues the
 * callback and, if no fetch is running, builds the manager and runs ConfigFetchTask inside
 * FetchTaskRunnable on a fresh single-thread executor. Every outcome goes through
 * handleFetchResult, which stores the config, sets the state, and notifies and removes each queued
 * callback. A non-null config that arrives on success also starts ConfigDbUpdateTask. reset clears
 * the queue, the cache and the state.
 */
package com.amazon.tv.easyupgrade.data.provider;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.task.ConfigDbUpdateTask;
import com.amazon.tv.easyupgrade.task.ConfigFetchTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

public class ConfigProvider implements DataProvider<Config> {
    private static final String TAG = Utils.getSafeTag(ConfigProvider.class.getSimpleName(), EUTag.RESTORE);

    /**
     * Volatile because fetchData and the fetch thread both write it; DATA_FETCH_IN_PROGRESS blocks
     * a second concurrent fetch.
     */
    private volatile ProviderState providerState = ProviderState.DATA_NOT_AVAILABLE;
    /**
     * Null before any fetch, after reset and after any failed fetch; only handleFetchResult and
     * reset set it.
     */
    private Config config = null;

    @NonNull private final List<DataProviderCallback<Config>> mProviderCallbacks = new CopyOnWriteArrayList<>();
    @NonNull private final IMetricsReporter mMetricsReporter;
    @NonNull private final IMetricsClient mMetricsClient;

    public ConfigProvider(@NonNull final IMetricsReporter metricsReporter, @NonNull final IMetricsClient metricsClient){
        if (metricsReporter == null) throw new NullPointerException("mMetricsReporter");
        if (metricsClient == null) throw new NullPointerException("mMetricsClient");
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

    @Override
    @NonNull
    public ProviderState getState() {
        return providerState;
    }

    @Override
    public void fetchData(@NonNull final DataProviderCallback<Config> callback) {
        if (callback == null) { throw new NullPointerException("callback"); }
        // Queued before the in-progress check, so a caller arriving during a fetch joins that
        // fetch instead of starting another.
        mProviderCallbacks.add(callback);//Add call back to notify once fetch is complete
        // The check and the update share one lock, so of two racing callers only one starts a
        // task.
        synchronized (this) {
            if (providerState == ProviderState.DATA_FETCH_IN_PROGRESS) {
                Log.i(TAG, "Config fetch task already in progress");
                return;
            }
            providerState = ProviderState.DATA_FETCH_IN_PROGRESS;
        }

        Task.TaskCallback<Config> fetchCallback = new Task.TaskCallback<Config>() {
            @Override
            public void onTaskSuccess(final Config fetchedConfig) {
                Log.i(TAG, "Fetch config completed");
                if(fetchedConfig != null) {
                    // The callbacks are notified first; the database update task is started only
                    // after every queued callback has returned, and it receives the same Config
                    // instance.
                    handleFetchResult(true, fetchedConfig, null);
                    //Start config db update task
                    new ConfigDbUpdateTask(EasyUpgradeApplication.getInstance().getApplicationContext(), fetchedConfig, mMetricsReporter, mMetricsClient).execute(null);
                } else {
                    // Fetch result is successful, but response does not have the fetched config,
                    // so treat it as a failure.
                    handleFetchResult(false, fetchedConfig, TaskFailureReason.INTERNAL_ERROR);
                }
            }

            @Override
            public void onTaskFailed(@NonNull final TaskFailureReason failureReason) {
                if (failureReason == null) throw new NullPointerException("failureReason");
                Log.i(TAG, "Fetch config failed due to = " + failureReason);
                handleFetchResult(false, null, failureReason);
            }
        };

        // The manager is built before any task, so a failure to create it is reported without
        // spawning a thread.
        RemoteConfigurationManager remoteConfigurationManager = getRemoteConfigManager();

        // When the manager is null, the failure callback runs synchronously, so queued callbacks
        // hear of the failure before fetchData returns.
        if(remoteConfigurationManager != null) {
            final FetchTaskRunnable fetchTask = new FetchTaskRunnable(new ConfigFetchTask(mMetricsReporter, mMetricsClient, remoteConfigurationManager), fetchCallback);
            // A new executor is made for each fetch. shutdown after execute still runs the
            // submitted runnable, and then the thread ends.
            final ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(fetchTask);
            executorService.shutdown();
        } else {
            // send internal error if Remote config manager create Instance failed
            fetchCallback.onTaskFailed(TaskFailureReason.INTERNAL_ERROR);
        }
    }

    @Override
    public <I> void fetchData(@NonNull final I inputParam, @NonNull final DataProviderCallback<Config> callback) {
        if (inputParam == null) throw new NullPointerException("inputParam");
        if (callback == null) throw new NullPointerException("callback");
        // Null checks come first, so null arguments throw NullPointerException rather than
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("fetch data doesn't require any input param");
    }

    /**
     * Returns null instead of throwing when creating the manager for the app id from
     * Utils.getAppConfigId throws; fetchData turns that null into an INTERNAL_ERROR.
     */
    private static RemoteConfigurationManager getRemoteConfigManager(){
        RemoteConfigurationManager remoteConfigurationManager = null;
        try {
            remoteConfigurationManager = RemoteConfigurationManager.forAppId(
                    EasyUpgradeApplication.getInstance().getApplicationContext(),
                    Utils.getAppConfigId()).createOrGet();
        } catch (Exception e) {
            Log.e(TAG, "Exception while trying to get remote configuration manager", e);
        }
        return remoteConfigurationManager;
    }

    @Override
    public Config getData() {
        return config;
    }

    /**
     * config is overwritten even on failure, so getData returns null after any failed fetch. Each
     * queued callback is removed and notified; one that a new fetchData call queues meanwhile stays
     * for that fetch.
     */
    private void handleFetchResult(boolean success, Config fetchedConfig, TaskFailureReason failureReason) {

        config = fetchedConfig;

        // A null config takes the error branch even when success is true, so onFetchSuccess never
        // receives null.
        if(success && config != null){
            providerState = ProviderState.DATA_AVAILABLE;
            for (final DataProviderCallback<Config> callback : mProviderCallbacks) {
                mProviderCallbacks.remove(callback);
                callback.onFetchSuccess(config);
            }
        } else {
            providerState = ProviderState.ERROR_OCCURRED;
            // Utils.getFetchFailureReason maps the task-level reason to the FetchFailureReason
            // that callbacks receive.
            final FetchFailureReason reason = Utils.getFetchFailureReason(failureReason);
            for (final DataProviderCallback<Config> callback : mProviderCallbacks) {
                mProviderCallbacks.remove(callback);
                callback.onFetchFailed(reason);
            }
        }
    }

    @Override
    public void reset() {
        // Callbacks waiting on a running fetch are dropped and never notified.
        mProviderCallbacks.clear();
        config = null;
        providerState = ProviderState.DATA_NOT_AVAILABLE;
    }

    protected final class FetchTaskRunnable implements Runnable {

        private ConfigFetchTask configFetchTask;
        private final Task.TaskCallback<Config> callback;

        public FetchTaskRunnable(ConfigFetchTask configFetchTask, Task.TaskCallback<Config> callback) {
            this.configFetchTask = configFetchTask;
            this.callback = callback;
        }

        @Override
        public final void run() {
            // Any exception thrown while running the task becomes an INTERNAL_ERROR result. Queued
            // callbacks are therefore still notified, and the state leaves DATA_FETCH_IN_PROGRESS.
            try {
                // run a fetch task
                configFetchTask.execute(callback);
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred. ", e);
                handleFetchResult(false, null, TaskFailureReason.INTERNAL_ERROR);
            }
        }
    }
}
