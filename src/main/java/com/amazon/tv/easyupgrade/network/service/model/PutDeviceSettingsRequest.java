/*
 * Carries a namespace and the name-to-DeviceSetting map sent to the settings-write call.
 */
package com.amazon.tv.easyupgrade.network.service.model;

import java.util.Map;

import lombok.Builder;

public final class PutDeviceSettingsRequest {
    private final String namespace;
    private final Map<String, DeviceSetting> deviceSettings;

    @Builder(setterPrefix = "set")
    public PutDeviceSettingsRequest(String namespace,
                                    Map<String, DeviceSetting> deviceSettings) {
        // Both checks run before any field is set, so build() fails with the missing field's name
        // as the message.
        if (namespace == null) {
            throw new NullPointerException("namespace");
        }
        if (deviceSettings == null) {
            throw new NullPointerException("deviceSettings");
        }
        this.namespace = namespace;
        this.deviceSettings = deviceSettings;
    }
}
