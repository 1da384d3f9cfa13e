// Plain stand-in for the layout editor's fixer base: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.swingbean.table.SimpleStringTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A validating fixer that becomes dirty when a field it listens to changes, or when the table it
 * watches is dirty. Its id is its class name unless a subclass says otherwise.
 */
public abstract class AbstractValidatingReplacementFixer implements IValidatingReplacementFixer, PropertyChangeListener
{
	private final SimpleStringTable table;
	private boolean dirty = false;

	public AbstractValidatingReplacementFixer()
	{
		this(null);
	}

	public AbstractValidatingReplacementFixer(SimpleStringTable table)
	{
		this.table = table;
	}

	public String getFixerID()
	{
		return getClass().getName();
	}

	public boolean isDirty()
	{
		return dirty || (table != null && table.isDirty());
	}

	public void markDirty()
	{
		dirty = true;
	}

	public void markClean()
	{
		dirty = false;
		if (table != null)
		{
			table.markClean();
		}
	}

	public String getStateMessage()
	{
		return null;
	}

	/** Any change of a watched field makes the fixer dirty. */
	public void propertyChange(PropertyChangeEvent evt)
	{
		markDirty();
	}
}
