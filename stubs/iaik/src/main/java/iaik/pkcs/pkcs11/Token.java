// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Token, on ipkcs11wrapper.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Module;

public class Token
{
	private final org.xipki.pkcs11.wrapper.Token token;

	public Token(org.xipki.pkcs11.wrapper.Token token)
	{
		this.token = token;
	}

	/** C_InitToken: erases the token and sets its SO PIN and label. No session may be open on it. */
	public void initToken(char[] soPin, String label) throws TokenException
	{
		PKCS11Module module = token.getSlot().getModule();
		try
		{
			module.getPKCS11Module().C_InitToken(token.getSlot().getSlotID(), soPin, label.toCharArray(), true);
		}
		catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception e)
		{
			throw TokenException.of(module.convertException(e));
		}
	}
}
