/*
 * Lets an Integer value be edited through a wrapped NamedChoice entry field, matching the two by
 * the choice's int value. Changes in the wrapped field are copied in as Integers, and
 * updateControls pushes the Integer back as a choice when the two differ. Control lists and choice
 * updates are passed through to the wrapped field when it supports them.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.utils.NamedChoice;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldIntToNamedChoice extends EntryField<Integer> implements ICanUpdateChoices, IControlArrayEntryField {

    private EntryField<NamedChoice> internal = null;

    public EntryFieldIntToNamedChoice(final Integer theValue, final EntryField<NamedChoice> entryField) {
        super();

        internal = entryField;

        setEditable(true);
        setValue(theValue, false);
        internal.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                // A null choice is ignored, and the value is only set when the choice's int
                // differs from the current one.
                final NamedChoice nc = internal.getValue();
                if (nc != null) {
                    final Integer value = getValue();
                    if (nc.getValue() != value.intValue()) {
                        setValue(Integer.valueOf(nc.getValue()), true);
                    }
                }
            }

        });
    }

    @Override
    public void setEditable(final boolean editable) {
        super.setEditable(editable);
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
        final NamedChoice nc = internal.getValue();
        // The wrapped field is replaced only when it has no choice or its int no longer matches.
        // The new choice is named with the decimal text of the value, so 7 becomes a choice of 7
        // named "7".
        if ( (nc == null) || (nc.getValue() != getValue().intValue())) {
            internal.setValue(new NamedChoice(getValue().intValue(), getValue().toString()));
        }
    }

    @Override
    public String getSetting() {
        return internal.getSetting();
    }

    @Override
    public JComponent[] getControls() {
        // A wrapped field that is not an array field yields a single-element array holding its one
        // control.
        if (internal instanceof IControlArrayEntryField) {
            return ( (IControlArrayEntryField) internal).getControls();
        }
        else {
            return new JComponent[] { internal.getControl() };
        }
    }

    @Override
    public boolean updateChoices(final NamedChoice newChoices[], final int indexHint) {
        // Returns false when the wrapped field cannot take new choices.
        if (internal instanceof ICanUpdateChoices) {
            return ( (ICanUpdateChoices) internal).updateChoices(newChoices, indexHint);
        }
        else {
            return false;
        }
    }
}
