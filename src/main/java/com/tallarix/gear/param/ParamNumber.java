package com.tallarix.gear.param;

import java.util.Arrays;

/**
 * Base class for Params to store numbers
 */
public abstract class ParamNumber extends Param<Number>
{
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for horizontal sliders
	 */
	public static final String S_WIDGET_SLIDER_HORIZONTAL = "slider-horizontal";
	/**
	 * Widget hint for horizontal sliders
	 */
	public static final int WIDGET_SLIDER_HORIZONTAL = 3;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for vertical sliders
	 */
	public static final String S_WIDGET_SLIDER_VERTICAL = "slider-vertical";
	/**
	 * Widget hint for vertical sliders
	 */
	public static final int WIDGET_SLIDER_VERTICAL = 4;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for spinners
	 */
	public static final String S_WIDGET_SPINNER = "spinner";
	/**
	 * Widget hint for spinners
	 */
	public static final int WIDGET_SPINNER = 5;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for text boxes
	 */
	public static final String S_WIDGET_TEXTBOX = "text";
	/**
	 * Widget hint for text boxes
	 */
	public static final int WIDGET_TEXTBOX = 6;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for combo boxes
	 */
	public static final String S_WIDGET_COMBO_BOX = "combo";
	/**
	 * Widget hint for combo boxes
	 */
	public static final int WIDGET_COMBO_BOX = 7;

	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for checkboxes
	 */
	public static final String S_WIDGET_CHECKBOX = "checkbox";
	/**
	 * Widget hint for checkboxes
	 */
	public static final int WIDGET_CHECKBOX = 8;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for horizontal radio buttons
	 */
	public static final String S_WIDGET_RADIO_HORIZONTAL = "radio";
	/**
	 * Widget hint for horizontal radio buttons
	 */
	public static final int WIDGET_RADIO_HORIZONTAL = 9;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for vertical radio buttons
	 */
	public static final String S_WIDGET_RADIO_VERTICAL = "radio-vertical";
	/**
	 * Widget hint for vertical radio buttons
	 */
	public static final int WIDGET_RADIO_VERTICAL = 10;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a button which needs to be confirmed
	 */
	public static final String S_WIDGET_BUTTON_PROMPT = "button-prompt";
	/**
	 * Widget hint for a button which needs to be confirmed
	 */
	public static final int WIDGET_BUTTON_PROMPT = 11;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a basic button
	 */
	public static final String S_WIDGET_BUTTON_NO_PROMPT = "button";
	/**
	 * Widget hint for a basic button
	 */
	public static final int WIDGET_BUTTON_NO_PROMPT = 12;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a toggle
	 */
	public static final String S_WIDGET_BUTTON_TOGGLE = "toggle";
	/**
	 * Widget hint for a toggle
	 */
	public static final int WIDGET_BUTTON_TOGGLE = 13;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a IP address
	 */
	public static final String S_WIDGET_IP_ADDRESS = "ip";
	/**
	 * Widget hint for a IP address
	 */
	public static final int WIDGET_IP_ADDRESS = 14;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a vertical array header
	 */
	public static final String S_WIDGET_ARRAY_HEADER_VERTICAL = "array-vertical";
	/**
	 * Widget hint for a vertical array header
	 */
	public static final int WIDGET_ARRAY_HEADER_VERTICAL = 15;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a horizontal array header
	 */
	public static final String S_WIDGET_ARRAY_HEADER_HORIZONTAL = "array-horizontal";
	/**
	 * Widget hint for a horizontal array header
	 */
	public static final int WIDGET_ARRAY_HEADER_HORIZONTAL = 16;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a progress bar
	 */
	public static final String S_WIDGET_PROGRESS_BAR = "progress";
	/**
	 * Widget hint for a progress bar
	 */
	public static final int WIDGET_PROGRESS_BAR = 17;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a file download button
	 */
	public static final String S_WIDGET_FILE_DOWNLOAD  = "file-download";
	/**
	 * Widget hint for a file download button
	 */
	public static final int WIDGET_FILE_DOWNLOAD = 18;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a audio meter level
	 */
	public static final String S_WIDGET_AUDIO_METER = "level-meter";
	/**
	 * Widget hint for a audio meter level
	 */
	public static final int WIDGET_AUDIO_METER = 19;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a menu popup
	 */
	public static final String S_WIDGET_MENU_POPUP = "menu-popup";
	/**
	 * Widget hint for a menu popup
	 */
	public static final int WIDGET_MENU_POPUP = 20;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for time
	 */
	public static final String S_WIDGET_TIMER = "timer";
	/**
	 * Widget hint for time
	 */
	public static final int WIDGET_TIMER = 21;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for exclusive toggle button group
	 */
	public static final String S_WIDGET_RADIO_TOGGLE_BUTTONS = "radio-toggle";
	/**
	 * Widget hint for exclusive toggle button group
	 */
	public static final int WIDGET_RADIO_TOGGLE_BUTTONS = 22;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for color picker
	 */
	public static final String S_WIDGET_COLOR_CHOOSER = "color-picker";
	/**
	 * Widget hint for color picker
	 */
	public static final int WIDGET_COLOR_CHOOSER = 23;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for horizontal sliders with no labels
	 */
	public static final String S_WIDGET_SLIDER_HORIZONTAL_NO_LABEL = "slider-horizontal-nolabel";
	/**
	 * Widget hint for horizontal sliders with no labels
	 */
	public static final int WIDGET_SLIDER_HORIZONTAL_NO_LABEL = 24;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for vertical sliders with no labels
	 */
	public static final String S_WIDGET_SLIDER_VERTICAL_NO_LABEL = "slider-vertical-nolabel";
	/**
	 * Widget hint for vertical sliders with no labels
	 */
	public static final int WIDGET_SLIDER_VERTICAL_NO_LABEL = 25;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a fader
	 */
	public static final String S_WIDGET_VERTICAL_FADER = "fader";
	/**
	 * Widget hint for a fader
	 */
	public static final int WIDGET_VERTICAL_FADER = 26;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a touch wheel
	 */
	public static final String S_WIDGET_TOUCH_WHEEL = "wheel";
	/**
	 * Widget hint for a touch wheel
	 */
	public static final int WIDGET_TOUCH_WHEEL = 27;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a hex spinner
	 */
	public static final String S_WIDGET_HEX_SPINNER = "spinner-hex";
	/**
	 * Widget hint for a hex spinner
	 */
	public static final int WIDGET_HEX_SPINNER = 28;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a absolute positioner
	 */
	public static final String S_WIDGET_ABSOLUTE_POSITIONER = "positioner";
	/**
	 * Widget hint for a absolute positioner
	 */
	public static final int WIDGET_ABSOLUTE_POSITIONER = 29;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a joystick crosshair
	 */
	public static final String S_WIDGET_CROSSHAIR = "joystick-crosshair";
	/**
	 * Widget hint for a joystick crosshair
	 */
	public static final int WIDGET_CROSSHAIR = 30;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a tree
	 */
	public static final String S_WIDGET_TREE = "tree";
	/**
	 * Widget hint for a tree
	 */
	public static final int WIDGET_TREE = 31;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a tree popup
	 */
	public static final String S_WIDGET_TREE_POPUP = "tree-popup";
	/**
	 * Widget hint for a tree popup
	 */
	public static final int WIDGET_TREE_POPUP = 32;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a color picker popup
	 */
	public static final String S_WIDGET_COLOR_CHOOSER_POPUP = "color-picker-popup";
	/**
	 * Widget hint for a color picker popup
	 */
	public static final int WIDGET_COLOR_CHOOSER_POPUP = 33;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a joystick
	 */
	public static final String S_WIDGET_JOY_STICK = "joystick";
	/**
	 * Widget hint for a joystick
	 */
	public static final int WIDGET_JOY_STICK = 34;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a list
	 */
	public static final String S_WIDGET_LIST = "list";
	/**
	 * Widget hint for a list
	 */
	public static final int WIDGET_LIST = 35;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a table
	 */
	public static final String S_WIDGET_TABLE = "table";
	/**
	 * Widget hint for a table
	 */
	public static final int WIDGET_TABLE = 36;
	
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for horizontal scroll wheel
	 */
	public static final String S_WIDGET_SCROLL_HORIZONTAL = "scroll-horizontal";
	/**
	 * Widget hint for horizontal scroll wheel
	 */
	public static final int WIDGET_SCROLL_HORIZONTAL = 37;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for vertical scroll wheel
	 */
	public static final String S_WIDGET_SCROLL_VERTICAL = "scroll-vertical";
	/**
	 * Widget hint for vertical scroll wheel
	 */
	public static final int WIDGET_SCROLL_VERTICAL = 38;

	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for multistate buttons
	 */
	public static final String S_WIDGET_MULTI_STATE_BUTTON = "button-multi";	
	/**
	 * Widget hint multistate buttons
	 */
	public static final int WIDGET_BUTTON_MULTISTATE = 39;	
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for joystick absolute
	 */
	public static final String S_WIDGET_JOY_STICK_ABSOLUTE = "joystick-absolute";
	/**
	 * Widget hint for joystick absolute
	 */
	public static final int WIDGET_JOY_STICK_ABSOLUTE = 40;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a datepicker
	 */
	public static final String S_WIDGET_DATEPICKER = "date-picker";	
	/**
	 * Widget hint for a datepicker
	 */
	public static final int WIDGET_DATEPICKER = 43;

	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a chart
	 */
	public static final String S_WIDGET_GRAPH = "chart";
	/**
	 * Widget hint for a chart
	 */
	public static final int WIDGET_GRAPH = 0x100;
	
