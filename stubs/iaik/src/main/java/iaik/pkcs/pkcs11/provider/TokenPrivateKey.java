// Stand-in for the IAIK PKCS#11 provider's token private key classes: a reference to an RSA
// private key on the token, which only the IAIKPkcs11 provider signs with (it is no RSAPrivateKey,
// so other providers refuse it).
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.PrivateKey;

import org.xipki.pkcs11.wrapper.Mechanism;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

public class TokenPrivateKey implements PrivateKey
{
	private final TokenManager tokenManager;
	private final long handle;

	public TokenPrivateKey(TokenManager tokenManager, long handle)
	{
		this.tokenManager = tokenManager;
		this.handle = handle;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return null;
	}

	public byte[] getEncoded()
	{
		return null;
	}

	/**
	 * CKM_RSA_PKCS over the data, in a session of its own. The login state belongs to the
	 * application, so the user logged in on the caller's session, which stays open, signs here.
	 */
	byte[] sign(byte[] data) throws TokenException
	{
		Session session = tokenManager.getSession(false);
		try
		{
			return session.sign(new Mechanism(PKCS11Constants.CKM_RSA_PKCS), handle, data);
		}
		finally
		{
			session.closeSession();
		}
	}
}
