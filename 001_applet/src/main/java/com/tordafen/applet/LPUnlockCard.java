package com.tordafen.applet;

import com.tordafen.pkcs11.Driver;

import java.awt.Color;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import sun.security.provider.SecureRandom;

/**
 * LPUnlockCard : Applet to unlock a SmartCard with a new user password
 *
 * Parameters values :
 * cookie_session_id                  : Cookie value for the HTTP request sent at the end of process
 * url_post_request                   : URL page to send the certificate and the new SO PIN (String)
 * url_next_page                      : URL page of the next step (String (ex:/user/cert1))
 *
 * token_alias                        : Alias certificate to use
 * token_key_identifier               : Key identifier (Integer)
 * token_pkcs11_library               : PKCS#11 library path to use (String)
 * token_password_minsize             : Minimal password length (Integer, default = 8 chars)
 * token_so_pin                       : SO Pin used to unlock the card
 *
 * status_height   : [optional] Heigth of the Status label (Integer (ex:400))
 * password_width  : [optional] Visual width of the password field (Integer (ex:160))
 * password_height : [optional] Visual height of the password field (Integer (ex:24))
 * password_label  : [optional] Left label message for the password field (String)
 * confirm_password_label : [optional] Left label message for the confirm password field (String)
 * password_label_width : [optional] Left label width for the password field (Integer (ex:110))
 * background_color: [optional] Background color (Integer)
 *
 * Values sent to the server by HTTP POST request:
 * certificate : User certificate, base64 encoded (String)
 * so_pin      : New SO PIN, base64 encoded (String)
 */

public class LPUnlockCard extends JApplet {

  private Logger logger = Logger.getLogger(LPUnlockCard.class.getName());

  private static final String CERTIFICATE_POST_PARAMETER    = "certificate";     // certificate encoded in bas64 (paramater send to the server)
  private static final String NEW_SOPIN_POST_PARAMETER      = "so_pin";          // new SO PIN for the current SmartCard, encoded in bas64 (paramater send to the server)

  private static final String TOKEN_ALIAS_PARAMETER           = "token_alias";
  private static final String TOKEN_KEY_IDENTIFIER_PARAMETER  = "token_key_identifier";
  private static final String TOKEN_PKCS11_LIBRARY_PARAMETER  = "token_pkcs11_library";
  private static final String TOKEN_PASSWORD_MINSIZE_PARAMETER  = "token_password_minsize";
  private static final String TOKEN_SOPIN_PARAMETER           = "token_so_pin";

  private static final String COOKIE_SESSION_ID_PARAMETER     = "cookie_session_id";
  private static final String URL_POST_REQUEST_PARAMETER      = "url_post_request";
  private static final String URL_NEXT_PAGE_REQUEST_PARAMETER = "url_next_page";

  private static final String STATUS_HEIGHT_PARAMETER         = "status_height";
  private static final String PASSWORD_WIDTH_PARAMETER        = "password_width";
  private static final String PASSWORD_HEIGHT_PARAMETER       = "password_height";
  private static final String PASSWORD_LABEL_PARAMETER        = "password_label";
  private static final String CONFIRM_PASSWORD_LABEL_PARAMETER = "confirm_password_label";
  private static final String PASSWORD_LABEL_WIDTH_PARAMETER  = "password_label_width";
  private static final String BACKGROUND_COLOR_PARAMETER      = "background_color";
  private static final String MESSAGE1_PARAMETER              = "message1";        // 1st step message at initialization
  private static final String MESSAGE2_PARAMETER              = "message2";        // before initializing the PKCS#11 library
  private static final String MESSAGE3_PARAMETER              = "message3";        // before calling GetUserCertificate function
  private static final String MESSAGE4_PARAMETER              = "message4";        // before unlocking the SmartCard
  private static final String MESSAGE5_PARAMETER              = "message5";        // before sending the data to the server

