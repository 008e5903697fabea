/*
 * Fetches an OAuth access token and a marketplace region for the device's current account through
 * the identity library's account, token and customer-attribute services. DaggerNetworkComponent
 * builds one instance per HTTP client and passes it to HTTPRequestInterceptor. The two methods are
 * independent and share only the injected services and package name. On the caught exceptions they
 * log and fall back: null for the token, Region.NA for the region.
 */
package com.amazon.tv.remoteconfig.network;

import android.os.Bundle;
import android.util.Log;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    private final MAPAccountManager mapAccountManager;
    private final TokenManagement tokenManagement;
    private final String packageName;
    private final CustomerAttributeStore customerAttributeStore;

    public AccountManager(@NonNull final MAPAccountManager mapAccountManager, @NonNull final TokenManagement tokenManagement,
                          @NonNull final CustomerAttributeStore customerAttributeStore, @NonNull final String packageName) {
        this.mapAccountManager = mapAccountManager;
        this.tokenManagement = tokenManagement;
        this.packageName = packageName;
        this.customerAttributeStore = customerAttributeStore;
    }

    /**
     * Looks up the current account, builds the access-token key for this package, then blocks the
     * calling thread for the token bundle; returns null if one of the caught exceptions occurs.
     */
    final String fetchAccessToken() {
        String token = null;
        try {
            final String accountId = mapAccountManager.getAccount();
            final String tokenKey = TokenKeys.getAccessTokenKeyForPackage(packageName);
            final MAPFuture<Bundle> future = tokenManagement.getToken(accountId, tokenKey, null, null);
            // Waits at most 10 seconds, so a stalled token service shows up as a TimeoutException
            // and a null token instead of hanging the caller.
            Bundle bundle = future.get(10, TimeUnit.SECONDS);
            token = bundle.getString("value_key");
        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException | TimeoutException e) {
            Log.e(TAG, "Unable to fetch token", e);
        }
        return token;
    }


    public final Region fetchRegion() {

        final String accountId = mapAccountManager.getAccount();
        final MAPFuture<Bundle> future = customerAttributeStore.getAttribute(accountId, "PFM", null);

        Bundle bundle;
        try {
            // This get has no timeout, so the calling thread waits for as long as the attribute
            // lookup takes.
            bundle = future.get();
            final String pfm = CustomerAttributeStore.getValueOrAttributeDefault(bundle);
            // A PFM value missing from AmazonMarketplace also maps to Region.NA, so this path and
            // the catch both default to North America.
            return AmazonMarketplace.getRegion(pfm);

        } catch (MAPCallbackErrorException | InterruptedException | ExecutionException e) {
            Log.e(TAG, "Unable to fetch PFM", e);
            return Region.NA;
        }

    }

}
