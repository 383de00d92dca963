package com.zalvevik.gba;

/**
 * Checks the address of a Wi-Fi link: an IPv4 address in dotted form, as the server shows it and
 * its NFC record carries. Host names are refused: the caller resolves on the UI thread, where a
 * name lookup is not allowed.
 */
public final class AddressValidator {

	private static final String BYTE = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	private AddressValidator() {
	}

	public static boolean isValid(final String text) {
		return text != null && text.matches("(" + BYTE + "\\.){3}" + BYTE);
	}
}
