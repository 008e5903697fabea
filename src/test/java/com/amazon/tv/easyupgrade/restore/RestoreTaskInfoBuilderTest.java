/*
 * Checks how RestoreTaskInfoBuilder turns restored settings, the backup device and the config into
 * one task per client package. A client's contract number chooses its timeout from the appConfig
 * values and which device ids it gets. Each task carries the restored settings whose settingConfig
 * lists that client as an owner, matched by key. The same setting object goes into every owner's
 * task.
 */
package com.amazon.tv.easyupgrade.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgradelib.DeviceInfo;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreTaskInfoBuilderTest {

    /**
     * The tests expect "DSN-1" as the dsn and "account-1" as the device account id taken from this
     * device.
     */
    private static final BackupDeviceInfo DEVICE =
            new BackupDeviceInfo("Living Room", "DSN-1", "Box", "account-1", "Box");

    /**
     * Timeouts of 1 to 4 seconds, so a client with contract n expects n * 1000 ms.
     */
    private static Config config(String clients, String settings) {
        return new Gson().fromJson("{\"appConfig\": {\"restoreTimeoutSettingsInSeconds\": 1,"
                + "\"restoreTimeoutSettingsAndDsnInSeconds\": 2,"
                + "\"restoreTimeoutSettingsAndDeviceAccountIdInSeconds\": 3,"
                + "\"restoreTimeoutSettingsAndDeviceInfoInSeconds\": 4},"
                + "\"clientConfigs\": [" + clients + "], \"settingConfigs\": [" + settings + "]}",
                Config.class);
    }

    /**
     * Value and version are fixed and there are no dimensions; only the key matters for matching.
     */
    private static RestoredSetting setting(String key) {
        return new RestoredSetting(key, "value", "1", new ArrayList<>());
    }

    @Test
    public void eachContractGetsItsTimeoutAndDeviceIds() {
        // Four clients with contracts 1 to 4, and only c1 owns setting s.
        Config config = config("{\"packageName\": \"c1\", \"contract\": 1}, {\"packageName\": \"c2\", \"contract\": 2},"
                        + "{\"packageName\": \"c3\", \"contract\": 3}, {\"packageName\": \"c4\", \"contract\": 4}",
                "{\"settingKey\": \"s\", \"owners\": [\"c1\"]}");
        List<RestoreTaskInfo> tasks = RestoreTaskInfoBuilder.buildRestoreTaskInfo(
                Collections.singletonList(setting("s")), DEVICE, config);

        assertEquals(4, tasks.size());
        // Contract 1 gets no device info, 2 gets the dsn only, 3 the account id only, and 4 both.
        String[][] expectedIds = {null, {null, "DSN-1"}, {"account-1", null}, {"account-1", "DSN-1"}};
        for (int i = 0; i < 4; i++) {
            RestoreTaskInfo task = tasks.get(i);
            assertEquals("c" + (i + 1), task.packageName);
            // For example, c3 has contract 3, which reads
            // restoreTimeoutSettingsAndDeviceAccountIdInSeconds = 3 and expects 3000 ms.
            assertEquals((i + 1) * 1000L, task.timeout);
            DeviceInfo deviceInfo = task.restoreInfo.getDeviceInfo();
            if (expectedIds[i] == null) {
                assertNull(deviceInfo);
            } else {
                assertEquals(expectedIds[i][0], deviceInfo.getDeviceAccountId());
                assertEquals(expectedIds[i][1], deviceInfo.getDsn());
            }
        }
        assertEquals(1, tasks.get(0).restoreInfo.getRestoredSettings().size());
        // c2 owns nothing yet still gets a task, unlike the contract-1 client that owns nothing in
        // the next test.
        assertEquals(0, tasks.get(1).restoreInfo.getRestoredSettings().size());
    }

    @Test
    public void unknownContractAndClientsWithNothingToRestoreGetNoTask() {
        // Contract 7 gets no task even though it owns s, and the contract-1 client "nothing" owns
        // no setting, so it gets none either.
        Config config = config("{\"packageName\": \"unknown\", \"contract\": 7},"
                        + "{\"packageName\": \"nothing\", \"contract\": 1}",
                "{\"settingKey\": \"s\", \"owners\": [\"unknown\"]}");
        assertEquals(0, RestoreTaskInfoBuilder.buildRestoreTaskInfo(
                Collections.singletonList(setting("s")), DEVICE, config).size());
    }

    @Test
    public void aSettingGoesToEachOwner_andOneWithoutConfigToNone() {
        // shared is owned by a and b, own by b alone, and unconfigured has no settingConfig at
        // all.
        Config config = config("{\"packageName\": \"a\", \"contract\": 1}, {\"packageName\": \"b\", \"contract\": 1}",
                "{\"settingKey\": \"shared\", \"owners\": [\"a\", \"b\"]}, {\"settingKey\": \"own\", \"owners\": [\"b\"]}");
        RestoredSetting shared = setting("shared");
        List<RestoreTaskInfo> tasks = RestoreTaskInfoBuilder.buildRestoreTaskInfo(
                Arrays.asList(shared, setting("own"), setting("unconfigured")), DEVICE, config);

        // Tasks follow config order, a then b; the unconfigured setting goes to no task.
        assertEquals(2, tasks.size());
        assertEquals(Collections.singletonList(shared), tasks.get(0).restoreInfo.getRestoredSettings());
        List<RestoredSetting> ofB = tasks.get(1).restoreInfo.getRestoredSettings();
        assertEquals(2, ofB.size());
        // b receives the very same shared instance, followed by own in input order.
        assertSame(shared, ofB.get(0));
        assertEquals("own", ofB.get(1).key);
    }
}