	/**
	 * String version of the {@link Param#setWidgetHint(String) widget hint} for a equalizer graph
	 */
	public static final String S_WIDGET_EQ_GRAPH = "eq-graph";
	/**
	 * Widget hint for a equalizer graph
	 */
	public static final int WIDGET_EQ_GRAPH = 46;

	
	
	/**
	 * Returns a string value for the widget hint
	 * @param widget the widget hint value for a param
	 * @return returns the String value of widget
	 */
	public static String stringFromWidget(int widget)
	{
		// Values not listed here go to Param.stringFromWidget. A new hint needs a case both here
		// and in widgetFromString, or it will not convert back the same way.
		switch(widget)
		{
		case WIDGET_SLIDER_HORIZONTAL:
			return S_WIDGET_SLIDER_HORIZONTAL;
		case WIDGET_SLIDER_VERTICAL:
			return S_WIDGET_SLIDER_VERTICAL;
		case WIDGET_SPINNER:
			return S_WIDGET_SPINNER;
		case WIDGET_TEXTBOX:
			return S_WIDGET_TEXTBOX;
		case WIDGET_COMBO_BOX:
			return S_WIDGET_COMBO_BOX;
		case WIDGET_CHECKBOX:
			return S_WIDGET_CHECKBOX;
		case WIDGET_RADIO_HORIZONTAL:
			return S_WIDGET_RADIO_HORIZONTAL;
		case WIDGET_RADIO_VERTICAL:
			return S_WIDGET_RADIO_VERTICAL;
		case WIDGET_BUTTON_PROMPT:
			return S_WIDGET_BUTTON_PROMPT;
		case WIDGET_BUTTON_NO_PROMPT:
			return S_WIDGET_BUTTON_NO_PROMPT;
		case WIDGET_BUTTON_TOGGLE:
			return S_WIDGET_BUTTON_TOGGLE;
		case WIDGET_IP_ADDRESS:
			return S_WIDGET_IP_ADDRESS;
		case WIDGET_ARRAY_HEADER_VERTICAL:
			return S_WIDGET_ARRAY_HEADER_VERTICAL;
		case WIDGET_ARRAY_HEADER_HORIZONTAL:
			return S_WIDGET_ARRAY_HEADER_HORIZONTAL;
		case WIDGET_PROGRESS_BAR:
			return S_WIDGET_PROGRESS_BAR;
		case WIDGET_FILE_DOWNLOAD:
			return S_WIDGET_FILE_DOWNLOAD;
		case WIDGET_AUDIO_METER:
			return S_WIDGET_AUDIO_METER;
		case WIDGET_MENU_POPUP:
			return S_WIDGET_MENU_POPUP;
		case WIDGET_TIMER:
			return S_WIDGET_TIMER;
		case WIDGET_RADIO_TOGGLE_BUTTONS:
			return S_WIDGET_RADIO_TOGGLE_BUTTONS;
		case WIDGET_COLOR_CHOOSER:
			return S_WIDGET_COLOR_CHOOSER;
		case WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
			return S_WIDGET_SLIDER_HORIZONTAL_NO_LABEL;
		case WIDGET_SLIDER_VERTICAL_NO_LABEL:
			return S_WIDGET_SLIDER_VERTICAL_NO_LABEL;
		case WIDGET_VERTICAL_FADER:
			return S_WIDGET_VERTICAL_FADER;
		case WIDGET_TOUCH_WHEEL:
			return S_WIDGET_TOUCH_WHEEL;
		case WIDGET_HEX_SPINNER:
			return S_WIDGET_HEX_SPINNER;
		case WIDGET_ABSOLUTE_POSITIONER:
			return S_WIDGET_ABSOLUTE_POSITIONER;
		case WIDGET_CROSSHAIR:
			return S_WIDGET_CROSSHAIR;
		case WIDGET_TREE:
			return S_WIDGET_TREE;
		case WIDGET_TREE_POPUP:
			return S_WIDGET_TREE_POPUP;
		case WIDGET_COLOR_CHOOSER_POPUP:
			return S_WIDGET_COLOR_CHOOSER_POPUP;
		case WIDGET_JOY_STICK:
			return S_WIDGET_JOY_STICK;
		case WIDGET_LIST:
			return S_WIDGET_LIST;
		case WIDGET_TABLE:
			return S_WIDGET_TABLE;
		case WIDGET_SCROLL_HORIZONTAL:
			return S_WIDGET_SCROLL_HORIZONTAL;
		case WIDGET_SCROLL_VERTICAL:
			return S_WIDGET_SCROLL_VERTICAL;
		case WIDGET_JOY_STICK_ABSOLUTE:
			return S_WIDGET_JOY_STICK_ABSOLUTE;
		case WIDGET_DATEPICKER:
			return S_WIDGET_DATEPICKER;
		case WIDGET_EQ_GRAPH:
			return S_WIDGET_EQ_GRAPH;
		// WIDGET_GRAPH is 0x100 (256), far outside the small numbers the other hints use.
		case WIDGET_GRAPH:
			return S_WIDGET_GRAPH;
		}
		return Param.stringFromWidget(widget);
	}

