package com.tordafen.xlp7;

import com.tordafen.xlp7.exceptions.LP7Exception;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An XML LP7 document: a file and the XML-DSig signatures made over it.
 * <p><b>Layout</b> (elements without namespace; <code>ds</code> is
 * <code>http://www.w3.org/2000/09/xmldsig#</code>; every signature references
 * elements of the document by their <code>Id</code>, with exclusive canonicalization
 * and SHA-256 digests, and carries its signer's certificate path in
 * <code>ds:KeyInfo</code>, the signer's certificate first):
 * <pre>
 * &lt;LP7Document&gt;
 *   &lt;Content Id="content" FileName="name.ext"&gt;<i>the file, base64</i>&lt;/Content&gt;
 *   &lt;ds:Signature Id="appellation"&gt;      <i>the platform's appellation signature: #content</i>
 *   &lt;OriginalSignature Id="original-1"&gt;  <i>one per original signature, numbered from 1</i>
 *     &lt;ds:Signature Id="original-1-document"&gt;  <i>document signature: #content, #original-1-properties</i>
 *       ...&lt;ds:SignatureValue Id="original-1-document-value"&gt;...
 *       &lt;ds:Object Id="original-1-properties"&gt;
 *         &lt;SignedProperties&gt;
 *           &lt;SignerCertificatePath&gt;&lt;X509Certificate&gt;<i>base64</i>&lt;/X509Certificate&gt;...&lt;/SignerCertificatePath&gt;
 *           &lt;SignatureProductionPlace&gt;
 *             &lt;City/&gt;&lt;StateOrProvince/&gt;&lt;PostalCode/&gt;&lt;CountryName/&gt;  <i>each only when given</i>
 *           &lt;/SignatureProductionPlace&gt;
 *           &lt;SpecialMention/&gt;  <i>only when given</i>
 *         &lt;/SignedProperties&gt;
 *       &lt;/ds:Object&gt;
 *     &lt;/ds:Signature&gt;
 *     &lt;ds:Signature Id="original-1-structure"&gt;  <i>structure signature: #content, #appellation,
 *       every earlier OriginalSignature, #original-1-document; KeyInfo: the transaction certificate</i>
 *     &lt;UnsignedProperties&gt;  <i>only with time-stamps</i>
 *       &lt;SignatureTimeStamp&gt;<i>RFC 3161 token (DER, base64) over the document signature's value</i>&lt;/SignatureTimeStamp&gt;...
 *     &lt;/UnsignedProperties&gt;
 *   &lt;/OriginalSignature&gt;
 *   ...
 * &lt;/LP7Document&gt;
 * </pre>
 * A structure signature covers the document as it stands when it is made, so the
 * signatures added later leave it valid.
 */
public class LP7Document
{
	/* Element and attribute names */
	public static final String ID = "Id";
	public static final String CONTENT = "Content";
	public static final String ORIGINAL_SIGNATURE = "OriginalSignature";
	public static final String UNSIGNED_PROPERTIES = "UnsignedProperties";
	public static final String SIGNATURE_TIME_STAMP = "SignatureTimeStamp";

	/* The XML document */
	private Document document;

	/**
	 * LP7Document constructor.
	 * @param document The XML document, its <code>Id</code> attributes declared as XML ids
	 */
	LP7Document(Document document)
	{
		this.document = document;
	}

	/**
	 * @return The XML document
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * Validates every XML signature of the document and every time-stamp against
	 * the value of the document signature it stamps.
	 * @throws LP7Exception if one of them fails
	 */
	public void verify() throws LP7Exception
	{
		/* XML signatures */
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < signatures.getLength(); i++)
		{
			LP7XmlSignature.validate((Element) signatures.item(i));
		}

		/* Time-stamps: UnsignedProperties/SignatureTimeStamp in an OriginalSignature */
		NodeList timeStamps = document.getElementsByTagName(SIGNATURE_TIME_STAMP);
		for (int i = 0; i < timeStamps.getLength(); i++)
		{
			Element originalSignature = (Element) timeStamps.item(i).getParentNode().getParentNode();
			Element signatureValue = (Element) originalSignature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
			try
			{
				com.tordafen.lp7.LP7TimeStampProtocolParams.verifyTimeStampToken(Base64.getMimeDecoder().decode(timeStamps.item(i).getTextContent()), Base64.getMimeDecoder().decode(signatureValue.getTextContent()));
			}
			catch (Exception exception)
			{
				throw new LP7Exception("Invalid time-stamp in " + originalSignature.getAttributeNS(null, ID), exception);
			}
		}
	}

	/**
	 * Writes the document as XML (UTF-8).
	 * @param outputStream Where to write
	 * @throws IOException if the document cannot be written
	 */
	public void write(OutputStream outputStream) throws IOException
	{
		try
		{
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(outputStream));
		}
		catch (TransformerException transformerException)
		{
			throw new IOException(transformerException);
		}
	}
}
