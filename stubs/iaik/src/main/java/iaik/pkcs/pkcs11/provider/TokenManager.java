// Stand-in for the IAIK PKCS#11 provider class iaik.pkcs.pkcs11.provider.TokenManager, on
// ipkcs11wrapper: the access to the token of the provider's PKCS#11 library.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;
import org.xipki.pkcs11.wrapper.Slot;

public class TokenManager
{
	private final PKCS11Module module;
	private volatile boolean finalized;

	TokenManager(PKCS11Module module)
	{
		this.module = module;
	}

	/**
	 * The token in use, or null when no token is present. The slot is looked up on each call: the
	 * first present token that is initialised, else the first present token (a token may show under
	 * another slot id after C_InitToken, next to a new uninitialised one).
	 */
	public Token getToken() throws TokenException
	{
		Slot slot = slot();
		return slot == null ? null : new Token(slot.getToken());
	}

	/** Opens a session on the token in use (see getToken()). */
	public Session getSession(boolean readWrite) throws TokenException
	{
		Slot slot = slot();
		if (slot == null)
		{
			throw new TokenException("CKR_TOKEN_NOT_PRESENT");
		}
		try
		{
			return new Session(slot.getToken().openSession(readWrite));
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	private Slot slot() throws TokenException
	{
		// Once finalized this module answers as the library would, even if another module has
		// initialised the same library again since.
		if (finalized)
		{
			throw new TokenException("CKR_CRYPTOKI_NOT_INITIALIZED");
		}
		try
		{
			Slot[] slots = module.getSlotList(true);
			for (Slot slot : slots)
			{
				if (slot.getToken().getTokenInfo().hasFlagBit(PKCS11Constants.CKF_TOKEN_INITIALIZED))
				{
					return slot;
				}
			}
			return slots.length > 0 ? slots[0] : null;
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}

	/** C_Finalize: closes every session of the library. */
	void finalizeModule() throws TokenException
	{
		finalized = true;
		try
		{
			module.finalize(null);
		}
		catch (org.xipki.pkcs11.wrapper.TokenException e)
		{
			throw TokenException.of(e);
		}
	}
}