	/**
	 * Takes a String and returns the widget value 
	 * @param str String value to be converted to a widget
	 * @param nullReturn the widget hint value to return if {@code str} is {@code null} or not recognized
	 * @return the int value of str
	 */
	public static Integer widgetFromString(String str, Integer nullReturn)
	{
		// This check comes first because switching on a null String throws NullPointerException.
		if (null == str)
			return nullReturn;
		
		// Matching uses String.equals, so it is case-sensitive: "Spinner" does not match
		// "spinner".
		switch(str)
		{
		case S_WIDGET_SLIDER_HORIZONTAL:
			return WIDGET_SLIDER_HORIZONTAL;
		case S_WIDGET_SLIDER_VERTICAL:
			return WIDGET_SLIDER_VERTICAL;
		case S_WIDGET_SPINNER:
			return WIDGET_SPINNER;
		case S_WIDGET_TEXTBOX:
			return WIDGET_TEXTBOX;
		case S_WIDGET_COMBO_BOX:
			return WIDGET_COMBO_BOX;
		case S_WIDGET_CHECKBOX:
			return WIDGET_CHECKBOX;
		case S_WIDGET_RADIO_HORIZONTAL:
			return WIDGET_RADIO_HORIZONTAL;
		case S_WIDGET_RADIO_VERTICAL:
			return WIDGET_RADIO_VERTICAL;
		case S_WIDGET_BUTTON_PROMPT:
			return WIDGET_BUTTON_PROMPT;
		case S_WIDGET_BUTTON_NO_PROMPT:
			return WIDGET_BUTTON_NO_PROMPT;
		case S_WIDGET_BUTTON_TOGGLE:
			return WIDGET_BUTTON_TOGGLE;
		case S_WIDGET_IP_ADDRESS:
			return WIDGET_IP_ADDRESS;
		case S_WIDGET_ARRAY_HEADER_VERTICAL:
			return WIDGET_ARRAY_HEADER_VERTICAL;
		case S_WIDGET_ARRAY_HEADER_HORIZONTAL:
			return WIDGET_ARRAY_HEADER_HORIZONTAL;
		case S_WIDGET_PROGRESS_BAR:
			return WIDGET_PROGRESS_BAR;
		case S_WIDGET_FILE_DOWNLOAD:
			return WIDGET_FILE_DOWNLOAD;
		case S_WIDGET_AUDIO_METER:
			return WIDGET_AUDIO_METER;
		case S_WIDGET_MENU_POPUP:
			return WIDGET_MENU_POPUP;
		case S_WIDGET_TIMER:
			return WIDGET_TIMER;
		case S_WIDGET_RADIO_TOGGLE_BUTTONS:
			return WIDGET_RADIO_TOGGLE_BUTTONS;
		case S_WIDGET_COLOR_CHOOSER:
			return WIDGET_COLOR_CHOOSER;
		case S_WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
			return WIDGET_SLIDER_HORIZONTAL_NO_LABEL;
		case S_WIDGET_SLIDER_VERTICAL_NO_LABEL:
			return WIDGET_SLIDER_VERTICAL_NO_LABEL;
		case S_WIDGET_VERTICAL_FADER:
			return WIDGET_VERTICAL_FADER;
		case S_WIDGET_TOUCH_WHEEL:
			return WIDGET_TOUCH_WHEEL;
		case S_WIDGET_HEX_SPINNER:
			return WIDGET_HEX_SPINNER;
		case S_WIDGET_ABSOLUTE_POSITIONER:
			return WIDGET_ABSOLUTE_POSITIONER;
		case S_WIDGET_CROSSHAIR:
			return WIDGET_CROSSHAIR;
		case S_WIDGET_TREE:
			return WIDGET_TREE;
		case S_WIDGET_TREE_POPUP:
			return WIDGET_TREE_POPUP;
		case S_WIDGET_COLOR_CHOOSER_POPUP:
			return WIDGET_COLOR_CHOOSER_POPUP;
		case S_WIDGET_JOY_STICK:
			return WIDGET_JOY_STICK;
		case S_WIDGET_LIST:
			return WIDGET_LIST;
		case S_WIDGET_TABLE:
			return WIDGET_TABLE;
		case S_WIDGET_SCROLL_HORIZONTAL:
			return WIDGET_SCROLL_HORIZONTAL;
		case S_WIDGET_SCROLL_VERTICAL:
			return WIDGET_SCROLL_VERTICAL;
		case S_WIDGET_MULTI_STATE_BUTTON:
			return WIDGET_BUTTON_MULTISTATE;
		case S_WIDGET_JOY_STICK_ABSOLUTE:
			return WIDGET_JOY_STICK_ABSOLUTE;
		case S_WIDGET_DATEPICKER:
			return WIDGET_DATEPICKER;
		case S_WIDGET_EQ_GRAPH:
			return WIDGET_EQ_GRAPH;
		case S_WIDGET_GRAPH:
			return WIDGET_GRAPH;
		}
		// Strings not known here go to Param, with nullReturn passed along.
		return Param.widgetFromString(str, nullReturn);
	}
	
