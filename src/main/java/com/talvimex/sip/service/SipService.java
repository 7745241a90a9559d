/*
 * Runs a SIP user agent inside an Android service. Binder calls from client apps build requests on
 * the JAIN-SIP stack, and the listener callbacks here answer incoming requests and route responses
 * back to whatever sent them. The owner travels as the client transaction's application data: a
 * Call for INVITEs, or a Waiter for REGISTER and MESSAGE, whose latch blocks the binder thread
 * until a final response or TIMEOUT. Accounts and calls live in copy-on-write lists where removed
 * entries become null, so ids stay stable. After a state change a message is posted to the handler
 * thread, and updateStatus derives the status from the lists. initialize must have started the
 * stack before any request; the provider and its listening points are made lazily on the first
 * request.
 */
package com.talvimex.sip.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;
import com.talvimex.sip.util.StringUtils;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP phone service that client apps bind to. SIP goes through the JAIN-SIP stack; the
 * service's own start, status updates and stop run on its handler thread through
 * SipServiceHandler. Account and call ids are their indices in the service's lists.
 */
public class SipService extends Service implements SipListener {

	/**
	 * Prefix of the broadcast actions this service sends and listens for, such as SERVICE_DEINIT,
	 * SERVICE_INITIALIZED and STATUS_CHANGED.
	 */
	static final String ACTION = "com.talvimex.sip.service.";

	/** How long a call waits for the final response to a request, or for a NOTIFY. */
	private static final int TIMEOUT = 5000;

	private final Api binder = new Api();
	/**
	 * Removing an account writes null into its slot rather than shrinking the list, so later ids
	 * never shift. Copy-on-write lets binder threads and stack callbacks iterate while others
	 * append.
	 */
	final List<Account> accounts = new CopyOnWriteArrayList<>();
	/**
	 * Same index scheme as accounts: end() nulls a call's slot and new calls are only appended, so
	 * a call id is never reused.
	 */
	final List<Call> calls = new CopyOnWriteArrayList<>();
	final Map<Integer, Boolean> flags = new ConcurrentHashMap<>();
	/**
	 * Presence waiters, keyed by the Call-ID of their SUBSCRIBE; a NOTIFY carries the same
	 * Call-ID, which is how processRequest finds the waiter.
	 */
	private final Map<String, Waiter> subscriptions = new ConcurrentHashMap<>();

	private HandlerThread thread;
	SipServiceHandler handler;
	private DeinitReceiver receiver;
	private AudioManager audio;
	private PowerManager.WakeLock wakeLock;

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private AuthenticationHelper auth;

	/**
	 * These three fields are volatile because binder threads read them while other threads write
	 * them.
	 */
	private volatile int status;
	private volatile boolean autoAnswer;
	private volatile String server;

	@Override
	public void onCreate() {
		super.onCreate();
		// Wraps whatever default handler was installed, so uncaught exceptions on any thread go
		// through SipExceptionHandler, which is given the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(
				new SipExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
		thread = new HandlerThread("SipService");
		thread.start();
		// The handler needs the thread's looper, so the thread has to be started first.
		handler = new SipServiceHandler(this, thread.getLooper());
		receiver = new DeinitReceiver(this);
		// Lets a SERVICE_DEINIT broadcast reach DeinitReceiver; RECEIVER_EXPORTED lets other apps
		// send it.
		registerReceiver(receiver, new IntentFilter(ACTION + "SERVICE_DEINIT"), RECEIVER_EXPORTED);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SipService:keepAlive");
		// Not reference counted: one release() frees the lock however many times
		// setKeepAlive(true) acquired it, and onDestroy relies on that.
		wakeLock.setReferenceCounted(false);
		handler.sendEmptyMessage(2);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		wakeLock.release();
		// stack is nulled after stopping so that isRunning reports false and updateStatus computes
		// 0.
		if (stack != null)
			stack.stop();
		stack = null;
		thread.quit();
		super.onDestroy();
	}

