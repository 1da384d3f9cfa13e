// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Several tree models shown as one tree under a made-up root. Every visible model's root is a
 * child of that root; a model is visible while its root has children (so a model filtered down to
 * nothing drops out). Nodes of the models are wrapped so that each knows its model: use
 * getTreeModel(path) and unwrapTreePath(path) to turn a path of this model into one of the
 * model it runs through, and wrapNodes for the other way.
 */
public class MultiTreeModel extends AbstractTreeModelSupport implements ICanBeTextFiltered
{
	private final Object root;
	/** When set, the children of the models' roots are the root's children (the roots are left out). */
	private final boolean mergeRoots;
	private final List<TreeModel> models = new ArrayList<TreeModel>();
	private final List<TreeModelListener> modelListeners = new ArrayList<TreeModelListener>();
	private List<TreeModel> visible = new ArrayList<TreeModel>();

	public MultiTreeModel()
	{
		this(newRoot(), false);
	}

	private static Object newRoot()
	{
		return new Object()
		{
			@Override
			public String toString()
			{
				return "";
			}
		};
	}

	protected MultiTreeModel(Object root, boolean mergeRoots)
	{
		this.root = root;
		this.mergeRoots = mergeRoots;
	}

	/** A node of one of the models, tagged with its model. */
	protected static final class Node
	{
		final TreeModel model;
		final Object node;

		Node(TreeModel model, Object node)
		{
			this.model = model;
			this.node = node;
		}

		public TreeModel getModel()
		{
			return model;
		}

		public Object getNode()
		{
			return node;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Node && ((Node) o).model == model && Objects.equals(((Node) o).node, node);
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(model) * 31 + Objects.hashCode(node);
		}

		@Override
		public String toString()
		{
			return String.valueOf(node);
		}
	}

	public void addTreeModel(final TreeModel model)
	{
		models.add(model);
		TreeModelListener l = new TreeModelListener()
		{
			@Override
			public void treeNodesChanged(TreeModelEvent e)
			{
				forward(model, CHANGED, e);
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e)
			{
				forward(model, INSERTED, e);
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e)
			{
				forward(model, REMOVED, e);
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e)
			{
				forward(model, STRUCTURE, e);
			}
		};
		modelListeners.add(l);
		model.addTreeModelListener(l);
		rootChanged();
	}

	public void removeTreeModel(TreeModel model)
	{
		int i = models.indexOf(model);
		if (i >= 0)
		{
			models.remove(i);
			model.removeTreeModelListener(modelListeners.remove(i));
			rootChanged();
		}
	}

	public List<TreeModel> getTreeModels()
	{
		return Collections.unmodifiableList(new ArrayList<TreeModel>(models));
	}

	/** The models shown now, in the order added. */
	public List<TreeModel> getVisibleTreeModels()
	{
		return Collections.unmodifiableList(new ArrayList<TreeModel>(visible));
	}

	private List<TreeModel> computeVisible()
	{
		List<TreeModel> out = new ArrayList<TreeModel>();
		for (TreeModel m : models)
		{
			Object r = m.getRoot();
			if (r != null && m.getChildCount(r) > 0)
			{
				out.add(m);
			}
		}
		return out;
	}

	private void rootChanged()
	{
		visible = computeVisible();
		fire(STRUCTURE, new TreeModelEvent(this, new TreePath(root)));
	}

	private void forward(TreeModel model, int kind, TreeModelEvent e)
	{
		List<TreeModel> nowVisible = computeVisible();
		TreePath path = e.getTreePath();
		// Changes that move the models' roots or change which models show rebuild from the root.
		if (!nowVisible.equals(visible) || path == null || kind == STRUCTURE && path.getPathCount() == 1
				|| mergeRoots && path.getPathCount() == 1 && kind != CHANGED)
		{
			rootChanged();
			return;
		}
		if (!visible.contains(model))
		{
			return;
		}
		TreePath wrapped = wrap(model, path);
		Object[] children = e.getChildren();
		Object[] wrappedChildren = null;
		if (children != null)
		{
			wrappedChildren = new Object[children.length];
			for (int i = 0; i < children.length; i++)
			{
				wrappedChildren[i] = new Node(model, children[i]);
			}
		}
		int[] indices = e.getChildIndices();
		if (mergeRoots && path.getPathCount() == 1 && indices != null)
		{
			indices = indices.clone();
			int offset = offsetOf(model);
			for (int i = 0; i < indices.length; i++)
			{
				indices[i] += offset;
			}
		}
		fire(kind, new TreeModelEvent(this, wrapped, indices, wrappedChildren));
	}

