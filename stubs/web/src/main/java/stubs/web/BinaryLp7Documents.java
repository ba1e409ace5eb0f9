/*
 * Stand-in for the part of the platform server that makes the binary LP7
 * documents (com.tordafen.lp7) it serves to LP7Client: a DER CMS SignedData
 * encapsulating the file, with the platform's appellation signature whose
 * signed ESS content-hints attribute names the file.
 */
package stubs.web;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class BinaryLp7Documents {

	/**
	 * Makes the LP7 document of a file.
	 * 
	 * @param content
	 *            the file's bytes
	 * @param fileName
	 *            its name with its extension, e.g. "report.pdf"
	 * @param key
	 *            the platform's RSA key
	 * @param cert
	 *            its certificate, included in the document
	 * @return the document's DER
	 */
	public static byte[] make(byte[] content, String fileName, PrivateKey key, X509Certificate cert) throws Exception {
		ASN1EncodableVector attributes;
		CMSSignedDataGenerator generator;

		attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_contentHint, new DERSet(new ContentHints(CMSObjectIdentifiers.data, new DERUTF8String(fileName)))));
		generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		generator.addCertificates(new JcaCertStore(java.util.Collections.singleton(cert)));
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded(ASN1Encoding.DER);
	}
}
