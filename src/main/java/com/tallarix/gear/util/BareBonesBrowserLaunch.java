package com.tallarix.gear.util;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens a URL in the system web browser: through java.awt.Desktop where it can browse, else
 * with xdg-open.
 */
public class BareBonesBrowserLaunch
{
	public static void openURL(String url)
	{
		try
		{
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			new ProcessBuilder("xdg-open", url).start();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(null, "Error attempting to launch web browser:\n" + ex.getLocalizedMessage());
		}
	}
}
