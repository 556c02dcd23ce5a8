/*
 * Binder plumbing for one remote call that maps a UDN string to a control URL string. Stub is the
 * receiving side: asInterface returns the Stub itself when caller and service share a process, and
 * otherwise wraps the IBinder in Proxy. Proxy packs the call into a Parcel and sends it through
 * transact. onTransact unpacks it in the same order and returns the result the same way, and
 * Default answers null for everything.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceManagerService extends IInterface {
    String DESCRIPTOR = "com.belrobex.dixim.android.upnp.controlpoint.IDeviceManagerService";

    public abstract String getDeviceConrtolUrl(String udn) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceManagerService {
        /**
         * Proxy and onTransact must agree on this code; a further method would need the next code
         * on both sides.
         */
        static final int TRANSACTION_getDeviceConrtolUrl = IBinder.FIRST_CALL_TRANSACTION + 0;

        /**
         * attachInterface lets queryLocalInterface find this object under DESCRIPTOR, which is how
         * asInterface skips the Proxy in-process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceManagerService asInterface(IBinder obj) {
            if (null == obj) return null;
            final IInterface probe = obj.queryLocalInterface(DESCRIPTOR);
            if ((null != probe) && (probe instanceof IDeviceManagerService)) {
                return (IDeviceManagerService) probe;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Checks the token Proxy writes first, so a parcel from another interface is rejected
            // before its arguments are read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDeviceConrtolUrl: {
                    final String _arg0;
                    _arg0 = data.readString();
                    final String _result = getDeviceConrtolUrl(_arg0);
                    // writeNoException must come before the result, because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDeviceManagerService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String getDeviceConrtolUrl(java.lang.String udn) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    // Flags 0 make a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_getDeviceConrtolUrl, _data, _reply, 0);
                    // Rethrows on this side an exception the service wrote in place of a result.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both parcels come from the pool and go back to it even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

    }

    class Default implements IDeviceManagerService {
        @Override
        public java.lang.String getDeviceConrtolUrl(java.lang.String udn) throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

}
