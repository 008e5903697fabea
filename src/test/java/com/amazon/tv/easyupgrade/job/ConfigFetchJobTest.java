/*
 * Covers how jobs are scheduled and what the config fetch job stores. Receivers for boot, package
 * replacement and a test broadcast put jobs into the JobScheduler, and the tests look them up by
 * job id. runJob drives ConfigFetchService, whose results land in default shared preferences and
 * in the client table, which clientInfo reads through the provider as the app. fetchConfig runs
 * ConfigFetchTask directly while the test server fails on request, which shows the retries, the
 * fallback to the config kept from an earlier success, and how Utils.getMinLatency picks a job's
 * delay.
 */
package com.amazon.tv.easyupgrade.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.amazon.tv.easyupgrade.AppTestBase;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.job.service.ConfigFetchService;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.easyupgrade.receiver.ApplicationUpdateReceiver;
import com.amazon.tv.easyupgrade.receiver.TestJobScheduleReceiver;
import com.amazon.tv.easyupgrade.task.ConfigFetchTask;
import com.amazon.tv.easyupgrade.task.Task;
import com.amazon.tv.easyupgrade.task.TaskFailureReason;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;
import com.amazonaws.mobileconnectors.remoteconfiguration.RemoteConfigurationManager;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** Scheduling the jobs, and the config fetch job that keeps the remote configuration fresh. */
public class ConfigFetchJobTest extends AppTestBase {

    /**
     * Set by fetchConfig's callback: an Integer count of client configs on success, or the
     * TaskFailureReason on failure.
     */
    private Object mResult;

    /**
     * Looks the job up by the EUJob's jobId; null when nothing is scheduled under that id.
     */
    private JobInfo pendingJob(EUJob job) {
        return app.getSystemService(JobScheduler.class).getPendingJob(job.jobId);
    }

