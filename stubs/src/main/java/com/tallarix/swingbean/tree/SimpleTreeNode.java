// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * Tree node with a display name, an attached object and named properties. A node made with a
 * parent is added to that parent's children.
 */
public class SimpleTreeNode implements TreeNode
{
	private SimpleTreeNode parent;
	private final String name;
	private final Object object;
	private final List<SimpleTreeNode> children = new ArrayList<SimpleTreeNode>();
	private Map<String, Object> properties;

	/**
	 * @param parent the node to add this one to, or null for a root
	 */
	public SimpleTreeNode(SimpleTreeNode parent, String name, Object object)
	{
		this.name = name;
		this.object = object;
		if (parent != null)
		{
			parent.children.add(this);
			this.parent = parent;
		}
	}

	public Object getObject()
	{
		return object;
	}

	public String getName()
	{
		return name;
	}

	public Object getProperty(String key)
	{
		return properties == null ? null : properties.get(key);
	}

	public void putProperty(String key, Object value)
	{
		if (properties == null)
		{
			properties = new HashMap<String, Object>();
		}
		properties.put(key, value);
	}

	/** Removes a child of this node. */
	public void remove(SimpleTreeNode child)
	{
		if (children.remove(child))
		{
			child.parent = null;
		}
	}

	/** Sorts this node's children by name (ignoring case); their own children keep their order. */
	public void sort()
	{
		Collections.sort(children, (a, b) -> {
			String x = a.name == null ? "" : a.name;
			String y = b.name == null ? "" : b.name;
			int c = x.compareToIgnoreCase(y);
			return c != 0 ? c : x.compareTo(y);
		});
	}

	@Override
	public TreeNode getChildAt(int childIndex)
	{
		return children.get(childIndex);
	}

	@Override
	public int getChildCount()
	{
		return children.size();
	}

	@Override
	public TreeNode getParent()
	{
		return parent;
	}

	@Override
	public int getIndex(TreeNode node)
	{
		return children.indexOf(node);
	}

	@Override
	public boolean getAllowsChildren()
	{
		return true;
	}

	@Override
	public boolean isLeaf()
	{
		return children.isEmpty();
	}

	@Override
	public Enumeration<? extends TreeNode> children()
	{
		return Collections.enumeration(new ArrayList<SimpleTreeNode>(children));
	}

	@Override
	public String toString()
	{
		return name;
	}
}
