/*
 * Provides a non-opaque panel with a GridBagLayout that forwards border, foreground, background
 * and opacity setters to a chosen inner component instead of applying them to itself. Until that
 * component is set, those setters do nothing; isOpaque always reports false, and close does
 * nothing.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class PassThroughPanel extends JPanel implements IMustBeClosed {
	
	private static final long serialVersionUID = 1754255127562715500L;
	private JComponent passThrough = null;
	
	public PassThroughPanel() {
		// super.setOpaque is called directly because the overridden setOpaque forwards to the
		// pass-through component, which is still null here.
		super.setOpaque(false);
		setLayout(new GridBagLayout());
	}
	
	public PassThroughPanel(JComponent passThrough) {
		this();
		setPassThrough(passThrough);
	}
	
	public JComponent getPassThrough() {
		return passThrough;
	}

	public void setPassThrough(JComponent passThrough) {
		// Null is ignored, so once a component is set it can be replaced but not cleared.
		if (passThrough!=null) this.passThrough = passThrough;
	}

	@Override
	public void setBorder(Border border) {
		if (passThrough!=null) passThrough.setBorder(border);
	}

	@Override
	public Border getBorder() {
		return super.getBorder();
	}
	
	@Override
	public void setForeground(Color bg) {
		if (passThrough!=null) passThrough.setForeground(bg);
	}

	@Override
	public void setBackground(Color bg) {
		if (passThrough!=null) passThrough.setBackground(bg);
	}
	
	@Override
	public boolean isOpaque() {
		return false;
	}

	@Override
	public void setOpaque(boolean isOpaque) {
		if (passThrough!=null) passThrough.setOpaque(isOpaque);
	}
	
	@Override
	public void close() {}
	
}