	/**
	 * Null means the constraint comes from the base param; see getConstraint.
	 */
	private ConstraintNumber constraint;
	/**
	 * The constructor replaces this 0 with its argument, which may be null; null means precision
	 * is inherited from the base.
	 */
	private Integer precision = 0;
	
	/**
	 * Constructor for ParamNumber.  This takes in many of the arguments required by Param.  Please see the Param docs for further
	 * detail
	 * @param sessionSystem {@link ParamOwner} this param belongs to
	 * @param pname the parameter name
	 * @param poid {@link ObjectID} to uniquely identify this param
	 * @param paccess access of this param
	 * @param type the parameter type this value will be used for
	 * @param widgetHint a widget suggestion for this param. You may use one of this class's static final widget types (like WIDGET_CHECKBOX).<br>
	 * Some sample universal widgets are:
	 * <ul>
	 * <li>{@link #WIDGET_SPINNER};<br>
	 * <li>{@link #WIDGET_SLIDER_HORIZONTAL} and {@link #WIDGET_SLIDER_VERTICAL};<br>
	 * <li>{@link #WIDGET_TEXTBOX} and {@link #WIDGET_COMBO_BOX}.<br>
	 * </ul>
	 * Please see the full list of the widgets above and in Param.
	 * @param pval the initial value of this Param
	 * @param precision the precision of the value
	 * @param pcon the {@link ConstraintNumber} this ParamNumber should use
	 */
	public ParamNumber(ParamOwner sessionSystem, String pname, ObjectID poid, Integer paccess, int type, Integer widgetHint, Number[] pval, Integer precision, ConstraintNumber pcon)
	{
		super(sessionSystem, pname, poid, paccess, type, widgetHint);
		// Precision and constraint are assigned before the initial value, so setValue already sees
		// this param's own constraint and precision.
		this.precision = precision;
		// This goes through setConstraint so the constraint monitor is updated along with the
		// field.
		setConstraint(pcon);
		setValue(sessionSystem, pval, true, UpdateType.Init);
	}

