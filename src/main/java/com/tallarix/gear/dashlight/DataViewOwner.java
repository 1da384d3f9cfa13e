/*
 * Declares two flags a data view's owner reports: read-only and status.
 */
package com.tallarix.gear.dashlight;

public interface DataViewOwner {
	public boolean isReadOnly();
	public boolean isStatus();
}
