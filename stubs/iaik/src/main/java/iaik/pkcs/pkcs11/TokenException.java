// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.TokenException: its message is the
// PKCS#11 return code's name (CKR_PIN_INCORRECT, CKR_PIN_LOCKED, ...), which the applets compare.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Exception;

public class TokenException extends Exception
{
	public TokenException(String message)
	{
		super(message);
	}

	/** An ipkcs11wrapper exception as a TokenException named by its return code. */
	public static TokenException of(org.xipki.pkcs11.wrapper.TokenException e)
	{
		TokenException tokenException = new TokenException(e instanceof PKCS11Exception
				? ((PKCS11Exception) e).getErrorName() : e.getMessage());
		tokenException.initCause(e);
		return tokenException;
	}
}
