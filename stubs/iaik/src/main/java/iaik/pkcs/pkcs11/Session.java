// Stand-in for the IAIK PKCS#11 wrapper class iaik.pkcs.pkcs11.Session, on ipkcs11wrapper: the
// calls the applets make, and the object, key and signing calls of com.tordafen.pkcs11.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.KeyPairTemplate;
import org.xipki.pkcs11.wrapper.Mechanism;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11KeyPair;

public class Session
{
	private final org.xipki.pkcs11.wrapper.Session session;
	private boolean closed;

	public Session(org.xipki.pkcs11.wrapper.Session session)
	{
		this.session = session;
	}

	/** Logs in the normal user (true) or the security officer (false). */
	public void login(boolean userType, char[] pin) throws TokenException
	{
		try
		{
			session.login(userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public void logout() throws TokenException
	{
		try
		{
			session.logout();
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	/** Closes the session; closing it again does nothing. */
	public void closeSession() throws TokenException
	{
		if (closed)
		{
			return;
		}
		closed = true;
		try
		{
			session.closeSession();
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public void initPIN(char[] pin) throws TokenException
	{
		try
		{
			session.initPIN(pin);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public void setPIN(char[] oldPin, char[] newPin) throws TokenException
	{
		try
		{
			session.setPIN(oldPin, newPin);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	/** The handles of every object matching the template. */
	public long[] findObjects(AttributeVector template) throws TokenException
	{
		try
		{
			return session.findAllObjectsSingle(template);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public AttributeVector getAttributes(long handle, long... types) throws TokenException
	{
		try
		{
			return session.getAttrValues(handle, types);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public long createObject(AttributeVector template) throws TokenException
	{
		try
		{
			return session.createObject(template);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public PKCS11KeyPair generateKeyPair(Mechanism mechanism, KeyPairTemplate template) throws TokenException
	{
		try
		{
			return session.generateKeyPair(mechanism, template);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	public byte[] sign(Mechanism mechanism, long key, byte[] data) throws TokenException
	{
		try
		{
			return session.signSingle(mechanism, key, data);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}
}
