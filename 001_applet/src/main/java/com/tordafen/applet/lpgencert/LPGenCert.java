package com.tordafen.applet.lpgencert;

import com.tordafen.applet.LPAppletButton;
import com.tordafen.http.LPHttpUtil;
import com.tordafen.pkcs11.IaikPkcs11Certificate;
import com.tordafen.pkcs11.IaikPkcs11Key;
import com.tordafen.pkcs11.IaikPkcs11SlotEventController;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.pkcs12.Pkcs12AppletUtil;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.utils.RFC2253NameParser;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import sun.security.provider.SecureRandom;

/**
 * This applet drive USB Tokens and generate a X509 Certificate. The signing
 * certificate public key is send to the server in order to validate the request.
 * 
 * @see JApplet
 */
public class LPGenCert extends JApplet
{
    /**
     * Internationalization
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle("com.tordafen.applet.lpgencert.Internationalization");

	/**
	 * Key Store (Type) PKCS#11 Constant
	 */
	private static final String KEYSTORE_TYPE_PKCS11 = "pkcs11";

	/**
	 * Key Store (Type) PKCS#12 Constant
	 */
	private static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

	/**
	 * @see #KEYSTORE_TYPE_PKCS11
	 * @see #KEYSTORE_TYPE_PKCS12
	 */
	private String keyStoreType;

	/**
	 * Applet Logger
	 */
	private Logger logger;

	/**
	 * (Applet Param) (Key Store) Key Store Type
	 */
	private static final String KEYSTORE_TYPE_PARAMETER = "keystore_type";

	/**
	 * (Applet Param) Certificate Post Parameter
	 */
	private static final String CERTIFICATE_POST_PARAMETER = "certificate";

	/**
	 * (Applet Param) New Token SO PIN Post Parameter
	 */
	private static final String NEW_SOPIN_POST_PARAMETER = "so_pin";

	/**
	 * (Applet Param) (TOKEN) Token Alias
	 */
	private static final String TOKEN_ALIAS_PARAMETER = "token_alias";

	/**
	 * (Applet Param) (TOKEN) Token Key Identifier
	 */
	private static final String TOKEN_KEY_IDENTIFIER_PARAMETER = "token_key_identifier";

	/**
	 * (Applet Param) (TOKEN) Token PKCS#11 Library
	 */
	private static final String TOKEN_PKCS11_LIBRARY_PARAMETER = "token_pkcs11_library";

	/**
	 * (Applet Param) (TOKEN) Token RSA Key Size
	 */
	private static final String TOKEN_RSA_KEY_SIZE_PARAMETER = "token_rsa_key_size";

	/**
	 * (Applet Param) (TOKEN) Token Exponential
	 */
	private static final String TOKEN_RSA_EXPONENT_PARAMETER = "token_rsa_exponent";

	/**
	 * (Applet Param) (TOKEN) Token Password Min Size
	 */
	private static final String TOKEN_PASSWORD_MINSIZE_PARAMETER = "token_password_minsize";

	/**
	 * (Applet Param) (TOKEN) Token Security Officer PIN
	 */
	private static final String TOKEN_SOPIN_PARAMETER = "token_so_pin";

	/**
	 * (Applet Param) (TOKEN) Token Generate New Security Officer PIN
	 */
	private static final String TOKEN_GENERATE_NEW_SOPIN_PARAMETER = "token_generate_new_sopin";

	/**
	 * (Applet Param) (PKCS#12) Signature File Name
	 */
	private static final String PKCS12_FILE_NAME_PARAMETER = "pkcs12_filename";

	/**
	 * (Applet Param) (PKCS#12) Algorithm Name
	 */
	private static final String PKCS12_ALGORITHM_NAME_PARAMETER = "pkcs12_algorithm_name";

	/**
	 * (Applet Param) (PKCS#12) Algorithm Key Size
	 */
	private static final String PKCS12_ALGORITHM_KEYSIZE_PARAMETER = "pkcs12_algorithm_key_size";

	/**
	 * (Applet Param) (PKCS#12) Key Alias
	 */
	private static final String PKCS12_ALIAS_PARAMETER = "pkcs12_alias";

	/**
	 * (Applet Param) (PKCS#12) (Save Path Properties) File path
	 */
	private static final String PKCS12_PROPERTIES_FILE_PARAMETER = "pkcs12_properties_file";

	/**
	 * (Applet Param) Session Id Send to the Server (Auto)
	 */
	private static final String COOKIE_SESSION_ID_PARAMETER = "cookie_session_id";

	/**
	 * (Applet Param) <i>URL</i>
	 * Where the generated certificate is send
	 * @see PostMethod
	 */
	private static final String URL_POST_REQUEST_PARAMETER = "url_post_request";

	/**
	 * (Applet Param) <i>URL</i>
	 * Redirect user to this url on success
	 */
	private static final String URL_NEXT_PAGE_REQUEST_PARAMETER = "url_next_page";

	/**
	 * (Applet Param) (Certificate) Common Name (String)
	 */
	private static final String CERT_COMMON_NAME_PARAMETER = "certificate_common_name";

	/**
	 * (Applet Param) (Certificate) Organization (String)
	 */
	private static final String CERT_ORGANIZATION_PARAMETER = "certificate_organization";

	/**
	 * (Applet Param) (Certificate) State (String)
	 */
	private static final String CERT_STATE_PARAMETER = "certificate_state";

	/**
	 * (Applet Param) (Certificate) City (String)
	 */
	private static final String CERT_CITY_PARAMETER = "certificate_city";

	/**
	 * (Applet Param) (Certificate) Email (String)
	 */
	private static final String CERT_EMAIL_PARAMETER = "certificate_mail";

	/**
	 * (Applet Param) (Certificate) Validity Not Before (Long)
	 */
	private static final String CERT_VALIDITY_NOT_BEFORE_PARAMETER = "certificate_validity_not_before";

	/**
	 * (Applet Param) (Certificate) Validity Not After (Long)
	 */
	private static final String CERT_VALIDITY_NOT_AFTER_PARAMETER = "certificate_validity_not_after";

	/**
	 * (Applet Param) (Certificate) Country Code (String)
	 */
	private static final String CERT_COUNTRY_CODE_PARAMETER = "certificate_country_code";

	/**
	 * (Applet Param) Height Status Bar (Int)
	 */
	private static final String STATUS_HEIGHT_PARAMETER = "status_height";

	/**
	 * (Applet Param) Password (Field) Width (Int)
	 */
	private static final String PASSWORD_WIDTH_PARAMETER = "password_width";

	/**
	 * (Applet Param) Password (Field) Height (Int)
	 */
	private static final String PASSWORD_HEIGHT_PARAMETER = "password_height";

	/**
	 * (Applet Param) Password Label Width (Int)
	 */
	private static final String PASSWORD_LABEL_WIDTH_PARAMETER = "password_label_width";

