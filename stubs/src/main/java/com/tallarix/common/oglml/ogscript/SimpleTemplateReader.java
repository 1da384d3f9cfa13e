// Plain stand-in for the OGLML engine's script template reader: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a script template file: every element with a "name" attribute is one template, its text
 * the template script.
 */
public class SimpleTemplateReader
{
	public SimpleTemplateReader()
	{
	}

	/** The templates as an ordered map from name to script text; empty when the URL is null or unreadable. */
	public Object readChoices(URL url)
	{
		Map<String, String> choices = new LinkedHashMap<String, String>();
		if (url == null)
		{
			return choices;
		}
		try (InputStream in = url.openStream())
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(in);
			NodeList nl = doc.getElementsByTagName("*");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				if (e.hasAttribute("name"))
				{
					choices.put(e.getAttribute("name"), e.getTextContent().trim());
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return choices;
	}
}
