package com.tordafen.pkcs12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Properties;

/**
 * PKCS#12 files of the applets and the properties file that remembers the path of the
 * chosen one.
 * <p>
 * Path rule: the properties file path and the PKCS#12 file name given to
 * {@link #getPkcs12FilePath(String)} are always taken under the user's home directory
 * (<code>System.getProperty("user.home")</code>), whether they begin with a separator or not:
 * "/.tordafen/applets/p12location.properties" is
 * <code>&lt;home&gt;/.tordafen/applets/p12location.properties</code> and "user.p12" is
 * <code>&lt;home&gt;/user.p12</code>. The file given to {@link #loadFromPkcs12File(String, char[])}
 * and the remembered path are full paths, used as they are.
 */
public class Pkcs12AppletUtil
{
	private final static String P12_LOCATION_PROPERTY = "p12location"; //$NON-NLS-1$

	/**
	 * A private key and its certificate.
	 */
	public static class PrivateKeyAndCertificatePair
	{
		private PrivateKey privateKey;
		private Certificate certificate;

		PrivateKeyAndCertificatePair(PrivateKey privateKey, Certificate certificate)
		{
			this.privateKey = privateKey;
			this.certificate = certificate;
		}

		public PrivateKey getPrivateKey()
		{
			return privateKey;
		}

		public Certificate getCertificate()
		{
			return certificate;
		}
	}

	/**
	 * Gets the remembered PKCS#12 file path.
	 * @param propertiesFile The properties file, under the user's home directory.
	 * @return The path, or <code>null</code> if none is remembered.
	 * @throws IOException if the properties file cannot be read
	 */
	public static String getP12Location(String propertiesFile) throws IOException
	{
		File file = new File(System.getProperty("user.home"), propertiesFile); //$NON-NLS-1$
		if (!file.exists())
		{
			return null;
		}
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(file);
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		return properties.getProperty(P12_LOCATION_PROPERTY);
	}

	/**
	 * Remembers a PKCS#12 file path, making the folders of the properties file.
	 * @param propertiesFile The properties file, under the user's home directory.
	 * @param p12Path The path to remember.
	 * @throws IOException if the properties file cannot be written
	 */
	public static void savePkcs12Path(String propertiesFile, String p12Path) throws IOException
	{
		File file = new File(System.getProperty("user.home"), propertiesFile); //$NON-NLS-1$
		file.getParentFile().mkdirs();
		Properties properties = new Properties();
		properties.setProperty(P12_LOCATION_PROPERTY, p12Path);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			properties.store(out, null);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Loads the first private key and its certificate from a PKCS#12 file.
	 * @param file The path of the PKCS#12 file.
	 * @param password The password of the file and of the key.
	 * @return The key and its certificate.
	 * @throws IOException if the file cannot be read, is broken or the password is wrong
	 * @throws GeneralSecurityException if the key cannot be read
	 */
	public static PrivateKeyAndCertificatePair loadFromPkcs12File(String file, char[] password)
		throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		FileInputStream in = new FileInputStream(file);
		try
		{
			keyStore.load(in, password);
		}
		finally
		{
			in.close();
		}
		Enumeration aliases = keyStore.aliases();
		while (aliases.hasMoreElements())
		{
			String alias = (String) aliases.nextElement();
			if (keyStore.isKeyEntry(alias))
			{
				return new PrivateKeyAndCertificatePair((PrivateKey) keyStore.getKey(alias, password),
						keyStore.getCertificate(alias));
			}
		}
		throw new IOException("No private key in " + file); //$NON-NLS-1$
	}

	/**
	 * Gets the PKCS#12 file of a name.
	 * @param name The file name, under the user's home directory.
	 * @return The file.
	 */
	public static File getPkcs12FilePath(String name)
	{
		return new File(System.getProperty("user.home"), name); //$NON-NLS-1$
	}

	/**
	 * Writes a private key and its certificate chain to a PKCS#12 file.
	 * @param file The PKCS#12 file.
	 * @param alias The alias of the key.
	 * @param password The password of the file and of the key.
	 * @param privateKey The private key.
	 * @param chain The certificate chain of the key.
	 * @throws IOException if the file cannot be written
	 * @throws GeneralSecurityException if the key or the certificates cannot be stored
	 */
	public static void saveToPkcs12File(File file, String alias, char[] password,
			PrivateKey privateKey, Certificate[] chain)
		throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, privateKey, password, chain);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			keyStore.store(out, password);
		}
		finally
		{
			out.close();
		}
	}
}
