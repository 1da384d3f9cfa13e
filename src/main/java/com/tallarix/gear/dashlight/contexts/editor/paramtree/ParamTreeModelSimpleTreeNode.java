package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.editor.IBasicParamFilter;
import com.tallarix.gear.dashlight.contexts.editor.IParamFilter;
import com.tallarix.gear.dashlight.contexts.editor.ParamInsertHandler;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** This resembles the device structure using SimpleTreeNode objects. */
public class ParamTreeModelSimpleTreeNode extends AbstractParamTreeModel {

	private DefaultTreeModel defaultModel;
	private Map<ObjectID, SimpleTreeNode> nodeMap;

	/**
	 * Build the SimpleTreeNode model using the IStyledElementContext
	 * 
	 * @param context
	 *            The root context to build the tree from
	 */
	public ParamTreeModelSimpleTreeNode(IStyledElementContext context) {
		this(context, false);
	}

	/**
	 * Build the SimpleTreeNode model using the IStyledElementContext
	 * 
	 * @param context
	 *            The root context to build the tree from
	 * @param createElementNodes
	 *            Create sub-nodes for each array element
	 */
	public ParamTreeModelSimpleTreeNode(IStyledElementContext context, boolean createElementNodes) {
		this(context, createElementNodes, null);
	}

	/**
	 * Build the SimpleTreeNode model using the IStyledElementContext
	 * 
	 * @param context
	 *            The root context to build the tree from
	 * @param createElementNodes
	 *            Create sub-nodes for each array element
	 * @param filter
	 *            The filter to use when building the tree
	 */
	public ParamTreeModelSimpleTreeNode(IStyledElementContext context, boolean createElementNodes, IParamFilter filter) {
		// The map must exist before the tree is built, because the builder is handed it; every oid
		// lookup below reads from it.
		nodeMap = new HashMap<ObjectID, SimpleTreeNode>();
		// Resolves the stored root context, while the tree itself is built from the given context.
		init(context);

		defaultModel = new DefaultTreeModel(ParamInsertHandler.getParameterTree(context, createElementNodes, nodeMap, filter, false));
		setTreeModel(defaultModel);
	}

	@Override
	public TreePath getPathTo(int staticMenuID, ObjectID oid) {
		// The staticMenuID is ignored here.
		return getPathTo(oid);
	}

	@Override
	public TreePath getPathTo(ObjectID oid) {
		SimpleTreeNode stn = nodeMap.get(oid);
		if (stn == null) {
			return null;
		}
		// The path runs from the model root down to the node that nodeMap holds for the oid.
		TreeNode[] path = defaultModel.getPathToRoot(stn);

		return new TreePath(path);
	}

	@Override
	public Integer getMenuID(ObjectID oid) {
		// An unknown oid gives a null path, which makes getMenuID return null.
		return getMenuID(getPathTo(oid));
	}

	/**
	 * Get the first object of the specified type, or null if we couldn't find
	 * one.
	 * 
	 * @param path
	 *            The starting TreePath to search through
	 * @param type
	 *            The type of the object to search for
	 * @return The value contained at the path, if it's of the specified type.
	 */
	protected Object getFirstObjectOfType(TreePath path, Class<?> type) {
		Object ret = null;

		// The nearest match toward the root wins.
		while (path != null && ret == null) {
			Object obj = path.getLastPathComponent();
			if (obj instanceof SimpleTreeNode) {
				Object check = ((SimpleTreeNode) obj).getObject();
				if (type.isInstance(check)) {
					return check;
				}
			}
			path = path.getParentPath();
		}

		return null;
	}

	@Override
	public Integer getMenuID(TreePath path) {
		OidMenu menu = (OidMenu) getFirstObjectOfType(path, OidMenu.class);

		if (menu != null) {
			return menu.getStaticMenuID();
		}

		return null;
	}

	@Override
	public BasicParamInfo getBasicParamInfo(TreePath path) {
		Param<?> p = (Param<?>) getFirstObjectOfType(path, Param.class);

		if (p != null) {
			return p.getBasicParamInfo();
		}

		return null;
	}

	@Override
	public int getParameterIndex(TreePath path) {
		Object last = path.getLastPathComponent();
		if (last instanceof SimpleTreeNode) {
			// The element index is read from the node's "index" property; a missing or non-Number
			// value gives -1.
			Object index = ((SimpleTreeNode) last).getProperty("index");
			if (index instanceof Number) {
				return ((Number) index).intValue();
			}
		}
		return -1;
	}

	public Param<?> getCommand(TreePath path)
	{
	    return null;
	}

	/** {@inheritDoc} */
	public TreePath getPathTo(ObjectID oid, int elementIndex) {
		SimpleTreeNode treeNode = nodeMap.get(oid);
		
		// Example: with 3 element nodes, index 1 gives the second node and index 5 falls back to
		// the first. A node with no children is returned itself.
		if (treeNode != null && elementIndex >= 0 && treeNode.getChildCount() > elementIndex) {
			// Found the array node, now we need to find the element node.
			treeNode = (SimpleTreeNode)treeNode.getChildAt(elementIndex);
		} else if (treeNode != null && treeNode.getChildCount() > 0) {
			// If we can't find the node. just use the first.
			treeNode = (SimpleTreeNode)treeNode.getChildAt(0);
		}
		
		if (treeNode != null) {
			TreeNode[] path = defaultModel.getPathToRoot(treeNode);
			return new TreePath(path);
		}
		
		return null;
	}

	/**
	 * Filtering has no effect on this model.
	 */
	@Override
	public void applyFilter(IBasicParamFilter paramFilter) {
	}

	@Override
	public List<TreePath> getPathsToExpand() {
		// We don't auto-expand anything here.
		return new ArrayList<TreePath>();
	}
}
