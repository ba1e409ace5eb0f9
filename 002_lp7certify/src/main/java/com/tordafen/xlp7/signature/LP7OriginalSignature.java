package com.tordafen.xlp7.signature;

import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7SignatureProductionPlace;
import com.tordafen.xlp7.LP7TimeStampProtocolParams;
import com.tordafen.xlp7.LP7XmlSignature;
import com.tordafen.xlp7.exceptions.LP7Exception;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An original signature of an XML LP7 document: the document signature over the
 * content and the signed properties, the structure signature over the document as
 * it then stands, and the time-stamps over the document signature's value (see
 * {@link LP7Document} for the layout).
 */
public class LP7OriginalSignature
{
	/* The signed document */
	private LP7Document document;

	/* Method of the document signature */
	private String signatureMethodId;

	/* Signer identification */
	private LP7SignatureProductionPlace signatureProductionPlace;
	private X509Certificate[] signerCertificatePath;
	private X509Certificate transactionCertificate;
	private String specialMention;

	/**
	 * LP7OriginalSignature constructor (see {@link LP7OriginalSignatureFactory}).
	 */
	LP7OriginalSignature(LP7Document document, String signatureMethodId, LP7SignatureProductionPlace signatureProductionPlace, X509Certificate[] signerCertificatePath, X509Certificate transactionCertificate, String specialMention)
	{
		this.document = document;
		this.signatureMethodId = signatureMethodId;
		this.signatureProductionPlace = signatureProductionPlace;
		this.signerCertificatePath = signerCertificatePath;
		this.transactionCertificate = transactionCertificate;
		this.specialMention = specialMention;
	}

	/**
	 * Adds this original signature to the document.
	 * @param structureKey Structure signing key
	 * @param structureProvider Provider the structure key signs through, or <code>null</code>
	 * @param timeStampProtocolParams One time-stamp is added per non-<code>null</code> entry
	 * @param documentKey Document signing key
	 * @param documentProvider Provider the document key signs through, or <code>null</code>
	 * @param documentVerificationPath Certificate path of the document key, put in the
	 * document signature's <code>KeyInfo</code>
	 * @param methodId XML-DSig signature method URI of the structure signature
	 * @throws LP7Exception if signing fails (the document is then left as it was)
	 */
	public void sign(PrivateKey structureKey, Provider structureProvider, LP7TimeStampProtocolParams[] timeStampProtocolParams, PrivateKey documentKey, Provider documentProvider, X509Certificate[] documentVerificationPath, String methodId) throws LP7Exception
	{
		Document xml = document.getDocument();
		Element root = xml.getDocumentElement();

		/* Ids of the content and of the signatures already there, covered by the structure signature */
		List<String> structureIds = new ArrayList<String>();
		String contentId = null;
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if ((node instanceof Element) && ((Element) node).hasAttributeNS(null, LP7Document.ID))
			{
				structureIds.add(((Element) node).getAttributeNS(null, LP7Document.ID));
				if (LP7Document.CONTENT.equals(node.getNodeName()))
				{
					contentId = ((Element) node).getAttributeNS(null, LP7Document.ID);
				}
			}
		}

		/* The new OriginalSignature block */
		String id = "original-" + (xml.getElementsByTagName(LP7Document.ORIGINAL_SIGNATURE).getLength() + 1);
		Element originalSignature = xml.createElementNS(null, LP7Document.ORIGINAL_SIGNATURE);
		originalSignature.setAttributeNS(null, LP7Document.ID, id);
		originalSignature.setIdAttributeNS(null, LP7Document.ID, true);
		root.appendChild(originalSignature);

		try
		{
			/*
			 * 1) Document signature over the content and the signed properties.
			 */
			Element signedProperties = xml.createElementNS(null, "SignedProperties");
			if (signerCertificatePath != null)
			{
				Element path = appendElement(signedProperties, "SignerCertificatePath", null);
				for (int i = 0; i < signerCertificatePath.length; i++)
				{
					appendElement(path, "X509Certificate", Base64.getEncoder().encodeToString(signerCertificatePath[i].getEncoded()));
				}
			}
			if (signatureProductionPlace != null)
			{
				Element place = appendElement(signedProperties, "SignatureProductionPlace", null);
				String[][] fields = signatureProductionPlace.getFields();
				for (int i = 0; i < fields.length; i++)
				{
					if (fields[i][1] != null)
					{
						appendElement(place, fields[i][0], fields[i][1]);
					}
				}
			}
			if (specialMention != null)
			{
				appendElement(signedProperties, "SpecialMention", specialMention);
			}
			XMLObject properties = XMLSignatureFactory.getInstance("DOM").newXMLObject(Collections.singletonList(new DOMStructure(signedProperties)), id + "-properties", null, null);
			List<String> documentIds = new ArrayList<String>();
			documentIds.add(contentId);
			documentIds.add(id + "-properties");
			XMLSignature documentSignature = LP7XmlSignature.sign(originalSignature, id + "-document", documentIds, Collections.singletonList(properties), signatureMethodId, documentKey, documentProvider, documentVerificationPath);

			/*
			 * 2) Structure signature over the document as it now stands.
			 */
			structureIds.add(id + "-document");
			LP7XmlSignature.sign(originalSignature, id + "-structure", structureIds, null, methodId, structureKey, structureProvider, new X509Certificate[]
			{
				transactionCertificate
			});

			/*
			 * 3) Time-stamps over the document signature's value (unsigned properties).
			 */
			Element unsignedProperties = null;
			for (int i = 0; (timeStampProtocolParams != null) && (i < timeStampProtocolParams.length); i++)
			{
				if (timeStampProtocolParams[i] != null)
				{
					byte[] token = timeStampProtocolParams[i].getTimeStampToken(documentSignature.getSignatureValue().getValue());
					if (unsignedProperties == null)
					{
						unsignedProperties = appendElement(originalSignature, LP7Document.UNSIGNED_PROPERTIES, null);
					}
					appendElement(unsignedProperties, LP7Document.SIGNATURE_TIME_STAMP, Base64.getEncoder().encodeToString(token));
				}
			}
		}
		catch (Exception exception)
		{
			root.removeChild(originalSignature);
			throw new LP7Exception("Cannot sign the LP7 document", exception);
		}
	}

	/**
	 * Appends a new element (no namespace) to a parent.
	 * @param parent The parent element
	 * @param name The element's name
	 * @param text The element's text, or <code>null</code>
	 * @return The new element
	 */
	private static Element appendElement(Element parent, String name, String text)
	{
		Element element = parent.getOwnerDocument().createElementNS(null, name);
		if (text != null)
		{
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}
}
