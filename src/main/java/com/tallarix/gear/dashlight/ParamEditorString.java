package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.paramgraph.ParamViewEQGraph;
import com.tallarix.gear.dashlight.paramgraph.ParamViewLineGraph;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldChoiceSlider;
import com.tallarix.gear.uitools.EntryFieldFilePicker;
import com.tallarix.gear.uitools.EntryFieldIconDisplay;
import com.tallarix.gear.uitools.EntryFieldList;
import com.tallarix.gear.uitools.EntryFieldMultiLineTextField;
import com.tallarix.gear.uitools.EntryFieldOGScript;
import com.tallarix.gear.uitools.EntryFieldOtherDatePicker;
import com.tallarix.gear.uitools.EntryFieldRadio;
import com.tallarix.gear.uitools.EntryFieldRichLabel;
import com.tallarix.gear.uitools.EntryFieldString;
import com.tallarix.gear.uitools.EntryFieldStringCombo;
import com.tallarix.gear.uitools.EntryFieldStyle;
import com.tallarix.gear.uitools.EntryFieldTime;
import com.tallarix.gear.uitools.EntryFieldToggleButton;
import com.tallarix.gear.uitools.EntryFieldTouchTree;
import com.tallarix.gear.uitools.EntryFieldTree;
import com.tallarix.gear.uitools.ICanUpdateChoices;
import com.tallarix.gear.uitools.SliderConfiguration;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An implementation of ParamView for String type parameters.
 * 
 */
public class ParamEditorString extends ParamEditor {
	public static final String PROP_APPLY_SCRIPT = "w.applyscript";
	public static final String PROP_CANCEL_SCRIPT = "w.cancelscript";
	public static final String PROP_HIDE_BUTTONS = "w.hidebuttons";
	public static final String PROP_IMAGES = "w.images";
	public static final String PROP_FILE_TYPES = "w.filetypes";
	public static final String PROP_ABSOLUTE = "w.absolute";
	public static final String PROP_NO_URI = "w.nouri";
	public static final String PROP_REMOVE = "w.remove";
	public static final String PROP_FRAMERATE = "w.framerate";
	public static final String PROP_RESTRICTED = "w.restricted";
	public static final String PROP_TOUCH_TREE = "w.touchtree";
	public static final String PROP_BUTTON_STYLE = "w.buttonstyle";
	public static final String PROP_LABEL_STYLE = "w.labelstyle";
	public static final String PROP_SAVE = "w.save";
	public static final String PROP_NOTEXT = "w.notext";
	public static final String PROP_BUTTON_NAME = "w.buttonname";
	