	/**
	 * returns the value of {@code value} as a String.  If the {@link ParamNumber#getConstraint() constraint} is set and is not an instance of 
	 * {@link ConstraintIntChoice}, IP address and color widgets are formatted specially.  Otherwise the constraint's string is used if it
	 * accepts {@code value}, else {@link Object#toString()}.
	 */
	@Override
	public String getValueAsString(Number value)
	{
		// A null value formats as an empty string, not "null".
		if(value == null)
			return "";
		ConstraintNumber c = getConstraint();
		// Special formatting applies only when a non-choice constraint is present. With no
		// constraint the value prints through toString even for IP or colour hints. A
		// ConstraintIntChoice skips this block and uses its own strings below.
		if(c != null && !(c instanceof ConstraintIntChoice))
		{
			// Hints other than IP and the two colour hints fall through to the constraint
			// formatting below.
			switch(getWidgetHint())
			{
				case WIDGET_IP_ADDRESS:
					StringBuilder str = new StringBuilder();
					int ip = value.intValue();
					str.append(0xff&(ip>>24));
					str.append('.');
					str.append(0xff&(ip>>16));
					str.append('.');
					str.append(0xff&(ip>>8));
					str.append('.');
					str.append(0xff&(ip));
					return str.toString();
				case WIDGET_COLOR_CHOOSER:
				case WIDGET_COLOR_CHOOSER_POPUP:
					// The int is read as AARRGGBB. For example, 0xFF00FF80 gives "<#00FF80>" and
					// 0x8000FF80 gives "<#8000FF80>".
					str = new StringBuilder("#");
					int colValue = value.intValue();
					int piece = 0xff&(colValue>>24);
					// alpha is only written when not fully opaque
					if(piece < 255)
					{
						// Each component is padded to two hex digits, so 0x0A gives "0A" rather
						// than "A".
						if(piece < 16)
							str.append('0');
						str.append(Integer.toHexString(piece).toUpperCase());
					}
					piece = 0xff&(colValue>>16);
					if(piece < 16)
						str.append('0');
					str.append(Integer.toHexString(piece).toUpperCase());
					piece = 0xff&(colValue>>8);
					if(piece < 16)
						str.append('0');
					str.append(Integer.toHexString(piece).toUpperCase());
					piece = 0xff&(colValue);
					if(piece < 16)
						str.append('0');
					str.append(Integer.toHexString(piece).toUpperCase());
					return "<"+str.toString()+">";
			}
		}
		// A value the constraint rejects falls back to plain toString instead of the constraint's
		// format.
		if(c != null && c.isValid(value))
		{
			return c.getStringOf(value);
		}
		else
			return value.toString();
	}

