/*
 * Checks whether a PIN can log a user in on a PKCS#11 token from the command line. args[0] goes to
 * the IAIK provider wrapper, which loads the library, and args[1] is the PIN. The provider's token
 * manager supplies a session, the login is attempted, and the outcome is printed.
 */
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.io.FileNotFoundException;

public class LPAuthTest {

  public static void main(String[] args) {

    // Both the library argument and the PIN are required; with fewer arguments nothing is loaded.
    if (args.length < 2) {
      System.out.println("Invalid parameters !");
      return;
    }

    // Loading PKCS#11 IAIK driver
    IAIKPkcs11Provider iaikPkcs11Provider = null;
    try {
      iaikPkcs11Provider = new IAIKPkcs11Provider(args[0]);
    } catch (FileNotFoundException ex) {
      System.out.println("Loading PKCS#11 library error : " + ex);
      return;
    }
    TokenManager token = iaikPkcs11Provider.getProvider().getTokenManager();

    // Open the PKCS#11 session
    Session session = null;
    try {
      // Get IAIK PKCS#11 session
      session = token.getSession(false);

      // Login as normal user
      session.login(true, args[1].toCharArray());
      System.out.println("Login OK.");
    } catch(Exception ex) {
      // PIN errors are recognised only when the exception message equals the code text, ignoring
      // case; any other failure goes to the generic message.
      if ("CKR_PIN_INCORRECT".equalsIgnoreCase(ex.getMessage())) {
        System.out.println("CKR_PIN_INCORRECT");
        return;
      } else if ("CKR_PIN_LOCKED".equalsIgnoreCase(ex.getMessage())) {
        System.out.println("CKR_PIN_LOCKED");
        return;
      } else {
        System.out.println("Loggin exception : " + ex);
        return;
      }
    } finally {
      // Errors on close are swallowed, so they cannot replace the login result that has already
      // been printed.
      try {
        if (session != null) {
          session.closeSession();
        }
      } catch (TokenException e) {
      }
    }

  }

}
