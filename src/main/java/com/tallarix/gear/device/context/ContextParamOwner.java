package com.tallarix.gear.device.context;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.i18n.IDeviceLocaleInfo;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.widget.IWidgetParamHelper;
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

/**
 * A ParamOwner used for overlaying parameters on a context.
 */
public class ContextParamOwner<T> implements ParamOwner, IMustBeClosed, IRightsEnabled {

    /**
     * Get the context-local {@link ContextParamOwner} for the given context,
     * creating it if it does not already exist.
     * @return The owner.
     * @throws OGLMLException  If a device cannot be fetched from the context.
     */
    public static <T> ContextParamOwner<T> getLocalOwner(IStyledElementContext<T> context)
            throws OGLMLException {
        // Always creates the owner when it is missing, so this throws if the context has no
        // device.
        return getLocalOwner(context, true);
    }

    /**
     * Get the context-local {@link ContextParamOwner} for the given context.
     * @param create If true, a new ParamOwner will be created for the context
     *               if one does not already exist.
     * @return       The owner or null if none exists.
     * @throws OGLMLException  If a device cannot be fetched from the context.
     */
    public static <T> ContextParamOwner<T> getLocalOwner(IStyledElementContext<T> context,
                                                        boolean create)
            throws OGLMLException {
        // Only this context's own attribute is read, so a child context gets its own owner rather
        // than its parent's.
        Object ownerObj = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY,
                                               IDeviceContextAttributes.KEY_ID_LOCAL_PARAM_OWNER);
        // Any value under the key that is not a ContextParamOwner is treated as absent and, when
        // creating, overwritten.
        if (!(ownerObj instanceof ContextParamOwner)) {
            if (create) {
                DeviceContextMatcher<T> matcher = new DeviceContextMatcher<T>();
                Device d = matcher.getDevice(context);
                if (d == null) {
                    throw new OGLMLException("Device not found");
                }
                // The device found for the context becomes the real owner that unhandled calls are
                // delegated to.
                ownerObj = new ContextParamOwner<T>(context, d);
                context.putAttribute(
                          ISimpleContext.AttributeScope.SCOPE_LOCAL,
                          IDeviceContextAttributes.KEY_ID_LOCAL_PARAM_OWNER,
                          (ContextParamOwner<T>) ownerObj);
            } else {
                ownerObj = null;
            }
        }
        return (ContextParamOwner<T>) ownerObj;
    }

    private boolean                         disconnected = false;
    private ParamOwner                      realOwner;
    private IStyledElementContext<T>        ownerContext;
    protected IWidgetParamHelper<T>         helper;
    private HierarchyHashMap<ObjectID, Param<?>> pTable = null;
    private boolean                         closed = false;
    private BasicParamInfoManager           manager;

    public ContextParamOwner(IStyledElementContext<T> context, ParamOwner realOwner) {
        // Registered for cleanup so close runs when the context is cleaned up.
        context.addElementToCleanUp(this);
        this.ownerContext = context;
        // The widget helper is optional. Without it, changes to params the device does not have
        // are set directly on the param.
        Object widgetObj = context.getAttribute("widgetParamHelper");
        if (widgetObj instanceof IWidgetParamHelper) {
            this.helper = (IWidgetParamHelper<T>) widgetObj;
        }
        this.realOwner = realOwner;
    }

    public Constraint getSharedConstraint(ObjectID oid) {
        return realOwner.getSharedConstraint(oid);
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.urm.IRightsEnabled#isRightsLocked(com.tallarix.gear.param.Param)
     */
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

    /**
     * Add a {@link Param} to this ParamOwnerContext.
     * @param param Param can be either 1) a new Param about to be added to
     *              this context, or 2) an existing Param in this context
     *              being replaced by a new Param.  In case 1) the Param
     *              will be added under the ObjectID that it wraps.  In
     *              case 2) the Param is added and any existing Param is
     *              marked that it should cease to exist and will have
     *              any ParamListeners removed.
     */
    public void putLocalParam(Param<?> param) {
        HierarchyHashMap<ObjectID, Param<?>> pTable = getLocalParamTable();
        Param<?> oldParam = pTable.put(param.getOid(), param);
        // Putting the same instance again only re-stores it. A different param under the same oid
        // is told it was replaced, loses its listeners and has its persisted selection cleared.
        if (oldParam != null && oldParam != param) {
            oldParam.paramReplaced(param);
            oldParam.removeAllParamListeners();
            Object persistObj = oldParam.getClientProperty("persistData");
            if (persistObj instanceof ISelectionPersists) {
                ownerContext.putNonUIPersistentSelection(((ISelectionPersists) persistObj).getID(), null);
            }
        }
    }
    /**
     * Get a table of Params for this ParamOwnerContext.
     */
    public HierarchyHashMap<ObjectID, Param<?>> getLocalParamTable() {
        // Cached after the first call, so the context attribute is looked up only once per owner.
        if (this.pTable != null)
            return this.pTable;
        Object obj = ownerContext.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY,
                                               IDeviceContextAttributes.KEY_ID_LOCAL_PARAMS);
        // A table already stored on this context by another owner is reused rather than rebuilt.
        if (!(obj instanceof HierarchyHashMap)) {
            // Build on the parent context's table, if present, so that
            // the parent's params are also visible from this context.
            Object parentObj = ownerContext.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY,
                                                         IDeviceContextAttributes.KEY_ID_LOCAL_PARAMS);
            // The parent context's table is passed in, or null when the parent has none, so parent
            // params can be seen from this table.
            @SuppressWarnings("unchecked")
            final HierarchyHashMap<ObjectID, Param<?>> pTable =
                new HierarchyHashMap<ObjectID, Param<?>>(
                                 (Map<ObjectID, Param<?>>) parentObj,
                                 true,
                                 true);
            this.pTable = pTable;
            // On context cleanup every param in the table loses its listeners and persisted
            // selection, and the table is emptied.
            ownerContext.addElementToCleanUp(new IMustBeClosed() {
                public void close() {
                    for (Param<?> p : pTable.values()) {
                        if (p != null) {
                          p.removeAllParamListeners();
                          Object obj = p.getClientProperty("persistData");
                          if (obj instanceof ISelectionPersists) {
                              ownerContext.putNonUIPersistentSelection(((ISelectionPersists)obj).getID(), null);
                          }
                        }
                    }
                    pTable.clear();
                }
            });
            ownerContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
                          IDeviceContextAttributes.KEY_ID_LOCAL_PARAMS,
                          pTable);
            obj = pTable;
        }
        @SuppressWarnings("unchecked")
        HierarchyHashMap<ObjectID, Param<?>> rtnValue =
            (HierarchyHashMap<ObjectID, Param<?>>) obj;
        return rtnValue;
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#iterator()
     */
    @SuppressWarnings("unchecked")
    public Iterator<Param<?>> iterator() {
        // Iterates over a snapshot, so params added or removed later are not seen.
        return Arrays.asList(getLocalParams()).iterator();
    }
    /**
     * Get all of the parameters added to this ParamOwnerContext.
     */
    public Param<?>[] getLocalParams() {
        // Returns an empty array without building the table when none has been fetched yet.
        if (pTable == null)
            return new Param[0];
        else
            return pTable.values().toArray(new Param[pTable.localSize()]);
    }
    /**
     * Get the widget parameter storage helper for this context.
     * @return IWidgetParamHelper
     */
    public IWidgetParamHelper<T> getStorageHelper() {
        return this.helper;
    }

    public String getHardwareIdentifier() {
        return realOwner.getHardwareIdentifier();
    }
    public String getPrimaryIdentifier() {
        return realOwner.getPrimaryIdentifier();
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#requestParamChange(com.tallarix.gear.param.Param, java.lang.Object)
     */
    public void requestParamChange(Param<?> param, Object newValue)
    throws ParameterEncodingException {
        // Routing order: a disconnected owner sets the value locally; a param the device has goes
        // to the device; otherwise the helper stores it; with no helper it is set locally.
        if (disconnected) {
          param.setValue(this, newValue, Param.UpdateType.SetResponse);
        } else if (realOwner instanceof Device && ((Device) realOwner).hasParam(param.getOid())) {
          realOwner.requestParamChange(param, newValue);
        } else if (helper != null) {
          helper.storeParamValue(this, param, newValue);
        } else {
          param.setValue(this, newValue, Param.UpdateType.SetResponse);
        }
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#requestParamChange(com.tallarix.gear.param.Param, int, java.lang.Object)
     */
    public void requestParamChange(Param<?> param, int index, Object newValue)
            throws ParameterEncodingException {
        if (disconnected) {
            param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
        } else if (realOwner instanceof Device && ((Device) realOwner).hasParam(param.getOid())) {
            // Unlike the non-indexed form, this forwards the device's own Param for the oid, not
            // the param passed in.
            realOwner.requestParamChange(((Device) realOwner).getParams().get(param.getOid()), index, newValue);
        } else if (helper != null) {
            helper.storeParamValue(this, param, index, newValue);
        } else {
            param.setValue(this, newValue, index, Param.UpdateType.SetResponse);
        }
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#isArrayElementSetEnabled()
     */
    public boolean isArrayElementSetEnabled() {
      return true;
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#rebuildParameter(com.tallarix.gear.param.ObjectID)
     */
    public boolean rebuildParameter(ObjectID oid) {
      return true;
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#getDeviceName()
     */
    public String getDeviceName() {
      return realOwner.getDeviceName();
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#paramUpdateFailed()
     */
    public void paramUpdateFailed() {
    }

    /**
     * A disconnected ParamOwner simply calls setValue on the parameter
     * instead of forwarding the change request.
     */
    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public boolean isDisconnected() { return this.disconnected; }

    public IQueueThread getUpdateNotificationThread() {
        return realOwner.getUpdateNotificationThread();
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#getParam(com.tallarix.gear.param.ObjectID)
     */
    public Param<?> getParam(ObjectID id) {
        // A local param shadows the real owner's param with the same oid.
        HierarchyHashMap<ObjectID,Param<?>> locals = getLocalParamTable();
        if (locals != null) {
          Param<?> ret = locals.get(id);
          if (ret != null) return ret;
        }
        return realOwner.getParam(id);
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#putParam(com.tallarix.gear.param.Param)
     */
    public boolean putParam(Param<?> p) {
        // Unlike putLocalParam, a replaced param is neither notified nor detached.
        getLocalParamTable().put(p.getOid(), p);
        return true;
    }
    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#deleteParam(com.tallarix.gear.param.Param)
     */
    public boolean deleteParam(Param<?> p) {
        // Returns false after close or before any table exists, and removes only when the oid
        // still maps to this exact param.
        if (pTable != null && p != null && !closed) {
          return pTable.remove(p.getOid(), p);
        }
        return false;
    }
    /* (non-Javadoc)
     * @see com.tallarix.common.util.IMustBeClosed#close()
     */
    public void close() {
        // Set first so deleteParam calls made while params close return false.
        closed = true;
        for (Param<?> p : getLocalParams()) {
          p.close();
        }
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#execute(com.tallarix.gear.param.MultiSetRequest)
     */
    public boolean execute(MultiSetRequest multiSet)
    throws ParameterEncodingException {
        if (realOwner != null)
            return realOwner.execute(multiSet);
        else
            return false;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#loadExternalConstraint(com.tallarix.gear.device.ExternalObject, int, int)
     */
    public ConstraintMonitor.ConstraintFetchResult
    loadExternalConstraint(ExternalObject extObj, int dType, int precision) {
        if (realOwner != null)
            return realOwner.loadExternalConstraint(extObj,dType,precision);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#loadExternalConstraint(java.lang.Integer, int, int)
     */
    public ConstraintMonitor.ConstraintFetchResult
    loadExternalConstraint(Integer eoID, int dType, int precision) {
        if (realOwner != null)
            return realOwner.loadExternalConstraint(eoID,dType,precision);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#isProtected(com.tallarix.gear.param.Param)
     */
    public boolean isProtected(Param<?> p) {
        // Context params are never reported as protected.
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.param.ParamOwner#getBasicParamInfoManager()
     */
    public BasicParamInfoManager getBasicParamInfoManager() {
        if (manager == null) {
            manager = new BasicParamInfoManager(this);
        }
        return manager;
    }

    /* (non-Javadoc)
     * @see com.tallarix.gear.urm.IRightsEnabled#isRightsEnabled(com.tallarix.gear.param.Param)
     */
    public boolean isRightsEnabled(Param<?> p) {
        // A disconnected owner never enables rights. Otherwise rights are enabled when the device
        // has the same oid or the param has a base.
        if (disconnected) return false;
        if (isParamDeviceOverlapped(p) || p.getBase() != null) {
            return true;
        }
        return false;
    }

    private boolean isParamDeviceOverlapped(Param<?> p) {
        if (realOwner instanceof Device &&
            ((Device) realOwner).hasParam(p.getOid())) {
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

    /**
     * Aliases are not recorded; getAliases always comes from the real owner.
     */
    public void addAlias(ObjectID oid, ObjectID alias) {
    }
}
