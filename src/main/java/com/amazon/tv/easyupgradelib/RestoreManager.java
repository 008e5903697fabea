/*
 * Defines the Binder interface through which a client asks a remote service to restore settings
 * described by a RestoreInfo, with the outcome reported on a RestoreObserver. Proxy flattens the
 * call into a one-way transaction: an interface token, a presence flag followed by the
 * RestoreInfo, then the observer's binder. Stub.onTransact on the service side reads these in the
 * same order and calls the concrete restoreDevice. The result therefore arrives only through the
 * observer and never as a return value.
 */
package com.amazon.tv.easyupgradelib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Manager interface to initiate restore settings.
 *
 */
public interface RestoreManager extends IInterface {

    public static abstract class Stub extends Binder implements RestoreManager {

        private static final String DESCRIPTOR = "com.amazon.tv.easyupgradelib.RestoreManager";
        /**
         * Transaction code for restoreDevice; Proxy and onTransact must use the same value for the
         * call to be routed.
         */
        static final int TRANSACTION_restoreDevice = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * Cast an IBinder object into an com.amazon.tv.easyupgradelib.RestoreManager interface,
         * generating a proxy if needed.
         */
        public static RestoreManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // In the same process, queryLocalInterface returns the registered object, which is
            // used directly with no parceling; otherwise calls go through a Proxy over the binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof RestoreManager)) {
                return (RestoreManager) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers interface-descriptor queries with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_restoreDevice: {
                    // Throws SecurityException unless the caller wrote the same descriptor token,
                    // which Proxy writes first.
                    data.enforceInterface(DESCRIPTOR);
                    RestoreInfo info;
                    // A 0 flag means the caller passed a null RestoreInfo; 1 means its fields
                    // follow.
                    if (0 != data.readInt()) {
                        info = RestoreInfo.CREATOR.createFromParcel(data);
                    } else {
                        info = null;
                    }
                    // Use the local observer if present, otherwise wrap the remote binder in a proxy
                    IBinder binder = data.readStrongBinder();
                    RestoreObserver observer = null;
                    if (binder != null) {
                        IInterface iin = binder.queryLocalInterface(
                                "com.amazon.tv.easyupgradelib.RestoreObserver");
                        observer = (iin != null && (iin instanceof RestoreObserver))
                                ? (RestoreObserver) iin
                                : new RestoreObserver.Stub.Proxy(binder);
                    }
                    restoreDevice(info, observer);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static final class Proxy implements RestoreManager {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return mRemote;
            }

            @Override
            public final void restoreDevice(RestoreInfo info, RestoreObserver observer)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0 /* no flags */);
                    } else {
                        data.writeInt(0 /* null */);
                    }
                    data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
                    // FLAG_ONEWAY makes transact return without waiting for the remote
                    // restoreDevice, so no reply parcel is needed.
                    mRemote.transact(Stub.TRANSACTION_restoreDevice, data, null /* reply */,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     *
     * @param restoreInfo Restore Information
     * @param observer callback mechanism
     */
    void restoreDevice(RestoreInfo restoreInfo, RestoreObserver observer)
            throws RemoteException;
}
