/*
 * Turns restored settings, backed-up device identifiers and a configuration into one
 * RestoreTaskInfo per eligible client. It first maps each client package to the settings it owns.
 * Then, for each client config, it uses the contract number to choose which device identifiers go
 * in the payload and which configured timeout applies. Clients with nothing to restore, or whose
 * contract gives no timeout, produce no entry. The class holds only static methods and cannot be
 * instantiated.
 */
package com.amazon.tv.easyupgrade.restore;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.AppConfig;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.data.model.ClientConfig;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.data.model.SettingConfig;
import com.amazon.tv.easyupgradelib.DeviceInfo;
import com.amazon.tv.easyupgradelib.RestoreInfo;
import com.amazon.tv.easyupgradelib.RestoredSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public final class RestoreTaskInfoBuilder {

    private static final String TAG = Utils.getSafeTag(RestoreTaskInfoBuilder.class.getSimpleName(), EUTag.RESTORE);

    private RestoreTaskInfoBuilder() {
        // Throwing here blocks instantiation even through reflection, not just through normal
        // calls.
        throw new AssertionError();
    }

    @NonNull
    public static List<RestoreTaskInfo> buildRestoreTaskInfo(@NonNull List<RestoredSetting> settings,
                                                             @NonNull BackupDeviceInfo backupDeviceInfo,
                                                             @NonNull Config configuration) {
        if (settings == null) {
            throw new NullPointerException("settings");
        }
        if (backupDeviceInfo == null) {
            throw new NullPointerException("backupDeviceInfo");
        }
        if (configuration == null) {
            throw new NullPointerException("configuration");
        }

        // The map is built once, before the loop, so every client looks up its settings from the
        // same index.
        HashMap<String, List<RestoredSetting>> packageToSettings = buildPackageToSettings(configuration.settingConfigs, settings);
        List<RestoreTaskInfo> restoreTaskInfoList = new ArrayList<>();

        for (ClientConfig clientConfig : configuration.clientConfigs) {
            int contract = clientConfig.contract;
            DeviceInfo restoredDeviceInfo = getRestoredDeviceInfo(backupDeviceInfo, contract);
            List<RestoredSetting> restoredSettings = packageToSettings.get(clientConfig.packageName);
            // For contracts 2 to 4, device info is never null, so only contract 1 or an unknown
            // contract can be skipped here, and only when the package owns no restored settings.
            if (restoredDeviceInfo == null && restoredSettings == null) {
                Log.i(TAG, "No Data avialble  to restore for " + clientConfig.packageName);
                continue;
            }
            if (restoredSettings == null) {
                // Substituting an empty list means RestoreInfo never receives a null settings
                // list, even for device-info-only restores.
                restoredSettings = new ArrayList<>();
            }

            long timeoutInMillis = getTimeoutValueOfClientInMillis(configuration.appConfig, clientConfig.contract);
            // A result of -1 drops the client. For example, an unknown contract 5 whose package
            // owns settings gets past the null check above, then lands here with -1 and is
            // skipped. A configured timeout of -1 for a known contract is dropped the same way.
            if (timeoutInMillis != -1) {
                RestoreTaskInfo.RestoreTaskInfoBuilder builder = new RestoreTaskInfo.RestoreTaskInfoBuilder();
                builder.timeout = timeoutInMillis;
                builder.packageName = clientConfig.packageName;
                builder.restoreInfo = new RestoreInfo(restoredDeviceInfo, restoredSettings);
                // The nested builder is only a holder for the values. Its fields are copied
                // straight into the null-checking constructor.
                restoreTaskInfoList.add(new RestoreTaskInfo(builder.packageName, builder.timeout, builder.restoreInfo));
            }
        }
        return restoreTaskInfoList;
    }

    // Contracts: 1 = settings, 2 = settings and DSN, 3 = settings and device account id, 4 = settings and both
    private static long getTimeoutValueOfClientInMillis(AppConfig appConfig, int contract) {
        if (appConfig == null) {
            throw new NullPointerException("appConfig");
        }
        long configRestoreTimeoutInSeconds;
        switch (contract) {
            case 4:
                configRestoreTimeoutInSeconds = appConfig.restoreTimeoutSettingsAndDeviceInfoInSeconds;
                break;
            case 3:
                configRestoreTimeoutInSeconds = appConfig.restoreTimeoutSettingsAndDeviceAccountIdInSeconds;
                break;
            case 2:
                configRestoreTimeoutInSeconds = appConfig.restoreTimeoutSettingsAndDsnInSeconds;
                break;
            case 1:
                configRestoreTimeoutInSeconds = appConfig.restoreTimeoutSettingsInSeconds;
                break;
            default:
                Log.wtf(TAG, "Unsupported contract. This should not happen!");
                configRestoreTimeoutInSeconds = -1;
        }
        // A configured timeout of 30 seconds becomes 30000 ms. The -1 sentinel is passed through
        // unconverted, so the caller can still compare it against -1.
        return configRestoreTimeoutInSeconds == -1 ? -1 : TimeUnit.SECONDS.toMillis(configRestoreTimeoutInSeconds);
    }

    // Returns null when the contract carries no device info
    private static DeviceInfo getRestoredDeviceInfo(@NonNull BackupDeviceInfo backupDeviceInfo, int contract) {
        if (backupDeviceInfo == null) {
            throw new NullPointerException("backupDeviceInfo");
        }
        switch (contract) {
            case 2:
                // The DeviceInfo constructor takes the account id first and the DSN second. Here
                // the account id slot is null and the DSN slot is filled.
                return new DeviceInfo(null, backupDeviceInfo.dsn);
            case 3:
                return new DeviceInfo(backupDeviceInfo.deviceAccountId, null);
            case 4:
                return new DeviceInfo(backupDeviceInfo.deviceAccountId, backupDeviceInfo.dsn);
            case 1:
                return null;
            default:
                return null;
        }
    }

    @NonNull
    private static HashMap<String, List<RestoredSetting>> buildPackageToSettings(List<SettingConfig> settingConfigs, List<RestoredSetting> restoredSettings) {
        HashMap<String, List<String>> settingKeyToOwners = new HashMap<>();
        for (SettingConfig settingConfig : settingConfigs) {
            // If two setting configs share a key, the later one's owners replace the earlier
            // one's.
            settingKeyToOwners.put(settingConfig.settingKey, settingConfig.owners);
        }
        HashMap<String, List<RestoredSetting>> packageToSettings = new HashMap<>();
        for (RestoredSetting restoredSetting : restoredSettings) {
            String key = restoredSetting.key;
            List<String> packageNameList = settingKeyToOwners.get(key);
            // Restored settings whose key is not in the configuration are logged and left out of
            // every package's list.
            if (packageNameList == null) {
                Log.i(TAG, "No owners available for " + key);
                continue;
            }
            // A setting with several owners goes into each owner's list as the same object, in
            // input order. An owner listed twice receives the setting twice.
            for (String packageName : packageNameList) {
                if (packageToSettings.containsKey(packageName)) {
                    packageToSettings.get(packageName).add(restoredSetting);
                } else {
                    List<RestoredSetting> settingOfPackage = new ArrayList<>();
                    settingOfPackage.add(restoredSetting);
                    packageToSettings.put(packageName, settingOfPackage);
                }
            }
        }
        return packageToSettings;
    }
}
