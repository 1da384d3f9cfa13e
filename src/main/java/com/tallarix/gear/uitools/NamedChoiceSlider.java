package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.utils.NamedChoice;

import java.util.Hashtable;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Model for choice set + entry field/slider combo box. This builds on the spinner model, but adds a slider.
 */
public class NamedChoiceSlider extends NamedChoiceSpinnerModel {

    /** The slider we handle. */
    private JSlider slider;

    /** Are we currently updating the slider. */
    private boolean updatingSlider = false;

    /**
     * Create a named choice spinner model.
     *
     * @param value the initial value
     * @param choices the choices
     */
    public NamedChoiceSlider(final Object value, final NamedChoice[] choices) {
        super(value, choices);

        // create our own slider and attach hoohes
        slider = new JSlider(0, choices.length - 1);
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        // Slider positions are choice indices 0..n-1. A slider move sets the spinner value unless
        // updateSlider is the one moving it.
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                sliderValueChanged();
            }

        });

        // add our own listener. We assume this will be the first listener as the superclass
        // allows for a user-added listener
        addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                // Spinner changes resync the slider without a forced rebuild.
                updateSlider(false);
            }

        });

        // ensure we are correct on startup
        updateSlider(true);
    }

    /**
     * The slider value has changed so we hook thing up again.
     */
    private void sliderValueChanged() {
        // are we currently updating the slider in response to some other activity?
        if (updatingSlider) {
            // yes, do nothing
            return;
        }

        // update the internal spinner value which will then pick it up later
        setValue(getValueAtIndex(slider.getValue()));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tallarix.gear.uitools.NamedChoiceSpinnerModel#updateChoices(com.tallarix.common.oglml.utils.NamedChoice[],
     * int)
     */
    public boolean updateChoices(final NamedChoice[] newChoices, final int indexHint) {
        // attempt call the parent class's update
        if (super.updateChoices(newChoices, indexHint)) {
            // if the call succeeded, update the GUI
            updateSlider(true);
            // The slider is rebuilt only if the superclass accepted the new choices.
            return true;
        }
        return false;
    }

    /**
     * Update the slider which reflects the internal spinner data.
     *
     * @param force force an update or wait for the internal spinner to say there is a change
     */
    private void updateSlider(final boolean force) {

        // While the user is dragging, the slider is left alone so it does not jump under the
        // mouse.
        if (slider.getValueIsAdjusting()) {
            return;
        }

        // indicate that we are updating the slidere
        updatingSlider = true;

        // get our index and save the traversal
        int index = getSelectedIndex();
        final int sliderValue = slider.getValue();
        // get the number of choices now and see if anything has changed
        final int numChoices = getNumChoices();
        if (!force && (numChoices == slider.getMaximum())) {
            // nothing relating to the length of the range has happened, so do not update
            // that path - the eventual slider value is required
            if ((index >= 0) && (sliderValue != index)) {
                slider.setValue(index);
                slider.repaint();
            }
        } else {
            // length of array has changed so rebuild
            if (index < 0) {
                // no selection, so force 0
                index = 0;
            }
            // The index is clamped to 0..numChoices-1 before the model is built.
            if (index >= numChoices) {
                // not in range
                index = numChoices - 1;
            }
            // The arguments are value, extent 0, minimum 0 and maximum numChoices-1.
            slider.setModel(new DefaultBoundedRangeModel(index, 0, 0, numChoices - 1));

            // if we are fully displaying the labels, do extra work
            // get the range increment
            final double internalRangeSize = slider.getMaximum();
            // A maximum divisible by 3 gets majors at thirds and minors at thirtieths, so 30 gives
            // 10 and 1. Otherwise halves and twentieths are used, so 10 gives 5 and 1 (0.5 rounds
            // up).
            if ((internalRangeSize % 3.0d) == 0.0D) {
                slider.setMajorTickSpacing((int)Math.round(internalRangeSize / 3.0D));
                slider.setMinorTickSpacing((int)Math.round(internalRangeSize / 30.0D));
            } else {
                // just do a midpoint then
                slider.setMajorTickSpacing((int)Math.round(internalRangeSize / 2.0D));
                slider.setMinorTickSpacing((int)Math.round(internalRangeSize / 20.0D));
            }

            // do we need to paint the labels?
            if (slider.getPaintLabels()) {
                Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
                // we always have:
                // the minimum
                labels.put(new Integer(0), new JLabel(getValueAtIndex(0).toString()));
                // label(s) inbetween
                if ((internalRangeSize % 3.0d) == 0.0D) {
                    // Labels go at 0, a third, two thirds and the maximum, so 9 labels 0, 3, 6 and
                    // 9. Otherwise the rounded midpoint is used, so 7 labels 0, 4 and 7.
                    int firstIndex = (int)Math.round(internalRangeSize / 3.0D);
                    int secondIndex = (int)Math.round(2D * (internalRangeSize / 3.0D));
                    labels.put(firstIndex, new JLabel(getValueAtIndex(firstIndex).toString()));
                    labels.put(secondIndex, new JLabel(getValueAtIndex(secondIndex).toString()));
                } else {
                    // just do a midpoint then
                    int firstIndex = (int)Math.round(internalRangeSize / 2.0D);
                    labels.put(firstIndex, new JLabel(getValueAtIndex(firstIndex).toString()));
                }
                // a maximum
                labels.put(slider.getMaximum(), new JLabel(getValueAtIndex(slider.getMaximum()).toString()));
                // and now we actually set the labels
                slider.setLabelTable(labels);
            } else {
                // labels don't need to be shown so do not show them.
                slider.setLabelTable(new Hashtable<Integer, JLabel>());
            }

            // done, reset the value
            slider.setValue(index);
            slider.repaint();
        }

        // done, we stopped updating
        updatingSlider = false;
    }

    /**
     * Get the slider that this model handles.
     *
     *@return the slider
     */
    public JSlider getSlider() {
        return slider;
    }

}
