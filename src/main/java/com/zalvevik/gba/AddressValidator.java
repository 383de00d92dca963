package com.zalvevik.gba;

/** Skeleton. */
public final class AddressValidator {

	private AddressValidator() {
	}

	public static boolean isValid(final String text) {
		return false;
	}
}
