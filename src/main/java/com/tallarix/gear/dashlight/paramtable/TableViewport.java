/*
 * Extends JViewport with a skipUpdate flag that is set while its own layout, view resizing and
 * view-size changes run, and that other code can read through isSkipUpdate.
 */
package com.tallarix.gear.dashlight.paramtable;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;

import javax.swing.JViewport;

public class TableViewport extends JViewport {
	private static final long serialVersionUID = 3147462540330814828L;

	protected class TableViewListener extends JViewport.ViewListener {
		private static final long serialVersionUID = -841359510964475197L;
		protected TableViewListener() {
			super();
		}
		
		@Override
		public void componentResized(ComponentEvent e) {
			// setSkipUpdate returns true only when the flag actually changed, so only the wrapper
			// that set it clears it, and nested calls leave an outer caller's flag in place.
			boolean changedState = setSkipUpdate(true);
			super.componentResized(e);
			if (changedState) {
				setSkipUpdate(false);
			}
		}
	}
	
	private boolean skipUpdate = false;
	
	public boolean setSkipUpdate(boolean skip) {
		if (skipUpdate!=skip) {
			skipUpdate = skip;
			return true;
		}
		return false;
	}
	
	public boolean isSkipUpdate() {
		return skipUpdate;
	}
	
	@Override
	protected ViewListener createViewListener() {
		return new TableViewListener();
	}
	
	@Override
	public void doLayout() {
		boolean changedState = setSkipUpdate(true);
		super.doLayout();
		if (changedState) {
			setSkipUpdate(false);
		}
	}
	
	@Override
	public void setViewSize(Dimension newSize) {
		boolean changedState = setSkipUpdate(true);
		super.setViewSize(newSize);
		if (changedState) {
			setSkipUpdate(false);
		}
	}
}
