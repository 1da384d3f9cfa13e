/*
 * Holds the property keys for slider options, each a string with a "w." prefix. It also gathers
 * them in one array and names the slider widget styles in an enum.
 */
package com.tallarix.gear.uitools;

public class SliderConfiguration {
	
	public static final String PROP_LOOP_WHEEL = "w.loop";
	public static final String PROP_NUM_LOOPS = "w.numloops";
	public static final String PROP_ZERO_POINT = "w.zero";
	public static final String PROP_THUMB_COLOR = "w.thumbcolor";
	public static final String PROP_LABELS = "w.labels";
	public static final String PROP_NO_SPINNER = "w.nospinner";
	public static final String PROP_NO_TICKS = "w.noticks";
	public static final String PROP_JUMP_TO_CLICK = "w.jumptoclick";
	public static final String PROP_FILL_COLOR = "w.fillcolor";
	public static final String PROP_FILL_ANCHOR = "w.fillanchor";

	/**
	 * Lists all ten keys above; a key added as a constant is absent from this array unless it is
	 * also added here.
	 */
	public static final String[] SLIDER_PROPS = new String[] {
		PROP_LOOP_WHEEL, PROP_NUM_LOOPS, PROP_ZERO_POINT, PROP_THUMB_COLOR, PROP_LABELS, PROP_NO_SPINNER, PROP_NO_TICKS, PROP_JUMP_TO_CLICK, PROP_FILL_COLOR, PROP_FILL_ANCHOR
	};

	/**
	 * Styles include a spinner, horizontal and vertical sliders with and without a label, a fader
	 * bar and a touch wheel.
	 */
	public static enum SliderType { Spinner, HorizontalSlider, HorizontalSliderNoLabel, VerticalSlider, VerticalSliderNoLabel, FaderBar, TouchWheel }

}
