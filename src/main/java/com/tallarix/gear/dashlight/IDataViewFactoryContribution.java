package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ObjectID;

import java.util.Map;

/**
 * Builds the DataView for one param at an array index, or at a row and column for table cells.
 * ITableDataViewFactory extends it for tables.
 */
public interface IDataViewFactoryContribution
{
	/**
	* Method to create the dataview for this param.
	 * 
	 * @param parentContext
	 * 			the current parentStyle context so that child DataViews can know about it.
	 * @param viewer
	 * 			the viewManager
	 * @param param
	 * 			the param
	 * @param oid
	 * 			the oid
	 * @param nArrayIndex
	 * 			the array index
	 * @param nRow
	 * 			the row index if necessary
	 * @param nColumn
	* 			the col index if necessary
	* @param constraint
	* 			some array constraints
	* @param styleInfo
	* 			the stylesheet for the control
	* @return the Dataview
	* @throws ParamViewException
	 */
	public DataView getDataView(IStyledElementContext parentContext, IParamViewManager viewer, IParamSource param, ObjectID oid, int nArrayIndex, int nRow, int nColumn, Constraint constraint, Map<String, String> styleInfo) throws ParamViewException;
}