	/**
	 * Starts the SIP stack; its listening points open with the first account.
	 */
	void initialize() {
		try {
			SipFactory factory = SipFactory.getInstance();
			// Selects the NIST implementation of JAIN-SIP.
			factory.setPathName("gov.nist");
			Properties properties = new Properties();
			// JAIN-SIP requires a stack name; the identity hash keeps it distinct for each service
			// instance.
			properties.setProperty("javax.sip.STACK_NAME", "SipService" + System.identityHashCode(this));
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
			SipStack sipStack = factory.createSipStack(properties);
			addresses = factory.createAddressFactory();
			headers = factory.createHeaderFactory();
			messages = factory.createMessageFactory();
			// The credentials for a digest challenge come from the Waiter stored as the
			// transaction's application data, so only requests sent with a Waiter attached can be
			// authenticated.
			auth = ((SipStackExt) sipStack).getAuthenticationHelper(
					(transaction, realm) -> ((Waiter) transaction.getApplicationData()).account, headers);
			sipStack.start();
			// Assigned only after start succeeds, so on any failure stack stays null and the
			// service reports not running.
			stack = sipStack;
		} catch (Exception e) {
			Log.error("SipService: initialize: " + e);
		}
	}

	void onInitialized() {
		new SendBroadcastTask(this, ACTION + "SERVICE_INITIALIZED").run();
		handler.sendEmptyMessage(1);
	}

	/**
	 * 0 not initialized, 1 initialized, 2 an account registered, 3 a call up; broadcast when it
	 * changes.
	 */
	void updateStatus() {
		// Each check can only raise the value, so the highest state present wins. With the stack
		// up, one registered account and no call up, the result is 2; any call that is up gives 3,
		// even when no account is registered.
		int current = stack == null ? 0 : 1;
		for (Account a : accounts)
			if (a != null && a.registered)
				current = 2;
		for (Call c : calls)
			if (c != null && c.up)
				current = 3;
		// Clients get STATUS_CHANGED only on a real change, not on every update.
		if (current != status) {
			status = current;
			new SendBroadcastTask(this, ACTION + "STATUS_CHANGED").run();
		}
	}

	public int getStatus() {
		return status;
	}

	public boolean isRunning() {
		return stack != null;
	}

	void deinit(int delay) {
		// Posts to the handler after delay milliseconds; shutdown passes 0.
		handler.sendEmptyMessageDelayed(3, delay);
	}

	/**
	 * Synchronized so that two first requests racing from different binder threads create a single
	 * provider.
	 */
	private synchronized SipProvider provider(Account a) throws Exception {
		if (provider == null) {
			// The local address is the one this host sends from towards the account's server.
			DatagramSocket socket = new DatagramSocket();
			// Connecting a UDP socket sends nothing; it only makes the OS choose a route, so
			// getLocalAddress yields the interface that reaches the hop. Port 5060 serves only
			// that lookup, and the split keeps the host of a host:port hop.
			socket.connect(InetAddress.getByName(hop(a).split(":")[0]), 5060);
			String ip = socket.getLocalAddress().getHostAddress();
			// The free port the OS gave this socket is reused for both listening points once the
			// socket is closed.
			int port = socket.getLocalPort();
			socket.close();
			// Built once, from the first account that needs it; every later account shares this
			// address and port.
			SipProvider sipProvider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp"));
			sipProvider.addListeningPoint(stack.createListeningPoint(ip, port, "tcp"));
			sipProvider.addSipListener(this);
			provider = sipProvider;
		}
		return provider;
	}

	/** The account's outbound proxy, else its server, as host:port. */
	private static String hop(Account a) {
		// The proxy string is used as given, so it must be host or host:port. Example: no proxy,
		// host h and port 5070 give h:5070.
		return StringUtils.isEmpty(a.proxy) ? a.host + ":" + a.port : a.proxy;
	}