	@Override
	public ConstraintNumber getConstraint()
	{
		// With no constraint of its own, the param reports its base's constraint. That constraint
		// is read fresh on each call and never stored here. The cast requires the base to carry a
		// ConstraintNumber. With no base the result is null.
		if(constraint == null)
		{
			Param<?> p = getBase();
			if (p != null)
				return (ConstraintNumber) p.getConstraint();
		}
		return constraint;
	}

	/**
	 * Sets the Params {@link ConstraintNumber} to {@code constraint}
	 * @param constraint the new Constraint of this Param
	 */
	protected void setConstraint(ConstraintNumber constraint)
	{
		this.constraint = constraint;
		updateConstraintMonitor();
	}

	/**
	 * gets the value of the precision field of this Param.  If this Param has no precision set, the base Param's value is used,
	 * or 0 if there is no base.
	 * @return the value of the Params precision field 
	 * @see #getRealPrecision()
	 */
	public int getPrecisionFieldValue()
	{
		// A null precision means inherit. The lookup walks the base chain until it finds a
		// ParamNumber with a precision set, and gives 0 when the chain ends. Every base on the
		// chain must be a ParamNumber or the cast fails.
		if(precision == null)
		{
			Param<?> p = getBase();
			if (p != null)
				return ((ParamNumber)p).getPrecisionFieldValue();
			return 0;
		}
		return precision;
	}
	
	/**
	 * Gets the precision of this Param.  If this Param has no precision set, the base Param's value is used,
	 * or 0 if there is no base.
	 * @return the precision of the val
	 */
	public int getRealPrecision()
	{
		// This is the same base-chain walk as getPrecisionFieldValue. Each step recurses through
		// getRealPrecision, so overriding one method does not change the other.
		if(precision == null)
		{
			Param<?> p = getBase();
			if (p != null)
				return ((ParamNumber)p).getRealPrecision();
			return 0;
		}
		return precision;
	}
	
