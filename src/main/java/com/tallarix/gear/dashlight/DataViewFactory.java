/*
 * Builds the view for one parameter, read from a parameter source by object ID. It first checks
 * for a hidden, text-display or label hint, then looks for a registered contribution, then tries
 * the built-in number, string and struct editors, and last falls back to a plain display.
 * registerContribution files contributions into four maps, one per family of parameter types:
 * integer, float, string and struct. getContribution and getDataView find a contribution by the
 * parameter's type family and its widget hint. The class also implements the contribution
 * interface itself, so one factory can be registered inside another. getHintOverride turns a text
 * hint from configuration into the integer hint that getDataView takes.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.paramtable.ParamViewStructTable;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintString;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamBinary;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.HashMap;
import java.util.Map;

public class DataViewFactory implements IDataViewFactoryContribution {

	/**
	 * Each map is keyed by widget hint and stays null until the first contribution for its family
	 * is registered. Several type IDs share one map, so scalar and array variants of a family
	 * resolve to the same contribution.
	 */
	public Map<Integer,IDataViewFactoryContribution> intParamContributions;
	public Map<Integer,IDataViewFactoryContribution> floatParamContributions;
	public Map<Integer,IDataViewFactoryContribution> stringParamContributions;
	public Map<Integer,IDataViewFactoryContribution> structParamContributions;

	public DataViewFactory() {
	}

	/**
	 * A second registration with the same family and hint replaces the first, because HashMap.put
	 * overwrites. Type IDs outside the listed cases, such as binary, are not stored anywhere.
	 */
	public void registerContribution( int paramTypeID, int widgetHint, IDataViewFactoryContribution contrib ) {
		switch ( paramTypeID ) {
		case Param.INT16_PARAM:
		case Param.INT32_PARAM:
		case Param.INT16_ARRAY_PARAM:
		case Param.INT32_ARRAY_PARAM:
			if ( intParamContributions == null )
				intParamContributions = new HashMap<Integer,IDataViewFactoryContribution>();
			intParamContributions.put( widgetHint, contrib );
			break;
		case Param.FLOAT32_PARAM:
		case Param.FLOAT32_ARRAY_PARAM:
			if ( floatParamContributions == null )
				floatParamContributions = new HashMap<Integer,IDataViewFactoryContribution>();
			floatParamContributions.put( widgetHint, contrib );
			break;
		case Param.STRING_PARAM:
		case Param.STRING_ARRAY_PARAM:
			if ( stringParamContributions == null )
				stringParamContributions = new HashMap<Integer,IDataViewFactoryContribution>();
			stringParamContributions.put( widgetHint, contrib );
			break;
		case Param.PARAM_MAP_PARAM:
		case Param.PARAM_MAP_ARRAY_PARAM:
			if ( structParamContributions == null )
				structParamContributions = new HashMap<Integer,IDataViewFactoryContribution>();
			structParamContributions.put( widgetHint, contrib );
			break;
		}
	}

	/**
	 * A negative hint means "use the parameter's own hint". The method returns null for a null
	 * parameter, an unregistered family, a missing hint entry, or a type outside the listed cases.
	 */
	public IDataViewFactoryContribution getContribution( Param<?> param, int widgetHintOverride ) {
		if ( param == null ) return null;
		if ( widgetHintOverride < 0 )
			widgetHintOverride = param.getWidgetHint();

		switch ( param.getType() ) {
		case Param.INT16_PARAM:
		case Param.INT32_PARAM:
		case Param.INT16_ARRAY_PARAM:
		case Param.INT32_ARRAY_PARAM:
			return ( intParamContributions == null? null : intParamContributions.get( widgetHintOverride ) );
		case Param.FLOAT32_PARAM:
		case Param.FLOAT32_ARRAY_PARAM:
			return ( floatParamContributions == null? null : floatParamContributions.get( widgetHintOverride ) );
		case Param.STRING_PARAM:
		case Param.STRING_ARRAY_PARAM:
			return ( stringParamContributions == null? null : stringParamContributions.get( widgetHintOverride ) );
		case Param.PARAM_MAP_PARAM:
		case Param.PARAM_MAP_ARRAY_PARAM:
			return ( structParamContributions == null? null : structParamContributions.get( widgetHintOverride ) );
		}
		return null;
	}

	/**
	 * Same as the full overload, with no configuration overrides (null).
	 */
	public DataView getDataView(IStyledElementContext context, IParamViewManager dvManager,
			IParamSource source, ObjectID paramOID, int index, int fillHint,
			int widgetHintOverride, Constraint constraintOverride) throws ParamViewException {
		return getDataView(context, dvManager, source, paramOID, index, fillHint, widgetHintOverride, constraintOverride, null);
	}

	@Override
	public DataView getDataView(IStyledElementContext context, IParamViewManager dvManager,
			IParamSource source, ObjectID paramOID, int index, int fillHint,
			int widgetHintOverride, Constraint constraintOverride, Map<String,String> configurationOverrides) throws ParamViewException {
		Param<?> param = source.getParam(context, paramOID);
		// Binary parameters get no view at all; the caller receives null.
		if ( param == null || param instanceof ParamBinary ) return null;
		if ( widgetHintOverride < 0 )
			widgetHintOverride = param.getWidgetHint();

		// The hidden, text-display and label hints are handled before any lookup, so a
		// contribution registered under one of these hints is never reached from here.
		if ( widgetHintOverride == Param.WIDGET_HIDDEN ) {
			return new DataViewBlank();
		}

		if ( widgetHintOverride == Param.WIDGET_TEXT_DISPLAY ) {
			return new ParamViewDisplay( context, dvManager, param, index, configurationOverrides );
		}
		if ( widgetHintOverride == Param.WIDGET_LABEL ) {
			return new ParamViewLabel( context, dvManager, param,
					index, false, false,
					constraintOverride, configurationOverrides );
		}
		// The contribution receives the resolved hint, never the negative "use parameter" value.
		IDataViewFactoryContribution custom = getContribution( param, widgetHintOverride );
		if ( custom != null ) {
			return custom.getDataView( context, dvManager, source, paramOID, index, fillHint,
					widgetHintOverride, constraintOverride, configurationOverrides );
		}

		if ( param instanceof ParamNumber ) {
			// A constraint of the wrong kind is dropped to null so the cast below cannot fail;
			// casting null is allowed.
			if ( !( constraintOverride instanceof ConstraintNumber ))
				constraintOverride = null;
			return ParamEditorFactoryNumber.getDataView( context, dvManager, (ParamNumber)param, index, fillHint,
					widgetHintOverride, (ConstraintNumber)constraintOverride, configurationOverrides);

		} else if ( param instanceof ParamString ) {
			if ( !( constraintOverride instanceof ConstraintString ))
				constraintOverride = null;
			return ParamEditorString.getDataView( context, dvManager, (ParamString)param, index, fillHint,
					widgetHintOverride, (ConstraintString)constraintOverride, configurationOverrides );

		} else if ( param instanceof ParamStruct
				&& ( widgetHintOverride == Param.WIDGET_DEFAULT || widgetHintOverride == ParamStruct.WIDGET_TABLE )) {
			// Only index 0 gets a struct table; any other index returns null. Structs with any
			// other hint fall through to the plain display at the end.
			if ( index == 0 ) {
				return new ParamViewStructTable( context, dvManager, (ParamStruct)param, index, constraintOverride, configurationOverrides );
			}
			return null;
		}
		// Fallback for everything not handled above, including struct parameters that have a
		// non-table hint.
		return new ParamViewDisplay( context, dvManager, param, index, configurationOverrides );
	}

	/**
	 * A null or empty hint, or a null parameter, returns USE_PARAM_WIDGET. A hint that starts with
	 * a digit is parsed whole as a number and does not depend on the type, so "12" gives 12.
	 * Otherwise the name is resolved by the type family's widgetFromString, which defaults to
	 * USE_PARAM_WIDGET.
	 */
	public static int getHintOverride(Param<?> param, String edHint) {
		if ( edHint == null || param == null || edHint.length() <= 0 ) return DataView.USE_PARAM_WIDGET;
		if ( Character.isDigit( edHint.charAt( 0 ))) {
			return StringParseUtils.parseInt( edHint );
		} else {
			int hint = param.getWidgetHint();
			switch ( param.getType() ) {
			case Param.STRING_PARAM:
			case Param.STRING_ARRAY_PARAM:
				hint = ParamString.widgetFromString( edHint, DataView.USE_PARAM_WIDGET );
				break;
			case Param.INT16_PARAM:
			case Param.INT32_PARAM:
			case Param.INT32_ARRAY_PARAM:
			case Param.INT16_ARRAY_PARAM:
				hint = ParamInt.widgetFromString( edHint, DataView.USE_PARAM_WIDGET );
				break;
			case Param.FLOAT32_PARAM:
			case Param.FLOAT32_ARRAY_PARAM:
				hint = ParamFloat.widgetFromString( edHint, DataView.USE_PARAM_WIDGET );
				break;
			case Param.PARAM_MAP_PARAM:
			case Param.PARAM_MAP_ARRAY_PARAM:
				hint = ParamStruct.widgetFromString( edHint, DataView.USE_PARAM_WIDGET );
				break;
			default:
				hint = DataView.USE_PARAM_WIDGET;
				break;
			}
			return hint;
		}
	}

}
