// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

/**
 * A task for {@link PeriodicQueueThread}.
 */
public interface IPeriodicRunnable
{
	/**
	 * @return the absolute time (ms) to run again, or a value of 0 or less to stop
	 */
	long run();
}
