package com.tordafen.util;

import java.util.ResourceBundle;

/**
 * Resource bundles of the applets.
 */
public class LPResourceBundle
{
	/**
	 * Gets a resource bundle.
	 * @param baseName The base name of the bundle.
	 * @return The bundle for the default locale.
	 */
	public static ResourceBundle getLPBundle(String baseName)
	{
		return ResourceBundle.getBundle(baseName);
	}
}
