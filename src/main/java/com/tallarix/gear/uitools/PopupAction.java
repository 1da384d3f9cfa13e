/*
 * Mouse listener base that calls popupAction when a press, release or click is the platform's
 * popup trigger, and ignores enter and exit. All three events are checked because which one
 * carries the trigger flag depends on the platform. The listener methods are final, so subclasses
 * supply only popupAction.
 */
package com.tallarix.gear.uitools;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class PopupAction implements MouseListener {
	
	protected abstract void popupAction(MouseEvent m);
	
	private void checkForPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
        	Component component = e.getComponent();
        	Rectangle bounds = component.getBounds();
        	Point p = e.getPoint();
        	// The event point is relative to the component, so it is shifted by the component's
        	// position to match the parent coordinates that bounds uses before the containment
        	// test.
        	p.translate(bounds.x,bounds.y);
            if (bounds.contains(p)) {
            	popupAction(e);
            }
        }
    }
	
	public final void mouseReleased(MouseEvent e) {
        checkForPopup(e);
    }
    public final void mousePressed(MouseEvent e) {
        checkForPopup(e);
    }
    
    public final void mouseClicked(MouseEvent e) {
        checkForPopup(e);

    }
    
    public final void mouseExited(MouseEvent e) {
    	// unused
    }
    
    public final void mouseEntered(MouseEvent e) {
    	// unused
    }
		

}
