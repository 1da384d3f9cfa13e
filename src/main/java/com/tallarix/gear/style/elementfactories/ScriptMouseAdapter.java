/*
 * Mouse listener that forwards clicks, presses, releases, moves and drags to the matching optional
 * scripts. When a dragvalue script exists, a drag also starts the two-stage export through
 * DragStartRunnable and DragExportRunnable.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.gear.style.elementfactories.OGScriptElementFactory.ScriptRunnable;

import java.awt.AWTEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class ScriptMouseAdapter extends MouseAdapter {
	private final ScriptRunnable mouseClickRunnable;
	private final ScriptRunnable mouseDownRunnable;
	private final ScriptRunnable mouseUpRunnable;
	private final ScriptRunnable mouseDragRunnable;
	private final ScriptRunnable dragValueRunnable;
	private final JComponent jComp;
	private final ScriptRunnable mouseMoveRunnable;
	
	/**
	 * Set when a drag start is scheduled and cleared by DragExportRunnable, so the many drag
	 * events of one gesture start at most one export.
	 */
	boolean dragStarted = false;
	
	/**
	 * Parameter order is click, press, release, drag, dragvalue, component, move; the numbered
	 * names do not follow that order.
	 */
	ScriptMouseAdapter(ScriptRunnable runnable, ScriptRunnable runnable1,
			ScriptRunnable runnable2, ScriptRunnable runnable3,
			ScriptRunnable runnable4, JComponent component,
			ScriptRunnable runnable5) {
		this.mouseClickRunnable = runnable;
		this.mouseDownRunnable = runnable1;
		this.mouseUpRunnable = runnable2;
		this.mouseDragRunnable = runnable3;
		this.dragValueRunnable = runnable4;
		this.jComp = component;
		this.mouseMoveRunnable = runnable5;
	}
	
	/**
	 * Sets the event on the runnable and returns its script result; a null runnable returns null.
	 */
	protected Object runEvent(ScriptRunnable runnable, AWTEvent e) {
		if (runnable != null) {
			runnable.event = e;
			return runnable.run();
		}
		return null;
		
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		runEvent(this.mouseClickRunnable, e);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		runEvent(this.mouseDownRunnable, e);
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		runEvent(this.mouseUpRunnable, e);
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		// The ondrag script runs on every drag event, before any drag start is scheduled.
		runEvent(this.mouseDragRunnable, e);
		if (!this.dragStarted && this.dragValueRunnable != null) {
			this.dragStarted = true;
			this.jComp.putClientProperty("dragStart", true);
			SwingUtilities.invokeLater(new DragStartRunnable(this, this.jComp, e, this.dragValueRunnable));
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		runEvent(this.mouseMoveRunnable, e);
	}
}
