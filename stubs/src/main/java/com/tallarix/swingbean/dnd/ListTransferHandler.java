// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.dnd;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * Drag and copy source for lists and trees: exports the selected entry as text, made by
 * objectToString (the entry's toString unless overridden). It accepts no imports.
 */
public class ListTransferHandler extends TransferHandler
{
	private static final long serialVersionUID = 1L;

	@Override
	public int getSourceActions(JComponent c)
	{
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c)
	{
		Object selected = null;
		if (c instanceof JList)
		{
			selected = ((JList<?>) c).getSelectedValue();
		}
		else if (c instanceof JTree)
		{
			TreePath path = ((JTree) c).getSelectionPath();
			selected = path == null ? null : path.getLastPathComponent();
		}
		if (selected == null)
		{
			return null;
		}
		String text = objectToString(selected);
		return text == null ? null : new StringSelection(text);
	}

	/**
	 * The text exported for the selected list entry or tree node.
	 */
	protected String objectToString(Object obj)
	{
		return String.valueOf(obj);
	}
}
