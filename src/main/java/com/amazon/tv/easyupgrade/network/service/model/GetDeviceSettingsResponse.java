package com.amazon.tv.easyupgrade.network.service.model;

import java.util.Map;

import lombok.NonNull;

public final class GetDeviceSettingsResponse {
    @NonNull
    public Map<String, DeviceSetting> deviceSettings;
}
