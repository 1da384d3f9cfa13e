// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml;

import com.tallarix.common.oglml.utils.XMLUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A layout read from an XML stream. The stream is parsed when the descriptor is made; it is not
 * closed here, so a stream embedded in a larger one stays usable for its owner.
 */
public class XMLLayoutDescriptor implements IXMLLayoutDescriptor
{
	private Element layoutElement;

	public XMLLayoutDescriptor(InputStream in) throws ParserConfigurationException, SAXException, IOException
	{
		if (in != null)
		{
			Document doc = XMLUtils.getSecuredDocumentBuilder().parse(new FilterInputStream(in)
			{
				@Override
				public void close()
				{
					// the owner of the stream closes it
				}
			});
			layoutElement = doc.getDocumentElement();
		}
	}

	/** Makes a descriptor for an element that is already parsed. */
	public XMLLayoutDescriptor(Element layoutElement)
	{
		this.layoutElement = layoutElement;
	}

	/** True once a layout element is held. */
	public boolean isInitialized()
	{
		return layoutElement != null;
	}

	public Element getLayoutElement()
	{
		return layoutElement;
	}
}
