/*
 * Stores a list of entries (rows), each an ISubParamParent holding named sub parameters, and
 * exposes them as an array value. The entries sit in a backing list, with an array snapshot built
 * lazily for reads. The setValue overloads accept entry arrays, maps, map arrays or plain object
 * arrays and merge them element by element into existing entries. Sub parameters for those entries
 * come from a base, from element 0, or from a type inferred from the value. resetValue and
 * baseParamChanged keep entries in step with a base struct or a template found through the
 * constraint. Sub parameter changes reach listeners on the owner's update notification thread.
 */
package com.tallarix.gear.param.structs;

import com.tallarix.common.connection.util.IQueueThread;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntNull;
import com.tallarix.gear.param.ConstraintParamMap;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> 
 * A parameter containing multiple arbitrary sub parameters that can be repeated. 
 * Sub Parameters are identified by a string sub OID and can be of arbitrary type.
 */
public class ParamStruct extends Param<ISubParamParent> implements IUpdateSource {

    //
    //  Constants
    //
    /**
     * Widget hint indicating that this structure should be displayed as an editable table
     */
    public static final int WIDGET_TABLE = 36;
    /**
     * String form of WIDGET_TABLE; widgetFromString and stringFromWidget map between the two.
     */
    public static final String S_WIDGET_TABLE = "table";//$NON-NLS-1$

    //  
    //  Members/Accessors
    //

    public ParamStruct getTemplate() {
        // A found template is kept until setConstraint clears it. A lookup that finds nothing, or
        // finds a non-struct, is not cached and runs again on the next call.
        if (cachedTemplate != null) return cachedTemplate;
        
        ParamOwner po = getParamOwner();
        // Without an owner the template OID cannot be resolved, so null is returned and nothing is
        // cached.
        if (po == null) return null;
        
        // getConstraint falls back to the base's constraint when this struct has none, so the
        // template OID may come from the base.
        Constraint con = getConstraint();
        if (con instanceof ConstraintParamMap) {
            ConstraintParamMap mapCon = (ConstraintParamMap)con;
            ObjectID matchOID = mapCon.getTemplateOid();
            if (matchOID != null) {
                // The template is looked up by OID among the parameters of the same owner.
                Param<?> base = getParamOwner().getParam(matchOID);
                if (base instanceof ParamStruct) {
                    cachedTemplate = (ParamStruct)base;
                }
                // Only a ParamStruct counts as a template; any other parameter found under that
                // OID gives null.
                return base instanceof ParamStruct ? (ParamStruct)base : null;
            }
        }
        return null;
        
    }

    /**
     * Backing list of entries; null means the whole value is null. Element reads and writes lock
     * on the list itself, and creating the list locks on this.
     */
    private ArrayList<ISubParamParent> valueCol = null;
    /**
     * Array snapshot returned by getValue. Setting an element inside its length patches it in
     * place; growing the list past it drops it so the next read rebuilds it.
     */
    private ISubParamParent[] cachedValue = null;
    
    @Override
    protected ISubParamParent[] internalGetValue() {
        // The field is read once into a local so a concurrent reset to null cannot hit between the
        // null check and the use.
        ArrayList<ISubParamParent> _valueCol = valueCol;
        if (_valueCol == null) return null;
        // Double-checked build of the snapshot under the list lock; for example, a list of 3
        // entries yields a 3-element array that later reads share.
        if (cachedValue == null) {
            synchronized (_valueCol) {
                if (cachedValue == null) {
                    cachedValue = _valueCol.toArray(new ISubParamParent[_valueCol.size()]);
                }
            }
        }
        return cachedValue;        
    }
    
    /**
     * Structs do no capacity check; the element count simply follows the backing list.
     */
    @Override
    protected void internalCapacityCheck(IUpdateSource source, int capacity) {
        // NO-OP
    }
    @Override
    protected void internalSetValue(IUpdateSource source, ISubParamParent[] values) {
        // Any value change marks the sub parameter base check stale, so isValueInBase rescans. The
        // flag is reset even when the identical array comes back.
        subParamInBaseChecked = false;
        // The check is by identity, so passing back the array getValue returned skips all copying.
        if (cachedValue == values) {
            return;
        }
        // The caller's array becomes the snapshot as it is, before the list is refilled to match
        // it.
        cachedValue = values;
        
        if (values != null) {
            ArrayList<ISubParamParent> _valueCol = valueCol;
            if (_valueCol == null) {
                // The list is created under the this lock with a second check. If another thread
                // created it in the meantime, that list is cleared and reused instead.
                synchronized(this) {
                    _valueCol = valueCol;
                    if (_valueCol == null) {
                        _valueCol = new ArrayList<ISubParamParent>(values.length);
                        valueCol = _valueCol;
                    } else {
                        synchronized (_valueCol) {
                            _valueCol.clear();
                        }
                    }
                }
            } else {
                synchronized (_valueCol) {
                    _valueCol.clear();
                }
            }
            
            // The list is refilled in array order, so list index i matches snapshot index i.
            synchronized (_valueCol) {
                for (ISubParamParent sub : values) {
                    _valueCol.add(sub);
                }
            }
        } else {
            // A null array discards the list, which makes internalIsValueNull report true.
            valueCol = null;
        }
    }
    
    @Override
    protected ISubParamParent internalGetValue(int i) {
        ArrayList<ISubParamParent> _valueCol = valueCol;
        // A missing list or an out-of-range index yields null rather than an exception; for
        // example, index 5 on a 3-entry list returns null.
        if (_valueCol != null && i >= 0 && i < _valueCol.size()) {
            synchronized (_valueCol) {
                return _valueCol.get(i);
            }
        } else {
            return null;
        }
    }
    /**
     * Set a single element of the value collection, appending it if the index is past the end.
     * @param source Object that populates values
     * @param val Value getting set.
     * @param i Element number.
     */
    @Override
    protected void internalSetValue(IUpdateSource source, ISubParamParent val, int i) {
        // Marks the base check stale, as the whole-array setter does.
        subParamInBaseChecked = false;
        ArrayList<ISubParamParent> _valueCol = valueCol;
        // Lazily creates the list, sized for index i, with the same double check as the
        // whole-array setter.
        if (_valueCol == null) {
            synchronized (this) {
                _valueCol = valueCol;
                if (valueCol == null) {
                    _valueCol = new ArrayList<ISubParamParent>(i+1);
                    valueCol = _valueCol;
                }
            }
        }
        synchronized (_valueCol) {
            // A snapshot that already covers i is patched so getValue sees the new entry without a
            // rebuild; otherwise the snapshot is dropped.
            if (cachedValue != null && cachedValue.length > i) {
                cachedValue[i] = val;
            } else {
                cachedValue = null;
            }
            // An index past the end appends at the current end, not at i: with 2 entries and i = 5
            // the entry lands at position 2.
            if (i < _valueCol.size()) {
                _valueCol.set(i, val);    
            } else {
                _valueCol.add(val);
            }
        }
    }
    
