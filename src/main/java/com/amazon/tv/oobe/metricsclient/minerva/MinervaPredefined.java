/*
 * Lists the thirteen Minerva predefined pivots that MinervaMetricsClient attaches to every event
 * by default. Each constant wraps the library's own Predefined value.
 */
package com.amazon.tv.oobe.metricsclient.minerva;

import com.amazon.minerva.client.api.Predefined;

/**
 * The list of predefined pivots to be sent with each metric
 */
public enum MinervaPredefined {
    SOFTWARE_VERSION(Predefined.SOFTWARE_VERSION),
    BUILD_TYPE(Predefined.BUILD_TYPE),
    PLATFORM(Predefined.PLATFORM),
    MODEL(Predefined.MODEL),
    HARDWARE(Predefined.HARDWARE),
    DEVICE_TYPE(Predefined.DEVICE_TYPE),
    DEVICE_ID(Predefined.DEVICE_ID),
    CUSTOMER_ID(Predefined.CUSTOMER_ID),
    MARKETPLACE_ID(Predefined.MARKETPLACE_ID),
    COUNTRY_OF_RESIDENCE(Predefined.COUNTRY_OF_RESIDENCE),
    DEVICE_LANGUAGE(Predefined.DEVICE_LANGUAGE),
    OTA_GROUP_NAME(Predefined.OTA_GROUP_NAME),
    TIME_ZONE(Predefined.TIME_ZONE);

    /**
     * Passed to MetricEvent.addPredefined when each event is built.
     */
    final Predefined mPredefined;

    MinervaPredefined(final Predefined predefined) {
        mPredefined = predefined;
    }
}
