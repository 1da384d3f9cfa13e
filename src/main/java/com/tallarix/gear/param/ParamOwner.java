package com.tallarix.gear.param;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.dashlight.i18n.IDeviceLocaleInfo;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.urm.IPermissionIdentifiableObject;

/**
 * An owner of a set of Params, which can be iterated over them. Protection and rights locking are
 * separate checks: isProtected may be false while isRightsLocked is true, and the reverse.
 * getParam returns null for an unknown oid, and getAliases may return null. The default methods
 * return null or false, meaning no shared constraint, no locked rights and no locale info. An
 * implementer therefore only overrides them where it supports that feature.
 */
public interface ParamOwner extends IPermissionIdentifiableObject, IUpdateSource, Iterable<Param<?>>
{
	/**
	 * Returns true if and ONLY if the parameters value should be protected (locked).  This may return false if {@link #isRightsLocked(Param)} returns true
	 * @param p the {@link Param} in question
	 * @return true if {@code p} should be protected 
	 */
	boolean isProtected(Param<?> p);

	/**
	 * Returns true if and ONLY if the passed {@link ObjectID} is in the minimal subset of ObjectID's defined by this owner
	 * @param oid the ObjectID in question
	 * @return true if and ONLY if {@code oid} is in the minimal subset
	 */
	boolean isOidInMinimalSet(ObjectID oid);

	/**
	 * method declaration for returning if a session is still online
	 */
	boolean isOnline();

	/**
	 * Returns a string that may be used to uniquely identify the {@link ParamOwner}
	 * @return the primary identifier of this {@link ParamOwner}
	 */
	String getPrimaryIdentifier();

	/**
	 * To perform a multiSet.
	 * 
	 * @param ms
	 *            the multiset request to apply
	 * @return true if the multiSet was applied, false if not.
	 * @throws ParameterEncodingException
	 */
	boolean execute(MultiSetRequest ms) throws ParameterEncodingException;
	
	/**
	 * Requests that the value of {@code param} be changed to {@code newValue}.
	 * @param param the Param to set the value of to {@code newValue}
	 * @param newValue the value to set {@code param} to
	 * @throws ParameterEncodingException if there was a problem updating the Param
	 */
	void requestParamChange(Param<?> param, Object newValue)throws ParameterEncodingException;
	
	/**
	 * Requests that the element at {@code index} of {@code base} be changed to {@code newValue}.
	 * @param base the array Param
	 * @param index the element of {@code base} to set to {@code newValue}
	 * @param newValue the new value of {@code base}[{@code index}]
	 * @throws ParameterEncodingException if there was a problem updating the Param
	 */
	void requestParamChange(Param<?> base, int index, Object newValue) throws ParameterEncodingException;
	/**
	 * gets if array indexes can be set (only values in the array, not changing the Param's value)
	 * @return true if array element sets (creations) are enabled
	 */
	boolean isArrayElementSetEnabled();
	
	/**
	 * rebuilds the Param identified by {@code oid} 
	 * @param oid {@link ObjectID} of the Param to rebuild
	 * @return true if the Param was successfully rebuilt, false if not
	 */
	boolean rebuildParameter(ObjectID oid);

	/**
	 * Returns the name of the device this owner controls
	 * @return the name of the device this owner controls
	 */
	String getDeviceName();

	/**
	 * called when a {@link Param} fails to update.
	 */
	void paramUpdateFailed();

	/**
	 * gets the thread responsible for operating on updates dispatched by this {@link ParamOwner} 
	 * @return the thread to operate updates on
	 */
	IQueueThread getUpdateNotificationThread();

	/**
	 * looks up a param by oid
	 * @param oid the {@link ObjectID} to get the param for
	 * @return the {@link Param} for {@code oid} or null if oid is not recognized by this {@link ParamOwner}
	 */
	Param<?> getParam(ObjectID oid);
	
	/**
	 * gets the {@link BasicParamInfoManager} for this {@link ParamOwner}
	 * @return this {@link ParamOwner}'s {@link BasicParamInfoManager}
	 */
	BasicParamInfoManager getBasicParamInfoManager();

	/**
	 * Puts a Param into this {@link ParamOwner}
	 * 
	 * @param p
	 *            the Param to put into this owner
	 * @return true, if the param was put successfully, false otherwise
	 */
	boolean putParam(Param<?> p);

	/**
	 * deletes a Param from this {@link ParamOwner}
	 * @param p the Param to delete
	 * @return true if the Param was deleted successfully
	 */
	boolean deleteParam(Param<?> p);

	/**
	 * Tells the {@link ParamOwner} to load a new {@link Constraint} for the Param managed by this ParamOwner
	 * @param eoid id of the external object holding the Constraint to load
	 * @param type the {@link Param#getType()} of this Param
	 * @param precision the precision of the set value
	 * @return a {@link ConstraintMonitor.ConstraintFetchResult} is returned reporting the status of the fetch
	 */
	ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoid, int type, int precision);
	
	/**
	 * Tells the {@link ParamOwner} to load a new {@link Constraint} for the Param managed by this ParamOwner.
	 * @param ext the {@link ExternalObject} holding the constraint data
	 * @param type the {@link Param#getType()} of this Param
	 * @param precision the precision of the set value
	 * @return a {@link ConstraintMonitor.ConstraintFetchResult} is returned reporting the status of the fetch
	 */
	ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject ext, int type, int precision);
	
	/**
	 * gets a shared constraint from another part of the system, or null if one has not been tracked yet
	 * @param eoid external object id to refer to this point, or null for a constraint without defaults
	 * @return  the shared constraint, or null if unknown
	 */
	default Constraint getSharedConstraint(ObjectID eoid){return null;}
	
	/**
	 * tells if the rights for {@code p} have been locked.
	 * If this determines that rights are locked then the {@link Param} {@code p}'s {@link #isProtected(Param) protected state} may still be false and vice versa.
	 * @param p the {@link Param} to check if it's rights are locked or not
	 * @return true if {@code p}'s rights are locked, false if they are not locked
	 */
	default boolean isRightsLocked(Param<?> p) {return false;}

	/**
	 * Gets the character String used to separate the field path in struct Params.
	 * The default is ".".
	 * @return the struct field path separator
	 */
	default String getStructPathSeparator()
	{
		// This is the default separator for struct field paths; with it, field b under a is
		// written "a.b". An owner whose field names may themselves contain "." needs to override
		// this to keep paths unambiguous.
		return ".";
	}

	/**
	 * Adds an alias for a {@link Param}.  This allows a {@link Param} to be referred to by multiple {@link ObjectID}s
	 * @param primaryOID      the primary {@link ObjectID} for the {@link Param}
	 * @param aliasOID        an {@link ObjectID} which will refer to the {@link Param} past registration
	 */
	void addAlias(ObjectID primaryOID, ObjectID aliasOID);
	
	/**
	 * gets all the {@link ObjectID}s of aliases for a {@link Param}
	 * @param oid             the {@link ObjectID} of a {@link Param} to get the aliases for
	 * @return                a set of aliases used by oid or null
	 */
	ObjectID[] getAliases(ObjectID oid);

	/**
	 * gets the Locale info for this ParamOwner
	 * @return the Locale info, or null if internationalization is not required.
	 */
	default IDeviceLocaleInfo getLocaleInfo() {return null;}
}
