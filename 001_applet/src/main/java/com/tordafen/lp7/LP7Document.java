package com.tordafen.lp7;

import com.tordafen.lp7.cluster.LP7SignerLocation;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.SignerAttribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

/**
 * An LP7 document: a CMS SignedData that encapsulates a file. Its first
 * SignerInfo is the platform's appellation signature; each original signature
 * adds a SignerInfo over the file with:
 * <ul>
 * <li>the signed attributes content-type, message-digest, signing-time, the
 * signer location as CAdES signerLocation (1.2.840.113549.1.9.16.2.17) and the
 * special mention as CAdES signer-attributes (1.2.840.113549.1.9.16.2.18)
 * claiming an X.520 description attribute (2.5.4.13) that holds the text;</li>
 * <li>the unsigned attributes countersignature (1.2.840.113549.1.9.6), the
 * structure key's signature over the signature value, and, when time-stamped,
 * signatureTimeStampToken (1.2.840.113549.1.9.16.2.14), an RFC 3161 token over
 * the signature value.</li>
 * </ul>
 */
public class LP7Document {

	/**
	 * X.520 description.
	 */
	private static final ASN1ObjectIdentifier DESCRIPTION = new ASN1ObjectIdentifier("2.5.4.13");

	private CMSSignedData signedData;

	LP7Document(CMSSignedData signedData) {
		this.signedData = signedData;
	}

	/**
	 * Verifies every signature of the document: each SignerInfo, each of its
	 * countersignatures and each of its signature time-stamp tokens, with the
	 * certificates the document carries.
	 * 
	 * @throws Exception
	 *             when one doesn't verify
	 */
	public void verify() throws Exception {
		Store certificates;
		Iterator signers;
		Iterator counterSigners;
		SignerInformation signer;
		ASN1EncodableVector tokens;
		Attribute attribute;

		certificates = this.signedData.getCertificates();
		signers = this.signedData.getSignerInfos().getSigners().iterator();
		while (signers.hasNext()) {
			signer = (SignerInformation) signers.next();
			verifySigner(signer, certificates);
			counterSigners = signer.getCounterSignatures().getSigners().iterator();
			while (counterSigners.hasNext()) {
				verifySigner((SignerInformation) counterSigners.next(), certificates);
			}
			if (signer.getUnsignedAttributes() == null) {
				continue;
			}
			tokens = signer.getUnsignedAttributes().getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			for (int i = 0; i < tokens.size(); i++) {
				attribute = (Attribute) tokens.get(i);
				for (int j = 0; j < attribute.getAttrValues().size(); j++) {
					LP7TimeStampProtocolParams.verifyTimeStampToken(attribute.getAttrValues().getObjectAt(j).toASN1Primitive().getEncoded(), signer.getSignature());
				}
			}
		}
	}

