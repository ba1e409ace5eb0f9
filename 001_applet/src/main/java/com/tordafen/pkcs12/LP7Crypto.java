package com.tordafen.pkcs12;

import java.security.NoSuchAlgorithmException;

/**
 * Digest algorithm names by OID.
 */
public class LP7Crypto
{
	private final static String[][] DIGESTS = {
		{ "1.3.14.3.2.26", "SHA-1", "SHA1" }, //$NON-NLS-1$
		{ "2.16.840.1.101.3.4.2.4", "SHA-224", "SHA224" }, //$NON-NLS-1$
		{ "2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256" }, //$NON-NLS-1$
		{ "2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384" }, //$NON-NLS-1$
		{ "2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512" } //$NON-NLS-1$
	};

	/**
	 * Gets the MessageDigest name of a digest algorithm.
	 * @param oid The OID of the digest algorithm.
	 * @return The name, for example "SHA-256".
	 * @throws NoSuchAlgorithmException if the OID is not a known digest
	 */
	public static String getDigestAlgorithmName(String oid) throws NoSuchAlgorithmException
	{
		return find(oid)[1];
	}

	/**
	 * Gets the Signature name of a digest algorithm with a key algorithm.
	 * @param digestOid The OID of the digest algorithm.
	 * @param keyAlgorithm The key algorithm, for example "RSA".
	 * @return The name, for example "SHA256withRSA".
	 * @throws NoSuchAlgorithmException if the OID is not a known digest
	 */
	public static String getDigestWithSignatureAlgorithmName(String digestOid, String keyAlgorithm)
		throws NoSuchAlgorithmException
	{
		return find(digestOid)[2] + "with" + keyAlgorithm; //$NON-NLS-1$
	}

	private static String[] find(String oid) throws NoSuchAlgorithmException
	{
		for (int i = 0; i < DIGESTS.length; i++)
		{
			if (DIGESTS[i][0].equals(oid))
			{
				return DIGESTS[i];
			}
		}
		throw new NoSuchAlgorithmException("Unknown digest algorithm OID : " + oid); //$NON-NLS-1$
	}
}
