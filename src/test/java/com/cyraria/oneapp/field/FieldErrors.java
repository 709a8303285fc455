package com.cyraria.oneapp.field;

import static org.junit.Assert.assertTrue;

import java.security.InvalidKeyException;

final class FieldErrors {

	private FieldErrors() {
	}

	/**
	 * BadgeUtils' static key is a placeholder: its first use fails with the InvalidKeyException,
	 * later uses in the same run with NoClassDefFoundError naming the class.
	 */
	static void assertBadgeUtilsError(Throwable error) {
		if (error instanceof ExceptionInInitializerError) {
			Throwable cause = error.getCause();
			while (cause != null && !(cause instanceof InvalidKeyException))
				cause = cause.getCause();
			assertTrue(String.valueOf(error.getCause()), cause != null);
		} else {
			assertTrue(String.valueOf(error), error instanceof NoClassDefFoundError && error.getMessage().contains("BadgeUtils"));
		}
	}
}
