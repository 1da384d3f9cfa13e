package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.editor.IBasicParamFilter;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.tree.MultiTreeModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A MultiParamTreeModel is a tree model that consist of several tree models.
 * Each tree model will divide information based on its {@code IProductRootContext}.
 */
public class MultiParamTreeModel extends MultiTreeModel implements IMustBeClosed {

	// Context matches the opengear schema.
	private ContextMatcher contextMatcher = new ContextMatcher("opengear");

	/**
	 * Adds a new tree model to this tree model. The tree model added will be
	 * based on the passed in {@code IStyledElementContext}.
	 * 
	 * @param context
	 *            The {@code IStyledElementContext} to which this tree model
	 *            should display the parameter tree for.
	 */
	public void addParamTreeModel(IStyledElementContext context) {
		this.addParamTreeModel(context, null);
	}

	/**
	 * Given an {@code IStyledElementContext} and an optional device name,
	 * it will create and add a {@code ParamTreeModelBasicParamInfo} to the tree
	 * model.
	 * @param context The {@code IStyledElementContext} to use to create the
	 * 		tree model with.
	 * @param deviceNameOverride The name of the tree model.
	 */
	public void addParamTreeModel(IStyledElementContext context, String deviceNameOverride) {
		// Built with no parameter filter, and the three-argument constructor leaves command
		// entries hidden.
		addParamTreeModel(new ParamTreeModelBasicParamInfo(context, null, deviceNameOverride));
	}

	/**
	 * Add an existing ParamTreeModel to this MultiParamTreeModel.
	 * 
	 * @param ptModel
	 *            The ParamTreeModel to add to this tree model.
	 */
	public void addParamTreeModel(IParamTreeModel ptModel) {
		// The first component of a path into this model selects which child model answers the
		// lookups below.
		addTreeModel(ptModel);
	}

	/**
	 * Applies the given {@code IBasicParamFilter} to each tree model in this tree
	 * model.
	 * @param filter The {@code IBasicParamFilter} to apply.
	 */
	public void applyFilter(IBasicParamFilter filter) {
		// Each child model filters independently; children that are not parameter models are left
		// unfiltered.
		List<TreeModel> models = getTreeModels();
		for (TreeModel treeModel : models) {
			if(treeModel instanceof IParamTreeModel) {
				((IParamTreeModel)treeModel).applyFilter(filter);
			}
		}
	}

	/**
	 * Given the provided tree path, the tree model at the first path component of
	 * this path will be returned.
	 * @param path The TreePath to the tree model. 
	 * @return The {@code IParamTreeModel} associated with the given tree path, or null 
	 * 		if the TreeModel in position 0 in the path is not an IParamTreeModel or if
	 *      a TreeModel could not be found at the passed in TreePath.
	 */
	public IParamTreeModel getParamTreeModel(TreePath path) {
		// A path into a child that is not a parameter model yields null here.
		TreeModel source = getTreeModel(path);

		if (source instanceof IParamTreeModel) {
			return (IParamTreeModel) source;
		} else {
			return null;
		}
	}

    /**
     * Given a tree path, this will find the tree model starting at the first
     * element in the tree path, then use that tree model to determine the
     * context.
     * 
     * @param path
     *            The tree path to use to find the root context.
     * @return The context that is the closest to the tree model at the first
     *         element of the tree.
     */
	public IProductRootContext getContext(TreePath path) {
		IParamTreeModel model = getParamTreeModel(path);
		return model != null ? model.getContext() : null;
	}

    /**
     * Given a tree path, this will find the tree model starting at the first
     * element in the tree path, then use that tree model to determine the
     * context ID.
     * 
     * @param path
     *            The tree path to use to find the root context ID.
     * @return The ID of the context that is the closest to the tree model at
     *         the first element of the tree.
     */
    public String getContextID(TreePath path) {
        IParamTreeModel model = getParamTreeModel(path);
        return model != null ? model.getContextID() : null;
    }

