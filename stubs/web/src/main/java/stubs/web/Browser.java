/*
 * Stand-in for the web browser and its Java plug-in that show the platform's applet pages: it
 * reads a page's <applet> and <param> tags, runs the applet in a window and plays the page's
 * script, one applet method per line read on standard input.
 */
package stubs.web;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class Browser
{
	private static final Pattern APPLET = Pattern.compile("<applet\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PARAM = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s>\"]+))");

	public static void main(String[] args) throws Exception
	{
		final URL page = new URL(args[0]);
		String html;
		try (InputStream in = page.openStream())
		{
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher appletTag = APPLET.matcher(html);
		if (!appletTag.find())
		{
			System.out.println("No <applet> tag in " + page);
			return;
		}
		Map<String, String> tag = attributes(appletTag.group(1));
		final Map<String, String> params = new HashMap<String, String>();
		// Param tags are collected from the whole page, not only from inside the applet element,
		// unlike a browser's plug-in, which gives each applet only its own params.
		Matcher paramTag = PARAM.matcher(html);
		while (paramTag.find())
		{
			Map<String, String> param = attributes(paramTag.group(1));
			params.put(param.get("name").toLowerCase(), param.get("value"));
		}

		String code = tag.get("code").replaceAll("\\.class$", "");
		final Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		final AppletContext context = new AppletContext()
		{
			// Always null in this stub, whereas a browser's plug-in returns a playable clip for
			// the URL.
			public AudioClip getAudioClip(URL url)
			{
				return null;
			}

			public Image getImage(URL url)
			{
				return Toolkit.getDefaultToolkit().getImage(url);
			}

			// Null for any name, whereas a plug-in finds another applet of the page by its name.
			public Applet getApplet(String name)
			{
				return null;
			}

			public Enumeration<Applet> getApplets()
			{
				return Collections.enumeration(Collections.singletonList(applet));
			}

			// Only prints the URL; a browser would open it.
			public void showDocument(URL url)
			{
				System.out.println("showDocument: " + url);
			}

			public void showDocument(URL url, String target)
			{
				showDocument(url);
			}

			public void showStatus(String status)
			{
				System.out.println("status: " + status);
			}

			// The stream is dropped and getStream always gives null, whereas AppletContext keeps
			// streams by key.
			public void setStream(String key, InputStream stream)
			{
			}

			public InputStream getStream(String key)
			{
				return null;
			}

			public Iterator<String> getStreamKeys()
			{
				return Collections.emptyIterator();
			}
		};
		final URL codeBase = new URL(page, tag.containsKey("codebase") ? tag.get("codebase") : ".");
		applet.setStub(new AppletStub()
		{
			// Always true here, whereas AppletStub is active only between start and stop.
			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return page;
			}

			public URL getCodeBase()
			{
				return codeBase;
			}

			public String getParameter(String name)
			{
				return params.get(name.toLowerCase());
			}

			public AppletContext getAppletContext()
			{
				return context;
			}

			// Resize requests are ignored in this stub.
			public void appletResize(int width, int height)
			{
			}
		});

		Dimension size = new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
		applet.setSize(size);
		applet.setPreferredSize(size);
		applet.init();
		JFrame frame = new JFrame(page.toString());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.getContentPane().add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.start();

		// The page's script: each line names a public method of the applet without arguments.
		BufferedReader script = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = script.readLine()) != null)
		{
			if (line.trim().length() == 0)
			{
				continue;
			}
			try
			{
				System.out.println(line.trim() + " -> " + applet.getClass().getMethod(line.trim()).invoke(applet));
			}
			catch (Exception e)
			{
				System.out.println(line.trim() + " failed: " + (e.getCause() != null ? e.getCause() : e));
			}
		}
	}

	private static Map<String, String> attributes(String text)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher attribute = ATTRIBUTE.matcher(text);
		while (attribute.find())
		{
			String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
			attributes.put(attribute.group(1).toLowerCase(), value.replace("&quot;", "\"").replace("&lt;", "<")
					.replace("&gt;", ">").replace("&amp;", "&"));
		}
		return attributes;
	}
}
