/*
 * Listens for account-removal broadcasts and starts DeRegistrationService in response; a null
 * intent, a null action or any other action is only logged.
 */
package com.amazon.tv.easyupgrade.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.service.DeRegistrationService;

import lombok.NonNull;

public final class AccountChangeReceiver extends BroadcastReceiver {
    private static final String TAG = Utils.getSafeTag(AccountChangeReceiver.class.getSimpleName(), EUTag.COMMON);

    @Override
    public final void onReceive(@NonNull final Context context, final Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Received null intent");
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "Intent action is null");
            return;
        }
        switch (action) {
            // The intent carries no extras, only the target class, so the service gets no details
            // of the removed account.
            case "com.amazon.dcp.sso.action.account.removed":
                Log.i(TAG, "Received account removed intent");
                final Intent accountRemovedIntent = new Intent();
                accountRemovedIntent.setClass(context, DeRegistrationService.class);
                // From Android 8.0, an app in the background cannot start an ordinary service, so
                // the foreground variant is used; the started service must then call
                // startForeground soon or the system stops the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(accountRemovedIntent);
                } else {
                    context.startService(accountRemovedIntent);
                }
                break;
            default:
                Log.e(TAG, "Unhandled intent received. Returning...");
        }
    }
}
