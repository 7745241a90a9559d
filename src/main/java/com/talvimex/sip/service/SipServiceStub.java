/*
 * Server side of the binder interface: a Binder that subclasses extend with the real SipServiceApi
 * methods. The constructor registers the object under the interface descriptor, so asInterface can
 * return it directly to callers in the same process. onTransact handles transaction codes 1 to 27:
 * it checks the interface token and reads the arguments in the order SipServiceProxy wrote them.
 * It then calls the matching abstract method and writes the no-exception header followed by any
 * result. Any other code goes to Binder's own handling.
 */
package com.talvimex.sip.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements SipServiceApi {

    /**
     * The descriptor given to attachInterface must equal the token SipServiceProxy writes and
     * onTransact enforces, or local lookup and token checks both fail.
     */
    public SipServiceStub() {
        attachInterface(this, "com.talvimex.sip.service.ISipService");
    }

    /**
     * A null binder gives null. If queryLocalInterface returns a SipServiceApi, that object is
     * returned as is, and calls become direct method calls with no parceling. Anything else,
     * including a remote binder for which the lookup returns null, is wrapped in a new
     * SipServiceProxy.
     */
    public static SipServiceApi asInterface(IBinder obj) {
        SipServiceApi retval = null;

        if (obj != null) {
            IInterface inf = obj.queryLocalInterface("com.talvimex.sip.service.ISipService");
            if (inf != null && (inf instanceof SipServiceApi))
                retval = (SipServiceApi) inf;
            else
                retval = new SipServiceProxy(obj);
        }

        return retval;
    }

    /**
     * The stub is its own binder, so the object handed out here is the one whose onTransact
     * receives the calls.
     */
    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Returns true for every numbered code. If an implementation method throws, the exception
     * leaves onTransact before writeNoException is written.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        boolean retval = true;

        switch (code) {
            case 1: {
                // enforceInterface throws SecurityException when the token does not match the
                // descriptor, before any argument is read.
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Java evaluates arguments left to right, so these eight reads consume the parcel
                // in the order the proxy wrote username, password, host, expire, proxy,
                // publicAddress, unregister, tcp.
                this.registerAccount(data.readString(),
                        data.readString(),
                        data.readString(),
                        data.readInt(),
                        data.readString(),
                        data.readString(),
                        data.readInt() != 0,
                        data.readInt() != 0);
                // The header must come before any result, because the proxy calls readException
                // before it reads a result value.
                reply.writeNoException();
                break;
            }

            case 2: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.shutdown();
                reply.writeNoException();
                break;
            }

            case 3: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // The result is computed before the header is written, so an exception in
                // getStatus never leaves a success marker in the reply.
                final int _result = this.getStatus();
                reply.writeNoException();
                reply.writeInt(_result);
                break;
            }

            case 4: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Reads a string, then an int that becomes a boolean by comparison with 0, so any
                // nonzero value counts as true.
                final int _result = this.makeCall(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(_result);
                break;
            }

            case 5: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setMode(data.readInt());
                reply.writeNoException();
                break;
            }

            case 6: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setFlag(data.readInt(), data.readInt() != 0);
                reply.writeNoException();
                break;
            }

            case 7: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                final String _result = this.getAccountName(data.readInt());
                reply.writeNoException();
                // writeString accepts null, and the proxy's readString gives that null back.
                reply.writeString(_result);
                break;
            }

            case 8: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.removeAccount(data.readInt());
                reply.writeNoException();
                break;
            }

            case 9: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Five readString calls, left to right, map by position onto mime, sipTo, from,
                // content, contentEncoded; the boolean result is sent as 1 or 0.
                final boolean _result = this.sendMessage(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeInt(((_result) ? 1 : 0));
                break;
            }

            case 10: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Reads int, string, int, the order setProperty in the proxy writes id, property,
                // value.
                this.setProperty(data.readInt(), data.readString(), data.readInt());
                reply.writeNoException();
                break;
            }

            case 11: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setEnabled(data.readInt(), data.readInt() != 0);
                reply.writeNoException();
                break;
            }

            case 12: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setSpeaker(data.readInt(), data.readInt() != 0);
                reply.writeNoException();
                break;
            }

            case 13: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.endCall(data.readInt());
                reply.writeNoException();
                break;
            }

            case 14: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.holdCall(data.readInt());
                reply.writeNoException();
                break;
            }

            case 15: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setDisplayName(data.readInt(), data.readString());
                reply.writeNoException();
                break;
            }

            case 16: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Stream is read first, then volume, both plain ints.
                this.setVolume(data.readInt(), data.readInt());
                reply.writeNoException();
                break;
            }

            case 17: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setMute(data.readInt(), data.readInt() != 0);
                reply.writeNoException();
                break;
            }

            case 18: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                final boolean _result = this.isRegistered(data.readInt());
                reply.writeNoException();
                // The boolean is sent as 1 or 0, and the proxy turns it back with != 0.
                reply.writeInt(((_result) ? 1 : 0));
                break;
            }

            case 19: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setAutoAnswer(data.readInt() != 0);
                reply.writeNoException();
                break;
            }

            case 20: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                final boolean _result = this.isRunning();
                reply.writeNoException();
                reply.writeInt(((_result) ? 1 : 0));
                break;
            }

            case 21: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setKeepAlive(data.readInt() != 0);
                reply.writeNoException();
                break;
            }

            case 22: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setPriority(data.readInt());
                reply.writeNoException();
                break;
            }

            case 23: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                this.setServer(data.readString());
                reply.writeNoException();
                break;
            }

            case 24: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Reads host, then port, then flags, in the proxy's addAccount order.
                this.addAccount(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                break;
            }

            case 25: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Reads an int before a string, which matches findAccount in the proxy writing
                // port first.
                final int _result = this.findAccount(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(_result);
                break;
            }

            case 26: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                final int _result = this.checkPresence(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(_result);
                break;
            }

            case 27: {
                data.enforceInterface("com.talvimex.sip.service.ISipService");
                // Same read layout as case 4, but routed to startCall.
                final int _result = this.startCall(data.readString(), data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(_result);
                break;
            }

            // Answers the system's descriptor query. No token is checked, and unlike the numbered
            // codes the reply holds only the string, with no exception header.
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.talvimex.sip.service.ISipService");
                break;
            }

            default: {
                // Binder.onTransact handles the remaining system codes and returns false for codes
                // it does not recognise.
                retval = super.onTransact(code, data, reply, flags);
                break;
            }
        }

        return retval;
    }
}
