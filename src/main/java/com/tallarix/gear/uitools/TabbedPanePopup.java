/*
 * Shows a popup menu when the popup trigger falls on the tab strip of a tabbed pane. When asked
 * to, it also shows the menu on a pane that has no tabs.
 */
package com.tallarix.gear.uitools;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public class TabbedPanePopup extends PopupAction {

	private JTabbedPane jtp;
	private JPopupMenu popup;
	private boolean onEmpty = false;

	public TabbedPanePopup(JTabbedPane pane, JPopupMenu menu, boolean showEmpty) {
		jtp = pane;
		popup = menu;
		onEmpty = showEmpty;
	}

	public TabbedPanePopup(JTabbedPane pane, JPopupMenu menu) {
		this(pane, menu, false);
	}
	
	public void popupAction(MouseEvent me) {
		int tab = 0;

		int tabloc = jtp.getTabPlacement();
		// The hit test fixes the coordinate along the strip at 4 and uses the mouse position
		// across it. For top tabs, a click at (300, 10) past the last tab is tested at (4, 10),
		// hits the first tab, and still opens the menu.
		if (tabloc==JTabbedPane.TOP || tabloc==JTabbedPane.BOTTOM) {
			tab = jtp.indexAtLocation(4, me.getY());
		} else {
			tab = jtp.indexAtLocation(me.getX(), 4);
		}

		// A found tab opens the menu; with no tab found, it opens only when showEmpty was set and
		// the pane has no tabs.
		if (tab >= 0 || (onEmpty && jtp.getTabCount() == 0))
			popup.show(me.getComponent(), me.getX(), me.getY());
	}

}
