/*
 * Drives LPAuth, LPGenCert, LP7Client and two LPUnlockCard classes through an AppletPage against a
 * PlatformDouble that serves the signed document and records what the applets post, then checks
 * where the page navigates, what certificate was posted, the PKCS#12 files written and the token's
 * PINs. Each test gets a fresh platform, and user.home points at a temporary folder, so PKCS#12
 * files and the remembered-path properties land there. tearDown closes the page, stops the
 * platform and restores user.home and java.io.tmpdir. The error-path tests read their expected
 * dialog texts from the applets' resource bundles.
 */
package com.tordafen.applet;

import static com.tordafen.test.AppletPage.PIN;
import static com.tordafen.test.AppletPage.token;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordafen.applet.lp7client.LP7Client;
import com.tordafen.applet.lpauth.LPAuth;
import com.tordafen.applet.lpgencert.LPGenCert;
import com.tordafen.pkcs11.IaikPkcs11Certificate;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.pkcs12.Pkcs12AppletUtil;
import com.tordafen.test.AppletPage;
import com.tordafen.test.PlatformDouble;
import com.tordafen.test.PlatformDouble.Post;
import com.tordafen.test.SoftHsm;
import com.tordafen.test.TimeStampServer;

import iaik.pkcs.pkcs11.Session;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

/**
 * The applets' jobs 2 to 8, 10 and 11 as a page runs them, then their error paths.
 */
public class AppletJobsTest
{
	private static final ResourceBundle AUTH = ResourceBundle.getBundle("com.tordafen.applet.lpauth.Internationalization");
	private static final ResourceBundle GEN = ResourceBundle.getBundle("com.tordafen.applet.lpgencert.Internationalization");
	private static final ResourceBundle LP7 = ResourceBundle.getBundle("com.tordafen.applet.lp7client.Internationalization");
	/**
	 * The path is resolved under user.home by getP12Location and savePkcs12Path, so here it falls
	 * inside the temporary folder.
	 */
	private static final String REMEMBERED = "/.tordafen/applets/p12location.properties";
	private static final String NEW_PIN = "nouveau1";
	private static final byte[] CONTENT = "The content of report.pdf".getBytes();
	private static final X500Principal SUBJECT = new X500Principal("CN=Jean Dupont,O=Tordafen,C=FR");
	/**
	 * Read at class load, before setUp moves user.home, so that tearDown can put back the real
	 * values.
	 */
	private static final String HOME = System.getProperty("user.home");
	private static final String TMP = System.getProperty("java.io.tmpdir");
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	private PlatformDouble platform;
	private AppletPage page;
	private String next;

	@Before
	public void setUp() throws Exception
	{
		platform = new PlatformDouble();
		platform.documents.put("/document", platform.lp7(CONTENT, "report.pdf"));
		next = platform.url("/next");
		// This is set after the platform is made; from here on every Pkcs12AppletUtil path
		// resolves into this test's own folder, so tests never see each other's files.
		System.setProperty("user.home", home.getRoot().getPath());
	}

	@After
	public void tearDown()
	{
		if (page != null)
		{
			// page stays null when a test never called open.
			page.close();
		}
		platform.stop();
		System.setProperty("user.home", HOME);
		System.setProperty("java.io.tmpdir", TMP);
	}

	private <T extends JApplet> T open(T applet, String... params)
	{
		// The page is kept in the field so that tearDown closes it; job08 closes its first page
		// before opening a second one here.
		page = new AppletPage(platform, params);
		return page.open(applet);
	}

	/* A .p12 of password "secret" */
	private String p12() throws Exception
	{
		// user.p12 lands in the temporary home, and it holds the platform double's own key and
		// certificate.
		File file = Pkcs12AppletUtil.getPkcs12FilePath("user.p12");
		Pkcs12AppletUtil.saveToPkcs12File(file, "user", "secret".toCharArray(), platform.keys.getPrivate(),
				new Certificate[] { platform.certificate });
		return file.getPath();
	}

	/* Logs in to the token as the user or the security officer; returns the user's certificate */
	private static Certificate login(boolean user, String pin) throws Exception
	{
		// Each call opens its own provider and destroys it in finally; when this is the library's
		// only reference, that finalizes the library and ends the login, so the next call or
		// applet starts afresh.
		IAIKPkcs11Provider provider = new IAIKPkcs11Provider(SoftHsm.LIBRARY);
		try
		{
			Session session = provider.getProvider().getTokenManager().getSession(true);
			session.login(user, pin.toCharArray());
			// The certificate labelled "user" with id {1} is read within the session, whichever
			// role logged in.
			return IaikPkcs11Certificate.loadCertificate(session, "user".toCharArray(), new byte[] { 1 }, null);
		}
		finally
		{
			provider.destroy();
		}
	}

