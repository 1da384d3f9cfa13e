/*
 * Shows a numeric value as a non-editable progress bar, with drawing and range handling left to
 * DisplayVsControlProgressBar. One constructor builds the bar from a number-range constraint's
 * precision, value limits and display limits; the other uses a bare value. Both store the value
 * and then leave the field non-editable. updateRangeData later rebuilds the bar's range on the
 * event thread.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EntryFieldProgressBar extends EntryField<Number> implements
		IUpdatableRangeUI {
	
	/**
	 * Arguments are passed in max, min order; callers can use this to check a range before
	 * building the field.
	 */
	public static boolean canDisplayProgressBar (double max, double min, int decimalPlaces) {
		return DisplayVsControlProgressBar.canCreateProgressBar(max, min, decimalPlaces);
	}
	
	private DisplayVsControlProgressBar control;
	
	public EntryFieldProgressBar (ConstraintNumberRange constraint, double value) {
		super();
		control = new DisplayVsControlProgressBar (constraint.getRealPrecision(),
				constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(),
				constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(),
				value);
		this.setEditable(true);
		// The value is stored while the field is editable, and the field is then switched to
		// non-editable for display only.
		this.setValue(value);
		this.setEditable(false);
	}
	
	public EntryFieldProgressBar (double value) {
		control = new DisplayVsControlProgressBar (value);
		this.setEditable(true);
		this.setValue(value);
		this.setEditable(false);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#getControl()
	 */
	@Override
	public JComponent getControl() {
		return control;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#getEditingControl()
	 */
	@Override
	public JComponent getEditingControl() {
		return control;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#getSetting()
	 */
	@Override
	public String getSetting() {
		// The setting is the bar's own string form rather than the stored Number.
		return control.getString();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#setAppropriateBorder()
	 */
	@Override
	protected void setAppropriateBorder() {
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.EntryField#updateControls()
	 */
	@Override
	public void updateControls() {
		// getValue must be non-null here; its double value is pushed to the bar.
		control.setRealValue(getValue().doubleValue());

	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.uitools.IUpdatableRangeUI#updateRangeData(com.tallarix.gear.param.ConstraintNumberRange, java.lang.Number, java.lang.String[])
	 */
	@Override
	public boolean updateRangeData(final ConstraintNumberRange constraint, final Number value, String[] labelOverrides) {
		// Off the event thread this re-posts itself and returns true at once, before the bar has
		// changed.
		if (! SwingUtilities.isEventDispatchThread() ) {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				updateRangeData(constraint, value, labelOverrides);
			} });
			return true;
		}
		// Reinitialises the bar with the new precision, limits and value; both paths return true.
		control.init (constraint.getRealPrecision(),
				constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(),
				constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(),
				value.doubleValue());
		return true;
	}

}
