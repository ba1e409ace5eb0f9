package com.tordafen.xlp7.signature;

import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7SignatureProductionPlace;

import java.security.cert.X509Certificate;

/**
 * Prepares an original signature of an XML LP7 document.
 */
public class LP7OriginalSignatureFactory
{
	/* The signed document */
	private LP7Document document;

	/* Method of the document signature */
	private String signatureMethodId;

	/* Signer identification (optional) */
	private LP7SignatureProductionPlace signatureProductionPlace;
	private X509Certificate[] signerCertificatePath;
	private X509Certificate transactionCertificate;
	private String specialMention;

	/**
	 * LP7OriginalSignatureFactory constructor.
	 * @param document The document to sign
	 * @param signatureMethodId XML-DSig signature method URI of the document signature,
	 * e.g. <code>http://www.w3.org/2001/04/xmldsig-more#rsa-sha256</code>
	 */
	public LP7OriginalSignatureFactory(LP7Document document, String signatureMethodId)
	{
		this.document = document;
		this.signatureMethodId = signatureMethodId;
	}

	/**
	 * @param signatureProductionPlace Where the signature is produced (signed property), or <code>null</code>
	 */
	public void setSignatureProductionPlace(LP7SignatureProductionPlace signatureProductionPlace)
	{
		this.signatureProductionPlace = signatureProductionPlace;
	}

	/**
	 * @param signerCertificatePath The signer's certificate path (signed property), or <code>null</code>
	 */
	public void setSignerCertificatePath(X509Certificate[] signerCertificatePath)
	{
		this.signerCertificatePath = signerCertificatePath;
	}

	/**
	 * @param transactionCertificate Certificate of the structure signing key, put in the
	 * structure signature's <code>KeyInfo</code>
	 */
	public void setTransactionCertificate(X509Certificate transactionCertificate)
	{
		this.transactionCertificate = transactionCertificate;
	}

	/**
	 * @param specialMention The special mention (signed property), or <code>null</code>
	 */
	public void setSpecialMention(String specialMention)
	{
		this.specialMention = specialMention;
	}

	/**
	 * @return The original signature to be made with these parameters
	 */
	public LP7OriginalSignature generateSignature()
	{
		return new LP7OriginalSignature(document, signatureMethodId, signatureProductionPlace, signerCertificatePath, transactionCertificate, specialMention);
	}
}
