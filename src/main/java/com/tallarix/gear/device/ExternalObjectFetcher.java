/*
 * Fetches an external object by integer oid. The overloads add optional safe and refresh flags,
 * and any lookup may throw ExternalObjectException.
 */
package com.tallarix.gear.device;

public interface ExternalObjectFetcher {
	ExternalObject getExternalObject(int oid, boolean safe, boolean refresh) throws ExternalObjectException;
	ExternalObject getExternalObject(int oid) throws ExternalObjectException;
	ExternalObject getExternalObject(int oid, boolean safe) throws ExternalObjectException;
}
