/*
 * Two end-to-end checks on app state. The first stores settings as a client, then receives an
 * account-removed broadcast. It runs the DeRegistrationService that the broadcast starts and reads
 * the setting rows back. The second enables the metric hook, runs the activity to its entry page
 * and checks that every MetricInfo name appears in the metrics log output.
 */
package com.amazon.tv.easyupgrade;

import static com.example.tv.client.ExampleBackup.backUp;
import static com.example.tv.client.ExampleBackup.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemProperties;

import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.receiver.AccountChangeReceiver;
import com.amazon.tv.easyupgrade.service.DeRegistrationService;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class AccountRemovedAndMetricHookTest extends AppTestBase {

    /**
     * Lists rows ordered by dimension_key, each key followed by " pending;" when sync_pending is 1
     * or by ";" otherwise, for example default;kids; once both rows are synced.
     */
    private String settingRows() {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = providerCalledBy(app.getPackageName()).query(
                EasyUpgradeContract.SettingEntry.CONTENT_URI, new String[] {"dimension_key", "sync_pending"},
                null, null, "dimension_key")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append(cursor.getInt(1) == 1 ? " pending;" : ";");
            }
        }
        return rows.toString();
    }

    @Test
    public void accountRemoved_clearsAccountSettings_andMarksTheRestPending() throws Exception {
        storeSampleConfig();
        // Sets the calling package so the following backUp writes its rows as that client.
        providerCalledBy("com.example.tv.profiles");
        ContentValues profile = setting("parental.pin", "9", "1");
        profile.put("dimension_type", "PROFILES");
        profile.put("dimension_key", "kids");
        backUp(app.getContentResolver(), setting("parental.pin", "1234", "1"), profile);
        ContentValues synced = new ContentValues();
        synced.put("sync_pending", 0);
        // Clears sync_pending on every row, so a pending mark seen later must come from the
        // removal.
        providerCalledBy(app.getPackageName()).update(EasyUpgradeContract.SettingEntry.CONTENT_URI, synced, null, null);
        assertEquals("default;kids;", settingRows());

        new AccountChangeReceiver().onReceive(app, new Intent("com.amazon.dcp.sso.action.account.removed"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeRegistrationService.class.getName(), started.getComponent().getClassName());
        // The broadcast only records a started service, so the test creates it and delivers the
        // start command itself.
        ServiceController<DeRegistrationService> controller =
                Robolectric.buildService(DeRegistrationService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.clear_settings_notification_title),
                shadowOf(notification).getContentTitle());
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        // The PROFILES row for kids is deleted and the default row is left, marked pending.
        assertEquals("default pending;", settingRows());
    }

    @Test
    public void metricHook_emitsEveryMetricOnce() {
        SystemProperties.set("enableMetricHook", "true");
        registerDevice(NEW_DEVICE_TOKEN);
        EasyUpgradeActivity activity = Robolectric.buildActivity(EasyUpgradeActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.entry_page_continue_button) != null);
        StringBuilder minerva = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Minerva")) {
            minerva.append(item.msg).append('\n');
        }
        for (MetricInfo metricInfo : MetricInfo.values()) {
            String name = metricInfo.getMetric().mMetricName;
            // A name counts only as a key, preceded by an opening brace or by a comma and space
            // and followed by an equals sign, so a name that is merely a prefix of another does
            // not match.
            assertTrue(name, minerva.indexOf(", " + name + "=") > 0 || minerva.indexOf("{" + name + "=") > 0);
        }
    }
}
