package com.tallarix.gear.uitools;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.swingbean.ui.CircleSliderUI;
import com.tallarix.swingbean.ui.FaderSliderUI;
import com.tallarix.swingbean.ui.SliderUIFactory;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class represents a single param entry field that selects a NamedChoice. Depending on the slider type it shows a slider, a spinner, or a slider
 * linked to a spinner, so you can either type a value in the text field or pull around on the slider.
 * 
 */
public class EntryFieldChoiceSlider extends EntryField<NamedChoice> implements ICanUpdateChoices {
    private JSlider slider;
    private JSpinner spinner;
    private JPanel combined;
    private NamedChoiceSpinnerModel model;
    private int numLoops;
    private boolean rollover;

    /**
     * Create an entry field that allows the user to select between a set of values using a slider.
     * 
     * @param theValue
     *            the value we want the slider to default to.
     * @param theChoices
     *            this is the array of choices that actually abbreviate the data types.
     * @param type
     *            this is what type of slider we want to create.
     */
    public static EntryField<String> createStringEntry(final String theValue, final NamedChoice[] theChoices, final SliderConfiguration.SliderType type, IControlFormatter formatter,
            Map<String, String> configOptions) {
        // The String wrapper lets callers work with a String while this field holds a NamedChoice.
        return new EntryFieldStringToNamedChoice(theValue, new EntryFieldChoiceSlider(theValue, theChoices, type, formatter, configOptions));
    }

    /**
     * Create an entry field that allows the user to select between a set of values using a slider.
     * 
     * @param theValue
     *            the value we want the slider to default to.
     * @param theChoices
     *            this is the array of choices that actually abbreviate the data types.
     * @param type
     *            this is what type of slider we want to create.
     */
    public static EntryField<Integer> createIntegerEntry(final Integer theValue, NamedChoice[] theChoices, final SliderConfiguration.SliderType type, IControlFormatter formatter,
            Map<String, String> configOptions) {
        // The Integer wrapper lets callers work with an Integer while this field holds a
        // NamedChoice.
        return new EntryFieldIntToNamedChoice(theValue, new EntryFieldChoiceSlider(theValue, theChoices, type, formatter, configOptions));
    }

