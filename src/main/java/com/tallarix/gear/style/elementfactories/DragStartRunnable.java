/*
 * First stage of a script-driven drag, queued from ScriptMouseAdapter.mouseDragged: it ends the
 * ongoing press on the component, then schedules DragExportRunnable to start the export.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.gear.style.elementfactories.OGScriptElementFactory.ScriptRunnable;

import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class DragStartRunnable implements Runnable {
	final ScriptMouseAdapter adapter;
	private final JComponent jComp;
	private final MouseEvent e;
	private final ScriptRunnable dragValueRunnable;
	DragStartRunnable(ScriptMouseAdapter adapter, JComponent component, MouseEvent event,
			ScriptRunnable runnable) {
		this.adapter = adapter;
		this.jComp = component;
		this.e = event;
		this.dragValueRunnable = runnable;
	}
	public void run() {
		// Posts a synthetic release built from the drag event's position, modifiers and button, so
		// the component's mouse listeners, including any onmouseup script, see the press end.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(
				this.jComp, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(),
				this.e.getModifiers(), 
				this.e.getX(), this.e.getY(), this.e.getXOnScreen(), this.e.getYOnScreen(),
				this.e.getClickCount(), 
				this.e.isPopupTrigger(),
				this.e.getButton()));
		// Queued after the release was posted to the same event queue, so the release is
		// dispatched before the export starts.
		SwingUtilities.invokeLater(new DragExportRunnable(this, this.dragValueRunnable, this.e, this.jComp));
	}
}
