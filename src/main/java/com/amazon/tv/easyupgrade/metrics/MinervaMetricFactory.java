/*
 * Lazily creates one shared Minerva metrics client configured with the attributes from MetricInfo,
 * using double-checked locking on a volatile field so concurrent callers get the same instance;
 * only the first call's context is used.
 */
package com.amazon.tv.easyupgrade.metrics;

import android.content.Context;

import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.minerva.MinervaMetricsClient;

public final class MinervaMetricFactory {

    private static volatile IMetricsClient sMetricClient;

    private MinervaMetricFactory() {
        throw new AssertionError("This is a utility class and cannot be instantiated");
    }

    public static IMetricsClient getMetricClient(final Context context) {
        if (sMetricClient == null) {
            synchronized(MinervaMetricFactory.class) {
                if (sMetricClient == null) {
                    sMetricClient = new MinervaMetricsClient(context, MetricInfo.getMinervaAttributes());
                }
            }
        }
        return sMetricClient;
    }
}
