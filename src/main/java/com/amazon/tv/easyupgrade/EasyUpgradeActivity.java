/*
 * Runs the Easy Upgrade screens and hands control back to OOBE. onCreate reads the stored
 * completion flag and copies the caller's Ceviche screen extras into the shared metrics helper. It
 * then either leaves at once or builds the page provider and shows the loading page. Pages call
 * back through NavigationManager: showInternalPage swaps in fragments from the provider's map, and
 * showExternalPage saves the completion flag and leaves. Every exit goes through exitEU.
 */
package com.amazon.tv.easyupgrade;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.tv.easyupgrade.data.provider.ProviderFactory;
import com.amazon.tv.easyupgrade.metrics.MetricHook;
import com.amazon.tv.easyupgrade.ui.NavigationManager;
import com.amazon.tv.easyupgrade.ui.Page;
import com.amazon.tv.oobe.analytics.CevicheMetricsHelper;
import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

import java.util.Collections;

import lombok.NonNull;

/**
 * Entry point of the Easy Upgrade feature
 * <p>
 * The {@link EasyUpgradeActivity} is responsible for manage the flows of the Easy Upgrade. It
 * goes back to OOBE feature once finished.
 * <p>
 * On create, it checks if the Easy Upgrade need to be skipped based on the pre-condition like
 * if registered with Amazon account.
 */
public class EasyUpgradeActivity extends Activity implements NavigationManager {

    /**
     * Built with the "EU-R-" prefix and cut to 23 characters, so "EU-R-EasyUpgradeActivity" (24
     * characters) becomes "EU-R-EasyUpgradeActivit".
     */
    private static final String TAG = Utils.getSafeTag(
            EasyUpgradeActivity.class.getSimpleName(), EUTag.RESTORE);

