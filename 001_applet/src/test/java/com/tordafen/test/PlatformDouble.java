package com.tordafen.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordafen.lp7.LP7DocumentFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The platform's web server in tests, on localhost. It serves the documents put in
 * {@link #documents}, records each POST and checks it as the real server does: the session
 * cookie, the signature over {@link #challenge} with the posted certificate (answer 302 to
 * /welcome, or 401), a posted binary LP7 document's signatures, a posted certificate's own
 * signature (answer 200, or 400). A multipart upload (an XML LP7 document) is only recorded.
 */
public class PlatformDouble implements HttpHandler
{
	/**
	 * check answers 403 unless the Cookie header equals this exact string.
	 */
	public static final String COOKIE = "JSESSIONID=4F2A";
	/**
	 * When challengeDigest equals this OID, the challenge signature is verified with SHA1withRSA.
	 * Any other value selects SHA256withRSA.
	 */
	public static final String SHA1 = "1.3.14.3.2.26";
	/**
	 * Filled with 20 random bytes in the constructor. The posted signature must cover these raw
	 * bytes.
	 */
	public final byte[] challenge = new byte[20];
	public String challengeDigest = "2.16.840.1.101.3.4.2.1";
	public final Map<String, byte[]> documents = new HashMap<String, byte[]>();
	/* The status of every POST when not 0 */
	public int status;
	public final BlockingQueue<Post> posts = new LinkedBlockingQueue<Post>();
	/* The platform's key and certificate */
	public final KeyPair keys;
	public final X509Certificate certificate;
	private HttpServer server;

	public static class Post
	{
		public String cookie;
		public Map<String, String> form = new HashMap<String, String>();
		public byte[] file;

		/**
		 * Decodes the base64 "certificate" form field. If the field is absent the decode throws,
		 * and handle turns that into 400.
		 */
		public X509Certificate certificate() throws Exception
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getDecoder().decode(form.get("certificate"))));
		}
	}

	public PlatformDouble() throws Exception
	{
		new SecureRandom().nextBytes(challenge);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Platform");
		certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		// Port 0 takes any free port, so url reads the bound port back from the server.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * @return the next POST, or null after 60 s
	 */
	public Post post() throws InterruptedException
	{
		return posts.poll(60, TimeUnit.SECONDS);
	}

	/**
	 * @return the binary LP7 document of a file, with the platform's appellation signature naming it
	 */
	public byte[] lp7(byte[] content, String fileName) throws Exception
	{
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(new Attribute(
						PKCSObjectIdentifiers.id_aa_contentHint, new DERSet(new ContentHints(CMSObjectIdentifiers.data,
								new DERUTF8String(fileName)))))))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), certificate));
		generator.addCertificate(new JcaX509CertificateHolder(certificate));
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] reply = new byte[0];
		int code = 200;
		if ("GET".equals(exchange.getRequestMethod()))
		{
			// getPath excludes any query string. A path missing from documents gives a null reply
			// and a 404 with no body.
			reply = documents.get(exchange.getRequestURI().getPath());
			code = reply == null ? 404 : 200;
		}
		else
		{
			Post post = new Post();
			post.cookie = exchange.getRequestHeaders().getFirst("Cookie");
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			// ISO-8859-1 maps each byte to one char, so indexes found in text are also byte
			// offsets into body.
			String text = new String(body, "ISO-8859-1");
			if (type.startsWith("multipart/"))
			{
				// The file is the first part's body: from after its blank header line to the CRLF
				// before the next "--" plus boundary. Any later parts are ignored.
				int start = text.indexOf("\r\n\r\n") + 4;
				post.file = Arrays.copyOfRange(body, start, text.indexOf("\r\n--" + type.split("boundary=")[1], start));
			}
			else
			{
				String[] fields = text.split("&");
				for (int i = 0; i < fields.length; i++)
				{
					// Splits at the first "=" only, so any further "=" stays in the value.
					String[] field = fields[i].split("=", 2);
					post.form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
				}
			}
			posts.add(post);
			try
			{
				// Any exception from check, such as a failed LP7 or certificate verification,
				// becomes 400.
				code = status != 0 ? status : check(post);
			}
			catch (Exception e)
			{
				code = 400;
			}
			if (code == 302)
			{
				exchange.getResponseHeaders().set("Location", url("/welcome"));
			}
		}
		// A length of -1 tells HttpServer there is no body, which covers 404 and every POST
		// answer.
		exchange.sendResponseHeaders(code, reply == null || reply.length == 0 ? -1 : reply.length);
		if (reply != null && reply.length > 0)
		{
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	private int check(Post post) throws Exception
	{
		// Checks run in a fixed order: the cookie first, then a multipart file, then a base64 LP7
		// "file" field, then a challenge "signature". Only after those is the certificate checked.
		if (!COOKIE.equals(post.cookie))
		{
			return 403;
		}
		if (post.file != null)
		{
			return 200;
		}
		if (post.form.containsKey("file"))
		{
			LP7DocumentFactory.getInstance(Base64.getDecoder().decode(post.form.get("file"))).verify();
			return 200;
		}
		X509Certificate certificate = post.certificate();
		if (post.form.containsKey("signature"))
		{
			Signature signature = Signature.getInstance(SHA1.equals(challengeDigest) ? "SHA1withRSA" : "SHA256withRSA");
			signature.initVerify(certificate);
			signature.update(challenge);
			return signature.verify(Base64.getDecoder().decode(post.form.get("signature"))) ? 302 : 401;
		}
		// A posted certificate alone must be self-signed. A failed verify throws and the answer is
		// 400.
		certificate.verify(certificate.getPublicKey());
		return 200;
	}
}
