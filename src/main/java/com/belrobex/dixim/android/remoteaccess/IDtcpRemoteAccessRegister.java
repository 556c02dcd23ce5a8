/*
 * Binder contract between clients and DtcpRemoteAccessRegisterService, written in the shape AIDL
 * generates. Stub runs in the service: onTransact checks the interface token, reads arguments from
 * the Parcel, calls the implementation and writes the result. Proxy runs in the client: each
 * method writes the token and arguments, transacts with the matching code and reads the reply in
 * the same order. Both sides must agree on DESCRIPTOR, the transaction numbers and the field order
 * of each Parcel. Default supplies fixed fallback results.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDtcpRemoteAccessRegister extends IInterface {
	/**
	 * The token every Proxy call writes and onTransact checks; both ends must use the same string.
	 */
	String DESCRIPTOR = "com.belrobex.dixim.android.remoteaccess.IDtcpRemoteAccessRegister";

	public static abstract class Stub extends Binder implements IDtcpRemoteAccessRegister {

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IDtcpRemoteAccessRegister asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the binder is the Stub itself and is returned directly, so calls
			// skip Parcels; a remote binder is wrapped in a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDtcpRemoteAccessRegister) {
				return (IDtcpRemoteAccessRegister) iin;
			}
			return new IDtcpRemoteAccessRegister.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// enforceInterface throws SecurityException when the caller's token differs from
			// DESCRIPTOR. System codes such as INTERFACE_TRANSACTION lie outside this range and
			// skip the check.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isActivated:
				boolean isActivated = this.isActivated();
				reply.writeNoException();
				// Booleans travel as int 1 or 0, and Proxy reads any nonzero value as true.
				reply.writeInt(isActivated ? 1 : 0);
				return true;
			case TRANSACTION_register:
				// The read order must mirror Proxy.register: the string, then the port, then the
				// type.
				String DragUri = data.readString();
				int DragPort = data.readInt();
				int DragType = data.readInt();
				int ret = this.register(DragUri, DragPort, DragType);
				// writeNoException goes first so that the Proxy's readException finds no error
				// before the result.
				reply.writeNoException();
				reply.writeInt(ret);
				return true;
			case TRANSACTION_dtcpShutdown:
				this.dtcpShutdown();
				reply.writeNoException();
				return true;
			case TRANSACTION_dtcpInit:
				boolean ret2 = this.dtcpInit() ? true : false;
				reply.writeNoException();
				reply.writeInt(ret2 ? 1 : 0);
				return true;
			case TRANSACTION_getPrivateDataHomePath:
				String path = this.getPrivateDataHomePath();
				reply.writeNoException();
				reply.writeString(path);
				return true;
			case TRANSACTION_getDeviceIdHash:
				String hash = this.getDeviceIdHash();
				reply.writeNoException();
				reply.writeString(hash);
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1. So dtcpInit is 1,
		 * dtcpShutdown 2, getDeviceIdHash 3, register 4, isActivated 5 and getPrivateDataHomePath
		 * 6. A peer using other numbers would run the wrong method.
		 */
		static final int TRANSACTION_isActivated = (FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_register = (FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_dtcpShutdown = (FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_dtcpInit = (FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getPrivateDataHomePath = (FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getDeviceIdHash = (FIRST_CALL_TRANSACTION + 2);

		private static class Proxy implements IDtcpRemoteAccessRegister {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean isActivated() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					// The token lets the Stub's enforceInterface accept the call.
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isActivated, _data, _reply, 0);
					// readException rethrows any exception the service wrote into the reply,
					// before the result is read.
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					// Recycling in finally returns both Parcels to the pool even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int register(String dragUri, int dragPort, int dragType) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order the Stub reads them.
					_data.writeString(dragUri);
					_data.writeInt(dragPort);
					_data.writeInt(dragType);
					mRemote.transact(TRANSACTION_register, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void dtcpShutdown() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_dtcpShutdown, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			@Override
			public boolean dtcpInit() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_dtcpInit, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0 ? true : false;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getPrivateDataHomePath() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getPrivateDataHomePath, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getDeviceIdHash() throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getDeviceIdHash, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	/**
	 * Implicitly static because it is nested in an interface. It returns false, 0 or null for
	 * every call and has no binder.
	 */
	class Default implements IDtcpRemoteAccessRegister {
		public IBinder asBinder() {
			return null;
		}
		@Override
		public boolean isActivated() throws RemoteException {
			return false;
		}
		@Override
		public int register(String dragUri, int dragPort, int dragType)	throws RemoteException {
			return 0;
		}
		@Override
		public void dtcpShutdown() throws RemoteException {
		}
		@Override
		public boolean dtcpInit() throws RemoteException {
			return false;
		}
		@Override
		public String getPrivateDataHomePath() throws RemoteException {
			return null;
		}
		@Override
		public String getDeviceIdHash() throws RemoteException {
			return null;
		}
	}

	/**
	 * DRAG activation
	 *
	 * @return true: activated
	 * @throws RemoteException
	 */
	public boolean isActivated() throws RemoteException;

	/**
	 * register to DRAG server
	 *
	 * @param url
	 *            URI to register
	 * @param port
	 *            port
	 * @param type
	 *            service type
	 * @return DRAG return code
	 * @throws RemoteException
	 */
	public int register(String url, int port, int type) throws RemoteException;
	/**
	 * DTCP shutdown
	 *
	 * @throws RemoteException
	 */
	public void dtcpShutdown() throws RemoteException;

	/**
	 * DTCP init
	 *
	 * @throws RemoteException
	 */
	public boolean dtcpInit() throws RemoteException;

	/**
	 * get private data home path
	 *
	 * @throws RemoteException
	 */
	public String getPrivateDataHomePath() throws RemoteException;

	/**
	 * Base64 text of the device ID hash, or null when the service has no initialised helper.
	 */
	public String getDeviceIdHash() throws RemoteException;

}
