/*
 * Groups all values stored under one setting name; buildDeviceSettings appends to the list in
 * place.
 */
package com.amazon.tv.easyupgrade.network.service.model;

import java.util.List;

import lombok.NonNull;

public final class DeviceSetting {
    @NonNull
    public final List<DeviceSettingValue> values;

    public DeviceSetting(@NonNull List<DeviceSettingValue> values) {
        this.values = values;
    }
}
