/*
 * Sends counter and timer metrics to Minerva. Each record call looks up the group and schema ids
 * registered for the metric name and drops the metric if either is missing or empty. It then
 * builds an event carrying the predefined device pivots, the custom pivots and the metric's own
 * pivots, adds the value under the metric name and records it. The Minerva client is built once
 * per instance and shut down when the instance is finalized.
 */
package com.amazon.tv.oobe.metricsclient.minerva;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.Metric;
import com.amazon.tv.oobe.metricsclient.OobeCustomPivots;
import com.amazon.tv.oobe.metricsclient.util.LoggerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The implementation of IMetricsClient over Minerva API
 */
public class MinervaMetricsClient implements IMetricsClient {
    private static final String TAG = LoggerUtil.getSafeTag(MinervaMetricsClient.class);
    private final AmazonMinerva mMinervaClient;
    /**
     * Keyed by metric name; a metric whose name is absent from this map is never recorded.
     */
    private final Map<String, MinervaAttributes> mMinervaAttributes;
    private final List<MinervaPredefined> mPredefinedKeyList;
    private final OobeCustomPivots mOobeCustomPivots;

    public MinervaMetricsClient(@NonNull Context context, @NonNull Map<String, MinervaAttributes> minervaAttributes) {
        // By default all thirteen predefined pivots are sent, in enum declaration order.
        this(context, minervaAttributes, Arrays.asList(MinervaPredefined.values()));
    }

    private MinervaMetricsClient(@NonNull Context context, @NonNull Map<String, MinervaAttributes> minervaAttributes, @NonNull List<MinervaPredefined> predefinedKeyList) {
        // The region is fixed, and the client is built eagerly when this object is constructed.
        mMinervaClient = AmazonMinervaClientBuilder.standard(context).withRegion("us-east-1").build();
        mMinervaAttributes = minervaAttributes;
        mPredefinedKeyList = predefinedKeyList;
        mOobeCustomPivots = new OobeCustomPivots(context);
    }

    @Override
    public final void recordCounter(@NonNull Metric metric) {
        MinervaAttributes minervaAttributes = mMinervaAttributes.get(metric.mMetricName);
        if (isInvalidMinervaAttribute(minervaAttributes)) {
            Log.e(TAG, "Invalid minerva attributes found; Returning without recording metrics");
            return;
        }

        MetricEvent minervaEvent = createMinervaEvent(metric, minervaAttributes);
        if (minervaEvent == null) return;

        // A counter reports the value 1 on each call.
        minervaEvent.addLong(metric.mMetricName, 1);
        mMinervaClient.record(minervaEvent);
    }

    @Override
    public final void recordTimer(@NonNull Metric metric, long startTime) {
        // The elapsed time is taken before any lookup, so startTime must come from
        // System.currentTimeMillis. For example, a start of 1000 and a current time of 1250 record
        // 250.0.
        long totalTime = System.currentTimeMillis() - startTime;
        MinervaAttributes minervaAttributes = mMinervaAttributes.get(metric.mMetricName);
        if (isInvalidMinervaAttribute(minervaAttributes)) {
            Log.e(TAG, "Invalid minerva attributes found; Returning without recording metrics");
            return;
        }

        MetricEvent minervaEvent = createMinervaEvent(metric, minervaAttributes);
        if (minervaEvent == null) return;

        // The value is stored as a double even though the elapsed milliseconds are a long.
        minervaEvent.addDouble(metric.mMetricName, totalTime);
        mMinervaClient.record(minervaEvent);
    }

    // Returns true when the attributes are missing or incomplete
    private static boolean isInvalidMinervaAttribute(MinervaAttributes minervaAttributes) {
        // TextUtils.isEmpty treats both null and zero-length strings as empty, so missing either
        // id rejects the metric.
        return minervaAttributes == null || TextUtils.isEmpty(minervaAttributes.mGroupId) || TextUtils.isEmpty(minervaAttributes.mSchemaId);
    }

    private MetricEvent createMinervaEvent(@NonNull Metric metric, @NonNull MinervaAttributes minervaAttributes) {
        MetricEvent event;
        try {
            // The Minerva constructor can still reject ids that pass the emptiness check. That
            // case returns null, and both record methods treat null as "skip this metric".
            event = new MetricEvent(minervaAttributes.mGroupId, minervaAttributes.mSchemaId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid group/schema id found for metric name: " + metric.mMetricName);
            return null;
        }

        for (MinervaPredefined predefined: mPredefinedKeyList) {
            event.addPredefined(predefined.mPredefined);
        }

        // Writes the custom pivots into the caller's Metric and overwrites any existing pivot with
        // the same name, such as ApkVersion. The metric keeps these pivots afterwards, which also
        // changes its equals and hashCode.
        metric.mAdditionalPivots.putAll(mOobeCustomPivots.providePivots());

        for (Map.Entry<String, String> e: metric.mAdditionalPivots.entrySet()) {
            event.addString(e.getKey(), e.getValue());
        }

        return event;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            Log.i(TAG, "Shutting down Minerva");
            // Any error is logged and then rethrown, so the failure still reaches the finalizer.
            mMinervaClient.shutdown();
        } catch (Throwable e) {
            Log.e(TAG, "Error while shutting down Minerva: ", e);
            throw e;
        }
    }
}
