package com.tallarix.gear.dashlight.paramtable;

/**
 * Counts change tasks queued to the event thread. Once too many are waiting, the owner is told to
 * do one full refresh instead (isFullRefresh), and further changes are refused until reset.
 * After close every change is refused.
 */
public class ChangeLoadTracker
{
	/** Queued changes beyond which a full refresh is cheaper. */
	public static final int FULL_REFRESH_THRESHOLD = 100;

	private int pending = 0;
	private boolean fullRefresh = false;
	private boolean closed = false;

	public ChangeLoadTracker()
	{
	}

	/**
	 * Call before queuing a change. Returns false if the change need not be queued: the tracker is
	 * closed or a full refresh is already due.
	 */
	public synchronized boolean changeStart()
	{
		if (closed || fullRefresh)
			return false;
		pending++;
		if (pending > FULL_REFRESH_THRESHOLD)
			fullRefresh = true;
		return true;
	}

	/**
	 * Call when a queued change has been applied. When nothing is left waiting, a full refresh
	 * that was due is no longer needed.
	 */
	public synchronized void changeEnd()
	{
		if (pending > 0)
			pending--;
		if (pending == 0)
			fullRefresh = false;
	}

	public synchronized boolean isFullRefresh()
	{
		return fullRefresh;
	}

	/**
	 * Call when everything has been refreshed: forgets the queued changes.
	 */
	public synchronized void reset()
	{
		pending = 0;
		fullRefresh = false;
	}

	public synchronized boolean isClosed()
	{
		return closed;
	}

	public synchronized void close()
	{
		closed = true;
	}
}
