// Plain stand-in for the layout editor's task result: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The task a task editor produced.
 */
public class TaskResult
{
	/** The kind of task. */
	public enum ResultType
	{
		OGScript
	}

	private final ResultType type;
	private final String typeID;
	private final String script;
	private final String description;
	private final boolean runOnLoad;
	private final Collection<IReplacementFixer> additionalFixers;

	/**
	 * @param type the kind of task
	 * @param typeID the task type id (written as the task's "tasktype")
	 * @param script the task script
	 * @param description display text of the task
	 * @param runOnLoad kept for the caller
	 * @param additionalFixers fixers to run with the task list's fixer; may be null
	 */
	public TaskResult(ResultType type, String typeID, String script, String description, boolean runOnLoad, Collection<IReplacementFixer> additionalFixers)
	{
		this.type = type;
		this.typeID = typeID;
		this.script = script;
		this.description = description;
		this.runOnLoad = runOnLoad;
		this.additionalFixers = additionalFixers != null ? new ArrayList<IReplacementFixer>(additionalFixers) : Collections.<IReplacementFixer>emptyList();
	}

	public ResultType getType()
	{
		return type;
	}

	public String getTypeID()
	{
		return typeID;
	}

	public String getScript()
	{
		return script;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isRunOnLoad()
	{
		return runOnLoad;
	}

	public Collection<IReplacementFixer> getAdditionalFixers()
	{
		return Collections.unmodifiableCollection(additionalFixers);
	}
}
