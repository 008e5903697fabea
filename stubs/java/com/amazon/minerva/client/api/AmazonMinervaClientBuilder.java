/*
 * Stand-in for the Minerva metrics client, which is not published. The client it builds records
 * every event it is given to the device log, with all its fields, under tag "Minerva", instead of
 * uploading it.
 */
package com.amazon.minerva.client.api;

import android.content.Context;
import android.util.Log;

public final class AmazonMinervaClientBuilder {

    static final String TAG = "Minerva";

    private String mRegion;

    private AmazonMinervaClientBuilder() {
    }

    public static AmazonMinervaClientBuilder standard(Context context) {
        return new AmazonMinervaClientBuilder();
    }

    public AmazonMinervaClientBuilder withRegion(String region) {
        mRegion = region;
        return this;
    }

    public AmazonMinerva build() {
        final String region = mRegion;
        return new AmazonMinerva() {
            @Override
            public void record(MetricEvent metricEvent) {
                Log.i(TAG, "[" + region + "] " + metricEvent);
            }

            @Override
            public void shutdown() {
                Log.i(TAG, "[" + region + "] shutdown");
            }
        };
    }
}
