/*
 * Runs the LP7Certify applet inside an AppletPage against a PlatformDouble, which serves an XML
 * LP7 document built by document(). In the signing test, the platform also talks to a
 * TimeStampServer, and the document the applet uploads is parsed, verified and inspected. The
 * blank-token test resets SoftHsm and polls the applet's status pane for the certificate error.
 * Each test stops the servers it started in its finally block.
 */
package com.tordafen.applet.lp7certify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordafen.test.SoftHsm;

import com.tordafen.test.AppletPage;
import com.tordafen.test.PlatformDouble;
import com.tordafen.test.TimeStampServer;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.LP7XmlSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JEditorPane;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Job 9: LP7Certify as a page runs it. LP7Certify never releases its PKCS#11
 * library, so the blank token comes first (name order), before the token store
 * is made for the job.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LP7CertifyTest
{
	/**
	 * The tests take the button label and the expected error text from the applet's own bundle, so
	 * they match whatever the default locale shows.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.tordafen.applet.lp7certify.Internationalization");

	/* The XML LP7 document the platform serves: a file and its appellation signature */
	private static byte[] document(PlatformDouble platform) throws Exception
	{
		// The document is built without a namespace-aware factory; the Content Id is declared as
		// an XML id at 891 so that the "#content" reference of the appellation signature can be
		// resolved while signing.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElementNS(null, "LP7Document");
		document.appendChild(root);
		Element content = document.createElementNS(null, LP7Document.CONTENT);
		content.setAttributeNS(null, LP7Document.ID, "content");
		content.setIdAttributeNS(null, LP7Document.ID, true);
		content.setTextContent("SGVsbG8gd29ybGQh");
		root.appendChild(content);
		// Signs with the platform key through the installed providers (null provider), with no
		// ds:Object, and puts the platform certificate alone in KeyInfo.
		LP7XmlSignature.sign(root, "appellation", Collections.singletonList("content"), null, SignatureMethod.RSA_SHA256,
				platform.keys.getPrivate(), null, new X509Certificate[] { platform.certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// These serialized bytes are what the platform serves at /document.xml.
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
			// The PIN goes into the first text field of the page (index 0).
			page.type(0, AppletPage.PIN);
			page.click(BUNDLE.getString("button.ok.text"));
			assertEquals(platform.url("/next"), String.valueOf(page.next()));
			// An empty system id makes getInstance parse without one; verify() then checks the
			// appellation, document and structure signatures, and the time-stamp against the
			// document signature's value.
			LP7Document signed = LP7DocumentFactory.getInstance(new ByteArrayInputStream(platform.post().file), "");
			signed.verify();
			// Signing a document with no earlier OriginalSignature yields exactly one, numbered
			// original-1.
			assertEquals(1, signed.getDocument().getElementsByTagName(LP7Document.ORIGINAL_SIGNATURE).getLength());
			NodeList timeStamps = signed.getDocument().getElementsByTagName(LP7Document.SIGNATURE_TIME_STAMP);
			assertEquals(1, timeStamps.getLength());
			/* SHA-256 for the signatures and the time-stamp imprint */
			NodeList methods = signed.getDocument().getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod");
			// Every ds:SignatureMethod in the document must be RSA-SHA256, including the
			// platform's appellation signature.
			for (int i = 0; i < methods.getLength(); i++)
			{
				assertEquals(SignatureMethod.RSA_SHA256, ((Element) methods.item(i)).getAttribute("Algorithm"));
			}
			// The token is CMS signed data; its message imprint OID shows which digest the applet
			// used for the time-stamp request.
			assertEquals(NISTObjectIdentifiers.id_sha256, new TimeStampToken(new CMSSignedData(Base64.getDecoder().decode(
					timeStamps.item(0).getTextContent()))).getTimeStampInfo().getMessageImprintAlgOID());
		}
		finally
		{
			page.close();
			tsa.stop();
			platform.stop();
		}
	}

	@Test
	public void blankTokenIsReportedAsUnreadable() throws Exception
	{
		PlatformDouble platform = new PlatformDouble();
		AppletPage page = new AppletPage(platform, "url_get_lp7document", platform.url("/document.xml"),
				"url_post_lp7document", platform.url("/upload"));
		try
		{
			SoftHsm.reset();
			page.open(new LP7Certify());
			JEditorPane status = page.get(JEditorPane.class, 0);
			String expected = BUNDLE.getString("pkcs11.message.get.certificate.error");
			// Polls at most 300 times, 100 ms apart (about 30 seconds), and stops early once the
			// message appears.
			for (int i = 0; i < 300 && !status.getText().contains(expected); i++)
			{
				Thread.sleep(100);
			}
			// If the assertion fails, the status text is shown as the failure message.
			assertTrue(status.getText(), status.getText().contains(expected));
		}
		finally
		{
			page.close();
			platform.stop();
		}
	}
}
