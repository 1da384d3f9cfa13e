package com.tallarix.gear.dashlight;

/**
 * This class represents a failure to build a param view from the
 * parameters given.
 *
 */
public class ParamViewException extends Exception
{
	private static final long serialVersionUID = -4367999238688456176L;

	public ParamViewException() 
	{
		super();
	}

	/**
	 * ParamView's constructor uses this form for a missing param or an index past the last
	 * element.
	 */
	public ParamViewException(String message)
	{
		super(message);
	}

	public ParamViewException(Throwable cause)
	{
		super(cause);
	}

	public ParamViewException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
