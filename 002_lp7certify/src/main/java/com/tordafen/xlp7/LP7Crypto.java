package com.tordafen.xlp7;

/**
 * Cryptographic names used with XML LP7 documents.
 */
public final class LP7Crypto
{
	/* SHA-1 digest (JCA name) */
	public static final String DIGEST_SHA1 = "SHA-1";

	/* SHA-256 digest (JCA name), e.g. for the time-stamp imprint */
	public static final String DIGEST_SHA256 = "SHA-256";

	/**
	 * No instance.
	 */
	private LP7Crypto()
	{
	}
}
