package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import javax.swing.tree.TreePath;

/**
 * An {@link ITreeSelectionRestore} is an object that includes extra
 * information to help reselect a previously selected tree path.
 */
public interface ITreeSelectionRestore {
	/**
	 * Return true if any parts of this object need to be reselected.
	 * 
	 * @return Whether or not we should load the item at {@link
	 *         ITreeSelectionRestore#restoreTreeSelection()}.
	 */
	boolean isSelectionRestoreNeeded();

	/**
	 * Get the {@link TreePath} from the last used {@link IParamTreeModel}
	 * instance that this object should reselect. The entire path should be
	 * valid using the old parameter tree model it was generated from.
	 * 
	 * @return The returned {@link TreePath}. This path must be valid using the
	 *         tree model we parsed last.
	 */
	TreePath restoreTreeSelection();
}
