/*
 * Picks the editor or display view for one index of a numeric parameter, and normalizes the widget
 * hint that drives that choice. getDataView first handles cases that skip hint checking: array
 * headers with a choice constraint, and the table, EQ graph and script-table overrides. It then
 * applies any constraint override and calls fixWidgetHint, and walks a chain of tests on
 * editability, status mode, parameter type, hint and constraint kind to pick a view; null means no
 * view for that index. fixWidgetHint turns USE_PARAM_WIDGET into the parameter's own hint and
 * checks it against the constraint kind.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.paramgraph.ParamViewEQGraph;
import com.tallarix.gear.dashlight.paramtable.NewParamViewTable;
import com.tallarix.gear.dashlight.paramtable.ParamViewScriptTable;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;

import java.util.Map;

public class ParamEditorFactoryNumber {

	/**
	 * @param context  the context
	 * @param dvOwner  the param view manager
	 * @param param  the parameter
	 * @param index  the index
	 * @param orientation  the orientation
	 * @param hintOverride  the hint override
	 * @param constraintOverride  the constraint override
	 * @param configOverrides  the config overrides
	 * @return the dataview
	 * @throws ParamViewException when the parameter or hint are not supported
	 */
	public static DataView getDataView(IStyledElementContext context, IParamViewManager dvOwner, ParamNumber param,
	        int index, int orientation, int hintOverride, ConstraintNumber constraintOverride,
	        Map<String, String> configOverrides) throws ParamViewException {

	    // The array-header case reads the parameter's own hint and constraint, not hintOverride or
	    // constraintOverride. An int parameter with a header hint and a choice constraint becomes
	    // a label whatever the caller asked for.
	    if (param instanceof ParamInt) {
            int hint = param.getWidgetHint();

            switch (hint) {
                case ParamNumber.WIDGET_ARRAY_HEADER_VERTICAL:
                case ParamNumber.WIDGET_ARRAY_HEADER_HORIZONTAL:
                    if (param.getConstraint() instanceof ConstraintIntChoice) {
                        return new ParamViewLabel(context, dvOwner, param, index, false, true, constraintOverride, configOverrides);
                    }
                    //$FALL-THROUGH$
                default:
                    break;
            }
        }
	    
        // Table, EQ graph and script-table views are built only for index 0; every other index
        // returns null, so one view is made per parameter.
        if (hintOverride == ParamNumber.WIDGET_TABLE) {
            if (index == 0) {
                return new NewParamViewTable(context, dvOwner, param, index, constraintOverride, configOverrides);
            } else {
                return null;
            }
        }
        if (hintOverride == ParamNumber.WIDGET_EQ_GRAPH) {
            if (index == 0) {
                return new ParamViewEQGraph(context, dvOwner, param, index, constraintOverride, configOverrides);
            } else {
                return null;
            }
        }

        if (hintOverride == Param.WIDGET_SCRIPT_TABLE) {
            if (index == 0) {
                return new ParamViewScriptTable(context, dvOwner, param, index, constraintOverride, configOverrides);
            } else {
                return null;
            }
        }
        
		// From here on the override replaces the parameter's constraint, including in the hint
		// check passed to fixWidgetHint.
		ConstraintNumber constraint = param.getConstraint();

        if (constraintOverride != null) {
            constraint = constraintOverride;
        }

        int widgetHint = fixWidgetHint(param, index, hintOverride, constraint);

		// An alarm-table constraint on an int parameter takes precedence over any widget hint.
		if ((constraint instanceof AlarmTable) && (param instanceof ParamInt)) {
			return new ParamViewAlarm(context, dvOwner, (ParamInt) param, index, (AlarmTable) constraint, configOverrides);
		}
		// This yields null only when the view is not editable (or is in status mode), the hint is
		// default, and the constraint is a choice with at most one choice. For example, a
		// read-only int with a single-choice constraint and default hint shows nothing.
		if ((dvOwner.isParamViewEditable(context, param) && (!dvOwner.isStatus(context))) || (widgetHint != Param.WIDGET_DEFAULT)
				|| !(constraint instanceof ConstraintIntChoice) || (((ConstraintIntChoice) constraint).getChoiceCount() > 1)) {
			// Editable non-status views, or any non-default hint, go through the editor chain.
			// Otherwise the parameter falls to a plain ParamViewDisplay.
			if ((dvOwner.isParamViewEditable(context, param) && (!dvOwner.isStatus(context))) || (widgetHint != Param.WIDGET_DEFAULT)) {
				// The IP and colour chooser editors cast to ParamInt, so they need a 32-bit int
				// type, either scalar or array, as well as the matching hint.
				if (((param.getType() == Param.INT32_PARAM)
						|| (param.getType() == Param.INT32_ARRAY_PARAM))
						&& (widgetHint == ParamNumber.WIDGET_IP_ADDRESS)) {
					return new ParamEditorIP(context, dvOwner, (ParamInt) param, index, configOverrides);
				} else if (((param.getType() == Param.INT32_PARAM)
						|| (param.getType() == Param.INT32_ARRAY_PARAM))
						&& (widgetHint == ParamNumber.WIDGET_COLOR_CHOOSER)) {
					return new ParamEditorColorChooser(context, dvOwner, (ParamInt) param, index, false, configOverrides);
				} else if (((param.getType() == Param.INT32_PARAM)
						|| (param.getType() == Param.INT32_ARRAY_PARAM))
						&& (widgetHint == ParamNumber.WIDGET_COLOR_CHOOSER_POPUP)) {
					return new ParamEditorColorChooser(context, dvOwner, (ParamInt) param, index, true, configOverrides);
				} else if (((!dvOwner.isStatus(context)) || (widgetHint == ParamNumber.WIDGET_TIMER))
						&& (constraint instanceof ConstraintNumberRange)) {
				        return new ParamEditorNumberRange(context, dvOwner, param, index, (ConstraintNumberRange) constraint,widgetHint, configOverrides);
				} else if (!dvOwner.isStatus(context) && (constraint instanceof ConstraintNumberNull)) {
						return new ParamEditorNumberRange(context, dvOwner, param, index, widgetHint, configOverrides);
				} else if ((dvOwner.isStatus(context))
							&& ((param instanceof ParamInt)
									|| (constraint instanceof ConstraintNumberRange)
									|| (constraint instanceof ConstraintNumberNull))) {
					return new ParamViewDisplay(context, dvOwner, param, index, configOverrides);
				} else if ((constraint instanceof ConstraintIntChoice) && (param instanceof ParamInt)) {
					return ParamEditorChoice.getDataView(context, dvOwner, (ParamInt) param, index, orientation,
											widgetHint, (ConstraintIntChoice) constraint, configOverrides);
				}
				// No branch matched; for example, a non-int parameter with a choice constraint
				// gets no view.
				return null;
			}
			return new ParamViewDisplay(context, dvOwner, param, index, configOverrides);
		}

		return null;

	}

	/**
	 * Returns the hint the view should use. The always-valid hints pass through unchanged.
	 * Range-style hints are kept for range constraints or unconstrained INT16 parameters. A
	 * narrower set is kept for null constraints, and choice constraints are delegated. Anything
	 * else becomes WIDGET_DEFAULT, or throws when strict validation is on.
	 */
	public static int fixWidgetHint(final ParamNumber param, final int index, final int hint, final Constraint constraint) throws ParamViewException {
		int myHint = hint;
		// USE_PARAM_WIDGET means the caller defers to the hint declared on the parameter.
		if (myHint == DataView.USE_PARAM_WIDGET) {
			myHint = param.getWidgetHint();
		}

		switch (myHint) {

		// These are appropriate for all types
		case Param.WIDGET_DEFAULT:
		case Param.WIDGET_TEXT_DISPLAY:
		case Param.WIDGET_HIDDEN:
			return myHint;

		default:
			break;
		}

		// These are valid if a range constraint was supplied
		if ((constraint instanceof ConstraintNumberRange)
				|| (((param.getType() == Param.INT16_ARRAY_PARAM) || (param.getType() == Param.INT16_PARAM))
					&& ((constraint == null) || (constraint instanceof ConstraintNumberNull)))) {
			switch (myHint) {
			case ParamNumber.WIDGET_SLIDER_HORIZONTAL:
			case ParamNumber.WIDGET_SLIDER_VERTICAL:
			case ParamNumber.WIDGET_SPINNER:
			case ParamNumber.WIDGET_TEXTBOX:
			case ParamNumber.WIDGET_IP_ADDRESS:
			case ParamNumber.WIDGET_PROGRESS_BAR:
			case ParamNumber.WIDGET_AUDIO_METER:
			case ParamNumber.WIDGET_TIMER:
			case ParamNumber.WIDGET_COLOR_CHOOSER:
			case ParamNumber.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
			case ParamNumber.WIDGET_SLIDER_VERTICAL_NO_LABEL:
			case ParamNumber.WIDGET_VERTICAL_FADER:
			case ParamNumber.WIDGET_TOUCH_WHEEL:
			case ParamNumber.WIDGET_HEX_SPINNER:
			case ParamNumber.WIDGET_ABSOLUTE_POSITIONER:
			case ParamNumber.WIDGET_CROSSHAIR:
			case ParamNumber.WIDGET_COLOR_CHOOSER_POPUP:
			case ParamNumber.WIDGET_JOY_STICK:
			case ParamNumber.WIDGET_SCROLL_HORIZONTAL:
			case ParamNumber.WIDGET_SCROLL_VERTICAL:
			case ParamNumber.WIDGET_JOY_STICK_ABSOLUTE:
			case ParamNumber.WIDGET_DATEPICKER:
				return myHint;
			default:
				// Without strict validation, a rejected hint falls through; unless the constraint
				// is null or a choice, it ends as WIDGET_DEFAULT.
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for range parameter " + param.getOid() + ": " + myHint);
				}
				break;
			}
		}

		// These are valid if no range was supplied
		if (constraint instanceof ConstraintNumberNull) {
			switch (myHint) {
			case ParamNumber.WIDGET_SPINNER:
			case ParamNumber.WIDGET_TEXTBOX:
			case ParamNumber.WIDGET_IP_ADDRESS:
			case ParamNumber.WIDGET_PROGRESS_BAR:
			case ParamNumber.WIDGET_TIMER:
			case ParamNumber.WIDGET_COLOR_CHOOSER:
			case ParamNumber.WIDGET_HEX_SPINNER:
			case ParamNumber.WIDGET_ABSOLUTE_POSITIONER:
			case ParamNumber.WIDGET_CROSSHAIR:
			case ParamNumber.WIDGET_COLOR_CHOOSER_POPUP:
			case ParamNumber.WIDGET_JOY_STICK:
			case ParamNumber.WIDGET_SCROLL_HORIZONTAL:
			case ParamNumber.WIDGET_SCROLL_VERTICAL:
			case ParamNumber.WIDGET_JOY_STICK_ABSOLUTE:
			case ParamNumber.WIDGET_DATEPICKER:
				return myHint;
			default:
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for number parameter " + param.getOid() + ": " + myHint);
				}
				break;
			}

		} else if (constraint instanceof ConstraintIntChoice) {
			// Choice constraints are validated by the choice editor's own rules.
			return ParamEditorChoice.fixWidgetHint(param, index, myHint);
		}
		// Reached for a missing constraint on non-INT16 types, for unknown constraint kinds, or
		// for a hint rejected without strict validation.
		return Param.WIDGET_DEFAULT;
	}

}
