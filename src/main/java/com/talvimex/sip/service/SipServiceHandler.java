/*
 * Handler that runs service work on the given Looper's thread and dispatches on msg.what: 1 calls
 * updateStatus, 2 calls initialize and then onInitialized, and 3 logs and calls stopSelf. Any
 * other code is ignored.
 */
package com.talvimex.sip.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvatra.util.Log;

final class SipServiceHandler extends Handler {
	final SipService service;

	public SipServiceHandler(SipService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
			case 1:
				this.service.updateStatus();
				break;

			case 2: {
				this.service.initialize();
				this.service.onInitialized();
			}
				break;

			case 3 : {
				Log.info("SipService stopping...");
				this.service.stopSelf();
			}
				break;
		}
	}

}
