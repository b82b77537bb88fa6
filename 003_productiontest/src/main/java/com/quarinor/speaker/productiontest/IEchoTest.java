/*
 * Binder interface for three calls: echoTest returns a string, while volumeUpdated and
 * testCaseUpdated only notify. A service subclasses Stub to implement the calls, and onTransact
 * unpacks each incoming transaction code into them. asInterface returns the local Stub for
 * same-process callers, otherwise a Proxy. The Proxy writes the descriptor token and arguments
 * into a Parcel, makes a blocking transact, and reads back any exception and the result. Codes and
 * argument order must match in Proxy and onTransact.
 */
package com.quarinor.speaker.productiontest;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEchoTest extends IInterface {
	public abstract String echoTest(String msg) throws RemoteException;

	public abstract void volumeUpdated() throws RemoteException;

	public abstract void testCaseUpdated(String testCase) throws RemoteException;

	public static abstract class Stub extends Binder implements IEchoTest {
		private static final String DESCRIPTOR = "com.quarinor.speaker.productiontest.IEchoTest";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION. Proxy and onTransact must agree on each
		 * number.
		 */
		static final int TRANSACTION_echoTest = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_volumeUpdated = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_testCaseUpdated = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface
			// finds it without a proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		private static class Proxy implements IEchoTest {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String echoTest(String msg) throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, even when transact
				// or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(msg);
					mRemote.transact(TRANSACTION_echoTest, _data, _reply, 0);
					// Rethrows any exception the remote side wrote in place of writeNoException.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void volumeUpdated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes this a blocking call that waits for the reply.
					mRemote.transact(TRANSACTION_volumeUpdated, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void testCaseUpdated(String testcase) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(testcase);
					mRemote.transact(TRANSACTION_testCaseUpdated, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * A null binder yields null.
		 */
		public static IEchoTest asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
			if ((iIn != null) && (iIn instanceof IEchoTest)) {
				return (IEchoTest) iIn;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
				throws RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
			// Answers descriptor queries with the interface name.
			case INTERFACE_TRANSACTION:
				reply.writeString(descriptor);
				return true;
			case TRANSACTION_echoTest:
				// Throws SecurityException when the caller's token does not match DESCRIPTOR.
				data.enforceInterface(descriptor);
				String msg = data.readString();
				String result = echoTest(msg);
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_volumeUpdated:
				data.enforceInterface(descriptor);
				volumeUpdated();
				reply.writeNoException();
				return true;
			case TRANSACTION_testCaseUpdated:
				data.enforceInterface(descriptor);
				String testcase = data.readString();
				testCaseUpdated(testcase);
				reply.writeNoException();
				return true;
			default:
				break;
			}
			// Unknown codes fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flag);
		}
	}
}
