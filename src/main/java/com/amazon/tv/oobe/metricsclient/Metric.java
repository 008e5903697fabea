/*
 * Holds a metric name and a mutable map of extra string pivots. Two metrics are equal only when
 * both the name and the current pivots match, so adding pivots changes the result of equals and
 * hashCode.
 */
package com.amazon.tv.oobe.metricsclient;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.ToString;

/**
 * The container for single metric
 */
@ToString
public final class Metric {
    public final String mMetricName;
    public final Map<String, String> mAdditionalPivots;

    public Metric(@NonNull String metricName) {
        mMetricName = metricName;
        mAdditionalPivots = new HashMap<>();
    }

    /**
     * If the key is already present, its value is replaced, so the last value put for a key wins.
     */
    public final void addAdditionalPivots(String key, String value) {
        mAdditionalPivots.put(key, value);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Metric metric = (Metric) o;
        return mMetricName.equals(metric.mMetricName) && mAdditionalPivots.equals(metric.mAdditionalPivots);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(mMetricName, mAdditionalPivots);
    }
}
