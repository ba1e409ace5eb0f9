package com.tordafen.applet.lp7certify;

import com.tordafen.error.LPDialog;
import com.tordafen.http.LPHttpUtil;
import com.tordafen.pkcs11.IaikPkcs11Certificate;
import com.tordafen.pkcs11.IaikPkcs11SlotEventController;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.util.LPResourceBundle;
import com.tordafen.xlp7.LP7Crypto;
import com.tordafen.xlp7.LP7Document;
import com.tordafen.xlp7.LP7DocumentFactory;
import com.tordafen.xlp7.LP7SignatureProductionPlace;
import com.tordafen.xlp7.LP7TimeStampProtocolParams;
import com.tordafen.xlp7.exceptions.LP7Exception;
import com.tordafen.xlp7.signature.LP7OriginalSignature;
import com.tordafen.xlp7.signature.LP7OriginalSignatureFactory;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * LP7Certify applet code.
 * <p><b>Applet HTML Parameters List:</b><br>
 * <ul>
 * <li><b>token_key_alias</b>: Key alias to get the signer certificate chain and it's private key.</li>
 * <li><b>cookie_session_id</b>: <code>HTTP Cookie Session ID</code> (<b>Mandatory</b>).</li>
 * <li><b>token_pkcs11_library</b>: Specifies the name of the PKCS#11 library (<b>Mandatory</b>).</li>
 * <li><b>url_get_lp7document</b>: URL HTTP GET request to get the LP7 document to be signed (<b>Mandatory</b>).</li>
 * <li><b>url_post_lp7document</b>: URL HTTP POST request to post the signed LP7 document (<b>Mandatory</b>).</li>
 * <li><b>url_next_page</b>: URL to call when the signed document is posted (<b>Mandatory</b>).</li>
 * <li><b>url_timestamp</b>: URL of the Timestamping server if the requested LP7 document requires some timestamping.</li>
 * <li><b>signature_country_name</b> : If any, the country name used by the signature production place block.</li>
 * <li><b>signature_city</b> : If any, the city used by the signature production place block.</li>
 * <li><b>signature_postal_code</b> : If any, the postal code used by the signature production place block.</li>
 * <li><b>signature_state_or_province</b> : If any, the state or province used by the signature production place block.</li>
 * <li><b>special_mention</b> : If any, the special mention added to the signature.</li>
 * <li><b>background_color</b>: Page background color (<code>int</code> RGB value).</li>
 * <li><b>foreground_color</b>: Foreground color (<code>int</code> RGB value).</li>
 * <li><b>font_family</b>: Page font family.</li>
 * <li><b>font_size</b>: Page font size.</li>
 * <li><b>password_field_width</b>: Width of password field (pixels).</li>
 * <li><b>password_field_height</b>: Height of password field (pixels).</li>
 * <li><b>ok_button_width</b>: Width of OK button (pixels).</li>
 * <li><b>ok_button_height</b>: Height of OK button (pixels).</li>
 * <li><b>ok_button_layout</b>: Position of OK button in page (<code>LEFT | CENTER | RIGHT</code>).</li>
 * </ul>
 */
public class LP7Certify extends JApplet
{
	/* LP7Certify Logger */
	private Logger logger;

	/* JRE ResourceBundle */
	private static ResourceBundle bundle;

	/* Dialog Title */
	private static final String DIALOG_TITLE;

	/* HTML Parameters Name */
	private static final String TOKEN_KEY_ALIAS_PARAMETER = "token_key_alias";
	private static final String TOKEN_PKCS11_LIBRARY_PARAMETER = "token_pkcs11_library";
	private static final String COOKIE_SESSION_ID_PARAMETER = "cookie_session_id";
	private static final String URL_GET_LP7DOCUMENT_REQUEST_PARAMETER = "url_get_lp7document";
	private static final String URL_POST_LP7DOCUMENT_REQUEST_PARAMETER = "url_post_lp7document";
	private static final String URL_NEXT_PAGE_REQUEST_PARAMETER = "url_next_page";
	private static final String SIGNATURE_COUNTRY_NAME_PARAMETER = "signature_country_name";
	private static final String SIGNATURE_CITY_PARAMETER = "signature_city";
	private static final String SIGNATURE_POSTAL_CODE_PARAMETER = "signature_postal_code";
	private static final String SIGNATURE_STATE_OR_PROVINCE_PARAMETER = "signature_state_or_province";
	private static final String SPECIAL_MENTION_PARAMETER = "special_mention";
	private static final String URL_TIMESTAMP_PARAMETER = "url_timestamp";
	private static final String BACKGROUND_COLOR_PARAMETER = "background_color";
	private static final String FOREGROUND_COLOR_PARAMETER = "foreground_color";
	private static final String FONT_FAMILY_PARAMETER = "font_family";
	private static final String FONT_SIZE_PARAMETER = "font_size";

