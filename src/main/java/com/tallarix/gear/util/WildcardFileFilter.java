package com.tallarix.gear.util;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files whose name matches a wildcard pattern
 * such as "*.dash" ('*' is any run of characters, '?' any one character).
 */
public class WildcardFileFilter extends FileFilter
{
	private final String description;
	private final Pattern pattern;

	public WildcardFileFilter(String description, String wildcard, boolean caseSensitive)
	{
		this.description = description;
		StringBuilder regex = new StringBuilder();
		for (char c : wildcard.toCharArray())
		{
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		this.pattern = Pattern.compile(regex.toString(), caseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
	}

	@Override
	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		return pattern.matcher(f.getName()).matches();
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
