package com.tallarix.gear.uitools;

import javax.swing.JPanel;

/**
 * An empty, non-opaque panel used to fill space in a layout without painting over its parent.
 */
public class TransparentPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	public TransparentPanel()
	{
		setOpaque(false);
	}
}
