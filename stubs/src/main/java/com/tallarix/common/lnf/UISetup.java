// Replacement for the maker's lnf library, which cannot be had: written from this project's callers.
package com.tallarix.common.lnf;

import java.awt.Color;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Installs the "common" look and feel: the cross-platform (Metal) look and feel plus the
 * UIManager colour keys this program reads.
 */
public class UISetup
{
	private static LookAndFeel installed = null;

	public static void loadSwingUI() throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException
	{
		UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		Color panel = UIManager.getColor("Panel.background");
		if (panel == null)
			panel = new Color(238, 238, 238);
		Color selection = UIManager.getColor("List.selectionBackground");
		if (selection == null)
			selection = new Color(163, 184, 204);
		UIManager.put("Color.legacy.selectbg", selection);
		UIManager.put("Color.lightdivider", new Color(200, 200, 200));
		UIManager.put("Color.tableborder", new Color(160, 160, 160));
		UIManager.put("JPanel.darkBackground", panel.darker());
		UIManager.put("Color.activetext", Color.BLACK);
		UIManager.put("Color.inactivetext", new Color(60, 60, 60));
		UIManager.put("Color.transparent", new Color(0, 0, 0, 0));
		installed = UIManager.getLookAndFeel();
	}

	/** True while the look and feel installed by loadSwingUI is still the current one. */
	static boolean isLoaded()
	{
		return installed != null && installed == UIManager.getLookAndFeel();
	}
}
