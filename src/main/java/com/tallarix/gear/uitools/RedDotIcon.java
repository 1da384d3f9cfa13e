/*
 * DotIcon preset that passes red and black as its two colors, with a width of 14 when none is
 * given.
 */
package com.tallarix.gear.uitools;

import java.awt.Color;

public class RedDotIcon extends DotIcon {

	public RedDotIcon(int width) {
		super(width, Color.RED, Color.BLACK);
	}

	public RedDotIcon() {
		this(14);
	}
	
}
