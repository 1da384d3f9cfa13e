/*
 * Contract for a device's debug counters: init, command and packet counts with their averaged
 * times, failed inits and resets. As an OGP listener it also takes exception reports.
 */
package com.tallarix.gear.device.debug;

/**
 * Interface to collect debug data about an area of code.
 */
public interface IDebugInfo extends IOGPDebugMessageListener {
	public void resetTotalPackets();
	public long getTotalPackets();
	public void resetInitialized();
	public long getInitialized();
	public void addToFailedInits();
	public void resetFailedInits();
	public long getFailedInits();
	public void addToAvgInitTime(long time);
	public double getAvgInitTime();
	public void addToAvgCmdTime(long time);
	public void addToAvgPacketTime(long time, long timeDelay);
	public double getAvgPacketProcessTime();
	public double getAvgPacketLagTime();
	public double getAvgCmdTime();
}
