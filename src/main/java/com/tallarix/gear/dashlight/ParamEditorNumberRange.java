/*
 * Builds one numeric editor widget for one element of a numeric parameter. The widget is one of a
 * text box, spinner, slider, progress bar, scrollbar, countdown, date picker, audio meter,
 * joystick or touch wheel. The constructor takes the hint override or the param's own hint, and
 * builds a range spanning the whole type when no constraint is given. It then downgrades joystick
 * and slider hints that the param type, range or view cannot support, and configures the chosen
 * field from "w." config properties. User edits flow from the field's change listener into
 * ParamNumber.requestChange, and param updates flow back through displayParamValue. Descriptor
 * changes reach replaceConstraint through paramStructureChanged, which tries to update the field's
 * range in place.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldAudioMeter;
import com.tallarix.gear.uitools.EntryFieldCountdown;
import com.tallarix.gear.uitools.EntryFieldJoyStick;
import com.tallarix.gear.uitools.EntryFieldOtherDatePicker;
import com.tallarix.gear.uitools.EntryFieldProgressBar;
import com.tallarix.gear.uitools.EntryFieldScrollBar;
import com.tallarix.gear.uitools.EntryFieldSlider;
import com.tallarix.gear.uitools.EntryFieldTextNumber;
import com.tallarix.gear.uitools.EntryFieldTouchWheel;
import com.tallarix.gear.uitools.IUpdatableRangeUI;
import com.tallarix.gear.util.DisplayVsControlUtils;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ParamEditorNumberRange is a param editor that uses EntryFieldTextNumber, and
 * EntryFieldSlider to display a number between a range of values. The
 * paramEditor creates the appropriate entryField based on the widget hints.
 * 
 */
public class ParamEditorNumberRange extends ParamEditor
{

    /**
     * The property name for the config setting used to override the scrollbar increment.
     */
    public static final String PROP_SCROLL_INCREMENT = "w.increment";

    /**
     * The property name for the config setting used to override the scrollbar block increment.
     */
    public static final String PROP_SCROLL_BLOCK_INCREMENT = "w.blockincrement";

    /** The entry field used by the param editor. */
    private EntryField<? extends Number> entryField;

    /** The widget hint for the param editor. */
    private int widgetHint;

    /** The fill type hint for the param editor. */
    private int fillHint = DataView.FILL_NONE;
    
    /**
     * Constraint exactly as passed to the constructor, null when the first constructor is used,
     * even though the constructor may build a replacement range for the widget; replaceConstraint
     * compares it by identity with the outgoing constraint.
     */
    private Constraint usedConstraint;

    /**
     * Constructor used to add all necessary components.
     * 
     * @param dvOwner
     *             The view owner.
     * @param numParam
     *             The ParamNumber of the object that contains this
     *          Paramviewer.
     * @param index
     *             The index of the data.
     * @param hintOverride
     *             If not -1 this param is used as the widgetHint to use. Otherwise
     *        the widgetHint of the param is used.
     * @throws ParamViewException
     *
     */
    public ParamEditorNumberRange(IStyledElementContext context, IParamViewManager dvOwner, ParamNumber numParam,
            int index, int hintOverride, Map<String,String> configOverrides)
            throws ParamViewException
    {
        // Passing a null range makes the other constructor build a range from the param's type.
        this(context, dvOwner, numParam, index, null, hintOverride, configOverrides);
    }