    /**
     * Taken from the application singleton in onCreate; finishEUFlow and the network branch of
     * showExternalPage use it, so they depend on onCreate having run.
     */
    private CevicheMetricsHelper mCevicheMetricsHelper;
    /**
     * Only assigned when Easy Upgrade is not skipped; showInternalPage reads its map, so it must
     * not be called on the skip path.
     */
    private EasyUpgradePageProvider mEasyUpgradePageProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.fragment_easy_upgrade_main);
        Context context = getApplicationContext();
        // Read before the skip check so that a skip passes the stored value on to OOBE; a device
        // that finished Easy Upgrade earlier returns with completed set to true.
        boolean isEUPreviouslyCompleted = Utils.checkEUCompleted(context);
        // For ceviche logging
        mCevicheMetricsHelper = EasyUpgradeApplication.getInstance().mCevicheMetricsHelper;
        Intent intent = getIntent();
        String previousScreenName = intent.getStringExtra("ceviche_previous_screen_name");
        String previousScreenId = intent.getStringExtra("ceviche_previous_screen_id");
        // Both extras must be non-empty; both the previous and the current screen are then set to
        // the caller's screen name.
        if (!TextUtils.isEmpty(previousScreenName) && !TextUtils.isEmpty(previousScreenId)) {
            mCevicheMetricsHelper.mPreviousCevicheScreen = previousScreenName;
            mCevicheMetricsHelper.mCurrentCevicheScreen = previousScreenName;
            mCevicheMetricsHelper.mCevicheMetrics.setUiId(previousScreenName, previousScreenId);
        }
        // True when the completion flag is set, network_error_count is 3 or more, or no account is
        // registered; a skip moves OOBE forward.
        if (Utils.shouldSkipEasyUpgrade(context)) {
            Log.i(TAG, "Skip EasyUpgrade");
            finishEUFlow(true, isEUPreviouslyCompleted);
        } else {
            Log.i(TAG, "Initialize pages");
            mEasyUpgradePageProvider = new EasyUpgradePageProvider();
            // A null bundle leaves the page's existing arguments unchanged.
            showInternalPage("easy_upgrade_loading_page", null);
            // Off unless the system property is set.
            boolean isMetricHookEnabled = SystemPropertyUtil.getBooleanProperty(
                    "enableMetricHook", false);
            if (isMetricHookEnabled) {
                Log.i(TAG, "Emitting metrics as metric test hook is enabled");
                MetricHook.emitMetrics();
            }
        }
    }

    @Override
    public final void showInternalPage(@NonNull String pageId, Bundle bundle)
            throws IllegalArgumentException {
        Log.i(TAG, "Show page = " + pageId);
        // Pages are keyed by their own getPageId value, and the same instance is reused each time
        // its id is shown.
        Page page = mEasyUpgradePageProvider.mPageMap.get(pageId);
        // An unknown id throws even when the activity is already finishing.
        if (page == null) {
            throw new IllegalArgumentException("pageId must be valid");
        }
        // Once exitEU has started finishing the activity, later requests are dropped without a
        // fragment transaction.
        if (isFinishing()) {
            Log.i(TAG, "EasyUpgrade is not active, ignore showing = " + pageId);
            return;
        }
        // The outgoing screen's disappearance is reported before the new page replaces it.
        EasyUpgradeApplication.getInstance().mCevicheMetricsHelper
                .handleCevicheScreenDisappear(Collections.emptyMap());
        if (bundle != null) {
            page.setArguments(bundle);
        }
        // Gives the page this activity so it can ask for the next page or an exit.
        page.setNavigationManager(this);
        // Every page goes on the back stack, so Back pops to the previous page and plays the
        // backward animations.
        getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.animator.forward_slide_in, R.animator.forward_slide_out,
                        R.animator.backward_slide_in, R.animator.backward_slide_out)
                .replace(R.id.root, page)
                .commit();
    }

    @Override
    public final void showExternalPage(@NonNull String pageId,
                                       boolean isCurrentSessionCompleted)
            throws IllegalArgumentException {
        Log.i(TAG, "Show page = " + pageId);
        // Saved before the finishing check, so even an ignored request stores the flag; when it is
        // true, the next launch is skipped.
        Utils.setEUCompleted(getApplicationContext(), isCurrentSessionCompleted);
        if (isFinishing()) {
            Log.i(TAG, "EasyUpgrade is not active, ignore showing = " + pageId);
            return;
        }
        EasyUpgradeApplication.getInstance().mCevicheMetricsHelper
                .handleCevicheScreenDisappear(Collections.emptyMap());
        // teardown_page moves OOBE forward, easy_upgrade_previous_page moves it back, and
        // network_page raises the error counter and opens OOBE's network restore point. After a
        // third network failure the count is 3, so the next launch is skipped.
        switch (pageId) {
            case "teardown_page":
                finishEUFlow(true, isCurrentSessionCompleted);
                break;
            case "easy_upgrade_previous_page":
                finishEUFlow(false, isCurrentSessionCompleted);
                break;
            case "network_page":
                // Go to the network page if network connection failed during the EU flow
                Utils.updateNetworkErrorFlag(getApplicationContext());
                Intent networkPageIntent = Utils.createNetworkPageIntent();
                // For ceviche logging
                mCevicheMetricsHelper.loadCevicheSettingsToIntent(networkPageIntent);
                exitEU(networkPageIntent);
                break;
            default:
                throw new IllegalArgumentException("pageId must be valid");
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackpressed");
        FragmentManager fragmentManager = getFragmentManager();
        // Assumes that only Page fragments are placed in R.id.root.
        Page currentPage = (Page) fragmentManager.findFragmentById(R.id.root);
        if (currentPage == null) {
            Log.wtf(TAG, "backpressed when no fragment attached");
            super.onBackPressed();
        } else if (!currentPage.onBackPressed()) {
            // The page did not handle Back, so the default handling pops the top back-stack entry.
            super.onBackPressed();
            // Once activity gets closed, finish the restore oobe to go back main OOBE feature.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                Log.i(TAG, "No active fragment attached to the activity, "
                        + "going back to OOBE");
                finishEUFlow(false, false);
            }
        }
    }

    /**
     * Finish the flow and go back to OOBE
     *
     * @param moveForward Indicates if should move forward to next OOBE page after Easy Upgrade
     * @param isEUCompleted Indicates if EU is completed
     */
    private void finishEUFlow(boolean moveForward, boolean isEUCompleted) {
        // The intent targets OOBE's easyupgrade restore point and carries the direction and
        // completion extras.
        Intent intent = Utils.createOobeIntent(moveForward, isEUCompleted);
        // For ceviche logging
        mCevicheMetricsHelper.loadCevicheSettingsToIntent(intent);
        exitEU(intent);
    }

    /**
     * Exit Easy Upgrade
     * @param intent intent to go to corresponding feature
     */
    private void exitEU(@NonNull Intent intent) {
        if (intent == null) {
            throw new NullPointerException("intent");
        }
        // Provider state is cleaned up before the next feature starts.
        ProviderFactory.getInstance().cleanUp();
        startActivity(intent);
        // Ends the activity and removes its task, so Easy Upgrade does not stay behind the started
        // feature.
        finishAndRemoveTask();
    }

}