	private Request request(Account a, String method, String target) throws Exception {
		// The account's tcp setting picks both the listening point used in Via and the transport
		// parameter of the Route.
		String transport = a.tcp ? "tcp" : "udp";
		ListeningPoint point = provider(a).getListeningPoint(transport);
		boolean register = Request.REGISTER.equals(method);
		// REGISTER keeps one Call-ID per account, made on the first registration and reused for
		// refreshes and unregistering, so the registrar sees a single binding; every other request
		// gets a fresh Call-ID.
		if (register && a.callId == null)
			a.callId = provider.getNewCallId().getCallId();
		Address from = addresses.createAddress(a.displayName,
				addresses.createURI("sip:" + a.user + "@" + a.host));
		// CSeq is pre-incremented on the account, so its first request carries 1 and all methods
		// share one rising counter. The From tag is the hex of nanoTime. For REGISTER, To equals
		// From; otherwise To is the target, with no tag.
		Request r = messages.createRequest(addresses.createURI(target), method,
				register ? headers.createCallIdHeader(a.callId) : provider.getNewCallId(),
				headers.createCSeqHeader(++a.cseq, method),
				headers.createFromHeader(from, Long.toHexString(System.nanoTime())),
				headers.createToHeader(register ? from : addresses.createAddress(target), null),
				Collections.singletonList(headers.createViaHeader(point.getIPAddress(), point.getPort(), transport, null)),
				headers.createMaxForwardsHeader(70));
		// A loose-routing Route to the hop makes the stack send every request to the proxy or
		// server, whatever the request URI says.
		r.addHeader(headers.createRouteHeader(addresses.createAddress("sip:" + hop(a) + ";lr;transport=" + transport)));
		// MESSAGE is sent without a Contact; every other request built here gets one.
		if (!Request.MESSAGE.equals(method))
			r.addHeader(contact(a));
		return r;
	}

	private ContactHeader contact(Account a) throws Exception {
		// The UDP listening point shares its address and port with the TCP one, so it serves
		// either transport; the tcp flag only adds the transport parameter.
		ListeningPoint point = provider.getListeningPoint("udp");
		// A configured public address replaces the local ip:port in the Contact.
		String address = StringUtils.isEmpty(a.publicAddress)
				? point.getIPAddress() + ":" + point.getPort() : a.publicAddress;
		return headers.createContactHeader(addresses.createAddress(
				"sip:" + a.user + "@" + address + (a.tcp ? ";transport=tcp" : "")));
	}

	private ContentTypeHeader sdpType() throws Exception {
		return headers.createContentTypeHeader("application", "sdp");
	}

