// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import com.tallarix.gear.uitools.ComboBalloonTipControl;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A combo box whose list is a tree: the label shows the selected node, and the arrow (or label)
 * opens the tree in a balloon. Clicking a node closes the balloon.
 */
public class ComboTree
{
	private final JTree tree;
	private final JLabel label = new JLabel(" ");
	private final ComboBalloonTipControl balloonTip;
	private boolean editable = true;

	public ComboTree(JTree tree)
	{
		this.tree = tree;
		this.balloonTip = new ComboBalloonTipControl(label)
		{
			@Override
			protected Component createBalloonContents()
			{
				return ComboTree.this.tree;
			}

			@Override
			public void popup(JComponent trigger)
			{
				if (!isEditable())
				{
					return;
				}
				super.popup(trigger);
				TreePath sel = ComboTree.this.tree.getSelectionPath();
				if (sel != null)
				{
					ComboTree.this.tree.scrollPathToVisible(sel);
				}
				ComboTree.this.tree.requestFocusInWindow();
			}
		};
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				updateLabelText(ComboTree.this.tree.getSelectionPath());
			}
		});
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (ComboTree.this.tree.getRowForLocation(e.getX(), e.getY()) >= 0 && balloonTip.isPopupVisible())
				{
					balloonTip.hide();
				}
			}
		});
		updateLabelText(tree.getSelectionPath());
	}

	public JTree getTree()
	{
		return tree;
	}

	public JLabel getLabel()
	{
		return label;
	}

	public JComponent getComboControl()
	{
		return balloonTip.getComboControl();
	}

	public ComboBalloonTipControl getBalloonTip()
	{
		return balloonTip;
	}

	/** Called after the tree's model is replaced: the label follows the current selection. */
	public void initTree()
	{
		updateLabelText(tree.getSelectionPath());
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
		for (JComponent t : balloonTip.getTriggers())
		{
			t.setEnabled(editable);
		}
		if (!editable)
		{
			balloonTip.hide();
		}
	}

	/** Shows the selected node's text in the label (a blank for no selection). */
	protected void updateLabelText(TreePath sel)
	{
		Object last = sel != null ? sel.getLastPathComponent() : null;
		String text = last != null ? tree.convertValueToText(last, true, false, true, tree.getRowForPath(sel), false) : null;
		label.setText(text == null || text.isEmpty() ? " " : text);
	}
}
