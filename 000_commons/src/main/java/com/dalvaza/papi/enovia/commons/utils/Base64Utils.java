/*
 * Converts bytes to Base64 text with the basic JDK encoder, which adds no line breaks, and back
 * with the MIME decoder.
 */
package com.dalvaza.papi.enovia.commons.utils;

import java.util.Base64;

public final class Base64Utils {

	private Base64Utils() {
	}

	public static String encodeFromByteArray(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Standard Base64; line breaks are tolerated. */
	public static byte[] decodeToByteArray(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
