/*
 * Implements ILoaderPanel without doing anything: it never shows a panel, reports itself as not
 * visible, and ignores progress and completion calls.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.swingbean.ILoaderPanel;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class NullLoaderPanel implements ILoaderPanel{

	@Override
	public Object initForPanel(JComponent oldUI, final boolean installInGlassPane) {
		return null;
	}

	public Object initForImage(BufferedImage rebuildPlaceholder, JComponent oldUI, final boolean installInGlassPane)
	{
		// Returns a new non-null Object on each call, where initForPanel returns null.
		return new Object();
	}
	
	public void showLoadLabel(String labelStr) {
		
	}
	@Override
	public void showLoadProgress(String status) {
	}
	
	@Override
	public boolean isPanelVisible() {
		return false;
	}
	
	@Override
	public void loadComplete() {
	}
	@Override
	public void loadComplete(Object validationToken) {
	}
}
