/*
 * Supplies the app's own version code as a string pivot. It resolves the value on the first call
 * and returns the cached string afterwards. A system property switches it to a fixed test value,
 * and a failed package lookup yields a fixed default.
 */
package com.amazon.tv.oobe.metricsclient.custompivots;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.tv.oobe.metricsclient.util.LoggerUtil;
import com.amazon.tv.sysappsinternal.SystemPropertyUtil;

/**
 * Provides the OOBE apk version as a pivot; the version is cached after the first lookup.
 */
public class ApkVersionPivotProvider implements IPivotProvider {
    private static final String TAG = LoggerUtil.getSafeTag(ApkVersionPivotProvider.class);
    private final Context mContext;
    /**
     * Null means the version is not resolved yet. Once set, it is never recomputed, and that
     * includes the test and default values.
     */
    private String mOobeVersion = null;

    public ApkVersionPivotProvider(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public final String providePivotValue() {
        if (mOobeVersion != null) {
           return mOobeVersion;
        }

        // The property is read only before a value is cached, so changing it after the first call
        // has no effect.
        if (SystemPropertyUtil.getBooleanProperty("enableMetricHook", false)) {
            mOobeVersion = "TestHookPackageVersion";
            return mOobeVersion;
        }

        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;

        try {
            // Flags of 0 request only the basic package info, which is enough to read the version
            // code.
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            // getLongVersionCode exists only from API 28 (P); older releases fall back to the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mOobeVersion = String.valueOf(packageInfo.getLongVersionCode());
            } else {
                mOobeVersion = String.valueOf(packageInfo.versionCode);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failing fetching package info; Adding default package version");
            mOobeVersion = "DefaultPackageVersion";
        }

        return mOobeVersion;
    }
}