	/**
	 * Gets the {@code IParamTreeModel} specified by the targeted identifier.
	 * @param ofIdentifier The targeted identifier used to specify which {@code IParamTreeModel}
	 * 		should be returned.
	 * @return The IParamTreeModel corresponding to the provided identifier, or null if 
	 * 		an identifier could not be found.
	 */
	public IParamTreeModel getParamTreeModel(String ofIdentifier) {
		// Children are checked in insertion order and the first whose context matches wins, so a
		// later child with a matching context is never returned by identifier.
		for (TreeModel model : getTreeModels()) {
			if (model instanceof IParamTreeModel) {
				if (contextMatcher.matches(((IParamTreeModel) model).getContext(), ofIdentifier)) {
					return (IParamTreeModel) model;
				}
			}
		}
		return null;
	}

	/**
	 * Given a tree path, this will find the tree model starting at the first
     * element in the tree path, then use that tree model to retrieve the menuID.
	 * @param path The tree path to use to find the menuID.
	 * @return The menuID associated with the provided TreePath, null if a
	 * 		menuID could not be found at this TreePath.
	 */
	public Integer getMenuID(TreePath path) {
		TreeModel source = getTreeModel(path);
		if (source instanceof IParamTreeModel) {
			// The path is unwrapped first so the child model receives a path in its own node
			// space, starting at its own root.
			return ((IParamTreeModel) source).getMenuID(unwrapTreePath(path));
		}
		return null;
	}

	/**
	 * Given a tree path, this will find the tree model starting at the first
     * element in the tree path, then use that tree model to retrieve its array
     * index.
	 * @param path The tree path to use to find the array index.
	 * @return The array index of the param associated with the provided
	 * 		tree path, -1 if the specified param is not an array.
	 */
	public int getParameterIndex(TreePath path) {
		TreeModel source = getTreeModel(path);
		if (source instanceof IParamTreeModel) {
			// -1 also covers a path whose first component belongs to a child that is not a
			// parameter model.
			return ((IParamTreeModel) source).getParameterIndex(unwrapTreePath(path));
		}
		return -1;
	}

	/**
     * Given a tree path, this will find the tree model starting at the first
     * element in the tree path, then use that tree model to retrieve the
     * BasicParamInfo.
	 * @param path The TreePath used to identify which IParamTreeModel should 
	 * 		find the associated BasicParamInfo.
	 * @return The BasicParamInfo associated with the IParamTreeModel specified 
	 * 		by the first element in the provided TreePath, null if a
	 * 		BasicParamInfo could not be found with that TreePath.
	 */
	public BasicParamInfo getBasicParamInfo(TreePath path) {
		TreeModel source = getTreeModel(path);
		if (source instanceof IParamTreeModel) {
			return ((IParamTreeModel) source).getBasicParamInfo(unwrapTreePath(path));
		}
		return null;
	}

    /**
     * Given a tree path, this will find the tree model starting at the first
     * element in the tree path, then use that tree model to retrieve the command
     * param.
     * 
     * @param path
     *            The TreePath used to identify which IParamTreeModel should find
     *            the command param associated with the tree path.
     * @return The command param associated with the
     *         IParamTreeModel specified by the first element in the provided
     *         TreePath, null if a command param could not be found with that
     *         TreePath.
     */
    public Param<?> getCommand(TreePath path)
    {
        TreeModel tm = getTreeModel(path);
        if (tm instanceof IParamTreeModel)
        {
            return ((IParamTreeModel)tm).getCommand(unwrapTreePath(path));
        }
        
        return null;
    }

	/**
	 * Gets the treePath of this MultiParamTreeModel's IParamTreeModel specified by
	 * the provided targeted identifier. The targeted identifier will be used to 
	 * determine which IParamTreeModel should return its treePath to the parameter-
	 * associated ObjectID.
	 * @param ofIdentifier The targeted identifier used to determine which IParamTreeModel
	 * 		should return its treePath
	 * @param staticMenuID The menuID of the menu that the parameter at oid resides in
	 *   	in the device. This can be used to disambiguate when a parameter is in more 
	 * 		than one menu.
	 * @param oid The Object ID of the parameter to find
	 * @return A TreePath to the parameter with the given ObjectID, null if the context or
	 * 		the targeted IParamTreeModel could not be found, or if the path could not be 
	 * 		determined.
	 */
	public TreePath getPathTo(String ofIdentifier, int staticMenuID, ObjectID oid) {
		IParamTreeModel model = getParamTreeModel(ofIdentifier);
		if (model != null) {
			// The returned path is in the child model's node space; unlike getPathsToExpand, it is
			// not wrapped into this model's paths.
			return model.getPathTo(staticMenuID, oid);
		}
		return null;
	}

