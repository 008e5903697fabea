/*
 * Uploads locally stored settings that are marked sync_pending to the cloud as a scheduled
 * background job. onStartJob runs the work on a one-thread executor. It skips the run unless the
 * device is registered and the shouldBackup preference is true, then reads the pending rows
 * ordered by rowid. It converts them to a DeviceSetting map and hands them to a SettingsUpdateTask
 * as a PutDeviceSettingsRequest. The outcome comes back through mCallback, which on success clears
 * sync_pending up to the highest row id read. finishJob both ends the current run and schedules
 * the job again, and onStopJob uses fields that only onStartJob sets.
 */
package com.amazon.tv.easyupgrade.job.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.job.EUJob;
import com.amazon.tv.easyupgrade.job.EUJobScheduler;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.easyupgrade.network.service.DpcDataConverter;
import com.amazon.tv.easyupgrade.network.service.model.DeviceSetting;
import com.amazon.tv.easyupgrade.network.service.model.PutDeviceSettingsRequest;
import com.amazon.tv.easyupgrade.task.SettingsUpdateTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

/**
 * Job service that uploads the settings pending sync to the cloud.
 */
public class SettingsUpdateService extends JobService {
    static final String TAG = Utils.getSafeTag(SettingsUpdateService.class.getSimpleName(),
            EUTag.BACKUP);

