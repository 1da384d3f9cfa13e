// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

/**
 * Runs tasks later on its own thread(s).
 */
public interface IQueueThread
{
	void invokeLater(Runnable r);

	/** True when the calling thread is one this queue runs its tasks on. */
	boolean isInQueueThread();
}
