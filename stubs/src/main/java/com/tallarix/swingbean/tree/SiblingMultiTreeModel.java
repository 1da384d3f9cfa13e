// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.tree;

/**
 * Several tree models shown as one tree under a root of the given name, whose children are the
 * children of all the models' roots side by side (the models' own roots are not shown). Paths map
 * back to the models as in MultiTreeModel.
 */
public class SiblingMultiTreeModel extends MultiTreeModel
{
	public SiblingMultiTreeModel(String rootName)
	{
		super(rootName, true);
	}
}
