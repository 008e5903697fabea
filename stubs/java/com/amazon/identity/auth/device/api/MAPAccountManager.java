/*
 * Stand-in for the sign-in SDK's account manager (a sign-in service, not rebuilt here). The
 * registered account is the first account of ACCOUNT_TYPE in the device's account store, which
 * OOBE, or a run, adds through android.accounts.AccountManager.
 */
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MAPAccountManager {

    public static final String ACCOUNT_TYPE = "com.amazon.account";

    private final Context mContext;

    public MAPAccountManager(Context context) {
        mContext = context;
    }

    /**
     * @return the registered account's name, or null when the device is not registered
     */
    public String getAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
