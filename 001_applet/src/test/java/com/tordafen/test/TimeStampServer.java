/*
 * Runs an RFC 3161 time-stamp authority on a free localhost port. start creates a fresh RSA key
 * and a self-signed certificate whose critical extended key usage is time stamping. It builds a
 * token generator that signs with SHA256withRSA under the ETSI policy and embeds the certificate.
 * It then answers each request body with an encoded time-stamp response. stop works only after
 * start, since the server is created there.
 */
package com.tordafen.test;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;
import org.bouncycastle.util.CollectionStore;

import com.sun.net.httpserver.*;

/**
 * An RFC 3161 time-stamp authority on localhost, for tests: start() gives its URL.
 */
public class TimeStampServer
{
	/**
	 * Null until start creates and binds it.
	 */
	private HttpServer server;

	public String start() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test TSA");
		X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
		/* 0.4.0.2023.1.1: the ETSI baseline time-stamp policy */
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(
				"SHA256withRSA", keyPair.getPrivate(), certificate), new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(TSPAlgorithms.SHA1)), new ASN1ObjectIdentifier("0.4.0.2023.1.1"));
		tokens.addCertificates(new CollectionStore(Collections.singleton(certificate)));
		// TSPAlgorithms.ALLOWED is the set of request digest algorithms accepted. LP7DocumentTest
		// asks for SHA-1 imprints.
		final TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					// The serial number is System.nanoTime, so successive tokens get different
					// serials. Any parse or generation failure is rethrown as IOException.
					byte[] response = responses.generate(new TimeStampRequest(exchange.getRequestBody()),
							BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
					exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
					// Sends the exact length of the encoded response, followed by its bytes.
					exchange.sendResponseHeaders(200, response.length);
					exchange.getResponseBody().write(response);
					exchange.close();
				}
				catch (Exception e)
				{
					throw new IOException(e);
				}
			}
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}
}
