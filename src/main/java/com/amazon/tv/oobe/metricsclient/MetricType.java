/*
 * Integer constants that tell counter metrics apart from timer metrics.
 */
package com.amazon.tv.oobe.metricsclient;

/**
 * Enum metric type
 */
public final class MetricType {
    public static final int COUNTER = 1;
    public static final int TIMER = 2;

    protected MetricType() {
    }
}
