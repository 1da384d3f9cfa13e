package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.tree.SiblingMultiTreeModel;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Extends SiblingMultiTreeModel to act as a param tree model able to handle devices not of its kind, aiding in mixed device editing
 * Contains methods to get various properties of the param 'stored in' the path
 *
 */
public class SiblingMultiParamTreeModel extends SiblingMultiTreeModel {

	public SiblingMultiParamTreeModel(String deviceName) {
		super(deviceName);
	}
	
	/**
	 * get the product root context associated with the given path
	 */
	public IProductRootContext getContext(TreePath path) {
		// Only a sibling model implementing IParamTreeModel can answer; for any other model the
		// path resolves to, each getter here returns null, or -1 for the index.
		TreeModel m = getTreeModel(path);
		if(m instanceof IParamTreeModel) {
			return ((IParamTreeModel)m).getContext();
		}
		return null;
	}
	
	/**
	 * get the raw param info associated with the given path
	 */
	public BasicParamInfo getBasicParamInfoAt(TreePath path) {
		TreeModel m = getTreeModel(path);
		if(m instanceof IParamTreeModel) {
			// The sibling model is asked with the unwrapped path, while getContext and
			// getContextID need only the model itself.
			return ((IParamTreeModel)m).getBasicParamInfo(unwrapTreePath(path));
		}
		return null;
	}
	
	/**
	 * get the parameter index associated with the given path
	 */
	public int getParameterIndexAt(TreePath path) {
		TreeModel m = getTreeModel(path);
		if(m instanceof IParamTreeModel) {
			return ((IParamTreeModel)m).getParameterIndex(unwrapTreePath(path));
		}
		// -1 means no param tree model owns the path.
		return -1;
	}
	
	/**
	 * get the param associated with the given path
	 */
	public Param<?> getCommandAt(TreePath path) {
		TreeModel m = getTreeModel(path);
		if(m instanceof IParamTreeModel) {
			return ((IParamTreeModel)m).getCommand(unwrapTreePath(path));
		}
		return null;
	}

	/**
	 * get the context ID of the param associated with the given path
	 */
	public String getContextID(TreePath path) {
		TreeModel m = getTreeModel(path);
		if(m instanceof IParamTreeModel) {
			return ((IParamTreeModel)m).getContextID();
		}
		return null;
	}

	/**
	 * Always returns null, so callers must accept null for every path.
	 */
	public String getDeviceAt(TreePath path) {
		return null;
	}
}