	/** An offer or answer for audio, and video when asked; no media is sent from here. */
	private String sdp(boolean video, String direction) {
		String ip = provider.getListeningPoint("udp").getIPAddress();
		// Ports are fixed at 4000 for audio and 4002 for video. Audio offers payload 0 (PCMU), and
		// video offers payload 96 mapped to H264 at 90 kHz. The direction applies to the whole
		// session; sdp(false, "sendrecv") yields only the audio m= line.
		return "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\na=" + direction
				+ "\r\nm=audio 4000 RTP/AVP 0\r\n" + (video ? "m=video 4002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "");
	}

	private static String body(Message m) {
		// Decoded with the default charset. With no body the result is empty, so the contains
		// checks made by callers simply fail.
		return m.getRawContent() == null ? "" : new String(m.getRawContent());
	}

	/**
	 * Sends a request and waits for its final response, after a digest challenge if one comes;
	 * true for a 2xx.
	 */
	private boolean send(Account a, Request r) throws Exception {
		// The Waiter as application data serves two readers: processResponse, which finishes it,
		// and the auth helper, which takes its account's credentials.
		Waiter w = new Waiter(a);
		ClientTransaction ct = provider.getNewClientTransaction(r);
		ct.setApplicationData(w);
		ct.sendRequest();
		// One TIMEOUT wait covers the whole exchange, including a retried request after a
		// challenge, because the retry carries the same Waiter. On timeout message is null and the
		// result is false.
		Response response = (Response) w.await();
		// Integer division: 200 and 202 both give 2 and count as success, while 401 gives 4.
		return response != null && response.getStatusCode() / 100 == 2;
	}

	private void register(Account a, int expires) {
		boolean registered = false;
		try {
			Request r = request(a, Request.REGISTER, "sip:" + a.host);
			r.addHeader(headers.createExpiresHeader(expires));
			// Success means registered only for a positive expiry, so a 200 to expires 0
			// (unregistering) leaves registered false. An exception also leaves it false.
			registered = send(a, r) && expires > 0;
		} catch (Exception e) {
			Log.error("SipService: register: " + e);
		}
		a.registered = registered;
		handler.sendEmptyMessage(1);
	}

	/** The account at that server, added when there is none. */
	private Account account(String host, int port) {
		// A matching host and port reuse the existing slot; a new account is appended, so its id
		// is the list size before the add.
		int id = binder.findAccount(port, host);
		if (id >= 0)
			return accounts.get(id);
		Account a = new Account(host, port);
		accounts.add(a);
		return a;
	}

	private Account getAccount(int id) {
		// Out-of-range ids and removed (null) slots both give null, so binder methods treat them
		// alike.
		return id >= 0 && id < accounts.size() ? accounts.get(id) : null;
	}

	private Call getCall(int id) {
		return id >= 0 && id < calls.size() ? calls.get(id) : null;
	}

	/** The registered, enabled account that is user or user@host, else the first one. */
	private Account caller(String user) {
		// Scans in id order. Example: alice and bob are both registered and enabled; user "bob"
		// returns bob, while "carol" or null returns alice. Unregistered or disabled accounts are
		// never returned, and with none left the result is null.
		Account first = null;
		for (Account a : accounts) {
			if (a != null && a.registered && a.enabled) {
				if (user != null && (user.equals(a.user) || user.equals(name(a))))
					return a;
				if (first == null)
					first = a;
			}
		}
		return first;
	}

	private static String name(Account a) {
		return new Uri(a.user, a.host, null, "").getUserHost();
	}

	/** A target with no host goes to the server set with setServer, else to the account's. */
	private String target(String target, Account a, boolean sanitize) {
		Uri uri = Uri.parse(target, new Uri(null, null, null, ""));
		// Only makeCall asks for sanitizing; startCall, messages and presence use the target as
		// given.
		if (sanitize)
			uri.sanitizeUser();
		if (StringUtils.isEmpty(uri.getHost()))
			uri = new Uri(uri.getUser(), StringUtils.isEmpty(server) ? a.host : server, null, "");
		return "sip:" + uri.getUri();
	}

	private int call(String target, boolean sanitize, boolean video) {
		// Outgoing calls always go through the first registered, enabled account.
		Account a = caller(null);
		if (a == null)
			return -1;
		try {
			Request r = request(a, Request.INVITE, target(target, a, sanitize));
			r.setContent(sdp(video, "sendrecv"), sdpType());
			Call c = new Call(a, video);
			ClientTransaction ct = provider.getNewClientTransaction(r);
			// With the Call as application data, responses to this INVITE go to the call branch of
			// processResponse.
			ct.setApplicationData(c);
			c.invite = ct;
			c.dialog = ct.getDialog();
			// Added before sending so the call already has an id when it is returned. indexOf
			// finds this object itself, since Call keeps Object's equals.
			calls.add(c);
			ct.sendRequest();
			return calls.indexOf(c);
		} catch (Exception e) {
			Log.error("SipService: call: " + e);
			return -1;
		}
	}

	private void end(Call c) {
		// The slot is nulled rather than removed so the ids of other calls stay valid; a call no
		// longer in the list is ignored.
		int id = calls.indexOf(c);
		if (id >= 0)
			calls.set(id, null);
		handler.sendEmptyMessage(1);
	}

	private Call find(Dialog dialog) {
		// Dialogs are compared by reference, as the objects the stack hands out.
		for (Call c : calls)
			if (c != null && c.dialog == dialog)
				return c;
		return null;
	}

	/** Answers a request; for a call, with its tag and Contact, and an SDP answer to a 200. */
	private void respond(ServerTransaction st, int code, Call c) throws Exception {
		Response r = messages.createResponse(code, st.getRequest());
		if (c != null) {
			ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
			// The tag is set only when the response lacks one, and incoming fixes the Call's tag
			// once, so the 180 and the 200 carry the same tag and open one dialog.
			if (to.getTag() == null)
				to.setTag(c.tag);
			r.addHeader(contact(c.account));
			if (code == 200)
				r.setContent(sdp(c.video, body(st.getRequest()).contains("a=sendonly") ? "recvonly" : "sendrecv"), sdpType());
		}
		st.sendResponse(r);
	}

	private void incoming(ServerTransaction st, Request r) throws Exception {
		// The account is picked by the user part of the request URI, falling back to the first
		// usable account; with none, 480 is sent and no call is made.
		Account a = caller(((SipURI) r.getRequestURI()).getUser());
		if (a == null) {
			respond(st, 480, null);
			return;
		}
		// Video is assumed when the offer has an m=video line.
		Call c = new Call(a, body(r).contains("m=video"));
		c.invite = st;
		c.dialog = st.getDialog();
		c.tag = Long.toHexString(System.nanoTime());
		calls.add(c);
		// Ringing always goes out first; without auto answer the call stays ringing until the peer
		// cancels or endCall rejects it.
		respond(st, 180, c);
		if (autoAnswer) {
			respond(st, 200, c);
			c.up = true;
		}
		handler.sendEmptyMessage(1);
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request r = event.getRequest();
		String method = r.getMethod();
		try {
			// An ACK gets no response.
			if (Request.ACK.equals(method))
				return;
			ServerTransaction st = event.getServerTransaction();
			// The stack may deliver a request without a server transaction; one is made so the
			// request can be answered.
			if (st == null)
				st = provider.getNewServerTransaction(r);
			Call c = find(event.getDialog());
			if (Request.INVITE.equals(method)) {
				// An INVITE with no matching dialog starts a new incoming call; one inside a known
				// call's dialog is a re-INVITE, such as a hold, and gets a 200 with a fresh
				// answer.
				if (c == null)
					incoming(st, r);
				else
					respond(st, 200, c);
				return;
			}
			if (Request.CANCEL.equals(method)) {
				// A CANCEL runs in its own transaction, so ringing incoming calls are matched by
				// Call-ID; each such INVITE gets 487 and its call ends. The CANCEL itself gets 200
				// below.
				for (Call call : calls)
					if (call != null && !call.up && call.invite instanceof ServerTransaction
							&& call.invite.getRequest().getHeader(CallIdHeader.NAME).equals(r.getHeader(CallIdHeader.NAME))) {
						respond((ServerTransaction) call.invite, 487, call);
						end(call);
					}
			} else if (Request.BYE.equals(method) && c != null) {
				// A BYE for an unknown dialog still gets 200 below.
				end(c);
			} else if (Request.MESSAGE.equals(method)) {
				Log.info("SipService: message from " + ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress() + ": " + body(r));
			} else if (Request.NOTIFY.equals(method)) {
				// If checkPresence has already given up, no waiter is found and the NOTIFY is only
				// acknowledged.
				Waiter w = subscriptions.get(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
				if (w != null)
					w.finish(r);
				handler.sendEmptyMessage(1);
			}
			// Any other method reaching this point, for example SUBSCRIBE or INFO, gets 405.
			respond(st, Request.OPTIONS.equals(method) || Request.MESSAGE.equals(method) || Request.NOTIFY.equals(method)
					|| Request.BYE.equals(method) || Request.CANCEL.equals(method) ? 200 : 405, null);
		} catch (Exception e) {
			Log.error("SipService: " + method + ": " + e);
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response r = event.getResponse();
		ClientTransaction ct = event.getClientTransaction();
		// Responses without a client transaction are dropped.
		if (ct == null)
			return;
		Object data = ct.getApplicationData();
		int code = r.getStatusCode();
		try {
			Request sent = ct.getRequest();
			// Only a Waiter's first try is retried. If the sent request already carried
			// credentials, a second 401 or 407 falls through to the Waiter branch and send returns
			// false.
			if ((code == 401 || code == 407) && data instanceof Waiter
					&& sent.getHeader(AuthorizationHeader.NAME) == null
					&& sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
				// The helper builds the retry with credentials and the next CSeq, so the account's
				// counter is bumped to keep later requests above it.
				ClientTransaction retry = auth.handleChallenge(r, ct, provider, 5);
				// The same Waiter rides on the retry, so its final response releases the original
				// send.
				retry.setApplicationData(data);
				((Waiter) data).account.cseq++;
				retry.sendRequest();
			} else if (data instanceof Call && code >= 200) {
				Call c = (Call) data;
				// The caller must ACK a 2xx to an INVITE or re-INVITE itself, through the dialog,
				// using the response's CSeq.
				if (code / 100 == 2) {
					c.dialog.sendAck(c.dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
					c.up = true;
					handler.sendEmptyMessage(1);
				} else if (!c.up) {
					end(c);
				}
			} else if (data instanceof Waiter && code >= 200) {
				((Waiter) data).finish(r);
			}
		} catch (Exception e) {
			Log.error("SipService: response " + code + ": " + e);
		}
	}

	/**
	 * Timeouts are not acted on here; waiters stop on their own after TIMEOUT.
	 */
	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/** One account at one server; its credentials answer that server's digest challenges. */
	static class Account implements UserCredentials {
		/**
		 * Host and port together identify the account, and findAccount matches on both.
		 */
		final String host;
		final int port;
		final Map<String, Integer> properties = new ConcurrentHashMap<>();
		/**
		 * callId holds the REGISTER Call-ID once made; an empty proxy or publicAddress means it is
		 * unused.
		 */
		String user, password, proxy, publicAddress, displayName, callId;
		int expire, flags;
		/**
		 * Shared by all requests of this account; raised in request and after a challenge retry.
		 */
		long cseq;
		boolean tcp;
		/**
		 * Volatile because register sets it after a blocking send while binder threads and status
		 * checks read it.
		 */
		volatile boolean registered;
		/**
		 * New accounts start enabled; caller skips disabled ones.
		 */
		boolean enabled = true;

		Account(String host, int port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public String getUserName() {
			return user;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public String getSipDomain() {
			// The account's host serves as the digest domain.
			return host;
		}
	}

	/**
	 * One call, incoming or outgoing. invite is a ClientTransaction for an outgoing call and a
	 * ServerTransaction for an incoming one, which endCall and the CANCEL handling rely on.
	 */
	static class Call {
		final Account account;
		final boolean video;
		Transaction invite;
		Dialog dialog;
		/**
		 * Local To tag, set only for incoming calls.
		 */
		String tag;
		/**
		 * True once a 2xx to the INVITE was sent or received.
		 */
		volatile boolean up;
		/**
		 * Toggled by holdCall; it chooses sendonly or sendrecv in the re-INVITE offer.
		 */
		boolean held;

		Call(Account account, boolean video) {
			this.account = account;
			this.video = video;
		}
	}

	/** The final response to a request, or the NOTIFY of a subscription, once it comes. */
	static class Waiter {
		final Account account;
		/**
		 * A single count: the first finish releases await, and later finishes only replace the
		 * message.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile Message message;

		Waiter(Account account) {
			this.account = account;
		}

		void finish(Message m) {
			// The message is stored before the count-down, so a woken await sees it.
			message = m;
			done.countDown();
		}

		Message await() throws InterruptedException {
			// The boolean result is ignored; after TIMEOUT ms with no finish, message is still
			// null, which callers take as no answer.
			done.await(TIMEOUT, TimeUnit.MILLISECONDS);
			return message;
		}
	}

	/** The binder that client apps get: each call does its work on the service. */
	private class Api extends SipServiceStub {

		@Override
		public void registerAccount(String username, String password, String host, int expire, String proxy,
				String publicAddress, boolean unregister, boolean tcp) {
			// host may carry a port: "h:5070" gives port 5070 and plain "h" gives 5060. Each call
			// overwrites the account's settings, then registers, blocking up to TIMEOUT.
			String[] hostPort = host.split(":");
			Account a = account(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 5060);
			a.user = username;
			a.password = password;
			a.expire = expire;
			a.proxy = proxy;
			a.publicAddress = publicAddress;
			a.tcp = tcp;
			// Unregistering sends expires 0 but keeps expire, so setEnabled can register again
			// later.
			register(a, unregister ? 0 : expire);
		}

		@Override
		public void shutdown() {
			// Each unregister blocks up to TIMEOUT before the next begins; deinit is posted only
			// after all of them.
			for (Account a : accounts)
				if (a != null && a.registered)
					register(a, 0);
			deinit(0);
		}

		@Override
		public int getStatus() {
			return SipService.this.getStatus();
		}

		@Override
		public int makeCall(String num, boolean video) {
			// makeCall sanitizes the user part and startCall does not; both return a call id or
			// -1.
			return call(num, true, video);
		}

		@Override
		public int startCall(String user, boolean video) {
			return call(user, false, video);
		}

		@Override
		public void setMode(int m) {
			audio.setMode(m);
		}

		@Override
		public void setFlag(int flag, boolean value) {
			flags.put(flag, value);
		}

		@Override
		public String getAccountName(int id) {
			Account a = getAccount(id);
			return a == null ? null : name(a);
		}

		@Override
		public void removeAccount(int id) {
			Account a = getAccount(id);
			if (a != null) {
				if (a.registered)
					register(a, 0);
				// The slot becomes null so other account ids keep their values, and the removed id
				// is never reused.
				accounts.set(id, null);
			}
		}

		@Override
		public boolean sendMessage(String mime, String sipTo, String from, String content, String contentEncoded) {
			Account a = caller(from);
			if (a == null)
				return false;
			try {
				Request r = request(a, Request.MESSAGE, target(sipTo, a, false));
				// Split at the first slash, so text/plain gives text and plain; a type without a
				// slash throws, and the catch turns that into false.
				String[] type = mime.split("/", 2);
				// content wins when it is not empty; otherwise contentEncoded is sent.
				r.setContent(StringUtils.isEmpty(content) ? contentEncoded : content,
						headers.createContentTypeHeader(type[0], type[1]));
				return send(a, r);
			} catch (Exception e) {
				Log.error("SipService: sendMessage: " + e);
				return false;
			}
		}

		@Override
		public void setProperty(int id, String property, int value) {
			Account a = getAccount(id);
			if (a != null)
				a.properties.put(property, value);
		}

		@Override
		public void setEnabled(int id, boolean value) {
			Account a = getAccount(id);
			if (a != null) {
				a.enabled = value;
				// Only accounts that have credentials are touched, and only when the state
				// differs. Disabling a registered account unregisters it; enabling an unregistered
				// one registers it with its stored expire.
				if (a.user != null && value != a.registered)
					register(a, value ? a.expire : 0);
			}
		}

		@Override
		public void setSpeaker(int id, boolean enable) {
			// The id only has to name a live call; speakerphone and microphone mute are
			// device-wide settings.
			if (getCall(id) != null)
				audio.setSpeakerphoneOn(enable);
		}

		@Override
		public void endCall(int id) {
			Call c = getCall(id);
			if (c == null)
				return;
			try {
				// A call that is up ends with a BYE in its dialog. An outgoing call still ringing
				// gets a CANCEL on its INVITE, and an incoming one still ringing gets 486 Busy
				// Here.
				if (c.up) {
					c.dialog.sendRequest(provider.getNewClientTransaction(c.dialog.createRequest(Request.BYE)));
				} else if (c.invite instanceof ClientTransaction) {
					provider.getNewClientTransaction(((ClientTransaction) c.invite).createCancel()).sendRequest();
				} else {
					respond((ServerTransaction) c.invite, 486, c);
				}
			} catch (Exception e) {
				Log.error("SipService: endCall: " + e);
			}
			// The call leaves the list even when the request could not be sent.
			end(c);
		}

		/** Puts the call on hold, or takes it off hold, with a re-INVITE. */
		@Override
		public void holdCall(int id) {
			Call c = getCall(id);
			if (c == null || !c.up)
				return;
			try {
				// Toggled before the offer is built: the first call holds with sendonly, and the
				// next resumes with sendrecv.
				c.held = !c.held;
				Request r = c.dialog.createRequest(Request.INVITE);
				r.addHeader(contact(c.account));
				r.setContent(sdp(c.video, c.held ? "sendonly" : "sendrecv"), sdpType());
				ClientTransaction ct = provider.getNewClientTransaction(r);
				// With the Call as application data, the 2xx is ACKed by the call branch of
				// processResponse.
				ct.setApplicationData(c);
				c.dialog.sendRequest(ct);
			} catch (Exception e) {
				Log.error("SipService: holdCall: " + e);
			}
		}

		@Override
		public void setDisplayName(int id, String name) {
			Account a = getAccount(id);
			if (a != null)
				a.displayName = name;
		}

		@Override
		public void setVolume(int stream, int volume) {
			// Flags 0: no volume UI and no sound.
			audio.setStreamVolume(stream, volume, 0);
		}

		@Override
		public void setMute(int id, boolean mute) {
			if (getCall(id) != null)
				audio.setMicrophoneMute(mute);
		}

		@Override
		public boolean isRegistered(int id) {
			Account a = getAccount(id);
			return a != null && a.registered;
		}

		@Override
		public void setAutoAnswer(boolean value) {
			autoAnswer = value;
		}

		@Override
		public boolean isRunning() {
			return SipService.this.isRunning();
		}

		@Override
		public void setKeepAlive(boolean enabled) {
			if (enabled)
				wakeLock.acquire();
			else
				wakeLock.release();
		}

		@Override
		public void setPriority(int priority) {
			// Changes the priority of the handler thread, not of the binder thread.
			Process.setThreadPriority(thread.getThreadId(), priority);
		}

		@Override
		public void setServer(String server) {
			SipService.this.server = server;
		}

		@Override
		public void addAccount(String host, int port, int flags) {
			// Creates the account when it is missing, but without credentials, so it is not
			// registered until registerAccount.
			account(host, port).flags = flags;
		}

		@Override
		public int findAccount(int port, String host) {
			// Linear scan in id order, skipping removed null slots; returns -1 when no account has
			// that host and port.
			for (int i = 0; i < accounts.size(); i++) {
				Account a = accounts.get(i);
				if (a != null && a.port == port && a.host.equals(host))
					return i;
			}
			return -1;
		}

		/** 1 when the user's presence is open, 0 when closed or unknown, -1 when no NOTIFY came. */
		@Override
		public int checkPresence(String user, boolean notify) {
			// Uses the first registered, enabled account; returns -1 when there is none.
			Account a = caller(null);
			if (a == null)
				return -1;
			String callId = null;
			try {
				Request r = request(a, Request.SUBSCRIBE, target(user, a, false));
				r.addHeader(headers.createEventHeader("presence"));
				r.addHeader(headers.createAcceptHeader("application", "pidf+xml"));
				// With notify the subscription lasts the account's expire; Expires 0 asks for a
				// single NOTIFY with the current state and ends the subscription.
				r.addHeader(headers.createExpiresHeader(notify ? a.expire : 0));
				callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
				Waiter w = new Waiter(a);
				// Registered before sending so that a NOTIFY arriving right away still finds it.
				subscriptions.put(callId, w);
				provider.getNewClientTransaction(r).sendRequest();
				// Waits for the NOTIFY, not for the SUBSCRIBE's response, which carries no
				// application data and is ignored by processResponse.
				Message n = w.await();
				return n == null ? -1 : body(n).contains("<basic>open</basic>") ? 1 : 0;
			} catch (Exception e) {
				Log.error("SipService: checkPresence: " + e);
				return -1;
			} finally {
				// Always removed, so later NOTIFYs for this Call-ID are only acknowledged.
				if (callId != null)
					subscriptions.remove(callId);
			}
		}
	}
}
