/*
 * Installed as the process-wide default handler by screens such as WebViewActivity. It writes the
 * crash to the log under a fixed tag before the original handler runs.
 */
package com.evsavel.handlers;

import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it on to the handler that was the
 * default before, so a crash still ends as it would have.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler previous;

	public ExceptionHandler() {
		previous = Thread.getDefaultUncaughtExceptionHandler();
		// every screen installs a new one: keep the original handler, not an earlier ExceptionHandler
		while (previous instanceof ExceptionHandler) {
			previous = ((ExceptionHandler) previous).previous;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("evsavel_crash", "Uncaught exception in " + thread.getName(), ex);
		// With no earlier handler, the exception is only logged and nothing else handles it.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
