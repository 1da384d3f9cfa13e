/*
 * Implements ParamOwner for an owner nested under another: each method shown forwards to the
 * parent given at construction, so change requests, failure reports, device name and notification
 * thread all come from the parent. Subclasses supply the rest of ParamOwner. A null parent is
 * accepted, but every forwarding call then throws NullPointerException.
 */
package com.tallarix.gear.param;

import com.tallarix.common.connection.util.IQueueThread;

public abstract class AbstractSubParamOwner implements ParamOwner {
	
	private ParamOwner parent;
	
	public AbstractSubParamOwner(ParamOwner parent) {
		this.parent = parent;
	}
	
	public ParamOwner getParentOwner() {
		return parent;
	}
	
	@Override
	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException{
		getParentOwner().requestParamChange(param, newValue);
	}
	
	@Override
	public void requestParamChange(Param<?> param, int index,
			Object newValue) throws ParameterEncodingException {
		getParentOwner().requestParamChange(param, index, newValue);
	}
	
	@Override
	public boolean isArrayElementSetEnabled() {
		return getParentOwner().isArrayElementSetEnabled();
	}

	@Override
	public boolean rebuildParameter(ObjectID oid) {
		return getParentOwner().rebuildParameter(oid);
	}
	
	@Override
	public String getDeviceName() {
		return getParentOwner().getDeviceName();
	}

	@Override
	public void paramUpdateFailed() {
		getParentOwner().paramUpdateFailed();
	}

	@Override
	public IQueueThread getUpdateNotificationThread() {
		return getParentOwner().getUpdateNotificationThread();
	}

}