    /**
     * Constructor used to add all necessary components.
     * 
     * @param dvOwner
     *             The view owner.
     * @param param
     *             The ParamNumber of the object that contains this
     *          ParamViewer.
     * @param range
     *             The constraint data for the param.
     * @param index
     *             The index of the data.
     * @param hintOverride
     *             If not -1 this param is used as the widgetHint to use. Otherwise
     *        the widgetHint of the param is used.
     * @throws ParamViewException
     */
    public ParamEditorNumberRange(IStyledElementContext context, IParamViewManager dvOwner, ParamNumber param,
            int index, ConstraintNumberRange range, int hintOverride, Map<String,String> configOverrides)
            throws ParamViewException
    {
    	super(context, dvOwner, param, index, configOverrides);
        usedConstraint = range;
        boolean nullRange = false;
        // This local shadows the field of the same name and keeps the requested hint before any
        // conversion; the editability test below checks it against WIDGET_DEFAULT, while the field
        // is only set to the final widget at the end.
        int widgetHint = hintOverride != DataView.USE_PARAM_WIDGET ? hintOverride : param.getWidgetHint().intValue();
        
        // Convert the null range constraint
        int widgetToUse = widgetHint;
        // With no constraint, the range covers the param type's whole span, for example
        // -32768..32767 for INT16, and a float param is forced to a text box regardless of the
        // requested hint.
        if (range == null)
        {
            nullRange = true;
            if (getParam().getType() == Param.FLOAT32_PARAM
                    || getParam().getType() == Param.FLOAT32_ARRAY_PARAM)
            {
                range = new ConstraintFloatRange(Float.valueOf(-Float.MAX_VALUE), Float.valueOf(Float.MAX_VALUE));
                widgetToUse = ParamNumber.WIDGET_TEXTBOX;
            }
            else if (getParam().getType() == Param.INT32_PARAM
                    || getParam().getType() == Param.INT32_ARRAY_PARAM)
            {
                range = new ConstraintIntRange(Integer.valueOf(Integer.MIN_VALUE),
                        Integer.valueOf(Integer.MAX_VALUE));
            }
            else if (getParam().getType() == Param.INT16_PARAM
            	|| getParam().getType() == Param.INT16_ARRAY_PARAM)
            {
            	range = new ConstraintIntRange(Integer.valueOf(Short.MIN_VALUE),
            	        Integer.valueOf(Short.MAX_VALUE));
            }
            else
            {
                // Any other type gets a zero-width range pinned to the current value, so a value
                // of 7 yields the range 7..7.
                range = new ConstraintIntRange(Integer.valueOf(param.getValue(index).intValue()),
                        Integer.valueOf(param.getValue(index).intValue()));
            }
            // The synthesized range takes the param's precision, because the slider, spinner and
            // progress-bar checks below and the created fields read it from the range.
            range.setRealPrecision(param.getRealPrecision());
        }

        // Joystick-style hints survive only for ParamInt; for any other param the hint falls back
        // to default and is resolved to a slider or spinner below.
        boolean joystick = false;
        // Convert the joystick hints to slider hints for now if used
        // with floating points numbers
        if (widgetToUse == ParamNumber.WIDGET_CROSSHAIR
            || widgetToUse == ParamNumber.WIDGET_JOY_STICK
            || widgetToUse == ParamNumber.WIDGET_JOY_STICK_ABSOLUTE
            || widgetToUse == ParamNumber.WIDGET_ABSOLUTE_POSITIONER)
        {
            if(param instanceof ParamInt)
                joystick = true;
            else
                widgetToUse = Param.WIDGET_DEFAULT;
        }

        // Default resolution: a synthesized range gives a spinner, a scalar param a horizontal
        // slider, and an array param a vertical slider; a float with no range never gets here
        // because it is already a text box.
        if (widgetToUse == Param.WIDGET_DEFAULT)
        {
            if (nullRange)
            {
                widgetToUse = ParamNumber.WIDGET_SPINNER;
            }
            else if (!param.isArrayParameter())
            {
                widgetToUse = ParamNumber.WIDGET_SLIDER_HORIZONTAL;
            }
            else
            {
                widgetToUse = ParamNumber.WIDGET_SLIDER_VERTICAL;
            }
        }

        // Check if the hints require creating a slider and
        // if it's possible to create it
        if (!joystick
                && widgetToUse != ParamNumber.WIDGET_DATEPICKER
                && (((widgetToUse == ParamNumber.WIDGET_PROGRESS_BAR || widgetToUse == ParamNumber.WIDGET_AUDIO_METER)
                    && !EntryFieldProgressBar
                                .canDisplayProgressBar(range.getMaxval()
                                        .doubleValue(), range.getMinval()
                                        .doubleValue(), param
                                        .getRealPrecision()))            
                || (widgetToUse != ParamNumber.WIDGET_PROGRESS_BAR
                    && widgetToUse != ParamNumber.WIDGET_AUDIO_METER
                    && widgetToUse != ParamNumber.WIDGET_TIMER
                    && (dvOwner.isStatus(getContext()) 
                        || (!dvOwner.isParamViewEditable(getContext(), param) && widgetHint == Param.WIDGET_DEFAULT)
                        || !DisplayVsControlUtils.canCreateSlider(range.getMaxval()
                                .doubleValue(), range.getMinval()
                                .doubleValue(), param.getRealPrecision())))))
        {
            // Reached when a progress bar or audio meter cannot show the range, or when a
            // slider-type hint is unusable because the view is a status view, the param is not
            // editable and its hint was default, or canCreateSlider rejects the range; joysticks,
            // date pickers and timers never take this fallback. A spinner is used if
            // canCreateSpinner accepts the range, otherwise a text box.
            if (DisplayVsControlUtils.canCreateSpinner(range.getMaxval()
                    .doubleValue(), range.getMinval().doubleValue(),
                    param.getRealPrecision()))
            {
                // Every slider-like hint and the touch wheel collapse to a plain spinner, a hex
                // spinner stays as it is, and any other hint, such as a progress bar or scrollbar,
                // becomes a text box.
                switch (widgetToUse)
                {
                    case ParamNumber.WIDGET_SLIDER_HORIZONTAL:
                    case ParamNumber.WIDGET_SLIDER_VERTICAL:
                    case ParamNumber.WIDGET_SPINNER:
                    case ParamNumber.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
                    case ParamNumber.WIDGET_SLIDER_VERTICAL_NO_LABEL:
                    case ParamNumber.WIDGET_VERTICAL_FADER:
                    case ParamNumber.WIDGET_TOUCH_WHEEL:
                        widgetToUse = ParamNumber.WIDGET_SPINNER;
                        break;

                    case ParamNumber.WIDGET_HEX_SPINNER:
                        widgetToUse = ParamNumber.WIDGET_HEX_SPINNER;
                        break;

                    default:
                        widgetToUse = ParamNumber.WIDGET_TEXTBOX;
                        break;
                }
            }
            else
            {
                // The range is too wide even for a spinner, so only free text entry is left.
                widgetToUse = ParamNumber.WIDGET_TEXTBOX;
            }
        }

        if (widgetToUse == ParamNumber.WIDGET_TEXTBOX)
        {

            // A text box fills horizontally only in status views.
            if (dvOwner.isStatus(getContext()))
            {
                fillHint = DataView.FILL_HORIZONTAL;
            }
            else
            {
                fillHint = DataView.FILL_NONE;
            }

            // Instant update is switched on only when the w.immediate property is exactly "true".
            entryField = new EntryFieldTextNumber(range
                    , param.getValue(getIndex()).doubleValue());
            ((EntryFieldTextNumber)entryField).setInstantUpdate(Boolean.TRUE.toString().equals(getConfigProperty("w.immediate")));
        }
        else if (widgetToUse == ParamNumber.WIDGET_PROGRESS_BAR)
        {
            if (dvOwner.isStatus(getContext()))
            {
                fillHint = DataView.FILL_HORIZONTAL;
            }

            // With a synthesized range the progress bar is built from the value alone, without the
            // range.
            if (nullRange)
            {
                entryField = new EntryFieldProgressBar(param.getValue(
                        getIndex()).doubleValue());
            }
            else
            {
                entryField = new EntryFieldProgressBar(range, param.getValue(getIndex()).doubleValue());
            }
        }
        else if (widgetToUse == ParamNumber.WIDGET_SCROLL_HORIZONTAL
                 || widgetToUse == ParamNumber.WIDGET_SCROLL_VERTICAL)
        {
            // Both increments stay null unless configured; each config string goes through
            // BasicIDFixer.fix before it is parsed as an integer.
            Integer increment = null;
            Integer blockIncrement = null;
            String incStr = getConfigProperty(PROP_SCROLL_INCREMENT);
            String bIncStr = getConfigProperty(PROP_SCROLL_BLOCK_INCREMENT);
            if (incStr != null)
            {
                incStr = BasicIDFixer.fix(incStr, context);
                increment = StringParseUtils.parseInt(incStr);
            }
            if (bIncStr != null)
            {
                bIncStr = BasicIDFixer.fix(bIncStr, context);
                blockIncrement = StringParseUtils.parseInt(bIncStr);
            }

            // Hint 37 builds the horizontal scrollbar with fillHint 5. Hint 38 builds the vertical
            // one with fillHint 10.
            fillHint = widgetToUse == ParamNumber.WIDGET_SCROLL_HORIZONTAL ? 5 : 10;

            // The scrollbar works on the int value of the element, and the hint decides whether it
            // is horizontal.
            entryField = new EntryFieldScrollBar(range,
                    param.getValue(getIndex()).intValue(),
                    increment, blockIncrement,
                    widgetToUse == ParamNumber.WIDGET_SCROLL_HORIZONTAL);
        }
        else if (widgetToUse == ParamNumber.WIDGET_TIMER)
        {
            if (dvOwner.isStatus(getContext()))
            {
                fillHint = DataView.FILL_VERTICAL;
            }
            else
            {
                fillHint = DataView.FILL_NONE;
            }

            // Always make this one 64 Bit.
            if (range.getType() != Constraint.RANGE_STEP_SIZE_CONSTRAINT)
            {
                // Unless the range is a step-size constraint, the countdown gets its own range
                // from 0 to Long.MAX_VALUE / 1000 (9223372036854775) with 1000 as the third
                // argument. The anonymous subclass parses display text as a long and returns
                // values unchanged from getClosestValue, so no snapping applies.
                ConstraintNumberRange newRange = new ConstraintNumberRange(
                        Integer.valueOf(0),
                        Long.valueOf(Long.MAX_VALUE / 1000),
                        Integer.valueOf(1000))
                        {
                    @Override
                    public Number numberValue(String displayValue)
                    {
                        return Long.parseLong(displayValue);
                    }

                    @Override
                    public Number getClosestValue(Number value)
                    {
                        return value;
                    }
                        };
                // Precision comes from getPrecisionFieldValue here, not from getRealPrecision as
                // elsewhere.
                newRange.setRealPrecision(param.getPrecisionFieldValue());
                entryField = new EntryFieldCountdown(newRange, param.getValue(getIndex()).intValue());
                // The countdown is disabled whenever the param's owner is offline when the editor
                // is built.
                if (!param.getParamOwner().isOnline())
                {
                    ((EntryFieldCountdown)entryField).setDisabled(true);
                }
            }
            else
            {
                entryField = new EntryFieldCountdown(range, param.getValue(getIndex()).intValue());
                if (!param.getParamOwner().isOnline())
                {
                    ((EntryFieldCountdown)entryField).setDisabled(true);
                }
            }

            // Registers Report as an always-notify update type on the param, for timer widgets
            // only.
            param.addAlwaysNotify(Param.UpdateType.Report);
        }
        else if (widgetToUse == ParamNumber.WIDGET_DATEPICKER)
        {
            // The format and timezone properties are passed through as read, so either can be null
            // when not configured.
            entryField = EntryFieldOtherDatePicker.createIntDatePicker(param.getValue(getIndex()).intValue(), getConfigProperty("w.format"), getConfigProperty("w.timezone"));
        }
        else if (widgetToUse == ParamNumber.WIDGET_AUDIO_METER)
        {
            // An audio meter fills vertically in status views and is always given the range, even
            // when that range was synthesized.
            if (dvOwner.isStatus(getContext()))
            {
                fillHint = DataView.FILL_VERTICAL;
            }

            if (nullRange)
            {
                entryField = new EntryFieldAudioMeter(range, param
                        .getValue(getIndex()).doubleValue(),
                        collectConfigProperties(EntryFieldAudioMeter.PROPS),
                        context.getControlFormatter());
            }
            else
            {
                entryField = new EntryFieldAudioMeter(range, param
                        .getValue(getIndex()).doubleValue(),
                        collectConfigProperties(EntryFieldAudioMeter.PROPS),
                        context.getControlFormatter());
            }
            
        }
        else if (widgetToUse == ParamNumber.WIDGET_ABSOLUTE_POSITIONER
                || widgetToUse == ParamNumber.WIDGET_CROSSHAIR
                || widgetToUse == ParamNumber.WIDGET_JOY_STICK
                || widgetToUse == ParamNumber.WIDGET_JOY_STICK_ABSOLUTE)
        {
            // Default joystick range when no constraint was given.
            if (nullRange)
            {
                // When no constraint was given, INT32 joystick params get one fixed default range
                // and every other type another, replacing the range synthesized earlier.
                if (param.getType() == Param.INT32_PARAM
                        || param.getType() == Param.INT32_ARRAY_PARAM)
                {
                    range = new ConstraintIntRange(
                            Integer.valueOf(-2147450880),
                            Integer.valueOf(2147450879));
                }
                else
                {
                    range = new ConstraintIntRange(
                            Integer.valueOf(32896),
                            Integer.valueOf(32639));
                }
            }

            if (dvOwner.isStatus(getContext()))
            {
                fillHint = DataView.FILL_BOTH;
            }

            // Maps the hint to a joystick type; the default label shares the absolute-position
            // case.
            int typeOfJoystick = EntryFieldJoyStick.TYPE_ABSOLUTE_POSITION;
            switch(widgetToUse)
            {
                default:
                case ParamNumber.WIDGET_ABSOLUTE_POSITIONER:
                    typeOfJoystick = EntryFieldJoyStick.TYPE_ABSOLUTE_POSITION;
                    break;
                case ParamNumber.WIDGET_CROSSHAIR:
                    typeOfJoystick = EntryFieldJoyStick.TYPE_CROSSHAIR;
                    break;
                case ParamNumber.WIDGET_JOY_STICK:
                    typeOfJoystick = EntryFieldJoyStick.TYPE_JOY_STICK;
                    break;
                case ParamNumber.WIDGET_JOY_STICK_ABSOLUTE:
                    typeOfJoystick = EntryFieldJoyStick.TYPE_JOY_STICK_ABSOLUTE;
                    break;

            }


            // The last argument flags INT16 and INT16-array params.
            entryField = new EntryFieldJoyStick(range, param
                    .getValue(getIndex()).intValue(), typeOfJoystick,
                    param.getType() == Param.INT16_PARAM
                            || param.getType() == Param.INT16_ARRAY_PARAM);
        }
        else // Create a slider
        {
            int displayType = 2;
            // A hex-spinner hint takes priority over the w.nospinner property.
            EntryFieldSlider.SpinnerType spinnerType = EntryFieldSlider.SpinnerType.Normal;
            if (widgetToUse == ParamNumber.WIDGET_HEX_SPINNER)
            {
                spinnerType = EntryFieldSlider.SpinnerType.HexSpinner;
            }
            else if (Boolean.TRUE.toString().equals(getConfigProperty("w.nospinner")))
            {
                spinnerType = EntryFieldSlider.SpinnerType.NoSpinner;
            }

            // Each slider hint picks a fill hint and a display type; any hint not listed keeps
            // display type 2 with no fill.
            switch (widgetToUse)
            {
                default:
                    fillHint = DataView.FILL_NONE;
                    displayType = 2;
                    break;

                case ParamNumber.WIDGET_SLIDER_HORIZONTAL:
                    fillHint = 5;
                    displayType = SwingConstants.HORIZONTAL;
                    break;

                case ParamNumber.WIDGET_SLIDER_VERTICAL:
                    fillHint = DataView.FILL_VERTICAL;
                    displayType = SwingConstants.VERTICAL;
                    break;

                case ParamNumber.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
                    fillHint = 5;
                    displayType = EntryFieldSlider.DISPLAY_SLIDER_ONLY;
                    break;

                case ParamNumber.WIDGET_SLIDER_VERTICAL_NO_LABEL:
                    fillHint = DataView.FILL_VERTICAL;
                    displayType = EntryFieldSlider.DISPLAY_VERTICAL_SLIDER_NO_LABEL;
                    break;

                case ParamNumber.WIDGET_VERTICAL_FADER:
                    fillHint = DataView.FILL_VERTICAL;
                    displayType = EntryFieldSlider.DISPLAY_VERTICAL_FADER;
                    break;

                case ParamNumber.WIDGET_TOUCH_WHEEL:
                    fillHint = DataView.FILL_NONE;
                    displayType = EntryFieldSlider.DISPLAY_TOUCH_WHEEL;
                    break;

            }
            
            // Display type 13 is shown as a touch wheel
            if (displayType == EntryFieldSlider.DISPLAY_TOUCH_WHEEL)
            {                
                // The wheel loops when the value range equals the display range. Otherwise
                // numLoops = ceil((max - min) / step / (maxDisplay - minDisplay)); for example
                // 0..1000 with step 1 and display 0..100 gives 10 loops, and any result below 1 is
                // raised to 1.
                boolean loop = range.getMaxval().equals(range.getMaxDisplay()) && range.getMinval().equals(range.getMinDisplay());                
                double zeroPoint = 0.0d;
                double numLoops = loop ? 1.0d : Math.ceil((range.getMaxval().doubleValue() - range.getMinval().doubleValue()) / range.getStepSize().doubleValue() / (range.getMaxDisplay().doubleValue() - range.getMinDisplay().doubleValue()));
                if (numLoops < 1.0d)
                {
                    numLoops = 1.0d;
                }
                
                // The config properties override the computed values: w.loop counts as true only
                // for "true", w.zero is an integer in degrees converted to radians (90 gives about
                // 1.571), and w.numloops is an integer.
                String prop = this.getConfigProperty("w.loop");
                if (prop != null)
                {
                    loop = Boolean.TRUE.toString().equals(prop);
                }
                prop = this.getConfigProperty("w.zero");
                if (prop != null)
                {
                    // Integer.parseInt throws NumberFormatException on a non-integer w.zero, which
                    // aborts construction.
                    zeroPoint = Math.toRadians(Integer.parseInt(prop));
                }
                prop = this.getConfigProperty("w.numloops");
                if (prop != null)
                {
                    numLoops = StringParseUtils.parseInt(prop);
                }
                entryField = new EntryFieldTouchWheel(range
                        , param.getValue(getIndex()).doubleValue()
                        , numLoops, zeroPoint, loop);
                
                
                // The thumb color is applied only when parseColor returns a non-null color.
                prop = this.getConfigProperty("w.thumbcolor");
                if (prop != null)
                {
                    Color thumbColor = this.getContext().getControlFormatter().parseColor(prop);
                    if (thumbColor != null)
                    {
                        ((EntryFieldTouchWheel)entryField).setThumbColor(thumbColor);
                    }
                }
            }
            else
            {
                // w.labels splits on semicolons and trims the whitespace around them, so "Low ;
                // Mid;High" gives ["Low", "Mid", "High"]; an empty or missing property leaves the
                // labels null.
                String[] labelOverrides = null;
                String overrideStr = this.getConfigProperty("w.labels");
                if (overrideStr != null && !overrideStr.isEmpty())
                {
                    overrideStr = BasicIDFixer.fix(overrideStr, context);
                    labelOverrides = overrideStr.split("\\s*\\Q;\\E\\s*");                            
                }
                // Ticks are painted unless w.noticks is exactly "true".
                boolean paintTicks = true;
                if (Boolean.TRUE.toString().equals(this.getConfigProperty("w.noticks")))
                {
                    paintTicks = false;
                }
                
                entryField = new EntryFieldSlider(range,
                        param.getValue(getIndex()).doubleValue(), displayType,
                        spinnerType, labelOverrides, paintTicks);
                
                if (Boolean.TRUE.toString().equals(this.getConfigProperty("w.jumptoclick")))
                {
                    ((EntryFieldSlider)entryField).setJumpToClick(true);
                }
                // Fill color and anchor apply only outside the classic UI; an anchor set without a
                // fill color falls back to the look-and-feel color Color.legacy.selectbg.
                if (!UIUtils.isClassicUI())
                {
                    String propFillColor = this.getConfigProperty("w.fillcolor");
                    if (propFillColor != null)
                    {
                        Color fillColor = this.getContext().getControlFormatter().parseColor(propFillColor);
                        if (fillColor != null)
                        {
                            ((EntryFieldSlider)entryField).setFillColor(fillColor);
                        }
                    }
                    String propFillAnchor = this.getConfigProperty("w.fillanchor");
                    if (propFillAnchor != null)
                    {
                        ((EntryFieldSlider)entryField).setAnchor(propFillAnchor);
                        if (propFillColor == null)
                        {
                            ((EntryFieldSlider)entryField).setFillColor(UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.selectbg")));
                        }
                    }
                }
            }
        }

        // The field records the final widget after every conversion, not the requested hint.
        this.widgetHint = widgetToUse;
        // Set the entry field and initialize all of the listeners.
        setEntryField(entryField);
        // Every field change requests a change of the param element at this index. The field is
        // read through the outer instance, so the listener sees the editor's current field. On a
        // ParameterEncodingException the trace is printed and the param's current value is
        // redisplayed, reverting the field.
        entryField.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                Param<?> param = getParam();
                int index = getIndex();
                EntryField<? extends Number> entryField = ParamEditorNumberRange.this.entryField;
                
                if(param instanceof ParamNumber && entryField != null)
                {
                    try {
                        ((ParamNumber)param).requestChange(entryField.getValue(), index);
                    } catch (ParameterEncodingException ex) {
                        ex.printStackTrace();
                        displayParamValue(param);
                    }
                }
            }
        });
    }

    /**
     * Does nothing before the field exists or for a non-ParamNumber. The setValue cast follows the
     * runtime class of the field's current value: if the field holds a Long, the param value is
     * converted with longValue. A null value or any other Number class leaves the field unchanged.
     */
    @Override
    protected void displayParamValue(Param<?> raw) 
    {
        if(entryField == null)
        {
            return;
        }
            
        if(!(raw instanceof ParamNumber))
        {
            return;
        }

        ParamNumber param = (ParamNumber)raw;

        // All the entry fields extend EntryField<?> therefore
        // we have to cast the EntryFields value.
        if(entryField.getValue() instanceof Double)
        {
            ((EntryField<Double>)entryField).setValue(Double.valueOf(param.getValue(getIndex()).doubleValue()));
        }
        else if(entryField.getValue() instanceof Long)
        {
            ((EntryField<Long>)entryField).setValue(Long.valueOf(param.getValue(getIndex()).longValue()));
        }
        else if(entryField.getValue() instanceof Integer)
        {
            ((EntryField<Integer>)entryField).setValue(Integer.valueOf(param.getValue(getIndex()).intValue()));
        }
        else if(entryField.getValue() instanceof Float)
        {
            ((EntryField<Float>)entryField).setValue(Float.valueOf(param.getValue(getIndex()).floatValue()));
        }
    }

    /**
     * 
     * @return The control of the entry field for overriding.
     */
    public JComponent getControl()
    {
        return entryField.getControl();
    }

    /**
     * @return The Fill Type Hint.
     * 
     */
    public int getFillHint()
    {
        return fillHint;
    }
    
    

    /**
     * Progress bars, audio meters and countdowns never report rights-locked; every other field
     * defers to the superclass.
     */
    @Override
    public boolean isRightsLocked()
    {
        if (entryField instanceof EntryFieldProgressBar ||
            entryField instanceof EntryFieldAudioMeter ||
            entryField instanceof EntryFieldCountdown)
        {
            return false;
        }
        return super.isRightsLocked();
    }

    /**
     * 
     * @return The widget Hint.
     */
    public int getWidgetHint()
    {
        return widgetHint;
    }

    /**
     * Returns the constraint given at construction, which may be null.
     */
    public Constraint getConstraint()
    {
        return usedConstraint;
    }
    


    /**
     * Handles only "Descriptor" changes of this editor's own param whose new value is a
     * ConstraintNumberRange; it returns true only when replaceConstraint returns 0, meaning the
     * range was updated in place. Any other change goes to the superclass.
     */
    @Override
    public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue,
            Object newValue)
    {
        Param<?> myParam = getParam();
        if(param == myParam && "Descriptor".equals(propertyName)
           && newValue instanceof ConstraintNumberRange)
        {
            Constraint oldC = (Constraint)oldValue;
            Constraint newC = (Constraint)newValue;
            if(replaceConstraint(oldC, newC) == 0)
                return true; 
            return false;
        }
        return super.paramStructureChanged(param, propertyName, oldValue, newValue);
    }

    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
    {
        // A ConstraintNumberNull is swapped for the float, INT32 or INT16 type span, as in the
        // constructor; for any other type, and when the param is null, it is kept as it is.
        if(newConstraint instanceof ConstraintNumberNull)
        {
            Param<?> p = getParam();
            if (p != null)
            {
                if (getParam().getType() == Param.FLOAT32_PARAM
                        || getParam().getType() == Param.FLOAT32_ARRAY_PARAM)
                {
                    newConstraint = new ConstraintFloatRange(Float.valueOf(-Float.MAX_VALUE), Float.valueOf(Float.MAX_VALUE));
                }
                else if (getParam().getType() == Param.INT32_PARAM
                        || getParam().getType() == Param.INT32_ARRAY_PARAM)
                {
                    newConstraint = new ConstraintIntRange(Integer.valueOf(Integer.MIN_VALUE),
                            Integer.valueOf(Integer.MAX_VALUE));
                }
                else if (getParam().getType() == Param.INT16_PARAM
                        || getParam().getType() == Param.INT16_ARRAY_PARAM)
                {
                    newConstraint = new ConstraintIntRange(Integer.valueOf(Short.MIN_VALUE),
                    		Integer.valueOf(Short.MAX_VALUE));
                }
            }
        }
        // When the editor holds a constraint other than the outgoing one, and either of the two is
        // not a number range, the superclass handles the replacement.
        if(usedConstraint != null && usedConstraint != oldConstraint)
        {
            if(!(oldConstraint instanceof ConstraintNumberRange) || ! (usedConstraint instanceof ConstraintNumberRange))
                return super.replaceConstraint(oldConstraint, newConstraint);
        }       
        if(newConstraint instanceof ConstraintNumberRange)
        {
            // These labels are split the same way as in the constructor and are passed through
            // BasicIDFixer.
            String[] labelOverrides = null;
            // The labels are parsed the same way as in the constructor, so a refreshed range keeps
            // any configured w.labels.
            String overrideStr = this.getConfigProperty("w.labels");
            if (overrideStr != null && !overrideStr.isEmpty())
            {
                overrideStr = BasicIDFixer.fix(overrideStr, getContext());
                labelOverrides = overrideStr.split("\\s*\\Q;\\E\\s*");                            
            }
            this.monitorConstraint(newConstraint);
            // The range is updated in place only when the field implements IUpdatableRangeUI, the
            // param element's value is a Number, and updateRangeData returns true; that path
            // returns 0.
            if (entryField instanceof IUpdatableRangeUI)
            {
                Param<?> p = getParam();
                Number pValue = null;
                if (p != null && this.getIndex() <= p.getElementCount())
                {
                    Object o = p.getValue(this.getIndex());
                    if (o instanceof Number)
                    {
                        pValue = (Number)o;
                    }
                }
                if (pValue != null && ((IUpdatableRangeUI)entryField).updateRangeData((ConstraintNumberRange)newConstraint, pValue, labelOverrides))
                {

                    return 0;
                }
            }
        }
        // Every other outcome returns 2, which paramStructureChanged treats as not handled.
        return 2;
    }

}
