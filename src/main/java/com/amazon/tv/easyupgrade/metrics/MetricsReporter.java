/*
 * Reports counter and timer metrics through the Android metrics client from one process-wide
 * instance. Each log call only queues a task on one shared background thread, so callers never
 * wait on metric work and tasks run one at a time in submission order. Each task builds a fresh
 * event named after the app package and the caller's source, adds one cleaned counter or timer,
 * and hands it to deliverMetricToService, which tags it with the app's version code and records
 * it.
 */
package com.amazon.tv.easyupgrade.metrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lombok.NonNull;

/**
 * Wrapper class for reporting metrics to Metrics Client
 */
public final class MetricsReporter implements IMetricsReporter {
    private static final String TAG = Utils.getSafeTag(MetricsReporter.class.getSimpleName(), EUTag.COMMON);
    private static final Executor EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    private static volatile IMetricsReporter sInstance;
    /**
     * Cached version code, where 0 means not yet looked up, so an app whose version code really is
     * 0 repeats the lookup for every metric.
     */
    private static int sAppVersionCode;
    final Context appContext;

    private MetricsReporter(@NonNull final Context context) {
        // Only the application context is kept, so the instance does not hold on to whichever
        // Activity or Service first asked for it.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns an IMetricsReporter instance
     * @param context {@link Context}
     * @return Instance of {@link IMetricsReporter}
     */
    public static IMetricsReporter getInstance(@NonNull final Context context) {
        // Double-checked locking on the volatile field means only the first call builds the
        // reporter, and the context passed to any later call is ignored.
        if (sInstance == null) {
            synchronized (MetricsReporter.class) {
                if (sInstance == null) {
                    sInstance = new MetricsReporter(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Logs counter metric to Metrics Client
     *
     * @param source      Source of the metric
     * @param counterName Metric to be logged
     */
    @Override
    public final void logCounterMetric(@NonNull final String source, @NonNull final String counterName) {
        EXECUTOR_SERVICE.execute(() -> {
            final MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(appContext);
            final MetricEvent metric = metricsFactory.createMetricEvent(appContext.getPackageName(), source);
            // A counter adds 1.0 per call, and the name is cut to its first 64 characters and
            // stripped of characters outside the allowed set.
            metric.addCounter(MetricsUtil.cleanStringForMetricName(counterName), 1.0);
            deliverMetricToService(appContext, metricsFactory, metric);
        });
    }

    /**
     * Logs timer metric to Metrics Client
     *
     * @param source     Source of the metric
     * @param timerName  Name of the timer metric
     * @param timeTaken Time to be recorded
     */
    @Override
    public final void logTimerMetric(@NonNull final String source, @NonNull final String timerName, final long timeTaken) {
        EXECUTOR_SERVICE.execute(() -> {
            final MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(appContext);
            final MetricEvent metric = metricsFactory.createMetricEvent(appContext.getPackageName(), source);
            metric.addTimer(MetricsUtil.cleanStringForMetricName(timerName), timeTaken);
            deliverMetricToService(appContext, metricsFactory, metric);
        });
    }

    static void deliverMetricToService(@NonNull final Context context, @NonNull final MetricsFactory metricsFactory,
                                       @NonNull final MetricEvent metric) {
        try {
            // A RuntimeException from the version lookup is not caught here, so in that case the
            // event is never recorded.
            final int versionCode = getVersionCode(context);
            metric.addDataPoint(new DataPoint("AppVersionCode", String.valueOf(versionCode),
                    1, DataPointType.DV));
        } catch (final MetricsException e) {
            Log.e(TAG, "Failed to add metric DataPoint", e);
        }
        metricsFactory.record(metric);
    }

    private static int getVersionCode(@NonNull final Context context) {
        if (sAppVersionCode != 0) {
            return sAppVersionCode;
        }
        try {
            sAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return sAppVersionCode;
    }
}
