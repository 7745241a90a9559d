package com.talvimex.sip.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Not a test: starts the SIP service in its host as Android does (create, start command, bind),
 * then, as a client app does, registers the account given by -Dsip.user, -Dsip.password and
 * -Dsip.host and prints what the service reports. sipserver/sipserver.sh app runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ServiceController<SipService> controller = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		SipServiceApi service = SipServiceStub.asInterface(controller.get().onBind(new Intent()));
		// Lets the service finish starting on its handler thread before the account is registered.
		shadowOf(controller.get().handler.getLooper()).idle();
		service.registerAccount(System.getProperty("sip.user"), System.getProperty("sip.password"),
				System.getProperty("sip.host"), 300, null, null, false, false);
		// Lets the handler act on the registration, so the status printed below reflects it.
		shadowOf(controller.get().handler.getLooper()).idle();
		System.out.println("isRunning: " + service.isRunning());
		System.out.println("getStatus: " + service.getStatus());
		System.out.println("isRegistered: " + service.isRegistered(0));
		System.out.println("getAccountName: " + service.getAccountName(0));
		// shutdown unregisters the account before the service is destroyed.
		service.shutdown();
		controller.destroy();
	}
}
