package com.tallarix.gear.upload;

/**
 * An interface that is implemented by code that would like to listen for log update messages from an IFileSender.
 */
public interface UpgradeLogListener
{
	/**
	 * A call back from the task to log messages to a listener.
	 * @param fileSender the file sender running the upgrade process
	 * @param logMessage the log message
	 */
	public void log (IFileSender fileSender, String logMessage);
}
