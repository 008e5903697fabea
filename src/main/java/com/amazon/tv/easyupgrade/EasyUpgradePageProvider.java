/*
 * Builds one instance of each of four pages when it is constructed. All four share one metrics
 * reporter and one metrics client created from the application context, and are indexed by page
 * id. The activity looks pages up by id, so each id always maps to the same reused Page object.
 */
package com.amazon.tv.easyupgrade;

import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.easyupgrade.ui.deviceselection.DeviceSelectionPage;
import com.amazon.tv.easyupgrade.ui.entry.EUEntryPage;
import com.amazon.tv.easyupgrade.ui.loading.EULoadingPage;
import com.amazon.tv.easyupgrade.ui.restore.RestorePage;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.HashMap;

import lombok.NonNull;

/**
 * A page provider to provide {@link Page}
 */
final class EasyUpgradePageProvider {

    final HashMap<String, Page> mPageMap = new HashMap<>();

    EasyUpgradePageProvider() {
        // Needs EasyUpgradeApplication.onCreate to have run, because getInstance returns null
        // before then.
        IMetricsReporter metricsReporter = MetricsReporter.getInstance(
                EasyUpgradeApplication.getInstance().getApplicationContext());
        IMetricsClient metricsClient = MinervaMetricFactory.getMetricClient(
                EasyUpgradeApplication.getInstance().getApplicationContext());
        insertPage(new EULoadingPage(metricsReporter, metricsClient));
        insertPage(new EUEntryPage(metricsReporter, metricsClient));
        insertPage(new DeviceSelectionPage(metricsReporter, metricsClient));
        insertPage(new RestorePage(metricsReporter, metricsClient));
    }

    private void insertPage(@NonNull Page page) {
        // A later page with the same id replaces the earlier one in the map.
        mPageMap.put(page.getPageId(), page);
    }

}
