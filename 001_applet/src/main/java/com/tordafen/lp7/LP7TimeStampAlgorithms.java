package com.tordafen.lp7;

/**
 * The digest algorithms of a time-stamp request, as JCA digest names.
 */
public final class LP7TimeStampAlgorithms {

	/**
	 * SHA-1.
	 */
	public static final String SHA1 = "SHA-1";

	/**
	 * SHA-256.
	 */
	public static final String SHA256 = "SHA-256";

	private LP7TimeStampAlgorithms() {
	}
}
