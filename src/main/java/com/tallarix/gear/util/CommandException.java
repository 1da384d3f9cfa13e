package com.tallarix.gear.util;

import java.io.IOException;

/**
 * Failure of a file transfer. The message names the step (status) that was running when it
 * failed.
 */
public class CommandException extends IOException
{
	private static final long serialVersionUID = 1L;

	public CommandException(String status, String msg)
	{
		super(withStatus(status, msg));
	}

	public CommandException(String status, Throwable cause)
	{
		super(withStatus(status, (cause.getMessage() != null) ? cause.getMessage() : cause.toString()), cause);
	}

	private static String withStatus(String status, String msg)
	{
		if ((status == null) || status.isEmpty())
			return msg;
		return msg + "\n(status: " + status + ")";
	}
}
