/*
 * Numeric entry backed by an AcceleratingNumberSpinner, with values rounded to a fixed number of
 * digits. Changes flow both ways: the spinner's realValue property feeds setValue, and
 * updateControls pushes the stored value back into the spinner. getSetting formats with the same
 * precision.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.util.FixedFormat;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.text.NumberFormatter;

public class EntryFieldDouble extends EntryField<Double>
{
    private FixedFormat fixedFormat;
    private int numDigits;
    private AcceleratingNumberSpinner spinner;

    public EntryFieldDouble(double minval, double maxval, int precision, double fval, boolean hex)
    {

        super();
        numDigits = precision;
        // The spinner holds the bounds, precision and hex flag, and serves as both the display and
        // the editing control.
        spinner = new AcceleratingNumberSpinner(minval, maxval, fval, numDigits, hex);
        fixedFormat = new FixedFormat(numDigits);

        NumberFormatter formatter = new NumberFormatter(fixedFormat.getNumberFormat());
        formatter.setMinimum(new Double(minval));
        formatter.setMaximum(new Double(maxval));

        doGridBagLayout();

        // The spinner must already exist here, because the setEditable override calls it.
        setEditable(true);
        setValue(Double.valueOf(fval));
        // Each spinner change is rounded by adjustValue and stored through setValue.
        spinner.addPropertyChangeListener("realValue", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                setValue(Double.valueOf(((Double)evt.getNewValue()).doubleValue()), true);
            }
        });
    }

    @Override
    protected void setAppropriateBorder()
    {
        // spinner is null until the constructor assigns it, so any earlier call falls back to the
        // base border.
        if (spinner != null)
            setAppropriateBorder(spinner.getEditor());
        else
            super.setAppropriateBorder();
    }

    @Override
    public void setEditable(boolean editable)
    {
        super.setEditable(editable);
        spinner.setEditable(editable);
    }

    private void doGridBagLayout()
    {
        // nothing to lay out; the spinner is the whole control
    }

    @Override
    protected Double adjustValue(Double newValue)
    {
        // Rounds to numDigits through FixedFormat, so the stored value matches what getSetting
        // prints.
        return fixedFormat.roundToPrecision(newValue);
    }

    public void updateControls()
    {
        spinner.setRealValue(getValue().doubleValue());
    }

    @Override
    public String getSetting()
    {
        return fixedFormat.format(getValue().doubleValue());
    }

    public JComponent getControl()
    {
        return spinner;
    }

    @Override
    public JComponent getEditingControl()
    {
        return spinner;
    }

    /**
     * Text that does not parse leaves both the spinner and the stored value unchanged.
     */
    public void commitEdit()
    {
        try
        {
            spinner.commitEdit();
        }
        catch (ParseException t)
        {
            // not valid. No change.
        }
    }
}
