// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean;

import javax.swing.JComponent;

/**
 * Overlay shown over a page while it loads.
 */
public interface ILoaderPanel
{
	/**
	 * Shows the overlay over oldUI (in its root pane's glass pane when installInGlassPane is set).
	 *
	 * @return a token that loadComplete(Object) takes, so a stale load cannot hide a newer one
	 */
	Object initForPanel(JComponent oldUI, boolean installInGlassPane);

	void showLoadProgress(String status);

	boolean isPanelVisible();

	void loadComplete();

	void loadComplete(Object validationToken);
}
