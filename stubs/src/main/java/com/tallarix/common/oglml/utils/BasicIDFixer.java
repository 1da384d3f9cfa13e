// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces %...% tokens in ids, attribute values and scripts against a context. fix() uses the
 * fixer the context holds under "idFixer" (a subclass adds its own tokens) or this basic one.
 * The basic fixer knows "%baseoid%" (the context's "baseOID" attribute, when set) and
 * "%contextid%" (the context's id). Subclasses run further patterns with applyRegex and give the
 * values in getReplacementValue; a null value leaves the token as it is.
 */
public class BasicIDFixer
{
	private static final Logger cat = LoggerFactory.getLogger(BasicIDFixer.class);

	/** The context attribute holding the fixer to use. */
	public static final String KEY_ID_FIXER = "idFixer";

	private static final BasicIDFixer DEFAULT = new BasicIDFixer();

	/**
	 * Fixes the string with the context's fixer. A null string or context, or a string without
	 * '%', is returned as it is; so is the string when fixing fails.
	 */
	public static String fix(String str, IStyledElementContext context)
	{
		if (str == null || context == null || str.indexOf('%') < 0)
		{
			return str;
		}
		Object obj = context.getAttribute(KEY_ID_FIXER);
		BasicIDFixer fixer = obj instanceof BasicIDFixer ? (BasicIDFixer)obj : DEFAULT;
		try
		{
			String fixed = fixer.fixID(str, context);
			return fixed != null ? fixed : str;
		}
		catch (OGLMLException | RuntimeException ex)
		{
			cat.debug("Unable to fix '" + str + "': " + ex);
			return str;
		}
	}

	public String fixID(String id, IStyledElementContext context) throws OGLMLException
	{
		if (id == null || id.indexOf('%') < 0)
		{
			return id;
		}
		if (id.indexOf("%baseoid%") >= 0)
		{
			Object base = context.getAttribute("baseOID");
			if (base != null)
			{
				id = id.replace("%baseoid%", base.toString());
			}
		}
		if (id.indexOf("%contextid%") >= 0)
		{
			String cid = context.getContextID();
			if (cid != null)
			{
				id = id.replace("%contextid%", cid);
			}
		}
		return id;
	}

	/**
	 * Replaces each match of the regex in str by getReplacementValue; a match with no value is
	 * kept.
	 */
	public String applyRegex(String str, IStyledElementContext context, String regex, Object helper) throws OGLMLException
	{
		if (str == null || regex == null)
		{
			return str;
		}
		Matcher m = Pattern.compile(regex).matcher(str);
		StringBuilder out = null;
		int last = 0;
		while (m.find())
		{
			String value = getReplacementValue(context, regex, m, helper);
			if (value == null)
			{
				continue;
			}
			if (out == null)
			{
				out = new StringBuilder(str.length());
			}
			out.append(str, last, m.start()).append(value);
			last = m.end();
		}
		if (out == null)
		{
			return str;
		}
		out.append(str, last, str.length());
		return out.toString();
	}

	/** The value for one match, or null to keep the matched text. */
	protected String getReplacementValue(IStyledElementContext context, String regex, Matcher match, Object helper) throws OGLMLException
	{
		return null;
	}
}