    /**
     * This method returns the number of elements within the valueCol collection. 
     * @return The size of valueCol;
     */
    @Override
    protected int internalGetElementCount() {
        // Reads the backing list directly, so it assumes the value is not null.
        return valueCol.size();
    }
    
    /**
     * This method completes a null check on valueCol.
     * @return True if valueCol is null.
     */
    @Override
    protected boolean internalIsValueNull() {
        return valueCol == null;
    }

    /**
     * "table" maps to WIDGET_TABLE; null returns defReturn, and any other string goes to Param's
     * mapping.
     */
    public static Integer widgetFromString(String str, Integer defReturn) {
        if (str == null) return defReturn;
        switch (str) {
            case S_WIDGET_TABLE:
                return WIDGET_TABLE;
        }
        
        return Param.widgetFromString(str, defReturn);
    }
    /**
     * Inverse of widgetFromString: only WIDGET_TABLE is handled here, and all other values go to
     * Param's mapping.
     */
    public static String stringFromWidget(int widget) {
        switch (widget) {
            case WIDGET_TABLE:
                return S_WIDGET_TABLE;
        }   
        
        return Param.stringFromWidget(widget);
    }    
    
    /**
     * Check whether the parameter is a sub parameter in a struct
     * @param p The Parameter in question
     * @return True if is a sub parameter of a struct
     */
    public static boolean isInStruct(Param<?> p) {
        // Only a client property "in-struct" equal to Boolean.TRUE counts; a missing property or
        // any other value gives false.
        return p != null && Boolean.TRUE.equals(p.getClientProperty("in-struct"));//$NON-NLS-1$
    }
    
    /**
     * Get the parent OID of a sub parameter of a structure
     * @param p The sub parameter
     * @return The parent OID, null if not a sub parameter
     */
    public static ObjectID getParentOID(Param<?> p) {
        if (!isInStruct(p)) return null;
        // The parent comes from the "sub-param-parent" client property, and its owning struct
        // supplies the OID.
        Object parent = getSubParamParent(p);
        if (parent instanceof ISubParamParent) return ((ISubParamParent)parent).getOwnerParam().getOid();
        return null;
    }
    
    /**
     * Get the structure that contains a sub parameter
     * @param p The sub parameter
     * @return The owning structure, null if not found
     */
    public static ParamStruct getStructure(Param<?> p) {
        if (!isInStruct(p)) return null;
        if (p != null) { 
            // Reads the SubParam stored under "sub-param-obj". Only a parent of the concrete
            // SubParamParent class is accepted, and its owner is cast to ParamStruct.
            Object spObj = p.getClientProperty("sub-param-obj");//$NON-NLS-1$
            if (spObj instanceof SubParam) {
                ISubParamParent parent = ((SubParam)spObj).getParent();
                if (parent instanceof SubParamParent) {
                    return (ParamStruct)parent.getOwnerParam();
                }
            }
        }
        return null;
    }

    /**
     * Get the SubParamParent that encapsulates this parameter subparam
     * @return SubParamParent object
     */
    public static ISubParamParent getSubParamParent(Param<?> p) {
        // The property is cast directly, so a "sub-param-parent" value of another type raises
        // ClassCastException.
        return p == null ? null : (ISubParamParent)p.getClientProperty("sub-param-parent");//$NON-NLS-1$
    }

    //
    //  Internals
    //    
    private static Logger logger = LoggerFactory.getLogger(ParamStruct.class);
    /**
     * Own constraint of the structure; getConstraint falls back to the base's when this is null.
     */
    private ConstraintParamMap constraint;  // Constraint for the structure.
    
    //
    // Constructors
    //
    
    /** 
     * Create a new structure param
     * @param paramUser Parameter owner
     * @param name Param name
     * @param poid Param OID
     * @param access R/W access
     * @param ptype Param type - should be type struct.
     * @param widgetHint Widget hint
     * @param constraint Constraint for the structure
     */
    public ParamStruct(ParamOwner paramUser, String name, ObjectID poid, Integer access, int ptype, Integer widgetHint, 
        ConstraintParamMap constraint) {
        // No base and a null link flag, so no "LinkUpdates" property is set and no reset runs.
        this(paramUser, name, poid, access, ptype, widgetHint, constraint, null, false);
    }

    protected ParamStruct(ParamOwner paramUser, String name, ObjectID poid, Integer access, int ptype, Integer widgetHint, 
        ConstraintParamMap constraint, ParamStruct base, Boolean linkUpdates) {
        super(paramUser, name, poid, access, ptype, widgetHint);
        this.constraint = constraint;

        // The base is set before the reset below, because resetValue reads getBase.
        if (base != null) setBase(base);

        // A null flag leaves the property unset. False records "LinkUpdates" as FALSE and keeps
        // the value empty. True records TRUE and fills the value from the base through resetValue.
        if (linkUpdates!= null) {
            if (!linkUpdates) {
                putClientProperty("LinkUpdates", Boolean.FALSE);
            } else {
                putClientProperty("LinkUpdates", Boolean.TRUE);
                try {
                    // Encoding failures during the initial reset are swallowed, so construction
                    // still completes with whatever value was set.
                    resetValue();
                } catch (ParameterEncodingException pee) {
                }                
            }
        }
        
        // Called last, once base, properties and initial value are in place.
        initComplete();
    }

    //
    //  Implementation
    //
    @Override
    public void close() {
        // The struct is closed first, then every non-null entry is closed so its sub parameters
        // are released too.
        super.close();

        ISubParamParent[] subPP = getValue();
        if (subPP != null) {
            for (ISubParamParent subParent : subPP) {
                if (subParent != null) subParent.close();
            }            
        }
    }

