/*
 * Wraps a circular slider as an entry field for a double value limited by a numeric range
 * constraint. Changes to the slider's "realValue" property are passed to setValue, and
 * updateControls pushes the stored value back into the slider unless a drag is in progress.
 * updateRangeData rebuilds the slider range and its circular UI when the constraint changes,
 * always running on the event thread. It keeps any thumb color set earlier through setThumbColor.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.util.FixedFormat;
import com.tallarix.swingbean.ui.CircleSliderUI;
import com.tallarix.swingbean.ui.SliderUIFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class EntryFieldTouchWheel extends EntryField<Double> implements IUpdatableRangeUI {

    private DisplayVsControlSlider slider = null;
    private FixedFormat fixedFormat;
    private int numDigits;
    private CircleSliderUI ui = null;
    private Color focusColor = null;
    private double zeroPoint;
    private boolean rollover;

    public EntryFieldTouchWheel(ConstraintNumberRange constraint, double value, double numLoops, double zeroPoint, boolean rollover) {
        this.zeroPoint = zeroPoint;
        this.rollover = rollover;

        numDigits = constraint.getRealPrecision();
        slider = new DisplayVsControlSlider(false, constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(), constraint.getRealPrecision(), value,
                constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(), constraint.getStepSize().doubleValue(), null);

        slider.setOpaque(false);
        // The loop size is the slider's integer span divided by numLoops, rounded up: a span of
        // 1000 with numLoops 4 gives 250.
        ui = SliderUIFactory.createCircleSliderUI(slider, (int) Math.ceil(((double) slider.getMaximum() - slider.getMinimum()) / numLoops), zeroPoint, rollover);
        slider.setUI(ui);
        slider.setMinimumSize(new Dimension(50, 50));
        slider.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        slider.setPreferredSize(new Dimension(125, 125));

        fixedFormat = new FixedFormat(numDigits);
        setEditable(true);
        setValue(Double.valueOf(value));
        // The listener is added only after the initial setValue call.
        slider.addPropertyChangeListener("realValue", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Every change of the slider's real value is written back into the field.
                setValue(Double.valueOf(slider.getRealValue()), true);
            }
        });
    }

    public void setThumbColor(Color color) {
        focusColor = color;
        if (ui != null) {
            ui.setFocusColor(focusColor);
        }
        if (slider != null) {
            slider.repaint();
        }
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // The slider is enabled only while the field is editable; the constructor calls this after
        // the slider exists.
        slider.setEnabled(editable);
    }

    @Override
    protected Double adjustValue(Double newValue) {
        // Rounds with the formatter built from the constraint's precision, which updateRangeData
        // replaces.
        return fixedFormat.roundToPrecision(newValue);

    }

    @Override
    public void updateControls() {
        // When keyboard focus is elsewhere, a leftover adjusting flag is cleared so the value
        // below is applied. While the slider has focus and is adjusting, it keeps the user's drag.
        if (slider != null && slider != getFocusedComponent()) {
            slider.setValueIsAdjusting(false);
        }
        if (!slider.getValueIsAdjusting()) {
            Double currentValueToUpdate = getValue();
            slider.setRealValue(currentValueToUpdate);
        }
    }

    @Override
    public String getSetting() {
        // getValue must be non-null here.
        return fixedFormat.format(getValue().doubleValue());
    }

    @Override
    public JComponent getControl() {
        return slider;
    }

    @Override
    public JComponent getEditingControl() {
        // No separate editing control exists; the slider itself is edited.
        return null;
    }

    @Override
    public boolean updateRangeData(final ConstraintNumberRange constraint, final Number value, final String[] labelOverrides) {
        // A call from another thread re-posts itself to the event thread and returns true before
        // the update happens.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateRangeData(constraint, value, labelOverrides);
                }
            });
            return true;
        }
        fixedFormat = new FixedFormat(constraint.getRealPrecision());
        if (slider != null) {
            //decide whether it should be a single loop, or to create a looping slider
            boolean singleLoop = constraint.getMaxval().equals(constraint.getMaxDisplay()) && constraint.getMinval().equals(constraint.getMinDisplay());
            // Otherwise the step count is divided by the display span: range 0..3600 with step 1
            // and display 0..360 gives 3600 / 360 = 10 loops; results below 1 are raised to 1.
            double numLoops = singleLoop ? 1 : (((constraint.getMaxval().doubleValue() - constraint.getMinval().doubleValue()) / constraint.getStepSize().doubleValue()) / (constraint.getMaxDisplay().doubleValue() - constraint.getMinDisplay().doubleValue()));
            if (numLoops < 1) {
                numLoops = 1;
            }
            slider.init(constraint.getMinval().doubleValue(), constraint.getMaxval().doubleValue(), constraint.getRealPrecision(), value.doubleValue(), constraint.getMinDisplay().doubleValue(), constraint.getMaxDisplay().doubleValue(), constraint.getStepSize().doubleValue(), null);
            ui = SliderUIFactory.createCircleSliderUI(slider, (int) Math.ceil(((double) slider.getMaximum() - slider.getMinimum()) / numLoops), zeroPoint, rollover);
            // The new UI takes over the thumb color stored by setThumbColor.
            if (focusColor != null) {
                ui.setFocusColor(focusColor);
            }
            slider.setUI(ui);
        }
        return true;
    }

    private Component getFocusedComponent() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }
}
