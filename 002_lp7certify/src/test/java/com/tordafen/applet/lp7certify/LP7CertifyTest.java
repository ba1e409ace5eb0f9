package com.tordafen.applet.lp7certify;

import static org.junit.Assert.assertEquals;

import com.tordafen.test.AppletPage;
import com.tordafen.test.PlatformDouble;
import com.tordafen.test.TimeStampServer;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.LP7XmlSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Job 9: LP7Certify as a page runs it.
 */
public class LP7CertifyTest
{
	/* The XML LP7 document the platform serves: a file and its appellation signature */
	private static byte[] document(PlatformDouble platform) throws Exception
	{
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElementNS(null, "LP7Document");
		document.appendChild(root);
		Element content = document.createElementNS(null, LP7Document.CONTENT);
		content.setAttributeNS(null, LP7Document.ID, "content");
		content.setIdAttributeNS(null, LP7Document.ID, true);
		content.setTextContent("SGVsbG8gd29ybGQh");
		root.appendChild(content);
		LP7XmlSignature.sign(root, "appellation", Collections.singletonList("content"), null, SignatureMethod.RSA_SHA256,
				platform.keys.getPrivate(), null, new X509Certificate[] { platform.certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	@Test
	public void signsTheDocumentOnTheTokenWithATimeStampAndUploadsIt() throws Exception
	{
		PlatformDouble platform = new PlatformDouble();
		TimeStampServer tsa = new TimeStampServer();
		AppletPage page = new AppletPage(platform, "url_get_lp7document", platform.url("/document.xml"),
				"url_post_lp7document", platform.url("/upload"), "url_timestamp", tsa.start(), "signature_city", "Lyon",
				"signature_country_name", "FR", "special_mention", "Lu et approuv\u00e9");
		try
		{
			platform.documents.put("/document.xml", document(platform));
			AppletPage.token(platform);
			page.open(new LP7Certify());
			page.type(0, AppletPage.PIN);
			page.click(ResourceBundle.getBundle("com.tordafen.applet.lp7certify.Internationalization").getString(
					"button.ok.text"));
			assertEquals(platform.url("/next"), String.valueOf(page.next()));
			LP7Document signed = LP7DocumentFactory.getInstance(new ByteArrayInputStream(platform.post().file), "");
			signed.verify();
			assertEquals(1, signed.getDocument().getElementsByTagName(LP7Document.ORIGINAL_SIGNATURE).getLength());
			assertEquals(1, signed.getDocument().getElementsByTagName(LP7Document.SIGNATURE_TIME_STAMP).getLength());
		}
		finally
		{
			page.close();
			tsa.stop();
			platform.stop();
		}
	}
}
