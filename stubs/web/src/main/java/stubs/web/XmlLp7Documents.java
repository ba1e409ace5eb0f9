/*
 * Stand-in for the part of the platform's web server that makes the XML LP7
 * documents LP7Certify fetches (url_get_lp7document): a file and the platform's
 * appellation signature over it, in the layout of com.tordafen.xlp7.LP7Document.
 */
package stubs.web;

import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7XmlSignature;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlLp7Documents
{
	/**
	 * Makes the XML LP7 document the platform serves.
	 * @param content The file
	 * @param fileName The file's name (name.ext)
	 * @param key The platform's RSA key, which makes the appellation signature (rsa-sha256)
	 * @param cert The platform's certificate, put in the appellation signature's KeyInfo
	 * @return The document's XML
	 * @throws Exception if the document cannot be made
	 */
	public static byte[] make(byte[] content, String fileName, PrivateKey key, X509Certificate cert) throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElementNS(null, "LP7Document");
		document.appendChild(root);
		Element contentElement = document.createElementNS(null, LP7Document.CONTENT);
		contentElement.setAttributeNS(null, LP7Document.ID, "content");
		contentElement.setIdAttributeNS(null, LP7Document.ID, true);
		contentElement.setAttributeNS(null, "FileName", fileName);
		contentElement.setTextContent(Base64.getEncoder().encodeToString(content));
		root.appendChild(contentElement);

		/* The appellation signature over the content */
		LP7XmlSignature.sign(root, "appellation", Collections.singletonList("content"), null, SignatureMethod.RSA_SHA256, key, null, new X509Certificate[]
		{
			cert
		});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}
}
