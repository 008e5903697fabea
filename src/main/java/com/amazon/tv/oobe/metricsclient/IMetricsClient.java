package com.amazon.tv.oobe.metricsclient;

import androidx.annotation.NonNull;

/**
 * Client for recording metrics
 */
public interface IMetricsClient {
    /**
     * Record a counter
     * @param metric
     */
    void recordCounter(@NonNull Metric metric);

    /**
     * Record a timer
     * @param metric
     * @param startTime
     */
    void recordTimer(@NonNull Metric metric, long startTime);
}
