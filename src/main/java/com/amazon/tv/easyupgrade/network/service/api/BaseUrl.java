package com.amazon.tv.easyupgrade.network.service.api;

/**
 * Each constant holds a service root URL with no path.
 */
public enum BaseUrl {
    DPC_SERVICE("https://dps-proxy.service.example"),
    EASYUPGRADE_SERVICE("https://easyupgrade-na.service.example");

    public final String value;

    BaseUrl(String value) {
        this.value = value;
    }
}
