/*
 * Builds a fresh map from pivot name to value on each call by asking every registered provider for
 * its current value. Providers are registered once in the constructor, keyed by pivot name.
 */
package com.amazon.tv.oobe.metricsclient;

import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.tv.oobe.metricsclient.custompivots.ApkVersionPivotProvider;
import com.amazon.tv.oobe.metricsclient.custompivots.IPivotProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom pivots provided by OOBE
 */
public final class OobeCustomPivots {
    private final Map<String, IPivotProvider> customPivotProviders = new HashMap<>();

    public OobeCustomPivots(final Context context) {
        customPivotProviders.put("ApkVersion", new ApkVersionPivotProvider(context));
        // add more custom pivots here
    }

    @NonNull
    public final Map<String, String> providePivots() {
        final Map<String, String> pivots = new HashMap<>();

        // Keys come from the provider map, so each pivot name appears once. The iteration order of
        // the HashMap is unspecified.
        for (final Map.Entry<String, IPivotProvider> e : this.customPivotProviders.entrySet()) {
            pivots.put(e.getKey(), e.getValue().providePivotValue());
        }
        return pivots;
    }
}
