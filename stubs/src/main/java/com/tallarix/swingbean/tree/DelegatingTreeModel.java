// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model that passes every call to another model, which may be swapped at any time; the
 * listeners stay registered here and hear a structure change when the model is swapped.
 */
public class DelegatingTreeModel extends AbstractTreeModelSupport
{
	private TreeModel delegate;

	private final TreeModelListener forwarder = new TreeModelListener()
	{
		@Override
		public void treeNodesChanged(TreeModelEvent e)
		{
			fire(CHANGED, resource(e));
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e)
		{
			fire(INSERTED, resource(e));
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e)
		{
			fire(REMOVED, resource(e));
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e)
		{
			fire(STRUCTURE, resource(e));
		}
	};

	private TreeModelEvent resource(TreeModelEvent e)
	{
		return new TreeModelEvent(this, e.getTreePath(), e.getChildIndices(), e.getChildren());
	}

	public TreeModel getTreeModel()
	{
		return delegate;
	}

	/**
	 * Makes calls go to model from now on.
	 */
	public void setTreeModel(TreeModel model)
	{
		if (delegate != null)
		{
			delegate.removeTreeModelListener(forwarder);
		}
		delegate = model;
		if (delegate != null)
		{
			delegate.addTreeModelListener(forwarder);
		}
		Object root = getRoot();
		fire(STRUCTURE, new TreeModelEvent(this, root == null ? (TreePath) null : new TreePath(root)));
	}

	/**
	 * Finds the path whose nodes show the given texts, from the root down. Where a text is no
	 * longer found the path stops at the last node found (the root at least).
	 *
	 * @return the path, or null if the model is empty or no names are given
	 */
	public TreePath restoreTreePath(String[] pathNames)
	{
		Object node = getRoot();
		if (node == null || pathNames == null || pathNames.length == 0)
		{
			return null;
		}
		TreePath path = new TreePath(node);
		for (int level = 1; level < pathNames.length; level++)
		{
			Object next = null;
			int n = getChildCount(node);
			for (int i = 0; i < n && next == null; i++)
			{
				Object c = getChild(node, i);
				if (String.valueOf(c).equals(pathNames[level]))
				{
					next = c;
				}
			}
			if (next == null)
			{
				break;
			}
			node = next;
			path = path.pathByAddingChild(node);
		}
		return path;
	}

	@Override
	public Object getRoot()
	{
		return delegate == null ? null : delegate.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		return delegate == null ? null : delegate.getChild(parent, index);
	}

	@Override
	public int getChildCount(Object parent)
	{
		return delegate == null ? 0 : delegate.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return delegate == null || delegate.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		if (delegate != null)
		{
			delegate.valueForPathChanged(path, newValue);
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		return delegate == null ? -1 : delegate.getIndexOfChild(parent, child);
	}
}