  private static final int    DEFAULT_STATUS_HEIGHT           = 40;
  private static final int    DEFAULT_PASSWORD_WIDTH          = 120;
  private static final int    DEFAULT_PASSWORD_HEIGHT         = 20;
  private static final int    DEFAULT_PASSWORD_MINSIZE        = 8;
  private static final String DEFAULT_PASSWORD_LABEL          = "Entrez votre nouveau Mot de Passe :";
  private static final String DEFAULT_CONFIRM_PASSWORD_LABEL  = "Confirmez votre nouveau Mot de Passe :";
  private static final int    DEFAULT_PASSWORD_LABEL_WIDTH    = 250;
  private static final int    DEFAULT_BACKGROUND_COLOR        = Color.WHITE.getRGB();
  private static final String DEFAULT_MESSAGE1                = "Entrez le nouveau Mot de Passe que vous voulez utiliser avec votre carte et cliquez sur OK.";
  private static final String DEFAULT_MESSAGE2                = "Lecture de la carte...";
  private static final String DEFAULT_MESSAGE3                = "R\u00e9cup\u00e9ration du certificat...";
  private static final String DEFAULT_MESSAGE4                = "D\u00e9blocage de la carte...";
  private static final String DEFAULT_MESSAGE5                = "Envoi des donn\u00e9es au serveur...";

  // Return code for applet execution
  public static final int RET_OK                             = 0;
  public static final int RET_ERROR                          = 1;   // Unexpected error
  public static final int RET_ERROR_INVALID_PARAM            = 2;   // Invalid applet parameters
  public static final int RET_ERROR_PASSWORD_TOO_SMALL       = 3;   // Password is too small
  public static final int RET_ERROR_POST_REQUEST_REJECTED    = 4;   // Post request rejected by the server
  public static final int RET_ERROR_CONFIRM_PASSWORD         = 5;   // Password is not confirmed
  public static final int RET_ERROR_CERTIFICATE_NOT_FOUND    = 6;   // Certificate not found on the SmartCard

  private JTextArea statusTextArea;
  private JLabel    passwordLabel;
  private JPasswordField passwordField;
  private JLabel    confirmPasswordLabel;
  private JPasswordField confirmPasswordField;

  private Driver token;     // JNI PKCS#11 driver

  volatile boolean isRunning = false;  // Current execution state
  volatile int returnCode;             // This field contains the return code after applet execution

  public LPUnlockCard() {
  }

