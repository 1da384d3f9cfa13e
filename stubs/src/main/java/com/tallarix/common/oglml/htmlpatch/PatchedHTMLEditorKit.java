// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.htmlpatch;

import com.tallarix.common.oglml.format.IControlFormatter;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * An HTML editor kit for rich labels: images are loaded at once, so a label has its final size
 * when it is first laid out. The control formatter of the label's context is kept for users of the
 * kit (getFormatter).
 */
public class PatchedHTMLEditorKit extends HTMLEditorKit
{
	private static final long serialVersionUID = 1L;

	private final transient IControlFormatter formatter;
	private final transient ViewFactory factory = new PatchedFactory();

	public PatchedHTMLEditorKit(IControlFormatter formatter)
	{
		this.formatter = formatter;
	}

	public IControlFormatter getFormatter()
	{
		return formatter;
	}

	@Override
	public ViewFactory getViewFactory()
	{
		return factory;
	}

	private static class PatchedFactory extends HTMLEditorKit.HTMLFactory
	{
		@Override
		public View create(Element elem)
		{
			Object tag = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (tag == HTML.Tag.IMG)
			{
				ImageView view = new ImageView(elem);
				view.setLoadsSynchronously(true);
				return view;
			}
			return super.create(elem);
		}
	}
}
