// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/** DOM helpers of the engine; the work is done by {@link com.tallarix.common.util.XMLUtils}. */
public class XMLUtils
{
	/** A document builder that resolves no external entities or DTDs. */
	public static DocumentBuilder getSecuredDocumentBuilder() throws ParserConfigurationException
	{
		return com.tallarix.common.util.XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder();
	}

	/** The element's own text and CDATA, without that of child elements; null for null. */
	public static String getSimpleTextContent(Element element)
	{
		return com.tallarix.common.util.XMLUtils.getSimpleTextContent(element);
	}

	/** Escapes the XML special characters. */
	public static String replaceSpecialCharacters(String text)
	{
		return com.tallarix.common.util.XMLUtils.replaceSpecialCharacters(text);
	}
}
