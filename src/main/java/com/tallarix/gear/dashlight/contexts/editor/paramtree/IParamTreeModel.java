package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.gear.dashlight.contexts.editor.IBasicParamFilter;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A {@link TreeModel} used to store the tree of parameters.
 */
public interface IParamTreeModel extends TreeModel {

	/**
	 * Find and return the {@link TreePath} to the parameter, optionally
	 * starting the search in the device's {@code OidMenu} with id
	 * staticMenuID.
	 * 
	 * @param staticMenuID
	 *            The static menu ID of the {@code OidMenu} to try to dig from
	 *            first.
	 * @param oid
	 *            The {@link ObjectID} we want to find the path to
	 * @return The path to the object, or null if no path could be found.
	 */
	TreePath getPathTo(int staticMenuID, ObjectID oid);

	/**
	 * Find and return the {@link TreePath} to the parameter. Dig from the first
	 * bound {@code OidMenu} of this parameter.
	 * 
	 * @param oid
	 *            The {@link ObjectID} we want to find the path to
	 * @return The path to the object, or null if no path could be found.
	 */
	TreePath getPathTo(ObjectID oid);

	/**
	 * Get the path to an oid with a specified array index. If not an array
	 * parameter, or if a sub-array is not shown in the tree, this will behave
	 * the same as {@link IParamTreeModel#getPathTo(ObjectID)
	 * getPathTo(ObjectID)}.
	 * 
	 * @param oid
	 *            The {@link ObjectID} we want to find the path to
	 * @param elementIndex
	 *            The element index to get the path for
	 * @return The path to the object, or null if no path could be found.
	 */
	TreePath getPathTo(ObjectID oid, int elementIndex);

	/**
	 * Find and return the MenuID for a given parameter.
	 * 
	 * @param oid
	 *            The {@link ObjectID} of the parameter or OidMenu to find
	 * @return The staticMenuID of the parent menu
	 */
	Integer getMenuID(ObjectID oid);

	/**
	 * Find and return the MenuID for the object contained at the given tree
	 * path.
	 * 
	 * @param path
	 *            The tree path of the object to find the menu id for.
	 * @return The staticMenuID of the parent menu
	 */
	Integer getMenuID(TreePath path);

	/**
	 * Find and return the array index for the given tree path.
	 * 
	 * @param path
	 *            The tree path to find the array index for.
	 * @return The array/array element index of the given tree path.
	 */
	int getParameterIndex(TreePath path);

	/**
	 * Find and return the BasicParamInfo for the object contained at the given
	 * tree path.
	 * 
	 * @param path
	 *            The tree to find the BasicParamInfo for the object set to the
	 *            last path component.
	 * @return The BasicParamInfo the given path is set to
	 */
	BasicParamInfo getBasicParamInfo(TreePath path);

	/**
	 * Get the command associated with the command entry pointed at by
	 * {@code treePath}. This will return null for non-command entries.
	 * 
	 * @param treePath
	 *            The tree path of the command to find.
	 * @return The Param of the command or null if this is not a command
	 *         entry.
	 */
	Param<?> getCommand(TreePath treePath);

	/**
	 * Get the {@code IProductRootContext} of this {@code TreeModel}.
	 * 
	 * @return The IProductRootContext of this TreeModel.
	 */
	IProductRootContext getContext();

	/**
	 * Gets the nearest root identifier associated with this tree model.
	 * 
	 * @return The nearest (to this model) IProductRootContext identifier.
	 */
	String getContextID();

	/**
	 * Finds the path that corresponds to the array of string identifiers in the
	 * tree. The path returned may be truncated if the path is no longer within
	 * the tree.
	 * 
	 * @param pathNames
	 *            An array of TreePath components represented as Strings. These
	 *            strings should be generated from the IParamTreeModel.
	 * @return A TreePath representing the given string hierarchy.
	 */
	TreePath restoreTreePath(String[] pathNames);

	/**
	 * Returns a list of paths that should be automatically expanded when this
	 * tree model is displayed.
	 * 
	 * @return The list of paths that should be auto-expanded.
	 */
	List<TreePath> getPathsToExpand();

	/**
	 * Applies a {@code IBasicParamFilter} to the {@code IParamTreeModel}.
	 * 
	 * @param paramFilter
	 *            The filter for only displaying parameters that pass the
	 *            IBasicParamFilter.
	 */
	void applyFilter(IBasicParamFilter paramFilter);
}
