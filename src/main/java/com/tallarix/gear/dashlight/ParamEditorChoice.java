/*
 * Builds and drives the editor for an integer parameter whose constraint is a fixed list of named
 * choices. The static getDataView chooses a view from the widget hint and the number of choices.
 * It hands button, popup-menu and file-download cases to other editors and builds this class for
 * the rest. The constructor resolves the hint, builds one entry field (slider, toggle, list,
 * radio, tree or combo box) and sends each change in that field back to the param at the current
 * index. Afterwards, displayParamValue pushes param values into the field, and
 * paramStructureChanged and replaceConstraint swap in new choice lists when the constraint
 * changes.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.uitools.EntryFieldChoice;
import com.tallarix.gear.uitools.EntryFieldChoiceSlider;
import com.tallarix.gear.uitools.EntryFieldList;
import com.tallarix.gear.uitools.EntryFieldRadio;
import com.tallarix.gear.uitools.EntryFieldToggleButton;
import com.tallarix.gear.uitools.EntryFieldTouchTree;
import com.tallarix.gear.uitools.EntryFieldTree;
import com.tallarix.gear.uitools.ICanUpdateChoices;
import com.tallarix.gear.uitools.SliderConfiguration;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParamEditorChoice extends ParamEditor {
	/**
	 * The one entry field built by the constructor; the change listener, displayParamValue,
	 * getControl and the size-check task all read it.
	 */
	private EntryField<Integer> editor;

	/**
	 * Returns null when the effective constraint (the override if given, else the param's own) is
	 * not a choice constraint, so callers must handle null. For example, the default hint with one
	 * choice gives a button, and a prompt-button hint with 3 choices falls through to
	 * ParamEditorChoice.
	 */
	public static DataView getDataView( IStyledElementContext context,
	                                    IParamViewManager dvOwner,
	                                    ParamInt param,
	                                    int index,
	                                    int orientation,
	                                    int widgetHint,
                                        ConstraintIntChoice constraintOverride,
                                        Map<String, String> configOverrides )
	throws ParamViewException {
		Constraint pConstraint = ( constraintOverride == null ) ? param.getConstraint() : constraintOverride;
		if ( ! ( pConstraint instanceof ConstraintIntChoice ))
			return null;
		ConstraintIntChoice choiceConstraint = ( ConstraintIntChoice )pConstraint;
		NamedChoice[] choices = choiceConstraint.getChoices();
		widgetHint = fixWidgetHint( param, index, widgetHint );
		// Button cases: the default hint with at most one choice, a prompt or no-prompt button
		// with at most two choices, or a multistate button with any number of choices.
		if ((( widgetHint == Param.WIDGET_DEFAULT ) && ( choices.length <= 1 ))
				|| ((( widgetHint == ParamNumber.WIDGET_BUTTON_NO_PROMPT ) || ( widgetHint == ParamNumber.WIDGET_BUTTON_PROMPT )) && ( choices.length <= 2 ))
				|| ( widgetHint == ParamNumber.WIDGET_BUTTON_MULTISTATE ))
			return new ParamEditorButton( context, dvOwner, param, index, widgetHint, constraintOverride, configOverrides );
		// A popup-menu hint with zero choices does not match here and falls through to the choice
		// editor.
		if (( widgetHint == ParamNumber.WIDGET_MENU_POPUP ) && ( choices.length > 0 ))
			return new ParamEditorPopupMenu( context, dvOwner, param, index, widgetHint, constraintOverride, configOverrides );
		// The param's owner is passed as the fetcher only when it implements
		// IExternalObjectFetcher; otherwise the download editor gets null.
		if ( widgetHint == ParamNumber.WIDGET_FILE_DOWNLOAD ) {
			IExternalObjectFetcher fetcher = null;
			ParamOwner owner = param.getParamOwner();
			if ( owner instanceof IExternalObjectFetcher )
				fetcher = ( IExternalObjectFetcher )owner;
			return new ParamEditorFileDownload( context, dvOwner, fetcher, param, index, orientation, constraintOverride, configOverrides );
		}
		return new ParamEditorChoice( context, dvOwner, param, index, orientation, widgetHint, constraintOverride, configOverrides );
	}

	/**
	 * Resolves USE_PARAM_WIDGET to the param's own hint, then keeps the hint only if it is one of
	 * the listed cases. Any other value throws under strict validation and otherwise becomes
	 * WIDGET_DEFAULT.
	 */
	public static int fixWidgetHint( ParamNumber param, int index, int hint ) throws ParamViewException {
		if ( hint  == DataView.USE_PARAM_WIDGET )
			hint = param.getWidgetHint();
		switch ( hint ) {
			case Param.WIDGET_DEFAULT:
			case Param.WIDGET_TEXT_DISPLAY:
			case Param.WIDGET_HIDDEN:
			case ParamNumber.WIDGET_SLIDER_HORIZONTAL:
			case ParamNumber.WIDGET_SLIDER_VERTICAL:
			case ParamNumber.WIDGET_SPINNER:
			case ParamNumber.WIDGET_COMBO_BOX:
			case ParamNumber.WIDGET_CHECKBOX:
			case ParamNumber.WIDGET_RADIO_HORIZONTAL:
			case ParamNumber.WIDGET_RADIO_VERTICAL:
			case ParamNumber.WIDGET_BUTTON_PROMPT:
			case ParamNumber.WIDGET_BUTTON_NO_PROMPT:
			case ParamNumber.WIDGET_BUTTON_TOGGLE:
			case ParamNumber.WIDGET_ARRAY_HEADER_VERTICAL:
			case ParamNumber.WIDGET_ARRAY_HEADER_HORIZONTAL:
			case ParamNumber.WIDGET_FILE_DOWNLOAD:
			case ParamNumber.WIDGET_MENU_POPUP:
			case ParamNumber.WIDGET_RADIO_TOGGLE_BUTTONS:
			case ParamNumber.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
			case ParamNumber.WIDGET_SLIDER_VERTICAL_NO_LABEL:
			case ParamNumber.WIDGET_VERTICAL_FADER:
			case ParamNumber.WIDGET_TOUCH_WHEEL:
			case ParamNumber.WIDGET_TREE:
			case ParamNumber.WIDGET_TREE_POPUP:
			case ParamNumber.WIDGET_LIST:
			case ParamNumber.WIDGET_BUTTON_MULTISTATE:
				break;
			default:
				if ( DashUtils.isStrictValidation() )
					throw new ParamViewException( "Invalid widget hint for choice parameter " + param.getOid() + ": " + hint );
				hint = Param.WIDGET_DEFAULT;
		}
		return hint;
	}

	/**
	 * Starts as FILL_NONE; every branch of the constructor's widget switch overwrites it.
	 */
	private int fillHint = DataView.FILL_NONE;
	private int widgetHint;
	/**
	 * Index seen by the last displayParamValue call. It starts at the constructor's index, so only
	 * a later index change triggers a choice refresh.
	 */
	private int previousIndex = 0;
	/**
	 * Null means the editor follows the param's own constraint; getConstraint returns this field
	 * as it stands, so it returns null in that case.
	 */
	private ConstraintIntChoice constraintOverride = null;

	public ParamEditorChoice( IStyledElementContext context,
	                          IParamViewManager dvOwner, ParamInt param,
	                          int index, int orientation, int hintOverride,
	                          ConstraintIntChoice constraintOverride,
	                          Map<String, String> configOverrides )
	throws ParamViewException {
		super( context, dvOwner, param, index, configOverrides );
		previousIndex = index;
		this.constraintOverride = constraintOverride;
		Constraint constraint = ( constraintOverride == null ) ? param.getConstraint() : constraintOverride;
		if ( ! ( constraint instanceof ConstraintIntChoice ) )
			throw new ParamViewException( "Choice constraints are required for this type of parameter editor" );
		ConstraintIntChoice pconstraint = ( (ConstraintIntChoice)constraint );
		// Unlike getDataView, this only resolves USE_PARAM_WIDGET and does not validate the hint.
		// Unknown values end up in the default combo-box branch.
		int widgetHint = ( hintOverride == DataView.USE_PARAM_WIDGET ) ? (int)(param.getWidgetHint()) : hintOverride;
		int widgetToUse = widgetHint;
		NamedChoice trueValue = null;
		NamedChoice falseValue = null;
		NamedChoice[] choices = pconstraint.getChoices();

		// Checkbox and toggle need a distinct false and true value. Choices {0 Off, 1 On} give
		// false=Off and true=On. A single choice {5 On} gets a made-up false value of 4 with the
		// same name. With 6 choices, index 1 uses choices[2] and choices[3]; index 3 would need 8
		// choices, so both values stay null.
		if (( widgetToUse == ParamNumber.WIDGET_CHECKBOX ) || ( widgetToUse == ParamNumber.WIDGET_BUTTON_TOGGLE )) {
			if ( choices.length == 2 ) {
				falseValue = choices[ 0 ];
				trueValue = choices[ 1 ];
			} else if ( choices.length == 1 ) {
				falseValue = new NamedChoice( choices[ 0 ].getValue() - 1, choices[ 0 ].getName() );
				trueValue = choices[ 0 ];
			} else if (( choices.length > 2 ) && (( choices.length % 2 ) == 0 ) && ( choices.length >= ( index + 1 ) * 2 )) {
				falseValue = choices[ index * 2 ];
				trueValue = choices[ index * 2 + 1 ];
			}
			// With no usable pair, or two equal values, the editor falls back to the default
			// widget; under strict validation it throws instead.
			if (( trueValue == null ) || ( falseValue == null ) || ( trueValue.getValue() == falseValue.getValue() )) {
				if ( DashUtils.isStrictValidation() )
					throw new ParamViewException( "Invalid widget hint for parameter " + param.getOid() + ": 2 different choices required for checkbox/toggle hints" );
				widgetToUse = Param.WIDGET_DEFAULT;
			}
		}
		
		monitorConstraint( constraintOverride );

		// WIDGET_DEFAULT, whether it was requested or set by the fallback above, becomes a combo
		// box. The stored widgetHint is this final value, so getWidgetHint reports the widget
		// actually built.
		if (( widgetToUse == Param.WIDGET_DEFAULT ) || (( widgetToUse == ParamNumber.WIDGET_CHECKBOX ) && (( trueValue == null ) || ( falseValue == null )))) 
			widgetToUse = ParamNumber.WIDGET_COMBO_BOX;
		this.widgetHint = widgetToUse;

		// Each branch sets the fill hint and seeds the field with the param's current value at
		// getIndex(). The slider-like hints all use EntryFieldChoiceSlider with a different slider
		// type and a copy of the slider config properties.
		switch ( widgetToUse ) {
			case ParamNumber.WIDGET_SLIDER_HORIZONTAL:
				fillHint = DataView.FILL_GREEDY_HORIZONTAL;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.HorizontalSlider, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_SLIDER_HORIZONTAL_NO_LABEL:
				fillHint = DataView.FILL_GREEDY_HORIZONTAL;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.HorizontalSliderNoLabel, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_SLIDER_VERTICAL:
				fillHint = DataView.FILL_GREEDY_VERTICAL;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.VerticalSlider, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_SLIDER_VERTICAL_NO_LABEL:
				fillHint = DataView.FILL_GREEDY_VERTICAL;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.VerticalSliderNoLabel, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_VERTICAL_FADER:
				fillHint = DataView.FILL_NONE;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.FaderBar, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_TOUCH_WHEEL:
				fillHint = DataView.FILL_NONE;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.TouchWheel, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_SPINNER:
				fillHint = DataView.FILL_NONE;
				editor = EntryFieldChoiceSlider.createIntegerEntry( param.getValue( getIndex() ).intValue(), pconstraint.getChoices(), SliderConfiguration.SliderType.Spinner, getContext().getControlFormatter(), copyConfigProperties( SliderConfiguration.SLIDER_PROPS ) );
				break;
			case ParamNumber.WIDGET_CHECKBOX:
				fillHint = DataView.FILL_NONE;
				// Checkbox and toggle button differ only in the boolean after the formatter; the
				// "w.instantoff" property must be exactly "true" to take effect.
				editor = EntryFieldToggleButton.createIntToggle( param.getValue( getIndex() ).intValue(), trueValue, falseValue, getContext().getControlFormatter(), true, "true".equals( getConfigProperty( "w.instantoff" ) ) );
				break;
			case ParamNumber.WIDGET_BUTTON_TOGGLE:
				fillHint = DataView.FILL_NONE;
				editor = EntryFieldToggleButton.createIntToggle( param.getValue( getIndex() ).intValue(), trueValue, falseValue, getContext().getControlFormatter(), false, "true".equals( getConfigProperty( "w.instantoff" ) ) );
				break;
			case ParamNumber.WIDGET_LIST:
			{
				fillHint = DataView.FILL_NONE;
				Integer rowHeight = null;
				// The row height text goes through BasicIDFixer with this context before parsing;
				// when the property is absent, rowHeight stays null.
				String rh = getConfigProperty( "w.rowheight" );
				if ( rh != null )
					rowHeight = StringParseUtils.parseIntSafe( BasicIDFixer.fix( rh, context ) );
				editor = EntryFieldList.createIntList( pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), getContext().getControlFormatter(), rowHeight, "true".equals( getConfigProperty( "w.hgrid" ) ));
				break;
			}
			case ParamNumber.WIDGET_RADIO_HORIZONTAL:
				fillHint = DataView.FILL_HORIZONTAL;
				editor = EntryFieldRadio.createIntRadio( pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), true, false, getContext().getControlFormatter() );
				break;
			case ParamNumber.WIDGET_RADIO_VERTICAL:
				fillHint = DataView.FILL_NONE;
				editor = EntryFieldRadio.createIntRadio( pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), false, false, getContext().getControlFormatter() );
				break;
			case ParamNumber.WIDGET_RADIO_TOGGLE_BUTTONS:
				fillHint = DataView.FILL_HORIZONTAL;
				editor = EntryFieldRadio.createIntRadio( pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), true, true, getContext().getControlFormatter() );
				break;
			case ParamNumber.WIDGET_TREE_POPUP:
				fillHint = DataView.FILL_NONE;
				// "w.touchtree" set to "true" selects the touch tree. The final true marks the
				// popup variant, while WIDGET_TREE passes false and fills in both directions.
				if ( "true".equals( getConfigProperty( "w.touchtree" )))
					editor = EntryFieldTouchTree.createIntTree( getID(), pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), getContext().getControlFormatter(), true );
				else
					editor = EntryFieldTree.createIntTree( getID(), pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), getContext().getControlFormatter(), true );
				break;
			case ParamNumber.WIDGET_TREE:
				fillHint = DataView.FILL_BOTH;
				if ( "true".equals( getConfigProperty( "w.touchtree" )))
					editor = EntryFieldTouchTree.createIntTree( getID(), pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), getContext().getControlFormatter(), false );
				else
					editor = EntryFieldTree.createIntTree( getID(), pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), getContext().getControlFormatter(), false );
				break;
			// Covers WIDGET_COMBO_BOX and every other hint that has no case of its own, such as
			// text display or hidden.
			default:
				fillHint = DataView.FILL_NONE;
				editor = new EntryFieldChoice( pconstraint.getChoices(), param.getValue( getIndex() ).intValue(), getContext().getControlFormatter() );
				break;
		}
		setEntryField( editor );
		// Every editor change is sent for the current index. An encoding failure is printed and
		// the editor is reset to the param's value.
		editor.addChangeListener( new ChangeListener() {
			public void stateChanged( ChangeEvent e ) {
				Param<?> param = getParam();
				if ( param instanceof ParamInt ) {
					try {
						( ( ParamInt )param ).requestChange( editor.getValue(), getIndex() );
					} catch ( ParameterEncodingException ex ) {
						ex.printStackTrace();
						displayParamValue( param );
					}
				}
			}
		} );
	}


	/**
	 * Passes the new choices and the current index to the field if it implements
	 * ICanUpdateChoices. Returns false for null input, a field without that interface, or an
	 * update the field refuses. The override is replaced only when one was set, so an editor that
	 * follows the param's constraint keeps it null.
	 */
	protected boolean updateChoices( ConstraintIntChoice choices ) {
		if ( choices == null)
			return false;
		EntryField<?> ef = getEntryField();
		if (( ef instanceof ICanUpdateChoices )
				&& ( ( ICanUpdateChoices )ef ).updateChoices( choices.getChoices(), getIndex() )){
			if ( constraintOverride != null )
				constraintOverride = choices;
			return true;
		}
		return false;
	}

	/**
	 * Returns only the override, so it is null when the editor follows the param's constraint. In
	 * that case the index-change refresh in displayParamValue does nothing.
	 */
	@Override
	public Constraint getConstraint() {
		return constraintOverride;
	}

	/**
	 * Copies the param's value at the current index into the field, skipping a null value or a
	 * missing field. Params that are not ParamInt are ignored.
	 */
	protected void displayParamValue( Param<?> param ) {
		if ( param instanceof ParamInt ) {
			Number number = ( ( ParamInt )param ).getValue( getIndex() );
			if (( number != null ) && ( editor != null ))
				editor.setValue( number.intValue() );
			if ( previousIndex != getIndex() ) {
				// Index changed in multi-index param: check for special constraint
				previousIndex = getIndex();
				Constraint c = getConstraint();
				if ( c instanceof ConstraintIntChoice )
					updateChoices( ( ConstraintIntChoice )getConstraint() );
			}
		}
	}

	public JComponent getControl() {
		// Null only if no field has been built.
		return ( editor == null ) ? null : editor.getControl();
	}

	public int getFillHint() {
		return fillHint;
	}
	
	/**
	 * A "Choices" change on this editor's own param goes to replaceConstraint with the old and new
	 * values cast to Constraint. It returns true only when the choices were replaced in place
	 * (result 0); other changes go to the base class.
	 */
	@Override
	public boolean paramStructureChanged( Param<?> param, String propertyName, Object oldValue, Object newValue ) {
		Param<?> myParam = getParam();
		if (( param == myParam ) && ( "Choices".equals( propertyName )))
			return replaceConstraint( ( Constraint )oldValue, ( Constraint )newValue ) == 0;
		return super.paramStructureChanged( param, propertyName, oldValue, newValue );
	}

	@Override
	public int replaceConstraint( Constraint oldConstraint, Constraint newConstraint ) {
		if ((( constraintOverride == null )
					|| ( constraintOverride == oldConstraint )
					|| (( oldConstraint instanceof ConstraintIntChoice )
							&& ( constraintOverride instanceof ConstraintIntChoice )
							&& ( ( ( ConstraintIntChoice )oldConstraint ).isSameChoices( constraintOverride ))))
					&& ( newConstraint instanceof ConstraintIntChoice ))  {
			monitorConstraint( newConstraint );
			if ( updateChoices( ( ConstraintIntChoice )newConstraint )) {
				// Off the Swing event thread, the "SizeCheckNeeded" event is posted to that thread
				// and fires only if the field has an editing control. On the event thread, no
				// event is fired here.
				if ( ! SwingUtilities.isEventDispatchThread() ) {
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							JComponent comp = editor.getEditingControl();
							if ( comp != null )
								propertySupport.firePropertyChange( "SizeCheckNeeded", false, true );
						}
					} );
				}
				// Redisplays the param so the selection matches the new choice list.
				paramChanged( getParam() );
				return 0;
			}
		}
		return super.replaceConstraint( oldConstraint, newConstraint );
	}

	public int getWidgetHint() {
		return widgetHint;
	}
}
