/*
 * Lets an Integer value be edited through a wrapped Date entry field and hands out that field's
 * controls as its own. The wrapped field's changes are converted to an int and stored, and
 * updateControls converts the int back to a Date for the wrapped field.
 */
package com.tallarix.gear.uitools;

import java.util.Date;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldIntToDate extends EntryField<Integer> {

    private EntryField<Date> internal = null;

    public EntryFieldIntToDate(final Integer theValue, final EntryField<Date> entryField) {
        super();

        internal = entryField;

        setEditable(true);
        setValue(theValue, false);
        internal.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // A Date that converts to null is ignored. Otherwise, the value is set only if it
                // differs from the current one.
                final Integer date = EntryFieldOtherDatePicker.dateToInt( internal.getValue());

                if (date != null) {
                    final Integer value = getValue();
                    if (!date.equals(value)) {
                        setValue(date, true);
                    }
                }
            }

        });
    }

    @Override
    public void setEditable(final boolean editable) {
        super.setEditable(editable);
        // The null check covers any call made before internal is assigned in the constructor.
        if (internal != null) {
            internal.setEditable(editable);
        }
    }

    @Override
    public JComponent getEditingControl() {
        return internal.getEditingControl();
    }

    @Override
    public JComponent getControl() {
        return internal.getControl();
    }

    @Override
    public void updateControls() {
        internal.setValue(EntryFieldOtherDatePicker.intToDate(getValue()), false);
    }

    @Override
    public String getSetting() {
        // This wrapper always returns null here and does not delegate to the date field.
        return null;
    }
}
