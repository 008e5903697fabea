/*
 * Keeps a static reference to the running application and, once per process, loads Ceviche into
 * the CevicheMetrics singleton and stores the shared CevicheMetricsHelper in a public field.
 * Activity and page code reach that field through getInstance. getInstance returns null until
 * onCreate has run.
 */
package com.amazon.tv.easyupgrade;

import android.app.Application;
import android.util.Log;

import com.amazon.tv.oobe.analytics.CevicheMetrics;
import com.amazon.tv.oobe.analytics.CevicheMetricsHelper;

import lombok.NonNull;

/**
 * {@link EasyUpgradeApplication} keeps the singleton instance of {@link EasyUpgradeApplication} for
 * Easy Upgrade.
 */
public class EasyUpgradeApplication extends Application {

    private static final String TAG = Utils.getSafeTag(
            EasyUpgradeApplication.class.getSimpleName(),
            EUTag.COMMON);

    private static EasyUpgradeApplication sInstance;

    public CevicheMetricsHelper mCevicheMetricsHelper;

    @Override
    public void onCreate() {
        Log.i(TAG, "EasyUpgradeApplication is created.");
        super.onCreate();
        sInstance = this;
        CevicheMetrics.getInstance().mCeviche = CevicheMetrics.loadCeviche(getApplicationContext());
        mCevicheMetricsHelper = CevicheMetricsHelper.getInstance();
    }

    @NonNull
    public static EasyUpgradeApplication getInstance() {
        return sInstance;
    }

}
