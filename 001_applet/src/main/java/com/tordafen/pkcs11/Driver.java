package com.tordafen.pkcs11;

import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * The PKCS#11 driver of the older LPUnlockCard applet, on the project's
 * PKCS#11 layer: one library and at most one open session at a time.
 */
public class Driver
{
	private IAIKPkcs11Provider iaikPkcs11Provider;
	private Session session;

	/**
	 * Opens the PKCS#11 library.
	 * 
	 * @param library The path of the PKCS#11 library.
	 * @throws java.io.FileNotFoundException when the library file doesn't
	 * exist.
	 */
	public void Initialize(String library) throws java.io.FileNotFoundException
	{
		iaikPkcs11Provider = new IAIKPkcs11Provider(library);
	}

	/**
	 * Reads the token's certificate with that label and one-byte id.
	 * 
	 * @return The DER encoding of the certificate.
	 * @throws CertificateException when the token holds no such certificate.
	 * @throws TokenException
	 */
	public byte[] GetUserCertificate(String alias, int keyIdentifier) throws TokenException, CertificateException
	{
		Session readSession = iaikPkcs11Provider.getProvider().getTokenManager().getSession(false);
		try
		{
			Certificate certificate = IaikPkcs11Certificate.loadCertificate(readSession, alias.toCharArray(),
					new byte[] { (byte) keyIdentifier }, null);
			if (certificate == null)
			{
				throw new CertificateException("No certificate " + alias + " with id " + keyIdentifier);
			}
			return certificate.getEncoded();
		}
		finally
		{
			readSession.closeSession();
		}
	}

	/**
	 * Logs the security officer in and resets the user PIN; the session stays
	 * open until Logout() and CloseSession().
	 * 
	 * @param soPin The security officer's PIN.
	 * @param newUserPin The new user PIN.
	 * @throws TokenException
	 */
	public void Unlock(byte[] soPin, byte[] newUserPin) throws TokenException
	{
		session = iaikPkcs11Provider.getProvider().getTokenManager().getSession(true);
		session.login(false, toChars(soPin));
		session.initPIN(toChars(newUserPin));
	}

	/**
	 * Changes the PIN of the one logged in on the session that Unlock() opened
	 * (the security officer).
	 * 
	 * @param oldPin The current PIN.
	 * @param newPin The new PIN.
	 * @throws TokenException
	 */
	public void SetPin(byte[] oldPin, byte[] newPin) throws TokenException
	{
		session.setPIN(toChars(oldPin), toChars(newPin));
	}

	/**
	 * Logs out of the open session, if any.
	 */
	public void Logout()
	{
		if (session != null)
		{
			try
			{
				session.logout();
			}
			catch (TokenException e)
			{
				// Nobody is logged in
			}
		}
	}

	/**
	 * Closes the open session, if any, and releases the library.
	 */
	public void CloseSession()
	{
		if (session != null)
		{
			try
			{
				session.closeSession();
			}
			catch (TokenException e)
			{
				// The session is gone already
			}
			session = null;
		}
		if (iaikPkcs11Provider != null)
		{
			iaikPkcs11Provider.destroy();
			iaikPkcs11Provider = null;
		}
	}

	private static char[] toChars(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}
}
