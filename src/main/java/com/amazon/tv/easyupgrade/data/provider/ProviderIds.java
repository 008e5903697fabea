/*
 * Keys that ProviderFactory maps to one cached data provider each.
 */
package com.amazon.tv.easyupgrade.data.provider;

public enum ProviderIds {
    CONFIGURATION_PROVIDER,
    SETTINGS_PROVIDER,
    BACKUP_DEVICEINFO_PROVIDER
}
