/*
 * Second stage of a script-driven drag, queued by DragStartRunnable. It runs the dragvalue script
 * with the original drag event and publishes the result as the component's "dragObject" client
 * property. It then clears the drag-in-progress flags and starts a COPY export through the
 * component's transfer handler, installing custom drag cursors when an image can be built.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.gear.style.elementfactories.OGScriptElementFactory.ScriptRunnable;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DragSource;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class DragExportRunnable implements Runnable {
	final DragStartRunnable starter;
	private final ScriptRunnable dragValueRunnable;
	private final MouseEvent e;
	private final JComponent jComp;
	DragExportRunnable(DragStartRunnable starter, ScriptRunnable runnable, MouseEvent event, JComponent component) {
		this.starter = starter;
		this.dragValueRunnable = runnable;
		this.e = event;
		this.jComp = component;
	}
	public void run() {
		// Goes through the adapter, so a null runnable yields null; the result becomes the object
		// the drag carries.
		final Object dragValue = starter.adapter.runEvent(dragValueRunnable, this.e);
		if (dragValue != null) {
			jComp.putClientProperty("dragObject", dragValue);
		} else {
			jComp.putClientProperty("dragObject", null);
		}
		TransferHandler handle = jComp.getTransferHandler();
		// Reset before exporting so that a later mouse drag on the component can begin a new drag.
		starter.adapter.dragStarted = false;
		jComp.putClientProperty("dragStart", false);
		if (handle != null && dragValueRunnable != null) {
			Image[] images = OGScriptElementFactory.getDragImages(jComp);
			// Images is null when the component has zero size and no dragIcon; the export still
			// proceeds, just without the custom cursors or motion listener.
			if (images != null) {
				OGScriptElementFactory.dragOverCursor = Toolkit.getDefaultToolkit().
						createCustomCursor(images[0], new Point(0, 0), "Drag Cursor Okay");
				OGScriptElementFactory.dragOverCursorNoAction = Toolkit.getDefaultToolkit().
						createCustomCursor(images[1], new Point(0, 0), "Drag Cursor No");				
				DragSource.getDefaultDragSource().addDragSourceMotionListener(OGScriptElementFactory.dragSourceListener);
			}
			handle.exportAsDrag(jComp, this.e, TransferHandler.COPY);				
			// Stored for the transfer handler's exportDone, which reads it to post a closing
			// release at the pointer position.
			jComp.putClientProperty("sourceEvent", this.e);
		}
	}
}
