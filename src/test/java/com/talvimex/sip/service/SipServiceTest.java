/*
 * Runs the real SIP service under Robolectric against a local SIP server, with two accounts. Each
 * test creates and starts the service, binds to it through the stub and calls the API, then checks
 * the service's fields, broadcasts, logs and device state. Work posted to the service's handler
 * runs only when idle() drains its looper, while traffic on the network is waited for by polling
 * with await. The JVM-wide uncaught-exception handler is swapped for one that collects throwables
 * before the service starts, and restored afterwards.
 */
package com.talvimex.sip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import gov.nist.javax.sip.stack.SIPDialog;

import java.lang.Thread.UncaughtExceptionHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The SIP service against the local Kamailio (sipserver/): alice on 127.0.0.1:5060 over UDP,
 * bob on 127.0.0.1:5080 over TCP, both accounts of one service.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	/**
	 * Collects what the service's crash handler hands on, so the crash test can see it.
	 */
	private final List<Throwable> handedOn = new ArrayList<>();
	private UncaughtExceptionHandler earlier;
	private ServiceController<SipService> controller;
	private SipService service;
	private SipServiceApi api;
	private AudioManager audio;

	@Before
	public void start() {
		earlier = Thread.getDefaultUncaughtExceptionHandler();
		// This must come before the service is created, because the service's handler wraps
		// whatever handler is current as the one it hands on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
		// The service is created and then started with flags 0 and start id 1.
		controller = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		service = controller.get();
		// asInterface yields the API in-process; the proxy test goes through SipServiceProxy
		// instead.
		api = SipServiceStub.asInterface(service.onBind(new Intent()));
		audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// Running the queued start-up work here means every test begins with the service
		// initialized.
		idle();
	}

	@After
	public void stop() throws Exception {
		// shutdown runs before destroy, and the earlier handler is restored last so that no later
		// test sees the collecting one.
		api.shutdown();
		controller.destroy();
		Thread.setDefaultUncaughtExceptionHandler(earlier);
	}

	private void idle() {
		// Runs everything queued on the service's own handler thread looper, which Robolectric
		// otherwise holds back.
		shadowOf(service.handler.getLooper()).idle();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls at most 100 times at 50 ms, about 5 seconds. A timeout returns silently, so
		// callers assert the condition again afterwards.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(50);
	}

	private void registerAliceAndBob() throws Exception {
		// Account ids follow registration order: alice gets 0 and bob 1.
		api.registerAccount("alice", "alice-secret", "127.0.0.1", 300, null, null, false, false);
		api.registerAccount("bob", "bob-secret", "127.0.0.1:5080", 300, null, null, false, true);
		// Registration has finished when registerAccount returns, so no idling or polling is
		// needed before these checks.
		assertTrue(api.isRegistered(0));
		assertTrue(api.isRegistered(1));
	}

	private List<String> broadcasts() {
		// Broadcasts are recorded only after the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(service.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
	}

	private String offerOf(SipService.Call call) {
		// The body of the dialog's last request is the latest session offer that the peer
		// received.
		return new String(((SIPDialog) call.dialog).getLastTransaction().getRequest().getRawContent());
	}

	@Test
	public void startsItsThreadAndStackAndBroadcastsInitialized() throws Exception {
		assertTrue(api.isRunning());
		// Status reads 1 when the service is running with nothing registered, 2 once an account is
		// registered, and 3 while a call is up.
		assertEquals(1, api.getStatus());
		assertTrue(broadcasts().contains("com.talvimex.sip.service.SERVICE_INITIALIZED"));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SipExceptionHandler);
		assertTrue(shadowOf(service.getApplication())
				.getReceiversForIntent(new Intent("com.talvimex.sip.service.SERVICE_DEINIT"))
				.stream().anyMatch(receiver -> receiver instanceof DeinitReceiver));
	}

	@Test
	public void statusFollowsRegistrationAndIsBroadcastOnChange() throws Exception {
		api.registerAccount("alice", "alice-secret", "127.0.0.1", 300, null, null, false, false);
		idle();
		assertEquals(2, api.getStatus());
		List<String> sent = broadcasts();
		assertEquals("com.talvimex.sip.service.STATUS_CHANGED", sent.get(sent.size() - 1));
		// With the seventh argument true, the registration is removed, and the status falls back
		// to 1.
		api.registerAccount("alice", "alice-secret", "127.0.0.1", 300, null, null, true, false);
		idle();
		assertEquals(1, api.getStatus());
	}

	@Test
	public void deinitBroadcastStopsTheServiceOnceItsDelayHasPassed() {
		Intent deinit = new Intent("com.talvimex.sip.service.SERVICE_DEINIT").putExtra("delay", 1000);
		service.sendBroadcast(deinit);
		// At 999 ms of a 1000 ms delay the service is still running; one more millisecond stops
		// it. The service handler is idled after each step as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		idle();
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void shutdownUnregistersAndStops() throws Exception {
		registerAliceAndBob();
		api.shutdown();
		idle();
		assertFalse(api.isRegistered(0));
		assertFalse(api.isRegistered(1));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void crashHandlerLogsEachFrameThenHandsOnToTheEarlierHandler() {
		// Clearing the log first makes the count below cover only this crash.
		ShadowLog.clear();
		RuntimeException crash = new RuntimeException("crash");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		StackTraceElement top = crash.getStackTrace()[0];
		// Each stack frame is logged as class:method (file:line), one line per frame, and the
		// throwable is then passed unchanged to the earlier handler.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(String.format("%s:%s (%s:%d)",
				top.getClassName(), top.getMethodName(), top.getFileName(), top.getLineNumber()))));
		assertEquals(crash.getStackTrace().length, ShadowLog.getLogs().size());
		assertSame(crash, handedOn.get(0));
	}

	@Test
	public void proxyCarriesEachCallWithItsArgumentsInOrder() throws Exception {
		// Every call below is carried through the proxy over the binder, so its arguments must
		// arrive in order.
		SipServiceApi remote = new SipServiceProxy(service.onBind(new Intent()));
		// Nothing listens on 5999: the REGISTER gets through only by the proxy.
		remote.registerAccount("alice", "alice-secret", "127.0.0.1:5999", 300, "127.0.0.1:5060", null, false, true);
		assertTrue(remote.isRegistered(0));
		// findAccount matches on the port and host that the account registered against.
		assertEquals(0, remote.findAccount(5999, "127.0.0.1"));
		assertEquals("alice@127.0.0.1", remote.getAccountName(0));
		// The third argument, 6, is stored as the new account's flags.
		remote.addAccount("127.0.0.1", 5070, 6);
		assertEquals(6, service.accounts.get(remote.findAccount(5070, "127.0.0.1")).flags);
		remote.setProperty(0, "codec", 8);
		remote.setDisplayName(0, "Alice");
		remote.setFlag(4, true);
		assertEquals(Integer.valueOf(8), service.accounts.get(0).properties.get("codec"));
		assertEquals("Alice", service.accounts.get(0).displayName);
		assertTrue(service.flags.get(4));
		assertTrue(remote.sendMessage("text/plain", "alice", "alice@127.0.0.1", "hello", null));
		assertEquals(1, remote.checkPresence("alice", false));
		remote.setServer("127.0.0.1");
		remote.setAutoAnswer(true);
		// With auto-answer on, alice calls herself, and the call comes up without another party.
		int call = remote.makeCall("alice", false);
		await(() -> service.calls.get(call).up);
		idle();
		assertEquals(3, remote.getStatus());
		remote.setMute(call, true);
		remote.setSpeaker(call, true);
		remote.setVolume(AudioManager.STREAM_VOICE_CALL, 2);
		remote.setMode(AudioManager.MODE_IN_COMMUNICATION);
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		// Ending the call leaves a null slot rather than shrinking the list, so call ids stay
		// valid.
		remote.holdCall(call);
		assertTrue(service.calls.get(call).held);
		remote.endCall(call);
		assertNull(service.calls.get(call));
		// A new call gets a higher id, so ids are not reused.
		assertTrue(remote.startCall("sip:alice@127.0.0.1", true) > call);
		remote.setKeepAlive(true);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		remote.setPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// The priority is applied to the service's handler thread, whose tid is read here.
		int tid = ((HandlerThread) service.handler.getLooper().getThread()).getThreadId();
		assertEquals(Process.THREAD_PRIORITY_BACKGROUND, Process.getThreadPriority(tid));
		remote.setEnabled(0, false);
		assertFalse(remote.isRegistered(0));
		// Account 1 is the one added at 5070, so it no longer resolves.
		remote.removeAccount(1);
		assertEquals(-1, remote.findAccount(5070, "127.0.0.1"));
		assertTrue(remote.isRunning());
		remote.shutdown();
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void accountsRegisterWithDigestAuthAndKeepTheirIds() throws Exception {
		registerAliceAndBob();
		assertEquals(1, api.findAccount(5080, "127.0.0.1"));
		assertEquals("bob@127.0.0.1", api.getAccountName(1));
		// Removing account 0 does not renumber bob, who keeps id 1.
		api.removeAccount(0);
		assertEquals(-1, api.findAccount(5060, "127.0.0.1"));
		assertEquals(1, api.findAccount(5080, "127.0.0.1"));
		assertEquals(0, api.checkPresence("alice", false));
		api.setEnabled(1, false);
		assertFalse(api.isRegistered(1));
		// With alice removed and bob disabled, no account can place the call, and -1 comes back.
		assertEquals(-1, api.startCall("bob", false));
		api.setEnabled(1, true);
		assertTrue(api.isRegistered(1));
		// Unknown ids do nothing and read as false, null or -1.
		assertFalse(api.isRegistered(7));
		assertNull(api.getAccountName(-1));
		assertEquals(-1, api.findAccount(5060, "example.org"));
		api.setEnabled(7, true);
		api.endCall(7);
	}

	@Test
	public void aWrongPasswordLeavesTheAccountUnregistered() throws Exception {
		// A rejected digest leaves the account unregistered, and the status stays at 1.
		api.registerAccount("alice", "wrong", "127.0.0.1", 300, null, null, false, false);
		assertFalse(api.isRegistered(0));
		idle();
		assertEquals(1, api.getStatus());
	}

	@Test
	public void theContactCarriesThePublicAddress() throws Exception {
		// Nothing listens at the public address, so bob can't be reached there.
		api.registerAccount("bob", "bob-secret", "127.0.0.1:5080", 300, null, "127.0.0.1:9", false, true);
		// Registration succeeds, but the message fails because the server delivers to the
		// unreachable contact address.
		assertTrue(api.isRegistered(0));
		assertFalse(api.sendMessage("text/plain", "bob", null, "hello", null));
	}

	@Test
	public void aliceCallsBobWhoAnswersHoldsAndHangsUp() throws Exception {
		registerAliceAndBob();
		api.setAutoAnswer(true);
		// The target still reaches bob, so the parentheses do not block the lookup. The true
		// argument asks for video, which bob's side shows.
		int call = api.makeCall("b(o)b", true);
		// Index 1 holds bob's incoming side of the call, next to alice's outgoing one.
		await(() -> service.calls.size() == 2 && service.calls.get(call).up && service.calls.get(1).up);
		idle();
		assertEquals(3, api.getStatus());
		SipService.Call bob = service.calls.get(1);
		assertSame(service.accounts.get(1), bob.account);
		assertTrue(bob.video);

		// The first hold sends bob an offer marked sendonly, and the second takes it back to
		// sendrecv.
		api.holdCall(call);
		await(() -> offerOf(bob).contains("a=sendonly"));
		assertTrue(offerOf(bob).contains("a=sendonly"));
		api.holdCall(call);
		await(() -> offerOf(bob).contains("a=sendrecv"));
		assertTrue(offerOf(bob).contains("a=sendrecv"));

		// Hanging up on alice's side also clears bob's entry, and the status returns to 2 once the
		// handler has run.
		api.endCall(call);
		await(() -> service.calls.get(1) == null);
		assertNull(service.calls.get(1));
		idle();
		assertEquals(2, api.getStatus());
	}

	@Test
	public void aCallNotYetAnsweredIsCancelledOrRejected() throws Exception {
		registerAliceAndBob();
		// Auto-answer is off, so this call stays unanswered; ending it from the caller removes
		// bob's side.
		int cancelled = api.startCall("sip:bob@127.0.0.1", false);
		await(() -> service.calls.size() == 2);
		api.endCall(cancelled);
		await(() -> service.calls.get(1) == null);
		assertNull(service.calls.get(1));

		// The second call takes ids 2 and 3. Ending bob's side, 3, also removes the caller's
		// entry, which leaves only null slots.
		int rejected = api.startCall("bob", false);
		await(() -> service.calls.size() == 4);
		api.endCall(3);
		await(() -> service.calls.get(rejected) == null);
		assertNull(service.calls.get(rejected));
		assertFalse(service.calls.stream().anyMatch(c -> c != null));
	}

	@Test
	public void aCallNeedsATargetAndAnAccount() throws Exception {
		// With no account registered, no call is made; with accounts, an empty target is refused.
		assertEquals(-1, api.makeCall("bob", false));
		registerAliceAndBob();
		assertEquals(-1, api.makeCall("", false));
	}

	@Test
	public void messagesReachARegisteredUserOnly() throws Exception {
		registerAliceAndBob();
		api.setDisplayName(0, "Alice");
		ShadowLog.clear();
		// With an empty body, the last argument is what is logged after the sender, and the sender
		// carries alice's display name.
		assertTrue(api.sendMessage("text/plain", "bob", null, "", "aGVsbG8="));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(log ->
				log.msg.contains("\"Alice\" <sip:alice@127.0.0.1>") && log.msg.endsWith(": aGVsbG8=")));
		// carol has no registration, so the message fails.
		assertFalse(api.sendMessage("text/plain", "carol", null, "hello", null));
	}

	@Test
	public void presenceFollowsRegistration() throws Exception {
		registerAliceAndBob();
		// Presence accepts a bare user or a full sip URI, and it reads 0 once bob's registration
		// has been removed.
		assertEquals(1, api.checkPresence("bob", true));
		api.registerAccount("bob", "bob-secret", "127.0.0.1:5080", 300, null, null, true, true);
		assertEquals(0, api.checkPresence("sip:bob@127.0.0.1", false));
	}

	@Test
	public void settingsReachTheServiceAndTheDevice() throws Exception {
		registerAliceAndBob();
		// A target with no host goes to the server set here: bob is not registered at localhost.
		api.setServer("localhost");
		// A target with an explicit host ignores the server set above.
		assertEquals(0, api.checkPresence("bob", false));
		assertEquals(1, api.checkPresence("bob@127.0.0.1", false));
		api.setKeepAlive(true);
		api.setKeepAlive(false);
		// Turning keep-alive off releases the wake lock taken when it was turned on.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
