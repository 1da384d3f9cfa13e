package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Re-selects the restore target's tree path whenever the tree model changes while that target
 * still has no selection (for example once the nodes it needs have loaded).
 */
public class TreeRestoreModelListener implements TreeModelListener
{
	private final ITreeSelectionRestore restore;
	private boolean pending = false;

	public TreeRestoreModelListener(ITreeSelectionRestore restore)
	{
		this.restore = restore;
	}

	/**
	 * Runs after the tree itself has handled the event. Several events in a row give one restore.
	 */
	private void modelChanged()
	{
		if (pending)
			return;
		pending = true;
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				pending = false;
				if (restore.isSelectionRestoreNeeded())
					restore.restoreTreeSelection();
			}
		});
	}

	@Override
	public void treeNodesChanged(TreeModelEvent e)
	{
		modelChanged();
	}

	@Override
	public void treeNodesInserted(TreeModelEvent e)
	{
		modelChanged();
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent e)
	{
		modelChanged();
	}

	@Override
	public void treeStructureChanged(TreeModelEvent e)
	{
		modelChanged();
	}
}
