/*
 * Binds a Number to a horizontal or vertical JScrollBar whose range comes from a
 * ConstraintNumberRange. updateRangeData builds a model from the constraint, clamps the value into
 * range and reapplies the stored increments. The adjustment listener copies each scroll bar change
 * back through setValue(value, true). The increment setters and range updates run on the event
 * dispatch thread, queueing themselves when called from elsewhere.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * EntryField implementation for a scrollbar.
 */
public class EntryFieldScrollBar extends EntryField<Number> implements IUpdatableRangeUI
{
	private JScrollBar control;
	/**
	 * Increments are kept here so they can be reapplied after the model is replaced or the UI
	 * refreshed.
	 */
	private int unitIncrement = 1;
	private int blockIncrement = 10;
	
	public EntryFieldScrollBar(ConstraintNumberRange constraint, int value, Integer increment, Integer blockIncrement, boolean horizontal)
	{
		control = new JScrollBar(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL);
		setEditable(true);
		
		// A null or non-positive argument keeps the default.
		if(increment != null && increment > 0)
			this.unitIncrement = increment;
		if(blockIncrement != null && blockIncrement > 0)
			this.blockIncrement = blockIncrement;
		// Off the event dispatch thread this only queues the update, so the model may be set after
		// the constructor returns.
		updateRangeData(constraint, value, null);
		
		setEditable(false);
		
		// Added after the initial range is set, so building the model does not feed a value back.
		control.addAdjustmentListener(new AdjustmentListener() 
		{
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				setValue(control.getValue(), true);
			}
		});
	}
	
	///////////////////////////////
	////////////// Gets ///////////
	///////////////////////////////
	
	@Override
	public JComponent getControl() { return control; }
	
	@Override
	public JComponent getEditingControl() { return control; }
	
	@Override
	public String getSetting() { return String.valueOf(control.getValue()); }
	
	@Override
	protected void setAppropriateBorder()
	{
		// Do nothing
	}
	
	public void setUnitIncrement(int increment)
	{
		if(increment != unitIncrement)
		{
			unitIncrement = increment;
			Runnable r = new Runnable() 
			{
				public void run()
				{
					if(control != null)
						control.setUnitIncrement(unitIncrement);
				}
			};
			// Runs at once on the event dispatch thread, otherwise queues the change.
			if(!SwingUtilities.isEventDispatchThread())
				SwingUtilities.invokeLater(r);
			else
				r.run();
		}
	}

	public void setBlockIncrement(int increment)
	{
		if(increment != blockIncrement)
		{
			blockIncrement = increment;
			Runnable r = new Runnable() 
			{
				public void run()
				{
					if(control != null)
						control.setBlockIncrement(blockIncrement);
				}
			};
			if(!SwingUtilities.isEventDispatchThread())
				SwingUtilities.invokeLater(r);
			else
				r.run();
		}
	}
	
	///////////////////////////////
	////////////// Sets ///////////
	///////////////////////////////
	
	@Override
	public void updateControls()
	{
		// The listener echoes each bar move into setValue, which leaves the values equal here, so
		// the equality check stops the loop.
		if(getValue().intValue() != control.getValue())
		{
			control.setValue(getValue().intValue());
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					control.updateUI();
					control.setUnitIncrement(unitIncrement);
					control.setBlockIncrement(blockIncrement);
				}
			});
		}
	}
	
	@Override
	public boolean updateRangeData(final ConstraintNumberRange constraint, final Number value, final String[] labelOverrides)
	{
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					updateRangeData(constraint, value, labelOverrides);
				}
			});
			// Returns true before the queued update has run.
			return true;
		}
		// The step becomes the thumb extent and the maximum is raised by it, so the highest
		// reachable value is max. Example: min 0, max 100, step 5, value 120 clamps to 100; the
		// model spans 0..105 with the thumb covering 100..105.
		int extent = constraint.getStepSize().intValue();
		int min = constraint.getMinval().intValue();
		int max = constraint.getMaxval().intValue();
		int curValue = value.intValue();
		if(curValue < min)
			curValue = min;
		else if(curValue > max)
			curValue = max;
		control.setModel(new DefaultBoundedRangeModel(curValue, extent, min, max + extent));
		control.setUnitIncrement(unitIncrement);
		control.setBlockIncrement(blockIncrement);
		Number n = getValue();
		// getValue is null on the first call from the constructor.
		if(n == null || n.intValue() != curValue)
			setValue(curValue, false);
		return true;
	}
}
