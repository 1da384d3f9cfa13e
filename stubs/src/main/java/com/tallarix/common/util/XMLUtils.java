// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Small DOM helpers. */
public class XMLUtils
{
	/**
	 * A namespace-unaware DocumentBuilderFactory that does not resolve external entities or
	 * external DTDs (no XXE), and expands no entity references from outside the document.
	 */
	public static DocumentBuilderFactory getSecuredDocumentBuilderFactoryImpl()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		try
		{
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		}
		catch (IllegalArgumentException e)
		{
			// attribute not supported by this parser implementation
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value)
	{
		try
		{
			factory.setFeature(feature, value);
		}
		catch (ParserConfigurationException e)
		{
			// feature not supported by this parser implementation
		}
	}

	/**
	 * The element's own text: its Text and CDATA children joined, without the text of child
	 * elements. Null for a null element.
	 */
	public static String getSimpleTextContent(Element element)
	{
		if (element == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	/** Escapes &, <, >, " and ' so the text can go into XML content or an attribute value. */
	public static String replaceSpecialCharacters(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
