/*
 * Runs the restore for one client over a bound remote service. The connection object drives the
 * flow. When the service connects, its binder is wrapped as a RestoreManager, and restoreDevice is
 * called with this task's RestoreInfo and a private observer. The observer turns the service's
 * result code into a RestoreTaskResult and forwards it to mRestoreCallback. A RemoteException from
 * the call is sent to the same callback. mRestoreCallback must therefore be assigned before the
 * service connects.
 */
package com.amazon.tv.easyupgrade.restore;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgradelib.RestoreManager;
import com.amazon.tv.easyupgradelib.RestoreObserver;
import com.amazon.tv.easyupgradelib.RestoreResultCode;

import lombok.NonNull;

class RestoreTask {

    static final String TAG = Utils.getSafeTag(RestoreTask.class.getSimpleName(), EUTag.RESTORE);

    @NonNull
    final Context mContext;
    @NonNull
    final RestoreTaskInfo mRestoreTaskInfo;
    boolean isBound;
    private RestoreManager mRestoreManager;
    /**
     * No null check guards this field. Both the observer and the RemoteException path call it
     * directly, so it has to be set before binding.
     */
    Callback mRestoreCallback;

    RestoreTask(@NonNull Context context, @NonNull RestoreTaskInfo restoreTaskInfo) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (restoreTaskInfo == null) {
            throw new NullPointerException("restoreTaskInfo");
        }

        this.mContext = context;
        this.mRestoreTaskInfo = restoreTaskInfo;
    }

    interface Callback {
        void onRestoreComplete(@NonNull RestoreTaskResult restoreTaskResult);
    }

    @NonNull
    private final RestoreObserver restoreObserverCallback = new RestoreObserver.Stub() {
        @Override
        public void onRestoreCompleted(@NonNull RestoreResultCode status) {
            if (status == null) {
                throw new NullPointerException("status");
            }

            Log.i(TAG, "Restore completed status = " + status);
            // RESTORE_SCHEDULED counts as success, the same as RESTORE_SUCCESS. Every other result
            // code becomes RESTORE_FAILED.
            if (status == RestoreResultCode.RESTORE_SUCCESS || status == RestoreResultCode.RESTORE_SCHEDULED) {
                mRestoreCallback.onRestoreComplete(RestoreTaskResult.RESTORE_SUCCESS);
            } else {
                mRestoreCallback.onRestoreComplete(RestoreTaskResult.RESTORE_FAILED);
            }
        }
    };

    @NonNull
    final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The proxy is kept in a field so that onServiceDisconnected can clear it. This method
            // only uses it once, for the call below.
            mRestoreManager = RestoreManager.Stub.asInterface(iBinder);
            try {
                mRestoreManager.restoreDevice(mRestoreTaskInfo.restoreInfo, restoreObserverCallback);
            } catch (RemoteException remoteException) {
                Log.e(TAG, "Message " + remoteException);
                // A failed remote call is reported at once as REMOTE_EXCEPTION, through the
                // callback the observer would otherwise have used.
                mRestoreCallback.onRestoreComplete(RestoreTaskResult.REMOTE_EXCEPTION);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "Service Disconnected");
            // Only the stale proxy is dropped here. No result is sent to mRestoreCallback on
            // disconnect.
            mRestoreManager = null;
        }
    };
}
