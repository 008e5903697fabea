/*
 * Holds the navigation manager and the two metric sinks that the entry page needs, and rejects
 * null for each one. It has no behaviour of its own: EUEntryPage's button listeners read its
 * package-visible fields directly to log metrics and navigate.
 */
package com.amazon.tv.easyupgrade.ui.entry;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.ui.NavigationManager;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import lombok.NonNull;

class EUEntryPagePresenter {
    /**
     * Tag to display on logs.
     */
    static final String TAG = Utils.getSafeTag(EUEntryPagePresenter.class.getSimpleName(), EUTag.RESTORE);

    /**
     * These fields are package-private and final so that listeners in the same package can use
     * them directly; each is set once, in the constructor.
     */
    final NavigationManager mNavigationManager;
    final IMetricsReporter mMetricsReporter;
    final IMetricsClient mMetricsClient;

    /**
     * Creating EUEntryPage presenter.
     *
     * @param navigationManager Navigation manager.
     * @param metricsReporter   Metrics reporter.
     * @param metricsClient     Metrics client.
     */
    EUEntryPagePresenter(@NonNull final NavigationManager navigationManager,
                         @NonNull final IMetricsReporter metricsReporter, @NonNull final IMetricsClient metricsClient) {
        if (navigationManager == null) {
            throw new NullPointerException("navigationManager");
        }
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        mNavigationManager = navigationManager;
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

}
