/*
 * Runs the restore for one backup device. It fetches the settings list from the settings provider
 * under a 25 second timeout, turns it into restore tasks, and runs them on a single background
 * thread. Provider and restore callbacks may arrive on other threads, so each is posted to a
 * main-looper Handler. That way the view, the shared processedItemCount counter and the failure
 * flag are only touched on the main thread. A network failure opens a dialog whose retry calls
 * startRestore again; any other failure shows the page's error screen. Full success logs the
 * overall success metric and goes to the teardown page.
 */
package com.amazon.tv.easyupgrade.ui.restore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;
import com.amazon.tv.easyupgrade.data.model.Config;
import com.amazon.tv.easyupgrade.data.provider.DataProvider;
import com.amazon.tv.easyupgrade.data.provider.FetchFailureReason;
import com.amazon.tv.easyupgrade.data.provider.ProviderFactory;
import com.amazon.tv.easyupgrade.data.provider.ProviderIds;
import com.amazon.tv.easyupgrade.data.provider.ProviderState;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.restore.RestoreHandler;
import com.amazon.tv.easyupgrade.restore.RestoreTaskInfo;
import com.amazon.tv.easyupgrade.restore.RestoreTaskInfoBuilder;
import com.amazon.tv.easyupgrade.restore.RestoreTaskResult;
import com.amazon.tv.easyupgrade.restore.RestoreTaskRunner;
import com.amazon.tv.easyupgrade.ui.NavigationManager;
import com.amazon.tv.easyupgrade.ui.network.NetworkErrorDialog;
import com.amazon.tv.easyupgrade.ui.vpinterface.RestorePageVP;
import com.amazon.tv.easyupgradelib.RestoredSetting;
import com.amazon.tv.oobe.analytics.CevicheMetricsHelper;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

/**
 * Presenter for {@link RestorePage}.
 */
class RestorePagePresenter implements RestorePageVP.Presenter {
    static final String TAG = Utils.getSafeTag(RestorePagePresenter.class.getSimpleName(), EUTag.RESTORE);

    // Context of the activity who is using this presenter
    private final Context mActivityContext;

    private final NavigationManager mNavigationManager;

    final RestorePageVP.View mRestorePageView;

    private final BackupDeviceInfo mBackupDeviceInfo;

    private final DataProvider<List<RestoredSetting>> mSettingsProvider;

    /**
     * A single RestoreHandler is built once and reused by every restoreDevice call, including
     * those after a retry.
     */
    private RestoreHandler restoreHandler;

    /**
     * Handler to run tasks on the Main thread.
     * <p>
     * Used when data fetch from Data Provider and dialog interaction happens.
     */
    Handler mainHandler;

    /**
     * Number of processed items.
     */
    private int processedItemCount = 0;

    /**
     * Timeout for Settings Provider fetch.
     */
    private static final long SETTINGS_FETCH_TIMEOUT = TimeUnit.SECONDS.toMillis(25);

