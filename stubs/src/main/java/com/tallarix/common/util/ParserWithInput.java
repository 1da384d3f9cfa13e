// Replacement for the maker's util library, which cannot be had: written from this project's callers.
package com.tallarix.common.util;

import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * A DOM Level 3 Load and Save parser with the helpers to feed it and to write documents back out.
 * Each getParserWithInput() call gives a new instance, since LS parsers are not thread-safe.
 */
public class ParserWithInput
{
	private final DOMImplementationLS impl;
	private final LSParser parser;

	private ParserWithInput(DOMImplementationLS impl)
	{
		this.impl = impl;
		this.parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
		DOMConfiguration config = parser.getDomConfig();
		setParameter(config, "validate", Boolean.FALSE);
		setParameter(config, "namespaces", Boolean.FALSE);
		// external DTDs are not fetched
		setParameter(config, "http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
		setParameter(config, "resource-resolver", (org.w3c.dom.ls.LSResourceResolver) (type, ns, publicId, systemId, baseURI) -> {
			LSInput empty = impl.createLSInput();
			empty.setStringData("");
			return empty;
		});
	}

	private static void setParameter(DOMConfiguration config, String name, Object value)
	{
		if (config.canSetParameter(name, value))
		{
			config.setParameter(name, value);
		}
	}

	public static ParserWithInput getParserWithInput()
	{
		try
		{
			DOMImplementation dom = XMLUtils.getSecuredDocumentBuilderFactoryImpl().newDocumentBuilder().getDOMImplementation();
			return new ParserWithInput((DOMImplementationLS) dom.getFeature("LS", "3.0"));
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException("No DOM Load and Save implementation", e);
		}
	}

	public LSParser getParser()
	{
		return parser;
	}

	/** An input reading the bytes of the stream (the encoding comes from the XML declaration). */
	public LSInput createInput(InputStream in)
	{
		LSInput input = impl.createLSInput();
		input.setByteStream(in);
		return input;
	}

	/** A serializer, indenting the output when pretty is true. */
	public LSSerializer createSerializer(boolean pretty)
	{
		LSSerializer serializer = impl.createLSSerializer();
		DOMConfiguration config = serializer.getDomConfig();
		setParameter(config, "format-pretty-print", Boolean.valueOf(pretty));
		return serializer;
	}

	/** An output, UTF-8 unless its encoding is changed; set a byte or character stream on it. */
	public LSOutput createOutput()
	{
		LSOutput out = impl.createLSOutput();
		out.setEncoding("UTF-8");
		return out;
	}
}
