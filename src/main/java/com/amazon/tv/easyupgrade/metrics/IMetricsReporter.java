package com.amazon.tv.easyupgrade.metrics;

import lombok.NonNull;

/**
 * Interface for reporting metrics from EasyUpgrade.
 */
public interface IMetricsReporter {

    /**
     * Log a counter metric. Accepts non-null input packageName and metricName.
     * @param packageName source of the metric.
     * @param metricName name of the metric.
     */
    void logCounterMetric(@NonNull String packageName, @NonNull String metricName);

    /**
     * Log a timer metric. Accepts non-null input packageName and metricName, along with value.
     * @param packageName source of the metric.
     * @param metricName name of the metric.
     * @param value time taken.
     */
    void logTimerMetric(@NonNull String packageName, @NonNull String metricName,
                        long value);
}
