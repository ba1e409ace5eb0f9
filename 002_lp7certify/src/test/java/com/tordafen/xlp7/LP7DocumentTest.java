/*
 * Tests signing and verifying LP7 documents end to end. setUp makes one RSA key pair, a
 * one-certificate self-signed path and a local time-stamp server, and every test shares them.
 * platformDocument builds and signs a starting XML document. The tests pass that document through
 * parse, sign and write, in that order, repeating steps as needed. Each test then checks one of
 * three things: that the result verifies, that one changed character makes verify throw
 * LP7Exception, or that a failed signing adds nothing.
 */
package com.tordafen.xlp7;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordafen.test.TimeStampServer;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.signature.LP7OriginalSignatureFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LP7DocumentTest
{
	private static KeyPair keys;
	private static X509Certificate[] path;
	private static TimeStampServer tsa = new TimeStampServer();
	private static String tsaUrl;

	@BeforeClass
	public static void setUp() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Signer");
		// A single self-signed certificate: issuer and subject are the same name, and the same key
		// pair signs it. It serves below both as the signer path and as the transaction
		// certificate.
		path = new X509Certificate[]
		{
			new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())))
		};
		// start() returns the server's URL. The server stays up for every test until tearDown
		// stops it.
		tsaUrl = tsa.start();
	}

	@AfterClass
	public static void tearDown()
	{
		tsa.stop();
	}

	/* The document as the platform makes it (stubs.web.XmlLp7Documents) */
	private static String platformDocument() throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElementNS(null, "LP7Document");
		document.appendChild(root);
		Element content = document.createElementNS(null, "Content");
		content.setAttributeNS(null, "Id", "content");
		// Registering Id as an ID attribute lets the signature's reference to "content" find this
		// element by ID.
		content.setIdAttributeNS(null, "Id", true);
		content.setTextContent("SGVsbG8gd29ybGQh");
		root.appendChild(content);
		LP7XmlSignature.sign(root, "appellation", Collections.singletonList("content"), null, SignatureMethod.RSA_SHA256, keys.getPrivate(), null, path);
		// The document is returned as text, so each test starts from the document as parsed back
		// rather than from this DOM.
		return write(new LP7Document(document));
	}

	private static String write(LP7Document document) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.write(out);
		return out.toString("UTF-8");
	}

	private static LP7Document parse(String xml) throws Exception
	{
		return LP7DocumentFactory.getInstance(new ByteArrayInputStream(xml.getBytes("UTF-8")), "");
	}

	/* LP7Certify's steps: verify, sign */
	private static void sign(LP7Document document, String url) throws Exception
	{
		// Because verify runs first, a document whose existing signatures fail verification throws
		// before any new signature is made.
		document.verify();
		LP7SignatureProductionPlace place = new LP7SignatureProductionPlace();
		place.setCity("Lyon");
		place.setCountryName("FR");
		String method = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		LP7OriginalSignatureFactory factory = new LP7OriginalSignatureFactory(document, method);
		factory.setSignatureProductionPlace(place);
		factory.setSignerCertificatePath(path);
		factory.setTransactionCertificate(path[0]);
		factory.setSpecialMention("Lu et approuv\u00e9");
		Provider provider = new BouncyCastleProvider();
		// The time-stamp array always has one element; when no URL is given, that element is null.
		factory.generateSignature().sign(keys.getPrivate(), provider, new LP7TimeStampProtocolParams[]
		{
			url == null ? null : new LP7TimeStampProtocolParams(url, LP7Crypto.DIGEST_SHA1)
		}, keys.getPrivate(), provider, path, method);
	}

	@Test
	public void signedDocumentVerifiesAfterWriteAndParse() throws Exception
	{
		LP7Document document = parse(platformDocument());
		sign(document, null);
		// The second signing runs on a re-parsed document that already carries the first
		// signature, and only this second signing is time-stamped.
		document = parse(write(document));
		sign(document, tsaUrl);
		String xml = write(document);
		// verify runs on the final text after it is parsed again, so the check covers what was
		// written, not the in-memory document.
		parse(xml).verify();
		// The expected text has no whitespace between elements. The accented mention checks that
		// UTF-8 survives both write and parse.
		assertTrue(xml.contains("<City>Lyon</City><CountryName>FR</CountryName></SignatureProductionPlace><SpecialMention>Lu et approuv\u00e9<"));
		assertTrue(xml.contains("<SignatureTimeStamp>"));
	}

	@Test
	public void changedDocumentFailsVerify() throws Exception
	{
		LP7Document document = parse(platformDocument());
		sign(document, tsaUrl);
		String xml = write(document);
		/* The content, the end of the time-stamp (its TSA signature), the structure signature's value */
		String[] marks = { "</Content>", "</SignatureTimeStamp>", "original-1-structure-value\">" };
		for (int i = 0; i < marks.length; i++)
		{
			// For the first two marks, the character 9 places before the closing tag lies inside
			// that element's value. For the third mark, it lies 9 places after the attribute's
			// closing quote and bracket. For example, if "</Content>" starts at index 300, at is
			// 291.
			int at = xml.indexOf(marks[i]) + (i < 2 ? -9 : marks[i].length() + 9);
			try
			{
				// Swapping A for B, and any other character for A, always changes the text. fail
				// throws AssertionError, which the catch below does not take. So a change that
				// still verifies fails the test, naming its mark.
				parse(xml.substring(0, at) + (xml.charAt(at) == 'A' ? 'B' : 'A') + xml.substring(at + 1)).verify();
				fail(marks[i]);
			}
			catch (LP7Exception expected)
			{
			}
		}
	}

	@Test
	public void failedSigningLeavesDocument() throws Exception
	{
		LP7Document document = parse(platformDocument());
		try
		{
			// The time-stamp request to port 1 of the local host is expected to fail, so signing
			// must throw LP7Exception. The check after it requires that no OriginalSignature was
			// left in the document.
			sign(document, "http://localhost:1/");
			fail();
		}
		catch (LP7Exception expected)
		{
		}
		assertFalse(write(document).contains("OriginalSignature"));
	}
}
