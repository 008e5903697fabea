/*
 * Stand-in for the device metrics client, which is not published. See AndroidMetricsFactoryImpl.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent metricEvent);
}