	/**
	 * (Applet Param) Applet Background Color (Int)
	 */
	private static final String BACKGROUND_COLOR_PARAMETER = "background_color";

	/**
	 * (Applet Param) Applet Foreground Color (Int)
	 */
	private static final String FOREGROUND_COLOR_PARAMETER = "foreground_color";

	/**
	 * (Applet Param) (Default) Height Status Bar (Int)
	 */
	private static final int DEFAULT_STATUS_HEIGHT = 40;

	/**
	 * (Applet Param) (Default) Password (Field) Width (Int)
	 */
	private static final int DEFAULT_PASSWORD_WIDTH = 120;

	/**
	 * (Applet Param) (Default) Password (Field) Height (Int)
	 */
	private static final int DEFAULT_PASSWORD_HEIGHT = 20;

	/**
	 * (Applet Param) (Default) Password (Field) MinSize (Int)
	 */
	private static final int DEFAULT_PASSWORD_MINSIZE = 8;

	/**
	 * (Applet Param) (Default) Password Label Width (Int)
	 */
	private static final int DEFAULT_PASSWORD_LABEL_WIDTH = 200;

	/**
	 * (Applet Param) (Default) Background Color (Text area,....) (Int)
	 */
	private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE.getRGB();

	/**
	 * (Applet Param) (Default) Foreground Color (Int)
	 */
	private static final int DEFAULT_FOREGROUND_COLOR = Color.GRAY.getRGB();

	/**
	 * (Applet Param) (Default) PKCS#12 Save Properties Path File
	 */
	private static final String DEFAULT_PKCS12_PROPERTIES_FILE = "/.tordafen/applets/p12location.properties";

	/**
	 * Area Text (Multi-Line) Status
	 */
	private JTextArea statusTextArea;

	/**
	 * (Password) Password Label
	 */
	private JLabel passwordLabel;

	/**
	 * (Password) Password Field (TextBox)
	 */
	private JPasswordField passwordField;

	/**
	 * (Password) Confirm Password Label
	 */
	private JLabel confirmPasswordLabel;

	/**
	 * (Password) Confirm Password Field (TextBox)
	 */
	private JPasswordField confirmPasswordField;

	/**
	 * (OK) OKAY Button (Main Button) (Useful to read/update status)
	 */
	private LPAppletButton btnOk = new LPAppletButton(bundle.getString("button.ok.text"));

	/**
	 * Save File (Signature File) Path in Properties File (On OS) Checkbox
	 */
	private JCheckBox pkcs12SaveFilePathCheckBox;

	/**
	 * IAIK PKCS#11 Provider
	 */
	private IAIKPkcs11Provider iaikPkcs11Provider;

	/**
	 * PKCS#11 Event Handler
	 */
	private Pkcs11SlotEventController pkcs11SlotEventController;

	/**
	 * JCE Provider (BouncyCastle)
	 */
	private static Provider jceProvider = new BouncyCastleProvider();

	/**
	 * Prepare JCE provider for PKCS#12 KeyStore
	 */
	static
	{
		// BouncyCastle is registered once, when the class loads. Adding a provider that is already
		// installed does nothing and returns -1.
		Security.addProvider(jceProvider);
	}

	/**
	 * Applet Constructor
	 * @see JApplet#JApplet()
	 */
	public LPGenCert()
	{
		/**
		 * Load applet logger
		 */
		logger = Logger.getLogger(LPGenCert.class.getName());
	}

