package com.tallarix.gear.uitools;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * PopupAction that displays a single JPopupMenu.
 */
public class MenuPopupAction extends PopupAction {
    /**
     * The single menu to display.
     */
    private JPopupMenu menu;

    /**
     * Constructor.
     *
     * @param popMenu a single JPopupMenu to be shown
     */
    public MenuPopupAction(JPopupMenu popMenu) {
        menu = popMenu;
    }

    /**
     * Show our one and only JPopupMenu.
     *
     * @param e the initiating MousEvent
     */
    public void popupAction(MouseEvent e) {
        // Shows the menu at the mouse position, relative to the component that received the event.
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
}
