/*
 * Runs as a scheduled job that fetches a remote config, writes it to the database, and then
 * schedules itself again. onStartJob ends at once if the device is not registered; otherwise
 * ConfigFetchTask runs on a single-thread executor, and its success starts ConfigDbUpdateTask.
 * Each outcome of either task's callback, and any exception while starting the fetch, calls
 * finishJob, which reports the job done and forces a fresh CONFIG_FETCH_JOB_ID schedule. onStopJob
 * cuts the executor off and also calls finishJob.
 */
package com.amazon.tv.easyupgrade.job.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.job.EUJob;
import com.amazon.tv.easyupgrade.job.EUJobScheduler;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.easyupgrade.task.ConfigDbUpdateTask;
import com.amazon.tv.easyupgrade.task.ConfigFetchTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

/**
 * An instance of this service will be scheduled to fetch the config from arcus
 */
public class ConfigFetchService extends JobService {
    static final String TAG = Utils.getSafeTag(ConfigFetchService.class.getSimpleName(), EUTag.BACKUP);

    /**
     * Stored so finishJob can pass it to jobFinished from the task callbacks.
     */
    private JobParameters mJobParameters;
    private ExecutorService mExecutorService;
    /**
     * Set in onStartJob before the registration check, so onStopJob can record metrics.
     */
    private IMetricsReporter mMetricsReporter;
    private IMetricsClient mMetricsClient;

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i(TAG, "Get config job started, jobId = " + params.getJobId());

        this.mJobParameters = params;
        this.mMetricsReporter = MetricsReporter.getInstance(EasyUpgradeApplication.getInstance().getApplicationContext());
        this.mMetricsClient = MinervaMetricFactory.getMetricClient(EasyUpgradeApplication.getInstance().getApplicationContext());

        // An unregistered device ends the job here; finishJob still reschedules it, and false
        // tells the system no work continues.
        if (!Utils.isRegistered(getApplicationContext())) {
            Log.i(TAG, "Skipping config fetch from Arcus");
            finishJob();
            return false;
        }

        mExecutorService = Executors.newSingleThreadExecutor();

        // Declared first because the fetch success passes it to ConfigDbUpdateTask, which chains
        // the database write after the fetch.
        final Task.TaskCallback<Void> configDbUpdateTaskCallback = new Task.TaskCallback<Void>() {
            @Override
            public void onTaskSuccess(Void aVoid) {
                finishJob();
            }

            @Override
            public void onTaskFailed(@NonNull TaskFailureReason failureReason) {
                if (failureReason == null) {
                    throw new NullPointerException("failureReason");
                }
                Log.e(TAG, "ConfigDbUpdateTask failed. Reason = " + failureReason);
                finishJob();
            }
        };

        final Task.TaskCallback<Config> configFetchCallback = new Task.TaskCallback<Config>() {
            @Override
            public void onTaskSuccess(Config config) {
                Log.i(TAG, "Get Config success");
                new ConfigDbUpdateTask(EasyUpgradeApplication.getInstance().getApplicationContext(),
                        config, MetricsReporter.getInstance(EasyUpgradeApplication.getInstance().getApplicationContext()),
                        MinervaMetricFactory.getMetricClient(EasyUpgradeApplication.getInstance().getApplicationContext())).execute(configDbUpdateTaskCallback);
            }

            // A failed fetch skips the database write and just ends the job.
            @Override
            public void onTaskFailed(@NonNull TaskFailureReason failureReason) {
                if (failureReason == null) {
                    throw new NullPointerException("failureReason");
                }
                finishJob();
            }
        };

        // Creating the configuration manager and starting the fetch run off the thread that calls
        // onStartJob; any exception becomes an INTERNAL_ERROR failure, so the job still finishes
        // and reschedules.
        mExecutorService.execute(() -> {
            try {
                final RemoteConfigurationManager remoteConfigurationManager = RemoteConfigurationManager.forAppId(EasyUpgradeApplication.getInstance().getApplicationContext(),
                        Utils.getAppConfigId()).createOrGet();
                new ConfigFetchTask(MetricsReporter.getInstance(EasyUpgradeApplication.getInstance().getApplicationContext()),
                        MinervaMetricFactory.getMetricClient(EasyUpgradeApplication.getInstance().getApplicationContext()),
                        remoteConfigurationManager).execute(configFetchCallback);
            } catch (Exception exception) {
                Log.e(TAG, "Exception occurred during config fetch. ", exception);
                configFetchCallback.onTaskFailed(TaskFailureReason.INTERNAL_ERROR);
            }

        });
        // The queued fetch still runs, but the executor accepts nothing more.
        mExecutorService.shutdown();
        // True tells the system work goes on until jobFinished is called.
        return true;
    }

    /**
     * False for needsReschedule leaves retrying to the forced scheduleJob, which cancels any
     * pending CONFIG_FETCH_JOB_ID and schedules it again after Utils.getMinLatency.
     */
    final void finishJob() {
        jobFinished(mJobParameters, false);
        EUJobScheduler.scheduleJob(getApplicationContext(), EUJob.CONFIG_FETCH_JOB_ID, true);
    }

    /**
     * Called when the system stops the job early; shutdownNow interrupts the running fetch,
     * finishJob reschedules, and false asks the system not to retry on its own.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.e(TAG, "Get config job stopped, jobId = " + params.getJobId());
        mMetricsReporter.logCounterMetric(TAG, "config_fetch_job_stopped");
        mMetricsClient.recordCounter(MetricInfo.JOB_STOPPED_METRIC.getMetric("config_fetch_"));
        mExecutorService.shutdownNow();
        finishJob();
        return false;
    }

}