    /**
     * Runnable to show Fetch time outs.
     */
    final Runnable mSettingsFetchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reached only when no fetch callback removed this runnable within
            // SETTINGS_FETCH_TIMEOUT (25000 ms) of startRestore posting it.
            Log.i(TAG, "Settings fetch timeout occurred");
            mMetricsReporter.logCounterMetric(TAG, "settings_fetch_timeout_occurred");
            mMetricsClient.recordCounter(MetricInfo.SETTINGS_FETCH_TIMEOUT_OCCURRED_METRIC.getMetric());
            mRestorePageView.showErrorScreen();
        }
    };

    /**
     * RestorePage's DataProviderCallback.
     */
    private final DataProvider.DataProviderCallback<List<RestoredSetting>> mSettingProviderCallback =
            new DataProvider.DataProviderCallback<List<RestoredSetting>>() {
        @Override
        public void onFetchSuccess(@NonNull final List<RestoredSetting> settings) {
            if (settings == null) {
                throw new NullPointerException("settings");
            }

            // The callback may come from a provider thread, so the check and the restore are moved
            // to the main thread, where the timeout runnable is also handled.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Settings fetch succeeded");
                    // Cancels the pending timeout so it cannot show the error screen over a
                    // restore that is about to start.
                    mainHandler.removeCallbacks(mSettingsFetchTimeoutRunnable);
                    // we unexpectedly receive a list with size 0
                    if (settings.size() == 0) {
                        // An empty list means no restore tasks are built; it is treated as a
                        // failure and the restore screen metric is switched to the failed one.
                        Log.wtf(TAG, "Received empty settings to restore");
                        mMetricsReporter.logCounterMetric(TAG, "restore_settings_empty");
                        mMetricsClient.recordCounter(MetricInfo.RESTORE_SETTINGS_EMPTY_METRIC.getMetric());
                        mCevicheMetricsHelper.handleCevicheScreenDisappear(Collections.emptyMap());
                        mCevicheMetricsHelper.handleCevicheScreenAppear("easy_upgrade_restore_failed");
                        mRestorePageView.showErrorScreen();
                    } else {
                        restoreDevice(settings);
                    }
                }
            });
        }

        @Override
        public void onFetchFailed(@NonNull final FetchFailureReason reason) {
            if (reason == null) {
                throw new NullPointerException("fetchFailureReason");
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Settings Fetch failed due to " + reason.toString());
                    // The timeout is cleared on failure too, so a later timeout does not show the
                    // error screen while the network dialog is up.
                    mainHandler.removeCallbacks(mSettingsFetchTimeoutRunnable);
                    mCevicheMetricsHelper.handleCevicheScreenDisappear(Collections.emptyMap());
                    mCevicheMetricsHelper.handleCevicheScreenAppear("easy_upgrade_restore_failed");
                    // Only NETWORK_ERROR offers the user a way to fix the problem through the
                    // dialog; every other reason goes straight to the error screen.
                    if (reason == FetchFailureReason.NETWORK_ERROR) {
                        networkErrorDialog.showDialog(networkErrorAction);
                    } else {
                        mRestorePageView.showErrorScreen();
                    }
                }
            });
        }
    };

    final IMetricsReporter mMetricsReporter;

    final IMetricsClient mMetricsClient;

    /**
     * Dialog asking the users to either try again or go to the network page.
     */
    NetworkErrorDialog networkErrorDialog;

    final NetworkErrorDialog.UserAction networkErrorAction = new NetworkErrorDialog.UserAction() {
        @Override
        public void showNetworkPage() {
            Log.i(TAG, "Go to network page");
            mMetricsReporter.logCounterMetric(TAG, "network_dialog_select_network");
            mMetricsClient.recordCounter(MetricInfo.NETWORK_DIALOG_SELECT_NETWORK_METRIC.getMetric(TAG));
            // Leaves the restore flow for the network page; no restore is restarted from here.
            mNavigationManager.showExternalPage("network_page", false);
        }

        @Override
        public void onRetry() {
            Log.i(TAG, "try again");
            mMetricsReporter.logCounterMetric(TAG, "network_dialog_try_again");
            mMetricsClient.recordCounter(MetricInfo.NETWORK_DIALOG_TRY_AGAIN_METRIC.getMetric(TAG));
            // Retrying runs the whole startRestore path again, so the timeout is posted again and
            // a new fetch starts unless the provider already holds data.
            startRestore();
        }
    };
    CevicheMetricsHelper mCevicheMetricsHelper;

    /**
     * All six arguments are required, and each null one throws a NullPointerException naming it.
     * The providers come from the ProviderFactory singleton and the Ceviche helper comes from the
     * application instance.
     */
    RestorePagePresenter(@NonNull final Context activityContext,
                         @NonNull final NavigationManager navigationManager,
                         @NonNull final RestorePageVP.View restorePageView,
                         @NonNull final BackupDeviceInfo backupDeviceInfo,
                         @NonNull final IMetricsReporter metricsReporter,
                         @NonNull final IMetricsClient metricsClient) {
        if (activityContext == null) {
            throw new NullPointerException("activityContext");
        }

        if (navigationManager == null) {
            throw new NullPointerException("navigationManager");
        }

        if (restorePageView == null) {
            throw new NullPointerException("restorePageView");
        }

        if (backupDeviceInfo == null) {
            throw new NullPointerException("backupDeviceInfo");
        }

        if (metricsReporter == null) {
            throw new NullPointerException("metricsReporter");
        }

        if (metricsClient == null) {
            throw new NullPointerException("metricsClient");
        }

        mNavigationManager = navigationManager;
        mRestorePageView = restorePageView;
        mActivityContext = activityContext;
        this.mBackupDeviceInfo = backupDeviceInfo;
        mMetricsReporter = metricsReporter;
        mMetricsClient = metricsClient;

        // Bound to the main looper explicitly, so posts reach the UI thread whatever thread builds
        // the presenter.
        mainHandler = new Handler(Looper.getMainLooper());
        mSettingsProvider = ProviderFactory.getInstance().getProvider(
                ProviderIds.SETTINGS_PROVIDER);
        restoreHandler = new RestoreHandler(mActivityContext, mMetricsReporter, mMetricsClient);
        networkErrorDialog = new NetworkErrorDialog(mActivityContext);
        this.mCevicheMetricsHelper = EasyUpgradeApplication.getInstance().mCevicheMetricsHelper;
    }

    @Override
    public final void startRestore() {
        // If the provider already holds data, restoreDevice runs right away on the calling thread
        // and no timeout is posted.
        if (mSettingsProvider.getState() != ProviderState.DATA_AVAILABLE) {
            // Post the timeout only when the settings data isn't available yet.
            mainHandler.removeCallbacks(mSettingsFetchTimeoutRunnable);
            mainHandler.postDelayed(mSettingsFetchTimeoutRunnable, SETTINGS_FETCH_TIMEOUT);
            mSettingsProvider.fetchData(mBackupDeviceInfo, mSettingProviderCallback);
        } else {
            restoreDevice(mSettingsProvider.getData());
        }
    }

    /**
     * Must run on the main thread, because it updates the view and processedItemCount directly;
     * both callers, startRestore and the posted success runnable, run there.
     */
    final void restoreDevice(@NonNull final List<RestoredSetting> settings) {
        if (settings == null) {
            throw new NullPointerException("settings");
        }

        Log.i(TAG, "Start restoring the data");
        DataProvider<Config> configDataProvider = ProviderFactory.getInstance().getProvider(
                ProviderIds.CONFIGURATION_PROVIDER);
        // Tasks are built from the fetched settings, the backup device and the configuration
        // provider's current data.
        List<RestoreTaskInfo> restoreTaskInfoList =
                RestoreTaskInfoBuilder.buildRestoreTaskInfo(settings, mBackupDeviceInfo, configDataProvider.getData());

        // The extra step is counted right away by the next line, so the bar starts above zero.
        // With 4 tasks the max is 5 and progress starts at 1; four successes bring it to 5, a full
        // bar. A failed task never advances the bar.
        mRestorePageView.setProgressMaxValue(restoreTaskInfoList.size() + 1);
        mRestorePageView.updateProgress(++processedItemCount);

        RestoreHandler.RestoreCompleteCallback restoreCompleteCallback =
                new RestoreHandler.RestoreCompleteCallback() {
                    // Set per restoreDevice call and read in onRestoreComplete; it is only touched
                    // inside runnables posted to the main thread.
                    boolean hasAnyClientFailed = false;

                    @Override
                    public void onRestoreTaskComplete(@NonNull final String packageName,
                                                      @NonNull final RestoreTaskResult restoreResultState) {
                        if (packageName == null) {
                            throw new NullPointerException("packageName");
                        }

                        if (restoreResultState == null) {
                            throw new NullPointerException("restoreResultState");
                        }

                        // Posted to the main thread because the task callback may come from the
                        // background restore thread and the view must only be updated on the UI
                        // thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                switch (restoreResultState) {
                                    case RESTORE_SUCCESS:
                                        mRestorePageView.updateProgress(++processedItemCount);
                                        break;
                                    // The three failure results are handled alike: the item is not
                                    // counted, and the run ends on the error screen instead of
                                    // teardown.
                                    case RESTORE_FAILED:
                                    case REMOTE_EXCEPTION:
                                    case CLIENT_NOT_FOUND:
                                        hasAnyClientFailed = true;
                                        break;
                                    default:
                                        Log.e(TAG, "Invalid restore result, ignore.");
                                }
                            }
                        });
                    }

                    @Override
                    public void onRestoreComplete() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A single failed task is enough to send the user to the error
                                // screen with the partial success metric, even if others
                                // succeeded.
                                if (hasAnyClientFailed) {
                                    // set restore page disappear and restore partial success appears metric
                                    mCevicheMetricsHelper.handleCevicheScreenDisappear(Collections.emptyMap());
                                    mCevicheMetricsHelper.handleCevicheScreenAppear(
                                            "easy_upgrade_restore_partial_success");
                                    mRestorePageView.showErrorScreen();
                                } else {
                                    // set restore page disappear and restore success appears metric
                                    mCevicheMetricsHelper.handleCevicheScreenDisappear(Collections.emptyMap());
                                    mCevicheMetricsHelper.handleCevicheScreenAppear("easy_upgrade_restore_success");
                                    // restore fully succeeded, and we are going to the teardown page,
                                    // therefore it's safe to set overall success here
                                    mMetricsReporter.logCounterMetric(TAG, "easyupgrade_success");
                                    mMetricsClient.recordCounter(MetricInfo.EASYUPGRADE_SUCCESS_METRIC.getMetric());

                                    // restore process is a success
                                    mNavigationManager.showExternalPage("teardown_page", true);
                                }
                            }
                        });
                    }
                };
        Log.i(RestoreHandler.TAG, "Start restoration");
        // Run the restore tasks on a background thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(new RestoreTaskRunner(restoreHandler, restoreTaskInfoList, restoreCompleteCallback));
        service.shutdown();
    }

    @Override
    public final void onContinue() {
        // log the metric if restore has failed
        mMetricsReporter.logCounterMetric(TAG, "restore_continue_clicked");
        // Logged on every click; only the error screen exposes this button, so the count reflects
        // users continuing past a failed restore.
        mMetricsClient.recordCounter(MetricInfo.RESTORE_CONTINUE_CLICKED_METRIC.getMetric());

        // Same destination as a full success, so the flow goes on to teardown even after a failed
        // restore.
        mNavigationManager.showExternalPage("teardown_page", true);
    }
}
