// Plain stand-in for the layout editor's general attribute editor: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;

import java.io.Serializable;
import java.io.StringReader;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * Edits a list of attributes (text fields, or check boxes for boolean attributes) and optionally
 * the text content of an element, and writes them back through a fixer.
 */
public class GeneralTagEditor implements ITagEditorProvider
{
	/** What kind of text content the element has. */
	public enum TextContentType
	{
		None, SingleLine, XML, ogScript
	}

	private final String id;
	private final String title;
	private final String tagName;
	private final String[] labels;
	private final String[] attributes;
	private final String[] attributeClasses;
	private final String[] descriptions;
	private final TextContentType textType;

	/**
	 * @param id fixer id and the tag this provider edits (any tag when null)
	 */
	public GeneralTagEditor(String id, String[] labels, String[] attributes, TextContentType textType)
	{
		this(id, null, id, labels, attributes, null, null, textType);
	}

	public GeneralTagEditor(String id, String[] labels, String[] attributes, String[] attributeClasses, TextContentType textType)
	{
		this(id, null, id, labels, attributes, attributeClasses, null, textType);
	}

	/**
	 * @param id fixer id and the tag this provider edits
	 * @param title section title
	 */
	public GeneralTagEditor(String id, Serializable title, String[] labels, String[] attributes, TextContentType textType)
	{
		this(id, title != null ? title.toString() : null, id, labels, attributes, null, null, textType);
	}

	/**
	 * @param name fixer id and section title
	 * @param tagName the tag this provider edits (a String; any tag when null)
	 * @param helpText not used by this stand-in
	 * @param descriptions tool tips of the attributes
	 */
	public GeneralTagEditor(String name, Object tagName, Object helpText, String[] labels, String[] attributes, String[] attributeClasses, String[] descriptions, TextContentType textType)
	{
		this(name, name, tagName instanceof String ? (String) tagName : null, labels, attributes, attributeClasses, descriptions, textType);
	}

	private GeneralTagEditor(String id, String title, String tagName, String[] labels, String[] attributes, String[] attributeClasses, String[] descriptions, TextContentType textType)
	{
		this.id = id;
		this.title = title;
		this.tagName = tagName;
		this.labels = labels != null ? labels : new String[0];
		this.attributes = attributes != null ? attributes : new String[0];
		this.attributeClasses = attributeClasses;
		this.descriptions = descriptions;
		this.textType = textType != null ? textType : TextContentType.None;
	}

	public String getFixerID()
	{
		return id;
	}

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
	{
		Element existing = editor != null ? editor.getExistingElement() : null;
		return existing != null && (tagName == null || tagName.equalsIgnoreCase(existing.getTagName()));
	}

	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
	{
		if (editor == null || (id != null && editor.isFixerRegistered(id)))
		{
			return false;
		}
		Element existing = editor.getExistingElement();
		JPanel panel = editor.getComponentForCategory("Tag Attributes", title != null ? title : "Attributes");
		final JComponent[] fields = new JComponent[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			String attr = attributes[i];
			String value = existing != null && existing.hasAttribute(attr) ? existing.getAttribute(attr) : null;
			boolean isBoolean = attributeClasses != null && i < attributeClasses.length && IAttributeDescriptor.CLASS_BOOLEAN.equals(attributeClasses[i]);
			if (isBoolean)
			{
				JCheckBox box = new JCheckBox();
				box.setOpaque(false);
				box.setSelected("true".equals(value));
				fields[i] = box;
			}
			else
			{
				fields[i] = new JTextField(value != null ? value : "");
			}
			if (descriptions != null && i < descriptions.length)
			{
				fields[i].setToolTipText(descriptions[i]);
			}
			String label = i < labels.length ? labels[i] : attr;
			AbstractOGLMLEditor.addParameter(panel, label, fields[i], true, false);
		}
		final JTextComponent textField;
		if (textType == TextContentType.None)
		{
			textField = null;
		}
		else if (textType == TextContentType.SingleLine)
		{
			textField = new JTextField(existing != null ? existing.getTextContent() : "");
			AbstractOGLMLEditor.addParameter(panel, "Content", textField, true, false);
		}
		else
		{
			String text = "";
			if (existing != null)
			{
				text = textType == TextContentType.XML ? serializeChildren(existing) : existing.getTextContent();
			}
			JTextArea area = new JTextArea(text, 10, 40);
			textField = area;
			AbstractOGLMLEditor.addParameter(panel, null, new JScrollPane(area), true, true);
		}
		editor.addReplacementFixer(new IReplacementFixer()
		{
			public String getFixerID()
			{
				return id != null ? id : GeneralTagEditor.this.toString();
			}

			public Element fixReplacement(IOGLMLEditor ed, Element replacement) throws OGLMLException
			{
				if (replacement == null)
				{
					return null;
				}
				for (int i = 0; i < attributes.length; i++)
				{
					String value;
					if (fields[i] instanceof JCheckBox)
					{
						value = ((JCheckBox) fields[i]).isSelected() ? "true" : null;
					}
					else
					{
						value = ((JTextField) fields[i]).getText();
					}
					if (value == null || value.isEmpty())
					{
						replacement.removeAttribute(attributes[i]);
					}
					else
					{
						replacement.setAttribute(attributes[i], value);
					}
				}
				if (textField != null)
				{
					setContent(replacement, textField.getText());
				}
				return replacement;
			}
		});
		return true;
	}

	private void setContent(Element element, String text) throws OGLMLException
	{
		while (element.getFirstChild() != null)
		{
			element.removeChild(element.getFirstChild());
		}
		if (text == null || text.isEmpty())
		{
			return;
		}
		if (textType != TextContentType.XML)
		{
			element.setTextContent(text);
			return;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader("<content>" + text + "</content>")));
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				element.appendChild(element.getOwnerDocument().importNode(nl.item(i), true));
			}
		}
		catch (Exception ex)
		{
			throw new OGLMLException("The content is not valid XML", ex, element);
		}
	}

	private static String serializeChildren(Element element)
	{
		Document doc = element.getOwnerDocument();
		if (!(doc.getImplementation() instanceof DOMImplementationLS))
		{
			return element.getTextContent();
		}
		LSSerializer ser = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
		ser.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
		StringBuilder sb = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			sb.append(ser.writeToString(n));
		}
		return sb.toString();
	}
}
