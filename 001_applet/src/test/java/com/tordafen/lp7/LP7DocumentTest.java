/*
 * Builds a CMS signed-data document with BouncyCastle and checks how LP7Document reads it,
 * verifies it and extends it. The document encapsulates CONTENT and carries a content hint that
 * names "report.pdf". platformDocument creates the key pair and certificate and stores them in the
 * fields. signedDocument calls it first, then reuses that key and chain for a time-stamped
 * signature, so those two calls must stay in that order. The tests then reopen the encoded bytes
 * with BouncyCastle to inspect the added signer, its counter-signature and its time-stamp token,
 * and to corrupt them.
 */
package com.tordafen.lp7;

import static org.junit.Assert.*;

import com.tordafen.lp7.cluster.*;
import com.tordafen.test.TimeStampServer;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;

public class LP7DocumentTest {

	/**
	 * The byte search in changedContentOrSignatureFailsVerify looks for these exact bytes in the
	 * encoding, so the content must be encapsulated verbatim.
	 */
	private static final byte[] CONTENT = "The content of report.pdf".getBytes();

	/**
	 * Set by platformDocument and reused by signedDocument, so one private key makes every
	 * signature in a test.
	 */
	private KeyPair keys;

	private X509Certificate certificate;

	/* The document as the platform makes it, with a key used for every signature */
	private LP7Document platformDocument() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test");
		// Self-signed, with the same name as issuer and subject, and valid for 86400000 ms, which
		// is 24 hours from now.
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
		// The only signed attribute added is a contentHint whose description is "report.pdf". The
		// tests expect the document's file name and extension to be read from this attribute.
		cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).setSignedAttributeGenerator(
				new DefaultSignedAttributeTableGenerator(new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, new DERSet(new ContentHints(
						CMSObjectIdentifiers.data, new DERUTF8String("report.pdf"))))))).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), certificate));
		cms.addCertificate(new JcaX509CertificateHolder(certificate));
		// The true flag encapsulates CONTENT, which lets getSignedContent return it and lets the
		// corruption test find it in the bytes.
		return LP7DocumentFactory.getInstance(cms.generate(new CMSProcessableByteArray(CONTENT), true).getEncoded());
	}

	@Test
	public void platformDocumentVerifiesAndNamesItsFile() throws Exception {
		LP7Document document = platformDocument();
		document.verify();
		// "report.pdf" is split at the dot into the name "report" and the extension "pdf".
		assertEquals("report", document.getAppellationSignature().getContentFileInformation().getFileName());
		assertEquals("pdf", document.getAppellationSignature().getContentFileInformation().getFileExtension());
		assertArrayEquals(CONTENT, document.getSignedContent());
	}

	/* The platform's document with a time-stamped .p12 signature, and its signature */
	private byte[] signedDocument() throws Exception {
		LP7Document document = platformDocument();
		TimeStampServer tsa = new TimeStampServer();
		String[] digests = { LP7Crypto.DIGEST_SHA256 };
		Certificate[] chain = { certificate };
		// The same private key and chain are passed twice, both with SHA-256. The time-stamp
		// parameters name the local TSA's URL and SHA-1, the digest that the imprint check below
		// recomputes.
		document.addOriginalSignature(keys.getPrivate(), chain, digests, keys.getPrivate(), chain, digests, new LP7SignerLocation("FR", "Paris",
				new String[] { "1 rue de la Paix", null }), "Lu et approuvé", new LP7TimeStampProtocolParams(2, tsa.start(), 80, LP7TimeStampAlgorithms.SHA1));
		// The TSA is needed only while signing. Later verification must succeed with the server
		// stopped.
		tsa.stop();
		return document.getEncoded();
	}

	private static SignerInformation signer(byte[] document) throws Exception {
		// Takes the second signer in getSigners order as the signature added by
		// addOriginalSignature, after the platform's first signer.
		return (SignerInformation) new CMSSignedData(document).getSignerInfos().getSigners().toArray()[1];
	}

	@Test
	public void signedDocumentVerifiesWithATimeStampOverItsSignature() throws Exception {
		byte[] encoded = signedDocument();
		LP7Document document = LP7DocumentFactory.getInstance(encoded);
		document.verify();
		assertEquals("report", document.getAppellationSignature().getContentFileInformation().getFileName());
		SignerInformation signer = signer(encoded);
		assertEquals(1, signer.getCounterSignatures().size());
		// The token is the first value of the unsigned signatureTimeStampToken attribute. It is
		// re-encoded as CMS signed data so that TimeStampToken can parse it.
		TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)
				.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
		// The imprint must equal the SHA-1 of the signer's signature value, not of the content.
		// This shows the time stamp covers the signature.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void changedContentOrSignatureFailsVerify() throws Exception {
		byte[] encoded = signedDocument();
		SignerInformation signer = signer(encoded);
		// Three targets to corrupt: the content, the added signer's signature, and the signature
		// of its single counter-signature.
		byte[][] parts = { CONTENT, signer.getSignature(), signer.getCounterSignatures().iterator().next().getSignature() };
		for (int i = 0; i < parts.length; i++) {
			byte[] changed = encoded.clone();
			int at = 0;
			// Scans for the first offset where the part's bytes occur in the encoding.
			while (!Arrays.equals(Arrays.copyOfRange(changed, at, at + parts[i].length), parts[i])) {
				at++;
			}
			// Flips the low bit of the byte 5 positions into the part. Every part is longer than
			// that: the content is 25 bytes, and a 1024-bit RSA signature is 128 bytes.
			changed[at + 5] ^= 1;
			// Any exception from parsing or verifying counts as the expected rejection. Only a
			// normal return fails the test.
			try {
				LP7DocumentFactory.getInstance(changed).verify();
				fail("change " + i + " verified");
			} catch (Exception expected) {
			}
		}
	}
}
