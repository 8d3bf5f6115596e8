package com.evrarel.digest;

import java.security.MessageDigest;

/**
 * Utility class for cryptographic hashing and digest operations.
 * <p>
 * Provides convenient methods for computing MD5, SHA-1, and other hash values
 * from string input.
 * </p>
 */
public class DigestUtils {
	
	/**
	 * Converts a byte array to a hexadecimal string representation.
	 * <p>
	 * Each byte is converted to a two-character hex value (00-ff), providing
	 * a readable ASCII representation of the binary data.
	 * </p>
	 *
	 * @param bytes The byte array to convert
	 * @return The hexadecimal string representation
	 */
	public static String toHex(byte[] bytes) {
		// An empty array gives an empty string, and each byte adds exactly two characters.
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			stringBuffer.append(byteToHex(bytes[i]));
		}
		return stringBuffer.toString();
	}

	/** Array of hexadecimal digit characters for conversion */
	private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	/**
	 * Converts a single byte to its two-character hexadecimal representation.
	 *
	 * @param b The byte value to convert
	 * @return Two-character hex string (e.g., "00" to "ff")
	 */
	private static String byteToHex(byte b) {
		// Java bytes are signed, so negatives are shifted into 0..255. For example, -102 becomes
		// 154, giving 9 and 10, which is "9a".
		int n = b;
		if (n < 0)
			n += 256;
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1] + hexDigits[d2];
	}

	/**
	 * Computes the MD5 hash of a string.
	 *
	 * @param origin Input string to hash
	 * @return Hexadecimal MD5 hash value
	 */
	public static String md5(String origin) {
		// Returns null for null input, as digest does.
		return digest(origin, "MD5");
	}
	
	/**
	 * Computes the digest hash of a string using the specified algorithm.
	 * <p>
	 * This method uses MessageDigest to compute various hash algorithms including
	 * MD5, SHA-1, and SHA-256. The result is encoded as a hexadecimal string.
	 * </p>
	 *
	 * @param origin Input string to hash
	 * @param algorithm Hash algorithm name (e.g., "MD5", "SHA-1", "SHA-256")
	 * @return Hexadecimal hash value, or null if input is invalid or algorithm unavailable
	 */
	public static final String digest(String origin, String algorithm) {
		String result = null;

		// Null input returns null rather than throwing.
		if (origin == null || algorithm == null)
			return null;
		try {
			MessageDigest digester = MessageDigest.getInstance(algorithm);
			// UTF-8 keeps the hash independent of the platform default charset. An unknown
			// algorithm throws NoSuchAlgorithmException, which is caught, so the method returns
			// null.
			byte[] bytes = digester.digest(origin.getBytes("UTF-8"));
			result = toHex(bytes);
		} catch (Exception ignore) {
		}
		return result;
	}
}
