package com.amazon.tv.easyupgrade.network.service.api;

import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

/**
 * Each constant holds a service root URL with no path. For debugging, a system property
 * overrides it; the property is read once, when the enum is loaded.
 */
public enum BaseUrl {
    DPC_SERVICE(SystemPropertyUtil.getProperty("eu.dpcServiceUrl",
            "https://dps-proxy.service.example")),
    EASYUPGRADE_SERVICE(SystemPropertyUtil.getProperty("eu.easyUpgradeServiceUrl",
            "https://easyupgrade-na.service.example"));

    public final String value;

    BaseUrl(String value) {
        this.value = value;
    }
}