    /**
     * Create an entry field that allows the user to select between a set of values using a slider.
     * 
     * @param theValue
     *            the value we want the slider to default to.
     * @param theChoices
     *            this is the array of choices that actually abbreviate the data types.
     * @param type
     *            this is what type of slider we want to create.
     */
    public EntryFieldChoiceSlider(final Object theValue, NamedChoice[] theChoices, final SliderConfiguration.SliderType type, IControlFormatter formatter, Map<String, String> configOptions) {
        super();
        if (formatter == null) {
            // A default formatter is used so the colour parsing below always has one.
            formatter = ControlFormatter.getDefault();
        }
        // These locals hold the defaults used when configOptions is null or a key is absent;
        // numLoops and rollover are copied to fields because updateChoices needs them.
        int numLoops = 1;
        boolean noSpinner = false;
        int zeroPoint = 0;
        Color thumbColor = null;
        boolean rollover = false;
        boolean paintTicks = true;
        if (configOptions != null) {
            String prop = configOptions.get("w.nospinner");
            if (prop != null) {
                noSpinner = "true".equals(prop);
            }
            prop = configOptions.get("w.loop");
            if (prop != null) {
                rollover = "true".equals(prop);
            }
            prop = configOptions.get("w.numloops");
            if (prop != null) {
                // A loop count of zero or less is treated as a single loop holding every choice.
                numLoops = StringParseUtils.parseInt(prop);
            }
            prop = configOptions.get("w.zero"); // a zero point suitable for slider
            if (prop != null) {
                zeroPoint = StringParseUtils.parseInt(prop);
            }
            prop = configOptions.get("w.thumbcolor");
            if (prop != null) {
                thumbColor = formatter.parseColor(prop);
            }
            prop = configOptions.get("w.noticks");
            if (prop != null) {
                // Only the exact text "true" turns ticks off; any other value keeps them.
                paintTicks = !Boolean.TRUE.toString().equals(prop);
            }
            prop = configOptions.get("w.fillcolor");
            if (prop != null) {
                formatter.parseColor(prop);
            }
        }

        this.numLoops = numLoops;
        this.rollover = rollover;
        // Spinner type has no slider, so slider stays null and getControl returns the spinner
        // alone.
        if (type == SliderConfiguration.SliderType.Spinner) { // no slider just spinner
            model = new NamedChoiceSpinnerModel(theValue, theChoices);
            spinner = new JSpinner(model);
            ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(8);
            ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setEditable(true);
        }
        else {
            model = new NamedChoiceSlider(theValue, theChoices);
            // The spinner shares the slider's model, so both controls always show the same choice.
            // Only the labelled horizontal and vertical sliders get one, and w.nospinner
            // suppresses it.
            if (!noSpinner && ((type == SliderConfiguration.SliderType.HorizontalSlider) || (type == SliderConfiguration.SliderType.VerticalSlider))) {
                spinner = new JSpinner(model);
                ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(8);
                ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setEditable(true);
            }
            // The slider is owned by the model, which keeps its position tied to the selected
            // choice.
            slider = ((NamedChoiceSlider) model).getSlider();
            slider.setOpaque(false);

            switch (type) {
                case HorizontalSlider:
                    slider.setPaintTicks(paintTicks);
                    slider.setPaintLabels(true);
                    slider.setOrientation(JSlider.HORIZONTAL);
                    break;
                case HorizontalSliderNoLabel:
                    slider.setPaintTicks(false);
                    slider.setPaintLabels(false);
                    slider.setOrientation(JSlider.HORIZONTAL);
                    slider.setUI(SliderUIFactory.createThumbSliderUI(slider));
                    break;
                case VerticalSlider:
                    slider.setPaintTicks(paintTicks);
                    slider.setPaintLabels(true);
                    slider.setOrientation(JSlider.VERTICAL);
                    break;
                case VerticalSliderNoLabel:
                    slider.setPaintTicks(paintTicks);
                    slider.setPaintLabels(false);
                    slider.setOrientation(JSlider.VERTICAL);
                    slider.setUI(SliderUIFactory.createThumbSliderUI(slider));
                    break;
                case FaderBar:
                    slider.setPaintTicks(false);
                    slider.setPaintLabels(false);
                    slider.setOrientation(JSlider.VERTICAL);
                    slider.setUI(new FaderSliderUI(slider));
                    break;
                case TouchWheel:
                    int numPerLoop = theChoices.length;
                    if (numLoops > 0) {
                        // Splits the choices evenly across the loops, rounding up so every choice
                        // gets a position. For example, 10 choices with w.numloops of 3 gives
                        // ceil(3.33) = 4 per loop. A numLoops of zero or less keeps one loop
                        // holding all the choices.
                        numPerLoop = (int) Math.ceil((double) theChoices.length / numLoops);
                    }
                    slider.setPaintTicks(false);
                    slider.setPaintLabels(false);
                    slider.setOrientation(JSlider.VERTICAL);
                    final CircleSliderUI ui = SliderUIFactory.createCircleSliderUI(slider, numPerLoop, zeroPoint, rollover);
                    if (thumbColor != null) {
                        ui.setFocusColor(thumbColor);
                    }
                    slider.setUI(ui);
                    break;

                default: // probably won't ever get here
                    break;
            }
            slider = ((NamedChoiceSlider) model).getSlider();
        }
        setEditable(true);
        // The field starts with the model's value, which may differ from theValue once the model
        // has matched it against the choices.
        setValue((NamedChoice) model.getValue());

        model.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                final NamedChoice value = (NamedChoice) model.getValue();
                // The equality check stops a model event caused by setValue or updateControls from
                // setting the same value again.
                if ((value != null) && (!value.equals(getValue()))) {
                    setValue(value, true);
                }
            }
        });
        // A shared panel is built only when both a slider and a spinner exist.
        if ((slider != null) && (spinner != null)) {
            // Combined Layout
            combined = new JPanel(new GridBagLayout());
            // Horizontal puts the spinner to the right with the slider taking the extra width.
            // Vertical puts the spinner underneath at its preferred size.
            if (slider.getOrientation() == JSlider.HORIZONTAL) {
                combined.add(slider, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
                combined.add(spinner, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 3), 0, 0));
            }
            else {
                combined.add(slider, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
                combined.add(spinner, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 3, 3, 3), 0, 0));
            }
            // set property to tell slider not to paint this way
            if (slider != null) {
                slider.putClientProperty("SliderPanelBG", Boolean.FALSE);
            }
            // The panel paints the slider background, so the slider itself is told not to.
            combined.putClientProperty("SliderPanelBG", Boolean.TRUE);
            combined.setOpaque(false);
            // Foreground set on the panel is passed to the slider so its text colour follows.
            combined.addPropertyChangeListener("foreground", new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    if (slider != null) {
                        slider.setForeground(combined.getForeground());
                    }
                }
            });
        }
    }

    /** Replaces the choices; when not on the event dispatch thread the update is queued there. */
    @Override
    public boolean updateChoices(final NamedChoice newChoices[], final int indexHint) {
        // Off the event dispatch thread the update is only queued, so true here means the update
        // was scheduled, not that the choice list changed.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    EntryFieldChoiceSlider.this.updateChoices(newChoices, indexHint);
                }
            });
            return true;
        }

        // The count is read before the model is updated so a change in the number of choices can
        // be detected afterwards.
        int oldChoiceLength = model.getNumChoices();
        if (model.updateChoices(newChoices, indexHint)) {
            // if we are a loop this means we possibly need to re-create the ui, or just bail out
            if ((slider != null) && (slider.getUI() instanceof CircleSliderUI) && (oldChoiceLength != model.getNumChoices())) {
                int numPerLoop = newChoices.length;
                if (numLoops > 0) {
                    numPerLoop = (int) Math.ceil((double) newChoices.length / numLoops);
                }
                CircleSliderUI ui = (CircleSliderUI) slider.getUI();
                // The zero point and focus colour are taken from the old UI so the rebuilt one
                // keeps them.
                double zero = ui.getZeroPoint();
                Color thumbColor = ui.getFocusColor();
                ui = SliderUIFactory.createCircleSliderUI(slider, numPerLoop, zero, rollover);
                if (thumbColor != null) {
                    ui.setFocusColor(thumbColor);
                }
                slider.setUI(ui);
            }

            // The range may have moved, so the current value is pushed back into the model.
            updateControls();
            return true;
        }
        return false;
    }

    @Override
    protected void setAppropriateBorder() {
        if (spinner != null) {
            setAppropriateBorder(spinner.getEditor());
        }
        else {
            super.setAppropriateBorder();
        }
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (spinner != null) {
            spinner.setEnabled(editable);
        }
        if (slider != null) {
            slider.setEnabled(editable);
        }
    }

    /**
     * We return a component we can use for for display purposes.
     */
    @Override
    public JComponent getControl() {
        // The result is combined when both controls exist, otherwise whichever one was created.
        return slider == null ? spinner : (spinner == null ? slider : combined);
    }

    /**
     * Necessary part of editable interface. Has to be called if underlying value changes. This is the case when the range changes but the value we were set to does not. Thus we have to tell the slider it's OK to
     * set its value to something it previously rejected for being out of range.
     */
    @Override
    public void updateControls() {
        final NamedChoice data = getValue();
        if (data != null) {
            // The true flag lets the model accept a value it earlier rejected as out of range; a
            // null value is left alone.
            model.setValue(data, true);
        }
    }

    /**
     * Get a component that can be used for editing. This may be a spinner editor or it may be null if there is no spinner.
     */
    @Override
    public JComponent getEditingControl() {
        if (spinner != null) {

            return spinner.getEditor();
        }
        return null;
    }

    /**
     * Commit the edit.
     */
    @Override
    public void commitEdit() {
        if (spinner != null) {
            try {
                spinner.commitEdit();
            }
            catch (final java.text.ParseException e) {
                // If the typed text cannot be parsed, JSpinner keeps its previous value and the
                // error is only printed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getSetting() {
        return null;
    }
}
