/*
 * Acts as the parameter owner for a styled element context. Parameters defined in the context live
 * in a HierarchyHashMap stored in the context and linked to the parent context's table. Everything
 * else, including lookups that miss locally, is delegated to a real owner such as the device found
 * by getLocalOwner. getLocalOwner keeps one instance per context under "ContextParamsOwner". Value
 * changes go to the device when it has the parameter, then to a WidgetParamHelper taken from the
 * context, then straight into the parameter. While disconnected, they always go straight into the
 * parameter.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.i18n.IDeviceLocaleInfo;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.BasicParamInfoManager;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.MultiSetRequest;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.urm.IRightsEnabled;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class ContextParamOwner implements ParamOwner, IMustBeClosed, IRightsEnabled {

	public static ContextParamOwner getLocalOwner(IStyledElementContext context) throws OGLMLException {
		return getLocalOwner(context, true);
	}

	public static ContextParamOwner getLocalOwner(IStyledElementContext context, boolean create)
			throws OGLMLException {
		// Looks only in this context, so a child context gets its own owner rather than its
		// parent's. With create false and nothing stored, null is returned.
		Object ownerObj = context.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextParamsOwner");
		if (ownerObj instanceof ContextParamOwner)
			return (ContextParamOwner) ownerObj;
		if (create) {
			DeviceContextMatcher matcher = new DeviceContextMatcher();
			Device d = matcher.getDevice(context);
			// Creation needs the device that DeviceContextMatcher finds for the context.
			if (d == null)
				throw new OGLMLException("Device not found");
			ownerObj = new ContextParamOwner(context, d);
			context.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "ContextParamsOwner", ownerObj);
		}
		else ownerObj = null;
		return (ContextParamOwner) ownerObj;
	}

	/**
	 * While true, value changes are applied only to the parameters themselves, and isRightsEnabled
	 * returns false.
	 */
	private boolean disconnected = false;

	private ParamOwner realOwner;

	private IStyledElementContext ownerContext;

	/**
	 * Taken from the context's widgetParamHelper attribute at construction; it stays null if that
	 * attribute is missing or of another type.
	 */
	private WidgetParamHelper helper;

	/**
	 * Set only when this owner created the context's table; getLocalParams and deleteParam work on
	 * this field alone.
	 */
	private HierarchyHashMap<ObjectID, Param<?>> pTable = null;

	/**
	 * Set by close so that deleteParam stops removing entries.
	 */
	private boolean closed = false;

	private BasicParamInfoManager manager;

	public ContextParamOwner(IStyledElementContext context, ParamOwner realOwner) {
		super();
		// Registered in the context's cleanup list, which also receives the table cleanup added in
		// getLocalParamTable.
		context.addElementToCleanUp(this);
		ownerContext = context;
		Object widgetObj = context.getAttribute("widgetParamHelper");
		if (widgetObj instanceof WidgetParamHelper) {
			helper = (WidgetParamHelper) widgetObj;
		}
		this.realOwner = realOwner;
	}

	public Constraint getSharedConstraint(ObjectID oid) {
		return realOwner.getSharedConstraint(oid);
	}

	public boolean isRightsLocked(Param<?> p) {
		return realOwner.isRightsLocked(p);
	}

	public String getStructPathSeparator() {
		return realOwner.getStructPathSeparator();
	}

	public IDeviceLocaleInfo getLocaleInfo() {
		return realOwner.getLocaleInfo();
	}

	public boolean isOnline() {
		return realOwner.isOnline();
	}

	public void putLocalParam(Param<?> param) {
		HierarchyHashMap<ObjectID, Param<?>> pTable = getLocalParamTable();
		Param<?> oldParam = pTable.put(param.getOid(), param);
		// Only a different object under the same oid is retired: it is told its replacement, loses
		// its listeners and has its persisted selection cleared by ID. Putting the same object
		// again changes nothing.
		if ((oldParam != null) && (oldParam != param)) {
			oldParam.paramReplaced(param);
			oldParam.removeAllParamListeners();
			Object persistObj = oldParam.getClientProperty("persistData");
			if (persistObj instanceof ISelectionPersists) {
				ownerContext.putNonUIPersistentSelection(((ISelectionPersists) persistObj).getID(), null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public HierarchyHashMap<ObjectID, Param<?>> getLocalParamTable() {
		// A table already stored in the context is returned without being cached in pTable, so
		// getLocalParams and deleteParam then see no table for this owner.
		if (this.pTable != null)
			return this.pTable;
		Object obj = ownerContext.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextParams");
		if (!(obj instanceof HierarchyHashMap)) {
			// The new table is linked to the parent's ContextParams, which may be null.
			Object parentObj = ownerContext.getAttribute(IStyledElementContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, "ContextParams");
			final HierarchyHashMap<ObjectID, Param<?>> pTable = new HierarchyHashMap(
					(Map<ObjectID, Param<?>>) parentObj, true, true);
			obj = this.pTable = pTable;

			// If it turns out we are actually making the table, then we are also responsible for cleaning it up
			ownerContext.addElementToCleanUp(new IMustBeClosed() {
				// clean up any live params
				// as well as the table itself
				public void close() {
					for (Param<?> p : pTable.values()) {
						if (p != null) {
							p.removeAllParamListeners();
							Object obj = p.getClientProperty("persistData");
							if (obj instanceof ISelectionPersists) {
								ownerContext.putNonUIPersistentSelection(((ISelectionPersists) obj).getID(), null);
							}
						}
					}
					pTable.clear();
				}
			});

			// Store the whole thing if we got here
			ownerContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "ContextParams", pTable);
		}

		return (HierarchyHashMap<ObjectID, Param<?>>) obj;
	}

	public Iterator<Param<?>> iterator() {
		return Arrays.asList(getLocalParams()).iterator();
	}

	public Param<?>[] getLocalParams() {
		if (pTable == null)
			return new Param[0];
		// The array is sized by localSize; toArray allocates a larger one if the values need more
		// room.
		return pTable.values().toArray(new Param[pTable.localSize()]);
	}

	public WidgetParamHelper getStorageHelper() {
		return helper;
	}

	public String getHardwareIdentifier() {
		return realOwner.getHardwareIdentifier();
	}

	public String getPrimaryIdentifier() {
		return realOwner.getPrimaryIdentifier();
	}

	public void requestParamChange(Param<?> param, Object newValue) throws ParameterEncodingException {
		if (disconnected) {
			// Routing order: when disconnected, the value is set locally. Otherwise the device
			// takes it if it has this oid; otherwise the helper stores it; with no helper it is
			// set locally. For example, a context-only param with a helper present ends in
			// helper.storeParamValue.
			param.setValue(this, newValue, Param.UpdateType.SetResponse);
		} else if ((realOwner instanceof Device) && ((Device) realOwner).hasParam(param.getOid())) {
			realOwner.requestParamChange(param, newValue);
		} else if (helper != null) {
			helper.storeParamValue(this, param, newValue);
		} else {
			param.setValue(this, newValue, Param.UpdateType.SetResponse);
		}
	}

	public void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException {
		if (disconnected) {
			param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
		} else if ((realOwner instanceof Device) && ((Device) realOwner).hasParam(param.getOid())) {
			// Unlike the whole-value version, this forwards the device's own Param for the oid
			// rather than the one passed in.
			realOwner.requestParamChange(((Device) realOwner).getParams().get(param.getOid()), index, newValue);
		} else if (helper != null) {
			helper.storeParamValue(this, param, index, newValue);
		} else {
			param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
		}
	}

	public boolean isArrayElementSetEnabled() {
		return true;
	}

	public boolean rebuildParameter(ObjectID oid) {
		return true;
	}

	public String getDeviceName() {
		return realOwner.getDeviceName();
	}

	public void paramUpdateFailed() {
	}

	public void setDisconnected(boolean disconnected) {
		this.disconnected = disconnected;
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	public IQueueThread getUpdateNotificationThread() {
		return realOwner.getUpdateNotificationThread();
	}

	public Param<?> getParam(ObjectID id) {
		// Creates the local table as a side effect if none exists yet. A local entry shadows the
		// real owner's param with the same oid.
		HierarchyHashMap<ObjectID, Param<?>> locals = getLocalParamTable();
		if (locals != null) {
			Param<?> ret = locals.get(id);
			if (ret != null)
				return ret;
		}
		return realOwner.getParam(id);
	}

	public boolean putParam(Param<?> p) {
		// Overwrites without the replacement handling that putLocalParam performs.
		getLocalParamTable().put(p.getOid(), p);
		return true;
	}

	public boolean deleteParam(Param<?> p) {
		if ((pTable != null) && (p != null) && (!closed)) {
			// Removes the entry only while the oid still maps to this same object.
			return pTable.remove(p.getOid(), p);
		}
		return false;
	}

	public void close() {
		closed = true;
		// Iterates a snapshot array, and closes only params in a table this owner created.
		for (Param<?> p : getLocalParams()) {
			p.close();
		}
	}

	public boolean execute(MultiSetRequest multiSet) throws ParameterEncodingException {
		if (realOwner != null) {
			return realOwner.execute(multiSet);
		}
		return false;
	}

	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(ExternalObject extObj, int dType, int precision) {
		if (realOwner != null) {
			return realOwner.loadExternalConstraint(extObj, dType, precision);
		}
		return null;
	}

	public ConstraintMonitor.ConstraintFetchResult loadExternalConstraint(Integer eoID, int dType, int precision) {
		if (realOwner != null) {
			return realOwner.loadExternalConstraint(eoID, dType, precision);
		}
		return null;
	}

	public boolean isProtected(Param<?> p) {
		return false;
	}

	public BasicParamInfoManager getBasicParamInfoManager() {
		// Created on first use and bound to this owner rather than to the real owner.
		if (manager == null) {
			manager = new BasicParamInfoManager(this);
		}
		return manager;
	}

	/**
	 * For example, when connected, a param the device has is always enabled, while one the device
	 * lacks is enabled only if it has a base.
	 */
	public boolean isRightsEnabled(Param<?> p) {
		// Disconnected overrides everything
		if (disconnected)
			return false;

		// Next we check to see if the underlying device has a member of this name
		if (isParamDeviceOverlapped(p)) {
			return true;
		}

		// Lastly we see if we are using a base for a default
		if (p.getBase() != null)
			return true;

		return false;
	}

	private boolean isParamDeviceOverlapped(Param<?> p) {
		if ((realOwner instanceof Device) && ((Device) realOwner).hasParam(p.getOid())) {
			return true;
		}
		return false;
	}

	public boolean isOidInMinimalSet(ObjectID oid) {
		return false;
	}

	public ObjectID[] getAliases(ObjectID p) {
		if (realOwner != null)
			return realOwner.getAliases(p);
		else
			return null;
	}

	public void addAlias(ObjectID oid, ObjectID alias) {
	}

}
