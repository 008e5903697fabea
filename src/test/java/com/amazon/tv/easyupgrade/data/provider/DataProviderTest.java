/*
 * Checks that every provider in ProviderIds answers a fetch that is started from inside the
 * callback of a fetch that has just finished, with a registered device. The fetch helper sends the
 * settings provider through its fetchData variant that takes a device and every other provider
 * through the plain one, and it treats success and failure alike as an answer. After the loop, the
 * test waits for two config-store log lines so that both config writes are done before the next
 * test starts.
 */
package com.amazon.tv.easyupgrade.data.provider;

import static org.junit.Assert.assertTrue;

import com.amazon.tv.easyupgrade.AppTestBase;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The providers that the loading and restore pages fetch through. */
public class DataProviderTest extends AppTestBase {

    /**
     * Device passed only to the settings provider, whose fetchData takes a device.
     */
    private static final BackupDeviceInfo DEVICE =
            new BackupDeviceInfo("name", "dsn", "street name", "dev-living-room", "Box");

    private static void fetch(ProviderIds id, DataProvider<Object> provider, Runnable then) {
        DataProvider.DataProviderCallback<Object> callback = new DataProvider.DataProviderCallback<Object>() {
            @Override
            public void onFetchSuccess(Object result) {
                then.run();
            }

            @Override
            public void onFetchFailed(FetchFailureReason reason) {
                then.run();
            }
        };
        // Only SETTINGS_PROVIDER needs the device; every other provider is fetched without one.
        if (id == ProviderIds.SETTINGS_PROVIDER) {
            provider.fetchData(DEVICE, callback);
        } else {
            provider.fetchData(callback);
        }
    }

    @Test
    public void aFetchStartedWhileAFinishedFetchNotifies_isAnsweredToo() throws Exception {
        registerDevice(NEW_DEVICE_TOKEN);
        for (ProviderIds id : ProviderIds.values()) {
            DataProvider<Object> provider = ProviderFactory.getInstance().getProvider(id);
            CountDownLatch answered = new CountDownLatch(1);
            // The second fetch starts inside the first one's callback, and the latch counts down
            // only when that nested fetch answers.
            fetch(id, provider, () -> fetch(id, provider, answered::countDown));
            // Each provider gets up to 20 seconds; a provider that drops the nested request fails
            // here with its id in the message.
            assertTrue(id + " never answered the second fetch", answered.await(20, TimeUnit.SECONDS));
        }
        // Both config fetches store the config before the next test starts.
        waitFor(() -> ShadowLog.getLogs().stream()
                .filter(log -> log.msg.equals("Config update to easyupgrade db successful")).count() == 2);
    }
}
