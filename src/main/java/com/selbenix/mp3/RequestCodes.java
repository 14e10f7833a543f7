package com.selbenix.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, each one not used before in this process, so that
 * PendingIntents differing only in their extras are not taken as one.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
