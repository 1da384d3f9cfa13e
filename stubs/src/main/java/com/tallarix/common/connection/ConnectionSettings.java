// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How to reach one frame: persistent settings (saved in the .dash file) and temporary settings
 * (learned at run time, never saved). A temporary value hides the persistent one of the same name.
 */
public class ConnectionSettings
{
	private final String discoveryType;
	private final Map<String, String> persistent = new LinkedHashMap<String, String>();
	private final Map<String, String> temporary = new LinkedHashMap<String, String>();

	public ConnectionSettings()
	{
		this("");
	}

	/**
	 * @param discoveryType how the frame was found, e.g. "MANUAL" or "SLP"
	 */
	public ConnectionSettings(String discoveryType)
	{
		this.discoveryType = discoveryType == null ? "" : discoveryType;
	}

	public String getDiscoveryType()
	{
		return discoveryType;
	}

	/**
	 * The temporary value if there is one, else the persistent value, else null.
	 */
	public synchronized String getSetting(String name)
	{
		String value = temporary.get(name);
		return value != null ? value : persistent.get(name);
	}

	public synchronized boolean hasSetting(String name)
	{
		return temporary.containsKey(name) || persistent.containsKey(name);
	}

	/** A null value removes the setting. */
	public synchronized void setPersistentSetting(String name, String value)
	{
		if (value == null)
			persistent.remove(name);
		else
			persistent.put(name, value);
	}

	/** A null value removes the setting. */
	public synchronized void setTemporarySetting(String name, String value)
	{
		if (value == null)
			temporary.remove(name);
		else
			temporary.put(name, value);
	}

	public synchronized void removePersistentSetting(String name)
	{
		persistent.remove(name);
	}

	public synchronized void removeTemporarySetting(String name)
	{
		temporary.remove(name);
	}

	/**
	 * A copy of the persistent names, in the order they were first set.
	 */
	public synchronized Collection<String> getPersistentSettingNames()
	{
		return new ArrayList<String>(persistent.keySet());
	}

	/**
	 * Resolves url against base. An absolute url, or a null or empty base, gives url unchanged.
	 *
	 * @throws MalformedURLException when base is not a URL
	 */
	public static String toURLStr(String base, String url) throws MalformedURLException
	{
		if (url == null || base == null || base.trim().isEmpty() || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
			return url;
		return new URL(new URL(base.trim()), url.trim()).toString();
	}

	@Override
	public synchronized String toString()
	{
		return discoveryType + persistent + (temporary.isEmpty() ? "" : " temp" + temporary);
	}
}
