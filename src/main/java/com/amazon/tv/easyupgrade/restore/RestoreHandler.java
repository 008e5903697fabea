/*
 * Holds the context, metrics reporter and metrics client that restore code needs, and rejects a
 * null for any of them at construction. It also declares the callback contract used to report
 * restore progress: one outcome per package, plus a separate completion signal that carries no
 * data.
 */
package com.amazon.tv.easyupgrade.restore;

import android.content.Context;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import lombok.NonNull;

public class RestoreHandler {

    public static final String TAG = Utils.getSafeTag(RestoreHandler.class.getSimpleName(), EUTag.RESTORE);

    /**
     * The three final fields are assigned only after all the null checks pass, so a constructed
     * handler never holds a null dependency.
     */
    @NonNull final Context mContext;
    @NonNull final IMetricsReporter mMetricsReporter;
    @NonNull final IMetricsClient mMetricsClient;

    public RestoreHandler(@NonNull Context context,
                          @NonNull IMetricsReporter metricsReporter,
                          @NonNull IMetricsClient metricsClient) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        this.mContext = context;
        this.mMetricsReporter = metricsReporter;
        this.mMetricsClient = metricsClient;
    }

    /**
     * The two callbacks are separate on purpose: onRestoreTaskComplete carries a package name and
     * its RestoreTaskResult, while onRestoreComplete has no arguments.
     */
    public interface RestoreCompleteCallback {
        void onRestoreTaskComplete(@NonNull String packageName,
                                   @NonNull RestoreTaskResult status);

        void onRestoreComplete();
    }
}
