/*
 * Defines the Binder callback that receives a RestoreResultCode when a restore finishes. A caller
 * subclasses Stub and passes the instance to restoreDevice; the service side calls
 * onRestoreCompleted on it through a Proxy. Unlike restoreDevice, this callback is synchronous:
 * the Proxy waits for the reply and rethrows any exception recorded in it.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Restore Observer to monitor the restore operation.
 */
public interface RestoreObserver extends IInterface {

    public static abstract class Stub extends Binder implements RestoreObserver {

        private static final String DESCRIPTOR = "com.amazon.tv.easyupgradelib.RestoreObserver";
        static final int TRANSACTION_onRestoreCompleted = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registering under DESCRIPTOR makes queryLocalInterface return this object
            // in-process, which RestoreManager.Stub checks before building a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onRestoreCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    RestoreResultCode resultCode;
                    // Mirrors the Proxy's encoding: a 1 flag means a RestoreResultCode name
                    // follows, and 0 means null.
                    if (0 != data.readInt()) {
                        resultCode = RestoreResultCode.CREATOR.createFromParcel(data);
                    } else {
                        resultCode = null;
                    }
                    onRestoreCompleted(resultCode);
                    // Marks the reply as successful; the Proxy's readException consumes this
                    // header.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Package-private rather than private so that RestoreManager.Stub can wrap a remote
         * observer binder in it.
         */
        static final class Proxy implements RestoreObserver {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final void onRestoreCompleted(RestoreResultCode code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code != null) {
                        data.writeInt(1);
                        code.writeToParcel(data, 0 /* no flags */);
                    } else {
                        data.writeInt(0 /* null */);
                    }
                    mRemote.transact(Stub.TRANSACTION_onRestoreCompleted, data, reply, 0 /* no flags */);
                    // Rethrows locally any exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from Parcel.obtain's pool and are returned in finally,
                    // even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Notifies RestoreObserver when the restore is completed.
     *
     * @param code restore result code
     */
    void onRestoreCompleted(RestoreResultCode code) throws RemoteException;
}
