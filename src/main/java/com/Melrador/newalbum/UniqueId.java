package com.Melrador.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on each call.
 */
public final class UniqueId {
	private static final AtomicInteger last = new AtomicInteger();

	private UniqueId() {
	}

	/**
	 * Starts from zero, so the first code is 1; the codes are shared by all callers.
	 */
	public static int next() {
		return last.incrementAndGet();
	}
}
