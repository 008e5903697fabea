package com.amazon.tv.easyupgrade.data.model;

import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Lombok adds no null checks to the fields, which Gson fills directly; only the generated
 * clientConfigs setter rejects null.
 */
public final class Config {
    @NonNull public AppConfig appConfig;
    @Getter @Setter @NonNull public List<ClientConfig> clientConfigs;
    @NonNull public List<SettingConfig> settingConfigs;
}
