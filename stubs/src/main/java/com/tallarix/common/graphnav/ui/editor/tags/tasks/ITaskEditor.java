// Plain stand-in for the layout editor's task editor interface: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import java.awt.Component;

/**
 * The editor of one task.
 */
public interface ITaskEditor
{
	public Component getComponent();

	/** The task as edited, or null when the input is incomplete. */
	public TaskResult getScriptResult();
}
