/*
 * Stand-in for the device metrics client, which is not published. Instead of uploading, it
 * records every event it is given to the device log, with all its fields, under tag "ClientMetrics".
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public final class AndroidMetricsFactoryImpl implements MetricsFactory {

    static final String TAG = "ClientMetrics";

    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent metricEvent) {
        Log.i(TAG, metricEvent.toString());
    }
}
