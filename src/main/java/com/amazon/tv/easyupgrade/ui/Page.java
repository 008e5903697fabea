/*
 * Base fragment for each screen of the flow, which adds logging and metrics around the Android
 * lifecycle. The constructor fixes the page id, the log tag and two metric sinks.
 * onActivityCreated reports the screen appearing, onResume counts a display and stamps the start
 * time, and onPause reads that stamp to report how long the page was shown. Subclasses must call
 * through to these overrides, as @CallSuper marks, and the NavigationManager must be injected
 * through its setter before a subclass uses it. Back handling defaults to unhandled, so each
 * subclass opts in.
 */
package com.amazon.tv.easyupgrade.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.util.Log;
import android.view.View;

import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * With the m prefix, Lombok generates getPageId() and setNavigationManager() from the annotated
 * fields.
 */
@Accessors(prefix = "m")
public abstract class Page extends Fragment {

    private final String tag;
    @Getter public final String mPageId;
    private final IMetricsClient mMetricsClient;
    private final IMetricsReporter mMetricsReporter;
    /**
     * Written in onResume and read in onPause; it stays zero until the first resume.
     */
    private long mStartTimeMillis;
    @Setter public NavigationManager mNavigationManager;

    public Page(@NonNull String pageId, @NonNull IMetricsReporter metricsReporter,
                @NonNull IMetricsClient metricsClient, @NonNull String className) {
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        if (className == null) {
            throw new NullPointerException("tag");
        }
        mPageId = pageId;
        mMetricsReporter = metricsReporter;
        tag = className;
        mMetricsClient = metricsClient;
    }

    @CallSuper
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(tag, ": onActivityCreated");
        EasyUpgradeApplication.getInstance().mCevicheMetricsHelper
                .handleCevicheScreenAppear(mPageId);
        super.onActivityCreated(savedInstanceState);
    }

    @CallSuper
    @Override
    public void onResume() {
        Log.i(tag, ": onResume");
        super.onResume();
        mMetricsReporter.logCounterMetric(tag, "page_displayed");
        mMetricsClient.recordCounter(MetricInfo.PAGE_DISPLAYED_METRIC.getMetric());
        mStartTimeMillis = System.currentTimeMillis();
    }

    @CallSuper
    @Override
    public void onPause() {
        Log.i(tag, ": onPause");
        super.onPause();
        // Elapsed visible time: resumed at 1000 and paused at 4500 gives 3500 ms.
        long timeTaken = System.currentTimeMillis() - mStartTimeMillis;
        mMetricsReporter.logTimerMetric(tag, "page_timer", timeTaken);
        mMetricsClient.recordTimer(MetricInfo.PAGE_TIMER_METRIC.getMetric(), mStartTimeMillis);
    }

    /**
     * Only usable between onCreateView and view destruction, because getView() is null outside
     * that span and the call would then throw.
     */
    protected final <T extends View> T findView(int id) {
        return getView().findViewById(id);
    }

    /**
     * Handles back key press
     *
     * @return true to indicate that the back key press was handled here, false otherwise
     */
    public boolean onBackPressed() {
        // The individual pages expect to handle their own back key pressed when needed.
        // Return false to indicate that the event was not handled.
        return false;
    }

}
