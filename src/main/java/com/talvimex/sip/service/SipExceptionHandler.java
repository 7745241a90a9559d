/*
 * Uncaught-exception handler that writes each stack frame of the throwable to the error log, one
 * line per frame. It then passes the same thread and throwable on to the handler it wraps, if one
 * was given.
 */
package com.talvimex.sip.service;

import java.lang.Thread.UncaughtExceptionHandler;

import com.jalvatra.util.Log;

public class SipExceptionHandler implements UncaughtExceptionHandler {
	final SipService service;

	private UncaughtExceptionHandler defaultHandler;

	public SipExceptionHandler(SipService service, UncaughtExceptionHandler defaultHandler) {
		this.service = service;
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

		if (throwable != null) {
			 StackTraceElement[] stack = throwable.getStackTrace();

			if (stack != null) {
				for (StackTraceElement s : stack) {
					// Each line reads class:method (file:line); a missing file name prints as
					// null, and an unknown line prints as a negative number.
					Log.error(String.format("%s:%s (%s:%d)",
							s.getClassName(),
							s.getMethodName(),
							s.getFileName(),
							s.getLineNumber()));
				}
			}
		}

		if (this.defaultHandler != null)
			this.defaultHandler.uncaughtException(thread, throwable);
	}

}
