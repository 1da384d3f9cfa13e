/*
 * Edits a Double within a ConstraintNumberRange through a DisplayVsControlNumberField. Each value
 * is rounded to the range's precision by FixedFormat. The sync follows the string field: property
 * changes, Enter and focus loss commit, instant mode commits per key, and updateControls writes
 * back unless the user is typing. updateRangeData moves onto the event thread and rebuilds the
 * field and the rounding format inside an isUpdatingControls bracket.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.util.FixedFormat;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A text field entry for numbers within a ConstraintNumberRange.
 *
 */
public class EntryFieldTextNumber extends EntryField<Double> implements IUpdatableRangeUI {

	private DisplayVsControlNumberField text = null;
	/**
	 * Rebuilt whenever the range changes, so adjustValue always rounds to the current precision.
	 */
	private FixedFormat fixedFormat=null;
	
	/*!
	 * if set to true, then the text will update on
	 * the fly instead of depending on times like losing focus,
	 * enter, or delayed
	 */
	private boolean instantUpdate = false;
	/*!
	 * True if keys typed since last focus gain
	 */
	private boolean keysTyped = false;
	
	public EntryFieldTextNumber(ConstraintNumberRange constraint, double initialValue) {
		
		text = new DisplayVsControlNumberField(constraint.getRealPrecision(), constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(), initialValue, constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue());
		
		fixedFormat = new FixedFormat(constraint.getRealPrecision());
		
		// Estimates the digits to the left of the point from the larger rounded log10 of the
		// bounds, plus one. For min -10, max 1000 and precision 2 this gives max(3,1)+1 = 4, then
		// 6 with the precision.
		int numDecimals = Math.max(
				(int)Math.round(Math.log10(
						Math.abs(constraint.getMaxval().doubleValue()))),
				(int)Math.round(Math.log10(
								Math.abs(constraint.getMinval().doubleValue())))
					)+ 1; //add the expected leading zero
		
		// Small bounds can make the count negative: max 0.01 and min 0.001 give max(-2,-3)+1 = -1,
		// which is replaced by 2.
		if(numDecimals<0) numDecimals=2;
		numDecimals += constraint.getRealPrecision();
				
		StringBuffer buff = new StringBuffer();
		for(int i=0;i< numDecimals;i++)
		{
			buff.append("0");
		}
		// With a count of 6, the sample becomes "000000" followed by "0.", which is measured for
		// the width.
		buff.append("0."); //one for the .
		
		int wantedWidth = text.getFontMetrics(text.getFont())
		.stringWidth(buff.toString()) + text.getInsets().left
		+ text.getInsets().right;
		if(wantedWidth > EntryFieldString.MAX_PREFERRED_WIDTH) {
			wantedWidth = EntryFieldString.MAX_PREFERRED_WIDTH;
		}
		text.setPreferredSize(new Dimension(wantedWidth,
				(int)text.getPreferredSize().getHeight()));
		
		setEditable(true);
		setValue(initialValue);
		
		// The isUpdatingControls guard also covers the "value" events that text.init fires during
		// updateRangeData.
		text.addPropertyChangeListener("value",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if(!isUpdatingControls())
						{
							delaySetValue();
						}
					}
				});
		
		text.addKeyListener(new KeyAdapter() {
			@Override
                        public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				
				if(e.getKeyCode()==KeyEvent.VK_ENTER)
				{
					// The field parses its text; a parse failure is printed and the stored value
					// stays unchanged.
					commitEdit();
				}
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					// Clears keysTyped so that updateControls is not blocked, then restores the
					// stored number.
					keysTyped = false;
					updateControls();
				}
				else if (isInstantUpdate()) {
					if ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) || (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED)) {
						// deleting the last character does not commit
						if ((text.getText().length() <= 1) && ((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE))) {
						    return;
						}
						// keysTyped is set only after the length check, so a skipped delete does
						// not block later write-backs.
						keysTyped = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								commitEdit();
							}
						});
					}
				}
			}
			
		});

		text.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				keysTyped = false;
			}
			
			public void focusLost(FocusEvent e) {
				Number value = getValue();

				// A null stored value skips the check altogether.
				if(value!=null && !value.equals(text.getRealValue()))
				{
					if(!isInstantUpdate()) {
						delaySetValue();
					} else {
						updateControls();
					}
				}
			}
		});
	}

	public boolean isInstantUpdate() {
		return instantUpdate;
	}

	public void setInstantUpdate(boolean instantUpdate) {
		this.instantUpdate = instantUpdate;
	}

	protected Double adjustValue(Double newValue) {
		return fixedFormat.roundToPrecision(newValue);
	}
	
	private void delaySetValue()
	{
		/*
		 * The update runs on the event dispatch thread
		 */
		Runnable r = new Runnable(){
			// Sets the value only when the field's real value differs from the stored one. It runs
			// directly on the event thread and is queued from any other thread.
			public void run() {
				if( !getValue().equals(text.getRealValue()) )
				{
					setValue(text.getRealValue(), true);
				}
			}
		};
		
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(r);
		}
		else
		{
			r.run();
		}
	}

	public JComponent getControl() {
		return text;
	}
	
	public JComponent getEditingControl() {
		return text;
	}
	
	public String getSetting()
	{
		// Formats the stored value, not the live text.
		return text.getFormattedRealNumber(getValue().doubleValue());
	}
	
	public void updateControls() {
		// The same guard as in the string field: there is no write-back while instant-mode typing
		// is in progress.
		if (isInstantUpdate() && text.hasFocus() && keysTyped) return;
		
		if(!text.getRealValue().equals(getValue()))
        {
			text.setRealValue(getValue().doubleValue());
        }
	}

	public void setEditable(boolean editable)
	{
		super.setEditable(editable);
		// Reads isEditable after the base class has stored the flag, so the field mirrors that
		// stored state.
		text.setEditable(isEditable());
	}

	@Override
	public void commitEdit() {
		try {
			text.commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean updateRangeData(final ConstraintNumberRange constraint, 
								   final Number value, 
								   final String[] labelOverrides){
		
		if(!SwingUtilities.isEventDispatchThread())
		{
			// The queued call returns true without its result being checked.
			SwingUtilities.invokeLater(new Runnable(){public void run(){updateRangeData(constraint, value, labelOverrides);}});
			return true;
		} else {
			// The bracket makes the property listener ignore the events raised while the field is
			// rebuilt with the new range and value.
			setIsUpdatingControls(true);
			text.init(constraint.getRealPrecision(), constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(), 
					value.doubleValue(), 
					constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue());
			fixedFormat = new FixedFormat(constraint.getRealPrecision());
			setIsUpdatingControls(false);
		}
		
		return true;
	}
}
