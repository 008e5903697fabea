/*
 * Implementations supply a single custom pivot value as a non-null string.
 */
package com.amazon.tv.oobe.metricsclient.custompivots;

import androidx.annotation.NonNull;

/**
 * Provides the value of one custom pivot sent with every metric.
 */
public interface IPivotProvider {

    @NonNull
    String providePivotValue();
}
