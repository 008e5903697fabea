/*
 * Fetches the access token for the signed-in account so outgoing requests can be authorised.
 * fetchAccessToken looks up the account and asks token management for this package's access token.
 * It then blocks until the token arrives or ten seconds pass. Any of the caught failures is
 * logged, counted once in each of the two metrics clients, and turned into a null return that
 * callers must handle.
 */
package com.amazon.tv.easyupgrade.network;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.EasyUpgradeApplication;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

/**
 * Manager layer to deal with authorisation
 */
public class AccountManager {
    private static final String TAG = Utils.getSafeTag(AccountManager.class.getSimpleName(), EUTag.COMMON);
    private final Context mContext;
    private final MAPAccountManager mMapAccountManager;
    private final TokenManagement mTokenManagement;
    private final IMetricsReporter mMetricsReporter;
    private final IMetricsClient mMetricsClient;

    AccountManager(@NonNull final Context context) {
        mContext = context;
        mMapAccountManager = new MAPAccountManager(context);
        mTokenManagement = new TokenManagement(context);
        // Both metrics handles are built from the application-wide context, not the context passed
        // in.
        mMetricsReporter = MetricsReporter.getInstance(EasyUpgradeApplication.getInstance().getApplicationContext());
        mMetricsClient = MinervaMetricFactory.getMetricClient(EasyUpgradeApplication.getInstance().getApplicationContext());
    }

    final String fetchAccessToken() {
        String accessToken;
        try {
            final String accountName = mMapAccountManager.getAccount();
            final String tokenKey = TokenKeys.getAccessTokenKeyForPackage(mContext.getPackageName());
            final Future<Bundle> tokenBundleFuture = mTokenManagement.getToken(accountName, tokenKey, null, null);
            // This blocks the calling thread for at most 10 seconds, and a slower token surfaces
            // as TimeoutException, so the method returns null.
            final Bundle result = tokenBundleFuture.get(10, TimeUnit.SECONDS);
            // Bundle.getString yields null when the result has no entry for this key, so a null
            // token can also come from a call that did not throw.
            accessToken = result.getString("value_key");
        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Unable to fetch token ", e);
            mMetricsReporter.logCounterMetric(TAG, "token_fetch_exception");
            mMetricsClient.recordCounter(MetricInfo.TOKEN_FETCH_EXCEPTION_METRIC.getMetric());
            accessToken = null;
        }
        return accessToken;
    }
}