	private int offsetOf(TreeModel model)
	{
		int offset = 0;
		for (TreeModel m : visible)
		{
			if (m == model)
			{
				break;
			}
			offset += m.getChildCount(m.getRoot());
		}
		return offset;
	}

	/** A path of model (from its root) as a path of this model. */
	private TreePath wrap(TreeModel model, TreePath path)
	{
		Object[] nodes = path.getPath();
		int skip = mergeRoots ? 1 : 0;
		Object[] out = new Object[nodes.length + 1 - skip];
		out[0] = root;
		for (int i = skip; i < nodes.length; i++)
		{
			out[i + 1 - skip] = new Node(model, nodes[i]);
		}
		return new TreePath(out);
	}

	/**
	 * Paths of one of the models (starting at its root) as paths of this model.
	 */
	public Collection<TreePath> wrapNodes(TreeModel model, List<TreePath> paths)
	{
		List<TreePath> out = new ArrayList<TreePath>();
		if (paths != null)
		{
			for (TreePath p : paths)
			{
				if (p != null)
				{
					out.add(wrap(model, p));
				}
			}
		}
		return out;
	}

	/**
	 * The model that the given path of this model runs through, or null for the root.
	 */
	public TreeModel getTreeModel(TreePath path)
	{
		if (path == null || path.getPathCount() < 2 || !(path.getPathComponent(1) instanceof Node))
		{
			return null;
		}
		return ((Node) path.getPathComponent(1)).model;
	}

	/**
	 * The given path of this model as a path of the model it runs through (from that model's
	 * root), or null for the root.
	 */
	public TreePath unwrapTreePath(TreePath path)
	{
		TreeModel model = getTreeModel(path);
		if (model == null)
		{
			return null;
		}
		List<Object> out = new ArrayList<Object>();
		if (mergeRoots)
		{
			out.add(model.getRoot());
		}
		for (int i = 1; i < path.getPathCount(); i++)
		{
			Object o = path.getPathComponent(i);
			out.add(o instanceof Node ? ((Node) o).node : o);
		}
		return new TreePath(out.toArray());
	}

	/** Passes the text on to every model that can be filtered by text. */
	@Override
	public void applyFilter(String filterText)
	{
		for (TreeModel m : getTreeModels())
		{
			if (m instanceof ICanBeTextFiltered)
			{
				((ICanBeTextFiltered) m).applyFilter(filterText);
			}
		}
	}

	@Override
	public Object getRoot()
	{
		return root;
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		if (parent == root)
		{
			if (!mergeRoots)
			{
				TreeModel m = visible.get(index);
				return new Node(m, m.getRoot());
			}
			for (TreeModel m : visible)
			{
				int n = m.getChildCount(m.getRoot());
				if (index < n)
				{
					return new Node(m, m.getChild(m.getRoot(), index));
				}
				index -= n;
			}
			return null;
		}
		Node p = (Node) parent;
		return new Node(p.model, p.model.getChild(p.node, index));
	}

	@Override
	public int getChildCount(Object parent)
	{
		if (parent == root)
		{
			if (!mergeRoots)
			{
				return visible.size();
			}
			int n = 0;
			for (TreeModel m : visible)
			{
				n += m.getChildCount(m.getRoot());
			}
			return n;
		}
		Node p = (Node) parent;
		return p.model.getChildCount(p.node);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		if (node == root)
		{
			return false;
		}
		Node n = (Node) node;
		return n.model.isLeaf(n.node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		TreeModel m = getTreeModel(path);
		if (m != null)
		{
			m.valueForPathChanged(unwrapTreePath(path), newValue);
		}
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent == null || !(child instanceof Node))
		{
			return -1;
		}
		Node c = (Node) child;
		if (parent == root)
		{
			if (!mergeRoots)
			{
				return visible.indexOf(c.model);
			}
			if (!visible.contains(c.model))
			{
				return -1;
			}
			int i = c.model.getIndexOfChild(c.model.getRoot(), c.node);
			return i < 0 ? -1 : offsetOf(c.model) + i;
		}
		Node p = (Node) parent;
		return p.model != c.model ? -1 : p.model.getIndexOfChild(p.node, c.node);
	}
}
