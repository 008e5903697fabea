/*
 * Emits one sample of every MetricInfo constant through the metrics client, filling each declared
 * pivot with the value testHook.
 */
package com.amazon.tv.easyupgrade.metrics;

import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.network.AccountManager;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.Metric;
import com.amazon.tv.oobe.metricsclient.MetricType;

/**
 * Utility class that emits every defined metric once, with test values for its pivots.
 */
public final class MetricHook {
    private static final String TAG = Utils.getSafeTag(AccountManager.class.getSimpleName(),
            EUTag.COMMON);

    /**
     * Each constant gets a fresh Metric from getMetric, so the pivots added here stay on that
     * sample only. Counters are recorded once and timers with a value of 0, and a type that is
     * neither is skipped. Example: CONFIG_FETCH_FAILED_METRIC is recorded as a counter named
     * ConfigFetchFailed with Reason set to testHook.
     */
    public static void emitMetrics() {
        IMetricsClient metricsClient = MinervaMetricFactory.getMetricClient(EasyUpgradeApplication
                .getInstance().getApplicationContext());

        for (final MetricInfo metricInfo : MetricInfo.values()) {
            final Metric metric = metricInfo.getMetric();
            for (final String pivotName : metricInfo.mAdditionalPivots) {
                metric.addAdditionalPivots(pivotName, "testHook");
            }

            if (MetricType.COUNTER == metricInfo.mMetricType) {
                Log.i(TAG, "Emitting counter metric for metric name: " + metric.mMetricName);
                metricsClient.recordCounter(metric);
            } else if (MetricType.TIMER == metricInfo.mMetricType) {
                Log.i(TAG, "Emitting timer metric for metric name: " + metric.mMetricName);
                metricsClient.recordTimer(metric, 0);
            }
        }
    }
}