	private static final String PASSWORD_FIELD_WIDTH_PARAMETER = "password_field_width";
	private static final String PASSWORD_FIELD_HEIGHT_PARAMETER = "password_field_height";
	private static final String OK_BUTTON_WIDTH_PARAMETER = "ok_button_width";
	private static final String OK_BUTTON_HEIGHT_PARAMETER = "ok_button_height";
	private static final String OK_BUTTON_LAYOUT_PARAMETER = "ok_button_layout";

	/* Default Values (Applet Parameters) */
	private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE.getRGB();
	private static final int DEFAULT_FOREGROUND_COLOR = Color.GRAY.getRGB();
	private static final String DEFAULT_FONT_FAMILY = "Arial";
	private static final int DEFAULT_FONT_SIZE = 12;
	private static final int DEFAULT_PASSWORD_FIELD_WIDTH = 150;
	private static final int DEFAULT_PASSWORD_FIELD_HEIGHT = 25;
	private static final int DEFAULT_OK_BUTTON_WIDTH = 100;
	private static final int DEFAULT_OK_BUTTON_HEIGHT = 25;
	private static final String DEFAULT_OK_BUTTON_LAYOUT = "CENTER";

	/* Applet Components */
	private JEditorPane statusText;
	private JPasswordField passwordField;
	private JButton btnOK;

	/* Security companion handling provider */
	private IAIKPkcs11Provider iaikPkcs11Provider;

