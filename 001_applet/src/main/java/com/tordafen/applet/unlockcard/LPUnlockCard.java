/*
 * Runs an applet form that, once a token holding a matching certificate has been read, lets the
 * user choose a new token password. It resets the user PIN with that password by logging in with
 * the SO PIN given as a parameter, and then posts the token certificate to a server. init reads
 * the layout parameters, builds a fixed-position form with its fields hidden, loads the PKCS#11
 * library and starts the inner slot controller. The controller's connect handler loads the
 * certificate into a shared field and reveals the form. The OK button runs unlockCard on a new
 * thread, which validates input, resets the PIN, posts the Base64 certificate, optionally replaces
 * the SO PIN and redirects the browser.
 */
package com.tordafen.applet.unlockcard;

import com.tordafen.applet.LPAppletButton;
import com.tordafen.http.LPHttpUtil;
import com.tordafen.pkcs11.IaikPkcs11Certificate;
import com.tordafen.pkcs11.IaikPkcs11SlotEventController;
import com.tordafen.pkcs11.provider.IAIKPkcs11Provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

import sun.security.provider.SecureRandom;

public class LPUnlockCard extends JApplet {
    
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.tordafen.applet.unlockcard.Internationalization");
	private Logger logger = Logger.getLogger(LPUnlockCard.class.getName());
	/**
	 * Names of the form fields posted to the server; the SO PIN field is sent only when SO PIN
	 * rotation is enabled.
	 */
	private static final String CERTIFICATE_POST_PARAMETER = "certificate";    
	private static final String NEW_SOPIN_POST_PARAMETER = "so_pin";	
	
	private static final String TOKEN_ALIAS_PARAMETER = "token_alias";
	private static final String TOKEN_KEY_IDENTIFIER_PARAMETER = "token_key_identifier";
	private static final String TOKEN_PKCS11_LIBRARY_PARAMETER = "token_pkcs11_library";	
	private static final String TOKEN_PASSWORD_MINSIZE_PARAMETER = "token_password_minsize";
	private static final String TOKEN_SOPIN_PARAMETER = "token_so_pin";
	private static final String TOKEN_GENERATE_NEW_SOPIN_PARAMETER = "token_generate_new_sopin";
	
	private static final String COOKIE_SESSION_ID_PARAMETER = "cookie_session_id";
	
	private static final String URL_POST_REQUEST_PARAMETER = "url_post_request";
	private static final String URL_NEXT_PAGE_REQUEST_PARAMETER = "url_next_page";
	private static final String URL_TOKEN_CERTIFICATE_NOT_FOUND_PARAMETER = "url_token_certificate_not_found";	
	
	private static final String STATUS_HEIGHT_PARAMETER = "status_height";
	private static final String PASSWORD_WIDTH_PARAMETER = "password_width";
	private static final String PASSWORD_HEIGHT_PARAMETER = "password_height";
	private static final String PASSWORD_LABEL_WIDTH_PARAMETER = "password_label_width";	
	private static final String BACKGROUND_COLOR_PARAMETER = "background_color";
	private static final String FOREGROUND_COLOR_PARAMETER = "foreground_color";

	private static final int DEFAULT_STATUS_HEIGHT = 40;
	private static final int DEFAULT_PASSWORD_WIDTH = 120;
	private static final int DEFAULT_PASSWORD_HEIGHT = 20;
	private static final int DEFAULT_PASSWORD_MINSIZE = 8;
	private static final int DEFAULT_PASSWORD_LABEL_WIDTH = 250;
	/**
	 * Default colors are stored as packed ARGB ints, the same form a color parameter is parsed
	 * into.
	 */
	private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE.getRGB();	
	private static final int DEFAULT_FOREGROUND_COLOR = Color.GRAY.getRGB();	
		
	private JTextArea statusTextArea;
	private JLabel passwordLabel;
	private JPasswordField passwordField;
	private JLabel confirmPasswordLabel;
	private JPasswordField confirmPasswordField;
	
	private LPAppletButton btnOk = new LPAppletButton(bundle.getString("button.ok.text"));
	private IAIKPkcs11Provider iaikPkcs11Provider;
	private Pkcs11SlotEventController pkcs11SlotEventController;
	
