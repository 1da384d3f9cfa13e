/*
 * HTML editor kit that hands out a PatchedHTMLViewFactory, so its documents build their views
 * through that factory.
 */
package com.tallarix.gear.uitools.htmlpatch;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

public class PatchedHTMLEditorKit extends HTMLEditorKit {
	private static final long serialVersionUID = -3478038121149317815L;

	/**
	 * One factory per kit, returned on every call.
	 */
	private PatchedHTMLViewFactory defaultFactory = new PatchedHTMLViewFactory();

	@Override
	public ViewFactory getViewFactory() {
		return this.defaultFactory;
	}
}
