/*
 * Lets debug message listeners be attached to and detached from a reporter.
 */
package com.tallarix.gear.device.debug;

import com.tallarix.common.util.debug.IDebugMessageListener;

public interface IDebugMessageReporter {

	public void addDebugMessageListener(IDebugMessageListener listener);

	public void removeDebugMessageListener(IDebugMessageListener listener);

}
