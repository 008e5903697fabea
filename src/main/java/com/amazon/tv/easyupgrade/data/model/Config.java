package com.amazon.tv.easyupgrade.data.model;

import java.util.List;

import lombok.NonNull;

/**
 * Lombok adds no null checks here, because no constructor or setter is generated.
 */
public final class Config {
    @NonNull public AppConfig appConfig;
    @NonNull public List<ClientConfig> clientConfigs;
    @NonNull public List<SettingConfig> settingConfigs;
}
