package com.tordafen.lp7.cluster;

/**
 * The digest algorithms of the LP7 signatures, as OIDs.
 */
public final class LP7Crypto {

	/**
	 * SHA-256.
	 */
	public static final String DIGEST_SHA256 = "2.16.840.1.101.3.4.2.1";

	private LP7Crypto() {
	}
}
