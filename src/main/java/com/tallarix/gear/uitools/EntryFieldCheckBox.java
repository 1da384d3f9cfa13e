package com.tallarix.gear.uitools;

import com.tallarix.gear.util.NamedChoice;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An EntryField that presents a check box instead of a text field.  This entry field should only
 * be used by Integer parameters that have a choice list containing two items where
 * the first is considered the false value of the checkbox (the unchecked state) and the second
 * is considered the true value (the checked state).
**/

public class EntryFieldCheckBox extends EntryField<Integer> implements ICanUpdateChoices {
    private NamedChoice trueValue;
    private NamedChoice falseValue;
    private JCheckBox checkBox;
    
    public EntryFieldCheckBox(Integer theValue, NamedChoice trueVal, NamedChoice falseVal) {
        super();
        trueValue = trueVal;
        falseValue = falseVal;
        checkBox = new JCheckBox();
        // The height is fixed to the icon height when there is an icon, otherwise the preferred
        // height; all four size hints use it so layouts cannot stretch the box vertically.
        int iconHeight = (int)checkBox.getPreferredSize().getHeight();
        if(checkBox.getIcon() != null) {
            iconHeight = checkBox.getIcon().getIconHeight();
        }
        checkBox.setMinimumSize(new Dimension((int)checkBox.getMinimumSize().getWidth(), iconHeight));
        checkBox.setMaximumSize(new Dimension((int)checkBox.getMaximumSize().getWidth(), iconHeight));
        checkBox.setPreferredSize(new Dimension((int)checkBox.getPreferredSize().getWidth(), iconHeight));
        checkBox.setSize(new Dimension((int)checkBox.getSize().getWidth(), iconHeight));
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        // Any value other than the true value shows as unchecked, including values that match
        // neither choice; theValue must not be null.
        checkBox.setSelected(theValue.intValue() == trueValue.getValue());
        
        // setEditable is overridden here, so this also enables the check box.
        setEditable(true);
        setValue(theValue);
        
        checkBox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int currentValue = getValue().intValue();
                int newValue = falseValue.getValue();
                if(checkBox.isSelected()) {
                    newValue = trueValue.getValue();
                }
                // Only real changes are pushed, so updateControls resyncing the box does not
                // report the value again.
                if(newValue != currentValue) {
                    setValue(Integer.valueOf(newValue), true);    
                }
            }
        });
    }
    
    /**
    * Sets the field's editable state and enables or disables the check box to match.
    **/
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        checkBox.setEnabled(editable);
    }

    protected void setAppropriateBorder() {
        //Do nothing, check boxes keep their own border
    }
    
    public int getTrueValue() {
        return trueValue.getValue();
    }
    
    public int getFalseValue() {
        return falseValue.getValue();
    }
    
    public JComponent getControl() {
        return checkBox;
    }
    
    public JComponent getEditingControl() {
        return null;
    }
    
    /**
     * Reads the box state, not the stored value, so it matches what is shown.
     */
    public String getSetting() {
        if(checkBox.isSelected()) {
            return String.valueOf(trueValue.getValue());
        } else {
            return String.valueOf(falseValue.getValue());
        }
    }
    
    public void updateControls() {
	    checkBox.setSelected(getValue().intValue() == trueValue.getValue());
	}
	
	/**
     * Updates the choices allowed for an edit field and always returns true. This
     * does nothing if newChoices does not have at least two items.
    **/
    public boolean updateChoices(NamedChoice[] newChoices) {
        // With fewer than two choices the current pair is kept; choices beyond the second are
        // ignored.
        if(newChoices.length >= 2) {
            falseValue = newChoices[0];
            trueValue = newChoices[1];
            
            //Re-draw the control from its new state
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateControls();
                }
            });
        }
        return true;
    }
}