	/**
	 * Called to signal the applet that it has been loaded into the system.  It is always called
	 * before the first time that the start method is called - i.e. just after the applet's object
	 * is created.
	 * There is a single instance of each applet object created by the applet's HTML page, or more
	 * precisely, by the Java AppletContext that represents that HTML page.  The object exists
	 * until the document or AppletContext goes away.  The init method will only be called once
	 * in the applet's life.
	 * @see JApplet#init()
	 */
	public void init()
	{
		/**
		 * Check The Height Status Bar Parameter
		 * @link {@value #DEFAULT_STATUS_HEIGHT}
		 */
		int statusHeight = DEFAULT_STATUS_HEIGHT;
		String statusHeightParameter = getParameter(STATUS_HEIGHT_PARAMETER);
		if (statusHeightParameter != null)
		{
			try
			{
				// A non-numeric or empty value keeps the default; the same rule applies to every
				// size and color parameter below.
				statusHeight = Integer.parseInt(statusHeightParameter);
			}
			catch (NumberFormatException numberException)
			{
				/**
				 * Keep default height status bar
				 * @link {@value #DEFAULT_STATUS_HEIGHT}
				 */
			}
		}

		/**
		 * Check The Password Width Parameter
		 * This is used by password field
		 * @link {@value #DEFAULT_PASSWORD_WIDTH}
		 */
		int passwordWidth = DEFAULT_PASSWORD_WIDTH;
		String passwordWidthParameter = getParameter(PASSWORD_WIDTH_PARAMETER);
		if (passwordWidthParameter != null)
		{
			try
			{
				passwordWidth = Integer.parseInt(passwordWidthParameter);
			}
			catch (NumberFormatException numberException)
			{
				/**
				 * Keep default password (field) width
				 * @link {@value #DEFAULT_PASSWORD_WIDTH}
				 */
			}
		}

		/**
		 * Check The Password Height Parameter
		 * This is used by password field
		 * @link {@value #DEFAULT_PASSWORD_HEIGHT}
		 */
		int passwordHeight = DEFAULT_PASSWORD_HEIGHT;
		String passwordHeightParameter = getParameter(PASSWORD_HEIGHT_PARAMETER);
		if (passwordHeightParameter != null)
		{
			try
			{
				passwordHeight = Integer.parseInt(passwordHeightParameter);
			}
			catch (NumberFormatException numberException)
			{
				/**
				 * Keep default password (field) height
				 * @link {@value #DEFAULT_PASSWORD_HEIGHT}
				 */
			}
		}

		/**
		 * Check The Password Label Width Parameter
		 * This is used by password label
		 * @link {@value #DEFAULT_PASSWORD_LABEL_WIDTH}
		 */
		int passwordLabelWidth = DEFAULT_PASSWORD_LABEL_WIDTH;
		String passwordLabelWidthParameter = getParameter(PASSWORD_LABEL_WIDTH_PARAMETER);
		if (passwordLabelWidthParameter != null)
		{
			try
			{
				passwordLabelWidth = Integer.parseInt(passwordLabelWidthParameter);
			}
			catch (NumberFormatException numberException)
			{
				/**
				 * Keep default password label width
				 * @link {@value #DEFAULT_PASSWORD_LABEL_WIDTH}
				 */
			}
		}

		/**
		 * Check the foreground color parameter (Int),
		 * This is used for button (OK For Example)
		 * @link {@value #DEFAULT_FOREGROUND_COLOR}
		 */
		int foregroundColor = DEFAULT_FOREGROUND_COLOR;
		String foregroundColorParameter = getParameter(FOREGROUND_COLOR_PARAMETER);
		if (foregroundColorParameter != null)
		{
			try
			{
				// Colors are parsed as a decimal RGB int; for example, 16777215 is white. new
				// Color(int) ignores the alpha bits, and a hex string such as "FFFFFF" fails to
				// parse and keeps the default.
				foregroundColor = Integer.parseInt(foregroundColorParameter);
			}
			catch (NumberFormatException numberException)
			{
				/**
				 * Keep default foreground color
				 * @link {@value #DEFAULT_FOREGROUND_COLOR}
				 */
			}
		}

		/**
		 * Check the background color parameter (Int)
		 * This is used for (Main) applet background
		 * @link {@value #DEFAULT_BACKGROUND_COLOR}
		 */
		int backgroundColor = DEFAULT_BACKGROUND_COLOR;
		String backgroundColorParameter = getParameter(BACKGROUND_COLOR_PARAMETER);
		if (backgroundColorParameter != null)
		{
			try
			{
				backgroundColor = Integer.parseInt(backgroundColorParameter);
			}
			catch (NumberFormatException numberException)
			{
				/**
				 * Keep default background color
				 * @link {@value #DEFAULT_BACKGROUND_COLOR}
				 */
			}
		}

		/**
		 * (Main applet (Container)) Prepare to use Absolute Layout
		 */
		Container container = getContentPane();
		// With a null layout, every component needs explicit bounds. Widths taken from getWidth()
		// use the applet width at init time.
		container.setLayout(null);
		container.setBackground(new Color(backgroundColor));

		/**
		 * (Status) Status Label is an Area Text (Multi-Line) Status
		 * used to send information to the user
		 */
		statusTextArea = new JTextArea();
		statusTextArea.setEditable(false);
		statusTextArea.setFocusable(false);
		statusTextArea.setBackground(new Color(backgroundColor));
		statusTextArea.setLineWrap(true);
		statusTextArea.setWrapStyleWord(true);
		statusTextArea.setBounds(0, 0, getWidth(), statusHeight);
		container.add(statusTextArea);

		passwordLabel = new JLabel(bundle.getString("label.enter.password"));
		passwordLabel.setBounds(0, statusHeight, passwordLabelWidth, passwordHeight);
		container.add(passwordLabel);

		passwordField = new JPasswordField();
		// Fields start at x = labelWidth + passwordHeight, so the field height doubles as the gap
		// after the label. With the defaults, x = 200 + 20 = 220.
		passwordField.setBounds(passwordLabelWidth + passwordHeight, statusHeight, passwordWidth, passwordHeight);
		container.add(passwordField);

		confirmPasswordLabel = new JLabel(bundle.getString("label.confirm.password"));
		// Each row sits passwordHeight + 20 below the one before it. With the defaults, the
		// password row is at y = 40, the confirm row at y = 80 and the next row at y = 120.
		confirmPasswordLabel.setBounds(0, passwordField.getY() + passwordHeight + 20, passwordLabelWidth, passwordHeight);
		container.add(confirmPasswordLabel);

		confirmPasswordField = new JPasswordField();
	    confirmPasswordField.setBounds(passwordLabelWidth  + passwordHeight, passwordField.getY() + passwordHeight + 20, passwordWidth, passwordHeight);
    	container.add(confirmPasswordField);

		/**
		 * Get Key Store Type parameter (PKCS#11, PKCS#12)
		 */
		keyStoreType = getParameter(KEYSTORE_TYPE_PARAMETER);
		/**
		 * PKCS#11
		 */
		if (KEYSTORE_TYPE_PKCS11.equals(keyStoreType))
		{
			// In PKCS#11 mode the password fields and the button start hidden. actionTokenConnect
			// shows them when a token is inserted, and actionTokenDisconnect hides them again.
			passwordLabel.setVisible(false);
			passwordField.setVisible(false);
		    confirmPasswordLabel.setVisible(false);
		    confirmPasswordField.setVisible(false);
		    btnOk.setVisible(false);

			/**
			 * Get (PKCS#11) Library
			 */
			String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
			if (tokenPkcs11Library == null)
			{
				logger.severe("Applet params error : " + TOKEN_PKCS11_LIBRARY_PARAMETER);
				// Returning here also skips adding the OK button and its listener below, so the
				// applet shows only the status area.
				return;
			}
			try
			{
				/**
				 * Initialize IAIK PKCS#11 Provider
				 */
				iaikPkcs11Provider = new IAIKPkcs11Provider(tokenPkcs11Library);
			}
			/**
			 * Catch The FileNotFoundException (No Library File/Bad Path)
			 */
			catch (FileNotFoundException fileNotFoundException)
			{
				logger.severe("Loading PKCS#11 library error : " + fileNotFoundException);
				// Same early return: no provider, no slot controller and no OK button.
				return;
			}

			/**
			 * Get token manager (PKCS#11)
			 */
			TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();

			// The controller is started only after the provider exists, because it watches slots
			// through this provider's token manager.
			pkcs11SlotEventController = new Pkcs11SlotEventController(tokenManager);
			pkcs11SlotEventController.start();

			btnOk.setBounds(0, confirmPasswordField.getY() + passwordHeight + 20, 139, 30);
		}

		/**
		 * PKCS#12
		 */
		else if (KEYSTORE_TYPE_PKCS12.equals(keyStoreType))
		{
			statusTextArea.setText(bundle.getString("message.enter.your.password"));

			/**
			 * Show the save file path checkbox
			 */
			pkcs12SaveFilePathCheckBox = new JCheckBox(bundle.getString("checkbox.save.signature.file.path"));
			pkcs12SaveFilePathCheckBox.setBackground(new Color(backgroundColor));
			pkcs12SaveFilePathCheckBox.setBounds(0, confirmPasswordField.getY() + passwordHeight + 20, getWidth(), passwordHeight);
			container.add(pkcs12SaveFilePathCheckBox);

            // With the defaults, the checkbox sits at y = 120 and the button at y = 160. In
            // PKCS#11 mode the button takes the checkbox's row at y = 120.
            btnOk.setBounds(0, pkcs12SaveFilePathCheckBox.getY() + passwordHeight + 20, 139, 30);
		}

		btnOk.setForeground(new Color(foregroundColor));
		btnOk.setBackground(new Color(backgroundColor));
		container.add(btnOk);

		/**
		 * OK Button Action (password)
		 */
		btnOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Generation runs on a new thread, so key generation, token I/O and the
						// HTTP post do not block the event dispatch thread. The button is disabled
						// first, so that a second click starts no second generation; a failure
						// enables it again.
						btnOk.setEnabled(false);
						new Thread(new Runnable()
						{
							public void run()
							{
								generateCertificate();
							}
						}).start();
					}
				});
	}

	/**
	 * Generate and send the certificate to the server
	 */
	public void generateCertificate()
	{
		boolean success = false;
		char password[] = null;
		char confirmPassword[] = null;

		try
		{
			/**
			 * Get Redirect Url on success parameter
			 */
			String urlNextPageRequest = getParameter(URL_NEXT_PAGE_REQUEST_PARAMETER);
			if (urlNextPageRequest == null)
			{
				logger.severe("Applet params error : " + URL_NEXT_PAGE_REQUEST_PARAMETER);
				return;
			}

			/**
			 * Check Token Password Min Size
			 * Default Value {@value #DEFAULT_PASSWORD_MINSIZE}
			 */
			int nbMinPasswordSize = DEFAULT_PASSWORD_MINSIZE;
			String tokenPasswordMinSize = getParameter(TOKEN_PASSWORD_MINSIZE_PARAMETER);
			if (tokenPasswordMinSize != null)
			{
				try
				{
					// Any parse failure keeps the minimum at 8. In PKCS#11 mode this value also
					// sets the length of a generated SO PIN.
					nbMinPasswordSize = Integer.parseInt(tokenPasswordMinSize);
				}
				catch (Exception e)
				{
					/**
					 * Keep default (nb) Min Password Size
					 */
				}
			}

			/**
			 * Get token password/pin
			 * Argument pin/password
			 */
			password = passwordField.getPassword();
			// With a minimum of 0, an empty password passes this check.
			if (password.length < nbMinPasswordSize)
			{
				JOptionPane.showMessageDialog(this, bundle.getString("password.is.empty"), bundle.getString("applet.title"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}

		    /**
		     * Get token confirm password/pin
		     */
			confirmPassword= confirmPasswordField.getPassword();
		    // The two arrays are compared by content. On a mismatch the finally block still clears
		    // both fields and wipes both arrays.
		    if (!Arrays.equals(password, confirmPassword))
			{
				JOptionPane.showMessageDialog(this, bundle.getString("confirm.password.is.invalid"), bundle.getString("applet.title"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			passwordField.setEnabled(false);
		    confirmPasswordField.setEnabled(false);
			// The fields are disabled only after validation passes (the button since the click).
			// After a success they stay disabled with the wait cursor on, because only the
			// failure path re-enables them.
			btnOk.setEnabled(false);

			/**
			 * Generate PKCS#11 Certificate
			 * @see #generatePkcs11Certificate(int)
			 */
			if (KEYSTORE_TYPE_PKCS11.equals(keyStoreType))
			{
				// The minimum password size is passed on because it also sets the length of a new
				// SO PIN.
				success = generatePkcs11Certificate(nbMinPasswordSize);
			}
			/**
			 * Generate PKCS#12 Certificate
			 * @see #generatePkcs12Certificate()
			 */
			else if (KEYSTORE_TYPE_PKCS12.equals(keyStoreType))
			{
				success = generatePkcs12Certificate();
			}
			else
			{
				logger.severe("Applet params error : " + KEYSTORE_TYPE_PARAMETER);
				return;
			}

			/**
			 * Something goes wrong (Log written just above)
			 */
			if (!success)
			{
				// The failure has already been reported by a log entry or a dialog. The finally
				// block restores the controls.
				return;
			}

			statusTextArea.setText(bundle.getString("message.generation.success"));

			/**
			 * Display the next page (URL) given by the server
			 */
			getAppletContext().showDocument(new URL(urlNextPageRequest));
		}
		/**
		 * Catch any execution exception
		 */
		catch (Exception exception)
		{
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter, true));
			String exceptionStackTrace = stringWriter.toString();
			logger.severe(LPGenCert.class.getName() + " execute error : " + exceptionStackTrace);
			return;
		}
		/**
		 * Enable token password
		 */
		finally
		{
			/**
			 * Clear Password Field
			 */
			passwordField.setText("");
		    confirmPasswordField.setText("");

			/**
			 * Clear Password (Char...) from memory
			 */
			if (password != null)
			{
				for (int i = 0; i < password.length; i++)
				{
					password[i] = 0;
				}
				/**
				 * Release (Char...)
				 */
				password = null;
			}

			/**
			 * Clear Confirm Password (Char...) from memory
			 */
			if (confirmPassword != null)
			{
				for (int i = 0; i < confirmPassword.length; i++)
				{
					confirmPassword[i] = 0;
				}
				/**
				 * Release (Char...)
				 */
				confirmPassword = null;
			}

			/**
			 * Enable components on failure
			 */
			if (success == false)
			{
				// Only a failure resets the status text and cursor and returns focus to the
				// password field for a retry.
				statusTextArea.setText(bundle.getString("message.enter.your.password"));
				setCursor(Cursor.getDefaultCursor());
				passwordField.setEnabled(true);
			    confirmPasswordField.setEnabled(true);
				btnOk.setEnabled(true);
				passwordField.setCaretPosition(0);
				passwordField.requestFocus();
			}
		}
	}

	/**
	 * Called to inform the applet that it has been removed from the system because the page or
	 * browser that contained it, has been closed.
	 * The destroy method is only called once in the applet's life.
	 * It is the applet's obligation to release all resources that it has acquired.
	 * Before the applet can be reloaded, init must be called again.
	 * @see JApplet#destroy()
	 */
	public void destroy()
	{
		/*
		 * Destroy IAIK PKCS#11 Provider
		 */
		if (iaikPkcs11Provider != null)
		{
			// Only PKCS#11 mode creates the provider, so this does nothing in PKCS#12 mode or when
			// init returned before creating it.
			iaikPkcs11Provider.destroy();
		}
	}

	/**
	 * @param nbMinPasswordSize - Minimal (token) password size for the new so pin
	 * @return Send the certificate to the server 
	 * @throws Exception On catched errors
	 */
	private boolean generatePkcs11Certificate(int nbMinPasswordSize) throws Exception
	{
		Session session = null;
		char password[] = null;
		byte userPin[] = null;
		byte newSOPin[] = null;

		try
		{
			/**
			 * (Applet Param) Get Session Cookie Id
			 */
			String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);
			/**
			 * (Applet Param) URL Post Request
			 */
			String urlPostRequest = getParameter(URL_POST_REQUEST_PARAMETER);

			/**
			 * (PKCS#11) (Applet Param) Key Alias
			 */
			String tokenAlias = getParameter(TOKEN_ALIAS_PARAMETER);
			/**
			 * (PKCS#11) (Applet Param) Key Identifier
			 */
			String tokenKeyIdentifier = getParameter(TOKEN_KEY_IDENTIFIER_PARAMETER);
			/**
			 * (PKCS#11) (Applet Param) Library Path
			 */
			String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
			/**
			 * (PKCS#11) (Applet Param) Key Size
			 */
			String tokenRsaKeySize = getParameter(TOKEN_RSA_KEY_SIZE_PARAMETER);
			/**
			 * (PKCS#11) (Applet Param) Key Public Exponent
			 */
			String tokenRsaExponent = getParameter(TOKEN_RSA_EXPONENT_PARAMETER);
			/**
			 * (PKCS#11) (Applet Param) SO PIN (SO is the Administrator)
			 */
			String tokenSoPin = getParameter(TOKEN_SOPIN_PARAMETER);
			/**
			 * (Certificate) (Applet Param) COMMON NAME
			 */
			String commonName = getParameter(CERT_COMMON_NAME_PARAMETER);
			/**
			 * (Certificate) (Applet Param) ORGANIZATION
			 */
			String organization = getParameter(CERT_ORGANIZATION_PARAMETER);
			/**
			 * (Certificate) (Applet Param) CITY
			 */
			String city = getParameter(CERT_CITY_PARAMETER);
			/**
			 * (Certificate) (Applet Param) STATE
			 */
			String state = getParameter(CERT_STATE_PARAMETER);
			/**
			 * (Certificate) (Applet Param) EMAIL
			 */
			String email = getParameter(CERT_EMAIL_PARAMETER);
			/**
			 * (Certificate) (Applet Param) VALIDITY NOT BEFORE
			 */
			String validityNotBefore = getParameter(CERT_VALIDITY_NOT_BEFORE_PARAMETER);
			/**
			 * (Certificate) (Applet Param) VALIDITY NOT AFTER
			 */
			String validityNotAfter = getParameter(CERT_VALIDITY_NOT_AFTER_PARAMETER);
			/**
			 * (Certificate) (Applet Param) COUNTRY CODE
			 */
			String country = getParameter(CERT_COUNTRY_CODE_PARAMETER);

			/**
			 * (Applet Param Check)
			 */
			if (tokenAlias == null)
			{
				logger.severe("Applet params error : " + TOKEN_ALIAS_PARAMETER);
				return false;
			}
			if (tokenKeyIdentifier == null)
			{
				logger.severe("Applet params error : " + TOKEN_KEY_IDENTIFIER_PARAMETER);
				return false;
			}
			if (tokenPkcs11Library == null)
			{
				logger.severe("Applet params error : " + TOKEN_PKCS11_LIBRARY_PARAMETER);
				return false;
			}
			if (tokenRsaKeySize == null)
			{
				logger.severe("Applet params error : " + TOKEN_RSA_KEY_SIZE_PARAMETER);
				return false;
			}
			if (tokenRsaExponent == null)
			{
				logger.severe("Applet params error : " + TOKEN_RSA_EXPONENT_PARAMETER);
				return false;
			}
			if (tokenSoPin == null)
			{
				logger.severe("Applet params error : " + TOKEN_SOPIN_PARAMETER);
				return false;
			}

			int tokenKeyId = 0;
			try
			{
				tokenKeyId = Integer.parseInt(tokenKeyIdentifier);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + TOKEN_KEY_IDENTIFIER_PARAMETER);
				return false;
			}

			int rsaKeySize = 0;
			try
			{
				rsaKeySize = Integer.parseInt(tokenRsaKeySize);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + TOKEN_RSA_KEY_SIZE_PARAMETER);
				return false;
			}

			int rsaExponent = 0;
			try
			{
				rsaExponent = Integer.parseInt(tokenRsaExponent);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + TOKEN_RSA_EXPONENT_PARAMETER);
				return false;
			}

			if (commonName == null)
			{
				logger.severe("Applet params error : " + CERT_COMMON_NAME_PARAMETER);
				return false;
			}
			if (validityNotBefore == null)
			{
				logger.severe("Applet params error : " + CERT_VALIDITY_NOT_BEFORE_PARAMETER);
				return false;
			}
			if (validityNotAfter == null)
			{
				logger.severe("Applet params error : " + CERT_VALIDITY_NOT_AFTER_PARAMETER);
				return false;
			}

			long notBefore = 0;
			try
			{
				notBefore = Long.parseLong(validityNotBefore);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + CERT_VALIDITY_NOT_BEFORE_PARAMETER);
				return false;
			}

			long notAfter = 0;
			try
			{
				notAfter = Long.parseLong(validityNotAfter);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + CERT_VALIDITY_NOT_AFTER_PARAMETER);
				return false;
			}

			/**
			 * Get entered password/pin
			 */
			password = passwordField.getPassword();
			/**
			 * Convert (private) token password (char) to byte[ ]
			 */
			userPin = new byte[password.length];
			for (int i = 0; i < password.length; i++)
			{
				userPin[i] = (byte) (0xFF & password[i]);
			}

			statusTextArea.setText(bundle.getString("message.token.read"));

			/**
			 * Get token manager (PKCS#11)
			 */
			TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
			
			/**
			 * InitToken with the SO PIN, then set the user PIN
			 * to the entered password
			 */
			try
			{
				statusTextArea.setText(bundle.getString("message.token.init"));
				// Initializing the token erases every object already on it, as PKCS#11 C_InitToken
				// does, and relabels it with the token alias. The SO login and initPIN that follow
				// make the entered password the new user PIN. A wrong SO PIN comes back as
				// CKR_PIN_INCORRECT and gets its own dialog.
				tokenManager.getToken().initToken(tokenSoPin.toCharArray(), tokenAlias);
				session = tokenManager.getSession(true);
				// In this session API, false logs in as the security officer and true as the
				// normal user. The later user login uses the same call with true.
				session.login(false, tokenSoPin.toCharArray());
	            session.initPIN(password);
	            session.closeSession();
			}
			/**
			 * Catch initToken errors and display an error Message
			 */
			catch (Exception exception)
			{
				logger.severe(LPGenCert.class.getName() + " InitToken error : " + exception);
				if ("CKR_PIN_INCORRECT".equalsIgnoreCase(exception.getMessage()))
				{
					JOptionPane.showMessageDialog(this, bundle.getString("message.pkcs11.invalid.sopin"), bundle.getString("applet.title"), 
							JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(this, bundle.getString("message.token.cannot.init.token"), bundle.getString("applet.title"),
							JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}

			/**
			 * Open a new user session
			 */
			statusTextArea.setText(bundle.getString("message.token.open.session"));

			// This user login uses the password that initPIN has just set, so it depends on the
			// initialization block above having succeeded.
			session = tokenManager.getSession(true);
			session.login(true, password);

			KeyPair rsaKeyPair = null;
			try
			{
				// The key identifier is cast to a single byte, so values wrap modulo 256; for
				// example 257 becomes 0x01. The certificate is stored later under the same
				// one-byte identifier, which keeps the key and the certificate paired on the
				// token.
				statusTextArea.setText(bundle.getString("message.generate.keypair"));

				/**
				 * Generate new RSA KeyPair with the Public Exponent parameter (65537 = [0x01,0x00,0x01])
				 */
				rsaKeyPair = IaikPkcs11Key.generateRSAKeyPair(iaikPkcs11Provider.getProvider(), rsaKeySize, 
						BigInteger.valueOf(rsaExponent).toByteArray(), tokenAlias.toCharArray(), new byte[]{ (byte) tokenKeyId});
			}
			/**
			 * Catch GenerateRSAKeyPair Error
			 */
			catch (Exception exception)
			{
				logger.severe(LPGenCert.class.getName() + " GenerateRSAKeyPair error : " + exception);
				JOptionPane.showMessageDialog(this, bundle.getString("message.token.cannot.generate.rsa.keypair"), bundle.getString("applet.title"),
							JOptionPane.ERROR_MESSAGE);
				return false;
			}

			statusTextArea.setText(bundle.getString("message.generate.certificate"));

			/**
			 * Generate certificate
			 */
			String distinguishName = "";
			// Attributes are joined with commas in the order CN, O, L, ST, C, E. For example, a
			// common name "Test" and a country "FR" give "CN=Test,C=FR". Values go in exactly as
			// given, so RFC 2253 special characters inside them are read as name syntax by the
			// parser.
			if (commonName != null && commonName.length() > 0)
			{
				distinguishName += "CN=" + commonName;
			}
			if (organization != null && organization.length() > 0)
			{
				if (distinguishName.length() > 0)
				{
					distinguishName += ",";
				}
				distinguishName += "O=" + organization;
			}
			if (city != null && city.length() > 0)
			{
				if (distinguishName.length() > 0)
				{
					distinguishName += ",";
				}
				distinguishName += "L=" + city;
			}
			if (state != null && state.length() > 0)
			{
				if (distinguishName.length() > 0)
				{
					distinguishName += ",";
				}
				distinguishName += "ST=" + state;
			}
			if (country != null && country.length() > 0)
			{
				if (distinguishName.length() > 0)
				{
					distinguishName += ",";
				}
				distinguishName += "C=" + country;
			}
			if (email != null && email.length() > 0)
			{
				if (distinguishName.length() > 0)
				{
					distinguishName += ",";
				}
				distinguishName += "E=" + email; 
			}

			RFC2253NameParser subjectNameParser = new RFC2253NameParser(distinguishName);
			Name subject = subjectNameParser.parse();
			Name issuer = subject;
			SecureRandom random = new SecureRandom();
			// The certificate serial number is 16 random bytes.
			byte[] serialNumber = new byte[16];
			random.engineNextBytes(serialNumber);

			V3Extension []extensions = new V3Extension[1];
			/**
			 * Key usage bit mask
			 */
			extensions[0] = new KeyUsage(11);

			// Issuer and subject are the same Name, and the signature below uses the new pair's
			// own private key, so the certificate is self-signed. Signing goes through the PKCS#11
			// provider, looked up by name.
			X509Certificate x509Certificate = IaikPkcs11Certificate.generateCertificate(issuer, subject,
					new Date(notBefore), new Date(notAfter), serialNumber,
					rsaKeyPair.getPublic(), extensions);

			/**
			 * Sign certificate
			 */
			x509Certificate.sign(AlgorithmID.sha1WithRSAEncryption, rsaKeyPair.getPrivate(),
					iaikPkcs11Provider.getProvider().getName());

			boolean generateNewSoPin = false;
			String generateNewSoPinParameter = getParameter(TOKEN_GENERATE_NEW_SOPIN_PARAMETER);
			// Only the value "true", in any case, turns this on. A missing or different value
			// leaves the SO PIN unchanged and posts the certificate alone.
			if (generateNewSoPinParameter != null && generateNewSoPinParameter.equalsIgnoreCase("true"))
			{
				generateNewSoPin = true;
			}

			byte base64NewSoPin[] = null;
			if (generateNewSoPin)
			{
				// The new SO PIN is built from nbMinPasswordSize random bytes, so its Base64 form
				// has 4 * ceil(n / 3) characters. With the default of 8, 8 bytes give 12
				// characters.
				newSOPin = new byte[nbMinPasswordSize];
				random = new SecureRandom();
				random.engineNextBytes(newSOPin);
				base64NewSoPin = Base64.encode(newSOPin);
			}

			statusTextArea.setText(bundle.getString("message.send.authenticate.response"));

			byte base64Certificate[];
			// The DER encoding of the signed certificate is sent as Base64 text.
			base64Certificate = Base64.encode(x509Certificate.getEncoded());

			NameValuePair postData[] = null;
			if (generateNewSoPin)
			{
				postData = new NameValuePair[2];
				postData[0] = new NameValuePair(CERTIFICATE_POST_PARAMETER, new String(base64Certificate));
				postData[1] = new NameValuePair(NEW_SOPIN_POST_PARAMETER, new String(base64NewSoPin));
			}
			else
			{
				postData = new NameValuePair[1];
				postData[0] = new NameValuePair(CERTIFICATE_POST_PARAMETER, new String(base64Certificate));
			}

			/**
			 * Send certificate to the server
			 */
			PostMethod postMethod = LPHttpUtil.sendPostRequest(urlPostRequest, postData, cookieSessionId);
			int responseCode = postMethod.getStatusCode();
			// Only status 200 counts as acceptance. Any other status, redirects included, shows a
			// dialog and returns false; 401 gets the authentication message.
			if (responseCode != HttpStatus.SC_OK)
			{
				logger.severe(LPGenCert.class.getName() + " post request rejected by the server : error #" + responseCode);
				if (responseCode == HttpStatus.SC_UNAUTHORIZED)
				{
					JOptionPane.showMessageDialog(this, bundle.getString("message.bad.authenticate"), bundle.getString("applet.title"),
								JOptionPane.WARNING_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(this, bundle.getString("message.server.error"), bundle.getString("applet.title"), 
							JOptionPane.WARNING_MESSAGE);
				}				
				return false;
			}

			statusTextArea.setText(bundle.getString("message.token.write.certificate"));

			/**
			 * Store certificate to the token
			 */
			IaikPkcs11Certificate.storeCertificate(session, tokenAlias, new byte[]{(byte) tokenKeyId}, x509Certificate);

			// The certificate goes to the server before it is written to the token and before the
			// SO PIN changes. If the server rejects it, the method returns before this point: the
			// token keeps the generated key pair, holds no certificate and keeps the configured SO
			// PIN.
			if (generateNewSoPin)
			{
				/**
				 * Change SO PIN
				 */
				logger.info("Change SO PIN");
				session.logout();
				session.login(false, tokenSoPin.toCharArray());
				// The new SO PIN is the Base64 text, not the raw random bytes. The server received
				// this same text in the so_pin field before setPIN runs. If this call throws, the
				// token keeps the configured SO PIN.
				session.setPIN(tokenSoPin.toCharArray(), new String(base64NewSoPin).toCharArray());
			}
			session.closeSession();
			return true;
		}
		/**
		 * Catch execution errors
		 */
		catch (Exception exception)
		{
			// The exception is rethrown unchanged; generateCertificate logs its stack trace. The
			// finally block below runs first and wipes the secrets.
			throw exception;
		}
		/**
		 * Close User Session
		 * Clear Password & New SO PIN
		 */
		finally
		{
			try
			{
				if (session != null)
				{
					// On the success path the session was already closed before returning, so this
					// is a second close. Any TokenException is swallowed so that the wiping below
					// always runs.
					session.closeSession();
				}
			}
			catch (TokenException tokenException)
			{
				/** 
				 * Cannot close session,
				 * Something goes wrong with the token or the (validation) server
				 */
			}

			/**
			 * Clear (Char...) Token Password from memory
			 */
			if (password != null)
			{
				for (int i = 0; i < password.length; i++)
				{
					password[i] = 0;
				}
				/**
				 * Release (Char...)
				 */
				password = null;
			}

			/**
			 * Clear (Byte...) Authentication Token Password from memory
			 */
			if (userPin != null)
			{
				// The byte copy of the PIN is wiped on every exit, the same as the char array.
				for (int i = 0; i < userPin.length; i++)
				{
					userPin[i] = 0;
				}
				userPin = null;
			}

			/**
			 * Clear new SO PIN from memory
			 */
			if (newSOPin != null)
			{
				// The raw SO PIN bytes are zeroed. The Base64 copy was already sent and used as
				// the PIN.
				for (int i = 0; i < newSOPin.length; i++)
				{
					newSOPin[i] = 0;
				}
				newSOPin = null;
			}
		}
	}

	/**
	 * @return Send the certificate to the server 
	 * @throws Exception On catched errors
	 */
	private boolean generatePkcs12Certificate() throws Exception
	{
		char password[] = null;

		try
		{
			/**
			 * (Applet Param) Get Session Cookie Id
			 */
			String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);
			/**
			 * (Applet Param) URL Post Request
			 */
			String urlPostRequest = getParameter(URL_POST_REQUEST_PARAMETER);

			/**
			 * (PKCS#12) (Applet Param) PKCS#12 Signature File Name
			 */
			String pkcs12FileName = getParameter(PKCS12_FILE_NAME_PARAMETER);
			/**
			 * (PKCS#12) (Applet Param) Algorithm Name (Ex : RSA)
			 */
			String pkcs12AlgorithmName = getParameter(PKCS12_ALGORITHM_NAME_PARAMETER);
			/**
			 * (PKCS#12) (Applet Param) Algorithm Key Size (Ex : 2048)
			 */
			String pkcs12AlgorithmKeySize = getParameter(PKCS12_ALGORITHM_KEYSIZE_PARAMETER);
			/**
			 * (PKCS#12) (Applet Param) KeyStore Alias
			 */
			String pkcs12Alias = getParameter(PKCS12_ALIAS_PARAMETER);
			/**
			 * (Certificate) (Applet Param) COMMON NAME
			 */
			String commonName = getParameter(CERT_COMMON_NAME_PARAMETER);
			/**
			 * (Certificate) (Applet Param) ORGANIZATION
			 */
			String organization = getParameter(CERT_ORGANIZATION_PARAMETER);
			/**
			 * (Certificate) (Applet Param) CITY
			 */
			String city = getParameter(CERT_CITY_PARAMETER);
			/**
			 * (Certificate) (Applet Param) STATE
			 */
			String state = getParameter(CERT_STATE_PARAMETER);
			/**
			 * (Certificate) (Applet Param) EMAIL
			 */
			String email = getParameter(CERT_EMAIL_PARAMETER);
			/**
			 * (Certificate) (Applet Param) VALIDITY NOT BEFORE
			 */
			String validityNotBefore = getParameter(CERT_VALIDITY_NOT_BEFORE_PARAMETER);
			/**
			 * (Certificate) (Applet Param) VALIDITY NOT AFTER
			 */
			String validityNotAfter = getParameter(CERT_VALIDITY_NOT_AFTER_PARAMETER);
			/**
			 * (Certificate) (Applet Param) COUNTRY CODE
			 */
			String country = getParameter(CERT_COUNTRY_CODE_PARAMETER);

			/**
			 * (Applet Param Check)
			 */
			if (pkcs12FileName == null)
			{
				logger.severe("Applet params error : " + PKCS12_FILE_NAME_PARAMETER);
				return false;
			}
			if (pkcs12AlgorithmName == null)
			{
				logger.severe("Applet params error : " + PKCS12_ALGORITHM_NAME_PARAMETER);
				return false;
			}
			if (pkcs12Alias == null)
			{
				logger.severe("Applet params error : " + PKCS12_ALIAS_PARAMETER);
				return false;
			}

			int rsaKeySize = 0;
			try
			{
				// A missing key size parameter reaches parseInt as null, which throws
				// NumberFormatException and is reported as an invalid key size.
				rsaKeySize = Integer.parseInt(pkcs12AlgorithmKeySize);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + PKCS12_ALGORITHM_KEYSIZE_PARAMETER);
				return false;
			}

			if (commonName == null)
			{
				logger.severe("Applet params error : " + CERT_COMMON_NAME_PARAMETER);
				return false;
			}
			if (validityNotBefore == null)
			{
				logger.severe("Applet params error : " + CERT_VALIDITY_NOT_BEFORE_PARAMETER);
				return false;
			}
			if (validityNotAfter == null)
			{
				logger.severe("Applet params error : " + CERT_VALIDITY_NOT_AFTER_PARAMETER);
				return false;
			}

			long notBefore = 0;
			try
			{
				notBefore = Long.parseLong(validityNotBefore);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + CERT_VALIDITY_NOT_BEFORE_PARAMETER);
				return false;
			}

			long notAfter = 0;
			try
			{
				notAfter = Long.parseLong(validityNotAfter);
			}
			catch (Exception exception)
			{
				logger.severe("Applet params error : Invalid " + CERT_VALIDITY_NOT_AFTER_PARAMETER);
				return false;
			}

			/**
			 * Get the PKCS#12 file, ask before overwriting an existing one
			 */
			File p12File = Pkcs12AppletUtil.getPkcs12FilePath(pkcs12FileName);
			// A null path aborts the run. An existing file is overwritten only when the user
			// answers Yes; No or closing the dialog returns false.
			if (p12File == null || (p12File.exists() && JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, bundle.getString("message.file.already.exist"), bundle.getString("applet.title"), JOptionPane.YES_NO_OPTION)))
			{
				return false;
			}

			statusTextArea.setText(bundle.getString("message.generate.keypair"));

			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(pkcs12AlgorithmName, jceProvider);
			// Key generation uses the registered BouncyCastle instance directly, with a SHA1PRNG
			// random source.
			java.security.SecureRandom random = java.security.SecureRandom.getInstance("SHA1PRNG");
			keyPairGenerator.initialize(rsaKeySize, random);

			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			statusTextArea.setText(bundle.getString("message.generate.certificate"));

			Hashtable attributes = new Hashtable();
			Vector order = new Vector();
			if (commonName != null)
			{
				attributes.put(X509Principal.CN, commonName);
				// Each attribute is inserted at index 0, so the final order is the reverse of this
				// code. With every field set it reads E, C, ST, L, O, CN. Unlike the token path, a
				// parameter that is present but empty still adds its attribute here.
				order.add(0, X509Principal.CN);
			}
			if (organization != null)
			{
				attributes.put(X509Principal.O, organization);
				order.add(0, X509Principal.O);
			}
			if (city != null)
			{
				attributes.put(X509Principal.L, city);
				order.add(0, X509Principal.L);
			}
			if (state != null)
			{
				attributes.put(X509Principal.ST, state);
				order.add(0, X509Principal.ST);
			}
			if (country != null)
			{
				attributes.put(X509Principal.C, country);
				order.add(0, X509Principal.C);
			}
			if (email != null)
			{
				attributes.put(X509Principal.E, email);
				order.add(0, X509Principal.E);
			}

			X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
			// Issuer and subject get the same name, and the generator signs with the pair's own
			// private key, so this certificate is also self-signed.
			certificateGenerator.setIssuerDN(new X509Principal(order, attributes));
			certificateGenerator.setNotBefore(new Date(notBefore));
			certificateGenerator.setNotAfter(new Date(notAfter));
			certificateGenerator.setSubjectDN(new X509Principal(order, attributes));
			certificateGenerator.setPublicKey(keyPair.getPublic());
			// The signature algorithm name follows the key algorithm; an "RSA" key gives
			// "SHA1withRSA".
			certificateGenerator.setSignatureAlgorithm("SHA1with" + keyPair.getPublic().getAlgorithm());
			// The serial number is the current time in milliseconds.
			certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));

			/**
			 * Key usage bit mask
			 */
			certificateGenerator.addExtension(X509Extensions.KeyUsage, false, new org.bouncycastle.asn1.x509.KeyUsage(208));

			java.security.cert.X509Certificate x509Certificate = certificateGenerator.generateX509Certificate(keyPair.getPrivate());

			/**
			 * Get (PKCS#12) Password of the KeyStore
			 */
			password = passwordField.getPassword();

			/**
			 * Create (Initiate Default) PKCS#12 KeyStore File
			 */
			Pkcs12AppletUtil.saveToPkcs12File(p12File, pkcs12Alias, password, keyPair.getPrivate(), new Certificate[]{x509Certificate});

			// The key and certificate were written to the PKCS#12 file before the server has
			// answered.
			statusTextArea.setText(bundle.getString("message.send.authenticate.response"));

			byte base64Certificate[];
			base64Certificate = Base64.encode(x509Certificate.getEncoded());

			NameValuePair postData[] = null;
			postData = new NameValuePair[1];
			postData[0] = new NameValuePair(CERTIFICATE_POST_PARAMETER, new String(base64Certificate));

			/**
			 * Send certificate to the server
			 */
			PostMethod postMethod = LPHttpUtil.sendPostRequest(urlPostRequest, postData, cookieSessionId);
			int responseCode = postMethod.getStatusCode();
			// Any status other than 200 fails the run, but the PKCS#12 file written above stays on
			// disk.
			if (responseCode != HttpStatus.SC_OK)
			{
				logger.severe(LPGenCert.class.getName() + " post request rejected by the server : error #" + responseCode);
				if (responseCode == HttpStatus.SC_UNAUTHORIZED)
				{
					JOptionPane.showMessageDialog(this, bundle.getString("message.bad.authenticate"), bundle.getString("applet.title"), JOptionPane.WARNING_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(this, bundle.getString("message.server.error"), bundle.getString("applet.title"), 
							JOptionPane.WARNING_MESSAGE);
				}
				return false;
			}

			/**
			 * Save Certificate Path in Properties File
			 */
			if (pkcs12SaveFilePathCheckBox != null && pkcs12SaveFilePathCheckBox.isSelected())
			{
				/**
				 * Get .properties Path File
				 */
				String pkcs12PropertiesFile = getParameter(PKCS12_PROPERTIES_FILE_PARAMETER);
				// With no parameter, the default relative path is passed on unchanged.
				if (pkcs12PropertiesFile == null)
				{
					pkcs12PropertiesFile = DEFAULT_PKCS12_PROPERTIES_FILE;
				}
				try
				{
					// A failure to record the path is only logged; the run still counts as a
					// success.
					Pkcs12AppletUtil.savePkcs12Path(pkcs12PropertiesFile, p12File.getAbsolutePath());
				}
				catch (Exception exception)
				{
					logger.severe(LPGenCert.class.getName() + exception);
				}
			}
			return true;
		}
		/**
		 * Catch execution errors
		 */
		catch (Exception exception)
		{
			// The exception is rethrown unchanged, and the password is wiped in the finally block
			// first.
			throw exception;
		}
		/**
		 * Clear Password
		 */
		finally
		{
			/**
			 * Clear (Char...) Password from memory
			 */
			if (password != null)
			{
				// Only the fact that the password is being cleared is logged, never its value.
				logger.info("Clear password (char[ ])");
				for (int i = 0; i < password.length; i++)
				{
					password[i] = 0;
				}
				/**
				 * Release (Char...)
				 */
				password = null;
			}
		}
	}

	/**
	 * Handle Slot Events
	 * See:
	 * <ul>
	 * <li>
	 * {@link com.tordafen.pkcs11.IaikPkcs11SlotEventController#IaikPkcs11SlotEventController(TokenManager)}
	 * </li>
	 * </ul>
	 * 
	 */
	private class Pkcs11SlotEventController extends IaikPkcs11SlotEventController
	{
		/**
		 * Handle Slot Event Controller Constructor
		 * @see IaikPkcs11SlotEventController
		 * @param tokenManager PKCS#11 Token Manager
		 */
		public Pkcs11SlotEventController(TokenManager tokenManager)
		{
			super(tokenManager);
		}

		/**
		 * Called automatically on each Token insert
		 * @see IaikPkcs11SlotEventController#actionTokenConnect()
		 */
		public void actionTokenConnect()
		{
			// Inserting a token shows the inputs and the button again; removing it hides them, so
			// a password can only be entered while a token is present.
			passwordLabel.setVisible(true);
			passwordField.setVisible(true);
		    confirmPasswordLabel.setVisible(true);
		    confirmPasswordField.setVisible(true);
			btnOk.setVisible(true);
			statusTextArea.setText(bundle.getString("message.enter.your.password"));
			passwordField.requestFocus();
		}

		/**
		 * Called automatically on each Token remove
		 * @see IaikPkcs11SlotEventController#actionTokenDisconnect()
		 */
		public void actionTokenDisconnect()
		{
			passwordLabel.setVisible(false);
			passwordField.setVisible(false);
		    confirmPasswordLabel.setVisible(false);
		    confirmPasswordField.setVisible(false);
			btnOk.setVisible(false);
			statusTextArea.setText(bundle.getString("message.insert.your.token"));
		}
	}
}
