package com.jalmefen.sensors.internal.idgenerator;

import java.security.SecureRandom;

/**
 * Technical ids of the database (22 characters), correlation ids of the commands sent to the
 * bricks and request ids.
 */
public class IDGenerator {
	private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom random = new SecureRandom();

	private static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/** a new technical id of 22 characters */
	public String getNewID() {
		return randomString(22);
	}

	/** a correlation id of 12 characters; the answer of a brick carries it in its file name */
	public String createCorrelationID() {
		return randomString(12);
	}

	public String createRequestID() {
		return randomString(16);
	}

	/** makes an id usable in JS file names, variable names and DOM ids */
	public String comformIDToJS(String id) {
		return id.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/**
	 * The nibbled correlation id drops the first character, so its first 7 characters, by which
	 * the answer is searched, differ from those of the id asked before.
	 */
	public static String nibbleCorrelID(String correlId) {
		return correlId.substring(1);
	}
}
