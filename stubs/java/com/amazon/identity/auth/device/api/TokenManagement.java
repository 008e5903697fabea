/*
 * Stand-in for the sign-in SDK's token service (a sign-in service, not rebuilt here). Tokens are
 * the auth tokens that the device's account store keeps for the registered account.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class TokenManagement {

    private final Context mContext;

    public TokenManagement(Context context) {
        mContext = context;
    }

    /**
     * @return the token under "value_key"
     * @throws MAPCallbackErrorException when the account is not registered or holds no such token
     */
    public Future<Bundle> getToken(String accountName, String tokenKey, Bundle options,
                                   Object callback) throws MAPCallbackErrorException {
        if (accountName == null) {
            throw new MAPCallbackErrorException("No registered account");
        }
        String token = AccountManager.get(mContext).peekAuthToken(
                new Account(accountName, MAPAccountManager.ACCOUNT_TYPE), tokenKey);
        if (token == null) {
            throw new MAPCallbackErrorException("No token " + tokenKey + " for " + accountName);
        }
        Bundle result = new Bundle();
        result.putString("value_key", token);
        return CompletableFuture.completedFuture(result);
    }
}
