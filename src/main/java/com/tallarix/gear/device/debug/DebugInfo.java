package com.tallarix.gear.device.debug;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.connection.util.QueueThread;
import com.tallarix.common.util.debug.IDebugMessageListener;
import com.tallarix.gear.ogp.OgpPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects timing counters for one device and passes debug reports to registered listeners, always
 * on its own queue thread.
 */
public class DebugInfo implements IDebugInfo, IDebugMessageReporter {

	// ---- Average Connection/Init Time ----
	// Total Connection/Init Time stored on this device.
	private long totalInits;
	private long totalInitTime;
	// Average Connection/Init Time stored on this device.
	private double avgInitTime = -1.0;

	// ---- Average Task/Cmd Time ----
	// Total Time for task execution and average Task/Cmd Time stored on this device.
	private long totalCmds;
	private long totalCmdTime;
	private double avgCmdTime = -1.0;

	// ---- Packets Processed ----
	// Total packets processed by this device, and average time to process a packet.
	private long totalPackets;
	private long totalPacketTime;
	private long totalLagTime;
	private double avgPacketTime = -1.0;
	private double avgLagTime = -1.0;

	// ---- Failed Inits ----
	// Number of failed Inits for this device.
	private int failedInits;

	// ---- Threads ----
	// Queue thread where debug messages are sent on.
	private IQueueThread queueThread;
	// Message Listener for debug tracking.
	private List<IDebugMessageListener> messageListener;

	public DebugInfo() {
		this.queueThread = new QueueThread("Debug Info Sender", 1, true);
		// Copy-on-write lets listeners be added or removed while a report is being delivered,
		// without breaking the loop.
		this.messageListener = new CopyOnWriteArrayList<IDebugMessageListener>();
	}

	@Override
	public synchronized void addToAvgCmdTime(long time) {
		// Add to avg cmd time
		totalCmdTime += time;
		totalCmds++;
		// Reset the avg cmd time.
		avgCmdTime = -1.0;
	}

	@Override
	public synchronized void addToAvgInitTime(long time) {
		totalInitTime += time;
		totalInits++;
		avgInitTime = -1.0;
	}

	@Override
	public synchronized void addToAvgPacketTime(long time, long lag) {
		totalPacketTime += time;
		totalPackets++;
		avgPacketTime = -1.0;
		// Lag is averaged over the same packet count as processing time.
		totalLagTime += lag;
		avgLagTime = -1.0;
	}

	@Override
	public synchronized void addToFailedInits() {
		failedInits++;
	}

	@Override
	public synchronized double getAvgInitTime() {
		// Stays -1.0 until an init is recorded, so callers can tell no data from zero. Example:
		// totals of 300 over 3 inits give 100.0.
		if (avgInitTime < 0 && totalInits > 0) {
			avgInitTime = totalInitTime / (double)totalInits;
		}
		return avgInitTime;
	}

	@Override
	public synchronized double getAvgCmdTime() {
		if (avgCmdTime < 0 && totalCmds > 0) {
			avgCmdTime = totalCmdTime / (double)totalCmds;
		}
		return avgCmdTime;
	}

	@Override
	public synchronized double getAvgPacketProcessTime() {
		if (avgPacketTime < 0 && totalPackets > 0) {
			avgPacketTime = totalPacketTime / (double)totalPackets;
		}
		return avgPacketTime;
	}

	@Override
	public synchronized double getAvgPacketLagTime() {
		if (avgLagTime < 0 && totalPackets > 0) {
			avgLagTime = totalLagTime / (double)totalPackets;
		}
		return avgLagTime;
	}

	@Override
	public synchronized long getFailedInits() {
		return failedInits;
	}

	@Override
	public synchronized long getInitialized() {
		return totalInits;
	}

	@Override
	public synchronized long getTotalPackets() {
		return totalPackets;
	}

	@Override
	public void reportException(final OgpPacket lastSent, final OgpPacket lastReceived, final String message, final Exception exception) {
		// Reports are always delivered on the debug queue thread.
		if (!queueThread.isInQueueThread()) {
			// Posts the same call to the queue thread and returns at once, so the caller never
			// runs listener code itself.
			queueThread.invokeLater(new Runnable() {
				@Override
				public void run() {
					reportException(lastSent, lastReceived, message, exception);
				}
			});
			return;
		}

		// Loop through each listener and report the exception.
		for (IDebugMessageListener listener : this.messageListener) {
			// Only OGP listeners can receive an OGP exception report.
			if (listener instanceof IOGPDebugMessageListener) {
				((IOGPDebugMessageListener)listener).reportException(lastSent, lastReceived, message, exception);
			}
		}
	}

	@Override
	public void reportMessage(final String message) {
		// Reports are always delivered on the debug queue thread.
		if (!queueThread.isInQueueThread()) {
			queueThread.invokeLater(new Runnable() {
				@Override
				public void run() {
					reportMessage(message);
				}
			});
			return;
		}

		// Loop through each listener and report the message
		for (IDebugMessageListener listener : this.messageListener) {
			listener.reportMessage(message);
		}
	}

	@Override
	public synchronized void resetFailedInits() {
		failedInits = 0;
	}

	@Override
	public synchronized void resetInitialized() {
		totalInits = 0;
		totalInitTime = 0;
		avgInitTime = -1.0;
	}

	@Override
	public synchronized void resetTotalPackets() {
		// Also clears the command totals, not only the packet counters.
		totalPackets = 0;
		totalPacketTime = 0;
		totalLagTime = 0;
		avgPacketTime = -1.0;
		avgLagTime = -1.0;
		totalCmdTime = 0;
		totalCmds = 0;
		avgCmdTime = -1.0;
	}

	@Override
	public void addDebugMessageListener(IDebugMessageListener listener) {
		messageListener.add(listener);
	}

	@Override
	public void removeDebugMessageListener(IDebugMessageListener listener) {
		messageListener.remove(listener);
	}
}
