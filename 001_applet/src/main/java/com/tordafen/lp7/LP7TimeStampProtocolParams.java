package com.tordafen.lp7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * The parameters of an RFC 3161 time-stamp request, and the request itself.
 * <p>
 * <code>protocol</code> is the transport of the request: {@link #PROTOCOL_HTTP}
 * (2), an HTTP POST of <code>application/timestamp-query</code> (RFC 3161,
 * section 3.4), is the only one. <code>url</code> is the time-stamp
 * authority's URL; <code>defaultPort</code> is the port used when that URL
 * names none. <code>algorithm</code> is the JCA name of the digest sent as the
 * message imprint (see {@link LP7TimeStampAlgorithms}).
 */
public class LP7TimeStampProtocolParams {

	/**
	 * The HTTP transport of RFC 3161.
	 */
	public static final int PROTOCOL_HTTP = 2;

	private int protocol;

	private String url;

	private int defaultPort;

	private String algorithm;

	/**
	 * @param protocol
	 *            the transport, {@link #PROTOCOL_HTTP}
	 * @param url
	 *            the time-stamp authority's URL
	 * @param defaultPort
	 *            the port used when the URL names none
	 * @param algorithm
	 *            the JCA name of the imprint's digest
	 */
	public LP7TimeStampProtocolParams(int protocol, String url, int defaultPort, String algorithm) {
		this.protocol = protocol;
		this.url = url;
		this.defaultPort = defaultPort;
		this.algorithm = algorithm;
	}

	/**
	 * Asks the time-stamp authority for a token over the data.
	 * 
	 * @param data
	 *            the time-stamped data (digested here)
	 * @return the DER of the TimeStampToken (a CMS ContentInfo)
	 * @throws IOException
	 *             when the request fails or the response doesn't match it
	 */
	public byte[] getTimeStampToken(byte[] data) throws IOException {
		TimeStampRequestGenerator generator;
		TimeStampRequest request;
		TimeStampResponse response;
		byte[] body;
		URL address;
		HttpURLConnection connection;
		OutputStream out;
		InputStream in;
		ByteArrayOutputStream buffer;
		byte[] chunk;
		int n;

		if (this.protocol != PROTOCOL_HTTP) {
			throw new IOException("Unsupported time-stamp transport : " + this.protocol);
		}
		generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		try {
			request = generator.generate(new DefaultDigestAlgorithmIdentifierFinder().find(this.algorithm).getAlgorithm(),
					MessageDigest.getInstance(this.algorithm).digest(data), new BigInteger(64, new SecureRandom()));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		body = request.getEncoded();

		address = new URL(this.url);
		if (address.getPort() == -1) {
			address = new URL(address.getProtocol(), address.getHost(), this.defaultPort, address.getFile());
		}
		connection = (HttpURLConnection) address.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		connection.setRequestProperty("Content-Length", String.valueOf(body.length));
		out = connection.getOutputStream();
		out.write(body);
		out.close();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Time-stamp authority error : HTTP " + connection.getResponseCode());
		}
		in = connection.getInputStream();
		buffer = new ByteArrayOutputStream();
		chunk = new byte[4096];
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		in.close();

		try {
			response = new TimeStampResponse(buffer.toByteArray());
			response.validate(request);
		} catch (TSPException e) {
			throw new IOException(e);
		}
		if (response.getTimeStampToken() == null) {
			throw new IOException("Time-stamp refused : " + response.getStatusString());
		}
		return response.getTimeStampToken().toCMSSignedData().toASN1Structure().getEncoded(ASN1Encoding.DER);
	}

	/**
	 * Verifies a time-stamp token over the data: its message imprint must be
	 * the digest of the data (with the token's own digest algorithm) and its
	 * signature must verify with the TSA certificate it carries.
	 * 
	 * @param token
	 *            the DER of the TimeStampToken
	 * @param data
	 *            the time-stamped data
	 * @throws Exception
	 *             when the token doesn't verify
	 */
	public static void verifyTimeStampToken(byte[] token, byte[] data) throws Exception {
		TimeStampToken timeStampToken;
		DigestCalculator digestCalculator;
		Collection certificates;

		timeStampToken = new TimeStampToken(new CMSSignedData(token));
		digestCalculator = new JcaDigestCalculatorProviderBuilder().build().get(
				new AlgorithmIdentifier(timeStampToken.getTimeStampInfo().getMessageImprintAlgOID()));
		digestCalculator.getOutputStream().write(data);
		if (!Arrays.equals(digestCalculator.getDigest(), timeStampToken.getTimeStampInfo().getMessageImprintDigest())) {
			throw new TSPException("The time-stamp imprint doesn't match the data");
		}
		certificates = timeStampToken.getCertificates().getMatches(timeStampToken.getSID());
		if (certificates.isEmpty()) {
			throw new TSPException("The time-stamp token carries no TSA certificate");
		}
		timeStampToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) certificates.iterator().next()));
	}
}
