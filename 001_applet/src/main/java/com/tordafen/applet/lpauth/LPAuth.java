/*
 * Authenticates a user to a server by signing a challenge given in the applet parameters, using a
 * private key from either a PKCS#11 token or a PKCS#12 file, then posting the certificate and
 * signature to a URL with a session cookie. init reads layout parameters and builds an absolutely
 * positioned UI. In PKCS#11 mode it starts a slot event controller whose connect handler loads the
 * certificate into pkcs11Certificate and reveals the password row. In PKCS#12 mode it shows a file
 * path panel. The OK button runs authentication on a new thread, which dispatches to one of the
 * two paths; both finish in sendPostRequest.
 */
package com.tordafen.applet.lpauth;

import com.tordafen.applet.LPAppletButton;
import com.tordafen.http.LPHttpUtil;
import com.tordafen.pkcs11.IaikPkcs11Certificate;
import com.tordafen.pkcs11.IaikPkcs11Key;
import com.tordafen.pkcs11.IaikPkcs11SlotEventController;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;
import com.tordafen.pkcs12.LP7Crypto;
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
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class LPAuth extends JApplet
{
	/**
	 * Source of every user-visible text; getString throws MissingResourceException when a key is
	 * absent.
	 */
	private final static ResourceBundle bundle = java.util.ResourceBundle.getBundle(
			"com.tordafen.applet.lpauth.Internationalization"); //$NON-NLS-1$

	private final static String KEYSTORE_TYPE_PKCS11 = "pkcs11"; //$NON-NLS-1$
	private final static String KEYSTORE_TYPE_PKCS12 = "pkcs12"; //$NON-NLS-1$
	/**
	 * Set once in init from the keystore_type parameter. authentication compares it to the two
	 * constants above, so any other value, or null, only produces a logged error when OK is
	 * clicked.
	 */
	private String keyStoreType;
	
	private Logger logger;
	
	/**
	 * Names of applet parameters read with getParameter; this one selects between the PKCS#11 and
	 * PKCS#12 modes.
	 */
	private final static String KEYSTORE_TYPE_PARAMETER = "keystore_type"; //$NON-NLS-1$
	/**
	 * Names of POST fields sent to the server. The state field is only sent when the token reports
	 * a locked PIN, in place of a signature.
	 */
	private final static String CERTIFICATE_POST_PARAMETER = "certificate"; //$NON-NLS-1$
	private final static String SIGNATURE_POST_PARAMETER = "signature"; //$NON-NLS-1$
	private final static String STATE_PARAMETER = "state"; //$NON-NLS-1$
	
	/**
	 * The challenge is expected Base64-encoded; the digest algorithm is given as an OID string and
	 * is resolved through LP7Crypto.
	 */
	private final static String CHALLENGE_PARAMETER = "challenge"; //$NON-NLS-1$
	private final static String CHALLENGE_DIGEST_ALGORITHM_PARAMETER = "challenge_digest_algorithm"; //$NON-NLS-1$
	private final static String TOKEN_ALIAS_PARAMETER = "token_alias"; //$NON-NLS-1$
	private final static String TOKEN_KEY_IDENTIFIER_PARAMETER = "token_key_identifier"; //$NON-NLS-1$
	private final static String TOKEN_PKCS11_LIBRARY_PARAMETER = "token_pkcs11_library"; //$NON-NLS-1$
	private final static String PKCS12_PROPERTIES_FILE_PARAMETER = "pkcs12_properties_file"; //$NON-NLS-1$
	
	
	/**
	 * url_next_page is used only when a successful response has no Location header.
	 * url_token_certificate_not_found is used when an inserted token holds no matching
	 * certificate.
	 */
	private final static String COOKIE_SESSION_ID_PARAMETER = "cookie_session_id"; //$NON-NLS-1$
	private final static String URL_POST_REQUEST_PARAMETER = "url_post_request"; //$NON-NLS-1$
	private final static String URL_NEXT_PAGE_REQUEST_PARAMETER = "url_next_page"; //$NON-NLS-1$
	private final static String URL_TOKEN_CERTIFICATE_NOT_FOUND_PARAMETER = "url_token_certificate_not_found"; //$NON-NLS-1$
	
	/**
	 * Layout parameters, each parsed with Integer.parseInt. Colours are packed RGB ints passed to
	 * new Color(int), so "16777215" gives white.
	 */
	private final static String STATUS_HEIGHT_PARAMETER = "status_height"; //$NON-NLS-1$
	private final static String PASSWORD_WIDTH_PARAMETER = "password_width"; //$NON-NLS-1$
	private final static String PASSWORD_HEIGHT_PARAMETER = "password_height"; //$NON-NLS-1$
	private final static String PASSWORD_LABEL_WIDTH_PARAMETER = "password_label_width"; //$NON-NLS-1$
	private final static String BACKGROUND_COLOR_PARAMETER = "background_color"; //$NON-NLS-1$
	private final static String FOREGROUND_COLOR_PARAMETER = "foreground_color"; //$NON-NLS-1$
	
	private final static int DEFAULT_STATUS_HEIGHT = 40;
	private final static int DEFAULT_PASSWORD_WIDTH = 120;
	private final static int DEFAULT_PASSWORD_HEIGHT = 20;
	private final static int DEFAULT_PASSWORD_LABEL_WIDTH = 200;
	/**
	 * getRGB includes the alpha byte, so white is 0xFFFFFFFF, which is -1 as an int. new
	 * Color(int) ignores the alpha bits.
	 */
	private final static int DEFAULT_BACKGROUND_COLOR = Color.WHITE.getRGB();
	private final static int DEFAULT_FOREGROUND_COLOR = Color.GRAY.getRGB();
	
	/**
	 * Used when pkcs12_properties_file is absent, both when init loads the saved path and when
	 * authenticationPkcs12 saves it.
	 */
	private final static String DEFAULT_PKCS12_PROPERTIES_FILE = "/.tordafen/applets/p12location.properties";
	
	private JTextArea statusTextArea;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JTextField p12LocationTextField;
	private JCheckBox pkcs12SaveFilePathCheckBox;
	/**
	 * Created at field initialisation so the PKCS#11 branch of init can hide it before it is laid
	 * out.
	 */
	private LPAppletButton btnOk = new LPAppletButton(
				bundle.getString("button.ok.text"));		 //$NON-NLS-1$
	
	/**
	 * Remains null in PKCS#12 mode, or if init fails to load the PKCS#11 library; destroy checks
	 * for this.
	 */
	private IAIKPkcs11Provider iaikPkcs11Provider = null;
	private Pkcs11SlotEventController pkcs11SlotEventController;
	/**
	 * Filled by the controller's connect handler and read by authenticationPkcs11 for both the
	 * signed and the locked-PIN POST.
	 */
	private Certificate pkcs11Certificate;
	
	/**
	 * Registered once when the class loads. The PKCS#12 signature asks for this provider by
	 * reference.
	 */
	private static Provider jceProvider = new BouncyCastleProvider();
	static
	{
		Security.addProvider(jceProvider);
	}
	
	public LPAuth()
	{
		super();
		this.logger = Logger.getLogger(LPAuth.class.getName());
	}

	/**
	 * Each layout parameter falls back to its default when it is absent or not a decimal integer.
	 * The UI is then built from those values.
	 */
	public void init()
	{
		// Get initialization parameters:
		int statusHeight = DEFAULT_STATUS_HEIGHT;
		// For example, "60" gives 60. "60px" throws NumberFormatException and the default of 40 is
		// kept.
		String param = getParameter(STATUS_HEIGHT_PARAMETER);
		if (param != null)
		{
			try
			{
				statusHeight = Integer.parseInt(param);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}
		
		int passwordWidth = DEFAULT_PASSWORD_WIDTH;
		param = getParameter(PASSWORD_WIDTH_PARAMETER);
		if (param != null)
		{
			try
			{
				passwordWidth = Integer.parseInt(param);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}
		
		int passwordHeight = DEFAULT_PASSWORD_HEIGHT;
		param = getParameter(PASSWORD_HEIGHT_PARAMETER);
		if (param != null)
		{
			try
			{
				passwordHeight = Integer.parseInt(param);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}	
	
		int passwordLabelWidth = DEFAULT_PASSWORD_LABEL_WIDTH;
		param = getParameter(PASSWORD_LABEL_WIDTH_PARAMETER);
		if (param != null)
		{
			try
			{
				passwordLabelWidth = Integer.parseInt(param);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}	
	
		int foregroundColor = DEFAULT_FOREGROUND_COLOR;
		param = getParameter(FOREGROUND_COLOR_PARAMETER);
		if (param != null)
		{
			try
			{
				// Only decimal is accepted, so "#FFFFFF" or "0xFFFFFF" fails and the default grey
				// stays.
				foregroundColor = Integer.parseInt(param);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}	
		
		int backgroundColor = DEFAULT_BACKGROUND_COLOR;
		param = getParameter(BACKGROUND_COLOR_PARAMETER);
		if (param != null)
		{
			try
			{
				backgroundColor = Integer.parseInt(param);
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
		}
		
		// Create UI:
		Container container = getContentPane();
		// With no layout manager, each component's position and size come only from setBounds.
		// getWidth is the applet's width at this point.
		container.setLayout(null);
		container.setBackground(new Color(backgroundColor));
		
		this.statusTextArea = new JTextArea();
		this.statusTextArea.setEditable(false);
		this.statusTextArea.setFocusable(false);
		this.statusTextArea.setBackground(new Color(backgroundColor));
		this.statusTextArea.setLineWrap(true);
		this.statusTextArea.setWrapStyleWord(true);
		// The status line spans the full applet width at the top. With the defaults it is 40
		// pixels high.
		this.statusTextArea.setBounds(0, 0, getWidth(), statusHeight);
		container.add(statusTextArea);
		
		this.passwordLabel = new JLabel(bundle.getString(
				"label.password")); //$NON-NLS-1$
		// With the defaults the label sits at y 40 and is 200 by 20 pixels.
		passwordLabel.setBounds(0, statusHeight, passwordLabelWidth, passwordHeight);
		container.add(passwordLabel);
		
		this.passwordField = new JPasswordField();
		// The field starts 20 pixels right of the label. With the defaults that is x 220, size 120
		// by 20, so top on the following line works out to 40 + 20 + 20 = 80.
		passwordField.setBounds(passwordLabel.getWidth() + 20, statusHeight, passwordWidth,
				passwordHeight);
		container.add(passwordField);
		
		// Adjust the y position with the password field Y position
		int top = passwordField.getY() + passwordField.getHeight() + 20;
		
		// The type read here is fixed for the applet's lifetime and decides which authentication
		// method the OK button runs.
		keyStoreType = getParameter(KEYSTORE_TYPE_PARAMETER);
		if (KEYSTORE_TYPE_PKCS11.equals(keyStoreType))
		{
			// The password row and the button stay hidden until
			// Pkcs11SlotEventController.actionTokenConnect finds a certificate.
			passwordLabel.setVisible(false);
			passwordField.setVisible(false);
			btnOk.setVisible(false);
			String tokenAlias = getParameter(TOKEN_ALIAS_PARAMETER);
			String tokenKeyIdentifier = getParameter(TOKEN_KEY_IDENTIFIER_PARAMETER);
			String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
			// Both early returns here leave init before btnOk is added or given a listener.
			// iaikPkcs11Provider also stays null.
			if (tokenPkcs11Library == null)
			{
				logger.severe("Applet params error : token_pkcs11_library"); //$NON-NLS-1$
				return;
			}
	
			try 
			{
				this.iaikPkcs11Provider = new IAIKPkcs11Provider(tokenPkcs11Library);
			} 
			catch (FileNotFoundException e)
			{
				logger.severe("Loading PKCS#11 library error : " + e); //$NON-NLS-1$
				return;
			}
			
			TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
			// The controller receives the alias and identifier as raw strings; its handlers
			// further down parse them. It is started only after the provider exists, because those
			// handlers read iaikPkcs11Provider.
			this.pkcs11SlotEventController = new Pkcs11SlotEventController(tokenManager,
					tokenAlias, tokenKeyIdentifier);
			this.pkcs11SlotEventController.start(); 
		}
		else if (KEYSTORE_TYPE_PKCS12.equals(keyStoreType))
		{	
			// The panel holds the read-only path field, a "..." button that opens a file chooser,
			// and the save-path checkbox.
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout());
			panel.setBorder(BorderFactory.createTitledBorder(bundle.getString(
					"message.signature.file.path")));
			panel.setBackground(new Color(backgroundColor));
			
			this.p12LocationTextField = new JTextField();
			p12LocationTextField.setEditable(false);
			p12LocationTextField.setFocusable(false);
			// Width is the applet width minus 60; a 400-pixel applet gives 340, leaving room for
			// the 30-pixel button.
			p12LocationTextField.setPreferredSize(new Dimension(getWidth() - 60, passwordHeight));
			panel.add(p12LocationTextField);
			
			ChangeP12LocationAction changeP12LocationAction = new ChangeP12LocationAction(p12LocationTextField);
			JButton changeP12LocationButton = new JButton(changeP12LocationAction);
			
			changeP12LocationButton.setPreferredSize(new Dimension(30, passwordHeight));
			panel.add(changeP12LocationButton);
			
			// The panel height starts at 60 and becomes 80 once the checkbox row is added. With
			// the defaults the panel is placed at y 80, and top then becomes 80 + 80 + 20 = 180.
			int panelHeight = 40 + 20;
			
			this.pkcs12SaveFilePathCheckBox = new JCheckBox(bundle.getString(
					"checkbox.save.signature.file.path"));
			pkcs12SaveFilePathCheckBox.setBackground(new Color(backgroundColor));
			pkcs12SaveFilePathCheckBox.setPreferredSize(new Dimension(getWidth() - 20, passwordHeight));
			panel.add(pkcs12SaveFilePathCheckBox);
			panelHeight += 20;
			
			panel.setBounds(0, top, getWidth(), panelHeight);
			container.add(panel);
			top += panel.getHeight() + 20;
			
			// Load the p12 path from the system :
			String pkcs12PropertiesFile = getParameter(PKCS12_PROPERTIES_FILE_PARAMETER);
			if (pkcs12PropertiesFile == null) {
				pkcs12PropertiesFile = DEFAULT_PKCS12_PROPERTIES_FILE;
			}
			try {
				// A null result or any exception shows the no-selection message instead. Whatever
				// text the field holds is the path authenticationPkcs12 later tries to load.
				String p12Location = Pkcs12AppletUtil.getP12Location(pkcs12PropertiesFile);
				if(p12Location == null){
					p12LocationTextField.setText(bundle.getString("message.no.selected.signature"));
				}else{
					p12LocationTextField.setText(p12Location);}
			}catch(Exception e){
				p12LocationTextField.setText(bundle.getString("message.no.selected.signature"));
			}
			statusTextArea.setText(bundle.getString("message.pkcs12.select.signature.enter.password")); //$NON-NLS-1$
		}

		// With the defaults the button lands at y 80 in PKCS#11 mode and y 180 in PKCS#12 mode.
		btnOk.setBounds(0, top, 139, 30);
		btnOk.setForeground(new Color(foregroundColor));
		btnOk.setBackground(new Color(backgroundColor));
	    container.add(btnOk);
	    btnOk.addActionListener(new ActionListener(){
            public void actionPerformed(final ActionEvent arg0)
            {
                // Disabled at the click, so that a second click starts no second authentication
                btnOk.setEnabled(false);
                // The signing and HTTP work run on a fresh thread rather than the event thread, so
                // the applet keeps repainting while they run.
                new Thread(new Runnable(){
                    public void run()
                    {
						authentication();
                    }
                    }).start();
            }
        });	    
	}
	
	/**
	 * Releases the PKCS#11 provider only when init created one.
	 */
	public void destroy()
	{
		if (iaikPkcs11Provider != null)
		{
			iaikPkcs11Provider.destroy();
		}
	}

	/**
	 * Controls stay disabled and the wait cursor stays only on success, while the browser moves to
	 * the next page. Any failure or exception restores them for another try.
	 */
	private void authentication()
	{
		boolean isDone = false;
		
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		    passwordField.setEnabled(false);
			btnOk.setEnabled(false);
			
			if (KEYSTORE_TYPE_PKCS11.equals(keyStoreType))
			{
				isDone = authenticationPkcs11();
			}
			else if (KEYSTORE_TYPE_PKCS12.equals(keyStoreType))
			{
				isDone = authenticationPkcs12();
			}
			else
			{
				// Reached when keystore_type was neither constant; isDone stays false, so the
				// controls are re-enabled.
				logger.severe("Applet params error : " + KEYSTORE_TYPE_PARAMETER); //$NON-NLS-1$
			}
		}
		catch (Exception ex)
		{
			// Any exception from either path, including the rethrows in both authentication
			// methods, is logged here with its full stack trace.
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter, true));
			String stackTrace = stringWriter.toString();
			logger.severe(LPAuth.class.getName() + " execute error : " +  //$NON-NLS-1$
					stackTrace);
		}
		finally
		{
			if (isDone != true)
			{
				setCursor(Cursor.getDefaultCursor());
			    passwordField.setEnabled(true);
				btnOk.setEnabled(true);
			}
		}
	}

	/**
	 * Button action that lets the user pick the .p12 file whose path is shown in the given field.
	 */
	private final static class ChangeP12LocationAction extends AbstractAction
	{
		private JTextField p12LocationTextField;
		
	    /**
	     * Cree l'action de changement du fichier PKCS#12.
	     * 
	     * @param textfield Le champ texte qui affiche le chemin du fichier.
	     */
	    public ChangeP12LocationAction(JTextField textfield)
	    {
	    	this.p12LocationTextField = textfield;
	        try
	        {
		        // The lookup sits in a try, so a missing tooltip key leaves the button without a
		        // tooltip instead of failing construction.
		        putValue(Action.NAME, "..."); //$NON-NLS-1$
		        putValue(Action.SHORT_DESCRIPTION, bundle.getString(
		        		"pkcs12.change.button.tooltip")); //$NON-NLS-1$
	        }
	        catch (Exception ex)
	        {
	        }
	    }

	    /**
	     * Effectue cette action.
	     * 
	     * @param actionEvent L'evenement d'action defini.
	     */
	    public final void actionPerformed(final ActionEvent actionEvent)
	    {
	    		JFileChooser fc = new JFileChooser();
	    		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
	      	        public boolean accept(File f) {
	      	            // Directories stay listed so the user can navigate. The suffix match is
	      	            // case-sensitive, so "KEY.P12" is hidden.
	      	            return f.isDirectory() || f.getName().endsWith(".p12");
	      	        }
	       	        //The description of this filter
	       	        public String getDescription() {
	       	            return bundle.getString("pkcs12.filter.description");
	       	        }
	       	    });
	    		int result = fc.showOpenDialog(null);
	    		// Only an explicit cancel leaves the field unchanged. The chosen path is written
	    		// unchecked; its contents are read only when OK is clicked.
	    		if (JFileChooser.CANCEL_OPTION == result) {
	    			return;
	    		}
	    		
	           p12LocationTextField.setText(
	        		   fc.getSelectedFile().getAbsolutePath());
	    }		
	}
	
	/**
	 * return true if authentication success
	 * @throws Exception
	 */
	public boolean authenticationPkcs11() throws Exception
	{
		// Every return, including the early ones, passes through the finally block, which logs
		// out, wipes the PIN copies and resets the prompt on failure.
		boolean isDone = false;
		char[] password = null;
		byte[] userPin = null;
		Session session = null;

		try
		{
			// Get the parameters
			String challenge64 = getParameter(CHALLENGE_PARAMETER);
			
			String challengeDigestAlgorithmOID = getParameter(
					CHALLENGE_DIGEST_ALGORITHM_PARAMETER);
			
			String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);
			String urlPostRequest = getParameter(URL_POST_REQUEST_PARAMETER);
			String tokenAlias = getParameter(TOKEN_ALIAS_PARAMETER);
			String tokenKeyIdentifier = getParameter(TOKEN_KEY_IDENTIFIER_PARAMETER);
			String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
			// Required parameters are checked in this order. The first missing one is logged and
			// ends the attempt with false, before any UI message.
			if (cookieSessionId == null)
			{
				logger.severe("Applet params error : " + COOKIE_SESSION_ID_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (urlPostRequest == null)
			{
				logger.severe("Applet params error : " + URL_POST_REQUEST_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (challenge64 == null)
			{
				logger.severe("Applet params error : " + CHALLENGE_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (challengeDigestAlgorithmOID == null)
			{
				logger.severe("Applet params error : " +  //$NON-NLS-1$
						CHALLENGE_DIGEST_ALGORITHM_PARAMETER);
				return false;
			}
			if (tokenPkcs11Library == null)
			{
				logger.severe("Applet params error : " +  //$NON-NLS-1$
						TOKEN_PKCS11_LIBRARY_PARAMETER);
				return false;
			}
			if (tokenAlias == null)
			{
				logger.severe("Applet params error : " + TOKEN_ALIAS_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (tokenKeyIdentifier == null)
			{
				logger.severe("Applet params error : " +  //$NON-NLS-1$
						TOKEN_KEY_IDENTIFIER_PARAMETER);
				return false;
			}
			int keyIdentifier = 0;
			try
			{
				// The identifier later becomes a single byte. "3" gives 0x03, while "258" gives
				// 0x02, because the cast keeps only the low 8 bits.
				keyIdentifier = Integer.parseInt(tokenKeyIdentifier);
			}
			catch (Exception ex)
			{
				logger.severe("Applet params error : Invalid " +  //$NON-NLS-1$
						TOKEN_KEY_IDENTIFIER_PARAMETER);
				return false;
			}
			
			// Get the PIN value : 
			password = passwordField.getPassword();
			// An empty password shows a warning and returns false before the token is touched.
			if (password.length == 0)
			{
				// Display an error message :
				JOptionPane.showMessageDialog(this, 
						bundle.getString("message.password.is.empty"),
						bundle.getString("applet.title"), 
						JOptionPane.WARNING_MESSAGE);
				passwordField.requestFocus();
				return false;
			}
			
			// Each char keeps only its low 8 bits; 'é' (0xE9) survives, but a char of 0x100
			// becomes 0. The array is zeroed in finally.
			userPin = new byte[password.length];
			for (int i = 0; i < password.length; i++)
			{
				userPin[i] = (byte) (0xFF & password[i]);
			}
			
			// Get the token manager
			TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
			
			// Log in to the card :
			try
			{
				statusTextArea.setText(bundle.getString("message.token.login"));
				// Login is done with the char array itself. The session opened here is logged out
				// and closed in finally.
				session = tokenManager.getSession(false);
				session.login(true, password);
			}
			catch (Exception ex)
			{
				logger.severe(LPAuth.class.getName() + " : " + ex);  //$NON-NLS-1$
				
				// Failures are told apart by the exception message text, compared without regard
				// to case.
				if ("CKR_PIN_INCORRECT".equalsIgnoreCase(ex.getMessage()))
				{
					// Display an error message :
					JOptionPane.showMessageDialog(this, 
							bundle.getString("message.pkcs11.invalid.password"),
							bundle.getString("applet.title"), 
							JOptionPane.WARNING_MESSAGE);
					passwordField.requestFocus();
					return false;
				}
				else if ("CKR_PIN_LOCKED".equalsIgnoreCase(ex.getMessage()))
				{
					// For a locked PIN the token certificate and the TOKEN_LOCKED state are posted
					// instead of a signature.
					NameValuePair[] postParameters = {
							new NameValuePair(CERTIFICATE_POST_PARAMETER, 
									new String(Base64.encode(pkcs11Certificate.getEncoded()))),
							new NameValuePair(STATE_PARAMETER, 
									String.valueOf(RequestStateCodes.TOKEN_LOCKED))
						};
					
					PostMethod postMethod = LPHttpUtil.sendPostRequest(urlPostRequest, 
							postParameters, cookieSessionId);
					
					String urlNextPageRequest = null;
					// A Location header sends the browser there; otherwise a warning is shown.
					// Either way the method returns false, so the controls are re-enabled.
					Header header = postMethod.getResponseHeader("Location"); //$NON-NLS-1$
					if (header != null)
					{
						urlNextPageRequest = header.getValue();
						getAppletContext().showDocument(new URL(urlNextPageRequest));
					}
					else
					{
						// Display an error message :
						JOptionPane.showMessageDialog(this, 
								bundle.getString("message.token.is.locked"),
								bundle.getString("applet.title"), //$NON-NLS-1$
								JOptionPane.WARNING_MESSAGE);
					}
					return false;
				}
				else
				{
					// Display an error message :
					JOptionPane.showMessageDialog(this, 
							bundle.getString("message.token.cannot.loggin"),
							bundle.getString("applet.title"), 
							JOptionPane.WARNING_MESSAGE);
					passwordField.requestFocus();
					return false;
				}
			}			
			statusTextArea.setText(bundle.getString("message.token.sign.challenge"));
						
			// Do the required signature operation
			byte[] challenge = Base64.decode(challenge64);
			
			// The challenge is hashed here on the host with the algorithm named by the OID.
			String digestAlgorithmName = LP7Crypto.
						getDigestAlgorithmName(challengeDigestAlgorithmOID);
			MessageDigest digester = MessageDigest.getInstance(digestAlgorithmName);
			byte[] challengeImprint = digester.digest(challenge);

			// Create the DERObject.
			AlgorithmIdentifier algId = new AlgorithmIdentifier(new DERObjectIdentifier(
					challengeDigestAlgorithmOID), null);
			// The DigestInfo pairs the same OID with the hash. Its DER encoding, not the
			// challenge, is what is fed to the "RSA" signature below.
			DigestInfo digestInfo = new DigestInfo(algId, challengeImprint);
			
			// Get the private key
			PrivateKey privateKey = IaikPkcs11Key.loadPrivateKeyReference(
					iaikPkcs11Provider.getProvider(), session, tokenAlias.toCharArray(), 
					new byte[] { (byte) keyIdentifier });
							
			// Sign the data               
            Signature signature = Signature.getInstance("RSA", iaikPkcs11Provider.getProvider());
            // The key reference is looked up on the token by alias and the one-byte identifier,
            // inside the logged-in session.
            signature.initSign(privateKey);
            signature.update(digestInfo.getEncoded());
            byte[] signatureValue = signature.sign();
			
			// Both the certificate read at token connect and the signature are sent
			// Base64-encoded.
			NameValuePair[] postParameters = {
					new NameValuePair(CERTIFICATE_POST_PARAMETER, 
							new String(Base64.encode(pkcs11Certificate.getEncoded()))),
					new NameValuePair(SIGNATURE_POST_PARAMETER, 
							new String(Base64.encode(signatureValue)))
				};

			isDone = sendPostRequest(urlPostRequest, postParameters, cookieSessionId);
		}
		catch (Exception ex)
		{
			// The exception is rethrown so authentication logs it. The finally block still runs
			// first.
			throw ex;
		}
		finally
		{
			
			try
			{
				// Logout and close each have their own try, so a failed logout does not skip
				// closing the session.
				if (session != null)
				{
					session.logout();
				}
			}
			catch (TokenException e)
			{
				// Do nothing
			}
			
			try
			{
				if (session != null)
				{
					session.closeSession();
				}
			}
			catch (TokenException e)
			{
				// Do nothing
			}
			
			// Erase the PIN
			if (password != null)
			{
				// Overwrites the PIN chars so they do not stay in memory after the attempt.
				for (int i = 0; i < password.length; i++)
				{
					password[i] = 0;
				}
				password = null;
			}
			if (userPin != null)
			{
				for (int i = 0; i < userPin.length; i++)
				{
					userPin[i] = 0;
				}
				userPin = null;
			}
			// On any failure the prompt goes back to asking for the password.
			if (isDone != true)
			{
				statusTextArea.setText(bundle.getString("message.enter.your.password")); //$NON-NLS-1$
			}
		}
		
		return isDone;
	}
	
	/**
	 * return true if authentication success
	 * @throws Exception
	 */
	public boolean authenticationPkcs12() throws Exception
	{
		// Follows the same contract as authenticationPkcs11, but the key and certificate come from
		// the chosen file and no token session is involved.
		boolean isDone = false;
		char[] password = null;
		
		try
		{
			// Get the parameters
			String challenge64 = getParameter(CHALLENGE_PARAMETER);
			
			String challengeDigestAlgorithmOID = 
				getParameter(CHALLENGE_DIGEST_ALGORITHM_PARAMETER);
			
			String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);
			String urlPostRequest = getParameter(URL_POST_REQUEST_PARAMETER);
			
			// Only the four common parameters are required here; the token parameters are ignored.
			if (cookieSessionId == null)
			{
				logger.severe("Applet params error : " + COOKIE_SESSION_ID_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (urlPostRequest == null)
			{
				logger.severe("Applet params error : " + URL_POST_REQUEST_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (challenge64 == null)
			{
				logger.severe("Applet params error : " + CHALLENGE_PARAMETER); //$NON-NLS-1$
				return false;
			}
			if (challengeDigestAlgorithmOID == null)
			{
				logger.severe("Applet params error : " +  //$NON-NLS-1$
						CHALLENGE_DIGEST_ALGORITHM_PARAMETER);
				return false;
			}
			
			// password
			password = passwordField.getPassword();
			if (password.length == 0)
			{
				// Display an error message :
				JOptionPane.showMessageDialog(this, 
						bundle.getString("message.password.is.empty"),
						bundle.getString("applet.title"), 
						JOptionPane.WARNING_MESSAGE);
				passwordField.requestFocus();
				return false;
			}
						
			// Path of P12
			String p12FileName = p12LocationTextField.getText();
			// An IOException while loading is reported to the user as a wrong password. Other
			// exceptions propagate to authentication.
			Pkcs12AppletUtil.PrivateKeyAndCertificatePair pair = null;
			try {
				pair = Pkcs12AppletUtil.loadFromPkcs12File(p12FileName, password);
			} catch (IOException e){
				logger.severe(LPAuth.class.getName() + " : " + e);
				JOptionPane.showMessageDialog(LPAuth.this, 
						bundle.getString("message.pkcs12.invalid.password"),
						bundle.getString("applet.title"), 
						JOptionPane.ERROR_MESSAGE);
				return isDone;
			}
			
			// Do the required signature operation
			byte[] challenge = Base64.decode(challenge64);
			
			// Unlike the token path, the challenge is not pre-hashed. The combined algorithm from
			// LP7Crypto, for the OID and the key's algorithm, hashes it inside the BouncyCastle
			// signature.
			String algorithm = LP7Crypto.
				getDigestWithSignatureAlgorithmName(challengeDigestAlgorithmOID, pair.getPrivateKey().getAlgorithm());
			
			Signature signature = Signature.getInstance(algorithm, jceProvider);
			signature.initSign(pair.getPrivateKey());
			signature.update(challenge);
			byte[] signatureValue = signature.sign();
			
			// The path is saved only when the checkbox exists and is ticked. The save happens
			// before the POST, so it occurs even if the server later rejects the signature. Save
			// errors are only logged.
			if(pkcs12SaveFilePathCheckBox != null &&
					pkcs12SaveFilePathCheckBox.isSelected()){
				String pkcs12PropertiesFile = getParameter(PKCS12_PROPERTIES_FILE_PARAMETER);
				if(pkcs12PropertiesFile == null){
					pkcs12PropertiesFile = DEFAULT_PKCS12_PROPERTIES_FILE;
				}
				try {
					Pkcs12AppletUtil.savePkcs12Path(pkcs12PropertiesFile, p12FileName);
				}catch(Exception ex){
					logger.severe(LPAuth.class.getName() + ex);
				}
			}
			
			// The certificate posted here comes from the same file as the key.
			NameValuePair[] postParameters = {
					new NameValuePair(CERTIFICATE_POST_PARAMETER, 
							new String(Base64.encode(pair.getCertificate().getEncoded()))),
					new NameValuePair(SIGNATURE_POST_PARAMETER, 
							new String(Base64.encode(signatureValue)))
				};

			// The result of the POST decides isDone, and so whether the UI is reset in finally.
			isDone = sendPostRequest(urlPostRequest, postParameters, cookieSessionId);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Erase the password
			if (password != null)
			{
				// Wipes the password chars regardless of how the attempt ended.
				for (int i = 0; i < password.length; i++)
				{
					password[i] = 0;
				}
				password = null;
			}
			if (isDone != true)
			{
				statusTextArea.setText(bundle.getString("message.enter.your.password")); //$NON-NLS-1$
			}
		}
		
		return isDone;
	}	
	
	/**
	 * Posts the parameters and treats only 200 or 302 as success. On success it moves the browser
	 * to the next page, if one is known.
	 */
	private boolean sendPostRequest(String urlPostRequest, NameValuePair[] postParameters, 
			String cookieSessionId)
		throws HttpException, IOException
	{
		statusTextArea.setText(bundle.getString("message.send.authenticate.response")); //$NON-NLS-1$
		
		PostMethod postMethod = LPHttpUtil.sendPostRequest(urlPostRequest, 
				postParameters, cookieSessionId);
		// The status code of the response returned by LPHttpUtil decides success here; the
		// response body is not examined.
		int responseCode = postMethod.getStatusCode();
		
		// Response code 302 => Redirect
		if ((responseCode != HttpURLConnection.HTTP_OK) &&
			(responseCode != HttpURLConnection.HTTP_MOVED_TEMP))
		{
			logger.severe(LPAuth.class.getName() + 
					" post request rejected by the server : error #" + responseCode); //$NON-NLS-1$
			// A 401 shows the bad-authentication message. Any other code, such as 500, shows the
			// generic server error.
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				// Display an error message :
				JOptionPane.showMessageDialog(LPAuth.this, 
						bundle.getString("message.bad.authenticate"),
						bundle.getString("applet.title"), 
						JOptionPane.WARNING_MESSAGE);
			}
			else
			{
				// Display an error message :
				JOptionPane.showMessageDialog(LPAuth.this, 
						bundle.getString("message.server.error"),
						bundle.getString("applet.title"), 
						JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		else
		{
			// A Location header overrides url_next_page. A 302 with Location goes there; a 200
			// without one uses the parameter; with neither, the page stays but true is still
			// returned.
			String urlNextPageRequest = getParameter(URL_NEXT_PAGE_REQUEST_PARAMETER);
			Header header = postMethod.getResponseHeader("Location"); //$NON-NLS-1$
			if (header != null)
			{
				urlNextPageRequest = header.getValue();
			}
			
			statusTextArea.setText(bundle.getString("message.authentication.success")); //$NON-NLS-1$
			if (urlNextPageRequest != null)
			{
				// new URL throws MalformedURLException, an IOException, which propagates to the
				// caller.
				getAppletContext().showDocument(new URL(urlNextPageRequest));
			}
			return true;
		}
	}
	
	/**
	 * Receives token events for PKCS#11 mode and shows or hides the password row accordingly. It
	 * also updates pkcs11Certificate.
	 */
	private class Pkcs11SlotEventController extends IaikPkcs11SlotEventController
	{
		private String tokenAlias;
		private String tokenKeyIdentifier;
		
		Pkcs11SlotEventController(TokenManager tokenManager, String tokenAlias, String tokenKeyIdentifier)
		{
			super(tokenManager);
			this.tokenAlias	 = tokenAlias;
			this.tokenKeyIdentifier = tokenKeyIdentifier;
		}
		/**
		 * Reads the certificate from the inserted token. It then redirects, reports a missing
		 * certificate, or reveals the password row when the certificate is found.
		 */
		public void actionTokenConnect()
		{
			Session session = null;
			
			try
			{
				statusTextArea.setText(bundle.getString("message.token.is.reading")); //$NON-NLS-1$
				
				byte[] id = null;
				try 
				{
					// A non-numeric identifier leaves id null, and null is passed to
					// loadCertificate as it is.
					id = new byte[] { (byte) Integer.parseInt(tokenKeyIdentifier)};
				}
				catch (NumberFormatException e)
				{
					// Do nothing
				}
				
				// Get the token manager
				TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
				
				session = tokenManager.getSession(false);
				// The session is closed right after the read. The finally block closes it again
				// while it is non-null, ignoring any TokenException.
				pkcs11Certificate = IaikPkcs11Certificate.loadCertificate(session, 
						tokenAlias.toCharArray(), id, null);
				session.closeSession();
				
				if (pkcs11Certificate == null)
				{
					// Redirection
					String urlCertNotFoundParam = getParameter(
							URL_TOKEN_CERTIFICATE_NOT_FOUND_PARAMETER);
					if (urlCertNotFoundParam != null)
					{
						try
						{
							// The applet is stopped before the browser leaves for the
							// certificate-not-found page. The password row stays hidden.
							stop();
							getAppletContext().showDocument(new URL(urlCertNotFoundParam));
							return;
						}
						catch (MalformedURLException e)
						{
							logger.severe(LPAuth.class.getName() + 
									" invalid url certificate not found : " + e); //$NON-NLS-1$
						}
					}
					
					// Reached when no redirect URL is set or it is malformed. The user only sees a
					// message and cannot continue with this token.
					statusTextArea.setText(bundle.getString("message.token.does.not.contain.certificate")); //$NON-NLS-1$
					return;
				}
			}
			catch (Exception ex)
			{
				// Any failure while reading is logged and the password row stays hidden.
				StringWriter stringWriter = new StringWriter();
				ex.printStackTrace(new PrintWriter(stringWriter, true));
				String stackTrace = stringWriter.toString();
				logger.severe(LPAuth.class.getName() + " get certificate error : " +  //$NON-NLS-1$
						stackTrace);
				return;
			}
			finally
			{
				try
				{
					if (session != null)
					{
						session.closeSession();
					}
				}
				catch (TokenException e)
				{
					// Do nothing
				}
			}
			
			// Reached only when a certificate was found, which is the only path that makes the OK
			// button visible in PKCS#11 mode.
			passwordLabel.setVisible(true);
			passwordField.setVisible(true);
			btnOk.setVisible(true);
			statusTextArea.setText(bundle.getString("message.enter.your.password")); //$NON-NLS-1$
			passwordField.requestFocus();
		}
		
		/**
		 * Hides the row on removal. pkcs11Certificate keeps whatever the last connect loaded.
		 */
		public void actionTokenDisconnect()
		{
			passwordLabel.setVisible(false);
			passwordField.setVisible(false);
			btnOk.setVisible(false);
			statusTextArea.setText(bundle.getString("message.insert.your.token")); //$NON-NLS-1$
		}
		
		/**
		 * Controller errors are only logged; the UI is left as it was.
		 */
		public void actionTokenException(Exception ex)
		{
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter, true));
			String stackTrace = stringWriter.toString();
			logger.severe(LPAuth.class.getName() + 
					" slot event controller exception : " + stackTrace); //$NON-NLS-1$
		}
	}
}