	/**
	 * Set by the slot controller's connect handler and read by unlockCard; the form is shown only
	 * after this has been loaded.
	 */
	private Certificate pkcs11Certificate;	
	
	public void init()
	{				
		// Status
		int statusHeight = DEFAULT_STATUS_HEIGHT;
		// Each numeric parameter is parsed as a decimal int, and a missing or unparsable value
		// silently keeps the default, so "abc" leaves the status height at 40.
		String strStatusHeight = getParameter(STATUS_HEIGHT_PARAMETER);
		if(strStatusHeight!=null)
		{
			try
			{
				statusHeight = Integer.parseInt(strStatusHeight);
			}
			catch(NumberFormatException nfe)
			{}
		}
		// Password
		int passwordWidth = DEFAULT_PASSWORD_WIDTH;
		String strPasswordWidth = getParameter(PASSWORD_WIDTH_PARAMETER);
		if(strPasswordWidth!=null)
		{
			try
			{
				passwordWidth = Integer.parseInt(strPasswordWidth);
			}
			catch(NumberFormatException nfe)
			{}
		}
		int passwordHeight = DEFAULT_PASSWORD_HEIGHT;
		String strPasswordHeight = getParameter(PASSWORD_HEIGHT_PARAMETER);
		if(strPasswordHeight!=null)
		{
			try
			{
				passwordHeight = Integer.parseInt(strPasswordHeight);
			}
			catch(NumberFormatException nfe)
			{}
		}
		int passwordLabelWidth = DEFAULT_PASSWORD_LABEL_WIDTH;
		String strPasswordLabelWidth = getParameter(PASSWORD_LABEL_WIDTH_PARAMETER);
		if(strPasswordLabelWidth!=null)
		{
			try
			{
				passwordLabelWidth = Integer.parseInt(strPasswordLabelWidth);
			}
			catch(NumberFormatException nfe)
			{}
		}		
		// Colors
		int foreGroundColor = DEFAULT_FOREGROUND_COLOR;
		// Colors are decimal RGB ints, not hex strings: "16777215" gives white, while "#FFFFFF"
		// fails to parse and the default is kept.
		String strForeGroundColor = getParameter(FOREGROUND_COLOR_PARAMETER);
		if(strForeGroundColor!=null)
		{
			try
			{
				foreGroundColor = Integer.parseInt(strForeGroundColor);
			}
			catch(NumberFormatException nfe)
			{}
		}					
		int backGroundColor = DEFAULT_BACKGROUND_COLOR;
		String strBackGroundColor = getParameter(BACKGROUND_COLOR_PARAMETER);
		if(strBackGroundColor!=null)
		{
			try
			{
				backGroundColor = Integer.parseInt(strBackGroundColor);
			}
			catch(NumberFormatException nfe)
			{}
		}
		
		Container c = getContentPane();
		// With no layout manager, every component is placed by setBounds. With the defaults, the
		// status area covers y 0 to 40, the password row sits at y 40, the confirm row at y 80 and
		// the button at y 120.
		c.setLayout(null);
		c.setBackground(new Color(backGroundColor));	
		
		statusTextArea = new JTextArea();
		statusTextArea.setEditable(false);
		statusTextArea.setFocusable(false);
		statusTextArea.setBackground(new Color(backGroundColor));
		statusTextArea.setLineWrap(true);
		statusTextArea.setWrapStyleWord(true);		
		statusTextArea.setBounds(0,0,getWidth(),statusHeight);
		c.add(statusTextArea);	
		
		passwordLabel = new JLabel(bundle.getString("label.enter.password"));
		passwordLabel.setBounds(0,statusHeight,passwordLabelWidth,passwordHeight);
		c.add(passwordLabel);
		
		passwordField = new JPasswordField();
		// Fields start at x = label width + password height, which is 270 with the defaults.
		passwordField.setBounds(passwordLabelWidth+passwordHeight,statusHeight,passwordWidth,passwordHeight);
		c.add(passwordField);
		
		confirmPasswordLabel = new JLabel(bundle.getString("label.confirm.password"));
		confirmPasswordLabel.setBounds(0,passwordField.getY()+passwordHeight+20,passwordLabelWidth,passwordHeight);
		c.add(confirmPasswordLabel);
		
		confirmPasswordField = new JPasswordField();
		confirmPasswordField.setBounds(passwordLabelWidth+passwordHeight,passwordField.getY()+passwordHeight+20,passwordWidth,passwordHeight);
		c.add(confirmPasswordField);
								
		// The form starts hidden; the slot controller's connect handler reveals it once a
		// certificate is loaded.
		passwordLabel.setVisible(false);
		passwordField.setVisible(false);
		confirmPasswordLabel.setVisible(false);
		confirmPasswordField.setVisible(false);	
		btnOk.setVisible(false);
		
		// Start Pkcs11 slot event controller	
		final String tokenAlias = getParameter(TOKEN_ALIAS_PARAMETER);
		final String tokenKeyIdentifier = getParameter(TOKEN_KEY_IDENTIFIER_PARAMETER);
		final String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
		// Without the library parameter, or if the library fails to load, init returns before the
		// controller starts and before the button is added, so the form can never appear.
		if(tokenPkcs11Library==null)
		{
			logger.severe("Applet params error : "+TOKEN_PKCS11_LIBRARY_PARAMETER);
			return;
		}
		try
		{
			iaikPkcs11Provider = new IAIKPkcs11Provider(tokenPkcs11Library);
		}
		catch(FileNotFoundException fnfe)
		{
			logger.severe("Loading PKCS#11 library error : "+fnfe);
			return;
		}
		TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();		
		// The controller receives the alias and the key identifier that it later uses to find the
		// certificate on the token.
		pkcs11SlotEventController = new Pkcs11SlotEventController(tokenManager,tokenAlias,tokenKeyIdentifier);
		pkcs11SlotEventController.start();
		
		// Ok Button
		btnOk.setBounds(0, confirmPasswordField.getY()+passwordHeight+20, 139, 30);	
		btnOk.setForeground(new Color(foreGroundColor));	
		btnOk.setBackground(new Color(backGroundColor));		
		c.add(btnOk);
		// The unlock runs on a fresh thread so that the token calls and the HTTP post do not block
		// the Swing event thread.
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent e) 
			{ 							
				new Thread(new Runnable()
				{
					public void run()
					{
						unlockCard();
					}
				}).start();
			}			
		});								
	}
	
	/**
	 * Releases the PKCS#11 provider only if init got far enough to create it.
	 */
	public void destroy()
	{			
	    if(iaikPkcs11Provider!=null)
	    {
	    		iaikPkcs11Provider.destroy();
	    }
	}
		
	/**
	 * Validates the parameters and the input, resets the user PIN, reports the certificate to the
	 * server, optionally rotates the SO PIN and redirects. The finally block wipes the entered
	 * secrets on every path and, unless every step succeeded, restores the form for another
	 * attempt.
	 */
	private void unlockCard()
	{	   		
		boolean bSuccess = false;
		
		// Declared outside the try so that the finally block can zero them whatever path is taken.
		char[] password = null;
		char[] confirmPassword = null;
		byte[] newSoPin = null;
		Session session = null;
		
		try
		{
			String cookieSessionId = getParameter(COOKIE_SESSION_ID_PARAMETER);			
			String urlPostRequest = getParameter(URL_POST_REQUEST_PARAMETER);			
			String urlNextPageRequest = getParameter(URL_NEXT_PAGE_REQUEST_PARAMETER);
			String tokenPkcs11Library = getParameter(TOKEN_PKCS11_LIBRARY_PARAMETER);
			String tokenSoPin = getParameter(TOKEN_SOPIN_PARAMETER);		
			int nbMinPasswordSize = DEFAULT_PASSWORD_MINSIZE;
			// The minimum length defaults to 8 and also sets the byte count of any generated SO
			// PIN.
			String strTokenMinPasswordSize = getParameter(TOKEN_PASSWORD_MINSIZE_PARAMETER);
			if(strTokenMinPasswordSize!=null)
	        {
	            try
	            {
	            		nbMinPasswordSize = Integer.parseInt(strTokenMinPasswordSize);
	            }
	            catch(Exception e)
	            {
	            }
	        }					
			
			// Missing parameters only log and return; they are checked before the UI is disabled.
			if(cookieSessionId==null)
			{
				logger.severe("Applet params error : "+COOKIE_SESSION_ID_PARAMETER);
				return;			
			}
			if(urlPostRequest==null)
			{
				logger.severe("Applet params error : "+URL_POST_REQUEST_PARAMETER);
				return;			
			}
			if(urlNextPageRequest==null)
			{			
				logger.severe("Applet params error : "+URL_NEXT_PAGE_REQUEST_PARAMETER);
				return;
			}
			if(tokenPkcs11Library==null)
			{
				logger.severe("Applet params error : "+TOKEN_PKCS11_LIBRARY_PARAMETER);
				return;
			}		
			if(tokenSoPin==null)
			{
				logger.severe("Applet params error : "+TOKEN_SOPIN_PARAMETER);
				return;
			}			
					
			password = passwordField.getPassword();
			// Only the length is checked: with the default minimum of 8, a 7-character password is
			// rejected, and an empty one gets the same warning.
			if(password.length<nbMinPasswordSize)
			{
				JOptionPane.showMessageDialog(this,bundle.getString("password.is.empty"),bundle.getString("applet.title"),JOptionPane.WARNING_MESSAGE);
				return;	
			}
			confirmPassword = confirmPasswordField.getPassword();
			// Arrays.equals compares contents, so two separately typed identical passwords match.
			if(!Arrays.equals(password,confirmPassword))
			{						
				JOptionPane.showMessageDialog(this,bundle.getString("confirm.password.is.invalid"),bundle.getString("applet.title"),JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			//Show user animated hour glass
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));	
			
			// Disable buttons and password field		
			passwordField.setEnabled(false);
			confirmPasswordField.setEnabled(false);			
			btnOk.setEnabled(false);					
								
			// Unlock the token with user chosen password			
			TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
			// The session is requested with true, a read-write session, which PKCS#11 requires for
			// initPIN and setPIN. The login uses the SO PIN parameter, and initPIN then sets the
			// chosen password as the new user PIN.
			session = tokenManager.getSession(true);
			session.login(false,tokenSoPin.toCharArray());
			statusTextArea.setText(bundle.getString("message.token.unlocking"));
			session.initPIN(password);
			// The first session is closed here, and the optional SO change later opens its own.
			// The finally block closes the session again and ignores any TokenException from that.
			session.closeSession();				
			
			// Check if we need to change SO pin (default is NO)
			boolean bChangeSopin = false;
			// Only a case-insensitive "true" enables SO PIN rotation; any other value, or no
			// parameter, keeps the current SO PIN.
			String strChangeSopin = getParameter(TOKEN_GENERATE_NEW_SOPIN_PARAMETER);
			if(strChangeSopin!=null)
			{
				if(strChangeSopin.equalsIgnoreCase("true"))
				{
					bChangeSopin = true;
				}
			}						
			
			byte[] base64NewSoPin = null;			
			if(bChangeSopin)
			{	
				//Generate random new SO pin				
				newSoPin = new byte[nbMinPasswordSize];
				// The random PIN has nbMinPasswordSize bytes and is used as its Base64 text: 8
				// bytes encode to 12 characters, and those same 12 characters are both posted to
				// the server and set on the token.
				SecureRandom secureRandom = new SecureRandom();
			    secureRandom.engineNextBytes(newSoPin);
			    base64NewSoPin = Base64.encodeBase64(newSoPin);
			}
					   						
			statusTextArea.setText(bundle.getString("message.send.response"));
			
			// Encode certificate to base64 string
			byte[] base64Certificate = Base64.encodeBase64(pkcs11Certificate.getEncoded());
			
			// Construct and send post request to the server
			NameValuePair[] nameValuePairs = null;
			// The certificate is the one loaded by the slot controller before the form became
			// visible, sent as Base64 text.
			if(bChangeSopin)
		    {
				nameValuePairs = new NameValuePair[]{			
			        new NameValuePair(CERTIFICATE_POST_PARAMETER,new String(base64Certificate)),
			        new NameValuePair(NEW_SOPIN_POST_PARAMETER,new String(base64NewSoPin))			        
			        };				
		    }
		    else
			{
				nameValuePairs = new NameValuePair[]{							
			        new NameValuePair(CERTIFICATE_POST_PARAMETER,new String(base64Certificate))			        
			        };
			}
			// The cookie session ID is passed along with the form pairs.
			PostMethod httpPost = LPHttpUtil.sendPostRequest(urlPostRequest,nameValuePairs,cookieSessionId);
			int responseCode = httpPost.getStatusCode();
			// Any status other than 200 shows a warning and returns with bSuccess false, so the
			// finally block re-enables the form. Because this check comes before the SO PIN
			// change, a rejected post leaves the SO PIN as it was, although the user PIN has
			// already been reset.
			if(responseCode!=HttpStatus.SC_OK)
			{
				logger.severe(LPUnlockCard.class.getName()+" post request rejected by the server : error #"+responseCode);
				JOptionPane.showMessageDialog(this,bundle.getString("message.server.error"),bundle.getString("applet.title"),JOptionPane.WARNING_MESSAGE);				
				return;
			}
			
			// Change so pin			
			if(bChangeSopin)
			{	
				logger.info("Change SO PIN");					
				// A new session is opened because the first one was closed. setPIN replaces the
				// old SO PIN with the Base64 text sent to the server.
				session = tokenManager.getSession(true);				
				session.login(false,tokenSoPin.toCharArray());
				session.setPIN(tokenSoPin.toCharArray(),new String(base64NewSoPin).toCharArray());
				session.closeSession();								
			}																							
            
			// Redirect to the next page			
			getAppletContext().showDocument(new URL(urlNextPageRequest));
			
			// Everything is ok -> Set success to true
			bSuccess = true;		
		}
		catch(Exception e)
		{
			// Any failure, including a token error or a bad URL, is logged and leaves bSuccess
			// false.
			logger.severe(LPUnlockCard.class.getName()+" execute error : "+e);
		}
		finally
		{
			try
			{
				// Closing again covers an exception thrown between opening and closing the
				// session; any TokenException here is ignored.
				if(session!=null)
				{
					session.closeSession();
				}		    	
			}
			catch(TokenException te)
			{				 
			}
			
			// Reset all contents of the passwordField and confirmPasswordField
	    	passwordField.setText("");
	    	// Both fields are cleared on every path, success or not.
	    	confirmPasswordField.setText("");
	    	
	    	// Clear char[] data		    			    	
	    	if(password!=null)
	    	{
		    logger.info("Clear password (char[ ])");		    
		    // Overwrites each char with zero so the entered password does not stay in the array
		    // after use.
		    for (int i=0; i<password.length; i++)
		    {
		    	password[i] = 0;
		    }
		    password = null;			    
	    	}
	    	if(confirmPassword!=null)
	    	{
		    for (int i=0; i<confirmPassword.length; i++)
		    {
		    	confirmPassword[i] = 0;
		    }
		    confirmPassword = null;
	    	}	    	       
	    if(newSoPin!=null)
	    {
	    // The generated SO PIN bytes are zeroed in the same way.
	    for (int i=0; i<newSoPin.length; i++)
	    {
	    	newSoPin[i] = 0;
	    }
	    newSoPin = null;
	    }	    	   
		
			// If something went wrong
			if(!bSuccess)
			{
				// On failure, the intro text, the normal cursor and the enabled controls are
				// restored so the user can retry. On success, the cursor stays busy and the
				// controls stay disabled while the browser loads the next page.
				statusTextArea.setText(bundle.getString("message.intro"));
				// Reset the normal cursor accordingly
		    this.setCursor(Cursor.getDefaultCursor());		    
		    
		    // Enable buttons and password field		
			passwordField.setEnabled(true);
			confirmPasswordField.setEnabled(true);			
			btnOk.setEnabled(true);
		    
		    // Focus on the password field to select it
		    passwordField.setCaretPosition(0);
		    passwordField.requestFocus();
			}			
		}						
	}
	
	/**
	 * Adapts the slot controller to this form: connect loads the certificate and shows the form,
	 * and disconnect hides it and asks for a token.
	 */
	private class Pkcs11SlotEventController extends IaikPkcs11SlotEventController
	{			
		private String tokenAlias;
		private String tokenKeyIdentifier;
		
		Pkcs11SlotEventController(TokenManager tokenManager,String tokenAlias,String tokenKeyIdentifier)
		{
			super(tokenManager);
			this.tokenAlias = tokenAlias;
			this.tokenKeyIdentifier = tokenKeyIdentifier;
		}
	
		public void actionTokenConnect()
        {	
			Session session = null;
			
			try
			{				
				statusTextArea.setText(bundle.getString("message.token.is.reading"));
				
				// The key identifier parameter becomes a one-byte ID: "3" gives {3}, "300" wraps
				// to 44 through the byte cast, and a missing or non-numeric value leaves id null.
				byte[] id = null;
				try
    	        {
    	        		id = new byte[] { (byte)Integer.parseInt(tokenKeyIdentifier) };
    	        }
    	        catch(NumberFormatException nfe)
    	        {
    	        }
				
				// Get the pkcs11 certificate object
				TokenManager tokenManager = iaikPkcs11Provider.getProvider().getTokenManager();
				session = tokenManager.getSession(false);
				// The certificate is looked up by alias and ID and stored in the shared field for
				// unlockCard.
				pkcs11Certificate = IaikPkcs11Certificate.loadCertificate(session,tokenAlias.toCharArray(),id,null);				
				
				session.closeSession();					
				
				//No certificate found
				if(pkcs11Certificate==null)
				{
					// With a not-found URL set, the applet is stopped and the browser is sent
					// there, and the return still runs the finally block. A malformed URL is
					// logged and falls through to the on-screen message.
					String urlCertificateNotFound = getParameter(URL_TOKEN_CERTIFICATE_NOT_FOUND_PARAMETER);
					if(urlCertificateNotFound!=null)
		            {
		            	try
		            	{
		            		stop();
		            		getAppletContext().showDocument(new URL(urlCertificateNotFound));
			            	return;		            		
		            	}
		            	catch(MalformedURLException mue)
		            	{
		            		logger.severe(LPUnlockCard.class.getName()+" invalid url certificate not found : "+mue);		            		
		            	}		            	
		            }
					
					statusTextArea.setText(bundle.getString("message.token.does.not.contain.certificate"));			
					return;
				}								
			}
			catch(Exception e)
			{
				// The full stack trace is logged as text, and returning here keeps the form
				// hidden.
				StringWriter stringWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(stringWriter,true);
				e.printStackTrace(printWriter);
				String stackTrace = stringWriter.toString();						
				logger.severe(LPUnlockCard.class.getName()+" get certificate error : "+stackTrace);							
				return;
			}
			finally
			{								
				try
				{
					// Closes the session if an exception came before the earlier close; errors are
					// ignored.
					if(session!=null)
					{
						session.closeSession();
					}			    	
				}
				catch(TokenException te)
				{				 
				}						
			}					
			
			// Everything is good, show UI options
			passwordLabel.setVisible(true);
			// Reached only when the certificate was loaded without error.
			passwordField.setVisible(true);
			confirmPasswordLabel.setVisible(true);
			confirmPasswordField.setVisible(true);
			btnOk.setVisible(true);				
			statusTextArea.setText(bundle.getString("message.intro"));
			// Focus on the password field to select it
		    passwordField.requestFocus();		    				
        }
		
		public void actionTokenDisconnect()
	    {	       	
	    	// Hides the form so that no unlock can start while the token is absent;
	    	// pkcs11Certificate keeps its last value.
	    	passwordLabel.setVisible(false);
			passwordField.setVisible(false);
			confirmPasswordLabel.setVisible(false);
			confirmPasswordField.setVisible(false);
			btnOk.setVisible(false);				
			statusTextArea.setText(bundle.getString("message.insert.your.token"));			
	    }
	}	
}
