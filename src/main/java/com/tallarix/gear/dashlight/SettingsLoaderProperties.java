/*
 * Settings loader tied to the Properties type name: loadSettings parses the input stream into a
 * java.util.Properties table, and getSettingsType reports SETTING_TYPE_PROPERTIES.
 */
package com.tallarix.gear.dashlight;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SettingsLoaderProperties extends SettingsLoader
{
	public static final String SETTING_TYPE_PROPERTIES = "Properties";

	public DashboardSettings loadSettings(InputStream input) throws Exception 
	{
		Properties props = new Properties();
		props.load(input);

		return null;
	}

	public void saveSettings(DashboardSettings settings, OutputStream output) throws Exception 
	{
	}

	public String getSettingsType() 
	{
		return SETTING_TYPE_PROPERTIES;
	}
}
