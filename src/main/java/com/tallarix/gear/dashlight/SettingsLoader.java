/*
 * Picks a settings format from a file name and moves DashboardSettings between files and that
 * format. The static load and save methods ask getLoaderFromFileName for a subclass, then hand it
 * an opened stream through loadSettings or saveSettings. Subclasses supply those two methods plus
 * a type name.
 */
package com.tallarix.gear.dashlight;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SettingsLoader
{
	public static DashboardSettings loadSettingsFromFile(String fileName) throws Exception
	{
		return loadSettingsFromFile(new File(fileName));
	}

	public static DashboardSettings loadSettingsFromFile(File file) throws Exception 
	{
		if(file == null || !file.exists())
		{
			throw new IOException("Missing file name");
		}
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(file);
			// The stream is opened before the loader is chosen. When no loader matches, the
			// finally block still closes it and the method ends with the Invalid settings file
			// IOException below.
			SettingsLoader settingsLoader = getLoaderFromFileName(file.getName());
			if(settingsLoader != null)
			{
				return settingsLoader.loadSettings(fis);
			}
		}
		catch(Exception any)
		{
			throw any;
		}
		finally
		{
			if(fis != null)
			{
				try
				{
				  fis.close();
					fis = null;
				}
				catch(Exception ignore){}
			}
		}
		throw new IOException("Invalid settings file");
	}

	public static void saveSettingsToFile(DashboardSettings settings, String fileName) throws Exception
	{
		saveSettingsToFile(settings, new File(fileName));
	}

	public static void saveSettingsToFile(DashboardSettings settings, File file) throws Exception
	{
		if(file == null) throw new Exception("Missing file");

		// The loader is chosen before the file is opened, so a name with no loader leaves the
		// file untouched.
		SettingsLoader settingsLoader = getLoaderFromFileName(file.getName());
		if(settingsLoader == null) throw new IOException("Invalid settings file");
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			if(settingsLoader != null)
			{
				settingsLoader.saveSettings(settings, fos);
			}
			fos.close();
		}
		catch(Exception any)
		{
			fos.close();
			throw any;
		}
	}

	public static SettingsLoader getLoaderFromFileName(String fileName)
	{
		// Upper-casing makes the suffix test case-insensitive: dash.properties and Dash.Properties
		// both give null, while dash.xml, or a name with no suffix at all, gets an XML loader;
		// fileName must not be null.
		fileName = fileName.toUpperCase();
		if(fileName.endsWith(".PROPERTIES"))
		{
			return null;
		}
		else
		{
			return new SettingsLoaderXml();
		}
	}

	public abstract DashboardSettings loadSettings(InputStream input) throws Exception;
	public abstract void saveSettings(DashboardSettings settings, OutputStream output) throws Exception;
	public abstract String getSettingsType();
}
