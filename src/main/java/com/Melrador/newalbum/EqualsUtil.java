/*
 * Compares two values for equality, treating two nulls as equal.
 */
package com.Melrador.newalbum;

/**
 * Null-safe equality.
 */
public final class EqualsUtil {

	private EqualsUtil() {
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
