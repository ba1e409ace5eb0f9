package com.tordafen.xlp7;

import java.io.IOException;

/**
 * The parameters of an RFC 3161 time-stamp request (HTTP POST of
 * <code>application/timestamp-query</code>). The request itself is made by the
 * binary LP7 format's {@link com.tordafen.lp7.LP7TimeStampProtocolParams}.
 */
public class LP7TimeStampProtocolParams
{
	/* The time-stamp request of the binary LP7 format */
	private com.tordafen.lp7.LP7TimeStampProtocolParams params;

	/**
	 * LP7TimeStampProtocolParams constructor.
	 * @param url URL of the time-stamp authority (port 80 when it names none)
	 * @param digest JCA name of the imprint's digest, e.g. {@link LP7Crypto#DIGEST_SHA256}
	 */
	public LP7TimeStampProtocolParams(String url, String digest)
	{
		params = new com.tordafen.lp7.LP7TimeStampProtocolParams(com.tordafen.lp7.LP7TimeStampProtocolParams.PROTOCOL_HTTP, url, 80, digest);
	}

	/**
	 * Asks the time-stamp authority for a token over the data.
	 * @param data The time-stamped data (digested here)
	 * @return The DER of the time-stamp token
	 * @throws IOException if the request fails
	 */
	public byte[] getTimeStampToken(byte[] data) throws IOException
	{
		return params.getTimeStampToken(data);
	}
}
