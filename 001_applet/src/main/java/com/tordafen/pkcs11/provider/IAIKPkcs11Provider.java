package com.tordafen.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * The IAIK PKCS#11 provider of a PKCS#11 library, registered with
 * <code>java.security.Security</code> so that it can be named.
 * <p>
 * A library is initialised once per process: every IAIKPkcs11Provider on the
 * same library shares one IAIKPkcs11, and the last one destroyed finalizes the
 * library and unregisters the provider.
 */
public class IAIKPkcs11Provider
{
	private static final Map<String, IAIKPkcs11> providers = new HashMap<String, IAIKPkcs11>();
	private static final Map<String, Integer> references = new HashMap<String, Integer>();

	private final String library;
	private IAIKPkcs11 provider;

	/**
	 * Opens the PKCS#11 library.
	 * 
	 * @param library The path of the PKCS#11 library.
	 * @throws FileNotFoundException when the library file doesn't exist.
	 * @throws ProviderException when the library can't be loaded or initialised.
	 */
	public IAIKPkcs11Provider(String library) throws FileNotFoundException
	{
		File file = new File(library);
		if (!file.isFile())
		{
			throw new FileNotFoundException(library);
		}
		this.library = file.getAbsolutePath();
		synchronized (providers)
		{
			provider = providers.get(this.library);
			if (provider == null)
			{
				try
				{
					provider = new IAIKPkcs11(this.library);
				}
				catch (Exception e)
				{
					throw new ProviderException("Cannot initialize " + library + " : " + e.getMessage(), e);
				}
				Security.addProvider(provider);
				providers.put(this.library, provider);
				references.put(this.library, 0);
			}
			references.put(this.library, references.get(this.library) + 1);
		}
	}

	/**
	 * @return The provider, registered under its name.
	 */
	public IAIKPkcs11 getProvider()
	{
		return provider;
	}

	/**
	 * @return A KeyStore of the provider: the token's certificates by label,
	 * each with the private key of the same id. <code>load(null, pin)</code>
	 * logs the user in; a refused PIN is an IOException whose message is the
	 * PKCS#11 return code's name (CKR_PIN_INCORRECT, CKR_PIN_LOCKED, ...).
	 * @throws KeyStoreException
	 */
	public KeyStore getKeyStoreInstance() throws KeyStoreException
	{
		return KeyStore.getInstance(IAIKPkcs11.KEYSTORE_TYPE, provider);
	}

	/**
	 * Releases this provider; the last one on its library finalizes the
	 * library (every session closed, every login ended) and unregisters it.
	 */
	public void destroy()
	{
		synchronized (providers)
		{
			if (provider == null)
			{
				return;
			}
			int count = references.get(library) - 1;
			references.put(library, count);
			if (count == 0)
			{
				providers.remove(library);
				references.remove(library);
				Security.removeProvider(provider.getName());
				try
				{
					provider.close();
				}
				catch (TokenException e)
				{
					// The library is released anyway
				}
			}
			provider = null;
		}
	}
}
