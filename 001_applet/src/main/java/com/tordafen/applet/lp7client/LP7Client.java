package com.tordafen.applet.lp7client;

import com.tordafen.http.LPHttpUtil;
import com.tordafen.lp7.LP7Document;
import com.tordafen.lp7.LP7DocumentFactory;
import com.tordafen.lp7.LP7TimeStampAlgorithms;
import com.tordafen.lp7.LP7TimeStampProtocolParams;
import com.tordafen.lp7.cluster.LP7ContentFileInformation;
import com.tordafen.lp7.cluster.LP7Crypto;
import com.tordafen.lp7.cluster.LP7SignerLocation;
import com.tordafen.pkcs11.IaikPkcs11Certificate;
import com.tordafen.pkcs11.IaikPkcs11SlotEventController;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.pkcs12.Pkcs12AppletUtil;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class LP7Client extends JApplet {

	/**
	 * The resource bundle used in the applet.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.tordafen.applet.lp7client.Internationalization");

	/**
	 * The keystore constant type for pkcs11 keystores.
	 */
	private static final String KEYSTORE_TYPE_PKCS11 = "pkcs11";

	/**
	 * The keystore constant type for pkcs12 keystores.
	 */
	private static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

	/**
	 * The keystore type.
	 */
	private String keyStoreType;

	/**
	 * The applet logger.
	 */
	private Logger logger;

	/**
	 * The parameter name to set the applet keystore type (pkcs11 | pkcs12).
	 */
	private static final String KEYSTORE_TYPE_PARAMETER = "keystore_type";

	/**
	 * The post parameter name for the Base64 encoded file name.
	 */
	private static final String FILENAME_POST_PARAMETER = "filename";

	/**
	 * The post parameter name for the Base64 encoded signed LP7 document.
	 */
	private static final String FILE_POST_PARAMETER = "file";

	/**
	 * The parameter name to set the name of the certificate in the keystore.
	 */
	private static final String TOKEN_ALIAS_PARAMETER = "token_alias";

	/**
	 * The parameter name to set the library path for the Pkcs11 provider.
	 */
	private static final String TOKEN_PKCS11_LIBRARY_PARAMETER = "token_pkcs11_library";

	/**
	 * The parameter name to set the path to the properties file containing the
	 * pkcs12 location.
	 */
	private static final String PKCS12_PROPERTIES_FILE_PARAMETER = "pkcs12_properties_file";

	/**
	 * The parameter name to set the session ID.
	 */
	private static final String COOKIE_SESSION_ID_PARAMETER = "cookie_session_id";

	/**
	 * The parameter name to set the URL to read the .LP7 file.
	 */
	private static final String URL_INPUT_FILE_REQUEST_PARAMETER = "url_input_file";

	/**
	 * The parameter name to set the URL to post the .LP7 file.
	 */
	private static final String URL_POST_REQUEST_PARAMETER = "url_post_request";

	/**
	 * The parameter name to set the next URL.
	 */
	private static final String URL_NEXT_PAGE_REQUEST_PARAMETER = "url_next_page";

	/**
	 * The parameter name to set the country for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_COUNTRY_PARAMETER = "signer_location_country";

	/**
	 * The parameter name to set the locality for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_LOCALITY_PARAMETER = "signer_location_locality";

	/**
	 * The parameter name to set the address for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_ADDRESS1_PARAMETER = "signer_location_address1";

	/**
	 * The parameter name to set the address for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_ADDRESS2_PARAMETER = "signer_location_address2";

	/**
	 * The parameter name to set the address for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_ADDRESS3_PARAMETER = "signer_location_address3";

	/**
	 * The parameter name to set the address for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_ADDRESS4_PARAMETER = "signer_location_address4";

	/**
	 * The parameter name to set the address for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_ADDRESS5_PARAMETER = "signer_location_address5";

	/**
	 * The parameter name to set the address for the location of the signer.
	 */
	private static final String SIGNER_LOCATION_ADDRESS6_PARAMETER = "signer_location_address6";

	/**
	 * The parameter name to set the special mention of the signer.
	 */
	private static final String SPECIAL_MENTION_PARAMETER = "special_mention";

	/**
	 * The parameter name to set URL of the time stamp server.
	 */
	private static final String URL_TIMESTAMP_PARAMETER = "url_timestamp";

	/**
	 * The parameter name to set the applet status height.
	 */
	private static final String STATUS_HEIGHT_PARAMETER = "status_height";

	/**
	 * The parameter name to set the Private key password width.
	 */
	private static final String PASSWORD_WIDTH_PARAMETER = "password_width";

	/**
	 * The parameter name to set the Private key password height.
	 */
	private static final String PASSWORD_HEIGHT_PARAMETER = "password_height";

	/**
	 * The parameter name to set the Private key password label width.
	 */
	private static final String PASSWORD_LABEL_WIDTH_PARAMETER = "password_label_width";

	/**
	 * The parameter name to set the background color.
	 */
	private static final String BACKGROUND_COLOR_PARAMETER = "background_color";

	/**
	 * The default status height.
	 */
	private static final int DEFAULT_STATUS_HEIGHT = 40;

	/**
	 * The default password width.
	 */
	private static final int DEFAULT_PASSWORD_WIDTH = 120;

	/**
	 * The default password height.
	 */
	private static final int DEFAULT_PASSWORD_HEIGHT = 20;

	/**
	 * The default password label width.
	 */
	private static final int DEFAULT_PASSWORD_LABEL_WIDTH = 200;

	/**
	 * The default background color.
	 */
	private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE.getRGB();

	/**
	 * The default path of the properties file containing the pkcs12 location.
	 */
	private static final String DEFAULT_PKCS12_PROPERTIES_FILE = "/.tordafen/applets/p12location.properties";

	/**
	 * The status area (Internal utilisation).
	 */
	private JTextArea statusTextArea;

	/**
	 * The password label (Internal utilisation).
	 */
	private JLabel passwordLabel;

	/**
	 * The password field label (Internal utilisation).
	 */
	private JPasswordField passwordField;

	/**
	 * The .P12 file location (Internal utilisation).
	 */
	private JTextField p12LocationTextField;

	/**
	 * The save the location of the .P12 file checker (Internal utilisation).
	 */
	private JCheckBox pkcs12SaveFilePathCheckBox;

	/**
	 * The Sign button.
	 */
	private JButton btnSign;

	/**
	 * The Document Viewer button.
	 */
	private JButton btnViewContent;

	/**
	 * The application directory name.
	 */
	private static final String TORDAFEN_DIRECTORY = "/.tordafen/";

	/**
	 * The file extensions that the system viewer runs instead of showing.
	 */
	private static final String[] EXECUTABLE_FILE_EXTENSIONS = { "bat", "cmd", "com", "cpl", "exe", "hta", "inf", "jar", "js", "jse", "lnk", "msc", "msi",
			"msp", "pif", "ps1", "reg", "scr", "url", "vb", "vbe", "vbs", "ws", "wsc", "wsf", "wsh" };

	/**
	 * The signed file.
	 */
	private File signedContentFile;

	/**
	 * The Document Viewer process.
	 */
	private Process processViewer;

	/**
	 * The LP7 document.
	 */
	private LP7Document lp7Document;

	/**
	 * The IAIK_PKCS#11 Provider (Internal utilisation).
	 */
	private IAIKPkcs11Provider iaikPkcs11Provider;

	/**
	 * The PKCS#11 slot manager(Internal utilisation).
	 */
	private Pkcs11SlotEventController pkcs11SlotEventController;

	/**
	 * Contructor of the LP7Client applet. Initialize the logger.
	 */
	public LP7Client() {

		super();
		btnSign = new JButton(bundle.getString("button.sign"));
		btnViewContent = new JButton(bundle.getString("button.view.content"));
		logger = Logger.getLogger(LP7Client.class.getName());
		processViewer = null;
		signedContentFile = null;
	}

	/**
	 * General applet initialization process :
	 * <ul>
	 * <li>Retrieve the applet parameters <code>status_height</code>,
	 * <code>password_width</code>, <code>password_height</code>,
	 * <code>password_label_width</code>, <code>background_color</code>,
	 * <code>url_input_file</code></li>
	 * <li>Loads the LP7 document from the HTTP server</li>
	 * <li>Create the GUI, based on the keyStoreType parameter</li>
	 * </ul>
	 */
	public void init() {
		int statusHeight;
		int passwordWidth;
		int passwordHeight;
		int passwordLabelWidth;
		int backgroundColor;
		String param;
		String urlInputFileRequest;
		GetMethod getMethod;
		int statusCode;
		int y;
		String tokenPkcs11Library;
		TokenManager tokenManager;
		JPanel certLocationPanel;
		ChangeP12LocationAction changeP12LocationAction;
		JButton changeP12LocationButton;
		int certLocationPanelHeight;
		String p12Location;
		String pkcs12PropertiesFile;

		certLocationPanelHeight = 0;

		// Get status height
		statusHeight = DEFAULT_STATUS_HEIGHT;
		param = this.getParameter(STATUS_HEIGHT_PARAMETER);
		if (param != null) {
			try {
				statusHeight = Integer.parseInt(param);
			} catch (NumberFormatException e) {
			}
		}

		// Get password_width
		passwordWidth = DEFAULT_PASSWORD_WIDTH;
		param = this.getParameter(PASSWORD_WIDTH_PARAMETER);
		if (param != null) {
			try {
				passwordWidth = Integer.parseInt(param);
			} catch (NumberFormatException e) {
			}
		}

		// Get password_height
		passwordHeight = DEFAULT_PASSWORD_HEIGHT;
		param = this.getParameter(PASSWORD_HEIGHT_PARAMETER);
		if (param != null) {
			try {
				passwordHeight = Integer.parseInt(param);
			} catch (NumberFormatException e) {
			}
		}

		// Get password_label_width
		passwordLabelWidth = DEFAULT_PASSWORD_LABEL_WIDTH;
		param = this.getParameter(PASSWORD_LABEL_WIDTH_PARAMETER);
		if (param != null) {
			try {
				passwordLabelWidth = Integer.parseInt(param);
			} catch (NumberFormatException e) {
			}
		}

		// Get background_color
		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		param = this.getParameter(BACKGROUND_COLOR_PARAMETER);
		if (param != null) {
			try {
				backgroundColor = Integer.parseInt(param);
			} catch (NumberFormatException e) {
			}
		}

		// Request the LP7 document from the Web server
		urlInputFileRequest = this.getParameter(URL_INPUT_FILE_REQUEST_PARAMETER);
		if (urlInputFileRequest == null) {
			logger.severe("Applet params error : " + URL_INPUT_FILE_REQUEST_PARAMETER);
			return;
		}

		getMethod = null;
		try {
			getMethod = LPHttpUtil.sendGetRequest(urlInputFileRequest);
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " can't send the LP7 document request : " + e);
			return;
		}

		statusCode = getMethod.getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			logger.severe(LP7Client.class.getName() + " can't get the LP7 document : HTTP error #" + statusCode);
			getMethod.releaseConnection();
			return;
		}

		// Parse the LP7 document
		try {
			this.lp7Document = LP7DocumentFactory.getInstance(getMethod.getResponseBody());
			this.lp7Document.verify();
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " error during LP7 document verification : " + e);
			return;
		} finally {
			getMethod.releaseConnection();
		}

		// Create the applet components
		Container contentPane = this.getContentPane();
		contentPane.setLayout(null);
		contentPane.setBackground(new Color(backgroundColor));

		this.statusTextArea = new JTextArea();
		this.statusTextArea.setEditable(false);
		this.statusTextArea.setFocusable(false);
		this.statusTextArea.setBackground(new Color(backgroundColor));
		this.statusTextArea.setLineWrap(true);
		this.statusTextArea.setWrapStyleWord(true);
		this.statusTextArea.setBounds(0, 0, getWidth(), statusHeight);
		contentPane.add(this.statusTextArea);

		this.passwordLabel = new JLabel(bundle.getString("label.password"));
		this.passwordLabel.setBounds(0, statusHeight, passwordLabelWidth, passwordHeight);
		contentPane.add(this.passwordLabel);

		this.passwordField = new JPasswordField();
		this.passwordField.setBounds(this.passwordLabel.getWidth() + 20, statusHeight, passwordWidth, passwordHeight);
		contentPane.add(this.passwordField);

		y = this.passwordField.getY() + this.passwordField.getHeight() + 20;

		// Updates the display components
		this.keyStoreType = this.getParameter(KEYSTORE_TYPE_PARAMETER);
		if (KEYSTORE_TYPE_PKCS11.equals(this.keyStoreType)) {
			this.passwordLabel.setVisible(false);
			this.passwordField.setVisible(false);
			this.btnSign.setVisible(false);
			this.btnViewContent.setVisible(false);

			/* Load the PKCS#11 library */
			tokenPkcs11Library = this.getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
			if (tokenPkcs11Library == null) {
				logger.severe("Applet params error : " + TOKEN_PKCS11_LIBRARY_PARAMETER);
				return;
			}
			try {
				this.iaikPkcs11Provider = new IAIKPkcs11Provider(tokenPkcs11Library);
			} catch (FileNotFoundException e) {
				logger.severe("Loading PKCS#11 library error : " + e);
				return;
			}

			// Load the PKCS#11 events
			tokenManager = this.iaikPkcs11Provider.getProvider().getTokenManager();
			this.pkcs11SlotEventController = new Pkcs11SlotEventController(tokenManager);
			this.pkcs11SlotEventController.start();
		} else if (KEYSTORE_TYPE_PKCS12.equals(this.keyStoreType)) {
			// Create the panel
			certLocationPanel = new JPanel();
			certLocationPanel.setLayout(new FlowLayout());
			certLocationPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("message.signature.file.path")));
			certLocationPanel.setBackground(new Color(backgroundColor));

			// Create the text field for the location of the pkcs12 file
			this.p12LocationTextField = new JTextField();
			this.p12LocationTextField.setEditable(false);
			this.p12LocationTextField.setFocusable(false);
			this.p12LocationTextField.setPreferredSize(new Dimension(getWidth() - 60, passwordHeight));
			certLocationPanel.add(this.p12LocationTextField);
			changeP12LocationAction = new ChangeP12LocationAction(this.p12LocationTextField);
			changeP12LocationButton = new JButton(changeP12LocationAction);
			changeP12LocationButton.setPreferredSize(new Dimension(30, passwordHeight));
			certLocationPanel.add(changeP12LocationButton);
			certLocationPanelHeight += 60;

			// Create the save location file checkbox
			this.pkcs12SaveFilePathCheckBox = new JCheckBox(bundle.getString("checkbox.save.signature.file.path"));
			this.pkcs12SaveFilePathCheckBox.setBackground(new Color(backgroundColor));
			this.pkcs12SaveFilePathCheckBox.setPreferredSize(new Dimension(getWidth() - 20, passwordHeight));
			certLocationPanel.add(this.pkcs12SaveFilePathCheckBox);
			certLocationPanelHeight += 20;

			certLocationPanel.setBounds(0, y, getWidth(), certLocationPanelHeight);
			contentPane.add(certLocationPanel);
			y += certLocationPanel.getHeight() + 20;

			// Read the PKCS12 properties file
			pkcs12PropertiesFile = this.getParameter(PKCS12_PROPERTIES_FILE_PARAMETER);
			if (pkcs12PropertiesFile == null) {
				pkcs12PropertiesFile = DEFAULT_PKCS12_PROPERTIES_FILE;
			}
			try {
				p12Location = Pkcs12AppletUtil.getP12Location(pkcs12PropertiesFile);
				if (p12Location == null) {
					this.p12LocationTextField.setText(bundle.getString("message.no.selected.signature"));
				} else {
					this.p12LocationTextField.setText(p12Location);
				}
			} catch (Exception e) {
				this.p12LocationTextField.setText(bundle.getString("message.no.selected.signature"));
			}

			// Update the applet label
			this.statusTextArea.setText(bundle.getString("message.pkcs12.select.signature.enter.password"));
		}

		// Create the Sign button
		this.btnSign.setBounds(0, y, 80, passwordHeight);
		contentPane.add(this.btnSign);
		this.btnSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// Disabled at the click, so that a second click starts no second signature
				btnSign.setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						sign();
					}
				}).start();
			}
		});

		// Create the View button
		this.btnViewContent.setBounds(this.btnSign.getWidth() + 10, y, 85, passwordHeight);
		contentPane.add(this.btnViewContent);
		this.btnViewContent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				new Thread(new Runnable() {
					public void run() {
						viewContent();
					}
				}).start();
			}
		});

	}

	/**
	 * Release the provider, the viewer process and the extracted file.
	 */
	public void destroy() {
		if (this.iaikPkcs11Provider != null) {
			this.iaikPkcs11Provider.destroy();
		}
		if (this.processViewer != null) {
			this.processViewer.destroy();
		}
		if (this.signedContentFile != null) {
			this.signedContentFile.delete();
		}
	}

	/**
	 * Extract the signed content of the loaded LP7 document and open it with
	 * the system viewer.
	 */
	private void viewContent() {
		LP7ContentFileInformation contentFileInformation;
		String contentFileName;
		File directory;
		String fileExtension;
		FileOutputStream fos;
		String[] cmd;

		// Select the embedded decoded file name
		contentFileInformation = this.lp7Document.getAppellationSignature().getContentFileInformation();
		if (contentFileInformation == null) {
			contentFileName = "content.txt";
		} else {
			contentFileName = contentFileInformation.getFileName() + "." + contentFileInformation.getFileExtension();
		}

		try {
			// Kill the old viewer
			if (this.processViewer != null) {
				this.processViewer.destroy();
			}
			// Save the file in the Java temporary directory
			directory = new File(System.getProperty("java.io.tmpdir"), TORDAFEN_DIRECTORY);
			directory.mkdirs();
			this.signedContentFile = new File(directory, new File(contentFileName).getName());
			fileExtension = this.signedContentFile.getName().replaceAll("[. ]+$", "");
			fileExtension = fileExtension.substring(fileExtension.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
			if (!directory.getCanonicalFile().equals(this.signedContentFile.getCanonicalFile().getParentFile())
					|| Arrays.asList(EXECUTABLE_FILE_EXTENSIONS).contains(fileExtension)) {
				logger.severe("startContentViewer invalid content file name : " + contentFileName);
				this.signedContentFile = null;
				return;
			}
			fos = new FileOutputStream(this.signedContentFile);
			try {
				fos.write(this.lp7Document.getSignedContent());
				fos.flush();
			} finally {
				fos.close();
			}

			// Execute the viewer to show the decoded content
			cmd = new String[] { "rundll32", "shell32.dll,ShellExec_RunDLL", this.signedContentFile.getAbsolutePath() };
			this.processViewer = Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			logger.severe("startContentViewer exception : " + e);
		}
	}

	/**
	 * General applet sign process :
	 * <ul>
	 * <li>Retrieve the applet parameters <code>cookie_session_id</code>,
	 * <code>url_post_request</code>, <code>url_next_page</code></li>
	 * <li>If the keystore is a PKCS#11 token, load the private key and its
	 * certificate from the token</li>
	 * <li>If the keystore is a PKCS#12 file, load it using the password
	 * field</li>
	 * <li>Get the new LP7 document encoded in a byte array</li>
	 * <li>Send the document to the HTTP server</li>
	 * <li>Show the next page</li>
	 * </ul>
	 */
	private void sign() {
		String cookieSessionId;
		PostMethod postMethod;
		String urlPostRequest;
		URL url;
		int statusCode;
		String urlNextPageRequest;
		String filename;
		LP7ContentFileInformation contentFileInformation;
		NameValuePair[] nameValuePairs;
		byte[] base64DocumentSigned;
		char[] password = null;
		boolean success = false;
		StringWriter swriter;
		String stackTrace;

		try {
			// Get the Servlet Session ID
			cookieSessionId = this.getParameter(COOKIE_SESSION_ID_PARAMETER);
			urlPostRequest = this.getParameter(URL_POST_REQUEST_PARAMETER);
			urlNextPageRequest = this.getParameter(URL_NEXT_PAGE_REQUEST_PARAMETER);
			if (cookieSessionId == null) {
				logger.severe("Applet params error : " + COOKIE_SESSION_ID_PARAMETER);
				return;
			}
			if (urlPostRequest == null) {
				logger.severe("Applet params error : " + URL_POST_REQUEST_PARAMETER);
				return;
			}
			if (urlNextPageRequest == null) {
				logger.severe("Applet params error : " + URL_NEXT_PAGE_REQUEST_PARAMETER);
				return;
			}

			// Get the password
			password = this.passwordField.getPassword();
			if (password.length == 0) {
				JOptionPane.showMessageDialog(this, bundle.getString("message.password.is.empty"), bundle.getString("applet.title"), JOptionPane.WARNING_MESSAGE);
				this.passwordField.requestFocus();
				return;
			}
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			this.passwordField.setEnabled(false);
			this.btnSign.setEnabled(false);
			this.btnViewContent.setEnabled(false);

			if (KEYSTORE_TYPE_PKCS11.equals(this.keyStoreType)) {
				success = this.addPkcs11Signature(password);
			} else if (KEYSTORE_TYPE_PKCS12.equals(this.keyStoreType)) {
				success = this.addPkcs12Signature(password);
			} else {
				logger.severe("Applet params error : " + KEYSTORE_TYPE_PARAMETER);
				return;
			}
			if (!success) {
				this.statusTextArea.setText(bundle.getString("message.unknow.error"));
				return;
			}

			// Signature OK
			this.statusTextArea.setText(bundle.getString("message.sign.success"));

			// Send the signed file back to the Web server
			this.statusTextArea.setText(bundle.getString("message.sending.signed.file"));
			base64DocumentSigned = Base64.encodeBase64(this.lp7Document.getEncoded());

			// Sending the signed LP7 document
			contentFileInformation = this.lp7Document.getAppellationSignature().getContentFileInformation();
			filename = "unknow.lp7";
			if (contentFileInformation != null && contentFileInformation.getFileName() != null) {
				filename = contentFileInformation.getFileName() + "." + contentFileInformation.getFileExtension() + ".lp7";
			}
			nameValuePairs = new NameValuePair[] { new NameValuePair(FILENAME_POST_PARAMETER, new String(Base64.encodeBase64(filename.getBytes()))),
					new NameValuePair(FILE_POST_PARAMETER, new String(base64DocumentSigned)) };
			postMethod = LPHttpUtil.sendPostRequest(urlPostRequest, nameValuePairs, cookieSessionId);
			statusCode = postMethod.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				logger.severe(LP7Client.class.getName() + " post request rejected by the server : error #" + statusCode + "\n" + postMethod.getResponseBodyAsString());
				JOptionPane.showMessageDialog(this, bundle.getString("message.server.error"), bundle.getString("applet.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			this.statusTextArea.setText(bundle.getString("message.sending.signed.file.success"));

			// Calling the next page
			url = new URL(urlNextPageRequest);
			this.getAppletContext().showDocument(url);
		} catch (Exception e) {
			swriter = new StringWriter();
			e.printStackTrace(new PrintWriter(swriter, true));
			stackTrace = swriter.toString();
			logger.severe(LP7Client.class.getName() + " execute error : " + stackTrace);
		} finally {
			// Free up resources
			this.passwordField.setText("");
			if (password != null) {
				for (int i = 0; i < password.length; i++)
					password[i] = 0;
				password = null;
			}

			if (!success) {
				this.setCursor(Cursor.getDefaultCursor());
				this.passwordField.setEnabled(true);
				this.btnSign.setEnabled(true);
				this.btnViewContent.setEnabled(true);
			}
		}
	}

	/**
	 * Use the iaik_pkcs11 provider to add a signature to the document.
	 * 
	 * @param password
	 *            the Smart card password
	 * @returns true on success, false else
	 * @throws Exception
	 */
	private boolean addPkcs11Signature(char[] password) throws Exception {
		String tokenPkcs11Library;
		String tokenAlias;
		KeyStore keyStore;
		X509Certificate signerCertificate;
		PrivateKey signerPrivateKey;

		LP7SignerLocation signerLocation;
		String signerLocationCountry;
		String signerLocationLocality;
		String signerLocationAddress1;
		String signerLocationAddress2;
		String signerLocationAddress3;
		String signerLocationAddress4;
		String signerLocationAddress5;
		String signerLocationAddress6;
		String specialMention;
		LP7TimeStampProtocolParams tspParams;
		String urlTimeStamp;
		IAIKPkcs11Provider iaikPkcs11Provider;

		// Get the applet parameters
		tokenPkcs11Library = this.getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
		tokenAlias = this.getParameter(TOKEN_ALIAS_PARAMETER);
		if (tokenPkcs11Library == null) {
			logger.severe("Applet params error : " + TOKEN_PKCS11_LIBRARY_PARAMETER);
			return false;
		}
		if (tokenAlias == null) {
			logger.severe("Applet params error : " + TOKEN_ALIAS_PARAMETER);
			return false;
		}

		// Load the PKCS#11 Provider
		this.statusTextArea.setText(bundle.getString("message.token.load.pkcs11.provider"));
		iaikPkcs11Provider = null;
		try {
			iaikPkcs11Provider = new IAIKPkcs11Provider(tokenPkcs11Library);
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " load iaik pkcs11 provider error : " + e);
			return false;
		}

		// Get the KeyStore instance
		this.statusTextArea.setText(bundle.getString("message.token.get.keystore"));
		keyStore = null;
		try {
			keyStore = iaikPkcs11Provider.getKeyStoreInstance();
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " get keystore error : " + e);
			JOptionPane.showMessageDialog(this, bundle.getString("token.cannot.get.keystore"), bundle.getString("applet.title"), JOptionPane.WARNING_MESSAGE);
			return false;
		}

		this.statusTextArea.setText(bundle.getString("message.token.login"));
		try {
			keyStore.load(null, password);
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " load keystore error : " + e);
			JOptionPane.showMessageDialog(this, bundle.getString("message.pkcs11.invalid.password"), bundle.getString("applet.title"), JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Read the certificate
		this.statusTextArea.setText(bundle.getString("message.token.get.certificate"));
		signerCertificate = null;
		try {
			signerCertificate = (X509Certificate) keyStore.getCertificate(tokenAlias);
			if (signerCertificate == null) {
				this.statusTextArea.setText(bundle.getString("message.token.does.not.contain.certificate"));
				return false;
			}
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " get certificate error : " + e);
			return false;
		}

		// Read the private key
		signerPrivateKey = null;
		try {
			signerPrivateKey = (PrivateKey) keyStore.getKey(tokenAlias, password);
			if (signerPrivateKey == null) {
				this.statusTextArea.setText(bundle.getString("message.token.does.not.contain.certificate"));
				return false;
			}
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " get privatekey error : " + e);
			return false;
		}

		// Get the signer location
		signerLocationCountry = this.getParameter(SIGNER_LOCATION_COUNTRY_PARAMETER);
		signerLocationLocality = this.getParameter(SIGNER_LOCATION_LOCALITY_PARAMETER);
		signerLocationAddress1 = this.getParameter(SIGNER_LOCATION_ADDRESS1_PARAMETER);
		signerLocationAddress2 = this.getParameter(SIGNER_LOCATION_ADDRESS2_PARAMETER);
		signerLocationAddress3 = this.getParameter(SIGNER_LOCATION_ADDRESS3_PARAMETER);
		signerLocationAddress4 = this.getParameter(SIGNER_LOCATION_ADDRESS4_PARAMETER);
		signerLocationAddress5 = this.getParameter(SIGNER_LOCATION_ADDRESS5_PARAMETER);
		signerLocationAddress6 = this.getParameter(SIGNER_LOCATION_ADDRESS6_PARAMETER);

		// Create the signer Location
		signerLocation = new LP7SignerLocation(signerLocationCountry, signerLocationLocality, new String[] { signerLocationAddress1, signerLocationAddress2, signerLocationAddress3,
				signerLocationAddress4, signerLocationAddress5, signerLocationAddress6 });

		// Read the special mention
		specialMention = this.getParameter(SPECIAL_MENTION_PARAMETER);

		// Read the TSP parameters
		tspParams = null;
		urlTimeStamp = this.getParameter(URL_TIMESTAMP_PARAMETER);
		if (urlTimeStamp != null && urlTimeStamp.length() > 0) {
			tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.PROTOCOL_HTTP, urlTimeStamp, 80, LP7TimeStampAlgorithms.SHA256);
		}

		// Add the signature
		this.statusTextArea.setText(bundle.getString("message.token.add.signature"));
		try {
			this.lp7Document.addOriginalSignature(signerPrivateKey,
					new Certificate[] { signerCertificate },
					iaikPkcs11Provider.getProvider(),
					new String[] { LP7Crypto.DIGEST_SHA256 },
					signerPrivateKey,
					new Certificate[] { signerCertificate },
					iaikPkcs11Provider.getProvider(),
					new String[] { LP7Crypto.DIGEST_SHA256 },
					signerLocation,
					specialMention,
					tspParams);
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " add original signature error : " + e);
			return false;
		}

		return true;
	}

	/**
	 * Load the PKCS#12 file and use it to add a signature to the following
	 * document.
	 * 
	 * @param password
	 *            the PCKCS#12 file password
	 * @returns true on success, false else
	 * @throws Exception
	 */
	private boolean addPkcs12Signature(char[] password) throws Exception {
		Pkcs12AppletUtil.PrivateKeyAndCertificatePair pkcs12Keys;
		LP7SignerLocation signerLocation;
		String signerLocationCountry;
		String signerLocationLocality;
		String signerLocationAddress1;
		String signerLocationAddress2;
		String signerLocationAddress3;
		String signerLocationAddress4;
		String signerLocationAddress5;
		String signerLocationAddress6;
		String specialMention;
		LP7TimeStampProtocolParams tspParams;
		String urlTimeStamp;
		String pkcs12PropertiesFile;

		// Read the PKCS#12 file
		pkcs12Keys = null;
		try {
			this.statusTextArea.setText(bundle.getString("message.pkcs12.load.file"));
			pkcs12Keys = Pkcs12AppletUtil.loadFromPkcs12File(this.p12LocationTextField.getText(), password);
		} catch (IOException e) {
			logger.severe(LP7Client.class.getName() + " : " + e);
			JOptionPane.showMessageDialog(this, bundle.getString("message.pkcs12.invalid.password"), bundle.getString("applet.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Get the signer location
		signerLocationCountry = this.getParameter(SIGNER_LOCATION_COUNTRY_PARAMETER);
		signerLocationLocality = this.getParameter(SIGNER_LOCATION_LOCALITY_PARAMETER);
		signerLocationAddress1 = this.getParameter(SIGNER_LOCATION_ADDRESS1_PARAMETER);
		signerLocationAddress2 = this.getParameter(SIGNER_LOCATION_ADDRESS2_PARAMETER);
		signerLocationAddress3 = this.getParameter(SIGNER_LOCATION_ADDRESS3_PARAMETER);
		signerLocationAddress4 = this.getParameter(SIGNER_LOCATION_ADDRESS4_PARAMETER);
		signerLocationAddress5 = this.getParameter(SIGNER_LOCATION_ADDRESS5_PARAMETER);
		signerLocationAddress6 = this.getParameter(SIGNER_LOCATION_ADDRESS6_PARAMETER);

		// Create the signer Location
		signerLocation = new LP7SignerLocation(signerLocationCountry, signerLocationLocality, new String[] { signerLocationAddress1, signerLocationAddress2, signerLocationAddress3,
				signerLocationAddress4, signerLocationAddress5, signerLocationAddress6 });

		// Get the special mention
		specialMention = this.getParameter(SPECIAL_MENTION_PARAMETER);

		// Get the TSP parameters
		tspParams = null;
		urlTimeStamp = this.getParameter(URL_TIMESTAMP_PARAMETER);
		if (urlTimeStamp != null && urlTimeStamp.length() > 0) {
			tspParams = new LP7TimeStampProtocolParams(LP7TimeStampProtocolParams.PROTOCOL_HTTP, urlTimeStamp, 80, LP7TimeStampAlgorithms.SHA256);
		}

		// Add the signature
		this.statusTextArea.setText(bundle.getString("message.token.add.signature"));
		try {
			this.lp7Document.addOriginalSignature(pkcs12Keys.getPrivateKey(),
					new Certificate[] { pkcs12Keys.getCertificate() },
					new String[] { LP7Crypto.DIGEST_SHA256 },
					pkcs12Keys.getPrivateKey(),
					new Certificate[] { pkcs12Keys.getCertificate() },
					new String[] { LP7Crypto.DIGEST_SHA256 },
					signerLocation,
					specialMention,
					tspParams);
		} catch (Exception e) {
			logger.severe(LP7Client.class.getName() + " add original signature error : " + e);
			return false;
		}

		// Save the p12 file location
		if (this.pkcs12SaveFilePathCheckBox != null && this.pkcs12SaveFilePathCheckBox.isSelected()) {
			pkcs12PropertiesFile = this.getParameter(PKCS12_PROPERTIES_FILE_PARAMETER);
			if (pkcs12PropertiesFile == null) {
				pkcs12PropertiesFile = DEFAULT_PKCS12_PROPERTIES_FILE;
			}
			try {
				Pkcs12AppletUtil.savePkcs12Path(pkcs12PropertiesFile, this.p12LocationTextField.getText());
			} catch (Exception e) {
				logger.severe(LP7Client.class.getName() + e);
			}
		}

		return true;
	}

	/**
	 * A class to manage the slot events (deletion and insertion)
	 */
	private class Pkcs11SlotEventController extends IaikPkcs11SlotEventController {

		Pkcs11SlotEventController(final TokenManager tokenManager) {
			super(tokenManager);
		}

		public void actionTokenConnect() {
			Session session;
			Certificate pkcs11Certificate;
			StringWriter swriter;
			String stackTrace;

			// The token is inserted
			// Don't show the password field until read the token
			statusTextArea.setText(bundle.getString("message.token.is.reading"));

			session = null;
			pkcs11Certificate = null;
			try {
				// Read the token
				TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
				session = tokenManager.getSession(false);

				// If the token doesn't have a certificate don't show the password
				// field
				pkcs11Certificate = IaikPkcs11Certificate.loadCertificate(session, null);
				if (pkcs11Certificate == null) {
					statusTextArea.setText(bundle.getString("message.token.does.not.contain.certificate"));
					return;
				}
			} catch (Exception e) {
				swriter = new StringWriter();
				e.printStackTrace(new PrintWriter(swriter, true));
				stackTrace = swriter.toString();
				logger.severe(LP7Client.class.getName() + " get certificate error : " + stackTrace);
				return;
			} finally {
				try {
					if (session != null) {
						session.closeSession();
					}
				} catch (TokenException e) {
				}
			}

			// The token is OK
			passwordLabel.setVisible(true);
			passwordField.setVisible(true);
			btnSign.setVisible(true);
			btnViewContent.setVisible(true);

			statusTextArea.setText(bundle.getString("message.enter.your.password"));
		}

		public void actionTokenDisconnect() {
			passwordLabel.setVisible(false);
			passwordField.setVisible(false);
			btnSign.setVisible(false);
			btnViewContent.setVisible(false);

			statusTextArea.setText(bundle.getString("message.insert.your.token"));
		}

		public void actionTokenException(Exception e) {
			StringWriter swriter;
			String stackTrace;

			swriter = new StringWriter();
			e.printStackTrace(new PrintWriter(swriter, true));
			stackTrace = swriter.toString();
			logger.severe(LP7Client.class.getName() + " slot event exception : " + stackTrace);
		}

	}

	/**
	 * A class to manage the location of the pkcs12 signature.
	 */
	private static final class ChangeP12LocationAction extends AbstractAction {

		/**
		 * The .P12 file location (Internal utilisation).
		 */
		private JTextField p12LocationTextField;

		/**
		 * Constructor.
		 * 
		 * @param p12LocationTextField
		 *            The text field to fill.
		 */
		public ChangeP12LocationAction(final JTextField p12LocationTextField) {
			super();
			this.p12LocationTextField = p12LocationTextField;
			try {
				putValue(Action.NAME, "...");
				putValue(Action.SHORT_DESCRIPTION, LP7Client.bundle.getString("pkcs12.change.button.tooltip"));
			} catch (Exception ignored) {
			}
		}

		/**
		 * The action to choose the certificate file location.
		 */
		public final void actionPerformed(final ActionEvent actionEvent) {
			JFileChooser fileChooser;
			int returnVal;

			fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new FileFilter() {
				public boolean accept(final File file) {
					return file.isDirectory() || file.getName().endsWith(".p12");
				}

				public String getDescription() {
					return bundle.getString("pkcs12.filter.description");
				}
			});
			returnVal = fileChooser.showOpenDialog(null);
			if (JFileChooser.CANCEL_OPTION == returnVal) {
				return;
			}
			this.p12LocationTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
		}
	}
}