	@Test
	public void job02_lpAuthSignsTheChallengeOnTheToken() throws Exception
	{
		// The certificate read from the token before the applet runs must be the one the platform
		// receives.
		Certificate certificate = token(platform).certificate();
		open(new LPAuth(), "keystore_type", "pkcs11");
		page.type(0, PIN);
		page.click("OK");
		assertEquals(platform.url("/welcome"), String.valueOf(page.next()));
		assertEquals(certificate, platform.post().certificate());
	}

	@Test
	public void job03_lpAuthSignsTheChallengeWithAP12AndRemembersItsPath() throws Exception
	{
		platform.challengeDigest = PlatformDouble.SHA1;
		open(new LPAuth(), "keystore_type", "pkcs12");
		String p12 = p12();
		// Text field 1 takes the .p12 path and check box 0 asks for it to be remembered; the
		// properties file must then hold exactly that path.
		page.get(JTextField.class, 1).setText(p12);
		page.get(JCheckBox.class, 0).setSelected(true);
		page.type(0, "secret");
		page.click("OK");
		assertEquals(platform.url("/welcome"), String.valueOf(page.next()));
		assertEquals(p12, Pkcs12AppletUtil.getP12Location(REMEMBERED));
	}

	@Test
	public void job04_lpGenCertMakesTheKeysAndCertificateOnTheToken() throws Exception
	{
		// With token_generate_new_sopin the posted form carries so_pin, and logging in as security
		// officer with it proves the token took that PIN.
		Post post = token(platform, "token_generate_new_sopin", "true");
		X509Certificate certificate = post.certificate();
		assertEquals(SUBJECT, certificate.getSubjectX500Principal());
		assertEquals(certificate, login(false, post.form.get("so_pin")));
	}

	private void genCertP12()
	{
		// The parameters ask for a 1024-bit RSA key under alias "me" in new.p12, which resolves
		// under the temporary home; job05 reopens that file with PIN as its password.
		open(new LPGenCert(), "keystore_type", "pkcs12", "pkcs12_filename", "new.p12", "pkcs12_algorithm_name", "RSA",
				"pkcs12_algorithm_key_size", "1024", "pkcs12_alias", "me");
	}

	@Test
	public void job05_lpGenCertWritesTheP12AndPostsItsCertificate() throws Exception
	{
		genCertP12();
		page.type(0, PIN);
		page.type(1, PIN);
		page.click("OK");
		assertEquals(next, String.valueOf(page.next()));
		X509Certificate certificate = platform.post().certificate();
		assertEquals(SUBJECT, certificate.getSubjectX500Principal());
		assertEquals(certificate, Pkcs12AppletUtil.loadFromPkcs12File(
				Pkcs12AppletUtil.getPkcs12FilePath("new.p12").getPath(), PIN.toCharArray()).getCertificate());
	}

	private void lp7Client(String keyStoreType, String timeStampUrl)
	{
		open(new LP7Client(), "keystore_type", keyStoreType, "url_timestamp", timeStampUrl, "signer_location_country",
				"FR", "signer_location_locality", "Lyon", "special_mention", "Lu et approuv\u00e9");
	}

	/*
	 * The posted document has one more signature, time-stamped over a SHA-256 imprint or not (the
	 * platform verified it)
	 */
	private void assertSigned(boolean timeStamped) throws Exception
	{
		Post post = platform.post();
		// Both the filename and the file form fields are Base64; the name gains ".lp7".
		assertEquals("report.pdf.lp7", new String(Base64.getDecoder().decode(post.form.get("filename"))));
		Object[] signers = new CMSSignedData(Base64.getDecoder().decode(post.form.get("file"))).getSignerInfos()
				.getSigners().toArray();
		// The check then reads the time-stamp attribute from the second signer's unsigned
		// attributes.
		assertEquals(2, signers.length);
		Attribute timeStamp = ((SignerInformation) signers[1]).getUnsignedAttributes()
				.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		assertEquals(timeStamped, timeStamp != null);
		if (timeStamped)
		{
			// The attribute value is a CMS SignedData holding the time-stamp token; the message
			// imprint in its TSTInfo must use SHA-256.
			assertEquals(NISTObjectIdentifiers.id_sha256, new TimeStampToken(new CMSSignedData(timeStamp.getAttrValues()
					.getObjectAt(0).toASN1Primitive().getEncoded())).getTimeStampInfo().getMessageImprintAlgOID());
		}
	}