	/**
	 * Gets the treePath of this MultiParamTreeModel's IParamTreeModel specified by
	 * the provided targeted identifier. The targeted identifier will be used to 
	 * determine which IParamTreeModel should return its treePath to the parameter-
	 * associated ObjectID.
	 * @param ofIdentifier The targeted identifier used to determine which IParamTreeModel
	 * 		should return its treePath
	 * @param oid The Object ID of the parameter to find
	 * @return A TreePath to the parameter with the given ObjectID, null if the context or
	 * 		the targeted IParamTreeModel could not be found, or if the path could not be 
	 * 		determined.
	 */
	public TreePath getPathTo(String ofIdentifier, ObjectID oid) {
		IParamTreeModel model = getParamTreeModel(ofIdentifier);
		if (model != null) {
			return model.getPathTo(oid);
		}
		return null;
	}

	/**
	 * Gets the treePath of this MultiParamTreeModel's IParamTreeModel specified by
	 * the provided targeted identifier. The targeted identifier will be used to 
	 * determine which IParamTreeModel should return its treePath to the parameter-
	 * associated ObjectID, and the index of the parameter.
	 * @param ofIdentifier The targeted identifier used to determine which IParamTreeModel
	 * 		should return its treePath
	 * @param oid The Object ID of the parameter to find
	 * @param elementIndex The element index to get the tree path to
	 * @return A TreePath to the parameter with the given ObjectID, null if the context or
	 * 		the targeted IParamTreeModel could not be found, or if the path could not be 
	 * 		determined.
	 */
	public TreePath getPathTo(String ofIdentifier, ObjectID oid, int elementIndex) {
		IParamTreeModel model = getParamTreeModel(ofIdentifier);
		if (model != null) {
			return model.getPathTo(oid, elementIndex);
		}
		return null;
	}

    /**
     * Gets the menu ID of this MultiParamTreeModel's IParamTreeModel specified by
     * the provided targeted identifier. The targeted identifier will be used to 
     * determine which IParamTreeModel should return its menu ID.
     * @param ofIdentifier The targeted identifier used to determine which IParamTreeModel
     *      should return its menu ID.
     * @param oid The Object ID of the parameter to find
     * @return The menu ID of the parameter with the given ObjectID, null 
     *      if the context or the targeted IParamTreeModel could not be found,
     *      or if the menu ID could not be determined.
     */
    public Integer getMenuID(String ofIdentifier, ObjectID oid)
    {
        IParamTreeModel ptm = getParamTreeModel(ofIdentifier);
        if (ptm != null)
        {
            return ptm.getMenuID(oid);
        }
        
        return null;
    }

	/**
	 * Collects the paths to expand from every visible parameter tree model.
	 * 
	 * @return The list of paths that should be auto-expanded.
	 */
	public List<TreePath> getPathsToExpand() {
		List<TreePath> out = new ArrayList<TreePath>();
		
		// Only visible child models contribute, so hidden ones never have paths auto-expanded.
		for (TreeModel model : getVisibleTreeModels()) {
			if (model instanceof IParamTreeModel) {
				IParamTreeModel pModel = (IParamTreeModel) model;
				// Child paths are rewrapped so they resolve against this combined model rather
				// than the child.
				out.addAll(wrapNodes(pModel, pModel.getPathsToExpand()));
			}
		}

		return out;
	}
	
	/** {@inheritDoc} */
	@Override
	public void close() {
		// Closes every closeable child, hidden ones included; the children stay in the model.
		for (TreeModel model : getTreeModels()) {
			if (model instanceof IMustBeClosed) {
				((IMustBeClosed)model).close();
			}
		}
	}
}