	private static void verifySigner(SignerInformation signer, Store certificates) throws Exception {
		Collection matches;

		matches = certificates.getMatches(signer.getSID());
		if (matches.isEmpty()) {
			throw new CMSException("No certificate for the signature of " + signer.getSID().getIssuer());
		}
		if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) matches.iterator().next()))) {
			throw new CMSException("The signature of " + signer.getSID().getIssuer() + " doesn't verify");
		}
	}

	/**
	 * @return the document, DER-style with definite lengths but the SET OF
	 *         SignerInfo left in its order (the appellation first)
	 * @throws IOException
	 */
	public byte[] getEncoded() throws IOException {
		return this.signedData.getEncoded(ASN1Encoding.DL);
	}

	/**
	 * @return the file's bytes
	 */
	public byte[] getSignedContent() {
		return (byte[]) this.signedData.getSignedContent().getContent();
	}

	/**
	 * @return the platform's signature, the first SignerInfo
	 */
	public LP7AppellationSignature getAppellationSignature() {
		return new LP7AppellationSignature((SignerInformation) this.signedData.getSignerInfos().getSigners().iterator().next());
	}

	/**
	 * Adds an original signature with software keys (PKCS#12); see
	 * {@link #addOriginalSignature(PrivateKey, Certificate[], Provider, String[], PrivateKey, Certificate[], Provider, String[], LP7SignerLocation, String, LP7TimeStampProtocolParams)}.
	 */
	public void addOriginalSignature(PrivateKey documentKey, Certificate[] documentChain, String[] documentDigests, PrivateKey structureKey, Certificate[] structureChain,
			String[] structureDigests, LP7SignerLocation signerLocation, String specialMention, LP7TimeStampProtocolParams tspParams) throws Exception {
		addOriginalSignature(documentKey, documentChain, null, documentDigests, structureKey, structureChain, null, structureDigests, signerLocation, specialMention, tspParams);
	}

	/**
	 * Adds an original signature: the document key signs the file, the
	 * structure key countersigns that signature, and a time-stamp over the
	 * signature value is added when <code>tspParams</code> is not null. Both
	 * chains' certificates are added to the document.
	 * 
	 * @param documentKey
	 *            the document signing key
	 * @param documentChain
	 *            its certificate first, then its chain
	 * @param documentProvider
	 *            the provider that signs with the key (the token's), or null
	 * @param documentDigests
	 *            digest OIDs, the first is used (see
	 *            {@link com.tordafen.lp7.cluster.LP7Crypto})
	 * @param structureKey
	 *            the structure signing key
	 * @param structureChain
	 *            its certificate first, then its chain
	 * @param structureProvider
	 *            the provider that signs with the key, or null
	 * @param structureDigests
	 *            digest OIDs, the first is used
	 * @param signerLocation
	 *            where the signer signs
	 * @param specialMention
	 *            the signer's special mention, or null
	 * @param tspParams
	 *            the time-stamp authority, or null
	 * @throws Exception
	 *             when signing or time-stamping fails
	 */
	public void addOriginalSignature(PrivateKey documentKey, Certificate[] documentChain, Provider documentProvider, String[] documentDigests, PrivateKey structureKey,
			Certificate[] structureChain, Provider structureProvider, String[] structureDigests, LP7SignerLocation signerLocation, String specialMention,
			LP7TimeStampProtocolParams tspParams) throws Exception {
		ASN1EncodableVector attributes;
		CMSSignedDataGenerator generator;
		SignerInformation signer;
		AttributeTable unsignedAttributes;
		List signers;
		List certificates;
		X509CertificateHolder certificate;

		// The document signature over the content
		attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerLocation, new DERSet(signerLocation.toSignerLocation())));
		if (specialMention != null) {
			attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_signerAttr, new DERSet(new SignerAttribute(
					new org.bouncycastle.asn1.x509.Attribute[] { new org.bouncycastle.asn1.x509.Attribute(DESCRIPTION, new DERSet(new DirectoryString(specialMention))) }))));
		}
		generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(signerInfoGenerator(documentKey, documentChain, documentProvider, documentDigests,
				new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes))));
		signer = (SignerInformation) generator.generate(new CMSProcessableByteArray(getSignedContent()), false).getSignerInfos().getSigners().iterator().next();

		// The structure countersignature over the document signature
		generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(signerInfoGenerator(structureKey, structureChain, structureProvider, structureDigests, null));
		signer = SignerInformation.addCounterSigners(signer, generator.generateCounterSigners(signer));

		// The time-stamp over the document signature
		if (tspParams != null) {
			unsignedAttributes = signer.getUnsignedAttributes().add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
					ContentInfo.getInstance(tspParams.getTimeStampToken(signer.getSignature())));
			signer = SignerInformation.replaceUnsignedAttributes(signer, unsignedAttributes);
		}

		signers = new ArrayList(this.signedData.getSignerInfos().getSigners());
		signers.add(signer);
		certificates = new ArrayList(this.signedData.getCertificates().getMatches(null));
		for (int i = 0; i < documentChain.length + structureChain.length; i++) {
			certificate = new JcaX509CertificateHolder((X509Certificate) (i < documentChain.length ? documentChain[i] : structureChain[i - documentChain.length]));
			if (!certificates.contains(certificate)) {
				certificates.add(certificate);
			}
		}
		this.signedData = CMSSignedData.replaceSigners(this.signedData, new SignerInformationStore(signers));
		this.signedData = CMSSignedData.replaceCertificatesAndCRLs(this.signedData, new CollectionStore(certificates), this.signedData.getAttributeCertificates(),
				this.signedData.getCRLs());
		this.signedData = new CMSSignedData(getEncoded());
	}

	private static SignerInfoGenerator signerInfoGenerator(PrivateKey key, Certificate[] chain, Provider provider, String[] digests,
			CMSAttributeTableGenerator signedAttributes) throws Exception {
		JcaContentSignerBuilder contentSignerBuilder;
		JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder;

		contentSignerBuilder = new JcaContentSignerBuilder(new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(digests[0])) + "with" + key.getAlgorithm());
		if (provider != null) {
			contentSignerBuilder.setProvider(provider);
		}
		signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
		if (signedAttributes != null) {
			signerInfoGeneratorBuilder.setSignedAttributeGenerator(signedAttributes);
		}
		return signerInfoGeneratorBuilder.build(contentSignerBuilder.build(key), (X509Certificate) chain[0]);
	}
}
