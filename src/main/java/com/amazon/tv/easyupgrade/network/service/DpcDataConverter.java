/*
 * Converts device-setting data between three shapes: the service's GetDeviceSettingsResponse, the
 * library's RestoredSetting list, and rows of a local Cursor. buildRestoredSettings flattens each
 * named setting's values. It pulls out the entry whose dimension type is "default" as the
 * setting's main value and keeps every other entry as a dimension override. buildDeviceSettings
 * goes the other way, grouping cursor rows by their name column into the map shape a
 * PutDeviceSettingsRequest carries. Both methods are static and keep no state between calls.
 */
package com.amazon.tv.easyupgrade.network.service;

import android.database.Cursor;

import com.amazon.tv.easyupgrade.network.service.model.DeviceSetting;
import com.amazon.tv.easyupgrade.network.service.model.DeviceSettingValue;
import com.amazon.tv.easyupgrade.network.service.model.GetDeviceSettingsResponse;
import com.amazon.tv.easyupgradelib.DimensionSettingValue;
import com.amazon.tv.easyupgradelib.RestoredSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

public final class DpcDataConverter {

    /**
     * A null response yields null rather than an empty list, and an empty settings map yields an
     * empty list. For example, values [default "on" v3, region/US "off" v2] give
     * RestoredSetting(key, "on", "3", [region/US "off" v2]).
     */
    public static List<RestoredSetting> buildRestoredSettings(final GetDeviceSettingsResponse getDeviceSettingsResponse) {
        if (getDeviceSettingsResponse == null) {
            return null;
        }
        final List<RestoredSetting> restoredSettings = new ArrayList<>();
        final Map<String, DeviceSetting> deviceSettings = getDeviceSettingsResponse.deviceSettings;
        for (String key : deviceSettings.keySet()) {
            final List<DeviceSettingValue> values = deviceSettings.get(key).values;
            final List<DimensionSettingValue> dimensionSettingValues = new ArrayList<>();
            String defaultValue = null;
            String version = null;
            for (final DeviceSettingValue deviceSettingValue : values) {

                // Check if dimensionType is default and assign the value and version accordingly
                // Otherwise, keep this a different DimensionSettingValue object
                if ("default".equals(deviceSettingValue.dimensionType)) {
                    // If several entries are marked default, the last one in the list wins.
                    defaultValue = deviceSettingValue.value;
                    version = deviceSettingValue.version;
                } else {
                    dimensionSettingValues.add(new DimensionSettingValue(deviceSettingValue.dimensionType, deviceSettingValue.dimensionKey, deviceSettingValue.value, deviceSettingValue.version));
                }
            }

            // If default setting is missing from the payload, assign "1"
            if (version == null) {
                // This also applies when a default entry exists but its version is null; the
                // default value itself stays null when absent.
                version = "1";
            }

            restoredSettings.add(new RestoredSetting(key, defaultValue, version, dimensionSettingValues));
        }
        return restoredSettings;
    }

    @NonNull
    public static Map<String, DeviceSetting> buildDeviceSettings(@NonNull final Cursor cursor) {
        final Map<String, DeviceSetting> settings = new HashMap<>();
        // Reads from the cursor's current position onward and leaves the cursor open, since the
        // caller owns it. Rows (a,1), (a,2), (b,3) yield {a: [1, 2], b: [3]}, with values kept in
        // row order.
        while (cursor.moveToNext()) {
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final DeviceSettingValue deviceSettingValue =
                    DeviceSettingValue.builder()
                            .setValue(cursor.getString(cursor.getColumnIndex("value")))
                            .setVersion(cursor.getString(cursor.getColumnIndex("version")))
                            .setDimensionType(cursor.getString(cursor.getColumnIndex("dimension_type")))
                            .setDimensionKey(cursor.getString(cursor.getColumnIndex("dimension_key")))
                            .setDeviceUpdateTime(cursor.getLong(cursor.getColumnIndex("modified_time")))
                            .build();

            // Check whether we have already other values for this key
            DeviceSetting deviceSetting = settings.get(name);
            if (deviceSetting == null) {
                deviceSetting = new DeviceSetting(new ArrayList<DeviceSettingValue>());
            }

            // Append deviceSettingValue to deviceSettings
            deviceSetting.values.add(deviceSettingValue);
            settings.put(name, deviceSetting);
        }
        return settings;
    }
}
