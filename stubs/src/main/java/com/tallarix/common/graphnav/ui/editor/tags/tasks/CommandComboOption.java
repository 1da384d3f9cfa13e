// Plain stand-in for the layout editor's task command option: written from this project's callers.
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.OGLMLException;

/**
 * A value a task can use, shown by name (e.g. "Parameter Value" for "this.getValue()").
 */
public class CommandComboOption
{
	private final String cmdName;
	private final String realCmd;
	private final Object icon;
	private final Object description;
	private final Object data;

	/**
	 * @param cmdName display name
	 * @param realCmd the script expression
	 * @param icon kept for the caller; may be null
	 * @param description kept for the caller; may be null
	 * @param data kept for the caller; may be null
	 */
	public CommandComboOption(String cmdName, String realCmd, Object icon, Object description, Object data) throws OGLMLException
	{
		if (cmdName == null || realCmd == null)
		{
			throw new OGLMLException("A command option needs a name and a command");
		}
		this.cmdName = cmdName;
		this.realCmd = realCmd;
		this.icon = icon;
		this.description = description;
		this.data = data;
	}

	public String getCmdName()
	{
		return cmdName;
	}

	public String getRealCmd()
	{
		return realCmd;
	}

	public Object getIcon()
	{
		return icon;
	}

	public Object getDescription()
	{
		return description;
	}

	public Object getData()
	{
		return data;
	}

	@Override
	public String toString()
	{
		return cmdName;
	}
}
