// Plain stand-in for the layout editor's tag editor registry: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tag editor providers known to the layout editor.
 */
public class DefaultTagEditorRegistry
{
	private static final DefaultTagEditorRegistry defaultRegistry = new DefaultTagEditorRegistry();

	private final List<ITagEditorProvider> providers = new CopyOnWriteArrayList<ITagEditorProvider>();

	public static DefaultTagEditorRegistry getDefault()
	{
		return defaultRegistry;
	}

	public void registerEditorProvider(ITagEditorProvider provider)
	{
		if (provider != null)
		{
			providers.add(provider);
		}
	}

	public void unregisterEditorProvider(ITagEditorProvider provider)
	{
		providers.remove(provider);
	}

	public ITagEditorProvider[] getEditorProviders()
	{
		return providers.toArray(new ITagEditorProvider[0]);
	}

	/** The providers that can edit in this situation, in registration order. */
	public ITagEditorProvider[] getEditorProviders(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
	{
		List<ITagEditorProvider> found = new ArrayList<ITagEditorProvider>();
		for (ITagEditorProvider p : providers)
		{
			if (p.canEdit(editor, target, event))
			{
				found.add(p);
			}
		}
		return found.toArray(new ITagEditorProvider[found.size()]);
	}
}
