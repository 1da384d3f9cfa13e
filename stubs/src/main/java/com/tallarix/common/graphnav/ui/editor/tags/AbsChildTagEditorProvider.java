// Plain stand-in for the layout editor's child tag editor base: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags;

/**
 * Base of tag editors for elements placed inside a layout container. Its class name prefixes the
 * drop event properties meant for it (e.g. ".ExtraWidth", the width a dropped label adds).
 */
public abstract class AbsChildTagEditorProvider implements ITagEditorProvider
{
	/** Drop event property: extra width (Integer) to give the dropped element. */
	public static final String PROP_EXTRA_WIDTH = AbsChildTagEditorProvider.class.getName() + ".ExtraWidth";
}
