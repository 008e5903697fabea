/*
 * Serves restores through a binder that writes every restored value into one SharedPreferences
 * editor and reports the outcome of its single commit to the observer. onBind opens the
 * preferences once. The returned stub's restoreDevice reuses them on every call, so repeated
 * restores overwrite the same keys.
 */
package com.example.tv.client;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.tv.easyupgradelib.DimensionSettingValue;
import com.amazon.tv.easyupgradelib.RestoreInfo;
import com.amazon.tv.easyupgradelib.RestoreManager;
import com.amazon.tv.easyupgradelib.RestoreObserver;
import com.amazon.tv.easyupgradelib.RestoreResultCode;
import com.amazon.tv.easyupgradelib.RestoredSetting;

/**
 * Example of a client app's restore service. The client declares it with an intent filter for
 * action com.amazon.tv.easyupgrade.INVOKE_RESTORE_SERVICE; Easy Upgrade binds it and hands it
 * the settings the client owns. It applies them to the preferences named after the bound
 * package ("key" and "key/dimensionType/dimensionKey"), with the source device's ids when its
 * contract carries them, and reports the result to the observer.
 */
public class ExampleRestoreService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Chosen once per bind from the binding intent's package, then shared by every
        // restoreDevice call on this binder.
        final SharedPreferences preferences = getSharedPreferences(intent.getPackage(), MODE_PRIVATE);
        return new RestoreManager.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void restoreDevice(RestoreInfo restoreInfo, RestoreObserver observer)
                    throws RemoteException {
                // All values go through this one editor and are written by the single commit at
                // the end, whose result decides the code sent to the observer.
                SharedPreferences.Editor editor = preferences.edit();
                for (RestoredSetting setting : restoreInfo.getRestoredSettings()) {
                    // The default value is stored under the bare key.
                    editor.putString(setting.key, setting.getValue());
                    for (DimensionSettingValue value : setting.getDimensionValues()) {
                        // Each dimension value gets its own key. For example, key "volume" with
                        // dimension type "profile" and dimension key "2" is stored as
                        // "volume/profile/2".
                        editor.putString(setting.key + "/" + value.getDimensionType() + "/"
                                + value.getDimensionKey(), value.getValue());
                    }
                }
                // Without device info, the source ids already in the preferences are left as they
                // were rather than cleared.
                if (restoreInfo.getDeviceInfo() != null) {
                    editor.putString("source.dsn", restoreInfo.getDeviceInfo().getDsn());
                    editor.putString("source.deviceAccountId",
                            restoreInfo.getDeviceInfo().getDeviceAccountId());
                }
                // commit writes synchronously and returns false when the write fails, which is
                // reported as RESTORE_FAILED. A RemoteException from the observer propagates to
                // the caller.
                observer.onRestoreCompleted(editor.commit()
                        ? RestoreResultCode.RESTORE_SUCCESS : RestoreResultCode.RESTORE_FAILED);
            }
        };
    }
}
