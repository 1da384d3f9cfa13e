// Plain stand-in for the layout editor's task editor registry: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The task editor providers known to the layout editor.
 */
public class TaskEditorRegistry
{
	private static final TaskEditorRegistry defaultRegistry = new TaskEditorRegistry();

	private final List<ITaskEditorProvider> providers = new CopyOnWriteArrayList<ITaskEditorProvider>();

	public static TaskEditorRegistry getDefault()
	{
		return defaultRegistry;
	}

	public void registerTaskEditor(ITaskEditorProvider provider)
	{
		if (provider != null)
		{
			providers.add(provider);
		}
	}

	public void unregisterTaskEditor(ITaskEditorProvider provider)
	{
		providers.remove(provider);
	}

	public ITaskEditorProvider[] getTaskEditors()
	{
		return providers.toArray(new ITaskEditorProvider[0]);
	}

	/** The provider of a type id, or null. */
	public ITaskEditorProvider getTaskEditor(String typeID)
	{
		for (ITaskEditorProvider p : providers)
		{
			if (p.getTypeID() != null && p.getTypeID().equals(typeID))
			{
				return p;
			}
		}
		return null;
	}
}
