/*
 * Carries the account, namespace and optional setting names sent to the settings-fetch call.
 */
package com.amazon.tv.easyupgrade.network.service.model;

import java.util.List;

import lombok.Builder;
import lombok.NonNull;

public final class GetDeviceSettingsRequest {
    @NonNull
    private final String deviceAccountId;
    @NonNull
    private final String namespace;
    private final List<String> settings;

    @Builder(setterPrefix = "set")
    public GetDeviceSettingsRequest(@NonNull String deviceAccountId,
                                    @NonNull String namespace,
                                    List<String> settings) {
        this.deviceAccountId = deviceAccountId;
        this.namespace = namespace;
        this.settings = settings;
    }
}
