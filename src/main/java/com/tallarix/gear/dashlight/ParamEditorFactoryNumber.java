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
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;

import java.util.Map;

/**
 * Picks the view or editor for a numeric parameter from its widget hint, its constraint and
 * whether the owner is editable or in status mode. Returns null when no view applies.
 */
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

	    // This check reads the parameter's own hint and constraint, not the overrides. An int with
	    // hint 15 or 16 and a choice constraint always becomes a label.
	    if (param instanceof ParamInt) {
            int hint = param.getWidgetHint();

            switch (hint) {
                case 15:
                case 16:
                    if (param.getConstraint() instanceof ConstraintIntChoice) {
                        return new ParamViewLabel(context, dvOwner, param, index, false, true, constraintOverride, configOverrides);
                    }
                    //$FALL-THROUGH$
                default:
                    break;
            }
        }
	    
        // Table, EQ graph and script table views cover every element, so only index 0 gets one and
        // other indexes return null.
        if (hintOverride == 36) {
            if (index == 0) {
                return new NewParamViewTable(context, dvOwner, param, index, constraintOverride, configOverrides);
            } else {
                return null;
            }
        }
        if (hintOverride == 46) {
            if (index == 0) {
                return new ParamViewEQGraph(context, dvOwner, param, index, constraintOverride, configOverrides);
            } else {
                return null;
            }
        }

        if (hintOverride == 101) {
            if (index == 0) {
                return new ParamViewScriptTable(context, dvOwner, param, index, constraintOverride, configOverrides);
            } else {
                return null;
            }
        }
        
		ConstraintNumber constraint = param.getConstraint();

        // From here on, a supplied override replaces the parameter's constraint.
        if (constraintOverride != null) {
            constraint = constraintOverride;
        }

        int widgetHint = fixWidgetHint(param, index, hintOverride, constraint);

		// Alarm tables are tested before the editable and status checks, so an alarm view appears
		// even in status mode.
		if ((constraint instanceof AlarmTable) && (param instanceof ParamInt)) {
			return new ParamViewAlarm(context, dvOwner, (ParamInt) param, index, (AlarmTable) constraint, configOverrides);
		}
		// Null is returned only when the view is not editable (or is status), the hint is 0, and
		// the constraint is a choice with at most one entry.
		if ((dvOwner.isParamViewEditable(context, param) && (!dvOwner.isStatus(context))) || (widgetHint != 0)
				|| !(constraint instanceof ConstraintIntChoice) || (((ConstraintIntChoice) constraint).getChoiceCount() > 1)) {
			// A view that is not editable and has hint 0 falls through to a plain display.
			if ((dvOwner.isParamViewEditable(context, param) && (!dvOwner.isStatus(context))) || (widgetHint != 0)) {
				// The ParamInt casts below assume that types 4 and 14 are always int parameters.
				if (((param.getType() == 4)
						|| (param.getType() == 14))
						&& (widgetHint == 14)) {
					return new ParamEditorIP(context, dvOwner, (ParamInt) param, index, configOverrides);
				} else if (((param.getType() == 4)
						|| (param.getType() == 14))
						&& (widgetHint == 23)) {
					return new ParamEditorColorChooser(context, dvOwner, (ParamInt) param, index, false, configOverrides);
				} else if (((param.getType() == 4)
						|| (param.getType() == 14))
						&& (widgetHint == 33)) {
					return new ParamEditorColorChooser(context, dvOwner, (ParamInt) param, index, true, configOverrides);
				} else if (((!dvOwner.isStatus(context)) || (widgetHint == 21))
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
				// An editable view whose hint and constraint match no branch gives no view at all.
				return null;
			}
			return new ParamViewDisplay(context, dvOwner, param, index, configOverrides);
		}

		return null;

	}

	/**
	 * A hint of -1 means use the parameter's own hint. Hints that are invalid for the constraint
	 * become 0, or throw under strict validation.
	 */
	public static int fixWidgetHint(final ParamNumber param, final int index, final int hint, final Constraint constraint) throws ParamViewException {
		int myHint = hint;
		if (myHint == -1) {
			myHint = param.getWidgetHint();
		}

		switch (myHint) {

		// These are appropriate for all types
		case 0:
		case 1:
		case 2:
			return myHint;

		default:
			break;
		}

		// These are valid if a range constraint was supplied
		if ((constraint instanceof ConstraintNumberRange)
				|| (((param.getType() == 12) || (param.getType() == 2))
					&& ((constraint == null) || (constraint instanceof ConstraintNumberNull)))) {
			switch (myHint) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 14:
			case 17:
			case 19:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			case 37:
			case 38:
			case 40:
			case 43:
				return myHint;
			default:
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for range parameter " + param.getOid() + ": " + myHint);
				}
				break;
			}
		}

		// These are valid if no range was supplied
		if (constraint instanceof ConstraintNumberNull) {
			switch (myHint) {
			case 5:
			case 6:
			case 14:
			case 17:
			case 21:
			case 23:
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			case 37:
			case 38:
			case 40:
			case 43:
				return myHint;
			default:
				if (DashUtils.isStrictValidation()) {
					throw new ParamViewException("Invalid widget hint for number parameter " + param.getOid() + ": " + myHint);
				}
				break;
			}

		} else if (constraint instanceof ConstraintIntChoice) {
			// Choice constraints leave the hint to the choice editor's own rules.
			return ParamEditorChoice.fixWidgetHint(param, index, myHint);
		}
		// With no matching rule, the hint falls back to 0, the default that suits every type.
		return 0;
	}

}
