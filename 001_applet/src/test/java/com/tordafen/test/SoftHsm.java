package com.tordafen.test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A SoftHSM token store for tests.
 * <p>
 * SoftHSM reads the configuration named by the SOFTHSM2_CONF environment
 * variable (surefire sets it to target/softhsm2.conf); its store is the folder
 * softhsm-tokens beside it. SoftHSM reads the store when the library is
 * initialised, so call {@link #reset()} or {@link #initToken} only while no
 * IAIKPkcs11Provider of the JVM is open: destroy them all first (the last
 * destroy finalizes the library).
 */
public final class SoftHsm
{
	/** The SoftHSM PKCS#11 library. */
	public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	private SoftHsm()
	{
	}

	/**
	 * Writes the configuration and empties the store: SoftHSM then shows one
	 * uninitialised token.
	 */
	public static void reset() throws IOException
	{
		String configuration = System.getenv("SOFTHSM2_CONF");
		if (configuration == null)
		{
			throw new IllegalStateException("SOFTHSM2_CONF must name target/softhsm2.conf");
		}
		File tokens = new File(new File(configuration).getAbsoluteFile().getParentFile(), "softhsm-tokens");
		delete(tokens);
		tokens.mkdirs();
		Writer writer = new FileWriter(configuration);
		writer.write("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n"
				+ "log.level = ERROR\n");
		writer.close();
	}

	/**
	 * {@link #reset()}, then initialises the token with that label, security
	 * officer PIN and user PIN (SoftHSM shows a new uninitialised token beside
	 * it).
	 * 
	 * @param label The token label.
	 * @param soPin The security officer PIN (4 characters at least).
	 * @param userPin The user PIN (4 characters at least).
	 */
	public static void initToken(String label, String soPin, String userPin) throws IOException, InterruptedException
	{
		reset();
		Process process = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin",
				soPin, "--pin", userPin).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0)
		{
			throw new IOException("softhsm2-util failed: " + output);
		}
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}
}