  public void init() {

    // Initialize JNI PKCS#11 driver
    try {
      token = new Driver();
    } catch (Exception e) {
      logger.severe("JNI PKCS#11 driver can't be loaded : " + e);
    }

    // Read the applet parameters
    String param;

    // Status height field (if already exists)
    int statusHeight = DEFAULT_STATUS_HEIGHT;
    param = this.getParameter(STATUS_HEIGHT_PARAMETER);
    if (param != null) {
      try {
        statusHeight = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    // Password width field (if already exists)
    int passwordWidth = DEFAULT_PASSWORD_WIDTH;
    param = this.getParameter(PASSWORD_WIDTH_PARAMETER);
    if (param != null) {
      try {
        passwordWidth = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    // Password height field (if already exists)
    int passwordHeight = DEFAULT_PASSWORD_HEIGHT;
    param = this.getParameter(PASSWORD_HEIGHT_PARAMETER);
    if (param != null) {
      try {
        passwordHeight = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    // Password left label
    String passwordMessage = this.getParameter(PASSWORD_LABEL_PARAMETER);
    if (passwordMessage == null) {
      passwordMessage = DEFAULT_PASSWORD_LABEL;
    }

    // Confirm password Left label
    String confirmPasswordMessage = this.getParameter(CONFIRM_PASSWORD_LABEL_PARAMETER);
    if (confirmPasswordMessage == null) {
      confirmPasswordMessage = DEFAULT_CONFIRM_PASSWORD_LABEL;
    }

    // Password left label width field (if already exists)
    int passwordLabelWidth = DEFAULT_PASSWORD_LABEL_WIDTH;
    param = this.getParameter(PASSWORD_LABEL_WIDTH_PARAMETER);
    if (param != null) {
      try {
        passwordLabelWidth = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    // Background color
    int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    param = this.getParameter(BACKGROUND_COLOR_PARAMETER);
    if (param != null) {
      try {
        backgroundColor = Integer.parseInt(param);
      } catch (NumberFormatException e) {
      }
    }

    // First message
    String message1 = this.getParameter(MESSAGE1_PARAMETER);
    if (message1 == null) {
      message1 = DEFAULT_MESSAGE1;
    }

    // Create applet elements

    // Disable the layout manager
    this.getContentPane().setLayout(null);

    // Background
    this.getContentPane().setBackground(new Color(backgroundColor));

    // Status
    statusTextArea = new JTextArea(message1);
    statusTextArea.setEditable(false); // set textArea non-editable
    statusTextArea.setFocusable(false); // set textArea not focusable
    statusTextArea.setBackground(new Color(backgroundColor));
    statusTextArea.setLineWrap(true);        // wrap text by line
    statusTextArea.setWrapStyleWord(true);   // wrap text by word
    statusTextArea.setBounds(0, 0, this.getWidth(), statusHeight);
    this.add(statusTextArea);

    // Password
    passwordLabel = new JLabel(passwordMessage);
    passwordLabel.setBounds(0, statusHeight, passwordLabelWidth, passwordHeight);
    this.add(passwordLabel);

    passwordField = new JPasswordField();
    passwordField.setBounds(passwordLabelWidth + passwordHeight, statusHeight, passwordWidth, passwordHeight);
    this.add(passwordField);

    // Confirm password
    confirmPasswordLabel = new JLabel(confirmPasswordMessage);
    confirmPasswordLabel.setBounds(0, passwordField.getY() + passwordHeight + 20, passwordLabelWidth, passwordHeight);
    this.add(confirmPasswordLabel);

    confirmPasswordField = new JPasswordField();
    confirmPasswordField.setBounds(passwordLabelWidth + passwordHeight, passwordField.getY() + passwordHeight + 20, passwordWidth, passwordHeight);
    this.add(confirmPasswordField);

  }

  public void destroy() {
    // Close the session if opened
    token.CloseSession();
  }

  public void setPasswordFocus() {
    passwordField.requestFocus();
  }

  /**
   * Runs generateCertificate in a separate thread; the result is stored
   * in returnCode and the execution state can be polled with checkRunning,
   * which is true from this call until returnCode holds the result.
   */
  public void execute() {
    this.isRunning = true;
    new Thread(new Runnable() {
      public void run() {
        returnCode = generateCertificate();

        // End of process
        isRunning = false;
      }
    }).start();
  }

  public boolean checkRunning() {
    return isRunning;
  }

  public int getReturnCode() {
    return returnCode;
  }

  // Unlock the SmartCard with the new password and send the certificate and a new SO PIN to the server
  public int generateCertificate() {

    byte[] userPin          = null;   // Smartcard user PIN
    char[] password         = null;   // User password (char array)
    char[] confirmPassword  = null;   // Password confirm
    byte[] newSoPin         = null;   // New SO PIN for smartcard unlocking

    try {
      this.isRunning = true;

      // Read the applet parameters

      // Cookie for HTTP request (mandatory)
      String cookieSessionId = this.getParameter(COOKIE_SESSION_ID_PARAMETER);

      // URL address of the server (mandatory)
      String urlPostRequest = this.getParameter(URL_POST_REQUEST_PARAMETER);

      // URL address of the next page (mandatory)
      String urlNextPageRequest = this.getParameter(URL_NEXT_PAGE_REQUEST_PARAMETER);

      // Certificate alias field (mandatory)
      String tokenAlias = this.getParameter(TOKEN_ALIAS_PARAMETER);

      // Key identifier field (mandatory)
      String tokenKeyIdentifier = this.getParameter(TOKEN_KEY_IDENTIFIER_PARAMETER);

      // Token PKCS#11 library used (mandatory)
      String tokenPkcs11Library = this.getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);

      // Token SO PIN (mandatory)
      String tokenSoPin = this.getParameter(TOKEN_SOPIN_PARAMETER);

      // Minimal password length (optional)
      int nbMinPasswordSize = DEFAULT_PASSWORD_MINSIZE;
      String param = this.getParameter(TOKEN_PASSWORD_MINSIZE_PARAMETER);
      if (param != null) {
        try {
          nbMinPasswordSize = Integer.parseInt(param);
        } catch (Exception e) {
        }
      }

      if (cookieSessionId == null) {
        logger.severe("Applet params error : cookie_session_id");
        return RET_ERROR_INVALID_PARAM;
      } else if (urlPostRequest == null) {
        logger.severe("Applet params error : url_post_request");
        return RET_ERROR_INVALID_PARAM;
      } else if (urlNextPageRequest == null) {
        logger.severe("Applet params error : url_next_page");
        return RET_ERROR_INVALID_PARAM;
      } else if (tokenAlias == null) {
        logger.severe("Applet params error : token_alias");
        return RET_ERROR_INVALID_PARAM;
      } else if (tokenKeyIdentifier == null) {
        logger.severe("Applet params error : token_key_identifier");
        return RET_ERROR_INVALID_PARAM;
      } else if (tokenPkcs11Library == null) {
        logger.severe("Applet params error : token_pkcs11_library");
        return RET_ERROR_INVALID_PARAM;
      } else if (tokenSoPin == null) {
        logger.severe("Applet params error : token_so_pin");
        return RET_ERROR_INVALID_PARAM;
      }

      int keyIdentifier = 0;
      try {
        keyIdentifier = Integer.parseInt(tokenKeyIdentifier);
      } catch(Exception e) {
        logger.severe("Applet params error : Invalid token_key_identifier");
        return RET_ERROR_INVALID_PARAM;
      }

      // Second message
      String message2 = this.getParameter(MESSAGE2_PARAMETER);
      if (message2 == null) {
        message2 = DEFAULT_MESSAGE2;
      }

      // 3rd message
      String message3 = this.getParameter(MESSAGE3_PARAMETER);
      if (message3 == null) {
        message3 = DEFAULT_MESSAGE3;
      }

      // 4th message
      String message4 = this.getParameter(MESSAGE4_PARAMETER);
      if (message4 == null) {
        message4 = DEFAULT_MESSAGE4;
      }

      // 5th message
      String message5 = this.getParameter(MESSAGE5_PARAMETER);
      if (message5 == null) {
        message5 = DEFAULT_MESSAGE5;
      }

      // Get password
      password = this.passwordField.getPassword();
      if (password.length < nbMinPasswordSize) {
        return RET_ERROR_PASSWORD_TOO_SMALL;
      }

      // Get confirm password
      confirmPassword = this.confirmPasswordField.getPassword();
      if (Arrays.equals(password, confirmPassword) == false) {
        return RET_ERROR_CONFIRM_PASSWORD;
      }

      // Convert the password into byte[]
      userPin = new byte[password.length];

      // Convert the password into byte[] and clean the char[] at the same time
      for(int i=0; i<password.length; i++) {
        userPin[i] = (byte)(0xff & password[i]);
        password[i] = 0;
        confirmPassword[i] = 0;
      }
      password = null;
      confirmPassword = null;

      // Show the second step message - Reading the card...
      statusTextArea.setText(message2);

      // Initialize the PKCS#11 library
      logger.info("Initialize");
      this.token.Initialize(tokenPkcs11Library);

      // Show the 3rd status message (recuperation du certificat)
      statusTextArea.setText(message3);

      byte [] encodedCertificate = null;
      try {
        // X509 Certificate
        logger.info("GetUserCertificate");
        encodedCertificate = this.token.GetUserCertificate(tokenAlias, keyIdentifier);
      } catch(Exception e) {
        logger.severe(LPUnlockCard.class.getName() + " certificate not found on this token : " + e);
        return RET_ERROR_CERTIFICATE_NOT_FOUND;
      }

      // Display the 4th message - Deblocage de la carte...
      statusTextArea.setText(message4);

      // Unlock the SmartCard
      logger.info("UnlockToken");
      this.token.Unlock(tokenSoPin.getBytes(), userPin);

      // Create the new SO PIN in a random array of byte
      newSoPin = new byte[nbMinPasswordSize];
      SecureRandom secureRandom = new SecureRandom();
      secureRandom.engineNextBytes(newSoPin);

      // Encode the SO PIN to base64
      byte[] base64NewSoPin = Base64.encodeBase64(newSoPin);

      // Show the 5th status message
      statusTextArea.setText(message5);

      // Encode to base64
      byte[] base64Certificate = Base64.encodeBase64(encodedCertificate);

      // Prepare the POST request
      PostMethod postMethod = new PostMethod(urlPostRequest);
      postMethod.setRequestHeader("Cookie", cookieSessionId);
      NameValuePair[] nameValuePair = {
        new NameValuePair(CERTIFICATE_POST_PARAMETER, new String(base64Certificate)),
        new NameValuePair(NEW_SOPIN_POST_PARAMETER, new String(base64NewSoPin))};
      postMethod.setRequestBody(nameValuePair);

      // New HTTP client
      HttpClient httpClient = new HttpClient();

      // Timeout 3 secondes
      httpClient.getHttpConnectionManager().getParams().setSoTimeout(3000);

      // Send the POST request to the server
      httpClient.executeMethod(postMethod);

      // Server replay
      int statusCode = postMethod.getStatusCode();
      postMethod.releaseConnection();
      if (statusCode!= HttpStatus.SC_OK) {
        logger.severe(LPUnlockCard.class.getName() + " post request rejected by the server : error #" + statusCode);
        return RET_ERROR_POST_REQUEST_REJECTED;

      } else {
        logger.info("Change SO PIN");
        this.token.SetPin(tokenSoPin.getBytes(), base64NewSoPin);

        // Load the next page
        this.getAppletContext().showDocument(new URL(urlNextPageRequest));

        return RET_OK;
      }

    } catch(Exception e) {
      logger.severe(LPUnlockCard.class.getName() + " execute error : " + e);
      return RET_ERROR;

    } finally {

      // Logout
      this.token.Logout();

      // Close the session if opened
      this.token.CloseSession();

      // Clean secure data
      passwordField.setText("");
      confirmPasswordField.setText("");

      if(password != null) {
        logger.info("Clear password (char[ ])");
        for(int i=0; i<password.length; i++) {
          password[i] = 0;
        }
        password = null;
      }
      if(confirmPassword != null) {
        logger.info("Clear confirmPassword (char[ ])");
        for(int i=0; i<confirmPassword.length; i++) {
          confirmPassword[i] = 0;
        }
        confirmPassword = null;
      }
      if(userPin != null) {
        logger.info("Clear user pin (byte[ ])");
        for(int i=0; i<userPin.length; i++) {
          userPin[i] = 0;
        }
        userPin = null;
      }
      if(newSoPin != null) {
        logger.info("Clear newSoPin (byte[ ])");
        for(int i=0; i<newSoPin.length; i++) {
          newSoPin[i] = 0;
        }
        newSoPin = null;
      }

      // Restore the first message
      String message1 = this.getParameter(MESSAGE1_PARAMETER);
      if (message1 == null) {
        message1 = DEFAULT_MESSAGE1;
      }
      statusTextArea.setText(message1);
    }
  }
}
