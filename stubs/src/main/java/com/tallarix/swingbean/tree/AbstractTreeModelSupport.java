// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * Listener handling shared by the tree models of this package. Listeners are told last-added
 * first, as DefaultTreeModel does.
 */
abstract class AbstractTreeModelSupport implements TreeModel
{
	protected final EventListenerList treeListeners = new EventListenerList();

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
		treeListeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		treeListeners.remove(TreeModelListener.class, l);
	}

	protected static final int CHANGED = 0, INSERTED = 1, REMOVED = 2, STRUCTURE = 3;

	protected void fire(int kind, TreeModelEvent e)
	{
		// getListeners lists the last added first.
		TreeModelListener[] ls = treeListeners.getListeners(TreeModelListener.class);
		for (int i = 0; i < ls.length; i++)
		{
			switch (kind)
			{
				case CHANGED:
					ls[i].treeNodesChanged(e);
					break;
				case INSERTED:
					ls[i].treeNodesInserted(e);
					break;
				case REMOVED:
					ls[i].treeNodesRemoved(e);
					break;
				default:
					ls[i].treeStructureChanged(e);
					break;
			}
		}
	}
}
