// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.ui;

import com.tallarix.common.lnf.zaplax.ZaplaxThumbSliderUI;

import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;

/** Creates the slider looks the entry fields use. */
public class SliderUIFactory
{
	/** A round-thumb slider; the result is a ZaplaxThumbSliderUI (callers cast it to set fill colour and anchor). */
	public static SliderUI createThumbSliderUI(JSlider slider)
	{
		return new ZaplaxThumbSliderUI(slider);
	}

	/** The round-thumb slider for sliders that show their ticks and number labels. */
	public static SliderUI createThumbNumberSliderUI(JSlider slider)
	{
		return new ZaplaxThumbSliderUI(slider);
	}

	/**
	 * A rotary wheel.
	 *
	 * @param unitsPerTurn slider units per full turn
	 * @param zeroPoint angle in radians, clockwise from 12 o'clock, at which the minimum sits
	 * @param rollover true to wrap from the maximum to the minimum and back
	 */
	public static CircleSliderUI createCircleSliderUI(JSlider slider, int unitsPerTurn, double zeroPoint, boolean rollover)
	{
		return new CircleSliderUI(slider, unitsPerTurn, zeroPoint, rollover);
	}

	private SliderUIFactory()
	{
	}
}