    protected void fireChange(ISubParam subParam, int index, String subOID, Param<?> p, int type) {
        // Events for indexes at or past the current count are dropped; for example, with 2 entries
        // an event for index 2 is ignored.
        if (index >= getElementCount()) return;
        
        ParamOwner po = getParamOwner();
        // A struct with no owner has no notification thread, so the event is dropped with a debug
        // log that includes the closed state.
        if (po == null) {
            cat.debug("No owner for " + getOid() + ": " + isClosed()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return;
        }
        
        // The base check is marked stale before listeners run, so listeners that call
        // isValueInBase get a fresh scan.
        checkValueInBase(subParam);
        
        final IQueueThread qt = po.getUpdateNotificationThread();
        // Listeners are called directly when there is no notification thread or the caller is
        // already on it. Otherwise the same call is queued there and repeats the count and owner
        // checks when it runs.
        if (qt == null || qt.isInQueueThread()) {
            // The copy-on-write list means listeners added or removed during delivery do not
            // disturb this loop.
            for (IStructParamListener l : listeners) {
                l.subParamChanged(subParam, index, subOID, p, type);
            }
        } else {
            qt.invokeLater(new Runnable() {
               public void run() {
                   fireChange(subParam, index, subOID, p, type);
               } 
            });
        }
    }
    
    //  Listeners
    private List<IStructParamListener> listeners = new CopyOnWriteArrayList<IStructParamListener>();
    
    /**
     * Registered listeners receive subParamChanged calls from fireChange.
     */
    public void addStructParamListener(IStructParamListener l) {
        listeners.add(l);
    }

    /**
     * Uses List.remove, so removing a listener that was never added has no effect.
     */
    public void removeStructParamListener(IStructParamListener l) {
        listeners.remove(l);
    }



    /**
     * Create a new entry
     * @return The entry
     */
    public SubParamParent createEntry() {
        // The new entry is bound to this struct but has no element number; callers in this class
        // set it right after.
        return new SubParamParent(this);
    }

    /**
     * @return true if param is an array of structs 
     */
    @Override
    public boolean isArrayParameter() {
        // Only PARAM_MAP_ARRAY_PARAM counts as an array; a PARAM_MAP_PARAM struct is treated as a
        // single element.
        if (getType() == Param.PARAM_MAP_ARRAY_PARAM) {
            return true;
        }
        return false;
    }

    /**
     * Reset the value of the parameter
     */
    @Override
    public void resetValue() throws ParameterEncodingException {
        // The base is preferred, and the template is consulted only when there is no base.
        Object base = getBase();
        if (base == null) {
            base = getTemplate();
        }
        if (base instanceof ParamStruct) {
            synchronized (this) {
                final ISubParamParent[] baseValues = ((ParamStruct)base).getValue();
                final ISubParamParent[] current = getValue();
                if (current != null) {
                    // Entries present in both are reset in place from their base counterpart. With
                    // 3 base entries and 2 current ones, entries 0 and 1 are reset and entry 2 is
                    // added by the loop below.
                    for (int i = 0; i < Math.min(baseValues.length, current.length); i++) {
                        final ISubParamParent myValues = current[i];
                        myValues.resetValue(baseValues[i]);
                    }
                    if (baseValues.length > current.length) {
                        for (int i = current.length; i < baseValues.length; i ++) {
                            setValue(((ParamStruct)base), baseValues[i], i, false, UpdateType.Init);
                        }
                    } else if (baseValues.length < current.length) {
                        // A longer current value is cut to the base length, keeping its leading
                        // entries.
                        super.setValue((ParamStruct)base, createResizedArray(getValue(), baseValues.length), UpdateType.Init);
                    }
                } 
                // The whole base array is then merged in again. Its entries belong to the base, so
                // setValue takes the per-element merge path rather than storing them directly.
                setValue(((ParamStruct)base), ((ParamStruct)base).getValue(), UpdateType.Init);
            }
            // After a reset the base check is stale, and listeners get a whole-value change with
            // index -1.
            subParamInBaseChecked = false;
            getListenerManager().fireParamValueChange(this, -1);
        } else if (base == null) {
            // With neither base nor template, the value becomes one fresh empty entry. A base that
            // is not a ParamStruct leaves the value unchanged.
            setValue(null, new ISubParamParent[] { new SubParamParent(this) }, UpdateType.Init);
        }
    }

    /**
     * Convert to an array of simple objects
     */
    @Override
    public Object[] toSimpleArray(Object o) throws ParameterEncodingException {
        // Each element becomes a simple map via toSimpleObject. Map arrays, entry arrays and other
        // object arrays are walked element by element, and any single object gives a one-element
        // array.
        Collection<Object> ret = new LinkedList<Object>();
        // Map to a simple value first
        if (o instanceof Map[]) {
            Map[] objArray = (Map[])o;
            for (Map<?,?> obj : objArray) {
                ret.add(toSimpleObject(obj));
            }
        } else if (o instanceof ISubParamParent[]) {
            ISubParamParent[] objArray = (ISubParamParent[])o;
            for (ISubParamParent obj : objArray) {
                ret.add(toSimpleObject(obj));
            }
        } else if (o instanceof Object[]) {
            Object[] objArray = (Object[])o;
            for (Object obj : objArray) {
                ret.add(toSimpleObject(obj));
            }
        } else if (o instanceof Map) {
            ret.add(toSimpleObject(o));
        } else {
            ret.add(toSimpleObject(o));
        }
        return ret.toArray();
    }
    
    /**
     * Request that the structure be changed.
     */    
    public void requestChange(Object value) throws ParameterEncodingException {
        // An array whose first entry belongs to another struct, such as a template, is converted
        // to simple maps so the request carries values instead of foreign entries. Empty arrays
        // and arrays owned by this struct pass through unchanged.
        if (value instanceof com.tallarix.gear.param.structs.ISubParamParent[]) {
            ISubParamParent[] values = (ISubParamParent[])value;
            if (values.length > 0) {
                if (values[0].getOwnerParam() != this) {
                    value = toSimpleArray(value);
                }
            }
        }
        super.requestChange(value);
    }

    /**
     * Request that the structure be changed.
     */    
    public void requestChange(Object value, int index) throws ParameterEncodingException {
        // Same rule for one element: a foreign entry is sent as a simple map, and an own entry is
        // sent as it is.
        if (value instanceof ISubParamParent) {
            ISubParamParent sv = (ISubParamParent)value;
            if (sv.getOwnerParam() != this) {
                value = toSimpleObject(value);
            }
        }
        super.requestChange(value, index);
    }

    /**
     * Return a simple map object of the structure.
     */
    @Override
    public Object toSimpleObject(Object value) throws ParameterEncodingException {
        // For an array only the first element is encoded. An empty array stays an array, matches
        // neither case below, and ends in the exception.
        if (value == null) return null;
        if (value instanceof Object[]) {
            Object[] oA = (Object[])value;
            if (oA.length > 0) value = oA[0];   
        }
        // Maps are taken as already simple and returned unchanged.
        if (value instanceof Map) return value;
        
        if (value instanceof ISubParamParent) {
            // Insertion order keeps the sub parameter order of the entry. Each key is a sub OID;
            // array sub parameters store a simple array, and others store their value at index 0.
            Map<String, Object> simple = new LinkedHashMap<String, Object>();
            for (ISubParam sub : ((ISubParamParent)value).getSubParams()) {
                Param<?> p = sub.getParam();
                
                if (p.isArrayParameter()) {
                    Object myObj = p.getValue();
                    simple.put(sub.getSubOid(), p.toSimpleArray(myObj));
                } else {
                    Object myObj = p.getValue(0);
                    simple.put(sub.getSubOid(), p.toSimpleObject(myObj));
                }
            }
            return simple;
        }
        // Anything that is neither a map nor an entry cannot be encoded.
        throw new ParameterEncodingException("Unable to encode " + value);
    }

    @Override
    public void setValue(IUpdateSource source, Object values, UpdateType updateType) throws ParameterEncodingException {
        subParamInBaseChecked = false;
        // A null value, or a type that matches no branch below, leaves the value unchanged apart
        // from the reset base check flag.
        if (values instanceof  ISubParamParent[]) {
            // The list is created here directly when absent, so the element setters below have
            // somewhere to write.
            if (valueCol == null) {
                valueCol = new ArrayList<ISubParamParent>(((Object[])values).length);
            }
            // Only element 0 decides. Empty arrays, and arrays owned by another struct, are merged
            // element by element; arrays owned by this struct are stored directly.
            if (((ISubParamParent[])values).length <= 0 || ((ISubParamParent[])values)[0].getOwnerParam() != this) {
                for (int i = 0; i < ((ISubParamParent[])values).length; i++) {
                    setValue(source, ((ISubParamParent[])values)[i], i, updateType);
                }
                // When the count already equals the input length, the current value is published.
                // Otherwise it is resized to that length: an empty input clears all entries, and 3
                // inputs against 5 entries keep the first 3.
                if (getElementCount() == ((ISubParamParent[])values).length) {
                    super.setValue(source, getValue(), updateType);
                } else {
                    super.setValue(source, createResizedArray(getValue(), ((Object[])values).length), updateType);
                }                
            } else {
                super.setValue(source, values, updateType);
            }
        } else {
            // Map arrays: map i is merged into element i.
            if (values instanceof Map[]) {
                boolean updateNeeded = false;
                if (valueCol == null) {
                    valueCol = new ArrayList<ISubParamParent>(((Object[])values).length);
                }
                // The flag passed as the fourth argument of the element setter is false on Init,
                // or when the element count differs from the input length and a whole-array
                // publish follows.
                boolean skipElementNotify = updateType == UpdateType.Init || getElementCount() != ((Object[])values).length;
                for (int i = 0; i < ((Object[])values).length; i++) {
                    // The call comes before the OR so every element is merged even after one has
                    // already reported a change.
                    updateNeeded = setValue(source, ((Object[])values)[i], i, !skipElementNotify, updateType) || updateNeeded;
                }
                if (getElementCount() == ((Object[])values).length) {
                    // Same length: the whole value is published only if at least one element
                    // reported a change.
                    if (updateNeeded) super.setValue(source, getValue(), updateType);
                } else {
                    super.setValue(source, createResizedArray(getValue(), ((Object[])values).length), updateType);
                }
            } else if (values instanceof ISubParam) {
                setValue(source, values, 0, true, updateType);
            } else if (values instanceof Map) {
                // A single map is merged into element 0, and the value is published only if that
                // merge reported a change.
                if (setValue(source, values, 0, true, updateType)) {
                    super.setValue(source, getValue(), updateType);
                }
            } else if (values instanceof Object[]) {
                // Plain object arrays follow the same steps as map arrays; each element may be a
                // map or an entry.
                if (valueCol == null) {
                    valueCol = new ArrayList<ISubParamParent>(((Object[])values).length);
                }
                boolean updateNeeded = false;
                boolean skipElementNotify = updateType == UpdateType.Init || getElementCount() != ((Object[])values).length;
                for (int i = 0; i < ((Object[])values).length; i++) {
                    updateNeeded = setValue(source, ((Object[])values)[i], i, !skipElementNotify, updateType) || updateNeeded;
                }
                if (getElementCount() == ((Object[])values).length) {
                    if (updateNeeded) super.setValue(source, getValue(), updateType);
                } else {
                    super.setValue(source, createResizedArray(getValue(), ((Object[])values).length), updateType);
                }                
            }
        }
    }
    
    @Override
    public void setValue(IUpdateSource source, Object value, int index, UpdateType updateType) throws ParameterEncodingException {
        // The fourth argument is false only on Init. The element is published through the
        // superclass only when the merge reports that the caller must do it.
        if (setValue(source, value, index, updateType != UpdateType.Init, updateType)) {
            super.setValue(source, getValue(index), index, updateType);
        }
    }
    
   
    public boolean isStructureInBase() {
        // In base only if the struct itself is and every sub parameter of every entry is as well;
        // a null value counts as in base.
        if (!super.isStructureInBase()) {
            return false;
        }
        ISubParamParent[] vals = getValue();
        if (vals != null) {
            for (ISubParamParent subPP : vals) {
                ISubParam[] subs = subPP.getSubParams(); 
                if (subs != null) {
                    for (ISubParam s : subs) {
                        Param<?> p = s.getParam();
                        if (!p.isStructureInBase()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return true;
   }
    
    @Override
    protected void setValue(IUpdateSource source, ISubParamParent[] value, boolean doCapacityCheck, UpdateType updateType) {
        // The old snapshot is captured before the superclass replaces the value, so replaced
        // entries can be closed afterwards.
        ISubParamParent[] oldValues = getValue();
        super.setValue(source, value, doCapacityCheck, updateType);
        if (oldValues != null) {
            // Entries at a shared index are closed only if a different object replaced them. Old
            // entries past the new length are all closed: with 4 old entries and 2 new ones,
            // entries 2 and 3 are closed.
            int min = Math.min(value == null ? 0 : value.length, oldValues.length);
            for (int i = 0; i < min; i++) {
                if (value[i] != oldValues[i] && oldValues[i] != null) {
                    oldValues[i].close();
                }
            }
            for (int i = min; i < oldValues.length; i++) {
                if (oldValues[i] != null) {
                    oldValues[i].close();
                } else {
                    System.out.println("???");//$NON-NLS-1$
                }
            }
        }
    }
    

    /**
     * Merges one value into element index and returns true when the caller still has to publish
     * the element. Paths that publish it themselves return false.
     */
    @SuppressWarnings("unchecked")
    public boolean setValue(IUpdateSource source, Object value, int index, boolean doCapacityCheck, UpdateType updateType) throws ParameterEncodingException {
        // Check for owner
        ParamOwner owner = getParamOwner();
        // Without an owner no sub parameters can be created, so nothing changes and false is
        // returned.
        if (owner == null) {
            return false;
        }
        boolean updateNeeded = false;
        setUpdateMarker(source, getUpdateMarker());
        
        if (value instanceof SubParamParent) {
            // More direct way to handle case were we are getting just a replacement parent
            SubParamParent realValue = (SubParamParent)value;
            // An entry of this struct already numbered for this index is stored directly. false is
            // returned because the superclass call has already published it.
            if (realValue.getOwnerParam() == this && index == realValue.getElementNumber()) {
                super.setValue(source, (SubParamParent)value, index, true, doCapacityCheck, updateType);
                return false;
            }
        }
        
        // Any other entry is copied sub parameter by sub parameter into the entry already at
        // index, or into a new one.
        if (value instanceof ISubParamParent) {
            ISubParamParent replacementValue = (ISubParamParent)value;
            
            // The cast means the entry at index must be a SubParamParent; another implementation
            // there raises ClassCastException.
            SubParamParent existing = (SubParamParent)getValue(index);
            UpdateType subUpdateType = updateType;
            // A new entry has no prior values, so its sub parameters are filled with Init.
            if (existing == null) {
                existing = createEntry();
                existing.setElementNumber(index);
                subUpdateType = UpdateType.Init;
            }

            ISubParam[] subs = replacementValue.getSubParams();
            if (subs != null) {
                Collection<String> existingSubs = null;

                // Collects the current sub OIDs; those missing from the replacement are removed
                // afterwards. With current {a,b,c} and replacement {a,c}, b is removed.
                existingSubs = new LinkedHashSet<String>();
                Collections.addAll(existingSubs, existing.getSubOids());

                for (ISubParam sub : subs) {
                    existingSubs.remove(sub.getSubOid());
                    ISubParam existingSub = existing.getSubParam(sub.getSubOid());
                    if (existingSub == null) {
                        // A missing sub parameter is created as a linked copy with its full OID.
                        // Its base is the entry's base for this index and OID, or otherwise the
                        // replacement's own parameter.
                        Param<?> newBase = existing.getBase(index, sub.getSubOid());
                        if (newBase == null) {
                            newBase = sub.getParam();
                        }
                        existingSub = existing.putParam(sub.getSubOid(), newBase.createLinkedCopy(owner,
                            existing.createFullOid(sub.getSubOid()), null, true));
                    } else {
                        Param<?> p = existingSub.getParam();
                        // A sub parameter already based on the replacement's parameter is simply
                        // reset from it instead of having its value copied.
                        if (p != null && p.getBase() == sub.getParam()) {
                            p.resetValue();
                        } else {
                            // On Init the caller's source is kept; otherwise this struct becomes
                            // the update source of the sub parameter.
                            existingSub.getParam().setValue(updateType == UpdateType.Init ? source : this, sub.getParam().getValue(), 
                                subUpdateType);
                        }
                    }
                }
                
                // Remove sub-params not in this set
                for (String str : existingSubs) {
                    existing.removeSubParam(str, existing.getSubParam(str));
                }
            }
            
            value = existing;
            
            // The merged entry is published here, so the method returns false.
            super.setValue(source, value, index, updateType);
            return false;
        } else if (value instanceof Map) {
            
            SubParamParent existing = null;
            
            Collection<String> existingSubs = null;
            // Unless config property "p.additive" is "true", sub OIDs missing from the map are
            // removed from the element. With {a,b} and map {a:1}, b is removed by default and kept
            // in additive mode.
            if (!"true".equals(getConfigProperty("p.additive"))) { //$NON-NLS-1$ //$NON-NLS-2$
                existingSubs = new LinkedHashSet<String>();
                existing = (SubParamParent)getValue(index);
                if (existing != null) {
                    Collections.addAll(existingSubs, existing.getSubOids());
                }                
            } else {
                existing = (SubParamParent)getValue(index);
            }
            
            Boolean isArrayEncoded = null;
            
            Map<String,Object> entries = (Map<String,Object>)value;
            boolean newEntry = false;
            for (Map.Entry<String,Object> entry : entries.entrySet()) {
                if (isArrayEncoded == null) {
                    // Only do this for the first entry we process for the map
                    isArrayEncoded = Boolean.valueOf(isArrayParameter() && entry.getKey().matches("^\\d+$"));//$NON-NLS-1$
                }
                if (isArrayEncoded) {
                    // Whole elements are set, so nothing is removed from the element at index.
                    existingSubs = null;
                    int realIndex = Integer.parseInt(entry.getKey());
                    // Each element goes through the four-argument setter at its own index; the
                    // index passed to this call is not used on this path.
                    setValue(source, entry.getValue(), realIndex, updateType);
                } else {

                    Object subValue = entry.getValue();
                    if (existing == null) {
                        existing = (SubParamParent)getValue(index);
                    }
                    // A missing entry, or one owned by another struct, is replaced by a fresh
                    // entry for this index. newEntry then stores it at the end.
                    if (existing == null || existing.getOwnerParam() != this) {
                        existing = createEntry();
                        existing.setElementNumber(index);
                        newEntry = true;
                    }
                    String subOid = entry.getKey();

                    // A "_d_" key carries a full parameter definition map; for example, "_d_gain"
                    // defines sub OID "gain".
                    if (subOid.startsWith("_d_")) {//$NON-NLS-1$
                        subOid = subOid.substring("_d_".length()); //$NON-NLS-1$

                        if (existingSubs != null) {
                            existingSubs.remove(subOid);
                        }
                        if (entry.getValue() instanceof Map) {
                            // For an existing sub parameter, its OID is written into the caller's
                            // map and the map is first passed to updateParam. The rest of the
                            // entry runs only when that returns 1; any other result skips it.
                            ISubParam currentEntry = existing.getSubParam(subOid);
                            if (currentEntry != null) {
                                // Allow a designate entry to update an existing param
                                Map<String,Object> updateConfig = (Map<String,Object>)entry.getValue();
                                Param<?> p = currentEntry.getParam();

                                updateConfig.put("oid", p.getOid().toString());

                                if (p != null) {
                                    if (JsonDeviceLink.getDefault().updateParam(p, p.getParamOwner(), updateConfig) != 1) {
                                        continue;
                                    }
                                }
                            }
                            ((Map<String,Object>)entry.getValue()).put("oid", existing.createFullOid(subOid).toString()); //$NON-NLS-1$
                            // Base lookup: the entry's base for this index and OID, or otherwise
                            // element 0's sub parameter with the same OID when index is above 0.
                            Param<?> newBase = existing.getBase(index, subOid);
                            if (newBase == null && index > 0) {
                                ISubParam sub = getParam(0, subOid);
                                if (sub != null) {
                                    newBase = sub.getParam();
                                }
                            }
                            // The definition map is deserialized against that base. A null result
                            // is logged and aborts the merge with an exception.
                            Param<?> copy = JsonDeviceLink.getDefault().deserializeParam(owner, (Map<String,Object>)entry.getValue(), newBase, null, null);
                            if (copy != null) {
                                existing.putParam(subOid, copy);
                                updateNeeded = true;                            
                            } else {
                                logger.error("Unable to deserialize sub OID {0} for element {1}", subOid, index);
                                throw new ParameterEncodingException("Unable to decode " + subOid + " for element "+index+" with value " + entry.getValue());
                            }
                        } else {
                            // A "_d_" key whose value is not a map cannot be decoded.
                            throw new ParameterEncodingException("Unable to decode " + subOid + " for element "+index+" with value " + entry.getValue());
                        }                    
                    } else if (subOid.startsWith("_r_")) {//$NON-NLS-1$
                        // A "_r_" key starts a fresh entry for this index and places the result of
                        // OIDUtils.getFrom on the value under the stripped sub OID.
                        existing = createEntry();
                        existing.setElementNumber(index);
                        subOid = subOid.substring("_r_".length()); //$NON-NLS-1$
                        if (existingSubs != null) {
                            existingSubs.remove(subOid);
                        }
                        existing.putParam(subOid, OIDUtils.getFrom(subValue));
                        updateNeeded = true;
                    } else {
                        // Plain keys are kept out of removal, then either update an existing sub
                        // parameter or create one.
                        if (existingSubs != null) {
                            existingSubs.remove(subOid);
                        }
                        ISubParam existingSub = existing.getSubParam(subOid);
                        if (existingSub == null) {
                            updateNeeded = true;
                            boolean removeBase = false;
                            
                            Param<?> p = null;
                            
                            // Same base lookup as for "_d_": first the entry's own base, then
                            // element 0.
                            Param<?> newBase = existing.getBase(index, subOid);
                            if (newBase == null && index > 0) {
                                ISubParam sub = getParam(0, subOid);
                                if (sub != null) {
                                    newBase = sub.getParam();
                                }
                            }
                            // With no base anywhere, a new standalone parameter is built from the
                            // value's type. removeBase marks that the value is already inside that
                            // parameter, so no setValue follows.
                            if (newBase == null) {
                                removeBase = true;
                                
                                // Convert the value within the object array for single value deserialization
                                Object valueToUse = entry.getValue();
                                // Arrays are retyped by their first element. ["a", 3] becomes the
                                // strings {"a","3"}; Integer, Boolean and Map arrays are cast
                                // element by element. Empty arrays, and arrays that start with
                                // another type, become "" and yield a string parameter.
                                if (valueToUse instanceof Object[]) {
                                    Object[] objArray = (Object[])valueToUse;
                                    if (objArray.length > 0 && objArray[0] instanceof String) {
                                        String[] newObjects = new String[objArray.length];
                                        for (int i = 0; i < newObjects.length; i++) {
                                            newObjects[i] = objArray[i].toString();
                                        }
                                        valueToUse = newObjects;
                                    } else if (objArray.length > 0 && objArray[0] instanceof Integer) {
                                        Number[] newObjects = new Number[objArray.length];
                                        for (int i = 0; i < newObjects.length; i++) {
                                            newObjects[i] = (Number)objArray[i];
                                        }
                                        valueToUse = newObjects;
                                    } else if (objArray.length > 0 && objArray[0] instanceof Boolean) {
                                        Boolean[] newObjects = new Boolean[objArray.length];
                                        for (int i = 0; i < newObjects.length; i++) {
                                            newObjects[i] = (Boolean)objArray[i];
                                        }
                                        valueToUse = newObjects;
                                    } else if (objArray.length > 0 && objArray[0] instanceof Map) {
                                        Map[] newObjects = new Map[objArray.length];
                                        for (int i = 0; i < newObjects.length; i++) {
                                            newObjects[i] = (Map)objArray[i];
                                        }
                                        valueToUse = newObjects;
                                    } else {
                                        valueToUse = "";
                                    }
                                }
                                
                                // Strings become a writable ParamString, of array type when the
                                // input was a String array.
                                if (valueToUse instanceof String[] || valueToUse instanceof String) {
                                    // Paramstring
                                    String[] newParamValue = valueToUse instanceof String[] ? (String[])valueToUse : new String[] { valueToUse.toString() };
                                    newBase = new ParamString(owner, entry.getKey(), existing.createFullOid(subOid), Integer.valueOf(Param.ACCESS_WRITE),
                                        valueToUse instanceof String[] ? Param.STRING_ARRAY_PARAM : Param.STRING_PARAM, Integer.valueOf(Param.WIDGET_DEFAULT), newParamValue, Integer.valueOf(0),
                                        Integer.valueOf(0));
                                    
                                } else if (valueToUse instanceof Number[] || valueToUse instanceof Number) {
                                    // ParamInt
                                    int pType = Param.INT32_PARAM;
                                    Number[] newParamValue = null;
                                    // Numbers become a writable ParamInt with values cut by
                                    // intValue; for example, 2.7 is stored as 2. Arrays become
                                    // INT32 arrays.
                                    if (!(valueToUse instanceof Number)) {
                                        pType = Param.INT32_ARRAY_PARAM;
                                        Number[] fromValue = (Number[])valueToUse;
                                        newParamValue = new Number[fromValue.length];
                                        for (int i = 0; i < newParamValue.length; i++) {
                                            Number num = fromValue[i];
                                            newParamValue[i] = num.intValue();
                                        }
                                    } else {
                                        newParamValue = new Number[] { ((Number)valueToUse).intValue() };
                                    }
                                    newBase = new ParamInt(owner, entry.getKey(), existing.createFullOid(subOid),
                                        Integer.valueOf(Param.ACCESS_WRITE), pType, Integer.valueOf(Param.WIDGET_DEFAULT), newParamValue, Integer.valueOf(0),
                                        new ConstraintIntNull());
                                } else if (valueToUse instanceof Boolean[] || valueToUse instanceof Boolean) {
                                    // ParamInt with a No/Yes choice
                                    int pType = Param.INT16_PARAM;
                                    Number[] newParamValue = null;
                                    // Booleans become INT16 values 0 or 1 with a toggle widget and
                                    // a No/Yes choice; for example, [true,false] becomes {1,0}.
                                    if (!(valueToUse instanceof Boolean)) {
                                        pType = Param.INT16_ARRAY_PARAM;
                                        Boolean[] fromValue = (Boolean[])valueToUse;
                                        newParamValue = new Number[fromValue.length];
                                        for (int i = 0; i < newParamValue.length; i++) {
                                            newParamValue[i] = fromValue[i] ? 1 : 0;
                                        }
                                    } else {
                                        newParamValue = new Number[] { ((Boolean)valueToUse) ? 1 : 0 };
                                    }
                                    newBase = new ParamInt(owner, entry.getKey(), existing.createFullOid(subOid),
                                        Integer.valueOf(Param.ACCESS_WRITE), pType, Integer.valueOf(ParamNumber.WIDGET_BUTTON_TOGGLE), newParamValue, Integer.valueOf(0),
                                        new ConstraintIntChoice(new NamedChoice[] { new NamedChoice(0,"No"), new NamedChoice(1,"Yes") }));
                                } else if (valueToUse instanceof Map[] || valueToUse instanceof Map) {
                                    // Maps become a nested struct, of array type for Map arrays,
                                    // whose values are loaded by JsonDeviceLink.
                                    int pType = Param.PARAM_MAP_PARAM;
                                    if (valueToUse instanceof Map[]) {
                                        pType = Param.PARAM_MAP_ARRAY_PARAM;
                                    }
                                    newBase = new ParamStruct(owner, entry.getKey(), existing.createFullOid(subOid),
                                        Integer.valueOf(Param.ACCESS_WRITE), pType, Integer.valueOf(Param.WIDGET_DEFAULT), null);
                                    JsonDeviceLink.getDefault().loadStructValues((ParamStruct)newBase, valueToUse, null, null);
                                } else {
                                    // Any other value, including null, cannot be typed and aborts
                                    // the merge.
                                    throw new ParameterEncodingException("Unable to define parameter: " + existing.createFullOid(subOid));
                                }
                                p = newBase;
                                // Every inferred parameter carries the client property
                                // "SerializeAll" set to TRUE.
                                p.putClientProperty("SerializeAll", Boolean.TRUE);
                            } else {
                                // With a base, the sub parameter is a linked copy with a false
                                // link flag, and it receives the value below.
                                p = newBase.createLinkedCopy(owner, existing.createFullOid(subOid), null, false);
                            }
                            
                            // A null parameter skips this key and leaves the entry unchanged.
                            if (p == null) {
                                System.out.println("[ParamStruct]********************************* NOOOOOOOOOOOOOOOOO");//$NON-NLS-1$
                                continue;
                            }
                            if (p != null) {
                                existingSub = existing.putParam(subOid, p);
                                // On Init the caller's source is kept; otherwise this struct
                                // becomes the update source.
                                if (!removeBase) existingSub.getParam().setValue(updateType == UpdateType.Init ? source : this, subValue, updateType);
                            }
                        } else {
                            // Existing sub parameters take the new value, and this counts as a
                            // change except on Init.
                            existingSub.getParam().setValue(updateType == UpdateType.Init ? source : this, subValue, updateType);
                            updateNeeded = updateType != UpdateType.Init || updateNeeded;
                        }                    
                    }
                    
                }
            }
            
            // Leftover sub OIDs are removed, and each removal counts as a change.
            if (existingSubs != null) {
                for (String str : existingSubs) {
                    existing.removeSubParam(str, existing.getSubParam(str));
                    updateNeeded = true;
                }
            }
            if (newEntry && existing != null) {
                // A new entry built here is passed back through this method so it is stored at
                // index, and the result of that call is returned.
                return setValue(source, existing, index, doCapacityCheck, updateType);
            }
        }
        return updateNeeded;
    }

    /**
     * Cast an object into an array of SubParam objects.
     */
    @Override
    public ISubParamParent[] doArrayCast(Object o) throws ParameterEncodingException {
        // Entry arrays pass through and a single entry is wrapped. Plain arrays must hold only
        // entries: [entry, map] fails with "Null value at 1". null and any other non-entry value
        // end in the exception.
        if (o instanceof ISubParamParent[]) return (ISubParamParent[])o;
        if (o instanceof ISubParamParent) {
            return new ISubParamParent[] { (ISubParamParent)o };
        }
        if (o instanceof Object[]) {
            Object[] oA = (Object[])o;
            ISubParamParent[] ret = new ISubParamParent[oA.length];
            for (int i = 0; i < oA.length; i++) {
                ISubParamParent sub = doSingleCast(oA[i]);
                if (sub == null) throw new ParameterEncodingException("Null value at " + i);
                ret[i] = sub;
            }
            return ret;
        } else if (o != null) {
            o = doSingleCast(o);
            if (o != null) return new ISubParamParent[] { (ISubParamParent)o };
        }
        
        throw new ParameterEncodingException("Null or invalid value");
    }

    /**
     * Cast an object to a single SubParam object
     */
    @Override
    public ISubParamParent doSingleCast(Object o) throws ParameterEncodingException {
        // Only entries cast; maps and every other type give null.
        if (o instanceof ISubParamParent) {
            return (ISubParamParent)o;
        }
        return null;
    }

    /**
     * Create an array of size newSize, resizing the old array.
     */
    public ISubParamParent[] createResizedArray(ISubParamParent[] oldValues, int newSize) {
        // The leading entries are copied and the rest left null; 3 old entries resized to 5 leave
        // the last 2 null, and resized to 1 keep only the first.
        ISubParamParent[] retArray = new ISubParamParent[newSize];
        if (oldValues != null) {
            System.arraycopy(oldValues, 0, retArray, 0, Math.min(oldValues.length, newSize));
        }
        return retArray;
    }

    @Override
    public boolean isUIOnly() {
        // Structs always count as real values, not UI-only ones.
        return false;
    }

    /**
     * Return the constraint
     */
    @Override
    public Constraint getConstraint() {
        // Own constraint first, then the base's.
        if (constraint != null) return constraint;
        Param<?> p = getBase();
        if (p != null) {
            return p.getConstraint();
        }
        return null;
    }

    /**
     * Set the structure constraint and clear the cached template
     * @param constraint The new constraint
     */
    public void setConstraint(ConstraintParamMap constraint) {
        // The template OID comes from the constraint, so the cached template is dropped with it.
        this.cachedTemplate = null;
        this.constraint = constraint;
    }

    /**
     * Swap row values of two rows
     * @param row1 Index of one row
     * @param row2 Index of the other row
     */
    public boolean swapRows(int row1, int row2) throws ParameterEncodingException {
        // Both rows are encoded to simple maps before either request, so row 2's request uses row
        // 1's original values. A missing row on either side returns false without any request.
        ISubParamParent row1P = getValue(row1);
        ISubParamParent row2P = getValue(row2);
        
        if (row1P == null || row2P == null) return false;
        
        Object values1 = toSimpleObject(row1P);
        Object values2 = toSimpleObject(row2P);
        
        if (values1 == null || values2 == null) return false;
      
        requestChange(values2, row1);
        requestChange(values1, row2);
        return true;
    }

    /**
     * Return a value as a string
     */
    @Override
    public String getValueAsString(ISubParamParent value) {
        if (value != null) {
            // Renders the entry's sub parameter array with Arrays.deepToString; a null entry gives
            // an empty string.
            return Arrays.deepToString(value.getSubParams());            
        } else {
            return "";
        }
    }

    /**
     * Return the structure type
     * @return The struct type
     */
    public String getStructType() {
        // Reads only this struct's own constraint, with no fallback to the base, unlike
        // getConstraint.
        if (constraint != null) return constraint.getStructType();
        return null;
    }

    /**
     * Get an individual SubParam
     * @param index Element index (default 0)
     * @param oid Struct OID
     * @return Sub Parameter - may be null
     */
    public ISubParam getParam(Integer index, String oid) {
        if (oid == null) return null;
        // A null or negative index means element 0. A numeric segment before the first dot
        // overrides it: "2.gain" reads "gain" in element 2. "x.gain" drops "x" and keeps the
        // index, and ".gain" is used whole.
        if (index == null || index < 0) index = 0;
                 
        int index2 = oid.indexOf('.');
        if (index2 > 0) {
            String check = oid.substring(0, index2);
            oid = oid.substring(index2+1);
            if (check.matches("^\\d+$")) index = Integer.parseInt(check);//$NON-NLS-1$
        }
        
        ISubParamParent elem = getValue(index);
        if (elem != null) return elem.getSubParam(oid);
        return null;
    }
    
    /**
     * Get the values for a struct
     * @return The value
     */
    @Override
	public ISubParamParent[] getValue() {
        // Returns the shared snapshot array from internalGetValue.
        return internalGetValue();
    }

    /**
     * Get the value for a single element in the struct
     * @param n The element index
     * @return The value at position n
     */
    @Override
    public ISubParamParent getValue(int n) {
        return internalGetValue(n);
    }
    /**
     * Get the value for a single element in the struct, create if specified
     * @param n The element index
     * @param create If true, and the position does not exist, create an entry
     * @return The value, may be null if not create
     */
    public ISubParamParent getValue(int n, boolean create) {
        // An existing entry is returned only when it is in range and the value is not inherited
        // from the base. With create, a new entry is filled from the base but is not inserted into
        // the value list.
        if (n < getElementCount() && !isValueInBase()) {
            ISubParamParent ret = getValue(n);
            if (ret != null) return ret;
        }
        
        if (create) {
            SubParamParent ret = createEntry();
            ret.setElementNumber(n);
            ret.populateFromBase();
            return ret;
        }
        return null;
    }

    /**
     * Return the value as a string
     * @return String value
     */
    @Override
   public String getValueAsString() {
        // The string form of a struct is its OID, not its contents; getValueAsString(int) returns
        // the same.
        return getOid().toString();
    }

   /**
    * Get the value for element n as a string
    * @return String value
    */
   @Override
   public String getValueAsString(int n) {
       return getValueAsString();
   }

    @Override
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
        // The same instance changes nothing. An equal but distinct constraint replaces the field
        // directly, without the superclass; anything else goes to the superclass.
        if (oldConstraint == newConstraint) return 0;
        if (newConstraint != null && newConstraint.equals(oldConstraint)) {
            constraint = (ConstraintParamMap)newConstraint;
            return 0;
        }
        return super.replaceConstraint(oldConstraint, newConstraint);
    }


    /**
     * Mark the sub parameter base check as stale after a sub parameter changed
     * @param p The sub parameter
     */
    protected void checkValueInBase(ISubParam p)  {
        // Only marks the cached base check stale; the next isValueInBase call does the scan.
        subParamInBaseChecked = false;
    }
    
    /**
     * Volatile flags for the sub parameter base check, reset by every setter and rescanned by
     * isValueInBase.
     */
    private volatile boolean subParamInBaseChecked = true;
    private volatile boolean subParamInBase = true;
    /**
     * Template found through the constraint's template OID; setConstraint clears it.
     */
    private ParamStruct cachedTemplate = null;
   
    @Override
    public boolean isValueInBase() {
        // Without a base the value can never come from one.
        if (getBase() == null) return false;
        
        // Inherited when there is no own list, or when the last update came from the base itself.
        boolean res = valueCol == null || getUpdateSource() == getBase();
        
        if (res && valueCol != null) {
            synchronized(this) {
                // Scans at most once per stale period: the value is in base only if every entry
                // reports isFromBase, and the answer is cached in subParamInBase.
                if (!subParamInBaseChecked) {
                    subParamInBaseChecked = true;
                    
                    subParamInBase = true;
                    for (ISubParamParent subPP : valueCol) {
                        if (!subPP.isFromBase()) {
                            subParamInBase = false;
                            res = false;
                            break;
                        }
                    }
                    return res;
                } else {
                    return subParamInBase;
                }
            }
        }
   
        return res;
     }

    @Override
    protected void baseParamChanged(int base) {
        synchronized(this) {
            // Base changes are followed only while this value is still inherited.
            if (!isValueInBase()) return; // Only follow the base while the value comes from it
        }
        Param<?> myBase = getBase();
        // Only a ParamStruct base has entries to follow.
        if (myBase instanceof ParamStruct == false) return;
        
        // See if the count in the base has changed w.r.t. the base
        int myCount = getElementCount();
        int baseCount = myBase.getElementCount();
        if (baseCount != myCount) {
            // The base shrank: local entries and inherited entries below the base count are kept.
            // With 4 entries, a base count of 2 and a local entry 3, entries 0, 1 and 3 remain.
            if (baseCount <= myCount) {
                // Base has fewer entries: drop inherited entries beyond the base count
                int i = 0;
                Collection<Object> values = new LinkedList<Object>();
                for (ISubParamParent subP : getValue()) {
                    if (!subP.isFromBase() || i < baseCount) {
                        values.add(subP);
                    }
                    i++;
                }

                try {
                    setValue(((ParamStruct)myBase), values.toArray(), UpdateType.Report);
                } catch (ParameterEncodingException pee) {
                    logger.error("Unable to update " + getOid() + " from its base", pee);//$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                try {
                    // Base has more entries: copy the base entries up to the changed index
                    for (int i = getElementCount(); i <= base; i++) {
                        setValue(((ParamStruct)myBase), myBase.getValue(i), i, UpdateType.Report);
                    }
                } catch (ParameterEncodingException pee) {
                    pee.printStackTrace();
                }
            }
        } 
    }
    
    @Override
    public Param<ISubParamParent> createLinkedCopy(ParamOwner owner, ObjectID newID, Integer updatedType, boolean linkBaseUpdate) {
        // The copy has no access, widget hint or constraint of its own and takes this struct as
        // its base, so getConstraint falls back to this one.
        ParamStruct copy = new ParamStruct(owner, getName(), newID, null, updatedType != null ? updatedType : getType(), null, 
            null, this, linkBaseUpdate);
        return copy;
    }
    @Override
    public Integer getWidgetHintFor(String widget) {
        // Struct-specific widget names are checked first, then the superclass mapping.
        Integer widgetHint = widgetFromString(widget, null);
        if (widgetHint != null) return widgetHint;
        
        return super.getWidgetHintFor(widget);
    }
    
    @Override
    public String getWidgetHintStringFor(int widget) {
        // Uses the static mapping, which falls back to Param.stringFromWidget for anything but the
        // table widget.
        return stringFromWidget(widget);
    }    
}
