/*
 * Receives a broadcast and, when its action is the service-deinit action, passes the intent's
 * "delay" extra (0 when the extra is absent) to SipService.deinit.
 */
package com.talvimex.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeinitReceiver extends BroadcastReceiver {

	final SipService service;

	DeinitReceiver(SipService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.talvimex.sip.service.SERVICE_DEINIT".equals(action)) {
			int delay = intent.getIntExtra("delay", 0);
			this.service.deinit(delay);
		}
	}

}
