/*
 * Shows a Double as a read-only LevelMeter bar. The constructor applies optional display
 * properties, then builds a DisplayVsControlUtils that maps the constraint's min..max onto
 * 0..total LEDs, reading the LED total only after the property counts are applied. updateControls
 * converts the stored value through that mapping into a meter level, and getSetting converts the
 * level back. updateRangeData replaces the mapping on the event dispatch thread and repaints; with
 * no editing control, the field only displays.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.util.DisplayVsControlUtils;
import com.tallarix.swingbean.meter.LevelMeter;

import java.awt.Dimension;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EntryFieldAudioMeter extends EntryField<Double> implements IUpdatableRangeUI  {

	public static final String PROP_RED_COUNT = "w.redcount";
	public static final String PROP_YELLOW_COUNT = "w.yellowcount";
	public static final String PROP_GREEN_COUNT = "w.greencount";
	public static final String PROP_RED_COLOR = "w.redcolor";
	public static final String PROP_YELLOW_COLOR = "w.yellowcolor";
	public static final String PROP_GREEN_COLOR = "w.greencolor";
	public static final String PROP_ORIENTATION = "w.orientation";
	public static final String PROP_REVERSE = "w.reverse";
	
	public static final String [] PROPS = new String[] {
		PROP_RED_COUNT,
		PROP_YELLOW_COUNT,
		PROP_GREEN_COUNT,
		PROP_RED_COLOR,
		PROP_YELLOW_COLOR,
		PROP_GREEN_COLOR,
		PROP_ORIENTATION,
		PROP_REVERSE
	};
	
	private LevelMeter control;
	private DisplayVsControlUtils dvcUtil = null;

	
	
	
	public EntryFieldAudioMeter(ConstraintNumberRange constraint, double value, Map<String, String> properties, ControlFormatter format) {
		control = new LevelMeter();
		
		if (properties!=null) {
			/*
			w.redcount="12"
			w.yellowcount="3" 
			w.greencount="5"
			w.redcolor=-32768
			w.yellowcolor=762 
			w.greencolor=250 
			w.orientation="vertical" 
			w.reverse="true"
			*/

			String propVal = properties.get(PROP_RED_COUNT);
			// Keys that are absent leave the meter's own defaults in place.
			if (propVal!=null) 
				control.setRedLEDCount(StringParseUtils.parseInt(propVal));
			
			propVal = properties.get(PROP_GREEN_COUNT);
			if (propVal!=null)
				control.setGreenLEDCount(StringParseUtils.parseInt(propVal));
			
			propVal = properties.get(PROP_YELLOW_COUNT);
			if (propVal!=null)
				control.setYellowLEDCount(StringParseUtils.parseInt(propVal));
			
			propVal = properties.get(PROP_RED_COLOR);
			if (propVal!=null)
				control.setRedLevelColor(format.parseColor(propVal));
			
			propVal = properties.get(PROP_GREEN_COLOR);
			if (propVal!=null)
				control.setGreenLevelColor(format.parseColor(propVal));
			
			propVal = properties.get(PROP_YELLOW_COLOR);
			if (propVal!=null)
				control.setYellowLevelColor(format.parseColor(propVal));
			
			propVal = properties.get(PROP_ORIENTATION);
			// Any value other than "horizontal" makes the meter vertical.
			if (propVal!=null)
				control.setHorizontal("horizontal".equals(propVal));
			
			propVal = properties.get(PROP_REVERSE);
			if (propVal!=null)
				control.setReverse("true".equals(propVal));
		} 
		
		//division will always be calculated as 0.0 to cntLEDs
		dvcUtil = new DisplayVsControlUtils(
				constraint.getMinval().doubleValue(), 
				constraint.getMaxval().doubleValue(), 
				0.0, 
				control.getTotalLEDs(), 
				constraint.getRealPrecision());
		control.setOpaque(false);
		// Setting the system property efficient to "true" makes the meter opaque; otherwise it
		// stays transparent so its parent shows through.
		if ("true".equals(System.getProperty("efficient"))) {
			control.setOpaque(true);
		}
		control.setMinimumSize(new Dimension(10, 75));
		// Keeps the meter's own maximum width but lets it stretch to any height.
		control.setMaximumSize(new Dimension((int) control.getMaximumSize().getWidth(), Integer.MAX_VALUE));
		control.setPreferredSize(new Dimension(15, 100));
		// setValue(E) forces the update, so the value is stored and painted through
		// callUpdateControls, and the field is then left non-editable.
		setEditable(true);
		setValue(value);
		setEditable(false);
	}

	@Override
	public JComponent getControl() {
		return control;
	}

	@Override
	public JComponent getEditingControl() {
		return null;
	}

	@Override
	public String getSetting() {
		// Converts the meter's integer level back, so the setting follows the whole level shown
		// rather than the exact stored Double.
		return String.valueOf(dvcUtil.displayToRealValue(control.getLevel()));
	}

	@Override
	protected void setAppropriateBorder() {
		//no border for this control
	}

	
	@Override
	public void updateControls() {
		// The cast truncates toward zero, so a display value of 7.9 lights level 7.
		control.setLevel( (int) dvcUtil.realValueToDisplay(getValue()));
	}

	@Override
	public boolean updateRangeData(final ConstraintNumberRange constraint,
			final Number value, final String[] labelOverrides) {

		// Off the event dispatch thread the call reposts itself and returns true before the update
		// has run.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateRangeData(constraint, value, labelOverrides);
				}
				
			});
		} else {
			// The mapping is replaced before setValue so that the repaint it triggers uses the new
			// range.
			dvcUtil = new DisplayVsControlUtils(constraint.getMinval().doubleValue(), 
					constraint.getMaxval().doubleValue(),
					0.0, 
					control.getTotalLEDs(), 
					constraint.getRealPrecision());
			setEditable(true);
			setValue(value.doubleValue());
			setEditable(false);
			// setValue repaints only when the value changes, so this explicit call redraws with
			// the new range even when the value is the same.
			updateControls();
		}
		return true;
	}

	/**
	 * Nothing to commit, since the meter takes no user input.
	 */
	@Override
	public void commitEdit() {
	}


	
}
