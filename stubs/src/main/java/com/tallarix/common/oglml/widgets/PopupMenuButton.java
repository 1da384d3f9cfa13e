// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** A button that opens a menu of actions below itself. */
public class PopupMenuButton extends JButton
{
	private static final long serialVersionUID = 1L;

	private final JPopupMenu menu = new JPopupMenu();

	public PopupMenuButton()
	{
		this(null);
	}

	public PopupMenuButton(String text)
	{
		super(text, new MenuIcon());
		setFocusable(false);
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showMenu();
			}
		});
	}

	public JPopupMenu getPopupMenu()
	{
		return menu;
	}

	/** Adds an action to the menu. */
	public JMenuItem addAction(ImageIcon icon, String text, ActionListener action)
	{
		JMenuItem item = new JMenuItem(text, icon);
		if (action != null)
		{
			item.addActionListener(action);
		}
		menu.add(item);
		return item;
	}

	public void addSeparator()
	{
		menu.addSeparator();
	}

	public void showMenu()
	{
		if (menu.getComponentCount() > 0 && isShowing())
		{
			menu.show(this, 0, getHeight());
		}
	}

	/** Three short lines. */
	private static class MenuIcon implements Icon
	{
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(c.isEnabled() ? c.getForeground() : Color.GRAY);
			for (int i = 0; i < 3; i++)
			{
				g.fillRect(x, y + 1 + i * 4, 12, 2);
			}
		}

		public int getIconWidth()
		{
			return 12;
		}

		public int getIconHeight()
		{
			return 12;
		}
	}
}
