// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A serial task queue (one task at a time, in order) whose tasks run on a shared pool.
 */
public class PooledQueueThread implements IQueueThread
{
	private static final Logger log = LoggerFactory.getLogger(PooledQueueThread.class);
	/** Tasks run per turn before the pool thread is handed back, so busy queues share the pool. */
	private static final int BATCH = 64;

	private final IQueueThread pool;
	private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
	private boolean scheduled = false;
	private volatile Thread current = null;

	private final Runnable drain = new Runnable()
	{
		@Override
		public void run()
		{
			for (int i = 0; i < BATCH; i++)
			{
				Runnable r;
				synchronized (queue)
				{
					r = queue.pollFirst();
					if (r == null)
					{
						current = null;
						scheduled = false;
						return;
					}
					current = Thread.currentThread();
				}
				try
				{
					r.run();
				}
				catch (Throwable t)
				{
					log.warn("Queued task failed", t);
				}
			}
			synchronized (queue)
			{
				current = null;
			}
			pool.invokeLater(this);
		}
	};

	public PooledQueueThread(IQueueThread pool)
	{
		this.pool = pool;
	}

	@Override
	public void invokeLater(Runnable r)
	{
		if (r == null)
			return;
		synchronized (queue)
		{
			queue.addLast(r);
			if (scheduled)
				return;
			scheduled = true;
		}
		pool.invokeLater(drain);
	}

	@Override
	public boolean isInQueueThread()
	{
		return current == Thread.currentThread();
	}
}