	/**
	 * LP7Certify constructor.
	 */
	public LP7Certify()
	{
		logger = Logger.getLogger(LP7Certify.class.getName());

		/* Set System look & feel */
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Intialize applet.
	 */
	public void init()
	{
		/* Check cookie session ID */
		final String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);
		if (cookieSessionId == null)
		{
			logger.severe(LP7Certify.class.getName() + " params error: " + COOKIE_SESSION_ID_PARAMETER);
			return;
		}

		/* Check LP7 document GET request */
		final String urlGetLP7DocumentRequest = getParameter(URL_GET_LP7DOCUMENT_REQUEST_PARAMETER);
		if (urlGetLP7DocumentRequest == null)
		{
			logger.severe(LP7Certify.class.getName() + " params error: " + URL_GET_LP7DOCUMENT_REQUEST_PARAMETER);
			return;
		}

		/* Check LP7 document POST request */
		final String urlPostLP7DocumentRequest = getParameter(URL_POST_LP7DOCUMENT_REQUEST_PARAMETER);
		if (urlPostLP7DocumentRequest == null)
		{
			logger.severe(LP7Certify.class.getName() + " params error: " + URL_POST_LP7DOCUMENT_REQUEST_PARAMETER);
			return;
		}

		/* Check Next page URL request */
		final String urlNextPageRequest = getParameter(URL_NEXT_PAGE_REQUEST_PARAMETER);
		if (urlNextPageRequest == null)
		{
			logger.severe(LP7Certify.class.getName() + " params error : " + URL_NEXT_PAGE_REQUEST_PARAMETER);
			return;
		}

		/* Check PKCS#11 library parameter */
		final String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
		if (tokenPkcs11Library == null)
		{
			logger.severe(LP7Certify.class.getName() + " params error: " + TOKEN_PKCS11_LIBRARY_PARAMETER);
			return;
		}

		buildComponents();

		/* Listen OK button action */
		btnOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						/* Used exclusively to reset application handling */
						boolean readyToContinue = false;
						char[] password = null;

						try
						{
							/* Get password fiels and check it is not empty */
							password = passwordField.getPassword();
							if (password.length == 0)
							{
								JOptionPane.showMessageDialog(LP7Certify.this, bundle.getString("pkcs11.message.password.is.empty"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
								return;
							}

							/* Set the cursor to a wait state */
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

							/* Disable applet components */
							passwordField.setEnabled(false);
							btnOK.setEnabled(false);

							/* Get the LP7 document from server and add signature to it */
							LP7Document lp7Document = getAndSignLP7Document(urlGetLP7DocumentRequest, cookieSessionId, password);

							/* Send signed document to the server */
							sendLP7Document(lp7Document, urlPostLP7DocumentRequest, cookieSessionId);

							/* Redirect to the Next page as a new page */
							getAppletContext().showDocument(new URL(urlNextPageRequest));
							readyToContinue = true;
						}
						catch (Throwable throwable)
						{
							StringWriter stringWriter = new StringWriter();
							throwable.printStackTrace(new PrintWriter(stringWriter, true));
							String stackTrace = stringWriter.toString();
							logger.severe(LP7Certify.class.getName() + " exception: " + stackTrace);
						}
						finally
						{
							/* Clean the password */
							if (password != null)
							{
								for (int count = 0; count < password.length; count++)
								{
									password[count] = 0;
								}
							}

							/* Set the cursor to its default value */
							setCursor(Cursor.getDefaultCursor());

							/* Reset application handling on failure */
							if (!readyToContinue)
							{
								/* Enable applet components */
								passwordField.setEnabled(true);
								btnOK.setEnabled(true);
								statusText.setText(bundle.getString("enter.your.password"));
								passwordField.requestFocus();
							}
						}
					}
				}).start();
			}
		});

		/* Initialize security adapter to the companion */
		try
		{
			iaikPkcs11Provider = new IAIKPkcs11Provider(tokenPkcs11Library);
		}
		catch (FileNotFoundException fileNotFoundException)
		{
			statusText.setText(bundle.getString("pkcs11.message.library.not.found"));
			logger.severe(LP7Certify.class.getName() + " pkcs11 library not found: " + fileNotFoundException.getMessage());
			return;
		}

		/* Wait for token insertion... */
		passwordField.setEnabled(false);
		btnOK.setEnabled(false);

		/* Register the current class as a slot event listener */
		TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
		Pkcs11SlotEventController pkcs11SlotEventController = new Pkcs11SlotEventController(tokenManager);
		pkcs11SlotEventController.start();
	}

	/**
	 * Build applet components.
	 */
	private void buildComponents()
	{
		/* Get string font family */
		String fontFamily = getParameter(FONT_FAMILY_PARAMETER);
		if (fontFamily == null)
		{
			fontFamily = DEFAULT_FONT_FAMILY;
		}

		/* Get font size */
		int fontSize = DEFAULT_FONT_SIZE;
		String param = getParameter(FONT_SIZE_PARAMETER);
		if (param != null)
		{
			try
			{
				fontSize = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}

		/* Initialize HTML editor kit */
		HTMLEditorKit editorKit = new HTMLEditorKit();
		StyleSheet styleSheet = new StyleSheet();
		styleSheet.addRule("body {font-family: '" + fontFamily + "'; font-size: " + fontSize + "pt; font-weight: plain;}");
		editorKit.setStyleSheet(styleSheet);

		/* Get foreground color */
		Color foregroundColor;
		int foregroundColorNumber = DEFAULT_FOREGROUND_COLOR;
		param = getParameter(FOREGROUND_COLOR_PARAMETER);
		if (param != null)
		{
			try
			{
				foregroundColorNumber = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}
		foregroundColor = new Color(foregroundColorNumber);

		/* Get background color */
		Color backgroundColor;
		int backgroundColorNumber = DEFAULT_BACKGROUND_COLOR;
		param = getParameter(BACKGROUND_COLOR_PARAMETER);
		if (param != null)
		{
			try
			{
				backgroundColorNumber = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}
		backgroundColor = new Color(backgroundColorNumber);

		/* Applet contentPane */
		Container contentPane = getContentPane();
		contentPane.setBackground(backgroundColor);
		contentPane.setLayout(null);

		/* Status label */
		statusText = new JEditorPane();
		statusText.setAutoscrolls(false);
		statusText.setCaretPosition(0);
		statusText.setContentType("text/html");
		statusText.setEditable(false);
		statusText.setFocusCycleRoot(false);
		statusText.setFocusable(false);
		statusText.setOpaque(false);
		statusText.setRequestFocusEnabled(false);
		statusText.setVerifyInputWhenFocusTarget(false);
		statusText.setBounds(0, 0, getWidth(), 40);
		contentPane.add(statusText);

		/* Password field width */
		int passwordFieldWidth = DEFAULT_PASSWORD_FIELD_WIDTH;
		param = getParameter(PASSWORD_FIELD_WIDTH_PARAMETER);
		if (param != null)
		{
			try
			{
				passwordFieldWidth = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}

		/* Password field height */
		int passwordFieldHeight = DEFAULT_PASSWORD_FIELD_HEIGHT;
		param = getParameter(PASSWORD_FIELD_HEIGHT_PARAMETER);
		if (param != null)
		{
			try
			{
				passwordFieldHeight = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}

		/* Password field */
		passwordField = new JPasswordField();
		passwordField.setBounds(0, (statusText.getY() + statusText.getHeight() + 5), passwordFieldWidth, passwordFieldHeight);
		passwordField.setFont(new Font(fontFamily.split(",")[0], Font.PLAIN, fontSize));
		contentPane.add(passwordField);

		/* OK Button width */
		int okButtonWidth = DEFAULT_OK_BUTTON_WIDTH;
		param = getParameter(OK_BUTTON_WIDTH_PARAMETER);
		if (param != null)
		{
			try
			{
				okButtonWidth = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}

		/* OK Button height */
		int okButtonHeight = DEFAULT_OK_BUTTON_HEIGHT;
		param = getParameter(OK_BUTTON_HEIGHT_PARAMETER);
		if (param != null)
		{
			try
			{
				okButtonHeight = Integer.parseInt(param);
			}
			catch (NumberFormatException numberFormatException)
			{
			}
		}

		/* OK Button position */
		String okButtonLayout = getParameter(OK_BUTTON_LAYOUT_PARAMETER);
		if (okButtonLayout == null)
		{
			okButtonLayout = DEFAULT_OK_BUTTON_LAYOUT;
		}
		int okButtonLeft = 0;
		if ("CENTER".equalsIgnoreCase(okButtonLayout))
		{
			okButtonLeft = getWidth() / 2 - okButtonWidth / 2;
		}
		else if ("RIGHT".equalsIgnoreCase(okButtonLayout))
		{
			okButtonLeft = getWidth() - okButtonWidth;
		}

		/* OK Button */
		btnOK = new JButton();
		btnOK.setText(bundle.getString("button.ok.text"));
		btnOK.setBounds(okButtonLeft, (passwordField.getY() + passwordField.getHeight() + 10), okButtonWidth, okButtonHeight);
		URL imageURL = LP7Certify.class.getResource("/resources/images/lp7.png");
		if (imageURL != null)
		{
			btnOK.setIcon(new ImageIcon(imageURL));
			btnOK.setHorizontalAlignment(SwingConstants.LEFT);
			btnOK.setIconTextGap(5);
		}
		btnOK.setFont(new Font("Verdana", Font.BOLD, 12));
		btnOK.setHorizontalAlignment(SwingConstants.LEFT);
		contentPane.add(btnOK);
	}

	/**
	 * Get the LP7 document to be signed from the remote server, signed it and return the signed
	 * LP7 document object.
	 * @param urlRequest URL to retreive the LP document
	 * @param cookieSessionId Server cookie session ID
	 * @param password Token password
	 * @return <b>LP7Document</b> object with the Original Signature block included.
	 * @throws Exception if an error occurs
	 */
	private LP7Document getAndSignLP7Document(String urlRequest, String cookieSessionId, char[] password) throws Exception
	{
		/* Application general use... */
		KeyStore keyStore = null;
		PrivateKey signerPrivateKey = null;
		X509Certificate[] signerCertificatePath = null;

		/*
		 * 1) Get the keystore.
		 */
		statusText.setText(bundle.getString("pkcs11.message.token.get.keystore"));
		try
		{
			keyStore = iaikPkcs11Provider.getKeyStoreInstance();
		}
		catch (Exception exception)
		{
			LPDialog.showMessageDialog(this, bundle.getString("pkcs11.message.token.cannot.get.keystore"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE, exception);
			throw exception;
		}

		/*
		 * 2) Login to the token.
		 */
		statusText.setText(bundle.getString("pkcs11.message.token.login"));
		try
		{
			keyStore.load(null, password);
		}
		catch (Exception exception)
		{
			if (exception.getMessage().indexOf("CKR_PIN_INCORRECT") != -1)
			{
				JOptionPane.showMessageDialog(this, bundle.getString("pkcs11.message.invalid.password"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
			}
			else if (exception.getMessage().indexOf("CKR_PIN_LOCKED") != -1)
			{
				JOptionPane.showMessageDialog(this, bundle.getString("pkcs11.message.token.is.locked"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				LPDialog.showMessageDialog(this, bundle.getString("pkcs11.message.login.exception"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE, exception);
			}

			throw exception;
		}

		/*
		 * 3) Get Key alias. If not specified by the applet HTML parameter, retreive
		 *    the first available key alias form the key store.
		 */
		String tokenKeyAlias = getParameter(TOKEN_KEY_ALIAS_PARAMETER);
		if (tokenKeyAlias == null)
		{
			/* Get first key alias of the key store */
			tokenKeyAlias = getFirstKeyAlias(keyStore);
		}

		/*
		 * 4) Get signer certificate path.
		 */
		statusText.setText(bundle.getString("pkcs11.message.token.get.certificate"));
		try
		{
			signerCertificatePath = (X509Certificate[]) keyStore.getCertificateChain(tokenKeyAlias);

			/* If no certificate chain was found, try to get a single certificate */
			if (signerCertificatePath == null)
			{
				X509Certificate signerCertificate = (X509Certificate) keyStore.getCertificate(tokenKeyAlias);
				if (signerCertificate != null)
				{
					signerCertificatePath = new X509Certificate[]
					{
						signerCertificate
					};
				}
			}

			if (signerCertificatePath == null)
			{
				JOptionPane.showMessageDialog(this, bundle.getString("pkcs11.message.token.does.not.contain.certificate"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
				throw new KeyStoreException("Certificate not found.");
			}
		}
		catch (Exception exception)
		{
			LPDialog.showMessageDialog(this, bundle.getString("pkcs11.message.get.certificate.error"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE, exception);
			throw exception;
		}

		/*
		 * 5) Get signer private key.
		 */
		try
		{
			signerPrivateKey = (PrivateKey) keyStore.getKey(tokenKeyAlias, password);
			if (signerPrivateKey == null)
			{
				JOptionPane.showMessageDialog(this, bundle.getString("pkcs11.message.token.does.not.contain.private.key"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
				throw new KeyStoreException("Private key not found.");
			}
		}
		catch (Exception exception)
		{
			LPDialog.showMessageDialog(this, bundle.getString("pkcs11.message.get.private.key.error"), DIALOG_TITLE, JOptionPane.WARNING_MESSAGE, exception);
			throw exception;
		}

		/*
		 * 6) Retreive the original LP file from the server.
		 */
		statusText.setText(bundle.getString("get.original.document"));
		GetMethod getMethod = LPHttpUtil.sendGetRequest(urlRequest, cookieSessionId);
		int statusCode = getMethod.getStatusCode();
		if (statusCode != HttpStatus.SC_OK)
		{
			throw new HttpException("Cannot get the LP7 document: HTTP error #" + statusCode);
		}

		/*
		 * 7) Verify the original LP file.
		 */
		statusText.setText(bundle.getString("open.and.verify.original.document"));
		LP7Document lp7Document = LP7DocumentFactory.getInstance(getMethod.getResponseBodyAsStream(), "");
		lp7Document.verify();

		/*
		 * 8) Sign the original LP file using the private key.
		 */
		statusText.setText(bundle.getString("sign.document"));

		/* Get the signer Provider */
		Provider signerProvider = iaikPkcs11Provider.getProvider();

		/*
		 * Signer identification parameter (optional) :
		 * - Signature Production Place block
		 * - Special Mention block
		 */
		final String signatureCountryName = getParameter(SIGNATURE_COUNTRY_NAME_PARAMETER);
		final String signatureCity = getParameter(SIGNATURE_CITY_PARAMETER);
		final String signaturePostalCode = getParameter(SIGNATURE_POSTAL_CODE_PARAMETER);
		final String signatureStateOrProvince = getParameter(SIGNATURE_STATE_OR_PROVINCE_PARAMETER);
		LP7SignatureProductionPlace signatureProductionPlace = new LP7SignatureProductionPlace();
		signatureProductionPlace.setCountryName(signatureCountryName);
		signatureProductionPlace.setCity(signatureCity);
		signatureProductionPlace.setPostalCode(signaturePostalCode);
		signatureProductionPlace.setStateOrProvince(signatureStateOrProvince);
		final String specialMention = getParameter(SPECIAL_MENTION_PARAMETER);

		/*
		 * Timestamp parameter (optional)
		 */
		LP7TimeStampProtocolParams timeStampProtocolParams = null;
		final String urlTimeStamp = getParameter(URL_TIMESTAMP_PARAMETER);
		if ((urlTimeStamp != null) && (urlTimeStamp.length() > 0))
		{
			timeStampProtocolParams = new LP7TimeStampProtocolParams(urlTimeStamp, LP7Crypto.DIGEST_SHA256);
		}

		/*
		 * Signature algorithm parameters
		 */
		String signatureAlgorithm = signerPrivateKey.getAlgorithm();
		String signatureMethodID = null;
		if ("RSA".equals(signatureAlgorithm))
		{
			/* Sign using the RSA algorithm */
			signatureMethodID = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		}
		else if ("DSA".equals(signatureAlgorithm))
		{
			/* Sign using the DSA algorithm */
			signatureMethodID = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
		}

		try
		{
			/* Get a signature factory instance */
			LP7OriginalSignatureFactory originalFactory = new LP7OriginalSignatureFactory(lp7Document, signatureMethodID);

			/* Set various signer identification parameters (optional parameters) */
			originalFactory.setSignatureProductionPlace(signatureProductionPlace);
			originalFactory.setSignerCertificatePath(signerCertificatePath);
			originalFactory.setTransactionCertificate(signerCertificatePath[0]);
			originalFactory.setSpecialMention(specialMention);

			LP7OriginalSignature originalSignature = originalFactory.generateSignature();

			originalSignature.sign(
					/* StructureSigningKey parameter */
					signerPrivateKey,
					signerProvider,
					/* TimeStampProtocolParams parameter */
					new LP7TimeStampProtocolParams[]
					{
						timeStampProtocolParams
					},
					/* Mandatory DocumentSigningKey parameter */
					signerPrivateKey,
					signerProvider,
					/* Mandatory DocumentVerificationKey parameter */
					signerCertificatePath,
					/* methodId parameter */
					signatureMethodID);
		}
		catch (LP7Exception lp7Exception)
		{
			LPDialog.showMessageDialog(this, bundle.getString("add.original.signature.error"), JOptionPane.ERROR_MESSAGE, lp7Exception);
			throw lp7Exception;
		}

		return lp7Document;
	}

	/**
	 * Sends the signed LP7 document to the remote server.
	 * @param lp7Document Signed document to be send.
	 * @param urlPostRequest POST URL request to send the document.
	 * @param cookieSessionId Server cookie session ID.
	 * @throws HttpException if the server rejects the request
	 * @throws IOException if the document cannot be written or sent
	 */
	private void sendLP7Document(LP7Document lp7Document, String urlPostRequest, String cookieSessionId) throws HttpException, IOException
	{
		statusText.setText(bundle.getString("send.signed.document"));

		/* Write the LP document in a binary array */
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		lp7Document.write(byteArrayOutputStream);

		/* Send the signed LP document to the server */
		PostMethod postMethod = LPHttpUtil.uploadFile(urlPostRequest, byteArrayOutputStream.toByteArray(), cookieSessionId);
		int statusCode = postMethod.getStatusCode();
		if (statusCode != HttpStatus.SC_OK)
		{
			throw new HttpException("POST request rejected by the server : error #" + statusCode);
		}
	}

	/**
	 * Gets the first key entry alias of the specified keystore.
	 * @param keyStore KeyEntry to parse
	 * @return The first KeyEntry alias, or <code>null</code> if no KeyEntry found 
	 * @throws KeyStoreException if the keystore has not been initialized
	 */
	private String getFirstKeyAlias(KeyStore keyStore) throws KeyStoreException
	{
		/* Get all the keystore aliases */
		Enumeration enumeration = keyStore.aliases();
		Vector vectorAliases = new Vector();
		while (enumeration.hasMoreElements())
		{
			vectorAliases.add(enumeration.nextElement());
		}
		String[] aliases = (String[]) vectorAliases.toArray(new String[0]);

		/* Find a keyEntry with a well known certificate */
		for (int i = 0; i < aliases.length; i++)
		{
			/* Does the current alias reference a key entry ? */
			if (keyStore.isKeyEntry(aliases[i]))
			{
				/* Does the current key alias references certificate information */
				if (keyStore.getCertificate(aliases[i]) != null)
				{
					/* Return the first key entry */
					return aliases[i];
				}
			}
		}

		/* No key entry found */
		return null;
	}

	/**
	 * Inner Pkcs11SlotEventController class.
	 */
	private class Pkcs11SlotEventController extends IaikPkcs11SlotEventController
	{
		/**
		 * Pkcs11SlotEventController constructor.
		 * @param tokenManager The <code>TokenManager</code> global access to the slots.
		 */
		Pkcs11SlotEventController(TokenManager tokenManager)
		{
			super(tokenManager);
		}

		/**
		 * A new token was inserted. Override implementation.
		 */
		public void actionTokenConnect()
		{
			/* Reading token message */
			statusText.setText(bundle.getString("pkcs11.message.token.is.reading"));

			Session session = null;

			try
			{
				/* Access to the available tokens */
				TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();

				/* Get a new session */
				session = tokenManager.getSession(false);

				/* Look for a certificate on the token */
				Certificate pkcs11Certificate = IaikPkcs11Certificate.loadCertificate(session, null);
				if (pkcs11Certificate == null)
				{
					/* The token does not contain any accessible certificate */
					JOptionPane.showMessageDialog(LP7Certify.this, bundle.getString("pkcs11.message.token.does.not.contain.certificate"), DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
					return;
				}

				/*
				 * Token is ready to be used, enable the password field and the OK button.
				 */
				passwordField.setEnabled(true);
				btnOK.setEnabled(true);
				statusText.setText(bundle.getString("enter.your.password"));
				passwordField.requestFocus();
			}
			catch (Exception exception)
			{
				StringWriter stringWriter = new StringWriter();
				exception.printStackTrace(new PrintWriter(stringWriter, true));
				logger.severe(LP7Certify.class.getName() + " token reading error : " + stringWriter.toString());
				statusText.setText(bundle.getString("pkcs11.message.get.certificate.error"));
			}
			finally
			{
				/* Close the token session if needed */
				try
				{
					if (session != null)
					{
						session.closeSession();
					}
				}
				catch (TokenException e)
				{
					/* Nothing to do */
				}
			}
		}

		/**
		 * One or more tokens were removed. Override implementation.
		 */
		public void actionTokenDisconnect()
		{
			/*
			 * Disable applet components : Password field and OK button
			 */
			passwordField.setEnabled(false);
			btnOK.setEnabled(false);

			/*
			 * Set the applet status
			 */
			statusText.setText(bundle.getString("pkcs11.message.insert.your.token"));
		}

		/**
		 * {@inheritDoc}
		 */
		public void actionTokenException(Exception exception)
		{
			/* Output the stack trace as an LP7Certify exception */
			StringWriter stringWriter = new StringWriter();
			exception.printStackTrace(new PrintWriter(stringWriter, true));
			String stackTrace = stringWriter.toString();
			logger.severe(LP7Certify.class.getName() + " token exception : " + stackTrace);

			/* Display the error in the status text area */
			statusText.setText(bundle.getString("pkcs11.message.slot.event.exception") + " (" + exception.getMessage() + ").");
		}
	}

	/*
	 * (static initializer) Gets the JRE ResourceBundle.
	 */
	static
	{
		bundle = LPResourceBundle.getLPBundle("com.tordafen.applet.lp7certify.Internationalization");

		/*
		 * Dialog title value initialisation.
		 */
		DIALOG_TITLE = bundle.getString("dialog.title");
	}
}
