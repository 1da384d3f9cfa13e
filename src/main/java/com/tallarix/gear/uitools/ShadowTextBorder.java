/*
 * Builds a border from four nested matte borders. From the outside in, the top and left edges get
 * dark gray (2 px), gray (1 px) and light gray (1 px) bands. The innermost white band is 2 px on
 * the left and 1 px on the bottom and right.
 */
package com.tallarix.gear.uitools;

import java.awt.Color;

import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class ShadowTextBorder extends CompoundBorder {
	
	private static final long serialVersionUID = 1L;

	public ShadowTextBorder() {

		super(
   			new CompoundBorder(
   					new MatteBorder(2, 2, 0, 0, Color.DARK_GRAY),
       				new MatteBorder(1, 1, 0, 0, Color.GRAY)
       		), 
       		new CompoundBorder(
       				new MatteBorder(1, 1, 0, 0, Color.LIGHT_GRAY),
       				new MatteBorder(0, 2, 1, 1, Color.WHITE)
			)
		);

	}

}
