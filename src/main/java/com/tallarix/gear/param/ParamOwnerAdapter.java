/*
 * Implements ParamOwner with no behaviour, so subclasses need override only the members they use.
 * Every query returns null, false or an empty iterator, and every action does nothing. The one
 * exception is isOnline, which returns true. Nothing is stored, so a put, alias or change never
 * shows up in a later lookup.
 */
package com.tallarix.gear.param;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.ExternalObject;

import java.util.Collections;
import java.util.Iterator;

/**
 * Implements {@link ParamOwner}. All methods stub out.
 *
 */
public class ParamOwnerAdapter implements ParamOwner
{

	@Override
	public String getHardwareIdentifier()
	{
		return null;
	}

	@Override
	public String getPrimaryIdentifier() { return null; }

	@Override
	public void requestParamChange(Param<?> param, int index, Object newValue) { }

	@Override
	public boolean isArrayElementSetEnabled()
	{
		return false;
	}

	@Override
	public boolean rebuildParameter(ObjectID oid)
	{
		return false;
	}

	@Override
	public String getDeviceName()
	{
		return null;
	}

	@Override
	public void paramUpdateFailed()
	{

	}

	@Override
	public IQueueThread getUpdateNotificationThread()
	{
		return null;
	}

	@Override
	public void requestParamChange(Param<?> param, Object newValue)
	{

	}

	/**
	 * Returning null follows the interface rule for an unrecognized oid, so every oid is unknown
	 * here.
	 */
	@Override
	public Param<?> getParam(ObjectID oid)
	{
		return null;
	}

	@Override
	public void addAlias(ObjectID primaryOID, ObjectID aliasOID) { }

	@Override
	public ObjectID[] getAliases(ObjectID oid) { return null; }

	@Override
	public boolean putParam(Param<?> p)
	{
		return false;
	}

	@Override
	public boolean deleteParam(Param<?> p)
	{
		return false;
	}

	/**
	 * Never throws; false reports that the multiset was not applied.
	 */
	@Override
	public boolean execute(MultiSetRequest ms) throws ParameterEncodingException
	{
		return false;
	}

	@Override
	public boolean isProtected(Param<?> p)
	{
		return false;
	}

	@Override
	public boolean isOnline()
	{
		// The only stub that answers true, so the owner reports itself online.
		return true;
	}

	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoid, int type, int precision)
	{
		return null;
	}

	@Override
	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject ext, int type, int precision)
	{
		return null;
	}

	/**
	 * An empty iterator rather than null, so a for-each over this owner runs zero times.
	 */
	@Override
	public Iterator<Param<?>> iterator() { return Collections.emptyIterator(); }

	@Override
	public BasicParamInfoManager getBasicParamInfoManager(){return null;}

	@Override
	public boolean isOidInMinimalSet(ObjectID oid) {	return false;}
}
