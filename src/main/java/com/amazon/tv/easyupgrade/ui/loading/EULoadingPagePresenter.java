/*
 * Drives the easy-upgrade loading screen: it decides whether the configuration and
 * backup-device-list providers hold usable data, then opens the entry page, the teardown page or a
 * network error dialog. checkEUAvailability either skips straight to the entry page or shows the
 * loading screen, arms a 25-second timeout and asks both providers for data. Provider results are
 * posted to the main looper, so mPendingCallbacks, the two failure reasons and the timer are only
 * touched on the main thread. Every path that navigates away removes the timeout first, except the
 * network-page choice from the dialog.
 */
package com.amazon.tv.easyupgrade.ui.loading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.data.provider.DataProvider;
import com.amazon.tv.easyupgrade.data.provider.DataProvider.DataProviderCallback;
import com.amazon.tv.easyupgrade.data.provider.FetchFailureReason;
import com.amazon.tv.easyupgrade.data.provider.ProviderFactory;
import com.amazon.tv.easyupgrade.data.provider.ProviderIds;
import com.amazon.tv.easyupgrade.data.provider.ProviderState;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.ui.NavigationManager;
import com.amazon.tv.easyupgrade.ui.network.NetworkErrorDialog;
import com.amazon.tv.easyupgrade.ui.network.NetworkErrorDialog.UserAction;
import com.amazon.tv.easyupgrade.ui.vpinterface.EULoadingPageVP;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.Metric;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * Counts outstanding provider results so that a network error dialog appears only after both
 * fetches have reported.
 */
class EULoadingPagePresenter implements EULoadingPageVP.Presenter {
    static final String TAG = Utils.getSafeTag(EULoadingPagePresenter.class.getSimpleName(), EUTag.RESTORE);

    /**
     * 25 seconds, converted to 25000 ms for Handler.postDelayed.
     */
    private static final long DEFAULT_LOADING_TIMEOUT = TimeUnit.SECONDS.toMillis(25L);

    private final Context mActivityContext;

    private final DataProvider<Config> mConfigProvider;

    private final DataProvider<List<BackupDeviceInfo>> mBackupDeviceInfoProvider;

    Handler mainHandler;

    final NavigationManager mNavigationManager;

    private final EULoadingPageVP.View mEULoadingPageView;

    private NetworkErrorDialog networkErrorDialog;

    /**
     * Stays UNKNOWN_ERROR unless the last config callback was a failure;
     * showNetworkDialogIfRequired reads it to decide whether a network error is involved.
     */
    FetchFailureReason mConfigFetchFailureReason = FetchFailureReason.UNKNOWN_ERROR;

    FetchFailureReason mBackupDeviceInfoFetchFailureReason = FetchFailureReason.UNKNOWN_ERROR;

    /**
     * Set to 2 when a fetch round starts, and lowered once per provider result. At 0 every result
     * of the round is in.
     */
    int mPendingCallbacks = 0;

    final IMetricsReporter mMetricsReporter;

    final IMetricsClient mMetricsClient;

    /**
     * Runs if neither a result nor a dialog cancelled it within the timeout, and sends the user to
     * the teardown page.
     */
    final Runnable mLoadingPageTimeoutRunnable = new Runnable() {

        @Override
        public final void run() {
            Log.i(TAG, "Loading page timeout occurred");

            mMetricsReporter.logCounterMetric(TAG, "loading_page_timeout_occurred");
            mMetricsClient.recordCounter(MetricInfo.LOADING_PAGE_TIMEOUT_OCCURRED_METRIC.getMetric());

            mNavigationManager.showExternalPage("teardown_page", false);
        }
    };

    EULoadingPagePresenter(@NonNull final Context activityContext,
            @NonNull final NavigationManager navigationManager, @NonNull EULoadingPageVP.View euLoadingPageView,
            @NonNull final IMetricsReporter metricsReporter, @NonNull final IMetricsClient metricsClient) {
        this.mNavigationManager = navigationManager;
        this.mEULoadingPageView = euLoadingPageView;
        this.mActivityContext = activityContext;

        this.mMetricsReporter = metricsReporter;
        this.mMetricsClient = metricsClient;

        // Handler bound to the main looper, so provider callbacks from any thread are handled in
        // order on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.mConfigProvider = ProviderFactory.getInstance().getProvider(ProviderIds.CONFIGURATION_PROVIDER);

        this.mBackupDeviceInfoProvider = ProviderFactory.getInstance()
                .getProvider(ProviderIds.BACKUP_DEVICEINFO_PROVIDER);

        // Built once and reused for every network failure, including failures after a retry.
        this.networkErrorDialog = new NetworkErrorDialog(mActivityContext);

    }

