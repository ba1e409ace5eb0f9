/*
 * Runs LPAuthTest as a command in a child JVM against a SoftHSM token that is prepared once before
 * the tests, and compares its trimmed standard output with the message expected for a right PIN, a
 * wrong PIN, a missing argument and a missing library.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordafen.test.SoftHsm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1: LPAuthTest, run as the command it is, in a JVM of its own (it never
 * releases its PKCS#11 library).
 */
public class LPAuthTestTest
{
	@BeforeClass
	public static void prepareToken() throws Exception
	{
		SoftHsm.initToken("lpauthtest", "12345678", "1234");
	}

	private static String run(String... args) throws Exception
	{
		// The child uses this JVM's java executable and class path, so LPAuthTest resolves as it
		// does here; the test's arguments follow the class name.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + File.separator
				+ "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"), "LPAuthTest"));
		command.addAll(Arrays.asList(args));
		// Standard error goes to this process, so only standard output is compared; reading all of
		// it before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output.trim();
	}

	@Test
	public void logsInWithTheRightPin() throws Exception
	{
		assertEquals("Login OK.", run(SoftHsm.LIBRARY, "1234"));
	}

	@Test
	public void reportsWrongPinMissingArgumentAndMissingLibrary() throws Exception
	{
		assertEquals("CKR_PIN_INCORRECT", run(SoftHsm.LIBRARY, "9999"));
		assertEquals("Invalid parameters !", run(SoftHsm.LIBRARY));
		// The message goes on with the exception's own text, so only its start is fixed.
		assertTrue(run("/nowhere/libpkcs11.so", "1234").startsWith(
				"Loading PKCS#11 library error : java.io.FileNotFoundException"));
	}
}
