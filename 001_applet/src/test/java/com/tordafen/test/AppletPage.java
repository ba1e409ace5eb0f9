package com.tordafen.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordafen.applet.lpgencert.LPGenCert;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * The page of an applet in tests: its parameters, the documents it asks the browser to show,
 * and a closer of the dialogs it opens, which records their messages.
 */
public class AppletPage implements AppletStub, AppletContext
{
	public static final String PIN = "12345678";
	public static final String SO_PIN = "87654321";
	public final Map<String, String> params = new HashMap<String, String>();
	public final BlockingQueue<URL> shown = new LinkedBlockingQueue<URL>();
	private final BlockingQueue<String> dialogs = new LinkedBlockingQueue<String>();
	private JApplet applet;
	private Thread closer = new Thread()
	{
		public void run()
		{
			try
			{
				while (true)
				{
					Window[] windows = Window.getWindows();
					for (int i = 0; i < windows.length; i++)
					{
						if (windows[i] instanceof JDialog && windows[i].isShowing())
						{
							Object message = ((JOptionPane) all(windows[i], JOptionPane.class).get(0)).getMessage();
							dialogs.add(String.valueOf(message instanceof Object[] ? ((Object[]) message)[0] : message));
							final Window dialog = windows[i];
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									dialog.dispose();
								}
							});
						}
					}
					Thread.sleep(100);
				}
			}
			catch (Exception stopped)
			{
			}
		}
	};

	/**
	 * A page of the platform: the parameters the applets share (the session cookie, the
	 * platform's URLs and challenge, the token, the certificate to make), then those given,
	 * names and values in turn.
	 */
	public AppletPage(PlatformDouble platform, String... params)
	{
		String[] shared = { "cookie_session_id", PlatformDouble.COOKIE, "url_post_request", platform.url("/post"),
				"url_next_page", platform.url("/next"), "url_input_file", platform.url("/document"), "challenge",
				Base64.getEncoder().encodeToString(platform.challenge), "challenge_digest_algorithm",
				platform.challengeDigest, "token_pkcs11_library", SoftHsm.LIBRARY, "token_alias", "user",
				"token_key_identifier", "1", "token_so_pin", SO_PIN, "certificate_common_name", "Jean Dupont",
				"certificate_organization", "Tordafen", "certificate_country_code", "FR",
				"certificate_validity_not_before", String.valueOf(System.currentTimeMillis() - 60000),
				"certificate_validity_not_after", String.valueOf(System.currentTimeMillis() + 86400000L) };
		put(shared);
		put(params);
	}

	private void put(String[] pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
		{
			params.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * Job 4 (LPGenCert, pkcs11) on a fresh token store: the user's key pair and certificate made on
	 * the token under token_alias and token_key_identifier, the user PIN {@link #PIN}.
	 * @param params more parameters of the page
	 * @return the POST that sent the certificate
	 */
	public static PlatformDouble.Post token(PlatformDouble platform, String... params) throws Exception
	{
		SoftHsm.reset();
		AppletPage page = new AppletPage(platform, "keystore_type", "pkcs11", "token_rsa_key_size", "1024",
				"token_rsa_exponent", "65537");
		page.put(params);
		page.open(new LPGenCert());
		page.type(0, PIN);
		page.type(1, PIN);
		page.click("OK");
		URL next = page.next();
		page.close();
		assertEquals(platform.url("/next"), String.valueOf(next));
		return platform.post();
	}

	/**
	 * Loads the applet as the browser does: stub, size, init(), start().
	 */
	public <T extends JApplet> T open(T applet)
	{
		this.applet = applet;
		applet.setStub(this);
		applet.setSize(500, 300);
		closer.setDaemon(true);
		closer.start();
		applet.init();
		applet.start();
		return applet;
	}

	public void close()
	{
		if (applet != null)
		{
			applet.stop();
			applet.destroy();
			applet = null;
			closer.interrupt();
		}
	}

	static List<Component> all(Component component, Class<?> type)
	{
		List<Component> found = new ArrayList<Component>();
		if (type.isInstance(component))
		{
			found.add(component);
		}
		if (component instanceof Container)
		{
			Component[] children = ((Container) component).getComponents();
			for (int i = 0; i < children.length; i++)
			{
				found.addAll(all(children[i], type));
			}
		}
		return found;
	}

	/**
	 * @return the applet's index-th component of the type
	 */
	public <T> T get(Class<T> type, int index)
	{
		return type.cast(all(applet.getContentPane(), type).get(index));
	}

	/**
	 * Waits until the applet's index-th password field is visible and enabled (the token read),
	 * then types in it.
	 */
	public void type(int index, String text) throws InterruptedException
	{
		JPasswordField field = get(JPasswordField.class, index);
		await(field);
		field.setText(text);
	}

	private static void await(Component component) throws InterruptedException
	{
		for (int i = 0; i < 300 && !(component.isVisible() && component.isEnabled()); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(component.isVisible() && component.isEnabled());
	}

	/**
	 * Waits until the applet's button of that text is visible and enabled, then clicks it.
	 */
	public void click(String text) throws Exception
	{
		Iterator<Component> buttons = all(applet.getContentPane(), AbstractButton.class).iterator();
		while (buttons.hasNext())
		{
			final AbstractButton button = (AbstractButton) buttons.next();
			if (text.equals(button.getText()))
			{
				await(button);
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						button.doClick();
					}
				});
				return;
			}
		}
		throw new IllegalArgumentException(text);
	}

	/**
	 * @return the next dialog's message, or null after 60 s
	 */
	public String dialog() throws InterruptedException
	{
		return dialogs.poll(60, TimeUnit.SECONDS);
	}

	/**
	 * @return the next document shown, or null after 60 s
	 */
	public URL next() throws InterruptedException
	{
		return shown.poll(60, TimeUnit.SECONDS);
	}

	public void showDocument(URL url)
	{
		shown.add(url);
	}

	public void showDocument(URL url, String target)
	{
		shown.add(url);
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return getCodeBase();
	}

	public URL getCodeBase()
	{
		return getClass().getResource("/");
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	public Image getImage(URL url)
	{
		return null;
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return null;
	}

	public void showStatus(String status)
	{
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
