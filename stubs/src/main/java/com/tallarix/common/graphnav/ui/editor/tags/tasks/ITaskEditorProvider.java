// Plain stand-in for the layout editor's task editor interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * A kind of task the task list editor can create and edit.
 */
public interface ITaskEditorProvider
{
	public boolean isAvailable(IStyledElementContext context);

	/** The type id, written as the task's "tasktype". */
	public String getTypeID();

	public String getTypeName();

	/** An editor for the script, or null if this provider cannot edit it. */
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script, CommandComboOption[] eventProperties);

	/** Display text of the script, or null if this provider does not know it. */
	public String getDescription(IStyledElementContext context, String script, CommandComboOption[] eventProperties);
}
