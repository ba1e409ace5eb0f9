/*
 * Checks Pkcs12AppletUtil by saving a fresh RSA key and self-signed certificate to a .p12 file,
 * loading them back, and requiring an IOException for a wrong password. It then checks that a path
 * is remembered in a properties file. During that test user.home points to a new temporary
 * directory and is restored in the finally block, so the properties file starts absent. A separate
 * test checks LP7Crypto's mapping from digest OIDs to JCA names.
 */
package com.tordafen.pkcs12;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class Pkcs12AppletUtilTest
{
	@Test
	public void p12SavedLoadsBackAndItsPathIsRemembered() throws Exception
	{
		String home = System.getProperty("user.home");
		// A new directory per run, so the first getP12Location call finds no saved path and
		// returns null.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		try
		{
			checkP12();
		}
		finally
		{
			System.setProperty("user.home", home);
		}
	}

	private void checkP12() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test");
		Certificate certificate = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
						new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
		File p12 = Pkcs12AppletUtil.getPkcs12FilePath("user.p12");
		Pkcs12AppletUtil.saveToPkcs12File(p12, "alias", "secret".toCharArray(), keyPair.getPrivate(),
				new Certificate[] { certificate });

		Pkcs12AppletUtil.PrivateKeyAndCertificatePair pair = Pkcs12AppletUtil.loadFromPkcs12File(
				p12.getAbsolutePath(), "secret".toCharArray());
		// Keys are compared by their encodings, since the loaded key is a different object from
		// the one saved.
		assertArrayEquals(keyPair.getPrivate().getEncoded(), pair.getPrivateKey().getEncoded());
		assertEquals(certificate, pair.getCertificate());
		try
		{
			// The file was saved with "secret". Any other password must fail with IOException.
			Pkcs12AppletUtil.loadFromPkcs12File(p12.getAbsolutePath(), "wrong".toCharArray());
			fail("wrong password loaded");
		}
		catch (IOException e)
		{
		}

		String properties = "/.tordafen/applets/p12location.properties";
		// Null before savePkcs12Path. After it, the absolute path saved is read back unchanged.
		assertNull(Pkcs12AppletUtil.getP12Location(properties));
		Pkcs12AppletUtil.savePkcs12Path(properties, p12.getAbsolutePath());
		assertEquals(p12.getAbsolutePath(), Pkcs12AppletUtil.getP12Location(properties));
	}

	@Test
	public void digestNamesByOid() throws Exception
	{
		// The OIDs of SHA-1 and SHA-256. The second method appends "with" and the key algorithm to
		// the digest name without its hyphen.
		assertEquals("SHA-1", LP7Crypto.getDigestAlgorithmName("1.3.14.3.2.26"));
		assertEquals("SHA-256", LP7Crypto.getDigestAlgorithmName("2.16.840.1.101.3.4.2.1"));
		assertEquals("SHA1withRSA", LP7Crypto.getDigestWithSignatureAlgorithmName("1.3.14.3.2.26", "RSA"));
		assertEquals("SHA256withRSA",
				LP7Crypto.getDigestWithSignatureAlgorithmName("2.16.840.1.101.3.4.2.1", "RSA"));
	}
}
