package com.amazon.tv.remoteconfig;

import com.amazon.tv.remoteconfig.network.Region;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

/**
 * Object to contain the necessary attributes to get a {@link RemoteConfigClient}
 */
@Builder
public final class RemoteConfigClientParams {
    @NonNull
    final String clientId;
    @Singular
    final Map<String, String> clientHeaderParams;
    @NonNull
    final String defaultConfiguration;
    /**
     * Optional. When null, sync falls back to the region reported by the account manager.
     */
    final Region region;
}
