/*
 * View factory that creates a PatchedImageView for IMG elements and leaves every other element to
 * the standard HTML factory.
 */
package com.tallarix.gear.uitools.htmlpatch;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class PatchedHTMLViewFactory extends HTMLEditorKit.HTMLFactory {
	@Override
	public View create(Element elem) {
		View view = null;
		final String myAttribute = "$ename";
		AttributeSet attributes = elem.getAttributes();
		// When the element has the attribute named above, the tag is left null, so it is never
		// taken for IMG and falls through to the default factory.
		Object tag = attributes.getAttribute(myAttribute) != null ? null : attributes
				.getAttribute(StyleConstants.NameAttribute);
		if ((tag instanceof HTML.Tag) && ((HTML.Tag) tag == HTML.Tag.IMG)) {
			view = new PatchedImageView(elem);
		} else {
			view = super.create(elem);
		}
		return view;
	}
}
