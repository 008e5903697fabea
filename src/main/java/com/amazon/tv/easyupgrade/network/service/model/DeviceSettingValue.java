/*
 * Holds one value of a setting, tagged with a dimension type and key; the type "default" marks the
 * setting's main value, and any other type marks an override.
 */
package com.amazon.tv.easyupgrade.network.service.model;

import lombok.Builder;

public final class DeviceSettingValue {
    public final String dimensionType;
    public final String dimensionKey;
    public final String value;
    public final String version;
    /**
     * Filled from the modified_time column; because it is private, the converters do not read it.
     */
    private final long deviceUpdateTime;

    @Builder(setterPrefix = "set")
    public DeviceSettingValue(String dimensionType,
                              String dimensionKey,
                              String value,
                              String version,
                              long deviceUpdateTime) {
        this.dimensionType = dimensionType;
        this.dimensionKey = dimensionKey;
        this.value = value;
        this.version = version;
        this.deviceUpdateTime = deviceUpdateTime;
    }
}
