/*
 * Holds the app-wide part of the remote configuration: remote-config and dpc sync intervals with
 * jitter, a backup switch, restore timeouts in seconds and account-specific dimension names.
 */
package com.amazon.tv.easyupgrade.data.model;

import java.util.List;

public final class AppConfig {
    public long remoteConfigSyncIntervalInSeconds;
    public long remoteConfigSyncJitterIntervalInSeconds;
    public boolean shouldBackup;
    public long restoreTimeoutSettingsInSeconds;
    public long restoreTimeoutSettingsAndDeviceAccountIdInSeconds;
    public long restoreTimeoutSettingsAndDeviceInfoInSeconds;
    public long restoreTimeoutSettingsAndDsnInSeconds;
    public List<String> accountSpecificDimensions;
    public long dpcSyncIntervalInSeconds;
    public long dpcSyncJitterIntervalInSeconds;
}
