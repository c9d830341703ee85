/*
 * Defines a Binder IPC contract for page bookmarks, bookmarks tied to an avId, the last-read page,
 * named custom bookmarks and a sync trigger. A caller turns a service IBinder into this interface
 * with Stub.asInterface, which gives back either the local object or a proxy. The proxy writes
 * each call's arguments into a Parcel in a fixed order and sends it under a numbered transaction
 * code. On the service side, Stub.onTransact reads the arguments back in that same order, calls
 * the abstract method and writes the result. Both sides must agree on the codes, the descriptor
 * token and the argument order, or calls fail or arguments get misread.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Aidl Interface for the Bookmark Service, for calling methods to manage bookmarks.
 */
public interface ICloudBookmarksServiceInterface extends IInterface
{

	/**
	 * The proxy sends these as int, int, long, int in this order. onTransact reads the fourth
	 * value into a local named _arg3_flags but passes it straight through as source.
	 */
	public void setBookmark(int raw_pageidx , int initialized_pageno , long timestamp , int source) throws RemoteException;

	public void unsetBookmark(int raw_pageidx, int initialized_pageno) throws RemoteException;

	public boolean hasBookmark(int raw_pageidx, int initialized_pageno) throws RemoteException;

	public void setAvBookmark(int raw_pageidx, int initialized_pageno, String avId) throws RemoteException;

	public void unsetAvBookmark(int raw_pageidx, int initialized_pageno, String avId) throws RemoteException;

	public boolean hasAvBookmark(int raw_pageidx, int initialized_pageno, String avId) throws RemoteException;

	public void setLastReadPage(int raw_pageidx, int initialized_pageno) throws RemoteException;

	/**
	 * The reply carries only the int the service returns. The Default class below returns 0.
	 */
	public int getLastReadRawPageIdx(int raw_pageidx) throws RemoteException;

	/**
	 * The name and the returned String both cross the process boundary with
	 * writeString/readString, so a null on either side arrives as null.
	 */
	public String addCustomBookmark(String name) throws RemoteException;