    private final DataProviderCallback<Config> mConfigProviderCallback = new DataProviderCallback<Config>() {
        @Override
        public final void onFetchSuccess(@NonNull final Config data) {
            // Posted so that the shared counters and navigation are only changed on the main
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.i(TAG, "Config fetch succeeded");
                    // A success clears any earlier failure reason, so a stale NETWORK_ERROR from a
                    // previous round cannot trigger the dialog.
                    mConfigFetchFailureReason = FetchFailureReason.UNKNOWN_ERROR;

                    // A response without setting or client configs is treated as a failure.
                    if (data.settingConfigs.size() == 0 || data.clientConfigs.size() == 0) {
                        Log.i(TAG, "No active config available");
                        // The reason was just reset to UNKNOWN_ERROR, so an empty config always
                        // ends on the teardown page, not the network dialog.
                        onFetchFailure(mConfigFetchFailureReason);
                    } else {
                        onDataAvailable();
                    }
                }
            });
        }

        @Override
        public final void onFetchFailed(@NonNull final FetchFailureReason fetchFailureReason) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.i(TAG, "Config Fetch failed due to " + fetchFailureReason.toString());
                    // Stored so that the network check can still see this failure after the other
                    // provider reports.
                    mConfigFetchFailureReason = fetchFailureReason;

                    mMetricsReporter.logCounterMetric(TAG, "config_fetch_failed_" + fetchFailureReason);

                    Metric metric = MetricInfo.CONFIG_FETCH_FAILED_METRIC.getMetric();
                    metric.addAdditionalPivots("Reason", fetchFailureReason.toString());
                    mMetricsClient.recordCounter(metric);

                    // Same handling as onFetchFailure, written inline here. The counter drops
                    // first, so the check below sees this result as done.
                    mPendingCallbacks--;
                    // A network error only opens the dialog once the other provider has also
                    // reported; until then the timer keeps running.
                    if (fetchFailureReason == FetchFailureReason.NETWORK_ERROR) {
                        showNetworkDialogIfRequired();
                    } else {
                        mainHandler.removeCallbacks(mLoadingPageTimeoutRunnable);

                        mMetricsReporter.logCounterMetric(TAG, "eu_stopped_on_loading_failure");
                        mMetricsClient.recordCounter(MetricInfo.EU_STOPPED_ON_LOADING_FAILURE_METRIC.getMetric());

                        // On Any failure except network, Move to teardown page.
                        mNavigationManager.showExternalPage("teardown_page", false);
                    }
                }
            });
        }
    };

    /**
     * Mirrors the config callback, but an empty device list also logs a backup_device_empty
     * metric.
     */
    private final DataProviderCallback<List<BackupDeviceInfo>> mBackupDeviceInfoCallback = new DataProviderCallback<List<BackupDeviceInfo>>() {

        @Override
        public final void onFetchSuccess(@NonNull final List<BackupDeviceInfo> data) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.i(TAG, "BackupDeviceInfo fetch succeeded");
                    mBackupDeviceInfoFetchFailureReason = FetchFailureReason.UNKNOWN_ERROR;
                    if (data.size() == 0) {
                        Log.i(TAG, "No backup device available");

                        mMetricsReporter.logCounterMetric(TAG, "backup_device_empty");
                        mMetricsClient.recordCounter(MetricInfo.BACKUP_DEVICE_EMPTY_METRIC.getMetric());

                        // Reason is UNKNOWN_ERROR here, so a backup list with no devices leads to
                        // teardown.
                        onFetchFailure(mBackupDeviceInfoFetchFailureReason);
                    } else {
                        onDataAvailable();
                    }
                }
            });
        }

        @Override
        public final void onFetchFailed(@NonNull final FetchFailureReason fetchFailureReason) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Log.i(TAG, "BackupDeviceInfo fetch failed due to " + fetchFailureReason.toString());
                    // Unlike the config failure path, no per-reason metric is recorded here.
                    mBackupDeviceInfoFetchFailureReason = fetchFailureReason;

                    mPendingCallbacks--;
                    if (fetchFailureReason == FetchFailureReason.NETWORK_ERROR) {
                        showNetworkDialogIfRequired();
                    } else {
                        mainHandler.removeCallbacks(mLoadingPageTimeoutRunnable);

                        mMetricsReporter.logCounterMetric(TAG, "eu_stopped_on_loading_failure");
                        mMetricsClient.recordCounter(MetricInfo.EU_STOPPED_ON_LOADING_FAILURE_METRIC.getMetric());

                        // On Any failure except network, Move to teardown page.
                        mNavigationManager.showExternalPage("teardown_page", false);
                    }
                }
            });
        }
    };

    /**
     * Entry point called by the view. When both providers already report DATA_AVAILABLE, no
     * loading screen, timer or fetch is started.
     */
    @Override
    public final void checkEUAvailability() {
        // Unless both providers already have data, show the loading screen and fetch it
        if (!(mConfigProvider.getState() == ProviderState.DATA_AVAILABLE
                && mBackupDeviceInfoProvider.getState() == ProviderState.DATA_AVAILABLE)) {
            mEULoadingPageView.showLoadingScreen();
            checkEUAvailabilityInternal();
        } else {
            Log.i(TAG, "Skip loading page");
            mNavigationManager.showInternalPage("easy_upgrade_entry_page", null);
        }
    }

    /**
     * Starts one fetch round. It is also the retry path from the network dialog, which is why the
     * timer is re-armed each time.
     */
    private void checkEUAvailabilityInternal() {
        Log.i(TAG, "Start loading page timer");
        mainHandler.postDelayed(mLoadingPageTimeoutRunnable, DEFAULT_LOADING_TIMEOUT);
        // Must be set before the fetches: a provider that already has data calls onDataAvailable
        // synchronously inside fetchData.
        mPendingCallbacks = 2;
        fetchData(mConfigProvider, mConfigProviderCallback);
        fetchData(mBackupDeviceInfoProvider, mBackupDeviceInfoCallback);
    }

    /**
     * A provider that already holds data counts as an immediate success and is not fetched again.
     */
    private <T> void fetchData(@NonNull DataProvider<T> dataProvider, @NonNull DataProviderCallback<T> dataProviderCallback) {

        if (dataProvider.getState() == ProviderState.DATA_AVAILABLE) {
            onDataAvailable();
        } else {
            dataProvider.fetchData(dataProviderCallback);
        }

    }

    /**
     * Called for each non-empty success. Example: config is already available, so the counter goes
     * 2 to 1 and backup is still missing, so the dialog check ignores it. Later the backup fetch
     * fails with NETWORK_ERROR, the counter reaches 0 and the dialog opens.
     */
    final void onDataAvailable() {
        mPendingCallbacks--;
        Log.d(TAG, "Config fetch state  " + mConfigProvider.getState());
        Log.d(TAG, "BackupDeviceInfo fetch state " + mBackupDeviceInfoProvider.getState());

        // Navigation happens only when both providers are ready, whichever result arrived last.
        if (mConfigProvider.getState() == ProviderState.DATA_AVAILABLE
                && mBackupDeviceInfoProvider.getState() == ProviderState.DATA_AVAILABLE) {
            mainHandler.removeCallbacks(mLoadingPageTimeoutRunnable);
            mNavigationManager.showInternalPage("easy_upgrade_entry_page", null);
        } else {
            // One provider is still missing. This only opens the dialog when this was the last
            // pending result and some fetch failed on the network.
            showNetworkDialogIfRequired();
        }
    }

    // Network errors wait for the network dialog; any other failure ends on the teardown page.
    final void onFetchFailure(@NonNull final FetchFailureReason fetchFailureReason) {
        // Decremented here as well, so each provider result lowers the counter exactly once.
        mPendingCallbacks--;
        if (fetchFailureReason == FetchFailureReason.NETWORK_ERROR) {
            showNetworkDialogIfRequired();
        } else {
            mainHandler.removeCallbacks(mLoadingPageTimeoutRunnable);

            mMetricsReporter.logCounterMetric(TAG, "eu_stopped_on_loading_failure");
            mMetricsClient.recordCounter(MetricInfo.EU_STOPPED_ON_LOADING_FAILURE_METRIC.getMetric());

            mNavigationManager.showExternalPage("teardown_page", false);
        }
    }

    /**
     * Opens the dialog only when the round is complete and at least one fetch failed with
     * NETWORK_ERROR. Otherwise it does nothing, and the timer or a teardown decides.
     */
    final void showNetworkDialogIfRequired() {
        // Some results are still pending; another callback will call this again.
        if (mPendingCallbacks != 0) {
            Log.i(TAG, "callback count is " + mPendingCallbacks + ", so ignore.");
        } else {
            if (mConfigFetchFailureReason == FetchFailureReason.NETWORK_ERROR
                    || mBackupDeviceInfoFetchFailureReason == FetchFailureReason.NETWORK_ERROR) {
                Log.i(TAG, "Show network error and cancel the timer.");
                // The timer is removed so the teardown page does not replace the dialog while the
                // user decides.
                mainHandler.removeCallbacks(mLoadingPageTimeoutRunnable);
                networkErrorDialog.showDialog(networkErrorAction);
            }
        }
    }

    /**
     * Handles the two choices offered by the network error dialog.
     */
    private final UserAction networkErrorAction = new UserAction() {
        @Override
        public void onRetry() {
            Log.i(TAG, "Try again");

            mMetricsReporter.logCounterMetric(TAG, "network_dialog_try_again");
            mMetricsClient
                    .recordCounter(MetricInfo.NETWORK_DIALOG_TRY_AGAIN_METRIC.getMetric(TAG));

            // Starts a fresh round without showing the loading screen again. The pending count is
            // reset to 2 and the timer is re-armed.
            checkEUAvailabilityInternal();
        }

        @Override
        public void showNetworkPage() {
            Log.i(TAG, "Go to network page");

            mMetricsReporter.logCounterMetric(TAG, "network_dialog_select_network");
            mMetricsClient.recordCounter(
                    MetricInfo.NETWORK_DIALOG_SELECT_NETWORK_METRIC.getMetric(TAG));

            // Leaves for the network page. The loading timer was already cancelled when the dialog
            // opened.
            mNavigationManager.showExternalPage("network_page", false);
        }
    };
}
