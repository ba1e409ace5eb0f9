/*
 * Stand-in for the platform's web server that the applets talk to: it serves a page for each
 * applet, a challenge for LPAuth, the LP7 documents to sign and an RFC 3161 time-stamp
 * authority, and checks what the applets post (session cookie, signatures, certificates,
 * signed documents). Its keys and certificates are made when it starts.
 */
package stubs.web;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlatformServer
{
	private static final String[] PAGES = { "/lpauth/pkcs11", "/lpauth/pkcs12", "/lpgencert/pkcs11",
			"/lpgencert/pkcs12", "/lp7client/pkcs11", "/lp7client/pkcs12", "/lp7certify", "/unlockcard",
			"/unlockcard/old" };
	private static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";
	/** ETSI EN 319 421 best practices time-stamp policy. */
	private static final String TSA_POLICY_OID = "0.4.0.2023.1.1";

	private final String base;
	private final String library;
	private final byte[] content;
	private final String contentName;
	private final Path received;
	private final AtomicInteger receivedCount = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	/** The sessions by cookie value; each holds its page and, for LPAuth, its challenge. */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	private volatile String soPin = "12345678";
	private final KeyPair platformKeys;
	private final X509Certificate platformCertificate;
	private final TimeStampResponseGenerator timeStampAuthority;
	private BigInteger timeStampSerial = BigInteger.ZERO;

	public static void main(String[] args) throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		int port = Integer.parseInt(args[0]);
		Path contentFile = Paths.get(args[1]);
		PlatformServer platform = new PlatformServer(port, Files.readAllBytes(contentFile),
				contentFile.getFileName().toString(), args.length > 2 ? args[2] : "/usr/lib/softhsm/libsofthsm2.so");
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", platform::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Platform server on " + platform.base + "/ (pages: " + String.join(" ", PAGES) + ")");
		System.out.println("Received files are kept in " + platform.received);
	}

	PlatformServer(int port, byte[] content, String contentName, String library) throws Exception
	{
		this.base = "http://localhost:" + port;
		this.content = content;
		this.contentName = contentName;
		this.library = library;
		this.received = Files.createTempDirectory("platform-received");

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		platformKeys = generator.generateKeyPair();
		platformCertificate = certificate("CN=Platform,O=Tordafen,C=FR", platformKeys, null);
		KeyPair tsaKeys = generator.generateKeyPair();
		X509Certificate tsaCertificate = certificate("CN=Platform TSA,O=Tordafen,C=FR", tsaKeys,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCertificate),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(TSA_POLICY_OID));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(tsaCertificate)));
		timeStampAuthority = new TimeStampResponseGenerator(tokenGenerator,
				new HashSet<ASN1ObjectIdentifier>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256)));
		System.out.println("Platform certificate: " + platformCertificate.getSubjectX500Principal()
				+ ", TSA certificate: " + tsaCertificate.getSubjectX500Principal() + ", content file: " + contentName
				+ " (" + content.length + " bytes), PKCS#11 library: " + library);
	}

	private static X509Certificate certificate(String name, KeyPair keys, ExtendedKeyUsage usage) throws Exception
	{
		X500Name subject = new X500Name(name);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
				new Date(now - 3600000L), new Date(now + 365L * 86400000L), subject, keys.getPublic());
		if (usage != null)
		{
			builder.addExtension(Extension.extendedKeyUsage, true, usage);
		}
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			System.out.println(exchange.getRequestMethod() + " " + path + (cookie != null ? " Cookie: " + cookie : "")
					+ (body.length > 0 ? " (" + body.length + " bytes)" : ""));
			switch (path)
			{
			case "/":
				StringBuilder index = new StringBuilder("<html><body><h1>Platform</h1><ul>\n");
				for (String page : PAGES)
				{
					index.append("<li><a href=\"").append(page).append("\">").append(page).append("</a></li>\n");
				}
				respond(exchange, 200, "text/html", index.append("</ul></body></html>\n").toString().getBytes());
				break;
			case "/lpauth/pkcs11":
			case "/lpauth/pkcs12":
				lpauthPage(exchange, path.substring(8));
				break;
			case "/lpgencert/pkcs11":
			case "/lpgencert/pkcs12":
				lpgencertPage(exchange, path.substring(11));
				break;
			case "/lp7client/pkcs11":
			case "/lp7client/pkcs12":
				lp7clientPage(exchange, path.substring(11));
				break;
			case "/lp7certify":
				page(exchange, "LP7Certify", "com.tordafen.applet.lp7certify.LP7Certify.class", null,
						"token_pkcs11_library", library, "token_key_alias", "lpuser",
						"url_get_lp7document", base + "/lp7certify/document",
						"url_post_lp7document", base + "/lp7certify/post",
						"url_next_page", base + "/next/document-signed",
						"signature_country_name", "FR", "signature_city", "Paris", "signature_postal_code", "75002",
						"signature_state_or_province", "Ile-de-France",
						"special_mention", "Lu et approuv\u00e9", "url_timestamp", base + "/tsa");
				break;
			case "/unlockcard":
			case "/unlockcard/old":
				String[] unlock = { "token_pkcs11_library", library, "token_alias", "lpuser", "token_key_identifier", "1",
						"token_password_minsize", "8", "token_so_pin", soPin,
						"url_post_request", base + "/unlockcard/post", "url_next_page", base + "/next/card-unlocked",
						"url_token_certificate_not_found", base + "/next/certificate-not-found" };
				if (path.endsWith("/old"))
				{
					page(exchange, "LPUnlockCard (older, page script)", "com.tordafen.applet.LPUnlockCard.class",
							"Script: setPasswordFocus, then execute, checkRunning until false, getReturnCode", unlock);
				}
				else
				{
					page(exchange, "LPUnlockCard", "com.tordafen.applet.unlockcard.LPUnlockCard.class", null,
							concat(unlock, new String[] { "token_generate_new_sopin", "true" }));
				}
				break;
			case "/lpauth/post":
				lpauthPost(exchange, form(body));
				break;
			case "/lpgencert/post":
			case "/unlockcard/post":
				certificatePost(exchange, form(body), path.startsWith("/lpgencert"));
				break;
			case "/lp7client/document":
				byte[] binary = BinaryLp7Documents.make(content, contentName, platformKeys.getPrivate(), platformCertificate);
				System.out.println("  binary LP7 document made for " + contentName + ": " + binary.length + " bytes");
				respond(exchange, 200, "application/octet-stream", binary);
				break;
			case "/lp7client/post":
				lp7clientPost(exchange, form(body));
				break;
			case "/lp7certify/document":
				if (session(exchange) != null)
				{
					byte[] xml = XmlLp7Documents.make(content, contentName, platformKeys.getPrivate(), platformCertificate);
					System.out.println("  XML LP7 document made for " + contentName + ": " + xml.length + " bytes");
					respond(exchange, 200, "text/xml", xml);
				}
				break;
			case "/lp7certify/post":
				lp7certifyPost(exchange, body);
				break;
			case "/tsa":
				timeStamp(exchange, body);
				break;
			default:
				if (path.startsWith("/next/"))
				{
					respond(exchange, 200, "text/html", ("<html><body><h1>" + path.substring(6)
							+ "</h1></body></html>\n").getBytes());
				}
				else
				{
					respond(exchange, 404, "text/plain", "Not found\n".getBytes());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			respond(exchange, 400, "text/plain", (e + "\n").getBytes());
		}
		finally
		{
			exchange.close();
		}
	}

	private void lpauthPage(HttpExchange exchange, String type) throws IOException
	{
		byte[] challenge = new byte[32];
		random.nextBytes(challenge);
		String challenge64 = Base64.getEncoder().encodeToString(challenge);
		String[] page = { "keystore_type", type, "challenge", challenge64, "challenge_digest_algorithm", SHA256_OID,
				"url_post_request", base + "/lpauth/post", "url_next_page", base + "/next/authenticated",
				"url_token_certificate_not_found", base + "/next/certificate-not-found",
				"token_pkcs11_library", library, "token_alias", "lpuser", "token_key_identifier", "1" };
		page(exchange, "LPAuth (" + type + ")", "com.tordafen.applet.lpauth.LPAuth.class", null,
				type.equals("pkcs11") ? page : Arrays.copyOf(page, 10));
	}

	private void lpgencertPage(HttpExchange exchange, String type) throws IOException
	{
		long now = System.currentTimeMillis();
		String[] common = { "keystore_type", type, "token_password_minsize", "8",
				"certificate_common_name", "Jean Dupont", "certificate_organization", "Tordafen",
				"certificate_city", "Paris", "certificate_state", "Ile-de-France", "certificate_country_code", "FR",
				"certificate_mail", "jean.dupont@example.com", "certificate_validity_not_before", String.valueOf(now),
				"certificate_validity_not_after", String.valueOf(now + 2 * 365L * 86400000L),
				"url_post_request", base + "/lpgencert/post", "url_next_page", base + "/next/certificate-generated" };
		String[] own = type.equals("pkcs11")
				? new String[] { "token_pkcs11_library", library, "token_alias", "lpuser", "token_key_identifier", "1",
						"token_rsa_key_size", "2048", "token_rsa_exponent", "65537", "token_so_pin", soPin,
						"token_generate_new_sopin", "true" }
				: new String[] { "pkcs12_filename", "lpuser.p12", "pkcs12_algorithm_name", "RSA",
						"pkcs12_algorithm_key_size", "2048", "pkcs12_alias", "lpuser" };
		page(exchange, "LPGenCert (" + type + ")", "com.tordafen.applet.lpgencert.LPGenCert.class", null,
				concat(common, own));
	}

	private void lp7clientPage(HttpExchange exchange, String type) throws IOException
	{
		String[] common = { "keystore_type", type, "url_input_file", base + "/lp7client/document",
				"url_post_request", base + "/lp7client/post", "url_next_page", base + "/next/document-signed",
				"signer_location_country", "FR", "signer_location_locality", "Paris",
				"signer_location_address1", "1 rue de la Paix", "signer_location_address2", "75002 Paris",
				"special_mention", "Lu et approuv\u00e9", "url_timestamp", base + "/tsa" };
		page(exchange, "LP7Client (" + type + ")", "com.tordafen.applet.lp7client.LP7Client.class", null,
				type.equals("pkcs11") ? concat(common, new String[] { "token_pkcs11_library", library, "token_alias", "lpuser" })
						: common);
	}

	private static String[] concat(String[] first, String[] second)
	{
		String[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/**
	 * Answers a page with one applet tag; the page gets a fresh session cookie, remembered with the
	 * page's title and, when given, its challenge.
	 */
	private void page(HttpExchange exchange, String title, String code, String note, String... params) throws IOException
	{
		byte[] id = new byte[16];
		random.nextBytes(id);
		String cookie = "JSESSIONID=" + new BigInteger(1, id).toString(16);
		String challenge = null;
		StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body>\n<h1>" + title
				+ "</h1>\n<applet code=\"" + code + "\" width=\"600\" height=\"300\">\n");
		html.append("<param name=\"cookie_session_id\" value=\"").append(cookie).append("\">\n");
		for (int i = 0; i < params.length; i += 2)
		{
			html.append("<param name=\"").append(params[i]).append("\" value=\"")
					.append(params[i + 1].replace("&", "&amp;").replace("\"", "&quot;")).append("\">\n");
			if (params[i].equals("challenge"))
			{
				challenge = params[i + 1];
			}
		}
		html.append("</applet>\n").append(note != null ? "<p>" + note + "</p>\n" : "").append("</body></html>\n");
		sessions.put(cookie, new String[] { title, challenge });
		System.out.println("  page " + title + ", new session " + cookie + (challenge != null ? ", challenge " + challenge : ""));
		respond(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The session named by the request's cookie, or null after answering 401. */
	private String[] session(HttpExchange exchange) throws IOException
	{
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String[] session = cookie != null ? sessions.get(cookie) : null;
		if (session == null)
		{
			System.out.println("  unknown session");
			respond(exchange, 401, "text/plain", "Unknown session\n".getBytes());
			return null;
		}
		System.out.println("  session of page " + session[0]);
		return session;
	}

	private void lpauthPost(HttpExchange exchange, Map<String, String> form) throws Exception
	{
		String[] session = session(exchange);
		if (session == null)
		{
			return;
		}
		X509Certificate certificate = certificate(form.get("certificate"));
		if ("1".equals(form.get("state")))
		{
			System.out.println("  state=1: the token is locked, sent to the unlock page");
			redirect(exchange, base + "/unlockcard");
			return;
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(certificate.getPublicKey());
		signature.update(Base64.getDecoder().decode(session[1]));
		boolean valid;
		try
		{
			valid = signature.verify(Base64.getMimeDecoder().decode(form.get("signature")));
		}
		catch (SignatureException e)
		{
			valid = false;
		}
		System.out.println("  SHA256withRSA signature over the session's challenge: " + (valid ? "valid" : "INVALID"));
		if (valid)
		{
			redirect(exchange, base + "/next/authenticated");
		}
		else
		{
			respond(exchange, 401, "text/plain", "Authentication failed\n".getBytes());
		}
	}

	private void certificatePost(HttpExchange exchange, Map<String, String> form, boolean generated) throws Exception
	{
		if (session(exchange) == null)
		{
			return;
		}
		X509Certificate certificate = certificate(form.get("certificate"));
		if (generated)
		{
			certificate.verify(certificate.getPublicKey());
			System.out.println("  the certificate verifies with its own public key");
		}
		keep("certificate.cer", certificate.getEncoded());
		if (form.get("so_pin") != null)
		{
			soPin = form.get("so_pin");
			System.out.println("  new SO PIN kept for the next pages: " + soPin);
		}
		respond(exchange, 200, "text/plain", "OK\n".getBytes());
	}

	private void lp7clientPost(HttpExchange exchange, Map<String, String> form) throws Exception
	{
		if (session(exchange) == null)
		{
			return;
		}
		String fileName = new String(Base64.getMimeDecoder().decode(form.get("filename")), StandardCharsets.UTF_8);
		byte[] document = Base64.getMimeDecoder().decode(form.get("file"));
		System.out.println("  signed binary LP7 document " + fileName + ", " + document.length + " bytes");
		keep(fileName, document);
		try
		{
			com.tordafen.lp7.LP7Document lp7Document = com.tordafen.lp7.LP7DocumentFactory.getInstance(document);
			lp7Document.verify();
			if (!Arrays.equals(lp7Document.getSignedContent(), content))
			{
				throw new Exception("the signed content is not the file that was sent");
			}
		}
		catch (Exception e)
		{
			System.out.println("  does not verify: " + e);
			respond(exchange, 400, "text/plain", ("Document does not verify: " + e + "\n").getBytes());
			return;
		}
		System.out.println("  verified (every signature, countersignature and time-stamp), content unchanged");
		respond(exchange, 200, "text/plain", "OK\n".getBytes());
	}

	private void lp7certifyPost(HttpExchange exchange, byte[] body) throws Exception
	{
		if (session(exchange) == null)
		{
			return;
		}
		// The first part's body of the multipart/form-data upload
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		byte[] document = text.substring(start, text.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
		System.out.println("  uploaded XML LP7 document, " + document.length + " bytes");
		keep("document.xml", document);
		try
		{
			com.tordafen.xlp7.LP7DocumentFactory.getInstance(new ByteArrayInputStream(document), "").verify();
		}
		catch (Exception e)
		{
			System.out.println("  does not verify: " + e);
			respond(exchange, 400, "text/plain", ("Document does not verify: " + e + "\n").getBytes());
			return;
		}
		System.out.println("  verified (every signature and time-stamp)");
		respond(exchange, 200, "text/plain", "OK\n".getBytes());
	}

	private void timeStamp(HttpExchange exchange, byte[] body) throws Exception
	{
		TimeStampRequest request = new TimeStampRequest(body);
		System.out.println("  time-stamp request: imprint " + request.getMessageImprintAlgOID() + " "
				+ new BigInteger(1, request.getMessageImprintDigest()).toString(16) + ", nonce " + request.getNonce()
				+ ", certReq " + request.getCertReq());
		TimeStampResponse response;
		synchronized (this)
		{
			timeStampSerial = timeStampSerial.add(BigInteger.ONE);
			response = timeStampAuthority.generate(request, timeStampSerial, new Date());
		}
		System.out.println("  time-stamp response: status " + response.getStatus()
				+ (response.getStatusString() != null ? " (" + response.getStatusString() + ")" : "")
				+ (response.getTimeStampToken() != null ? ", serial " + timeStampSerial + ", "
						+ response.getTimeStampToken().getCertificates().getMatches(null).size() + " certificate(s)" : ""));
		respond(exchange, 200, "application/timestamp-reply", response.getEncoded());
	}

	private static X509Certificate certificate(String base64) throws Exception
	{
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
		System.out.println("  certificate: " + certificate.getSubjectX500Principal() + ", serial "
				+ certificate.getSerialNumber().toString(16));
		return certificate;
	}

	private void keep(String name, byte[] data) throws IOException
	{
		File file = received.resolve(receivedCount.incrementAndGet() + "-" + new File(name).getName()).toFile();
		Files.write(file.toPath(), data);
		System.out.println("  kept in " + file);
	}

	private static Map<String, String> form(byte[] body)
	{
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		StringBuilder fields = new StringBuilder("  fields:");
		for (Map.Entry<String, String> field : form.entrySet())
		{
			fields.append(' ').append(field.getKey()).append(" (").append(field.getValue().length()).append(" chars)");
		}
		System.out.println(fields);
		return form;
	}

	private static void redirect(HttpExchange exchange, String location) throws IOException
	{
		exchange.getResponseHeaders().set("Location", location);
		respond(exchange, 302, "text/plain", ("See " + location + "\n").getBytes());
	}

	private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		System.out.println("  -> " + status + (exchange.getResponseHeaders().containsKey("Location")
				? " Location: " + exchange.getResponseHeaders().getFirst("Location") : ""));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
}
