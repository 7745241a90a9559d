/*
 * Declares the binder interface client apps use to drive the SIP service: account registration,
 * calls, instant messages, presence and audio settings. Account and call arguments are the list
 * indices the service hands out.
 */
package com.talvimex.sip.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The calls a client app makes on the SIP service, in the order of their transaction codes in
 * SipServiceStub and SipServiceProxy.
 */
public interface SipServiceApi extends IInterface {

	/**
	 * host may include :port, else 5060 is used; unregister sends expires 0 without forgetting
	 * expire.
	 */
	void registerAccount(String username, String password, String host, int expire, String proxy,
			String publicAddress, boolean unregister, boolean tcp) throws RemoteException;

	void shutdown() throws RemoteException;

	int getStatus() throws RemoteException;

	/**
	 * Returns the new call's id, or -1 when no account is usable or sending fails; makeCall
	 * sanitizes the target user, startCall does not.
	 */
	int makeCall(String num, boolean video) throws RemoteException;

	void setMode(int m) throws RemoteException;

	void setFlag(int flag, boolean value) throws RemoteException;

	String getAccountName(int id) throws RemoteException;

	void removeAccount(int id) throws RemoteException;

	/**
	 * Blocks until the final response or the service's timeout; true only for a 2xx.
	 */
	boolean sendMessage(String mime, String sipTo, String from, String content, String contentEncoded)
			throws RemoteException;

	void setProperty(int id, String property, int value) throws RemoteException;

	void setEnabled(int id, boolean value) throws RemoteException;

	void setSpeaker(int id, boolean enable) throws RemoteException;

	void endCall(int id) throws RemoteException;

	/**
	 * Toggles hold, so a second call resumes the call.
	 */
	void holdCall(int id) throws RemoteException;

	void setDisplayName(int id, String name) throws RemoteException;

	void setVolume(int stream, int volume) throws RemoteException;

	void setMute(int id, boolean mute) throws RemoteException;

	boolean isRegistered(int id) throws RemoteException;

	void setAutoAnswer(boolean value) throws RemoteException;

	boolean isRunning() throws RemoteException;

	void setKeepAlive(boolean enabled) throws RemoteException;

	void setPriority(int priority) throws RemoteException;

	void setServer(String server) throws RemoteException;

	void addAccount(String host, int port, int flags) throws RemoteException;

	int findAccount(int port, String host) throws RemoteException;

	int checkPresence(String user, boolean notify) throws RemoteException;

	int startCall(String user, boolean video) throws RemoteException;
}
