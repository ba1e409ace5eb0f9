// Stand-in for the IAIK PKCS#11 provider class iaik.pkcs.pkcs11.provider.IAIKPkcs11, on
// ipkcs11wrapper: a java.security.Provider over one PKCS#11 library, serving the Signature
// engines "RSA", "SHA1withRSA" and "SHA256withRSA" for its token keys and the KeyStore "PKCS11".
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.xipki.pkcs11.wrapper.Logger;
import org.xipki.pkcs11.wrapper.PKCS11Module;
import org.xipki.pkcs11.wrapper.StaticLogger;

public class IAIKPkcs11 extends Provider
{
	/** The KeyStore type this provider serves. */
	public static final String KEYSTORE_TYPE = "PKCS11";

	private final TokenManager tokenManager;

	/**
	 * Loads and initialises (C_Initialize) the PKCS#11 library. A library is initialised once per
	 * process: share one provider per library and close() it when done.
	 */
	public IAIKPkcs11(String library) throws IOException, TokenException
	{
		super("IAIKPkcs11 " + library, "1.0", "PKCS#11 provider on " + library);
		StaticLogger.setLogger(new QuietLogger());
		PKCS11Module module = PKCS11Module.getInstance(library);
		try
		{
			module.initialize();
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
		tokenManager = new TokenManager(module);
		putService(new SignatureService("RSA", null, null));
		putService(new SignatureService("SHA1withRSA", "SHA-1", OIWObjectIdentifiers.idSHA1));
		putService(new SignatureService("SHA256withRSA", "SHA-256", NISTObjectIdentifiers.id_sha256));
		putService(new Service(this, "KeyStore", KEYSTORE_TYPE, TokenKeyStore.class.getName(), null, null)
		{
			public Object newInstance(Object constructorParameter)
			{
				return new TokenKeyStore(tokenManager);
			}
		});
	}

	public TokenManager getTokenManager()
	{
		return tokenManager;
	}

	/** C_Finalize: closes every session and ends the logins of the library. */
	public void close() throws TokenException
	{
		tokenManager.finalizeModule();
	}

	private class SignatureService extends Service
	{
		private final String digest;
		private final ASN1ObjectIdentifier digestOid;

		SignatureService(String algorithm, String digest, ASN1ObjectIdentifier digestOid)
		{
			super(IAIKPkcs11.this, "Signature", algorithm, TokenSignature.class.getName(), null, null);
			this.digest = digest;
			this.digestOid = digestOid;
		}

		public Object newInstance(Object constructorParameter)
		{
			return new TokenSignature(digest, digestOid);
		}
	}

	/** Keeps the wrapper's info messages off standard output; warnings and errors go to standard error. */
	private static class QuietLogger implements Logger
	{
		public void info(String format, Object... arguments)
		{
		}

		public void debug(String format, Object... arguments)
		{
		}

		public void trace(String format, Object... arguments)
		{
		}

		public void warn(String format, Object... arguments)
		{
			error(format, arguments);
		}

		public void error(String format, Object... arguments)
		{
			System.err.println(format + (arguments.length == 0 ? "" : " " + java.util.Arrays.toString(arguments)));
		}

		public boolean isDebugEnabled()
		{
			return false;
		}

		public boolean isInfoEnabled()
		{
			return false;
		}

		public boolean isWarnEnabled()
		{
			return true;
		}

		public boolean isTraceEnabled()
		{
			return false;
		}
	}
}
