// Plain stand-in for the layout editor's toolbar categories: written from this project's callers.
package com.tallarix.common.graphnav.ui;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The named groups of insert tools on the editor toolbar.
 */
public class ToolbarCategories
{
	/** One toolbar group. */
	public static class Category
	{
		private final String name;
		private final URL iconURL;

		public Category(String name, URL iconURL)
		{
			this.name = name;
			this.iconURL = iconURL;
		}

		public String getName()
		{
			return name;
		}

		public URL getIconURL()
		{
			return iconURL;
		}

		/** The icon, or null when there is none. */
		public ImageIcon getIcon()
		{
			return iconURL != null ? new ImageIcon(iconURL) : null;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private static final Map<String, Category> categories = new LinkedHashMap<String, Category>();

	private ToolbarCategories()
	{
	}

	/** Registers (or returns the existing) category of that name. */
	public static synchronized Category registerCategory(String name, URL icon)
	{
		Category c = categories.get(name);
		if (c == null)
		{
			c = new Category(name, icon);
			categories.put(name, c);
		}
		return c;
	}

	/** Registers the category unless one of its name exists. */
	public static synchronized void registerCategory(Category category)
	{
		if (category != null && !categories.containsKey(category.getName()))
		{
			categories.put(category.getName(), category);
		}
	}

	public static synchronized Category getCategory(String name)
	{
		return categories.get(name);
	}

	public static synchronized boolean categoryExist(String name)
	{
		return categories.containsKey(name);
	}

	public static synchronized Category[] getCategories()
	{
		return categories.values().toArray(new Category[0]);
	}
}
