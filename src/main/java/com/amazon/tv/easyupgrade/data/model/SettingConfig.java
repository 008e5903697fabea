/*
 * Names one setting key with its owners and an optional dimensions list.
 */
package com.amazon.tv.easyupgrade.data.model;

import java.util.List;

import lombok.NonNull;

public final class SettingConfig {
    @NonNull public String settingKey;
    @NonNull public List<String> owners;
    public List<String> dimensions;
}
