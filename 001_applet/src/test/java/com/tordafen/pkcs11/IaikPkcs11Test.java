/*
 * Tests the PKCS#11 key, certificate, KeyStore and slot-event classes against a SoftHSM token.
 * Before any test, the token is initialised with label "pkcs11" and the user PIN, and one provider
 * is opened for all tests and destroyed at the end. Tests run in name order because b reads the
 * key pair and certificate that a stored under label "me" and ID {7}. The helper signs proves that
 * a private key matches a public key: it signs with the token provider and verifies with the
 * default provider.
 */
package com.tordafen.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.test.SoftHsm;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.utils.RFC2253NameParser;
import iaik.x509.V3Extension;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The PKCS#11 layer on a SoftHSM token, in order: a key pair and its
 * certificate made on the token, then the KeyStore that finds them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IaikPkcs11Test
{
	/**
	 * The user PIN given to initToken and used for every login. The KeyStore test expects "0000"
	 * to be refused.
	 */
	private static final String PIN = "1234";
	/**
	 * Includes an E attribute, so the subject check must map the email OID back to "E" for the RFC
	 * 2253 string to match.
	 */
	private static final String DN = "CN=Me,O=Tordafen,L=Paris,ST=IDF,C=FR,E=me@example.com";
	private static IAIKPkcs11Provider provider;

	@BeforeClass
	public static void open() throws Exception
	{
		// Must run before the provider is created, since SoftHSM reads its store when the library
		// is initialised.
		SoftHsm.initToken("pkcs11", "12345678", PIN);
		provider = new IAIKPkcs11Provider(SoftHsm.LIBRARY);
	}

	@AfterClass
	public static void close()
	{
		// Per SoftHsm, the last destroy finalises the library, after which the store may be reset.
		provider.destroy();
	}

	private static boolean signs(PrivateKey key, PublicKey publicKey) throws Exception
	{
		Signature signature = Signature.getInstance("SHA256withRSA", provider.getProvider());
		signature.initSign(key);
		signature.update(DN.getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(publicKey);
		verifier.update(DN.getBytes());
		return verifier.verify(signature.sign());
	}

	@Test
	public void a_keyPairSignsAndItsCertificateIsStored() throws Exception
	{
		IAIKPkcs11 iaik = provider.getProvider();
		Session session = iaik.getTokenManager().getSession(true);
		session.login(true, PIN.toCharArray());
		// A 1024-bit pair with public exponent bytes 01 00 01, which is 65537, labelled "me" with
		// ID {7}. Both later lookups use this label and ID.
		KeyPair keyPair = IaikPkcs11Key.generateRSAKeyPair(iaik, 1024, new byte[] { 1, 0, 1 }, "me".toCharArray(),
				new byte[] { 7 });
		assertTrue(signs(keyPair.getPrivate(), keyPair.getPublic()));

		Name subject = new RFC2253NameParser(DN).parse();
		// KeyUsage(11) is 1 + 2 + 8, meaning bits 0, 1 and 3. The key usage array checked below
		// must therefore be true at exactly those indexes.
		iaik.x509.X509Certificate certificate = IaikPkcs11Certificate.generateCertificate(subject, subject, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), new byte[] { 1, 2 }, keyPair.getPublic(),
				new V3Extension[] { new KeyUsage(11) });
		certificate.sign(AlgorithmID.sha1WithRSAEncryption, keyPair.getPrivate(), iaik.getName());
		IaikPkcs11Certificate.storeCertificate(session, "me", new byte[] { 7 }, certificate);

		// Reads back by the same label and ID. Verifying with the generated public key proves the
		// stored certificate is the one signed above.
		X509Certificate stored = (X509Certificate) IaikPkcs11Certificate.loadCertificate(session, "me".toCharArray(),
				new byte[] { 7 }, null);
		stored.verify(keyPair.getPublic());
		assertEquals(DN, stored.getSubjectX500Principal().getName(X500Principal.RFC2253,
				Collections.singletonMap("1.2.840.113549.1.9.1", "E")));
		assertArrayEquals(new boolean[] { true, true, false, true, false, false, false, false, false },
				stored.getKeyUsage());
		session.logout();
		session.closeSession();
	}

	@Test
	public void b_keyStoreLogsInAndGivesTheCertificateAndItsKey() throws Exception
	{
		KeyStore keyStore = provider.getKeyStoreInstance();
		try
		{
			// A wrong PIN must make load throw an IOException whose message carries the PKCS#11
			// code CKR_PIN_INCORRECT.
			keyStore.load(null, "0000".toCharArray());
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("CKR_PIN_INCORRECT"));
		}
		keyStore.load(null, PIN.toCharArray());
		// The token holds only the pair from test a, so "me" is the sole alias and a key entry.
		assertEquals(Collections.singletonList("me"), Collections.list(keyStore.aliases()));
		assertTrue(keyStore.isKeyEntry("me"));
		X509Certificate[] chain = (X509Certificate[]) keyStore.getCertificateChain("me");
		assertTrue(signs((PrivateKey) keyStore.getKey("me", PIN.toCharArray()), chain[0].getPublicKey()));
	}

	@Test
	public void c_slotControllerReportsThePresentToken() throws Exception
	{
		final CountDownLatch connected = new CountDownLatch(1);
		// The anonymous subclass counts down on token connect. The present SoftHSM token must be
		// reported within 5 seconds.
		new IaikPkcs11SlotEventController(provider.getProvider().getTokenManager())
		{
			public void actionTokenConnect()
			{
				connected.countDown();
			}
		}.start();
		assertTrue(connected.await(5, TimeUnit.SECONDS));
	}
}