	/*
	 * LP7Client loads a PKCS#11 provider of its own to sign and never releases it, which keeps the
	 * token store from being made afresh in this JVM: job 6 runs in a JVM of its own (main).
	 */
	@Test
	public void job06_lp7ClientSignsOnTheTokenWithATimeStamp() throws Exception
	{
		// When the job06 property is not set, this class's main is started in a child JVM;
		// -Djob06= defines the property, so the child runs the body below instead of launching
		// again.
		if (System.getProperty("job06") == null)
		{
			Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-exports",
					"java.base/sun.security.provider=ALL-UNNAMED", "-Djob06=", "-cp", System.getProperty("java.class.path"),
					AppletJobsTest.class.getName()).redirectErrorStream(true).start();
			String output = new String(java.getInputStream().readAllBytes());
			// The child's combined output serves as the failure message, and only exit status 0
			// passes.
			assertEquals(output, 0, java.waitFor());
			return;
		}
		token(platform);
		TimeStampServer tsa = new TimeStampServer();
		lp7Client("pkcs11", tsa.start());
		page.type(0, PIN);
		page.click(LP7.getString("button.sign"));
		String shown = String.valueOf(page.next());
		// The time-stamp server is stopped only after the page has navigated.
		tsa.stop();
		assertEquals(next, shown);
		assertSigned(true);
	}

	/**
	 * Runs only job06 and prints the result to standard output, which the parent JVM reads; the
	 * exit status is 0 on success and 1 otherwise.
	 */
	public static void main(String[] args)
	{
		JUnitCore junit = new JUnitCore();
		junit.addListener(new TextListener(System.out));
		System.exit(junit.run(Request.method(AppletJobsTest.class, "job06_lp7ClientSignsOnTheTokenWithATimeStamp"))
				.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void job07_lp7ClientSignsWithTheRememberedP12() throws Exception
	{
		// With the path remembered, LP7Client finds the .p12 without it being typed, and only the
		// password is entered.
		Pkcs12AppletUtil.savePkcs12Path(REMEMBERED, p12());
		lp7Client("pkcs12", null);
		page.type(0, "secret");
		page.click(LP7.getString("button.sign"));
		assertEquals(next, String.valueOf(page.next()));
		assertSigned(false);
	}

	@Test
	public void job08_lp7ClientViewWritesTheContentToTheTempFolder() throws Exception
	{
		// Moving java.io.tmpdir into the temporary folder is what places the viewed content at
		// .tordafen/report.pdf there.
		System.setProperty("java.io.tmpdir", home.getRoot().getPath());
		lp7Client("pkcs12", null);
		page.click(LP7.getString("button.view.content"));
		File file = new File(home.getRoot(), ".tordafen/report.pdf");
		// The file is written off the test thread, so the test polls up to 300 × 100 ms, 30 s,
		// until the file reaches the content's length.
		for (int i = 0; i < 300 && file.length() < CONTENT.length; i++)
		{
			Thread.sleep(100);
		}
		assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));

		/* A content file that the system viewer would run is neither written nor opened */
		final BlockingQueue<String> logged = new LinkedBlockingQueue<String>();
		// Only log messages that name report.exe are queued, so the poll below sees nothing else.
		Logger.getLogger(LP7Client.class.getName()).addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				if (record.getMessage().contains("report.exe"))
				{
					logged.add(record.getMessage());
				}
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		page.close();
		platform.documents.put("/document", platform.lp7(CONTENT, "report.exe"));
		lp7Client("pkcs12", null);
		page.click(LP7.getString("button.view.content"));
		// poll waits up to 60 s and returns null on timeout, which fails the comparison.
		assertEquals("startContentViewer invalid content file name : report.exe", logged.poll(60, TimeUnit.SECONDS));
		assertFalse(new File(home.getRoot(), ".tordafen/report.exe").exists());
	}

	@Test
	public void job10_lpUnlockCardResetsTheUserPin() throws Exception
	{
		Certificate certificate = token(platform).certificate();
		// This is the unlockcard package's LPUnlockCard, set apart from the LPUnlockCard that
		// job11 drives through the page script.
		open(new com.tordafen.applet.unlockcard.LPUnlockCard(), "token_generate_new_sopin", "true");
		page.type(0, NEW_PIN);
		page.type(1, NEW_PIN);
		page.click("OK");
		assertEquals(next, String.valueOf(page.next()));
		page.close();
		Post post = platform.post();
		assertEquals(certificate, post.certificate());
		// login throws when a PIN is refused, so the bare call that follows checks the posted SO
		// PIN as well.
		assertEquals(certificate, login(true, NEW_PIN));
		login(false, post.form.get("so_pin"));
	}

	/*
	 * The page script: setPasswordFocus, the passwords, execute, checkRunning until done (true from
	 * the start), getReturnCode
	 */
	private int unlock(LPUnlockCard applet, String password, String confirmation) throws Exception
	{
		applet.setPasswordFocus();
		page.type(0, password);
		page.type(1, confirmation);
		applet.execute();
		// checkRunning must be true at once after execute; the loop then waits up to 600 × 100 ms,
		// 60 s, for it to turn false.
		assertTrue(applet.checkRunning());
		for (int i = 0; i < 600 && applet.checkRunning(); i++)
		{
			Thread.sleep(100);
		}
		return applet.getReturnCode();
	}

	@Test
	public void job11_olderLpUnlockCardUnlocksAsThePageScriptAsks() throws Exception
	{
		Certificate certificate = token(platform).certificate();
		LPUnlockCard applet = open(new LPUnlockCard());
		assertEquals(LPUnlockCard.RET_OK, unlock(applet, NEW_PIN, NEW_PIN));
		assertEquals(next, String.valueOf(page.next()));
		page.close();
		Post post = platform.post();
		assertEquals(certificate, post.certificate());
		assertEquals(certificate, login(true, NEW_PIN));
		login(false, post.form.get("so_pin"));
	}

	@Test
	public void rule_lpAuthRefusesAnEmptyOrWrongPin() throws Exception
	{
		token(platform);
		open(new LPAuth(), "keystore_type", "pkcs11");
		page.type(0, "");
		page.click("OK");
		assertEquals(AUTH.getString("message.password.is.empty"), page.dialog());
		page.type(0, NEW_PIN);
		page.click("OK");
		assertEquals(AUTH.getString("message.pkcs11.invalid.password"), page.dialog());
		assertTrue(platform.posts.isEmpty());
	}

	@Test
	public void rule_lpAuthRefusesAWrongP12PasswordAndShowsTheServersRefusal() throws Exception
	{
		open(new LPAuth(), "keystore_type", "pkcs12");
		page.get(JTextField.class, 1).setText(p12());
		page.type(0, "wrong");
		page.click("OK");
		assertEquals(AUTH.getString("message.pkcs12.invalid.password"), page.dialog());
		assertTrue(platform.posts.isEmpty());
		/* The server checks a SHA-1 signature where the page asked SHA-256: 401 */
		platform.challengeDigest = PlatformDouble.SHA1;
		page.type(0, "secret");
		page.click("OK");
		assertEquals(AUTH.getString("message.bad.authenticate"), page.dialog());
		assertTrue(page.shown.isEmpty());
	}

	@Test
	public void rule_lpGenCertRefusesShortAndUnconfirmedPasswordsAndShowsAServerError() throws Exception
	{
		genCertP12();
		// Each row holds the password, its confirmation and the bundle key of the expected dialog:
		// the five-letter "short" gets the password.is.empty text, and the second row is a
		// mismatch.
		String[][] cases = { { "short", "short", "password.is.empty" }, { PIN, NEW_PIN, "confirm.password.is.invalid" } };
		for (int i = 0; i < cases.length; i++)
		{
			page.type(0, cases[i][0]);
			page.type(1, cases[i][1]);
			page.click("OK");
			assertEquals(GEN.getString(cases[i][2]), page.dialog());
			/* The applet empties the fields once the dialog is closed */
			while (page.get(JPasswordField.class, 1).getPassword().length > 0)
			{
				Thread.sleep(50);
			}
		}
		assertTrue(platform.posts.isEmpty());
		// The platform answers 500, and the applet must show the server-error dialog and navigate
		// nowhere.
		platform.status = 500;
		page.type(0, PIN);
		page.type(1, PIN);
		page.click("OK");
		assertEquals(GEN.getString("message.server.error"), page.dialog());
		assertTrue(page.shown.isEmpty());
	}

	@Test
	public void rule_olderLpUnlockCardReturnsItsErrorCodes() throws Exception
	{
		token(platform);
		LPUnlockCard applet = open(new LPUnlockCard());
		assertEquals(LPUnlockCard.RET_ERROR_PASSWORD_TOO_SMALL, unlock(applet, "short", "short"));
		assertEquals(LPUnlockCard.RET_ERROR_CONFIRM_PASSWORD, unlock(applet, NEW_PIN, PIN));
		// The changed parameter must take effect on the next execute: no certificate on the token
		// goes by the alias "nobody".
		page.params.put("token_alias", "nobody");
		assertEquals(LPUnlockCard.RET_ERROR_CERTIFICATE_NOT_FOUND, unlock(applet, NEW_PIN, NEW_PIN));
		assertTrue(platform.posts.isEmpty());
	}
}
