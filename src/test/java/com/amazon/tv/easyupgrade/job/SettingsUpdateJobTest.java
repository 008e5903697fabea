/*
 * Runs the settings upload job against the test server after the sound client has backed up one
 * setting. Each test clears the scheduled jobs, runs SettingsUpdateService, waits until it has
 * rescheduled itself, then checks what the server holds for "dev-new-cube" and how many rows are
 * still pending. A row is pending while sync_pending is 1, counted through the provider as the
 * app.
 */
package com.amazon.tv.easyupgrade.job;

import static com.example.tv.client.ExampleBackup.backUp;
import static com.example.tv.client.ExampleBackup.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.tv.easyupgrade.AppTestBase;
import com.amazon.tv.easyupgrade.job.service.SettingsUpdateService;
import com.amazon.tv.easyupgrade.task.SettingsUpdateTask;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** The settings upload job: pending backups go to the DPC service, for another device to restore. */
public class SettingsUpdateJobTest extends AppTestBase {

    /**
     * Upload endpoint path, used to queue server failures for the upload.
     */
    private static final String PUT = "/device/settings/putDeviceSettings";

    /**
     * Leaves exactly one pending row: sound.volume with value "11" at version "5", backed up by
     * the sound client that owns it.
     */
    @Before
    public void backUpAClientsSetting() throws Exception {
        registerDevice(NEW_DEVICE_TOKEN);
        storeSampleConfig();
        providerCalledBy("com.example.tv.sound");
        backUp(app.getContentResolver(), setting("sound.volume", "11", "5"));
    }

    private int pendingRows() {
        try (Cursor cursor = providerCalledBy(app.getPackageName()).query(
                EasyUpgradeContract.SettingEntry.CONTENT_URI, null, "sync_pending=1", null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * cancelAll first, so the wait only passes once this run has scheduled the next upload.
     */
    private void runUploadAndExpectReschedule() {
        app.getSystemService(JobScheduler.class).cancelAll();
        runJob(SettingsUpdateService.class, EUJob.SETTINGS_UPDATE_JOB_ID);
        waitFor(() -> app.getSystemService(JobScheduler.class).getPendingJob(EUJob.SETTINGS_UPDATE_JOB_ID.jobId) != null);
    }

    @Test
    public void uploadsPendingSettings_thatAnotherDeviceThenRestores() {
        // After the upload the server holds sound.volume for the device and no row is pending.
        runUploadAndExpectReschedule();
        assertNotNull(server.deviceSettings("dev-new-cube").get("sound.volume"));
        assertEquals(0, pendingRows());

        // Stores a different access token for the app's package, then reads the uploaded settings
        // for dev-new-cube back as restored settings.
        AccountManager accounts = AccountManager.get(app);
        accounts.setAuthToken(new Account("customer@example.com", MAPAccountManager.ACCOUNT_TYPE),
                TokenKeys.getAccessTokenKeyForPackage(app.getPackageName()), "token-living-room");
        @SuppressWarnings("unchecked")
        List<RestoredSetting> restored = (List<RestoredSetting>) fetchSettings("dev-new-cube");
        // Key, value and version all survive the round trip.
        assertEquals("sound.volume", restored.get(0).key);
        assertEquals("11", restored.get(0).getValue());
        assertEquals("5", restored.get(0).getVersion());
    }

    @Test
    public void serverErrors_areRetried_thenFailAndKeepThePendingRows() {
        // Three 500s use up the retries: the server holds nothing and the row stays pending for
        // the next run.
        server.failNext(PUT, 500, 500, 500);
        runUploadAndExpectReschedule();
        assertNull(server.deviceSettings("dev-new-cube"));
        assertEquals(1, pendingRows());

        // Two failures fit within those retries, so the third attempt succeeds and clears the row.
        server.failNext(PUT, 500, 500);
        runUploadAndExpectReschedule();
        assertEquals(0, pendingRows());
    }

    @Test
    public void aSettingChangedDuringTheUpload_staysPending() throws Exception {
        // One 500 forces a retry, which the helper thread detects by polling the task's log for a
        // "Retrying" line every 5 ms.
        server.failNext(PUT, 500);
        Thread changeWhileRetrying = new Thread(() -> {
            while (ShadowLog.getLogsForTag(SettingsUpdateTask.TAG).stream()
                    .noneMatch(log -> log.msg.startsWith("Retrying"))) {
                LockSupport.parkNanos(5_000_000);
            }
            // The retried upload waits for the server until the change is written.
            synchronized (server) {
                // Backs up version "6" as the sound client, then hands the provider back to the
                // app's package for the running job.
                providerCalledBy("com.example.tv.sound");
                backUp(app.getContentResolver(), setting("sound.volume", "12", "6"));
                providerCalledBy(app.getPackageName());
            }
        });
        changeWhileRetrying.start();
        runUploadAndExpectReschedule();
        changeWhileRetrying.join();
        // The server got "11", the value read before the change, and the changed row stays
        // pending, so the upload does not clear a change it never sent.
        assertEquals("11", server.deviceSettings("dev-new-cube").getAsJsonObject("sound.volume")
                .getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals(1, pendingRows());
    }

    @Test
    public void nothingPending_orBackupOff_sendsNothing() {
        // With backup off, the job still reschedules but sends nothing and leaves the row pending.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shouldBackup", false).commit();
        runUploadAndExpectReschedule();
        assertEquals(1, pendingRows());
        assertNull(server.deviceSettings("dev-new-cube"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shouldBackup", true).commit();
        // With backup on but every row deleted, nothing is sent either.
        providerCalledBy(app.getPackageName()).delete(EasyUpgradeContract.SettingEntry.CONTENT_URI, null, null);
        runUploadAndExpectReschedule();
        assertNull(server.deviceSettings("dev-new-cube"));
    }
}