	/**
	 * Static factory method to return an appropriate ParamView for the given
	 * arguments. The widget hint, parameter type, and editability are used
	 * to help select the appropriate ParamView.
	 * @param context The context in which this ParamView is being used.
	 * @param paramView The ParamViewOwner for the ParamView to be returned.
	 * @param param The Param for the ParamView to be returned.
	 * @param index The array index handled by this ParamView. 
	 * @param widgetHintOverride If not -1, a Gear widget hint to override the one in the Param.
	 * @param constraintOverride If not null, a Constraint to override the one in the Param.
	 * @return The new ParamView.
	 */
	public static final DataView getDataView(IStyledElementContext context, IParamViewManager paramView,
			Param<?> param, int index, int gridRatioHint, int widgetHintOverride, ConstraintString constraintOverride, Map<String,String> configOverrides)
				throws ParamViewException {
		// An override of -1 means "use the Param's own widget hint"; any other value replaces it.
		// The constructor resolves the hint again the same way.
		int widgetHint = (widgetHintOverride != DataView.USE_PARAM_WIDGET) ? widgetHintOverride : param.getWidgetHint();
		
		// For type 17, hints 5 through 9 are rejected. Strict validation throws; otherwise null is
		// returned and no view is made.
		if (param.getType() == Param.STRING_ARRAY_PARAM) {
			switch (widgetHint) {
			case ParamString.WIDGET_TITLE_LINE:
			case ParamString.WIDGET_LINE_ONLY:
			case ParamString.WIDGET_TITLE_ONLY:
			case ParamString.WIDGET_PAGE_TAB:
			case 9:
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for array parameter " +
							param.getOid() + ": " + widgetHint);
				} else {
					return null;
				}
			}
		}
		
		switch (widgetHint) {
		case ParamString.WIDGET_COLOR_CHOOSER_POPUP:
			return new ParamEditorColorChooser(context, paramView, param, index, true, configOverrides);
			
		case ParamString.WIDGET_COLOR_CHOOSER:
			return new ParamEditorColorChooser(context, paramView, param, index, false, configOverrides);
			
		case ParamString.WIDGET_TITLE_ONLY:
			return new DataViewSeparator(new LabelInfoParam(param, index), false);
		
		case ParamString.WIDGET_TITLE_LINE:
			return new DataViewSeparator(new LabelInfoParam(param, index), true);
		
		case ParamString.WIDGET_LINE_ONLY:
			return new DataViewSeparator(null, true);
			
		case 9:
			if (param instanceof ParamString)
				return new ParamEditorLicensing(context, paramView, (ParamString) param, index, configOverrides);
			// otherwise, continue on down.
			
		case ParamString.WIDGET_COLOUR_DOT:
		case ParamString.WIDGET_RICH_TEXT_LABEL:
		case ParamString.WIDGET_MULTILINE_TEXT_ENTRY:
			return new ParamEditorString(context, paramView, param, index, widgetHintOverride, constraintOverride, configOverrides);
			
		case ParamString.WIDGET_TEXT_ENTRY:
		case ParamString.WIDGET_PASSWORD:
		case ParamString.WIDGET_COMBO_ENTRY:
		case ParamString.WIDGET_BUTTON_TOGGLE_STR:
		case ParamString.WIDGET_CHECKBOX_STR:
		case ParamString.WIDGET_RADIO_HORIZONTAL_STR:
		case ParamString.WIDGET_RADIO_VERTICAL_STR:
		case ParamString.WIDGET_TREE_STR:
		case ParamString.WIDGET_OGSCRIPT:
		case ParamString.WIDGET_FILE_PICKER:
		case ParamString.WIDGET_SPINNER:
		case ParamString.WIDGET_SLIDER_HORIZONTAL:
		case ParamString.WIDGET_SLIDER_VERTICAL:
		case ParamString.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
		case ParamString.WIDGET_SLIDER_VERTICAL_NO_LABEL:
		case ParamString.WIDGET_TOUCH_WHEEL:
		case ParamString.WIDGET_VERTICAL_FADER:
		case ParamString.WIDGET_DATEPICKER:
		case ParamString.WIDGET_STYLE:
			// A status param is not given an editor here. It falls to the check below, which
			// returns a ParamViewDisplay because isStatus is true.
			if (! paramView.isStatus(context) ) { // if the param is a status param then leave the widgetHint
				// for DataViewDisplay to paint
				return new ParamEditorString(context, paramView, param, index, widgetHintOverride, constraintOverride, configOverrides);
			}
			// else drop through to the default handling
			break;
			
		case ParamString.WIDGET_TITLE_HEADER:
			return new ParamViewLabel(context, paramView, param, index, true, true, constraintOverride, configOverrides);
			
		case ParamString.WIDGET_EQ_GRAPH:
			// Only index 0 gets a graph view; every other index gets null.
			if (index == 0)
				return new ParamViewEQGraph(context, paramView, param, index, constraintOverride, configOverrides);
			else
				return null;

		case ParamString.WIDGET_LINE_GRAPH:
			if (index == 0)
				return new ParamViewLineGraph(context, paramView, param, index, constraintOverride, configOverrides);
			else
				return null;

			
		default:
			break;
		}
		
		// Hints not handled above get an editor only when the view is editable and not a status
		// view. Otherwise they get a read-only display.
		if (paramView.isParamViewEditable(context, param) && !paramView.isStatus(context)) {
			return new ParamEditorString(context, paramView, param, index, widgetHintOverride, constraintOverride, configOverrides);
		} else {
			return new ParamViewDisplay(context, paramView, param, index, configOverrides);
		}
	}

	/** The component holding the value and updating the value */

	private EntryField<String> entryField = null;

	/**
	 * Set if there is a constraint override even if the default is used.
	 */
	private Constraint constraintOverride;

	private int widgetHintUsed = Param.WIDGET_DEFAULT;
	
	private Integer fillHint = null;

	/**
	 * Constructor.
	 * @param context The context in which this ParamView will be used.
	 * @param paramView The ParamViewOwner for this Paramiew.
	 * @param param The Param for this ParamView.
	 * @param index The array index for this ParamView.
	 * @param widgetHintOverride Overrides the Control to be displayed.
	 * @param constraintOverride Overrides the Constraint used with this ParamView.
	 * @param configOverrides Configuration override properties.
	 */
	public ParamEditorString(IStyledElementContext context, IParamViewManager paramView, Param<?> param, int index, int widgetHintOverride, ConstraintString constraintOverride, Map<String, String> configOverrides)
			throws ParamViewException {
		super(context, paramView, param, index, configOverrides);

		this.constraintOverride = constraintOverride;

		widgetHintUsed = widgetHintOverride != DataView.USE_PARAM_WIDGET ? widgetHintOverride : param.getWidgetHint();
		int precision = getParamPrecision(param);

		// Figure out if there are (or should be) any choices available and if so
		// get them as a list of NamedChoice objects.
		Constraint choiceConstraint = (constraintOverride == null) ? param.getConstraint() : constraintOverride;

		// From here on constraintOverride holds the effective constraint, whether it came from the
		// override or from the Param. It is null only when neither exists. So replaceConstraint's
		// test against oldConstraint also applies when no override was given.
		this.constraintOverride = choiceConstraint;

		// Both choice constraint types are normalised to NamedChoice. A plain string choice uses
		// the same string as name and value. A null or empty string array leaves choices null, so
		// the choice-based widgets below fall back to a text field.
		NamedChoice[] choices = null;
		if (choiceConstraint instanceof ConstraintStringStringChoice) {
			choices = ((ConstraintStringStringChoice) choiceConstraint).getChoices();
		} else if (choiceConstraint instanceof ConstraintStringChoice) {
			String[] strs = ((ConstraintStringChoice) choiceConstraint).getChoices();
			if (strs != null && strs.length > 0) {
				choices = new NamedChoice[strs.length];
				for (int i = 0; i < strs.length; i++) {
					choices[i] = new NamedChoice(strs[i], strs[i]);
				}
			}
		}

		// Construct the entry field
		switch (widgetHintUsed) {
		// A plain string choice list gives a non-strict combo. A string-string choice list uses
		// the constraint's own strictness.
		case Param.WIDGET_DEFAULT:
			if (choiceConstraint instanceof ConstraintStringChoice) {
				entryField = new EntryFieldStringCombo(((ConstraintStringChoice) choiceConstraint).getChoices(),
						precision, (String) param.getValue(getIndex()), false);
			} else if (choiceConstraint instanceof ConstraintStringStringChoice) {
				ConstraintStringStringChoice strStrChoice = (ConstraintStringStringChoice) choiceConstraint;
				entryField = new EntryFieldStringCombo(strStrChoice.getChoices(), precision, (String) param
						.getValue(getIndex()), strStrChoice.isStrict());
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_COLOUR_DOT: {
			String tagValue = param.getValueAsString(index);
			entryField = new EntryFieldIconDisplay(context.getControlFormatter(), precision, tagValue);
			break;
		}
		
		case ParamString.WIDGET_RICH_TEXT_LABEL: {
			String displayString = param.getValueAsString(index);
			entryField = new EntryFieldRichLabel(displayString, context.getControlFormatter());
			break;
		}

		case ParamString.WIDGET_COMBO_ENTRY:
			if (choiceConstraint instanceof ConstraintStringChoice) {
				entryField = new EntryFieldStringCombo(((ConstraintStringChoice) choiceConstraint).getChoices(),
						precision, (String) param.getValue(getIndex()), false);
			} else if (choices != null) {
				ConstraintStringStringChoice strStrChoice = (ConstraintStringStringChoice) choiceConstraint;
				entryField = new EntryFieldStringCombo(strStrChoice.getChoices(), precision, (String) param.getValue(
						getIndex()), strStrChoice.isStrict());
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_MULTILINE_TEXT_ENTRY:
			entryField = new EntryFieldMultiLineTextField(precision, (String) param.getValue(index));
			((EntryFieldMultiLineTextField) entryField).setInstantUpdate("true"
					.equals(getConfigProperty("w.immediate")));
			break;

		case ParamString.WIDGET_BUTTON_TOGGLE_STR:

		case ParamString.WIDGET_CHECKBOX_STR:
			// Fewer than two choices cannot form an off/on pair, so the field falls back to a text
			// field.
			if (choices != null && choices.length >= 2) {
				// The first choice is the off value and the second choice is the on value.
				NamedChoice fVal = choices[0];
				NamedChoice tVal = choices[1];

				entryField = EntryFieldToggleButton.createStringToggle((String) param.getValue(getIndex()), tVal, fVal,
						context.getControlFormatter(), widgetHintUsed == ParamString.WIDGET_CHECKBOX_STR, "true"
								.equals(getConfigProperty("w.instantoff")));
			} // else the choices are not known, so default to a text field.
			break;

		case ParamString.WIDGET_RADIO_HORIZONTAL_STR:
			if (choices != null) {
				entryField = EntryFieldRadio.createStringRadio(choices, (String) param.getValue(getIndex()), true,
						false, context.getControlFormatter());
			}
			break;
			
		case ParamString.WIDGET_RADIO_VERTICAL_STR:
			if (choices != null) {
				entryField = EntryFieldRadio.createStringRadio(choices, (String) param.getValue(getIndex()), false,
						false, context.getControlFormatter());
			}
			break;

		case ParamString.WIDGET_RADIO_TOGGLE_BUTTONS_STR:
			if (choices != null) {
				entryField = EntryFieldRadio.createStringRadio(choices, (String) param.getValue(getIndex()),
						true, true, context.getControlFormatter());
			}
			break;
			
		case ParamString.WIDGET_LIST_STR:
			if (choices != null) {
				// Check if row height is specified in config properties.
				Integer rowHeight = null;
				String rh = getConfigProperty("w.rowheight");
				if (rh != null) {
					// The row height is run through BasicIDFixer before being parsed as an
					// integer. With no w.rowheight property it stays null.
					rowHeight = StringParseUtils.parseIntSafe(BasicIDFixer.fix(rh, context));
				}
				entryField = EntryFieldList.createStringList(choices, (String) param.getValue(getIndex()), context
						.getControlFormatter(), rowHeight, "true".equals(getConfigProperty("w.hgrid")));
			} // else the choices are not known, so default to a text field.
			break;

		case ParamString.WIDGET_TREE_STR:
		case ParamString.WIDGET_TREE_POPUP_STR:
			if (choices != null) {
				// Check if touch tree menus are specified in config properties.
				if ("true".equals(getConfigProperty(PROP_TOUCH_TREE))) {
					entryField = EntryFieldTouchTree.createStringTree(null, choices,
							(String) param.getValue(getIndex()), context.getControlFormatter(),
							widgetHintUsed == ParamString.WIDGET_TREE_POPUP_STR);
				} else {
					entryField = EntryFieldTree.createStringTree(null, choices, (String) param.getValue(getIndex()),
							context.getControlFormatter(), widgetHintUsed == ParamString.WIDGET_TREE_POPUP_STR);
				}
			}
			break;
			
		case ParamString.WIDGET_OGSCRIPT: {
			entryField = new EntryFieldOGScript((String) param.getValue(getIndex()), context,
					getConfigProperty(PROP_APPLY_SCRIPT), getConfigProperty(PROP_CANCEL_SCRIPT),
					"true".equals(getConfigProperty(PROP_HIDE_BUTTONS)));
			break;
		}
		
		case ParamString.WIDGET_FILE_PICKER: {
			String[] fileTypes = null;
			String typeStr = getConfigProperty(PROP_FILE_TYPES);
			if (typeStr != null && !typeStr.isEmpty()) {
				// This splits on commas and trims whitespace on either side of each comma. For
				// example "png , jpg" gives ["png", "jpg"]. Whitespace at the very start or end of
				// the whole string is kept.
				fileTypes = typeStr.split("\\s*\\Q,\\E\\s*");
			}
			// PROP_REMOVE is the only flag that defaults to true: any value other than "false"
			// enables it. The other flags need exactly "true".
			entryField = new EntryFieldFilePicker((String) param.getValue(getIndex()), context, fileTypes,
					getConfigProperty(PROP_BUTTON_STYLE), getConfigProperty(PROP_LABEL_STYLE),
					getConfigProperty(PROP_BUTTON_NAME), "true".equals(getConfigProperty(PROP_IMAGES)),
					(! "false".equals(getConfigProperty(PROP_REMOVE))), // default is true
					("true".equals(getConfigProperty(PROP_ABSOLUTE))),
					("true".equals(getConfigProperty(PROP_NO_URI))),
					("true".equals(getConfigProperty(PROP_SAVE))),
					("true".equals(getConfigProperty(PROP_NOTEXT)))
			);
			
			break;
		}
		
		case ParamString.WIDGET_SPINNER:
			if (choices != null) {
				// Sliders, the date picker and the time field fix fillHint here, and getFillHint
				// returns it ahead of its own rules. Spinner, wheel and fader use 0, horizontal
				// sliders 4, vertical sliders 8.
				fillHint = DataView.FILL_NONE;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.Spinner, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_SLIDER_HORIZONTAL:
			if (choices != null) {
				fillHint = DataView.FILL_GREEDY_HORIZONTAL;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.HorizontalSlider, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
			if (choices != null) {
				fillHint = DataView.FILL_GREEDY_HORIZONTAL;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.HorizontalSliderNoLabel, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_SLIDER_VERTICAL:
			if (choices != null) {
				fillHint = DataView.FILL_GREEDY_VERTICAL;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.VerticalSlider, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_SLIDER_VERTICAL_NO_LABEL:
			if (choices != null) {
				fillHint = DataView.FILL_GREEDY_VERTICAL;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.VerticalSliderNoLabel, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_TOUCH_WHEEL:
			if (choices != null) {
				fillHint = DataView.FILL_NONE;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.TouchWheel, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
			
		case ParamString.WIDGET_VERTICAL_FADER:
			if (choices != null) {
				fillHint = DataView.FILL_NONE;
				entryField = EntryFieldChoiceSlider.createStringEntry((String) param.getValue(getIndex()), choices,
						SliderConfiguration.SliderType.FaderBar, getContext().getControlFormatter(),
						copyConfigProperties(SliderConfiguration.SLIDER_PROPS));
			} // else the choices are not known, so default to a text field.
			break;
		
		case ParamString.WIDGET_DATEPICKER:
			fillHint = DataView.FILL_NONE;
			entryField = EntryFieldOtherDatePicker.createStringDatePicker((String) param.getValue(getIndex()), getConfigProperty("w.format"));
			break;
			
		case ParamString.WIDGET_TIMEPICKER:
			fillHint = DataView.FILL_NONE;
			entryField = new EntryFieldTime((String) param.getValue(getIndex()), getConfigProperty("w.format"),
					getConfigProperty(PROP_FRAMERATE),
					Boolean.valueOf(getConfigProperty(PROP_RESTRICTED)).booleanValue());
			break;
		
		case ParamString.WIDGET_STYLE: {
			entryField = new EntryFieldStyle((String) param.getValue(getIndex()), getConfigProperty("prefix"), context);
			break;
		}
		
		default:
			break;
		}

		// Any hint that built no field, including choice hints with no usable choices, ends up as
		// a single-line text field sized by precision.
		if (entryField == null) // default to a single line text field
		{
			entryField = new EntryFieldString(precision, (String) param.getValue(getIndex()),
					widgetHintUsed == ParamString.WIDGET_PASSWORD, getConfigProperty("w.format"));
			((EntryFieldString) entryField).setInstantUpdate("true".equals(getConfigProperty("w.immediate")));
		}

		setEntryField(entryField);

		// Forward edits made in the entry field to the ParamString.
		if (getParam() instanceof ParamString) {
			// The Param is fetched again on each change because the view may since have been given
			// a different Param. Encoding failures are printed and the field is reset to the Param's value.
			entryField.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Param<?> param = getParam();
					if (param instanceof ParamString) {
						try {
							((ParamString) param).requestChange(entryField.getValue(), getIndex());
						} catch (ParameterEncodingException ex) {
							ex.printStackTrace();
							displayParamValue(param);
						}
					}
				}
			});
		}

	}

	/**
	 * Redisplays the value for a new Param and/or a new index. Should be redefined in the subclasses to display the string value of the
	 * Param (set by setParam and setIndex that still holds values for the previous Param and index.
	 * 
	 * @param param
	 *            The Param to display. May be null, in which case nothing is displayed.
	 */
	protected void displayParamValue(Param<?> param) {
		// Nothing is shown for a null Param or before a field exists. A null value leaves the
		// field's current text in place.
		if (param != null && entryField != null) {
			String val = (String) param.getValue(getIndex());
			// Rich labels and icon displays were built from getValueAsString in the constructor,
			// so they are refreshed the same way.
			if (entryField instanceof EntryFieldRichLabel || entryField instanceof EntryFieldIconDisplay) {
				val = param.getValueAsString(getIndex());
			}
			if (val != null) {
				entryField.setValue(val);
			}
		}
	}
	
	/**
	 * @see com.tallarix.gear.dashlight.DataView#getControl()
	 */
	public JComponent getControl() {
		if (entryField == null)
			return null;
		else
			return entryField.getControl();
	}

	/**
	 * @see com.tallarix.gear.dashlight.DataView#getFillHint()
	 */
	public int getFillHint() {
		if (fillHint != null)
			return fillHint;
		
		// Without a fixed fillHint, hint 13 always fills 1, hint 12 fills 1 only in a status view,
		// and everything else fills 0.
		if (widgetHintUsed == ParamString.WIDGET_COLOUR_DOT && getOwner().isStatus(getContext()) ) {
			return DataView.FILL_HORIZONTAL;
		} else if (widgetHintUsed == ParamString.WIDGET_RICH_TEXT_LABEL) {
			return DataView.FILL_HORIZONTAL;
		} else {
			return DataView.FILL_NONE;
		}
	}
	
	/**
	 * @see com.tallarix.gear.dashlight.ParamViewBase#paramStructureChanged(com.tallarix.gear.param.Param,
	 *      java.lang.String, java.lang.Object, java.lang.Object)
	 */
	public boolean paramStructureChanged(Param<?> param, String propertyName, Object oldValue, Object newValue) {
		// Check if the Parameter constraint has changed.
		Param<?> myParam = getParam();
		// Only a "Choices" change on this view's own Param is handled here; everything else goes
		// to the superclass.
		if (param == myParam && "Choices".equals(propertyName)) {
			EntryField<?> ef = getEntryField();
			if (ef instanceof EntryFieldStringCombo || ef instanceof ICanUpdateChoices) {
				// Any changes in the choices need to be reflected in the EntryFieldStringCombo rather than
				// just repainting the field.
				Constraint oldC = (Constraint) oldValue;
				Constraint newC = (Constraint) newValue;
				// A result of 0 means the field already took the new choices in place.
				if (replaceConstraint(oldC, newC) == 0) {
					// prevent repainting the field.
					return true;
				} else {
					return false;
				}
			} else {
				// Fields that cannot take new choices just redisplay the current value.
				displayParamValue(getParam());
				return true;
			}
		}
		return super.paramStructureChanged(param, propertyName, oldValue, newValue);
	}

	/**
	 * @see com.tallarix.gear.dashlight.paramView#replaceConstraint(com.tallarix.gear.param.Constraint,
	 *      com.tallarix.gear.param.Constraint)
	 */
	public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		// New choices are applied only if this view has no effective constraint or is still
		// showing the one being replaced.
		if (constraintOverride == null || constraintOverride == oldConstraint) {
			if (newConstraint instanceof ConstraintStringChoice) {
				EntryField<?> ef = getEntryField();
				if (ef instanceof EntryFieldStringCombo) {
					if (((EntryFieldStringCombo) ef).updateChoices(((ConstraintStringChoice) newConstraint).getChoices())) {
						// constraintOverride is moved to the new constraint only when one was
						// held. A null value stays null.
						if (constraintOverride != null)
							constraintOverride = newConstraint;
						// The entry field is updated from the modified Constraint, but still needs to be painted.
						paramChanged(getParam());
						return 0;
					} // else, let default stuff happen
				} else if (ef instanceof ICanUpdateChoices) {
					String[] strs = ((ConstraintStringChoice) newConstraint).getChoices();
					// An empty or null choice list is not pushed to the field; the superclass
					// handles it instead.
					if (strs != null && strs.length > 0) {
						NamedChoice[] choices = new NamedChoice[strs.length];
						for (int i = 0; i < strs.length; i++) {
							choices[i] = new NamedChoice(strs[i], strs[i]);
						}
						if (((ICanUpdateChoices) ef).updateChoices(choices, getIndex())) {
							if (constraintOverride != null)
								constraintOverride = newConstraint;
							// The entry field is updated from the modified Constraint, but still needs to be painted.
							paramChanged(getParam());
							return 0;
						} // else, let default stuff happen
					}
				}
			} else if (newConstraint instanceof ConstraintStringStringChoice) {
				EntryField<?> ef = getEntryField();
				if ((ef instanceof ICanUpdateChoices)
						&& ((ICanUpdateChoices) ef).updateChoices(((ConstraintStringStringChoice) newConstraint)
								.getChoices(), getIndex())) {
					if (constraintOverride != null)
						constraintOverride = newConstraint;
					// The entry field is updated from the modified Constraint, but still needs to be painted.
					paramChanged(getParam());
					return 0;
				} // else, let default stuff happen
			}
		}

		// Reached whenever the field could not take the new choices itself, or the constraint type
		// is not a string choice type.
		return super.replaceConstraint(oldConstraint, newConstraint);
	}

	/**
	 * Returns the precision to be used in displaying the params. For a ParamString this is its precision. For a
	 * ParamNumber with integer choices it is the length of the longest choice name. Otherwise, it returns a precision of 20.
	 */
	protected int getParamPrecision(Param<?> param) {
		// 20 is the fallback width for Params that are neither a ParamString nor a ParamNumber
		// with integer choices.
		int precision = 20;

		if (param instanceof ParamString) {
			return ((ParamString) param).getPrecision();
		} else if (param instanceof ParamNumber) {
			Constraint c = param.getConstraint();
			if (c instanceof ConstraintIntChoice) {
				// The precision is the longest choice name, for example 6 for "Low" and "Medium".
				// Null names are skipped, and no choices at all gives 0.
				precision = 0;
				for (NamedChoice choice : ((ConstraintIntChoice) c).getChoices()) {
					if (choice.getName() != null && choice.getName().length() > precision) {
						precision = choice.getName().length();
					}
				}
			}
		}

		return precision;
	}
	
	/**
	 * Returns true if the value of this ParamView should not be changed because the
	 * user doesn't have read/write permissions (or some other similar reason). Rich labels
	 * and icon displays are never rights locked.
	 * @see ParamView#isRightsLocked()
	 */
	public boolean isRightsLocked() {
		if (entryField instanceof EntryFieldRichLabel || entryField instanceof EntryFieldIconDisplay)
			return false;
		else
			return super.isRightsLocked();
	}

	public int getWidgetHint() {
		return widgetHintUsed;
	}
	
	public Constraint getConstraint() {
		return this.constraintOverride;
	}
}
