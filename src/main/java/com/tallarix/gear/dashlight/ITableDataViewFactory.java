package com.tallarix.gear.dashlight;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.uitools.EntryField;

import java.util.Map;

/**
 * DataView factory for table cells. getEntryField hands out the EntryField a DataView should
 * reuse, so it keeps its styling. ViewType says whether that field serves as a cell editor or a
 * renderer.
 */
public interface ITableDataViewFactory extends IDataViewFactoryContribution
{
	/**
	 * <p>Helper classes use this type to tell how the DataView is used.</p>
	 */
	public static enum ViewType
	{
		Editor,
		Renderer
	}
	// //////////////////////////////
	// PUBLICLY CALLED METHODS
	// //////////////////////////////
	/**
	 * <p><code>ITableDataViewFactory</code>s will use this EntryField rather than
	 * create a new one. This ensures each DataView is properly styled.</p>
	 * 
	 * @param parentContext the current parentStyle context so that child DataViews can know about it.
	 * @param param a collection of related parameters.
	 * @param nRow the provided row index.
	 * @param nColumn the provided column index.
	 * @param constraint the Constraint relating to the provided parameter.
	 * @param styleInfo a collection of style settings.
	 * @param viewType a helper identifier, either <code>ViewType.Editor</code> or <code>ViewType.Renderer</code>.
	 * @return an <code>EntryField</code>.
	 * @throws ParamViewException in the case of an editor that cannot be created.
	 */
	public EntryField<?> getEntryField(
		IStyledElementContext parentContext,
		Param<?> param, int nRow, int nColumn, Constraint constraint, Map<String, String> styleInfo,
		ViewType viewType) throws ParamViewException;
}
