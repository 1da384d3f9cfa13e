package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

/**
 *This interface is implemented by device that can retrive resource objects such as xml, icons, etc.
 *
 */
public interface IExternalObjectFetcher {
	/**
	 * The ObjectID overloads accept only OIDs that have an integer form. They pass the same flags
	 * on to the int overload; any other OID throws ExternalObjectException wrapping an
	 * IllegalArgumentException.
	 */
	default ExternalObject getExternalObject(ObjectID oid,boolean storeInCache,boolean forceRefresh) throws ExternalObjectException{
		if (!oid.hasIntOID())
			throw new ExternalObjectException("OID " + oid + " is not an integer OID", new IllegalArgumentException());
		return getExternalObject(oid.getOldOID(),storeInCache,forceRefresh);
	}
	/**
	 * This method is to be used to retrieve external resource objects such as xml, icons, image data, etc
	 * This method should not attempt to store the resulting object in any cache, nor should it attempt to fetch the object
	 * from and cache, it should only use the direct source of data for the external object
	 * it should use the cache to construct the object, if applicable, but for example it shall never go back to the server to
	 * refresh the Info cache.
	 * @param oid
	 * @param storeInCache
	 * @return the resource object, if available.
	 */
	ExternalObject getExternalObject(int oid,boolean storeInCache,boolean forceRefresh) throws ExternalObjectException;
	default ExternalObject getExternalObject(ObjectID oid) throws ExternalObjectException{
		if (!oid.hasIntOID())
			throw new ExternalObjectException("OID " + oid + " is not an integer OID", new IllegalArgumentException());
		return getExternalObject(oid.getOldOID());
	}
	ExternalObject getExternalObject(int oid) throws ExternalObjectException;
	default ExternalObject getExternalObject(ObjectID oid,boolean storeInCache) throws ExternalObjectException{
		if (!oid.hasIntOID())
			throw new ExternalObjectException("OID " + oid + " is not an integer OID", new IllegalArgumentException());
		return getExternalObject(oid.getOldOID(),storeInCache);
	}
	ExternalObject getExternalObject(int oid,boolean storeInCache) throws ExternalObjectException;
	/**
	 * Unlike the fetch overloads, a non-integer OID is reported as not cached instead of throwing.
	 */
	default boolean containsInCache(ObjectID oid) {
		if(!oid.hasIntOID())
			return false;
		return containsInCache(oid.getOldOID());
	}
	boolean containsInCache(int oid);
	
	
	
	
	/**
	 * returns true if the cache doesn't contain any resources, either because it's not initialized or the device
	 * 		has no resources
	 */
	boolean isCacheEmpty();
	


}
