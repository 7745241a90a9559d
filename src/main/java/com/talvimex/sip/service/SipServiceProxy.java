/*
 * Client side of the binder interface: each SipServiceApi call becomes a transaction on the
 * wrapped IBinder. Every method obtains a request Parcel and a reply Parcel, writes the interface
 * token and then its arguments in a fixed order, and calls transact with its own code from 1 to
 * 27. It then rethrows any exception the remote side recorded and reads a result if the method has
 * one. Codes and argument order must match SipServiceStub.onTransact exactly, because a Parcel is
 * read back by position with no field names.
 */
package com.talvimex.sip.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Created by SipServiceStub.asInterface when queryLocalInterface finds no local SipServiceApi, as
 * happens for a binder from another process.
 */
class SipServiceProxy implements SipServiceApi {
	/**
	 * Binder that every transaction is sent to; it is set only in the constructor.
	 */
	private IBinder remote;

	SipServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return this.remote;
	}

	/**
	 * Code 1. Booleans travel as ints, 1 for true and 0 for false, because the stub decodes them
	 * with readInt() != 0; for example unregister=false, tcp=true writes 0 then 1 after
	 * publicAddress.
	 */
	@Override
	public void registerAccount(String username, String password, String host,
			int expire, String proxy, String publicAddress, boolean unregister,
			boolean tcp) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			// The token must come before any argument, because the stub's enforceInterface checks
			// it first and rejects a parcel that names another interface.
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(username);
			data.writeString(password);
			data.writeString(host);
			data.writeInt(expire);
			data.writeString(proxy);
			data.writeString(publicAddress);
			data.writeInt(((unregister) ? 1 : 0));
			data.writeInt(((tcp) ? 1 : 0));

			// Flags 0 makes this a blocking two-way call, so reply is filled before transact
			// returns.
			remote.transact(1, data,
					reply, 0);
			// Rethrows an exception the stub reported; a normal reply starts with the no-exception
			// header written by writeNoException.
			reply.readException();
		} finally {
			// Recycling in finally returns both parcels to the pool on success and on failure;
			// neither may be touched afterwards.
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 2 with no arguments; only the token is sent, and nothing is read beyond the exception
	 * header.
	 */
	@Override
	public void shutdown() throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");

			remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 3. retval starts at -1, but any failure throws out through finally before the return,
	 * so callers only ever see the int the stub wrote.
	 */
	@Override
	public int getStatus() throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		int retval = -1;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");

			remote.transact(3, data, reply, 0);
			reply.readException();
			retval = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 4: the number string, then the video flag as 1 or 0; returns the stub's int result.
	 */
	@Override
	public int makeCall(String num, boolean video) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		int retval = -1;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(num);
			data.writeInt(((video) ? 1 : 0));

			remote.transact(4, data, reply, 0);
			reply.readException();
			retval = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 5: a single int, passed through unchanged.
	 */
	@Override
	public void setMode(int m) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(m);

			remote.transact(5, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 6: the flag id, then its value as 1 or 0.
	 */
	@Override
	public void setFlag(int flag, boolean value) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(flag);
			data.writeInt(((value) ? 1 : 0));

			remote.transact(6, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 7: the account id goes out and a string comes back; this can be null when the stub
	 * wrote a null string.
	 */
	@Override
	public String getAccountName(int id) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		String retval = null;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);

			remote.transact(7, data, reply, 0);
			reply.readException();
			retval = reply.readString();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 8: the account id only, with no result beyond the exception header.
	 */
	@Override
	public void removeAccount(int id) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);

			remote.transact(8, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 9: five strings in the order mime, sipTo, from, content, contentEncoded. The stub reads
	 * them back by position, so swapping two here would silently swap them there. Any nonzero
	 * reply int means true.
	 */
	@Override
	public boolean sendMessage(String mime, String sipTo, String from,
			String content, String contentEncoded) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		boolean retval = false;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(mime);
			data.writeString(sipTo);
			data.writeString(from);
			data.writeString(content);
			data.writeString(contentEncoded);

			remote.transact(9, data, reply, 0);
			reply.readException();
			retval = reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 10: int id, string property, int value, in that order.
	 */
	@Override
	public void setProperty(int id, String property, int value)
			throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);
			data.writeString(property);
			data.writeInt(value);

			remote.transact(10, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 11: the id, then the enabled state as 1 or 0.
	 */
	@Override
	public void setEnabled(int id, boolean value) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);
			data.writeInt(((value) ? 1 : 0));

			remote.transact(11, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 12: the id, then the speaker state as 1 or 0.
	 */
	@Override
	public void setSpeaker(int id, boolean enable) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);
			data.writeInt(((enable) ? 1 : 0));

			remote.transact(12, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 13: the call id only.
	 */
	@Override
	public void endCall(int id) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);

			remote.transact(13, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 14: the call id only, the same layout as endCall; only the code tells the two apart.
	 */
	@Override
	public void holdCall(int id) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);

			remote.transact(14, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 15: the int id, then the name string.
	 */
	@Override
	public void setDisplayName(int id, String name) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);
			data.writeString(name);

			remote.transact(15, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 16: stream, then volume, both plain ints sent without any range check.
	 */
	@Override
	public void setVolume(int stream, int volume) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(stream);
			data.writeInt(volume);

			remote.transact(16, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 17: the id, then the mute state as 1 or 0.
	 */
	@Override
	public void setMute(int id, boolean mute) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);
			data.writeInt(((mute) ? 1 : 0));

			remote.transact(17, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 18: the id goes out; a nonzero reply int means registered.
	 */
	@Override
	public boolean isRegistered(int id) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		boolean retval = false;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(id);

			remote.transact(18, data, reply, 0);
			reply.readException();
			retval = reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 19: a single boolean sent as 1 or 0.
	 */
	@Override
	public void setAutoAnswer(boolean value) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(((value) ? 1 : 0));

			remote.transact(19, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 20: the token only; a nonzero reply int means true.
	 */
	@Override
	public boolean isRunning() throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		boolean retval = false;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");

			remote.transact(20, data, reply, 0);
			reply.readException();
			retval = reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 21: a single boolean sent as 1 or 0.
	 */
	@Override
	public void setKeepAlive(boolean enabled) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(((enabled) ? 1 : 0));

			remote.transact(21, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 22: a single int, passed through unchanged.
	 */
	@Override
	public void setPriority(int priority) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(priority);

			remote.transact(22, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 23: a single string, which may be null.
	 */
	@Override
	public void setServer(String server) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(server);

			remote.transact(23, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 24: the host string, then the port and flags ints.
	 */
	@Override
	public void addAccount(String host, int port, int flags)
			throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(host);
			data.writeInt(port);
			data.writeInt(flags);

			remote.transact(24, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/**
	 * Code 25: port is written before host, the reverse of addAccount, and the stub's case 25
	 * reads an int and then a string to match.
	 */
	@Override
	public int findAccount(int port, String host) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		int retval = -1;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeInt(port);
			data.writeString(host);

			remote.transact(25, data, reply, 0);
			reply.readException();
			retval = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 26: the user string, then notify as 1 or 0; returns the stub's int.
	 */
	@Override
	public int checkPresence(String user, boolean notify) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		int retval = -1;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(user);
			data.writeInt(((notify) ? 1 : 0));

			remote.transact(26, data, reply, 0);
			reply.readException();
			retval = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}

	/**
	 * Code 27: the same layout as makeCall, a string then 1 or 0, but the different code makes the
	 * stub call startCall instead of makeCall.
	 */
	@Override
	public int startCall(String user, boolean video) throws RemoteException {
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();

		int retval = -1;

		try {
			data.writeInterfaceToken("com.talvimex.sip.service.ISipService");
			data.writeString(user);
			data.writeInt(((video) ? 1 : 0));

			remote.transact(27, data, reply, 0);
			reply.readException();
			retval = reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}

		return retval;
	}
}