    private String clientInfo() {
        StringBuilder rows = new StringBuilder();
        // Sorting by package_name fixes the order. Column 0 is read as the package and column 1 as
        // its contract, giving for example "com.example.tv.display=1;".
        try (Cursor cursor = providerCalledBy(app.getPackageName()).query(
                EasyUpgradeContract.ClientInfoEntry.CONTENT_URI, null, null, null, "package_name")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append('=').append(cursor.getInt(1)).append(';');
            }
        }
        return rows.toString();
    }

    /**
     * mResult is read right after execute returns, so the value returned is whatever the callback
     * had set by then.
     */
    private Object fetchConfig() {
        new ConfigFetchTask(MetricsReporter.getInstance(app), MinervaMetricFactory.getMetricClient(app),
                RemoteConfigurationManager.forAppId(app, Utils.getAppConfigId()).createOrGet())
                .execute(new Task.TaskCallback<Config>() {
                    @Override
                    public void onTaskSuccess(Config config) {
                        mResult = config.clientConfigs.size();
                    }

                    @Override
                    public void onTaskFailed(TaskFailureReason reason) {
                        mResult = reason;
                    }
                });
        return mResult;
    }

    @Test
    public void bootAndPackageReplaced_scheduleBothJobs() {
        // cancelAll before each action makes sure that action schedules both jobs itself.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.getSystemService(JobScheduler.class).cancelAll();
            new ApplicationUpdateReceiver().onReceive(app, new Intent(action));
            // After either broadcast, the config fetch job waits at least 12 hours and the
            // settings upload job targets SettingsUpdateService.
            assertEquals(TimeUnit.HOURS.toMillis(12), pendingJob(EUJob.CONFIG_FETCH_JOB_ID).getMinLatencyMillis());
            assertEquals(com.amazon.tv.easyupgrade.job.service.SettingsUpdateService.class.getName(),
                    pendingJob(EUJob.SETTINGS_UPDATE_JOB_ID).getService().getClassName());
        }
    }

    @Test
    public void configFetchJob_storesTheConfig_andReschedules() {
        registerDevice(NEW_DEVICE_TOKEN);
        runJob(ConfigFetchService.class, EUJob.CONFIG_FETCH_JOB_ID);
        waitFor(() -> pendingJob(EUJob.CONFIG_FETCH_JOB_ID) != null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // A successful fetch turns backup on, sets a sync interval of 64800 seconds (18 hours),
        // and stores the contracts of three clients.
        assertTrue(preferences.getBoolean("shouldBackup", false));
        assertEquals(64800, preferences.getLong("dpcSyncIntervalInSeconds", 0));
        assertEquals("com.example.tv.display=1;com.example.tv.profiles=4;com.example.tv.sound=2;", clientInfo());
    }

    @Test
    public void configFetchJob_withoutAccount_skipsAndReschedules() {
        // With no device registered, the job stores nothing but still reschedules itself.
        runJob(ConfigFetchService.class, EUJob.CONFIG_FETCH_JOB_ID);
        assertTrue(pendingJob(EUJob.CONFIG_FETCH_JOB_ID) != null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("shouldBackup"));
        assertEquals("", clientInfo());
    }

    @Test
    public void configFetchJob_afterFailure_reschedules() {
        registerDevice(NEW_DEVICE_TOKEN);
        // With the server stopped every request fails; the job reschedules and the client table
        // stays empty.
        server.stop();
        runJob(ConfigFetchService.class, EUJob.CONFIG_FETCH_JOB_ID);
        waitFor(() -> pendingJob(EUJob.CONFIG_FETCH_JOB_ID) != null);
        assertEquals("", clientInfo());
    }

    @Test
    public void localContractProperties_changeOneClientsContract() {
        // With all three properties set, the named package's contract is replaced by 3, where the
        // fetched config gives it 2.
        SystemProperties.set("eu.local.contract.enabled", "true");
        SystemProperties.set("eu.package.name.local.contract", "com.example.tv.sound");
        SystemProperties.set("eu.local.contract", "3");
        registerDevice(NEW_DEVICE_TOKEN);
        runJob(ConfigFetchService.class, EUJob.CONFIG_FETCH_JOB_ID);
        assertEquals("com.example.tv.display=1;com.example.tv.profiles=4;com.example.tv.sound=3;", clientInfo());
    }

    @Test
    public void configFetchTask_retries_thenFallsBackToTheKeptConfig() {
        // Two failures and then a success: the task retries and returns 3 client configs.
        server.failNext("/remoteconfig", 500, 503);
        assertEquals(3, fetchConfig());
        // Three failures use up the retries, yet the result is still the 3 configs kept from the
        // previous success.
        server.failNext("/remoteconfig", 500, 500, 500);
        assertEquals(3, fetchConfig());
    }

    @Test
    public void configFetchTask_withNothingKept_fails_andThrottleUsesTheKeptConfig() {
        // With nothing kept yet, two 429s and a 500 end in NETWORK_ERROR.
        server.failNext("/remoteconfig", 429, 429, 500);
        assertEquals(TaskFailureReason.NETWORK_ERROR, fetchConfig());
        // No failures are queued now, so the fetch succeeds and keeps this config for the next
        // call.
        assertEquals(3, fetchConfig());
        // A single 429 now yields the kept config's 3 instead of a failure.
        server.failNext("/remoteconfig", 429);
        assertEquals(3, fetchConfig());
    }

    @Test
    public void minLatency_propertyThenFixedThenSyncedIntervalWithJitter() {
        // Stored interval of 100 seconds and jitter of 10 seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("dpcSyncIntervalInSeconds", 100).putLong("dpcSyncJitterIntervalInSeconds", 10).commit();
        // Settings upload delay is interval plus jitter in milliseconds: from 100000 up to, but
        // not including, 110000.
        long synced = Utils.getMinLatency(app, EUJob.SETTINGS_UPDATE_JOB_ID);
        assertTrue(synced >= 100_000 && synced < 110_000);
        // The config fetch job does not use the stored interval and lands between 18 and 24 hours.
        long defaults = Utils.getMinLatency(app, EUJob.CONFIG_FETCH_JOB_ID);
        assertTrue(defaults >= TimeUnit.HOURS.toMillis(18) && defaults < TimeUnit.HOURS.toMillis(24));

        // A fixed min latency in the job's params takes precedence over the computed delay.
        EUJob.CONFIG_FETCH_JOB_ID.jobParams = new EUJobParams.EUJobParamsBuilder().setMinLatency(5000).build();
        assertEquals(5000, Utils.getMinLatency(app, EUJob.CONFIG_FETCH_JOB_ID));
        // System properties come first: "0" and "42" are returned as they are, with no conversion
        // to milliseconds.
        SystemProperties.set("eu.configFetchJobInterval", "0");
        SystemProperties.set("eu.settingsUpdateJobInterval", "42");
        assertEquals(0, Utils.getMinLatency(app, EUJob.CONFIG_FETCH_JOB_ID));
        assertEquals(42, Utils.getMinLatency(app, EUJob.SETTINGS_UPDATE_JOB_ID));
        // A job with no property, no fixed latency and no stored interval gets 24 hours.
        assertEquals(TimeUnit.HOURS.toMillis(24), Utils.getMinLatency(app, EUJob.UNIT_TEST_JOB_ID));
    }

    @Test
    public void forceSchedule_onlyWhenTesting() {
        // The extra 2 is expected to select the settings upload job.
        Intent force = new Intent("com.amazon.tv.easyupgrade.FORCE_SCHEDULE_JOB").putExtra("job_id", 2);
        new TestJobScheduleReceiver().onReceive(app, force);
        // Without the testing property the broadcast is ignored and nothing is scheduled.
        assertNull(pendingJob(EUJob.SETTINGS_UPDATE_JOB_ID));
        SystemProperties.set("easyupgrade.testing", "true");
        new TestJobScheduleReceiver().onReceive(app, force);
        assertEquals(EUJob.SETTINGS_UPDATE_JOB_ID.jobId, pendingJob(EUJob.SETTINGS_UPDATE_JOB_ID).getId());
    }
}
