/*
 * Shows how far the data restore onto this device has got, for the backup device passed in the
 * fragment arguments, and shows an error view with a Continue button if the restore fails. Once
 * the view exists, onActivityCreated builds a RestorePagePresenter and starts the restore; the
 * presenter then drives the page through setProgressMaxValue, updateProgress and showErrorScreen.
 * The time from page setup until the error view replaces the restore view, or until the page
 * pauses, is sent as a timer metric while the restore view is still visible.
 */
package com.amazon.tv.easyupgrade.ui.restore;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.R;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.easyupgrade.ui.vpinterface.RestorePageVP;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import lombok.NonNull;

/**
 * Shows progress of data restoration onto the currently used device.
 */
@SuppressLint("ValidFragment")
public class RestorePage extends Page implements RestorePageVP.View {
    private static final String TAG = Utils.getSafeTag(RestorePage.class.getSimpleName(), EUTag.RESTORE);

    /**
     * ProgressBar widget.
     */
    private ProgressBar mRestoreProgressView;

    /**
     * Continue button.
     */
    private Button mContinueButton;

    /**
     * Presenter instance.
     */
    private RestorePageVP.Presenter mRestorePagePresenter;

    /**
     * Sets the page name and the metrics dependencies of {@link RestorePage}.
     */
    public RestorePage(@NonNull final IMetricsReporter metricsReporter,
                       @NonNull final IMetricsClient metricsClient) {
        // The null checks can only follow the super call, since Java requires it first; the same
        // two objects are also kept in this class's own final fields for the interval metric.
        super("restore_page", metricsReporter, metricsClient, TAG);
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
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_restore_page, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, so every later presenter call into
        // this page assumes this method has already run.
        mRestoreProgressView = findView(R.id.restore_progress);
        mContinueButton = findView(R.id.continue_button);
        mContinueButton.setOnClickListener(mContinueButtonListener);

        // emitRestoreInterval subtracts this from the current time, also for the error screen
        // below.
        mRestoreStartTimeMillis = System.currentTimeMillis();
        BackupDeviceInfo backupDeviceInfo = null;
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // The key must match the one used when the selected device was put into the arguments;
            // a missing bundle or key leaves the value null.
            backupDeviceInfo = bundle.getParcelable("bundle_key_selected_device");
        }
        if (backupDeviceInfo == null) {
            Log.wtf(TAG, "backupDeviceInfo can't be null");
            // A presenter is still built so the Continue button has something to call, but no
            // restore is started and the error screen is shown straight away.
            mRestorePagePresenter = new RestorePagePresenter(getActivity(), mNavigationManager, this,
                    new BackupDeviceInfo("testFriendlyName", "testDsn", "testDeviceStreetName", "testDeviceAccountId", "testIconFamily"),
                    mMetricsReporter, mMetricsClient);
            showErrorScreen();
        } else {
            final TextView restoreDescription = findView(R.id.restore_description);
            // The friendly name of the chosen backup device fills the placeholder in the
            // description string.
            restoreDescription.setText(getString(R.string.restore_description_text, backupDeviceInfo.friendlyName));
            mRestorePagePresenter = new RestorePagePresenter(getActivity(), mNavigationManager, this,
                    backupDeviceInfo, mMetricsReporter, mMetricsClient);
            // Called only after the presenter field and the progress bar are set, because
            // startRestore can call setProgressMaxValue and updateProgress synchronously when the
            // settings are already available.
            mRestorePagePresenter.startRestore();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing mid-restore records the elapsed time; once the error screen has hidden the
        // restore view, no further interval is emitted.
        emitRestoreInterval();
    }

    private long mRestoreStartTimeMillis;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    @Override
    public final boolean onBackPressed() {
        // Consume the back key so the users can't navigate away from this page.
        return true;
    }

    @Override
    public final void updateProgress(final int progress) {
        Log.i(TAG, "update the progress to " + progress);
        // Progress counts against the max set by setProgressMaxValue; values above it are clamped
        // by ProgressBar.
        mRestoreProgressView.setProgress(progress);
    }

    @Override
    public final void setProgressMaxValue(final int max) {
        Log.i(TAG, "Set the max value of progressbar to " + max);
        mRestoreProgressView.setMax(max);
    }

    /**
     * The visibility check means the interval is sent only while the restore view is still shown,
     * so the call from showErrorScreen happens before that view is hidden.
     */
    private void emitRestoreInterval() {
        RelativeLayout restoreView = findView(R.id.restore_view);

        // Emit the interval metric only while the restore view is still visible.
        if (restoreView.getVisibility() == View.VISIBLE) {
            final long intervalMillis = System.currentTimeMillis() - mRestoreStartTimeMillis;
            mMetricsReporter.logTimerMetric(TAG, "restore_interval_timer", intervalMillis);
            mMetricsClient.recordTimer(MetricInfo.RESTORE_INTERVAL_TIMER_METRIC.getMetric(), mRestoreStartTimeMillis);
        }
    }

    /**
     * Called by {@link RestorePagePresenter} when the app fails to restore
     * the data onto the device for some reason.
     */
    @Override
    public final void showErrorScreen() {
        Log.i(TAG, "Show restore error screen");
        // Must run before the restore view is set to GONE, or the visibility check inside would
        // skip the metric.
        emitRestoreInterval();
        RelativeLayout restoreView = findView(R.id.restore_view);
        RelativeLayout errorView = findView(R.id.error_view);
        restoreView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // Focus moves to Continue so the remote's select key reaches it without any navigation.
        mContinueButton.requestFocus();
    }

    /**
     * Continue button's click listener.
     */
    private final View.OnClickListener mContinueButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The presenter records the click and moves on to the teardown page whether or not the
            // restore failed.
            mRestorePagePresenter.onContinue();
        }
    };
}
