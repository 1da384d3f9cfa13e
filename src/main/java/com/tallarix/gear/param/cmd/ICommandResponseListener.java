package com.tallarix.gear.param.cmd;

/**
 * An object to get notified when a command execution is answered.
 */
public interface ICommandResponseListener {
	/**
	 * Receives the answered command, a timeout flag and the result value.
	 */
	public void responseRecieved(Command command, boolean timeout,
			Object result);
}
