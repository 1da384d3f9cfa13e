// Plain stand-in for the OGLML engine's GPI event: written from this project's callers.
package com.tallarix.common.oglml.smartgpi;

/**
 * One GPI trigger: its name and the state it was set to.
 */
public class GPIEvent
{
	private final String gpi;
	private final String state;
	private final Object source;

	public GPIEvent(Object source, String gpi, String state)
	{
		this.source = source;
		this.gpi = gpi;
		this.state = state;
	}

	public Object getSource()
	{
		return source;
	}

	public String getGPI()
	{
		return gpi;
	}

	public String getState()
	{
		return state;
	}

	@Override
	public String toString()
	{
		return state == null ? gpi : gpi + ":" + state;
	}
}
