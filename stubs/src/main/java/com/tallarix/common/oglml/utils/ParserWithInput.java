// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.utils;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * The engine's DOM Load and Save parser; the work is done by
 * {@link com.tallarix.common.util.ParserWithInput}. Inputs may also be made from XML text.
 */
public class ParserWithInput
{
	private final com.tallarix.common.util.ParserWithInput delegate;

	private ParserWithInput(com.tallarix.common.util.ParserWithInput delegate)
	{
		this.delegate = delegate;
	}

	/** A new parser (LS parsers are not thread-safe). */
	public static ParserWithInput getParserWithInput()
	{
		return new ParserWithInput(com.tallarix.common.util.ParserWithInput.getParserWithInput());
	}

	public LSParser getParser()
	{
		return delegate.getParser();
	}

	/** An input from an InputStream (bytes), a Reader, or any other object as XML text. */
	public LSInput createInput(Object source)
	{
		if (source instanceof InputStream)
		{
			return delegate.createInput((InputStream)source);
		}
		LSInput input = delegate.createInput((InputStream)null);
		if (source instanceof Reader)
		{
			input.setCharacterStream((Reader)source);
		}
		else
		{
			input.setStringData(source != null ? source.toString() : "");
		}
		return input;
	}

	public LSSerializer createSerializer(boolean pretty)
	{
		return delegate.createSerializer(pretty);
	}

	public LSOutput createOutput()
	{
		return delegate.createOutput();
	}
}
