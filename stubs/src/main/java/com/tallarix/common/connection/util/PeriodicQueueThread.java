// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link IPeriodicRunnable}s at given absolute times on a queue thread. A task's return
 * value is its next run time; 0 or less ends it.
 */
public class PeriodicQueueThread
{
	private static final Logger log = LoggerFactory.getLogger(PeriodicQueueThread.class);

	private final IQueueThread runner;
	private final PriorityQueue<Entry> timers = new PriorityQueue<Entry>();
	private Thread timerThread = null;
	private boolean closed = false;
	private long seq = 0;

	public PeriodicQueueThread(QueueThread runner)
	{
		this.runner = runner;
	}

	/**
	 * Runs r on the queue thread at (or soon after) absoluteTimeMs.
	 */
	public void invokeLater(IPeriodicRunnable r, long absoluteTimeMs)
	{
		if (r == null)
			return;
		synchronized (timers)
		{
			if (closed)
				return;
			timers.add(new Entry(r, absoluteTimeMs, seq++));
			if (timerThread == null)
			{
				timerThread = new Thread(this::timerLoop, "PeriodicQueueThread timer");
				timerThread.setDaemon(true);
				timerThread.start();
			}
			timers.notifyAll();
		}
	}

	/** Drops every waiting task; tasks already handed to the queue thread still run once. */
	public void close()
	{
		synchronized (timers)
		{
			closed = true;
			timers.clear();
			timers.notifyAll();
		}
	}

	private void timerLoop()
	{
		while (true)
		{
			final Entry due;
			synchronized (timers)
			{
				while (true)
				{
					if (closed)
					{
						timerThread = null;
						return;
					}
					Entry first = timers.peek();
					long wait = first == null ? 0 : first.time - System.currentTimeMillis();
					if (first != null && wait <= 0)
					{
						due = timers.poll();
						break;
					}
					try
					{
						timers.wait(wait);
					}
					catch (InterruptedException e)
					{
						// keep going
					}
				}
			}
			runner.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					long next = -1;
					try
					{
						next = due.task.run();
					}
					catch (Throwable t)
					{
						log.warn("Periodic task failed", t);
					}
					if (next > 0)
						invokeLater(due.task, next);
				}
			});
		}
	}

	private static class Entry implements Comparable<Entry>
	{
		final IPeriodicRunnable task;
		final long time;
		final long order;

		Entry(IPeriodicRunnable task, long time, long order)
		{
			this.task = task;
			this.time = time;
			this.order = order;
		}

		@Override
		public int compareTo(Entry o)
		{
			int c = Long.compare(time, o.time);
			return c != 0 ? c : Long.compare(order, o.order);
		}
	}
}
