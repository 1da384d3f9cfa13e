// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task queue served by up to getMaxThreads() worker threads. With one worker the tasks run one
 * at a time in the order given; with more it is a pool. Workers are started on demand and end
 * after being idle for the idle timeout.
 */
public class QueueThread implements IQueueThread
{
	private static final Logger log = LoggerFactory.getLogger(QueueThread.class);
	private static final long DEFAULT_IDLE_MS = 10000;

	private final String name;
	private final int maxThreads;
	private final boolean daemon;
	private final long idleMs;
	private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
	private int workers = 0;
	private int idle = 0;
	private int serial = 0;

	public QueueThread()
	{
		this("QueueThread", 1, true);
	}

	public QueueThread(String name, int maxThreads, boolean daemon)
	{
		this(name, maxThreads, daemon, DEFAULT_IDLE_MS);
	}

	/**
	 * @param idleMs how long an idle worker waits for work before it ends (0 = never ends)
	 */
	public QueueThread(String name, int maxThreads, boolean daemon, long idleMs)
	{
		this.name = name;
		this.maxThreads = Math.max(1, maxThreads);
		this.daemon = daemon;
		this.idleMs = Math.max(0, idleMs);
	}

	/**
	 * The most workers that may run at once; read each time a worker might be started.
	 */
	protected int getMaxThreads()
	{
		return maxThreads;
	}

	@Override
	public void invokeLater(Runnable r)
	{
		if (r == null)
			return;
		synchronized (queue)
		{
			queue.addLast(r);
			if (queue.size() <= idle)
				queue.notify();
			else if (workers < Math.max(1, getMaxThreads()))
				startWorker();
		}
	}

	@Override
	public boolean isInQueueThread()
	{
		Thread t = Thread.currentThread();
		return t instanceof Worker && ((Worker) t).owner == this;
	}

	/** Called with the queue lock held. */
	private void startWorker()
	{
		workers++;
		Worker w = new Worker(this, name + (maxThreads > 1 ? "-" + (++serial) : ""));
		w.setDaemon(daemon);
		w.start();
	}

	private Runnable next()
	{
		synchronized (queue)
		{
			long deadline = System.currentTimeMillis() + idleMs;
			while (queue.isEmpty())
			{
				long wait = 0;
				if (idleMs > 0)
				{
					wait = deadline - System.currentTimeMillis();
					if (wait <= 0)
						break;
				}
				idle++;
				try
				{
					queue.wait(wait);
				}
				catch (InterruptedException e)
				{
					// keep serving the queue
				}
				finally
				{
					idle--;
				}
			}
			Runnable r = queue.pollFirst();
			if (r == null)
				workers--;
			return r;
		}
	}

	private static class Worker extends Thread
	{
		private final QueueThread owner;

		Worker(QueueThread owner, String name)
		{
			super(name);
			this.owner = owner;
		}

		@Override
		public void run()
		{
			Runnable r;
			while ((r = owner.next()) != null)
			{
				try
				{
					r.run();
				}
				catch (Throwable t)
				{
					log.warn("Task failed on " + getName(), t);
				}
			}
		}
	}
}
