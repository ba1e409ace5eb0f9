package com.tordafen.xlp7;

import com.tordafen.xlp7.exceptions.LP7Exception;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;

/**
 * Makes and validates the XML-DSig signatures of XML LP7 documents (JDK's
 * <code>javax.xml.crypto.dsig</code>). Each signature references elements of the
 * same document by their <code>Id</code> (exclusive canonicalization, SHA-256
 * digests) and carries its signer's certificate path in its <code>KeyInfo</code>,
 * the signer's certificate first.
 */
public final class LP7XmlSignature
{
	/* JDK XML-DSig sign context property: the Provider of the java.security.Signature */
	private static final String SIGNATURE_PROVIDER_PROPERTY = "org.jcp.xml.dsig.internal.dom.SignatureProvider";

	/* JDK XML-DSig validate context property: secure validation (refuses SHA-1 signatures) */
	private static final String SECURE_VALIDATION_PROPERTY = "org.jcp.xml.dsig.secureValidation";

	/**
	 * No instance.
	 */
	private LP7XmlSignature()
	{
	}

	/**
	 * Signs elements of a document and appends the <code>ds:Signature</code> to a parent element.
	 * @param parent Element the signature is appended to
	 * @param id Id of the <code>ds:Signature</code> (its SignatureValue gets <code>id + "-value"</code>)
	 * @param referenceIds Ids of the signed elements of the document
	 * @param objects <code>ds:Object</code>s of the signature (may be referenced too), or <code>null</code>
	 * @param methodId Signature method URI, e.g. <code>http://www.w3.org/2001/04/xmldsig-more#rsa-sha256</code>
	 * @param key Signing key
	 * @param provider Provider the key signs through, or <code>null</code> for the installed providers
	 * @param certificatePath Signer's certificate path, put in <code>KeyInfo</code>
	 * @return The signature made
	 * @throws Exception if the signature cannot be made
	 */
	public static XMLSignature sign(Element parent, String id, List<String> referenceIds, List<XMLObject> objects, String methodId, PrivateKey key, Provider provider, X509Certificate[] certificatePath) throws Exception
	{
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

		/* One reference per Id */
		DigestMethod digestMethod = factory.newDigestMethod(DigestMethod.SHA256, null);
		List<Transform> transforms = Collections.singletonList(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
		List<Reference> references = new ArrayList<Reference>();
		for (int i = 0; i < referenceIds.size(); i++)
		{
			references.add(factory.newReference("#" + referenceIds.get(i), digestMethod, transforms, null, null));
		}
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null), factory.newSignatureMethod(methodId, null), references);

		/* Certificate path in KeyInfo */
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(Arrays.asList(certificatePath))));

		XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, objects, id, id + "-value");
		DOMSignContext signContext = new DOMSignContext(key, parent);
		signContext.setDefaultNamespacePrefix("ds");
		if (provider != null)
		{
			signContext.setProperty(SIGNATURE_PROVIDER_PROPERTY, provider);
		}
		signature.sign(signContext);
		return signature;
	}

	/**
	 * Validates a <code>ds:Signature</code> (its value and every reference) with the
	 * public key of the first certificate of its <code>KeyInfo</code>.
	 * @param signatureElement The <code>ds:Signature</code> element
	 * @throws LP7Exception if the signature does not validate
	 */
	static void validate(Element signatureElement) throws LP7Exception
	{
		String id = signatureElement.getAttributeNS(null, "Id");
		boolean valid;
		try
		{
			DOMValidateContext validateContext = new DOMValidateContext(new CertificateKeySelector(), signatureElement);

			/* Documents may hold rsa-sha1 signatures, which secure validation refuses */
			validateContext.setProperty(SECURE_VALIDATION_PROPERTY, Boolean.FALSE);
			valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext).validate(validateContext);
		}
		catch (Exception exception)
		{
			throw new LP7Exception("Cannot validate the signature " + id, exception);
		}
		if (!valid)
		{
			throw new LP7Exception("Invalid signature " + id);
		}
	}

	/**
	 * Selects the public key of the first certificate of the KeyInfo.
	 */
	private static class CertificateKeySelector extends KeySelector
	{
		/**
		 * {@inheritDoc}
		 */
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException
		{
			if (keyInfo != null)
			{
				for (Object content : keyInfo.getContent())
				{
					if (content instanceof X509Data)
					{
						for (Object certificate : ((X509Data) content).getContent())
						{
							if (certificate instanceof X509Certificate)
							{
								final Key key = ((X509Certificate) certificate).getPublicKey();
								return new KeySelectorResult()
								{
									public Key getKey()
									{
										return key;
									}
								};
							}
						}
					}
				}
			}
			throw new KeySelectorException("No certificate in KeyInfo");
		}
	}
}