	public void synchronize() throws RemoteException;

	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends Binder implements ICloudBookmarksServiceInterface
	{
		/**
		 * Used three ways: as the key for attachInterface and queryLocalInterface, as the token
		 * the proxy writes first in every request, and as the token enforceInterface checks. The
		 * three must stay identical.
		 */
		private static final String DESCRIPTOR = "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface";
		/** Construct the stub and attach it to the interface. */
		public Stub()
		{
			// Registering this object under DESCRIPTOR lets queryLocalInterface in the same
			// process return it. asInterface can then skip the proxy and call methods directly,
			// with no parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface interface,
		 * generating a proxy if needed.
		 */
		public static ICloudBookmarksServiceInterface asInterface(IBinder obj)
		{
			// A null binder gives a null interface, so callers must check the result before use.
			if ((obj==null)) {
				return null;
			}
			// Returns non-null only when the binder lives in this process and was attached under
			// the same descriptor.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof ICloudBookmarksServiceInterface))) {
				return ((ICloudBookmarksServiceInterface)iin);
			}
			// Otherwise the binder is remote and each call is wrapped in a new proxy; the result
			// is not cached.
			return new BookmarkServiceProxy(obj);
		}

		@Override public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Read by every proxy whenever the remote side does not handle a transaction code.
		 */
		public static ICloudBookmarksServiceInterface getDefaultImpl() {
			return BookmarkServiceProxy.defaultImpl;
		}

		/**
		 * Only one assignment is allowed per process. Once a default is set, any later call
		 * throws, even one passing null. A null impl while none is set returns false and leaves
		 * the field unchanged.
		 */
		public static boolean setDefaultImpl(ICloudBookmarksServiceInterface impl) {
			if (BookmarkServiceProxy.defaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if (impl != null) {
				BookmarkServiceProxy.defaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Runs on the service side for each incoming call. Every case reads arguments in the exact
		 * order the matching proxy method wrote them.
		 */
		@Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = DESCRIPTOR;
			switch (code)
			{
				// Answers a descriptor query with no token check, so a client can learn which
				// interface the binder serves.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_setBookmark:
				{
					// Checks the token the proxy wrote first. A mismatch makes enforceInterface
					// throw a SecurityException before any argument is read.
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					long _arg2_timestamp;
					_arg2_timestamp = data.readLong();
					int _arg3_flags;
					_arg3_flags = data.readInt();
					// If the implementation throws, writeNoException is skipped and the exception
					// leaves this method.
					this.setBookmark(_arg0_rawpageidx, _arg1_pageno, _arg2_timestamp, _arg3_flags);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unsetBookmark:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					this.unsetBookmark(_arg0_rawpageidx, _arg1_pageno);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_hasBookmark:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					boolean _result = this.hasBookmark(_arg0_rawpageidx, _arg1_pageno);
					reply.writeNoException();
					// A boolean travels as an int: 1 for true, 0 for false. The proxy treats any
					// non-zero value as true.
					reply.writeInt(((_result)?(1):(0)));
					return true;
				}
				case TRANSACTION_setAvBookmark:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					String _arg2_avId;
					_arg2_avId = data.readString();
					this.setAvBookmark(_arg0_rawpageidx, _arg1_pageno, _arg2_avId);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unsetAvBookmark:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					String _arg2_avId;
					_arg2_avId = data.readString();
					this.unsetAvBookmark(_arg0_rawpageidx, _arg1_pageno, _arg2_avId);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_hasAvBookmark:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					String _arg2_avId;
					_arg2_avId = data.readString();
					boolean _result = this.hasAvBookmark(_arg0_rawpageidx, _arg1_pageno, _arg2_avId);
					reply.writeNoException();
					reply.writeInt(((_result)?(1):(0)));
					return true;
				}
				case TRANSACTION_setLastReadPage:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					int _arg1_pageno;
					_arg1_pageno = data.readInt();
					this.setLastReadPage(_arg0_rawpageidx, _arg1_pageno);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getLastReadRawPageIdx:
				{
					data.enforceInterface(descriptor);
					int _arg0_rawpageidx;
					_arg0_rawpageidx = data.readInt();
					// The raw int result is written after the no-exception marker, which is where
					// the proxy expects to find it.
					int _result = this.getLastReadRawPageIdx(_arg0_rawpageidx);
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_addCustomBookmark:
				{
					data.enforceInterface(descriptor);
					String _arg0_name;
					_arg0_name = data.readString();
					String _result = this.addCustomBookmark(_arg0_name);
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_synchronize:
				{
					data.enforceInterface(descriptor);
					this.synchronize();
					reply.writeNoException();
					return true;
				}
				default:
				{
					// Unknown codes go to Binder's own handler, which returns false for codes it
					// does not know. The caller's transact then sees false and can fall back to
					// defaultImpl.
					return super.onTransact(code, data, reply, flags);
				}
			}
		}

		private static class BookmarkServiceProxy implements ICloudBookmarksServiceInterface
		{
			private IBinder remote;
			BookmarkServiceProxy(IBinder remote)
			{
				this.remote = remote;
			}
			/**
			 * Static, so one fallback implementation is shared by all proxies in the process. It
			 * stays null until setDefaultImpl assigns it.
			 */
			public static ICloudBookmarksServiceInterface defaultImpl;

			@Override public IBinder asBinder()
			{
				// Returns the wrapped remote binder, so handing this proxy to asInterface again
				// yields another proxy over the same binder.
				return remote;
			}

			@Override public void setBookmark(int raw_pageidx , int initialized_pageno , long timestamp , int source) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					_data.writeLong(timestamp);
					_data.writeInt(source);
					// Flags 0 make this a blocking two-way call that waits for the reply Parcel to
					// be filled.
					boolean _status = remote.transact(Stub.TRANSACTION_setBookmark, _data, _reply, 0);
					// false means the remote did not handle the code. The call is then served by
					// defaultImpl, and the remote reply is never read.
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().setBookmark(raw_pageidx, initialized_pageno, timestamp, source);
						return;
					}
					// Rethrows any exception the service side recorded in the reply. Result values
					// must only be read after this call.
					_reply.readException();
				}
				finally {
					// The finally block hands both parcels back to the pool even on an early
					// return or an exception, so each obtain is paired with one recycle.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public void unsetBookmark(int raw_pageidx, int initialized_pageno) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					boolean _status = remote.transact(Stub.TRANSACTION_unsetBookmark, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().unsetBookmark(raw_pageidx, initialized_pageno);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public boolean hasBookmark(int raw_pageidx, int initialized_pageno) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					boolean _status = remote.transact(Stub.TRANSACTION_hasBookmark, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().hasBookmark(raw_pageidx, initialized_pageno);
					}
					_reply.readException();
					// Example: a reply int of 1 gives true and 0 gives false; any other non-zero
					// value also gives true.
					_result = (0!=_reply.readInt());
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void setAvBookmark(int raw_pageidx, int initialized_pageno, String avId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					// avId is written after the two ints, matching the read order in the
					// TRANSACTION_setAvBookmark case.
					_data.writeString(avId);
					boolean _status = remote.transact(Stub.TRANSACTION_setAvBookmark, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().setAvBookmark(raw_pageidx, initialized_pageno, avId);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public void unsetAvBookmark(int raw_pageidx, int initialized_pageno, String avId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					_data.writeString(avId);
					boolean _status = remote.transact(Stub.TRANSACTION_unsetAvBookmark, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().unsetAvBookmark(raw_pageidx, initialized_pageno, avId);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public boolean hasAvBookmark(int raw_pageidx, int initialized_pageno, String avId) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					_data.writeString(avId);
					boolean _status = remote.transact(Stub.TRANSACTION_hasAvBookmark, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().hasAvBookmark(raw_pageidx, initialized_pageno, avId);
					}
					_reply.readException();
					_result = (0!=_reply.readInt());
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void setLastReadPage(int raw_pageidx, int initialized_pageno) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					_data.writeInt(initialized_pageno);
					// Like the other void methods, this returns nothing and only checks the reply
					// for a recorded exception.
					boolean _status = remote.transact(Stub.TRANSACTION_setLastReadPage, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().setLastReadPage(raw_pageidx, initialized_pageno);
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override public int getLastReadRawPageIdx(int raw_pageidx) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(raw_pageidx);
					boolean _status = remote.transact(Stub.TRANSACTION_getLastReadRawPageIdx, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().getLastReadRawPageIdx(raw_pageidx);
					}
					_reply.readException();
					// The int comes back without any range check; the caller gets whatever the
					// service returned.
					_result = _reply.readInt();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public String addCustomBookmark(String name) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					boolean _status = remote.transact(Stub.TRANSACTION_addCustomBookmark, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						return getDefaultImpl().addCustomBookmark(name);
					}
					_reply.readException();
					// Reads the string the stub wrote after the no-exception marker; it can be
					// null.
					_result = _reply.readString();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public void synchronize() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The request holds only the interface token, since synchronize takes no
					// arguments.
					boolean _status = remote.transact(Stub.TRANSACTION_synchronize, _data, _reply, 0);
					if (!_status && getDefaultImpl() != null) {
						getDefaultImpl().synchronize();
						return;
					}
					_reply.readException();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		/**
		 * Codes are numbered in sequence from FIRST_CALL_TRANSACTION, so setBookmark is the first
		 * value and synchronize is nine higher. The stub's switch and the proxy's transact calls
		 * depend on the same numbers; inserting or reordering an entry shifts every later code.
		 */
		static final int TRANSACTION_setBookmark = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unsetBookmark = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_hasBookmark = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_setAvBookmark = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_unsetAvBookmark = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_hasAvBookmark = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_setLastReadPage = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_getLastReadRawPageIdx = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_addCustomBookmark = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_synchronize = (IBinder.FIRST_CALL_TRANSACTION + 9);
	}


	/**
	 * A no-op implementation: void methods do nothing, queries return false, 0 or null, and
	 * asBinder returns null. It can be passed to setDefaultImpl as the fallback for codes the
	 * remote does not handle.
	 */
	class Default implements ICloudBookmarksServiceInterface
	{
		@Override public IBinder asBinder()
		{
			return null;
		}

		@Override public void setBookmark(int raw_pageidx , int initialized_pageno , long timestamp , int source)
		{
		}

		@Override public void unsetBookmark(int raw_pageidx, int initialized_pageno)
		{
		}

		@Override public boolean hasBookmark(int raw_pageidx, int initialized_pageno)
		{
			return false;
		}

		@Override public void setAvBookmark(int raw_pageidx, int initialized_pageno, String avId)
		{
		}

		@Override public void unsetAvBookmark(int raw_pageidx, int initialized_pageno, String avId)
		{
		}

		@Override public boolean hasAvBookmark(int raw_pageidx, int initialized_pageno, String avId)
		{
			return false;
		}

		@Override public void setLastReadPage(int raw_pageidx, int initialized_pageno)
		{
		}

		@Override public int getLastReadRawPageIdx(int raw_pageidx)
		{
			// Callers cannot tell this 0 from a real last-read index of 0.
			return 0;
		}

		@Override public String addCustomBookmark(String name)
		{
			return null;
		}

		@Override public void synchronize()
		{
		}
	}
}