    /**
     * These fields are set in onStartJob and read by the callback and by onStopJob, so they are
     * only valid once a job has started.
     */
    private IMetricsReporter mMetricsReporter;
    private IMetricsClient mMetricsClient;
    private JobParameters mJobParameters;
    private ExecutorService mExecutorService;
    /**
     * The highest row id read for this upload. A setting written again gets a new, higher row id.
     */
    private long mLastUploadedRowId;
    /**
     * Receives the upload result. The worker thread also calls it directly for the null-map and
     * nothing-to-upload cases, so the finishJob cleanup and rescheduling run on those paths as
     * well.
     */
    final Task.TaskCallback<Void> mCallback = new Task.TaskCallback<Void>() {

        @Override
        public final void onTaskFailed(@NonNull TaskFailureReason failureReason) {
            // A null reason fails with NullPointerException before anything is logged or finished.
            if (failureReason == null) {
                throw new NullPointerException("failureReason");
            }
            Log.i(TAG, "Settings update failed due to " + failureReason.toString());
            finishJob();
        }

        @Override
        public final void onTaskSuccess(Void aVoid) {
            Log.i(TAG, "Settings update succeeded");
            ContentValues values = new ContentValues();
            values.put("sync_pending", 0);

            // The update has no sync_pending condition, so it writes 0 on every row with rowid up
            // to mLastUploadedRowId, already-synced ones included. Example: pending rows 3, 7 and
            // 9 give a bound of 9, and a setting written again during the upload that gets rowid
            // 12 stays pending.
            ContentResolver contentResolver =
                    getApplicationContext().getContentResolver();

            // Only the rows read for this upload are cleared; a setting written again meanwhile
            // stays pending for the next run.
            int noOfRowsUpdated = contentResolver.update(
                    EasyUpgradeContract.SettingEntry.CONTENT_URI,
                    values,
                    "rowid <= ?",
                    new String[] {String.valueOf(mLastUploadedRowId)});
            // A negative count is logged and returns before the backfill metric check is reached.
            if (noOfRowsUpdated < 0) {
                Log.wtf(TAG, "Update sync pending status failed");
                return;
            } else {
                Log.i(TAG, "Update sync pending status successful");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(
                        EasyUpgradeApplication.getInstance().getApplicationContext());
                // The two preference counters gate a one-time metric: backfillSuccessCount is only
                // read here, while backupSuccessAfterBackfill is raised after logging. Example:
                // values 0 and 2 log the metric and store 1; on the next successful run 1 fails
                // the <= 0 test, so nothing is logged again.
                int previousBackupSuccessAfterBackfill =
                        sharedPref.getInt("backupSuccessAfterBackfill", 0);
                int currentBackfillSuccesses = sharedPref.getInt(
                        "backfillSuccessCount", 0);
                if (previousBackupSuccessAfterBackfill <= 0
                        && currentBackfillSuccesses >= 2) {
                    /**
                     * Log the first backup success after backfill as both counter metric
                     * and minerva metric.
                     */
                    mMetricsReporter.logCounterMetric(
                            TAG, "backup_success_after_backfill");
                    mMetricsClient.recordCounter(
                            MetricInfo.BACKUP_SUCCESS_AFTER_BACKFILL_METRIC.getMetric());
                    // commit writes synchronously, so the raised count is stored before finishJob
                    // queues the next run.
                    sharedPref.edit().putInt(
                            "backupSuccessAfterBackfill",
                            ++previousBackupSuccessAfterBackfill).commit();
                }
            }

            finishJob();
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "Update setting job started, jobId = " + params.getJobId());
        mJobParameters = params;
        mMetricsReporter = MetricsReporter.getInstance(
                EasyUpgradeApplication.getInstance().getApplicationContext());
        mMetricsClient = MinervaMetricFactory.getMetricClient(
                EasyUpgradeApplication.getInstance().getApplicationContext());
        // A new single-thread executor is made for each run. shutdown right after execute lets the
        // submitted work finish but accepts nothing more, and onStopJob calls shutdownNow on it to
        // interrupt the worker.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.execute(() -> {
            boolean skipJob = false;
            Context context = getApplicationContext();
            // Registration is checked first, and the shouldBackup preference, which defaults to
            // false, is read only for registered devices.
            if (!Utils.isRegistered(context)) {
                Log.i(TAG, "Skipping settings update to cloud. Device not registered");
                skipJob = true;
            }
            //Only continue if shouldBackup flag is set
            else if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "shouldBackup", false)) {
                Log.i(TAG, "Skipping settings update to cloud. shouldBackup "
                        + "flag is false");
                skipJob = true;
            }
            // Skipped runs still go through finishJob, so the job is scheduled again.
            if (skipJob) {
                finishJob();
                return;
            }

            try {
                SettingsUpdateTask settingsUpdateTask = new SettingsUpdateTask(
                        MetricsReporter.getInstance(
                            EasyUpgradeApplication.getInstance().getApplicationContext()),
                        MinervaMetricFactory.getMetricClient(
                            EasyUpgradeApplication.getInstance().getApplicationContext()));
                if (mCallback == null) {
                    throw new IllegalArgumentException(
                            "Callback must be not null to send the result");
                }
                Log.i(SettingsUpdateTask.TAG, "updating settings");
                // The task reports its outcome through this callback, which clears the pending
                // flags or just finishes the job.
                settingsUpdateTask.callback = mCallback;

                // Collect the settings still waiting to be synced
                Cursor cursor = EasyUpgradeApplication.getInstance().getApplicationContext()
                        .getContentResolver().query(
                                EasyUpgradeContract.SettingEntry.CONTENT_URI,
                                new String[] {"rowid", "*"},
                                String.format("%s=?", "sync_pending"),
                                new String[] {"1"},
                                "rowid");
                Map<String, DeviceSetting> deviceSettings;
                if (cursor == null) {
                    Log.wtf(SettingsUpdateTask.TAG, "Cursor is null. This should not happen!");
                    deviceSettings = null;
                } else {
                    deviceSettings = DpcDataConverter.buildDeviceSettings(cursor);
                    // Column 0 is rowid from the projection and rows are sorted by rowid
                    // ascending, so the last row holds the highest id read. An empty cursor gives
                    // 0.
                    mLastUploadedRowId = cursor.moveToLast() ? cursor.getLong(0) : 0;
                    cursor.close();
                }
                // A null map, as from a null cursor, is reported as INTERNAL_ERROR through the
                // callback so the job still finishes and is rescheduled.
                if (deviceSettings == null) {
                    settingsUpdateTask.callback.onTaskFailed(TaskFailureReason.INTERNAL_ERROR);
                    return;
                }
                // With no pending settings, success is reported without building a request.
                // mLastUploadedRowId is then 0, so the clearing update only matches rows with
                // rowid 0 or less.
                if (deviceSettings.size() == 0) {
                    Log.i(SettingsUpdateTask.TAG, "No settings available to update to cloud.");
                    settingsUpdateTask.callback.onTaskSuccess(null);
                    return;
                }
                // The request is stored on the task under the fixed namespace EasyUpgrade before
                // updateSettingsToCloud is called.
                settingsUpdateTask.mPutDeviceSettingsRequest = PutDeviceSettingsRequest.builder()
                        .setNamespace("EasyUpgrade")
                        .setDeviceSettings(deviceSettings)
                        .build();
                settingsUpdateTask.updateSettingsToCloud();
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred during settings update. ", e);
                finishJob();
            }
        });
        mExecutorService.shutdown();
        return true;
    }

    /**
     * jobFinished is told no reschedule is needed, and the next run comes from the explicit
     * scheduleJob call instead. Together the two calls end this run and queue another.
     */
    final void finishJob() {
        jobFinished(mJobParameters, false);
        EUJobScheduler.scheduleJob(getApplicationContext(), EUJob.SETTINGS_UPDATE_JOB_ID,
                true);
    }

    /**
     * Called when JobScheduler stops the job before it finished. Emits the job stopped
     * metrics, cancels the running work and schedules the job again.
     * @param params params
     * @return <code>false</code>, the job is scheduled again through finishJob
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Setting update job has stopped and jobFinished was not called.
        Log.e(TAG, "Update setting job stopped, jobId = " + params.getJobId());
        mMetricsReporter.logCounterMetric(
            TAG, "settings_update_job_stopped");
        mMetricsClient.recordCounter(MetricInfo.JOB_STOPPED_METRIC.getMetric("settings_update_"));
        // shutdownNow interrupts the running worker thread before the job is finished and queued
        // again.
        mExecutorService.shutdownNow();
        finishJob();
        return false;
    }
}
