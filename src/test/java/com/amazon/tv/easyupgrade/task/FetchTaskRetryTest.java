/*
 * Checks how the settings and backup-device fetches react when the server fails. Each test queues
 * status codes for one path with server.failNext; the server hands them out one per request, in
 * order, and then answers normally. The test then reads either the fetched data or the
 * TaskFailureReason. Every test starts from a device registered with NEW_DEVICE_TOKEN. The counts
 * and names in the assertions come from the data the server holds.
 */
package com.amazon.tv.easyupgrade.task;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.tv.easyupgrade.AppTestBase;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** The network tasks' retries: 405 and 5xx are retried twice, other codes are not. */
public class FetchTaskRetryTest extends AppTestBase {

    private static final String GET_SETTINGS = "/device/settings/getDeviceSettings";
    /**
     * Written by the callback in backupDevices_retriedLikeSettings. The assertion reads it right
     * after the fetch call, so the test expects the callback to have run before that call returns.
     */
    private Object mResult;

    @Before
    public void register() {
        registerDevice(NEW_DEVICE_TOKEN);
    }

    /**
     * Turns a list result into its size, so one assertEquals can compare either a settings count
     * or a failure reason.
     */
    private Object fetchSettings() {
        Object result = fetchSettings("dev-living-room");
        return result instanceof List ? ((List<?>) result).size() : result;
    }

    @Test
    public void serverErrorsAnd405_areRetried() {
        // Two failures and then a normal answer: 503 and 405 take the first two attempts, and the
        // third attempt returns three settings.
        server.failNext(GET_SETTINGS, 503, 405);
        assertEquals(3, fetchSettings());
        // Three queued failures use up all three attempts, so the fetch gives up with SERVER_ERROR
        // and the queue for this path is empty again.
        server.failNext(GET_SETTINGS, 500, 502, 503);
        assertEquals(TaskFailureReason.SERVER_ERROR, fetchSettings());
    }

    @Test
    public void otherCodes_failAtOnce() {
        // Only one fault is queued, so a retry would succeed and return a count; getting
        // SERVER_ERROR shows that 404 ended the fetch on the first attempt.
        server.failNext(GET_SETTINGS, 404);
        assertEquals(TaskFailureReason.SERVER_ERROR, fetchSettings());
    }

    @Test
    public void withoutAccessToken_theRequestIsRefusedAndNotRetried() {
        // Sets this package's access token on the registered account to null. No fault is queued,
        // so the expected SERVER_ERROR comes from the missing token alone.
        AccountManager.get(app).setAuthToken(new Account("customer@example.com", MAPAccountManager.ACCOUNT_TYPE),
                TokenKeys.getAccessTokenKeyForPackage(app.getPackageName()), null);
        assertEquals(TaskFailureReason.SERVER_ERROR, fetchSettings());
    }

    @Test
    public void ioErrors_giveNetworkError() {
        // With the server stopped, the connection itself fails, so there is no status code to
        // retry on and the task reports NETWORK_ERROR instead.
        server.stop();
        assertEquals(TaskFailureReason.NETWORK_ERROR, fetchSettings());
    }

    @Test
    public void backupDevices_retriedLikeSettings() {
        // Two 500s and then a normal answer, so only the third attempt succeeds, the same budget
        // as the settings fetch.
        server.failNext("/easyupgrade/getCustomerDevices", 500, 500);
        BackupDeviceInfoFetchTask task = new BackupDeviceInfoFetchTask(
                MetricsReporter.getInstance(app), MinervaMetricFactory.getMetricClient(app));
        task.callback = new Task.TaskCallback<List<BackupDeviceInfo>>() {
            @Override
            public void onTaskSuccess(List<BackupDeviceInfo> devices) {
                // Reads the first two devices only, so the answer must hold at least two or this
                // throws inside the callback.
                mResult = devices.get(0).friendlyName + "," + devices.get(1).friendlyName;
            }

            @Override
            public void onTaskFailed(TaskFailureReason reason) {
                mResult = reason;
            }
        };
        task.fetchBackupDeviceFromCloud();
        assertEquals("Living Room TV,Bedroom Stick", mResult);
    }
}
