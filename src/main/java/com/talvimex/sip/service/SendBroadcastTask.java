/*
 * Runnable that, when run, sends a broadcast carrying only the stored action through the stored
 * SipService.
 */
package com.talvimex.sip.service;

import android.content.Intent;

class SendBroadcastTask implements Runnable {

	final SipService service;
	final String action;

	SendBroadcastTask(SipService service, String action) {
		this.service = service;
		this.action = action;
	}

	@Override
	public void run() {
		final Intent intent = new Intent(action);
		this.service.sendBroadcast(intent);
	}
}
