// Stand-in for the IAIK PKCS#11 provider's KeyStore: the token's X.509 certificates by label, each
// with the private key of the same CKA_ID. load(null, pin) logs the normal user in.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

class TokenKeyStore extends KeyStoreSpi
{
	private final TokenManager tokenManager;
	private final Map<String, X509Certificate> certificates = new LinkedHashMap<String, X509Certificate>();
	private final Map<String, byte[]> ids = new HashMap<String, byte[]>();
	private Session session;

	TokenKeyStore(TokenManager tokenManager)
	{
		this.tokenManager = tokenManager;
	}

	/**
	 * Logs the user in with the PIN (a user already logged in is fine) and reads the certificates.
	 * The session stays open: the login lasts while the application has a session. A refused PIN is
	 * an IOException whose message is the return code's name (CKR_PIN_INCORRECT, ...).
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException
	{
		try
		{
			Session newSession = tokenManager.getSession(false);
			try
			{
				newSession.login(true, password);
			}
			catch (TokenException e)
			{
				if (!"CKR_USER_ALREADY_LOGGED_IN".equals(e.getMessage()))
				{
					newSession.closeSession();
					throw e;
				}
			}
			if (session != null)
			{
				session.closeSession();
			}
			session = newSession;
			certificates.clear();
			ids.clear();
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (long handle : session.findObjects(AttributeVector.newX509Certificate()))
			{
				AttributeVector attributes = session.getAttributes(handle, PKCS11Constants.CKA_LABEL,
						PKCS11Constants.CKA_ID, PKCS11Constants.CKA_VALUE);
				certificates.put(attributes.label(), (X509Certificate) factory.generateCertificate(
						new ByteArrayInputStream(attributes.value())));
				ids.put(attributes.label(), attributes.id());
			}
		}
		catch (TokenException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The private key with the certificate's CKA_ID, or null. */
	public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException
	{
		byte[] id = ids.get(alias);
		if (id == null)
		{
			return null;
		}
		try
		{
			long[] handles = session.findObjects(AttributeVector.newPrivateKey().id(id));
			return handles.length == 0 ? null : new TokenPrivateKey(tokenManager, handles[0]);
		}
		catch (TokenException e)
		{
			UnrecoverableKeyException exception = new UnrecoverableKeyException(e.getMessage());
			exception.initCause(e);
			throw exception;
		}
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		X509Certificate certificate = certificates.get(alias);
		return certificate == null ? null : new X509Certificate[] { certificate };
	}

	public Certificate engineGetCertificate(String alias)
	{
		return certificates.get(alias);
	}

	/**
	 * Gives null even for an alias that is in the store, whereas the KeyStoreSpi contract keeps
	 * null for an alias that does not exist.
	 */
	public Date engineGetCreationDate(String alias)
	{
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException
	{
		throw new KeyStoreException("Read-only key store");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException("Read-only key store");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		throw new KeyStoreException("Read-only key store");
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		throw new KeyStoreException("Read-only key store");
	}

	public Enumeration<String> engineAliases()
	{
		return Collections.enumeration(certificates.keySet());
	}

	public boolean engineContainsAlias(String alias)
	{
		return certificates.containsKey(alias);
	}

	public int engineSize()
	{
		return certificates.size();
	}

	public boolean engineIsKeyEntry(String alias)
	{
		try
		{
			return engineGetKey(alias, null) != null;
		}
		catch (UnrecoverableKeyException e)
		{
			return false;
		}
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		return certificates.containsKey(alias) && !engineIsKeyEntry(alias);
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		for (Map.Entry<String, X509Certificate> entry : certificates.entrySet())
		{
			if (entry.getValue().equals(cert))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException
	{
		throw new IOException("Read-only key store");
	}
}
