/*
 * Acts as the ParamOwner of one Command's argument Params, which Command.createArgumentParam
 * creates and stores here. Identity, locale, device name and external constraint lookups are
 * forwarded to the ParamOwner of the command definition. The Params themselves are held locally in
 * a map keyed by the string form of their OID. Change requests are applied straight to the Param
 * as SetResponse updates, with no device round trip. Multi-set, rebuild and aliases are not
 * supported and return false, null or nothing.
 */
package com.tallarix.gear.param.cmd;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.gear.dashlight.i18n.IDeviceLocaleInfo;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandParamOwner implements ParamOwner {
	private Command cmd;
	/**
	 * Keyed by ObjectID.toString(), so getParam, putParam and deleteParam must all use that same
	 * string form; the concurrent map lets readers iterate while arguments are being added.
	 */
	private Map<String,Param<?>> params = new ConcurrentHashMap<String,Param<?>>();
	private BasicParamInfoManager manager;
	
	public CommandParamOwner(Command c) {
		this.cmd = c;
	}
	
	public String getHardwareIdentifier() {
		return this.cmd.getDefinition().getParamOwner().getHardwareIdentifier();
	}

	public String getStructPathSeparator() {
		return this.cmd.getDefinition().getParamOwner().getStructPathSeparator();
	}

	public IDeviceLocaleInfo getLocaleInfo() {
		return this.cmd.getDefinition().getParamOwner().getLocaleInfo();
	}

	public boolean isOnline() {
		// Always true, whatever the online state of the definition's owner.
		return true;
	}

	public String getPrimaryIdentifier() {
		return this.cmd.getDefinition().getParamOwner().getPrimaryIdentifier();
	}

	public boolean execute(MultiSetRequest multiSet)
			throws ParameterEncodingException {
		return false;
	}

	public void requestParamChange(Param<?> param, Object newValue)
			throws ParameterEncodingException {
		// The new value is written at once as if a device had confirmed it, so argument values
		// change synchronously in the caller's thread.
		param.setValue(null, newValue, Param.UpdateType.SetResponse);
	}

	public void requestParamChange(Param<?> param, int index, Object newValue)
			throws ParameterEncodingException {
		param.setValue(null, newValue, index, Param.UpdateType.SetResponse);
	}

	public boolean isArrayElementSetEnabled() {
		return true;
	}

	public boolean rebuildParameter(ObjectID oid) {
		return false;
	}

	public String getDeviceName() {
		return this.cmd.getDefinition().getParamOwner().getDeviceName();
	}

	public void paramUpdateFailed() {
	}

	public IQueueThread getUpdateNotificationThread() {
		return null;
	}

	public Iterator<Param<?>> iterator() {
		// The iterator walks a snapshot array, so a put or delete during iteration does not affect
		// it.
		return Arrays.asList(getParams()).iterator();
	}

	public Param<?>[] getParams() {
		return this.params.values().toArray(new Param[this.params.size()]);
	}

	public Param<?> getParam(ObjectID id) {
		return this.params.get(id.toString());
	}

	public boolean putParam(Param<?> p) {
		// A Param with the same OID string replaces the old one, which is not closed here.
		this.params.put(p.getOid().toString(),p);
		return true;
	}

	public boolean deleteParam(Param<?> p) {
		// The Param is closed even if it was not in the map.
		this.params.remove(p.getOid().toString());
		p.close();
		return true;
	}

	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj,
			int dType, int dseq) {
		// Returns null when the definition or its owner is missing; otherwise the lookup goes to
		// the definition's owner.
		if (this.cmd.getDefinition() == null || this.cmd.getDefinition().getParamOwner() == null)
			return null;
		return this.cmd.getDefinition().getParamOwner().loadExternalConstraint(extObj, dType, dseq);
	}

	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID,
			int dType, int dseq) {
		if (this.cmd.getDefinition() == null || this.cmd.getDefinition().getParamOwner() == null)
			return null;
		return this.cmd.getDefinition().getParamOwner().loadExternalConstraint(eoID, dType, dseq);
	}

	public boolean isProtected(Param<?> p) {
		return false;
	}

	public BasicParamInfoManager getBasicParamInfoManager() {
		// Created on the first request and reused afterwards.
		if (this.manager == null)
			this.manager = new BasicParamInfoManager(this);
		return this.manager;
	}

	public boolean isOidInMinimalSet(ObjectID oid) {
		return false;
	}

	public ObjectID[] getAliases(ObjectID oid) {
		return null;
	}

	public void addAlias(ObjectID primaryOID, ObjectID alias2) {
	}

}