	/**
	 * Resizes the array {@code oldValues} to a new array of size {@code newSize}.  Existing values are copied as far as they fit.
	 * If {@code newSize} is larger than {@code oldValues.length} then the new elements are filled with the last element of
	 * {@code oldValues}, or 0 if {@code oldValues} is null or empty.  A negative {@code newSize} returns {@code oldValues} unchanged.
	 */
	@Override
	public Number[] createResizedArray(Number[] oldValues, int newSize)
	{
		// A negative size returns the same array instance, not a copy, while a size of 0 returns a
		// new empty array.
		if(newSize < 0)
			return oldValues;
		Number[] newValues = new Number[newSize];
		Number insertValue = null;
		if(oldValues != null)
		{
			System.arraycopy(oldValues, 0, newValues, 0, Math.min(oldValues.length, newSize));
			// The last old element is repeated into the new slots; if it is null, the new slots
			// are null too.
			if(oldValues.length > 0)
				insertValue = oldValues[oldValues.length-1];
			else
				insertValue = 0;
		}
		else
			insertValue = 0;
		
		// Filling starts after the old elements, so a shrink leaves nothing to fill. For example,
		// [1,2] at size 4 gives [1,2,2,2], [1,2] at size 1 gives [1], and null at size 3 gives
		// [0,0,0].
		for(int i = oldValues != null ? oldValues.length : 0; i < newValues.length; i++)
		{
			newValues[i] = insertValue;
		}
		return newValues;
	}

	@Override
	public boolean isUIOnly()
	{
		return false;
	}

	@Override
	public Number[] doArrayCast(Object o) throws ParameterEncodingException
	{
		// Boolean arrays are converted element by element through doSingleCast.
		if(o instanceof Boolean[])
		{
			Boolean[] nums = (Boolean[]) o;
			Number[] ret = new Number[nums.length];
			for(int i = 0; i < ret.length; i++)
			{
				ret[i] = (doSingleCast(nums[i]));
			}
			return ret;
		}
		else if(o instanceof Number[])
		{
			Number[] nums = (Number[]) o;
			// Only the first element is tested. If doSingleCast returns that same instance, the
			// whole array is taken to be in the right form already and is just copied. An empty
			// array fails the test, so the loop below builds a new empty array.
			if(!(nums.length > 0 && nums[0] == doSingleCast(nums[0])))
			{
				Number[] ret = new Number[nums.length];
				for(int i = 0; i < ret.length; i++)
				{
					ret[i] = (doSingleCast(nums[i]));
				}
				return ret;
			}
			// A new array is returned so the caller's array is not shared, but the Number elements
			// themselves are not copied.
			return Arrays.copyOf((Number[]) o, ((Number[])o).length);
		}
		else if(o instanceof Object[])
		{
			// Any other object array is converted element by element, with no shortcut.
			Object[] oA = (Object[]) o;
			Number[] ret = new Number[oA.length];
			for(int i = 0; i < ret.length; i++)
			{
				ret[i] = (doSingleCast(oA[i]));
			}
			return ret;
		}
		// A single value is wrapped in a one-element array; if doSingleCast gives null, the input
		// is rejected with ParameterEncodingException.
		Number num = doSingleCast(o);
		if(num != null)
			return new Number[] { num };
		else
			throw new ParameterEncodingException(o+" is not a number array");
	}

	/**
	 * Gets the widget hint from a String.  Note that this is case specific. (example "Slider-horizontal" or
	 * "CHECKBOX" will not be recognized here)
	 * @param widget the String representation of the widget hint (such as "slider-horizontal")
	 * @return the integer representation of {@code widget} (ex: {@link #WIDGET_CHECKBOX})<br>
	 * or, if the widget hint is unknown to this class, the result of the superclass lookup.
	 */
	@Override
	public Integer getWidgetHintFor(String widget)
	{
		// Null is passed as the fallback so a miss here can be told apart from a match before the
		// superclass is asked.
		Integer widgetHint = widgetFromString(widget, null);
		if(widgetHint != null)
			return widgetHint;
		return super.getWidgetHintFor(widget);
	}

	@Override
	public String getWidgetHintStringFor(int widget)
	{
		// Only the static lookup is used, so an unknown value gets whatever Param.stringFromWidget
		// returns.
		return stringFromWidget(widget);
	}
}
