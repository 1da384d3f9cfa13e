// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * JTree that keeps which nodes are expanded and selected when its model is replaced or rebuilt
 * (a structure change or removal). Nodes are recognised again by the text of each node on their
 * path, so a rebuilt model with new node objects restores too.
 */
public class RestoringJTree extends JTree
{
	private static final long serialVersionUID = 1L;

	/** Text paths of the nodes the user expanded (entries stay while an ancestor is collapsed). */
	private Set<List<String>> expanded;
	private List<List<String>> selected;
	private boolean restoring = false;
	private boolean modelChanging = false;
	private TreeModelListener restorer;
	private TreeModel listenedModel;

	public RestoringJTree()
	{
		this(true, true);
	}

	/**
	 * @param rootVisible show the root node
	 * @param showsRootHandles show expand handles on the top-level nodes
	 */
	public RestoringJTree(boolean rootVisible, boolean showsRootHandles)
	{
		this(null, rootVisible, showsRootHandles);
	}

	public RestoringJTree(TreeModel model, boolean rootVisible, boolean showsRootHandles)
	{
		super(model);
		expanded = new HashSet<List<String>>();
		selected = Collections.emptyList();
		setRootVisible(rootVisible);
		setShowsRootHandles(showsRootHandles);
		restorer = new TreeModelListener()
		{
			@Override
			public void treeNodesChanged(TreeModelEvent e)
			{
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e)
			{
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e)
			{
				scheduleRestore();
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e)
			{
				scheduleRestore();
			}
		};
		listen(getModel());
		addTreeExpansionListener(new TreeExpansionListener()
		{
			@Override
			public void treeExpanded(TreeExpansionEvent event)
			{
				expanded.add(key(event.getPath()));
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event)
			{
				if (!restoring && !modelChanging)
				{
					expanded.remove(key(event.getPath()));
				}
			}
		});
		// A cleared selection is noted a moment later, so that a selection dropped by a model
		// change is not taken for the user's (the tree may hear of the change before this class).
		addTreeSelectionListener(e -> {
			if (restoring)
			{
				return;
			}
			TreePath[] paths = getSelectionPaths();
			if (paths != null && paths.length > 0)
			{
				if (!modelChanging)
				{
					selected = keys(paths);
				}
			}
			else
			{
				SwingUtilities.invokeLater(() -> {
					if (!modelChanging && getSelectionCount() == 0)
					{
						selected = Collections.emptyList();
					}
				});
			}
		});
	}

	private void listen(TreeModel model)
	{
		if (listenedModel != null)
		{
			listenedModel.removeTreeModelListener(restorer);
		}
		listenedModel = model;
		if (model != null)
		{
			// Added after the tree's own listeners, so models that notify the last-added first
			// let this one see the change before the tree drops its expansion and selection.
			model.addTreeModelListener(restorer);
		}
	}

	@Override
	public void setModel(TreeModel newModel)
	{
		if (restorer == null)
		{
			// Called from JTree's constructor, before this class is set up.
			super.setModel(newModel);
			return;
		}
		modelChanging = true;
		try
		{
			super.setModel(newModel);
			listen(newModel);
		}
		finally
		{
			modelChanging = false;
		}
		restore();
	}

	private void scheduleRestore()
	{
		if (modelChanging || restoring)
		{
			return;
		}
		modelChanging = true;
		SwingUtilities.invokeLater(() -> {
			modelChanging = false;
			restore();
		});
	}

	private static List<String> key(TreePath path)
	{
		List<String> k = new ArrayList<String>(path.getPathCount());
		for (Object o : path.getPath())
		{
			k.add(String.valueOf(o));
		}
		return k;
	}

	private static List<List<String>> keys(TreePath[] paths)
	{
		List<List<String>> out = new ArrayList<List<String>>();
		if (paths != null)
		{
			for (TreePath p : paths)
			{
				out.add(key(p));
			}
		}
		return out;
	}

	/**
	 * Expands and selects again what was expanded and selected, as far as the current model has
	 * nodes with the same text paths.
	 */
	public void restore()
	{
		TreeModel model = getModel();
		Object root = model == null ? null : model.getRoot();
		if (root == null)
		{
			return;
		}
		restoring = true;
		try
		{
			TreePath rootPath = new TreePath(root);
			if (expanded.contains(key(rootPath)) && !isExpanded(rootPath))
			{
				expandPath(rootPath);
			}
			expandChildren(model, rootPath);
			List<TreePath> paths = new ArrayList<TreePath>();
			for (List<String> k : selected)
			{
				TreePath p = find(model, k);
				if (p != null)
				{
					paths.add(p);
				}
			}
			if (!paths.isEmpty())
			{
				setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
				scrollPathToVisible(paths.get(0));
			}
		}
		finally
		{
			restoring = false;
		}
	}

	private void expandChildren(TreeModel model, TreePath parent)
	{
		Object node = parent.getLastPathComponent();
		int n = model.getChildCount(node);
		for (int i = 0; i < n; i++)
		{
			TreePath child = parent.pathByAddingChild(model.getChild(node, i));
			if (expanded.contains(key(child)))
			{
				expandPath(child);
				expandChildren(model, child);
			}
		}
	}

	private static TreePath find(TreeModel model, List<String> k)
	{
		Object node = model.getRoot();
		if (k.isEmpty() || !k.get(0).equals(String.valueOf(node)))
		{
			return null;
		}
		TreePath path = new TreePath(node);
		for (int level = 1; level < k.size(); level++)
		{
			Object next = null;
			int n = model.getChildCount(node);
			for (int i = 0; i < n && next == null; i++)
			{
				Object c = model.getChild(node, i);
				if (k.get(level).equals(String.valueOf(c)))
				{
					next = c;
				}
			}
			if (next == null)
			{
				return null;
			}
			node = next;
			path = path.pathByAddingChild(node);
		}
		return path;
	}
}
