/*
 * Entry screen of the Easy Upgrade flow. Once the activity exists, it builds an
 * EUEntryPagePresenter from the page's navigation manager and metric sinks, then wires up two
 * buttons. Skip records the skipped metrics and leaves for the external teardown page. Continue
 * records the started metrics and moves on to the internal device selection page. Back always
 * leaves for the external previous page.
 */
package com.amazon.tv.easyupgrade.ui.entry;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.R;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import lombok.NonNull;

/**
 * The lint check is suppressed because this fragment's only constructor takes arguments, which
 * that check flags.
 */
@SuppressLint("ValidFragment")
public class EUEntryPage extends Page {
    private static final String TAG = Utils.getSafeTag(EUEntryPage.class.getSimpleName(), EUTag.RESTORE);

    /**
     * Presenter instance
     */
    private EUEntryPagePresenter mEntryPagePresenter;

    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    /**
     * Both arguments are passed to the superclass first, so the null checks below run only after
     * that constructor returns. A null argument then fails with a NullPointerException naming the
     * parameter.
     */
    public EUEntryPage(@NonNull final IMetricsReporter metricsReporter, @NonNull final IMetricsClient metricsClient) {
        super("easy_upgrade_entry_page", metricsReporter, metricsClient, TAG);
        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }
        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_entry_page, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both button listeners reach the navigation manager and metric sinks only through this
        // presenter, so it must exist before either button can be clicked.
        mEntryPagePresenter =
                new EUEntryPagePresenter(mNavigationManager, mMetricsReporter, mMetricsClient);

        final TextView disclaimerTextView = findView(R.id.entry_page_disclaimer_text);
        // The disclaimer is made visible only on Android versions below N (API 24); on newer
        // versions its visibility is whatever the layout sets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            disclaimerTextView.setVisibility(View.VISIBLE);
        }
        final Button skipButton = findView(R.id.entry_page_skip_button);
        skipButton.setOnClickListener(mSkipButtonOnClickListener);
        final Button continueButton = findView(R.id.entry_page_continue_button);
        continueButton.setOnClickListener(mContinueButtonOnClickListener);
        // Focus starts on Continue, so pressing select without moving focus takes the upgrade path
        // rather than skipping.
        continueButton.requestFocus();
    }

    /**
     * Back never returns to an earlier internal page. It hands off to the external previous page
     * and reports true to the caller every time.
     */
    @Override
    public final boolean onBackPressed() {
        mNavigationManager.showExternalPage("easy_upgrade_previous_page", false);
        return true;
    }

    /**
     * The skip button on-click listener
     */
    private View.OnClickListener mSkipButtonOnClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            Log.i(TAG, "Skipping EasyUpgrade");
            // The click event, the log line and both counters are all recorded before navigating
            // away to the teardown page.
            EasyUpgradeApplication.getInstance().mCevicheMetricsHelper.emitActionClickEvent(
                    "skip_easyupgrade");
            Log.i(EUEntryPagePresenter.TAG, "EU skipped");
            mEntryPagePresenter.mMetricsReporter.logCounterMetric(EUEntryPagePresenter.TAG, "eu_skipped");
            mEntryPagePresenter.mMetricsClient.recordCounter(MetricInfo.EASY_UPGRADE_SKIPPED_METRIC.getMetric());
            mEntryPagePresenter.mNavigationManager.showExternalPage("teardown_page", false);
        }
    };

    /**
     * The continue button on-click listener
     */
    private View.OnClickListener mContinueButtonOnClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            EasyUpgradeApplication.getInstance().mCevicheMetricsHelper.emitActionClickEvent(
                    "restore_easyupgrade");
            Log.i(EUEntryPagePresenter.TAG, "EU started");
            mEntryPagePresenter.mMetricsReporter.logCounterMetric(EUEntryPagePresenter.TAG, "eu_started");
            mEntryPagePresenter.mMetricsClient.recordCounter(MetricInfo.EASY_UPGRADE_STARTED_METRIC.getMetric());
            // Unlike skip and back, which hand off to external pages, continuing stays inside this
            // flow and passes no argument to the device selection page.
            mEntryPagePresenter.mNavigationManager.showInternalPage("device_selection_page", null);
        }
    };
}
