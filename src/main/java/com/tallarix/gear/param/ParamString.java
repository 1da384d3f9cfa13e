/*
 * Defines a parameter whose values are strings, held as an array so one parameter can carry one or
 * many entries. Static tables translate between each integer widget code and its name in both
 * directions, and hand any code or name they do not know to Param. Constraint, precision and
 * maximum length can each be left null on an instance, and the getters then read them from a
 * linked base parameter. That fallback is what lets createLinkedCopy build a copy that only
 * overrides what it passes in. Inputs of any shape are turned into String arrays through
 * doArrayCast and doSingleCast, and arrays are resized by padding with empty strings.
 */
package com.tallarix.gear.param;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamString extends Param<String> {

    /**
     * Each widget code is paired with the name that follows it, and both switches below list every
     * pair. A new widget needs an entry in both, or the name and code will not convert back and
     * forth.
     */
    public static final int WIDGET_TEXT_ENTRY = 3;
    public static final String S_WIDGET_TEXT_ENTRY = "text";

    public static final int WIDGET_PASSWORD = 4;
    public static final String S_WIDGET_PASSWORD = "password";

    public static final int WIDGET_TITLE_LINE = 5;
    public static final String S_WIDGET_TITLE_LINE = "title-line";

    public static final int WIDGET_LINE_ONLY = 6;
    public static final String S_WIDGET_LINE_ONLY = "line";

    public static final int WIDGET_TITLE_ONLY = 7;
    public static final String S_WIDGET_TITLE_ONLY = "title";

    public static final int WIDGET_PAGE_TAB = 8;
    public static final String S_WIDGET_PAGE_TAB = "tab";

    public static final int WIDGET_LICENSE = 9;
    public static final String S_WIDGET_LICENSE = "license";

    public static final int WIDGET_TITLE_HEADER = 10;
    public static final String S_WIDGET_TITLE_HEADER = "header";

    public static final int WIDGET_COMBO_ENTRY = 11;
    public static final String S_WIDGET_COMBO_ENTRY = "combo";

    public static final int WIDGET_COLOUR_DOT = 12;
    public static final String S_WIDGET_COLOUR_DOT = "dot";

    public static final int WIDGET_RICH_TEXT_LABEL = 13;
    public static final String S_WIDGET_RICH_TEXT_LABEL = "html-text";

    public static final int WIDGET_MULTILINE_TEXT_ENTRY = 14;
    public static final String S_WIDGET_MULTILINE_TEXT_ENTRY = "multiline-text";

    public static final int WIDGET_BUTTON_TOGGLE_STR = 15;
    public static final String S_WIDGET_BUTTON_TOGGLE_STR = "toggle";

    public static final int WIDGET_CHECKBOX_STR = 16;
    public static final String S_WIDGET_CHECKBOX_STR = "checkbox";

    public static final int WIDGET_RADIO_HORIZONTAL_STR = 17;
    public static final String S_WIDGET_RADIO_HORIZONTAL_STR = "radio";

    public static final int WIDGET_RADIO_VERTICAL_STR = 18;
    public static final String S_WIDGET_RADIO_VERTICAL_STR = "radio-vertical";

    public static final int WIDGET_RADIO_TOGGLE_BUTTONS_STR = 19;
    public static final String S_WIDGET_RADIO_TOGGLE_BUTTONS_STR = "radio-toggle";

    public static final int WIDGET_LIST_STR = 20;
    public static final String S_WIDGET_LIST_STR = "list";

    public static final int WIDGET_TREE_STR = 31;
    public static final String S_WIDGET_TREE_STR = "tree";

    public static final int WIDGET_TREE_POPUP_STR = 32;
    public static final String S_WIDGET_TREE_POPUP_STR = "tree-popup";

    public static final int WIDGET_COLOR_CHOOSER = 23;
    public static final String S_WIDGET_COLOR_CHOOSER = "color-picker";

    public static final int WIDGET_COLOR_CHOOSER_POPUP = 33;
    public static final String S_WIDGET_COLOR_CHOOSER_POPUP = "color-picker-popup";

    public static final int WIDGET_OGSCRIPT = 34;
    public static final String S_WIDGET_OGSCRIPT = "ogscript";

    public static final int WIDGET_FILE_PICKER = 35;
    public static final String S_WIDGET_FILE_PICKER = "file-picker";

    public static final int WIDGET_SPINNER = 36;
    public static final String S_WIDGET_SPINNER = "spinner";

    public static final int WIDGET_SLIDER_HORIZONTAL = 37;
    public static final String S_WIDGET_SLIDER_HORIZONTAL = "slider-horizontal";

    public static final int WIDGET_SLIDER_VERTICAL = 38;
    public static final String S_WIDGET_SLIDER_VERTICAL = "slider-vertical";

    public static final int WIDGET_SLIDER_HORIZONTAL_NO_LABEL = 39;
    public static final String S_WIDGET_SLIDER_HORIZONTAL_NO_LABEL = "slider-horizontal-nolabel";

    public static final int WIDGET_SLIDER_VERTICAL_NO_LABEL = 40;
    public static final String S_WIDGET_SLIDER_VERTICAL_NO_LABEL = "slider-vertical-nolabel";

    public static final int WIDGET_TOUCH_WHEEL = 41;
    public static final String S_WIDGET_TOUCH_WHEEL = "wheel";

    public static final int WIDGET_VERTICAL_FADER = 42;
    public static final String S_WIDGET_VERTICAL_FADER = "fader";

    public static final int WIDGET_DATEPICKER = 43;
    public static final String S_WIDGET_DATEPICKER = "date-picker-string";

    public static final int WIDGET_TIMEPICKER = 44;
    public static final String S_WIDGET_TIMEPICKER = "time-picker";

    public static final int WIDGET_STYLE = 45;
    public static final String S_WIDGET_STYLE = "style";

    /**
     * These two codes have no name constant and appear in neither switch.
     */
    public static final int WIDGET_NAME_OVERRIDE_APPEND = 0;
    public static final int WIDGET_NAME_OVERRIDE_REPLACE = 1;

    public static final int WIDGET_EQ_GRAPH = 46;
    public static final String S_WIDGET_EQ_GRAPH = "eq-graph";

    public static final int WIDGET_LINE_GRAPH = 47;
    public static final String S_WIDGET_LINE_GRAPH = "line-graph";

    /**
     * Matching is exact and case-sensitive because a switch on String uses equals, so
     * "radio-vertical" gives 18 while "Radio" matches nothing here. A null name returns
     * defaultReturn straight away, before the switch, which would otherwise throw on null.
     */
    public static Integer widgetFromString(String widget, Integer defaultReturn) {
        if (widget == null) return defaultReturn;
        switch (widget) {
            case S_WIDGET_TEXT_ENTRY: 				return WIDGET_TEXT_ENTRY;
            case S_WIDGET_PASSWORD: 				return WIDGET_PASSWORD;
            case S_WIDGET_TITLE_LINE: 				return WIDGET_TITLE_LINE;
            case S_WIDGET_LINE_ONLY: 				return WIDGET_LINE_ONLY;
            case S_WIDGET_TITLE_ONLY: 				return WIDGET_TITLE_ONLY;
            case S_WIDGET_PAGE_TAB: 				return WIDGET_PAGE_TAB;
            case S_WIDGET_LICENSE: 					return WIDGET_LICENSE;
            case S_WIDGET_TITLE_HEADER: 			return WIDGET_TITLE_HEADER;
            case S_WIDGET_COMBO_ENTRY: 				return WIDGET_COMBO_ENTRY;
            case S_WIDGET_COLOUR_DOT: 				return WIDGET_COLOUR_DOT;
            case S_WIDGET_RICH_TEXT_LABEL: 			return WIDGET_RICH_TEXT_LABEL;
            case S_WIDGET_MULTILINE_TEXT_ENTRY: 	return WIDGET_MULTILINE_TEXT_ENTRY;
            case S_WIDGET_BUTTON_TOGGLE_STR: 		return WIDGET_BUTTON_TOGGLE_STR;
            case S_WIDGET_CHECKBOX_STR: 			return WIDGET_CHECKBOX_STR;
            case S_WIDGET_RADIO_HORIZONTAL_STR: 	return WIDGET_RADIO_HORIZONTAL_STR;
            case S_WIDGET_RADIO_VERTICAL_STR: 		return WIDGET_RADIO_VERTICAL_STR;
            case S_WIDGET_RADIO_TOGGLE_BUTTONS_STR: return WIDGET_RADIO_TOGGLE_BUTTONS_STR;
            case S_WIDGET_LIST_STR: 				return WIDGET_LIST_STR;
            case S_WIDGET_TREE_STR: 				return WIDGET_TREE_STR;
            case S_WIDGET_TREE_POPUP_STR: 			return WIDGET_TREE_POPUP_STR;
            case S_WIDGET_COLOR_CHOOSER: 			return WIDGET_COLOR_CHOOSER;
            case S_WIDGET_COLOR_CHOOSER_POPUP: 		return WIDGET_COLOR_CHOOSER_POPUP;
            case S_WIDGET_OGSCRIPT: 				return WIDGET_OGSCRIPT;
            case S_WIDGET_FILE_PICKER: 				return WIDGET_FILE_PICKER;
            case S_WIDGET_SPINNER: 					return WIDGET_SPINNER;
            case S_WIDGET_SLIDER_HORIZONTAL: 		return WIDGET_SLIDER_HORIZONTAL;
            case S_WIDGET_SLIDER_VERTICAL: 			return WIDGET_SLIDER_VERTICAL;
            case S_WIDGET_SLIDER_HORIZONTAL_NO_LABEL: return WIDGET_SLIDER_HORIZONTAL_NO_LABEL;
            case S_WIDGET_SLIDER_VERTICAL_NO_LABEL: return WIDGET_SLIDER_VERTICAL_NO_LABEL;
            case S_WIDGET_TOUCH_WHEEL:              return WIDGET_TOUCH_WHEEL;
            case S_WIDGET_VERTICAL_FADER: 			return WIDGET_VERTICAL_FADER;
            case S_WIDGET_DATEPICKER:               return WIDGET_DATEPICKER;
            case S_WIDGET_TIMEPICKER:               return WIDGET_TIMEPICKER;
            case S_WIDGET_STYLE:               		return WIDGET_STYLE;
            case S_WIDGET_EQ_GRAPH:                 return WIDGET_EQ_GRAPH;
            case S_WIDGET_LINE_GRAPH:               return WIDGET_LINE_GRAPH;
        }
        // Names not listed above go to the base table with the same default, so widget names
        // shared by all parameter types still resolve.
        return Param.widgetFromString(widget, defaultReturn);
    }

    /**
     * Reverse of widgetFromString, so 18 gives "radio-vertical"; unlisted codes go to
     * Param.stringFromWidget.
     */
    public static String stringFromWidget(int widget) {
        switch (widget) {
            case WIDGET_TEXT_ENTRY: 				return S_WIDGET_TEXT_ENTRY;
            case WIDGET_PASSWORD: 					return S_WIDGET_PASSWORD;
            case WIDGET_TITLE_LINE: 				return S_WIDGET_TITLE_LINE;
            case WIDGET_LINE_ONLY: 					return S_WIDGET_LINE_ONLY;
            case WIDGET_TITLE_ONLY: 				return S_WIDGET_TITLE_ONLY;
            case WIDGET_PAGE_TAB: 					return S_WIDGET_PAGE_TAB;
            case WIDGET_LICENSE: 					return S_WIDGET_LICENSE;
            case WIDGET_TITLE_HEADER: 				return S_WIDGET_TITLE_HEADER;
            case WIDGET_COMBO_ENTRY: 				return S_WIDGET_COMBO_ENTRY;
            case WIDGET_COLOUR_DOT: 				return S_WIDGET_COLOUR_DOT;
            case WIDGET_RICH_TEXT_LABEL: 			return S_WIDGET_RICH_TEXT_LABEL;
            case WIDGET_MULTILINE_TEXT_ENTRY: 		return S_WIDGET_MULTILINE_TEXT_ENTRY;
            case WIDGET_BUTTON_TOGGLE_STR: 			return S_WIDGET_BUTTON_TOGGLE_STR;
            case WIDGET_CHECKBOX_STR: 				return S_WIDGET_CHECKBOX_STR;
            case WIDGET_RADIO_HORIZONTAL_STR: 		return S_WIDGET_RADIO_HORIZONTAL_STR;
            case WIDGET_RADIO_VERTICAL_STR: 		return S_WIDGET_RADIO_VERTICAL_STR;
            case WIDGET_RADIO_TOGGLE_BUTTONS_STR: 	return S_WIDGET_RADIO_TOGGLE_BUTTONS_STR;
            case WIDGET_LIST_STR: 					return S_WIDGET_LIST_STR;
            case WIDGET_TREE_STR: 					return S_WIDGET_TREE_STR;
            case WIDGET_TREE_POPUP_STR: 			return S_WIDGET_TREE_POPUP_STR;
            case WIDGET_COLOR_CHOOSER: 				return S_WIDGET_COLOR_CHOOSER;
            case WIDGET_COLOR_CHOOSER_POPUP: 		return S_WIDGET_COLOR_CHOOSER_POPUP;
            case WIDGET_OGSCRIPT: 					return S_WIDGET_OGSCRIPT;
            case WIDGET_FILE_PICKER: 				return S_WIDGET_FILE_PICKER;
            case WIDGET_SPINNER: 					return S_WIDGET_SPINNER;
            case WIDGET_SLIDER_HORIZONTAL: 			return S_WIDGET_SLIDER_HORIZONTAL;
            case WIDGET_SLIDER_VERTICAL: 			return S_WIDGET_SLIDER_VERTICAL;
            case WIDGET_SLIDER_HORIZONTAL_NO_LABEL:	return S_WIDGET_SLIDER_HORIZONTAL_NO_LABEL;
            case WIDGET_SLIDER_VERTICAL_NO_LABEL: 	return S_WIDGET_SLIDER_VERTICAL_NO_LABEL;
            case WIDGET_TOUCH_WHEEL: 	            return S_WIDGET_TOUCH_WHEEL;
            case WIDGET_VERTICAL_FADER: 			return S_WIDGET_VERTICAL_FADER;
            case WIDGET_DATEPICKER:                 return S_WIDGET_DATEPICKER;
            case WIDGET_TIMEPICKER:                 return S_WIDGET_TIMEPICKER;
            case WIDGET_STYLE:                 		return S_WIDGET_STYLE;
            case WIDGET_EQ_GRAPH:                   return S_WIDGET_EQ_GRAPH;
            case WIDGET_LINE_GRAPH:                 return S_WIDGET_LINE_GRAPH;
        }
        return Param.stringFromWidget(widget);
    }
    @SuppressWarnings("unused")
    private static Logger cat = LoggerFactory.getLogger(ParamString.class);

    /**
     * Null means no constraint of its own, and getConstraint then reads the base's constraint.
     */
    private ConstraintString constraint = null;

    @Override
    public ConstraintString getConstraint() {
        // An own constraint always wins. The base is consulted only when this field is null, and
        // its constraint is cast to ConstraintString. With neither present the result is null.
        if (constraint == null) {
            Param<?> p = getBase();
            if (p != null) {
                return (ConstraintString)p.getConstraint();
            }
        }

        return constraint;
    }

    /**
     * Every change of constraint also runs updateConstraintMonitor, so the field should not be
     * assigned directly.
     */
    protected void setConstraint(ConstraintString constraint) {
        this.constraint = constraint;
        updateConstraintMonitor();
    }

    protected ParamString(ParamOwner device, String pname, ObjectID poid, Integer paccess, int type, Integer widgetHint, String[] pval, Integer maxLength, Integer precision, ConstraintString constraint, ParamString base) {
        super(device, pname, poid, paccess, type, widgetHint);

        // The value is set before maxLength and precision are copied in. At this point precision
        // still holds its field default of 0 and maxLength is null.
        setValue(device, pval, true, UpdateType.Init);
        this.maxLength = maxLength;
        this.precision = precision;

        setConstraint(constraint);

        // The constraint is applied once before and once after setBase. The second call reruns
        // updateConstraintMonitor with the base already linked.
        if (base != null) {
            setBase(base);
            // Set again once the base is linked
            setConstraint(constraint);
        }

        // initComplete runs last, after value, limits, constraint and base are all in place.
        initComplete();

    }

    /**
     * Null means read precision from the base. The constructor overwrites the default of 0 with
     * whatever it is given, including null.
     */
    private Integer precision = 0;

    /**
     * Shorthand with no constraint and no base.
     */
    public ParamString(ParamOwner device, String pname, ObjectID poid, Integer paccess, int type, Integer widgetHint, String[] pval, Integer maxLength, Integer precision) {
        this(device, pname, poid, paccess, type, widgetHint, pval, maxLength, precision, null);
    }

    /**
     * Create a ParamString instance populated with some data (leave null to create with no content).
     *
     * @param constraint (Use null if not-required)
     */
    public ParamString(ParamOwner device, String pname, ObjectID poid, Integer paccess, int type, Integer widgetHint, String[] pval, Integer maxLength, Integer precision, ConstraintString constraint) {
        // Shorthand with no base, so null limits here resolve to 0 in the getters.
        this(device, pname, poid, paccess, type, widgetHint, pval, maxLength, precision, constraint, null);
    }

    /**
     * A null precision takes the base's value, or 0 with no base. A positive precision is returned
     * as is. A precision of 0 falls back to the maximum length unless this is an array parameter,
     * which returns 0. For example, precision 0 and maxLength 64 on a single string give 64.
     */
    public int getPrecision() {
        if (precision == null) {
            Param<?> p = getBase();
            if (p != null) {
                return ((ParamString)p).getPrecision();
            } else {
                return 0;
            }
        }

        if (isArrayParameter() || precision > 0) {
            return precision;
        } else {
            return getMaxLength();
        }
    }

    /**
     * Null means read the maximum length from the base; getMaxLength gives 0 if there is no base.
     */
    private Integer maxLength;

    public int getMaxLength() {
        if (maxLength == null) {
            Param<?> p = getBase();
            if (p != null) {
                return ((ParamString)p).getMaxLength();
            } else {
                return 0;
            }
        }

        return maxLength;
    }

    @Override
    public boolean isArrayParameter() {
        // A parameter counts as an array if it has more than one element or is declared as a
        // string array type. So a string array type with a single element is still an array.
        return getElementCount() > 1 || getType() == Param.STRING_ARRAY_PARAM;
    }

    @Override
    public String getValueAsString(String value) {
        // A null value shows as an empty string rather than "null".
        if (value == null) {
            return "";
        }

        ConstraintString c = getConstraint();

        // Only a string-to-string choice constraint changes the display text, by mapping the
        // stored value through getStringOf. Every other constraint leaves the value unchanged.
        if (c instanceof ConstraintStringStringChoice) {
            return ((ConstraintStringStringChoice)c).getStringOf(value);
        }

        return value;
    }

    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
    	// Both constraints must be plain string choices. The current constraint is replaced only
    	// when oldConstraint is the very same object, but listeners are notified either way. The
    	// method returns 2 if a listener's notification returns false and 0 otherwise.
    	if(oldConstraint instanceof ConstraintStringChoice && newConstraint instanceof ConstraintStringChoice) {
            if (oldConstraint == getConstraint()) {
                // Replace the current choice
                setConstraint((ConstraintStringChoice)newConstraint);
            }

            if (!getListenerManager().fireParamStructureChanged(this, "Choices", oldConstraint, newConstraint)) {
                return 2;
            }
	        return 0;
	    }
        // Same handling for string-to-string choice constraints. Any other pairing is passed to
        // Param.replaceConstraint.
        if (oldConstraint instanceof ConstraintStringStringChoice && newConstraint instanceof ConstraintStringStringChoice) {
    		if (oldConstraint == getConstraint()) {
                // Replace the current choice
                setConstraint((ConstraintStringStringChoice)newConstraint);
            }

            if (!getListenerManager().fireParamStructureChanged(this, "Choices", oldConstraint, newConstraint)) {
                return 2;
            }
	        return 0;
	    }

        return super.replaceConstraint(oldConstraint, newConstraint);
    }

    @Override
    public String [] createResizedArray(String [] oldValues, int newSize) {
        // A negative size returns the same array object unresized.
        if (newSize < 0) {
            return oldValues;
        }

        // Existing entries are kept up to the smaller of the two lengths, so shrinking cuts off
        // the tail.
        String [] newValues = new String[newSize];
        if (oldValues != null) {
            System.arraycopy(oldValues, 0, newValues, 0, Math.min(oldValues.length, newSize));
        }

        String insertValue = "";

        // Padding starts at the old length, so only new slots are filled. Growing from 2 to 5 sets
        // indices 2 to 4 to "". When shrinking, i already exceeds the new length and nothing is
        // filled. With a null array every slot gets "".
        int i = (oldValues != null) ? oldValues.length : 0;
        while(i < newValues.length) {
            newValues[i] = insertValue;
            i++;
        }

        return newValues;
    }

    @Override
    public boolean isUIOnly() {
        // Only these five layout widgets (line, tab, header, title line, title) mark the parameter
        // as UI-only; every other widget code returns false.
        int widget = getWidgetHint();
        return widget == WIDGET_LINE_ONLY || widget == WIDGET_PAGE_TAB || widget == WIDGET_TITLE_HEADER || widget == WIDGET_TITLE_LINE || widget == WIDGET_TITLE_ONLY;
    }

    @Override
    public String[] doArrayCast(Object o) throws ParameterEncodingException {
        // A String array is copied, so the result never shares storage with the caller's array.
        if (o instanceof String[]) {
            return Arrays.copyOf((String[])o, ((String[])o).length);
        }

        // Other object arrays are converted element by element through doSingleCast, so {1, null}
        // becomes {"1", ""}.
        if (o instanceof Object[]) {
            Object[] array = (Object[])o;
            String[] ret = new String[array.length];
            for (int i = 0; i < ret.length; ++i) {
                ret[i] = doSingleCast(array[i]);
            }
            return ret;
        }

        // Any non-array input becomes a one-element array. For example, Integer 5 gives {"5"} and
        // null gives {""}.
        o = doSingleCast(o);
        if (o instanceof CharSequence) {
            return new String[] { o.toString() };
        }

        throw new ParameterEncodingException(o + " is not a string array (" + getOid() + ")");
    }

    @Override
    public String doSingleCast(Object o) throws ParameterEncodingException {
        // Non-strings are converted with toString, and null becomes "" rather than null.
        if (o instanceof String) {
            return (String)o;
        }

        if (o != null) {
            return o.toString();
        }
        return "";
    }

	@Override
	public Param<String> createLinkedCopy(ParamOwner owner, ObjectID newID, Integer updatedType, boolean linkBaseValue) {
        try {
            ParamString copy = new ParamString(
                owner,
                getName(),
                newID,
                null,
                updatedType != null ? updatedType : getType(),
                null,
                linkBaseValue ? null : doArrayCast(getValue()),
                null,
                null,
                null,
                this
            );
            return copy;
        }
        catch (ParameterEncodingException e) {
            // If the current value cannot be converted to a String array, no copy is made and null
            // is returned.
            return null;
        }
	}

    @Override
    public Integer getWidgetHintFor(String param) {
        // widgetFromString has already tried the base name table with a null default. A null here
        // therefore means neither table knew the name, and the superclass method gets the last
        // try.
        Integer widgetHint = widgetFromString(param, null);
        if (widgetHint != null) {
            return widgetHint;
        }

        return super.getWidgetHintFor(param);
    }

    @Override
    public String getWidgetHintStringFor(int widgetHint) {
        // Codes unknown to this class are named by Param.stringFromWidget.
        return stringFromWidget(widgetHint);
    }
}
