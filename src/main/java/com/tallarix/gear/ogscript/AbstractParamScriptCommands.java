/*
 * Exposes a device context's parameters, constraints, commands and subscriptions to scripts run in
 * Rhino (Mozilla JavaScript). Most methods turn a script oid into an ObjectID with
 * OIDUtils.getFrom, resolve it through paramSource for context, and then read the Param or request
 * a change on it. When the lookup fails they quietly return null, false, 0 or -1. Script arguments
 * that arrive as Rhino objects are unwrapped to plain Java through JsonParserUtils first. Results
 * handed to script callbacks are wrapped in a SimpleSubScope over the context, inside a
 * Context.enter/exit pair. Subclasses schedule runnables, build ParamScriptable wrappers, handle
 * view operations, and must assign context and paramSource before any call.
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.oglml.ogscript.editing.FunctionInformation;
import com.tallarix.common.oglml.ogscript.editing.ScriptInfo;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.ConstraintMonitor;
import com.tallarix.gear.device.ContextConstraintUtils;
import com.tallarix.gear.device.DetailLevel;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.device.context.ContextParamOwner;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.device.sub.ContextSubscriptionOwner;
import com.tallarix.gear.device.sub.SubscriptionItem;
import com.tallarix.gear.device.sub.SubscriptionRequest;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintFloatRange;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.ConstraintNumber;
import com.tallarix.gear.param.ConstraintNumberNull;
import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.ConstraintStringStringChoice;
import com.tallarix.gear.param.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.cmd.CommandTable;
import com.tallarix.gear.param.cmd.ICommandResponseListener;
import com.tallarix.gear.param.structs.ISubParamParent;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.structs.SubParamParent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the script-facing "params" object. T is the element type carried by the context, and it
 * is passed unchanged to the param source, owners and scriptables.
 */
public abstract class AbstractParamScriptCommands<T> {
    
    private static Logger logger = LoggerFactory.getLogger(AbstractParamScriptCommands.class);
    
    /**
     * Element context that every lookup is scoped to. Its attributes ("ContextParams",
     * "ContextDetailLevel", "subscription-fail") drive several methods, and it is the parent of
     * every script scope built here.
     */
    protected IStyledElementContext<T> context;
    /**
     * Resolves ObjectIDs to Param instances and finds the Device for a context; most accessors
     * below go through it.
     */
    protected IParamSource<T> paramSource;
    
    /**
     * Named constraint lookup in the context's constraint table. It returns null both when the
     * context has no table and when the id is absent.
     */
    public static <T> Constraint getIdentifiedConstraint(IStyledElementContext<T> context, String id) {
        Map<String, Constraint> cTable = ContextConstraintUtils.getConstraintTable(context);
        if (cTable != null) {
            return cTable.get(id);
        }
        return null;
    }
    
    /**
     * Finds the Device behind a context. executeCommand uses it on another root context, so it is
     * not tied to this.context.
     */
    protected DeviceContextMatcher<T> contextMatcher = new DeviceContextMatcher<T>();
    
    /**
     * Reads one element at index and converts it with the param's own toSimpleObject, so scripts
     * receive plain numbers or strings rather than internal value objects.
     */
    public Object getValue(Object oid, int index) throws ParameterEncodingException {
        Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            return p.toSimpleObject(p.getValue(index));
        }
        return null;
    }
    /**
     * Text form of one element as the param formats it; null when the oid resolves to nothing.
     */
    public Object getValueAsString(Object oid, int index) {
    	Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            return p.getValueAsString(index);
        }
        return null;
    }
    
    /**
     * Converts the whole value array through toSimpleArray; null when the oid resolves to nothing.
     */
    public Object[] getAllValues(Object oid) throws ParameterEncodingException {
    	Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            return param.toSimpleArray(param.getValue());
        }
        return null;
    }
    
    /**
     * Has no effect when the oid resolves to nothing.
     */
    public void resetAllValues(Object oid) throws ParameterEncodingException {
    	Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            param.resetValue();
        }
    }
    
    /**
     * The access value is passed through unchanged; an unknown oid is ignored.
     */
    public void setAccess(Object oid, int access) {
    	Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            param.setAccess(access);
        }
    }
    
    /**
     * Returns 0 for an unknown oid, which a caller cannot tell apart from a param whose access is
     * 0.
     */
    public int getAccess(Object oid) {
    	Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            return param.getAccess();
        }
        return 0;
    }
    
    @Override
    public String toString() {
        // Builds "ogScript support: <long name>" when the context has a device, else "ogScript
        // support for parameters".
        StringBuffer sb = new StringBuffer();
        sb.append("ogScript support");
        Device device = paramSource.getDevice(context);
        if (device != null) {
        	sb.append(": ").append(paramSource.getDevice(context).getLongName());
        } else {
        	sb.append(" for parameters");
        }
        return sb.toString();
    }
    
    /**
     * Closes a handle returned by subscribe. subscribe returns null when it fails, so null is
     * accepted and ignored.
     */
    public void unsubscribe(final IMustBeClosed closable) {
        if (closable != null) {
            closable.close();
        }
    }
    
    /**
     * Closes the resolved param and returns true; returns false when nothing was found.
     */
    public boolean deleteParam(Object oid) {
    	Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            param.close();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the param's current constraint, or null when the oid resolves to nothing.
     */
    public Constraint getConstraint(Object oid) {
        Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            return p.getConstraint();
        }
        return null;
    }
    
    /**
     * Returns false when the oid is unknown. For a known param, an unset property counts as
     * streaming.
     */
    public boolean getStream(Object oid) {
        Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
        	// Streaming is on unless the client property explicitly disables it
            return !Boolean.FALSE.equals(p.getClientProperty("stream"));
        }
        return false;
    }
    
    /**
     * Stores the flag as given. A null stored here reads back as streaming, because getStream only
     * treats Boolean.FALSE as off.
     */
    public void setStream(Object oid, Boolean stream) {
        Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            p.putClientProperty("stream", stream);
        }
    }
    
    /**
     * Returns -1 for an unknown oid so callers can tell it apart from an empty param.
     */
    public int getElementCount(Object oid) {
    	Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            return p.getElementCount();
        }
        return -1;
    }
    
    /**
     * A null constraint is ignored. Otherwise the param's current constraint is swapped for the
     * given one.
     */
    public void replaceConstraint(Object oid, Constraint constraint) {
        if (constraint == null) return;
        Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            p.replaceConstraint(p.getConstraint(), constraint);
        }
    }
    
    /**
     * Builds a choice list whose values are the given strings; null input yields null.
     */
    public ConstraintStringChoice createStringChoiceConstraint(String[] listValues) {
        if (listValues == null) return null;
        return new ConstraintStringChoice(listValues);
    }
    
    /**
     * Accepts a script array, a script object or a String[], and yields choices whose key and
     * display text are strings. For example, ["a", {key:"x", value:"X"}] gives ("a","a") and
     * ("x","X"), while {HD:"High"} gives ("HD","High").
     */
    public ConstraintStringStringChoice createStringStringChoiceConstraint(Object listValuesObj) {
        if (listValuesObj == null) return null;
        
        NamedChoice[] choices = null;
        if (listValuesObj instanceof NativeArray) {
            NativeArray listValues = (NativeArray) listValuesObj;
            // Iterates the array's index ids rather than its length. The result slot is the
            // position in that id list, not the array index itself.
            Integer[] indices = listValues.getIndexIds();
            choices = new NamedChoice[indices.length];
            for (int i = 0; i < indices.length; i++) {
                int key = indices[i];
                Object nextElement = listValues.get(key);
                // An element given as an object supplies its key and display text separately. Any
                // other element is used as both.
                if (nextElement instanceof NativeObject) {
                    NativeObject no = (NativeObject) nextElement;
                    Object strValue = no.get("value");
                    Object keyObj = no.get("key");
                    if (strValue != null) {
                        choices[i] = new NamedChoice(keyObj.toString(), strValue.toString());
                    }
                } else {
                    choices[i] = new NamedChoice(nextElement.toString(), nextElement.toString());
                }
            }
        } else if (listValuesObj instanceof NativeObject) {
            // For a plain script object, each property name becomes the key and its value's text
            // becomes the display name, in the map's iteration order.
            Map<String, Object> choiceMap = JsonParserUtils.getDefault().mapFromNative((NativeObject) listValuesObj);

            choices = new NamedChoice[choiceMap.size()];
            int count = 0;
            for (Map.Entry<String, Object> entry : choiceMap.entrySet()) {
                String name = entry.getValue().toString();
                String key = entry.getKey();
                choices[count] = new NamedChoice(key, name);
                count++;
            }
        } else if (listValuesObj instanceof String[]) {
            String[] strChoices = (String[]) listValuesObj;
            
            choices = new NamedChoice[strChoices.length];
            for (int i = 0; i < choices.length; i++) {
                choices[i] = new NamedChoice(strChoices[i], strChoices[i]);
            }
        }
        return new ConstraintStringStringChoice(choices, false);
    }
    
    /**
     * Same three input shapes as the string variant, but choice keys are ints. For example,
     * ["Off","On"] gives 0:"Off" and 1:"On".
     */
    public ConstraintIntChoice createIntChoiceConstraint(Object listValuesObj) {
        if (listValuesObj == null) return null;
        
        NamedChoice[] choices = null;
        if (listValuesObj instanceof NativeArray) {
            NativeArray listValues = (NativeArray) listValuesObj;
            Integer[] indices = listValues.getIndexIds();
            choices = new NamedChoice[indices.length];
            for (int i = 0; i < indices.length; i++) {
                int key = indices[i];
                Object nextElement = listValues.get(key);
                if (nextElement instanceof NativeObject) {
                    NativeObject no = (NativeObject) nextElement;
                    Object strValue = no.get("value");
                    Object keyObj = no.get("key");
                    if (strValue != null) {
                        // When an object element has a non-numeric key, its position in the list
                        // is used as the key instead.
                        if (keyObj instanceof Number) {
                            choices[i] = new NamedChoice(((Number)keyObj).intValue(), strValue.toString());
                        } else {
                            choices[i] = new NamedChoice(i, strValue.toString());
                        }
                    }
                } else {
                    // A plain array element is keyed by its array index.
                    choices[i] = new NamedChoice(key, nextElement.toString());
                }
            }
        } else if (listValuesObj instanceof NativeObject) {
            Map<String, Object> choiceMap = JsonParserUtils.getDefault().mapFromNative((NativeObject) listValuesObj);

            choices = new NamedChoice[choiceMap.size()];
            int count = 0;
            for (Map.Entry<String, Object> entry : choiceMap.entrySet()) {
                String name = entry.getValue().toString();
                // Falls back to the entry's position when the property name is not an integer. For
                // example, {"5":"Five","x":"Ex"} gives 5:"Five" and 1:"Ex".
                int key = count;
                try {
                    key = StringParseUtils.parseInt(entry.getKey());
                } catch (NumberFormatException ex) {
                }
                choices[count] = new NamedChoice(key, name);
                count++;
            }
        } else if (listValuesObj instanceof String[]) {
            String[] strChoices = (String[]) listValuesObj;
            
            choices = new NamedChoice[strChoices.length];
            for (int i = 0; i < choices.length; i++) {
                // A String[] is keyed by position, starting at 0.
                choices[i] = new NamedChoice(i, strChoices[i]);
            }
        }
        return new ConstraintIntChoice(choices);
    }
    
    @Deprecated
	public Object getStrValue(Object oid, int index) {
        return getValueAsString(oid, index);
    }
    
    public ConstraintIntRange createIntRangeConstraint(int minVal, int maxVal) {
        // The step defaults to 1.
        return createIntRangeConstraint(minVal, maxVal, 1);
    }

    public ConstraintIntRange createIntRangeConstraint(int minVal, int maxVal, int step) {
        // The display bounds default to the valid bounds. For example, (0, 100, 5) becomes (0,
        // 100, 0, 100, 5).
        return createIntRangeConstraint(minVal, maxVal, minVal, maxVal, step);
    }
    
    public ConstraintIntRange createIntRangeConstraint(int minVal, int maxVal, int displayMin, int displayMax, int step) {
        return new ConstraintIntRange(minVal, maxVal, displayMin, displayMax, step);
    }
    
    public ObjectID toOid(Object oid) {
        return OIDUtils.getFrom(oid);
    }
    
    /**
     * Returns false without any change when values is null, when any element is null, or when a
     * non-array param receives more than one value. A true result only means the change was
     * requested, not applied.
     */
    public boolean setAllValues(Object oid, Object[] values) throws ParameterEncodingException {
        if (values == null) return false;
        
        JsonParserUtils utils = JsonParserUtils.getDefault();
        // Unwraps script objects in place, so the caller's array is modified.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Scriptable) {
                values[i] = utils.unwrap(values[i]);
            }
        }
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null && (param.isArrayParameter() || values.length == 1)) {
            
            
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) return false;
            }
            
            if (param instanceof ParamString) {
                ParamString p = (ParamString)param;
                // The new array is sized to the number of values given. A shorter list therefore
                // shrinks the param's array, and a longer one grows it.
                String[] newArray = p.createResizedArray(p.getValue(), values.length);
                // System.arraycopy throws ArrayStoreException if an element does not fit the
                // String[] (or Number[] below) element type.
                System.arraycopy(values, 0, newArray, 0, values.length);
                p.requestChange(newArray);
                return true;
            } else if (param instanceof ParamNumber) {
                ParamNumber p = (ParamNumber)param;
                Number[] newArray = p.createResizedArray(p.getValue(), values.length);
                System.arraycopy(values, 0, newArray, 0, values.length);
                p.requestChange(newArray);
                return true;
            } else {
                // Param kinds other than string or number receive the raw Object[] unchanged.
                param.requestChange(values);
                return true;
            }
        }
        return false;
        
    }
    
    /**
     * Unwraps a script object before requesting the change at the index; an unknown oid is
     * ignored.
     */
    public void setValue(Object oid, int index, Object value) throws ParameterEncodingException {
        if (value instanceof Scriptable) {
            value = JsonParserUtils.getDefault().unwrap(value);
        }
        
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            param.requestChange(value, index);
        }
    }
    
    /**
     * Adds change to the current element at index. A string element is replaced by the change's
     * text, not appended to. Numeric elements are handled only for ParamNumber with a Number
     * change, and the result depends on the constraint type; other constraint types are left
     * untouched.
     */
    public void setValueRelative(Object oid, int index, Object change) throws ParameterEncodingException {
        if (change == null) return;
        
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            Object valueAtIndex = param.getValue(index);
            if (valueAtIndex instanceof String) {
                param.requestChange(change.toString(), index);
            } else if (valueAtIndex instanceof Number) {
                if (param instanceof ParamNumber && change instanceof Number) {
                    Constraint c = param.getConstraint();
                    // For a range constraint the sum is snapped with getClosestValue, and it is
                    // sent only if the range then accepts it.
                    if (c instanceof ConstraintNumberRange) {
                        Number changed = null;
                        if (param instanceof ParamInt) {
                            // For int params, both operands go through intValue, so a fractional
                            // change is truncated. For example, 5 plus 2.5 requests 7.
                            changed = ((Number) valueAtIndex).intValue() + (((Number) change).intValue());
                            changed = ((ConstraintNumberRange) c).getClosestValue(changed);
                        } else if (param instanceof ParamFloat) {
                            changed = ((Number) valueAtIndex).floatValue() + (((Number) change).floatValue());
                            changed = ((ConstraintNumberRange) c).getClosestValue(changed);
                        }
                        if (changed != null && ((ConstraintNumberRange) c).isValid(changed)) {
                            param.requestChange(changed, index);
                        }
                    } else if (c == null || c instanceof ConstraintNumberNull) {
                        Number changed = null;
                        if (param instanceof ParamInt) {
                            changed = ((Number) valueAtIndex).intValue() + (((Number) change).intValue());
                        } else if (param instanceof ParamFloat) {
                            changed = ((Number) valueAtIndex).floatValue() + (((Number) change).floatValue());
                        }
                        if (changed != null) {
                            param.requestChange(changed, index);
                        }
                    } else if (c instanceof ConstraintIntChoice) {
                        int changed = ((Number) valueAtIndex).intValue();
                        changed += ((Number) change).intValue();
                        changed = ((ConstraintIntChoice) c).getClosestValue(changed).intValue();
                        param.requestChange(changed, index);
                    }
                }
            }
        }
        
    }
    
    /**
     * Wraps a Java value for script use in a new scope whose parent is the context's script scope.
     */
    public Object valueToJson(Object value) {
        return JsonParserUtils.getDefault().wrap(value, new SimpleSubScope(context.getContextScope()));
    }
    
    /**
     * Runs a device command on this context or, when contextID is non-empty, on the root context
     * it names. Returns quietly when no device is found. If the command exists, args are applied
     * and it executes with the listener. If it does not exist, the callback is told of failure
     * through handleRunnable.
     */
    public void executeCommand(final String contextID, final String commandID, final Object args, final Function callback) throws OGLMLException {
        IStyledElementContext<T> devCtx = this.context;
        if (contextID != null && !contextID.isEmpty()) {
            devCtx = getDeviceContext(contextID);
        }
        final Device d = contextMatcher.getDevice(devCtx);
        if (d == null) return;
        Command c = d.createCommand(OIDUtils.getFrom(commandID));
        
        ICommandResponseListener crl = null;
        if (callback != null) {
            // The listener calls the script callback as (success, result, commandID, args), with
            // the original args object.
            crl = new ICommandResponseListener() {
                
                private ScriptableObject scope = null;

                @Override
                public void responseRecieved(Command c, boolean success, Object result) {
                    Context cx = Context.enter();
                    // Created lazily on the first response and reused for later responses of this
                    // command.
                    if (this.scope == null) {
                        this.scope = new SimpleSubScope(context);
                    }
                    // Turning primitive wrapping off lets Java strings, numbers and booleans reach
                    // the script as JavaScript primitives rather than wrapped Java objects.
                    cx.getWrapFactory().setJavaPrimitiveWrap(false);
                    try {
                        result = JsonParserUtils.getDefault().wrap(result, scope);
                        callback.call(cx, scope, null, new Object[] { success, result, commandID, args });
                    } finally {
                        Context.exit();
                    }
                }
                
            };
        }
        
        if (c != null) {
            // Commands that report no callback get no listener, so the script callback never runs
            // for them.
            if (!c.hasCallback()) {
                crl = null;
            }
            if (args != null) {
                Object argsObj = JsonParserUtils.getDefault().unwrap(args);
                // A script object maps argument names to values directly.
                if (argsObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> argsMap = (Map<String, Object>) argsObj;
                    c.setValues(argsMap);
                } else if (argsObj instanceof Object[]) {
                    Object[] argsValues = (Object[])argsObj;
                    String[] argKeys = c.getArgumentKeys();
                    // An array is matched to the argument keys by position only when the counts
                    // agree. For example, keys [a,b] with args [1,2] set a=1 and b=2, while args
                    // [1] are ignored.
                    if (argKeys != null && argKeys.length == argsValues.length) {
                        for (int i = 0; i < argKeys.length; i++) {
                            c.setValue(argKeys[i], argsValues[i]);
                        }
                    }
                } else {
                    // A single scalar is used only for commands with exactly one argument.
                    String[] argKeys = c.getArgumentKeys();
                    if (argKeys != null && argKeys.length == 1) {
                        c.setValue(argKeys[0], argsObj);
                    } 
                }
            }
            c.execute(crl);
        } else if (callback != null && crl != null) {
            final ICommandResponseListener fcrl = crl;
            // The failure report goes through the subclass's scheduler rather than running
            // synchronously inside executeCommand.
            handleRunnable(new Runnable() {
                @Override
                public void run() {
                    // report error
                    fcrl.responseRecieved(null, false, null);
                }
            });
        }
    }
    
    /**
     * Subclasses decide where the runnable runs.
     */
    protected abstract void  handleRunnable(Runnable runnable);

    /**
     * Finds the "opengear" root context with the given id, starting from this context; the result
     * can be null.
     */
    protected IProductRootContext<T> getDeviceContext(String contextID) {
        ContextMatcher contextMatcher = new ContextMatcher("opengear");
        return contextMatcher.getRoot(this.context, contextID);
    }

    public void executeCommand(String commandID, Object args, final Function callback) throws OGLMLException {
        executeCommand(null, commandID, args, callback);
    }

    /**
     * Resolves the device of this context, or null.
     */
    protected Device getDevice() {
        return contextMatcher.getDevice(context);
    }
    
    /**
     * True only when a device exists and is both online and initialized.
     */
    public boolean isDeviceOnline() {
        Device d = getDevice();
        if (d != null) {
            if (d.isOnline() && d.isInitialized()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Passes the device status through; with no device the fixed value 3 is returned.
     */
    public int getDeviceStatus() {
        Device d = getDevice();
        if (d != null) {
            return d.getStatus();
        }
        return 3;
    }
    
    /**
     * The state is ignored when either the device or the menu id is missing.
     */
    public void setMenuState(int staticMenuID, int state) {
        Device device = getDevice();
        if (device != null) {
            OidMenu menu = device.getOidMenu(staticMenuID);
            if (menu != null) {
                menu.setState(state);
            }
        }
    }
    
    /**
     * A missing device counts as read-only.
     */
    public boolean isDeviceReadOnly() {
        Device device = getDevice();
        if (device == null) return true;
        return device.isReadOnly();
    }
    
    public abstract boolean updateParamView(String viewID, Object oid, int index, Constraint constraint);
    
    /**
     * Delegates with a null constraint.
     */
    public boolean updateParamView(String viewID, Object oid, int index) {
        return updateParamView(viewID, oid, index, null);
    }

    public abstract Constraint getViewConstraint(String viewID);

    public abstract boolean replaceViewConstraint(String viewID, Constraint constraint);

    public abstract boolean setBaseOid(String viewID, String oid);
    
    /**
     * True only when the context attribute is exactly Boolean.TRUE; absent or other values give
     * false.
     */
    public boolean isSubscriptionResponseMissing() {
        return Boolean.TRUE.equals(context.getAttribute("subscription-fail"));
    }
    
    /**
     * Registers a script function as a device command named commandID. ScriptInfo reads the
     * functions visible in f's parent scope, and commandID must name one of them or false is
     * returned. The function's arguments become a struct param with one sub-param per argument.
     * Otherwise a single string param is used. The function and its information are stored as
     * client properties on the param that is added to the device.
     */
    public boolean createCommand(String commandID, final Function f, Object[] argConstraints) throws OGLMLException {
        ScriptInfo si = new ScriptInfo(f.getParentScope());
        FunctionInformation fi = si.getFunctionInformation(commandID);
        if (fi != null) {
            // if we got here, the function is valid
            Device d = getDevice();
            if (d == null) return false;
            CommandTable ct = d.getCommands();
            // A device without a command table gets one here, owned by a ContextParamOwner for
            // this context, so later commands share it.
            if (ct == null) {
                ct = new CommandTable(d, new ContextParamOwner<T>(context, d));
                d.setCommandTable(ct);
            }

            Param<?> p = null;
            String[] args = fi.getArguments();
            if (args != null && args.length > 0) {
                p = new ParamStruct(ct, commandID, OIDUtils.getFrom(commandID), 1, 10, 0, null);

                if (argConstraints != null && argConstraints.length > 0) {

                    SubParamParent subParam = new SubParamParent((ParamStruct) p);

                    // Sub-param oids are the struct oid, a dot, then the argument name. For
                    // example, command "doIt" with argument "level" gives "doIt.level".
                    for (int i = 0; i < args.length; i++) {
                        Param<?> createdParam = null;
                        if (argConstraints.length > i) {
                            Object constraint = argConstraints[i];
                            // A script array is first turned into a string/string choice list,
                            // which then falls to the ConstraintStringStringChoice branch.
                            if (constraint instanceof NativeArray) {
                                constraint = createStringStringChoiceConstraint(constraint);
                            }
                            if (constraint instanceof ConstraintIntChoice) {
                                // Choice-based arguments default to their first choice and
                                // range-based ones to their minimum, so a choice list must not be
                                // empty.
                                int def = ((ConstraintIntChoice) constraint).getChoices()[0].getValue();
                                createdParam = new ParamInt(p.getParamOwner(), args[i], OIDUtils.getFrom(p.getOid() + "." + args[i]), 1, 4, 7, new Number[] { def },// defaultValues,
                                        0, (ConstraintIntChoice) constraint);
                            } else if (constraint instanceof ConstraintIntRange) {
                                int def = ((ConstraintIntRange) constraint).getMinval().intValue();
                                createdParam = new ParamInt(p.getParamOwner(), args[i], OIDUtils.getFrom(p.getOid() + "." + args[i]), 1, 4, 7, new Number[] { def },// defaultValues,
                                        0, (ConstraintIntRange) constraint);
                            } else if (constraint instanceof ConstraintFloatRange) {
                                float def = ((ConstraintFloatRange) constraint).getMinval().floatValue();
                                createdParam = new ParamFloat(p.getParamOwner(), args[i], OIDUtils.getFrom(p.getOid() + "." + args[i]), 1, 4, 7, new Number[] { def },// defaultValues,
                                        ((ConstraintFloatRange) constraint).getRealPrecision(), (ConstraintFloatRange) constraint);
                            } else if (constraint instanceof ConstraintStringChoice) {
                                String def = ((ConstraintStringChoice) constraint).getChoices()[0];
                                createdParam = new ParamString(p.getParamOwner(), args[i], OIDUtils.getFrom(p.getOid() + "." + args[i]), 1, 7, 3,
                                        new String[] { def },// defaultValues,
                                        0, 0, (ConstraintStringChoice) constraint);
                            } else if (constraint instanceof ConstraintStringStringChoice) {
                                String def = ((ConstraintStringStringChoice) constraint).getChoices()[0].getValueString();
                                createdParam = new ParamString(p.getParamOwner(), args[i], OIDUtils.getFrom(p.getOid() + "." + args[i]), 1, 7, 3,
                                        new String[] { def },// defaultValues,
                                        0, 0, (ConstraintStringStringChoice) constraint);
                            }
                        }
                        // Arguments beyond the given constraints, or with an unrecognized
                        // constraint, become plain string params defaulting to the empty string.
                        if (createdParam == null) {
                            createdParam = new ParamString(p.getParamOwner(), args[i], OIDUtils.getFrom(p.getOid() + "." + args[i]), 1, 7, 3, new String[] { ""
                            },// defaultValues,
                                    0, 0);

                        }
                        subParam.putParam(args[i], createdParam);
                    }

                    try {
                        // Encoding errors here are swallowed, and the command is still registered.
                        p.setValue(ct, new ISubParamParent[] { subParam }, Param.UpdateType.Init);
                    } catch (ParameterEncodingException ex) {
                    }
                } else {
                    // Without constraints every argument starts as an empty string. The
                    // LinkedHashMap keeps the declared argument order.
                    Map<String, Object> subOIDs = new LinkedHashMap<String, Object>();
                    for (String arg : args) {
                        subOIDs.put(arg, "");
                    }
                    try {
                        p.setValue(ct, subOIDs, Param.UpdateType.Init);
                    } catch (ParameterEncodingException ex) {
                    }
                }
            } else {
                p = new ParamString(ct, commandID, OIDUtils.getFrom(commandID), 1, 7, 0, new String[] { ""
                },// defaultValues,
                        Integer.MAX_VALUE, 0, null);
            }
            // CmdCallback is true only when the function information reports a return value.
            p.putClientProperty("CmdCallback", Boolean.TRUE.equals(fi.getHasReturn()));
            p.putClientProperty("COMMAND_FUNCTION", f);
            p.putClientProperty("FUNCTION_INFORMATION", fi);
            d.putCommand(p);
            return true;

        }
        return false;
    }
    
    /**
     * Registers the command with every argument as an untyped string.
     */
    public boolean createCommand(String commandID, final Function f) throws OGLMLException {
        return createCommand(commandID, f, null);
    }
    
    /**
     * Reports the disconnected flag of the first param in "ContextParams" whose owner is a
     * ContextParamOwner. Returns false when there is no such map or param.
     */
    public boolean isPrivateParamContext() {
        Object localTable = context.getAttribute("ContextParams");
        if (localTable instanceof Map) {
            for (Object obj : ((Map)localTable).values()) {
                if (obj instanceof Param) {
                    if (((Param) obj).getParamOwner() instanceof ContextParamOwner) {
                        ContextParamOwner cpo = (ContextParamOwner)((Param) obj).getParamOwner();
                        return cpo.isDisconnected();
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Unlike the getter, this sets the flag on every ContextParamOwner found among the context's
     * params.
     */
    public void setPrivateParamContext(boolean value) {
        Object localTable = context.getAttribute("ContextParams");
        if (localTable instanceof Map) {
            for (Object obj : ((Map)localTable).values()) {
                if (obj instanceof Param) {
                    if (((Param) obj).getParamOwner() instanceof ContextParamOwner) {
                        ContextParamOwner cpo = (ContextParamOwner)((Param) obj).getParamOwner();
                        cpo.setDisconnected(value);
                    }
                }
            }
        }
    }
    
    /**
     * Subscribes the given oids on the device and returns the owner as the handle for unsubscribe.
     * The device must support subscriptions and the context detail level must be subscription.
     * Otherwise the error is logged, the callback runs at once with success false, and null is
     * returned.
     */
    public IMustBeClosed subscribe(final String[] oids, final Function callback) {
        Device device = paramSource.getDevice(context);
        if (device != null && device.isSupportsSubscription()) {
            // subscriptions require the subscription detail level on this context
            if (!DetailLevel.subscription.equals(context.getAttribute("ContextDetailLevel"))) {
                logger.error("Calling subscribe in a context with subscriptions disabled.");
                subscribeWithCallbackFunction(false, oids, callback);
                return null;
            }
            Collection<SubscriptionItem> subscriptionList = new ArrayList<SubscriptionItem>();
            // Null and empty oids are skipped, but the callback still receives the original array.
            for (String oid : oids) {
                if (oid != null && !oid.isEmpty()) {
                    subscriptionList.add(new SubscriptionItem(oid));
                }
            }
            ContextSubscriptionOwner owner = new ContextSubscriptionOwner(device, subscriptionList, context) {
                @Override
                public void requestFulfilled(SubscriptionRequest request) {
                    // A null request counts as failure. The callback runs each time the manager
                    // reports the request as fulfilled.
                    subscribeWithCallbackFunction(request != null && request.isSuccess(), oids, callback);
                }
            };
            device.getSubscriptionManager().subscribe(owner, false);
            return owner;
        } else {
            logger.error("Calling subscribe in a context without subscription-capable device.");
            subscribeWithCallbackFunction(false, oids, callback);
            return null;
        }
    }
    
    /**
     * Calls callback(success, oids) in a fresh scope over the context. The call is skipped when
     * there is no callback or the context is already closed.
     */
    private void subscribeWithCallbackFunction(boolean success, final String[] oids, final Function callback) {
        if (callback != null && !context.isClosed()) {
            ScriptableObject scope = new SimpleSubScope(AbstractParamScriptCommands.this.context);
            Context cx = Context.enter();
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            try {
                callback.call(cx, scope, null, new Object[] {success, oids});
            } finally {
                Context.exit();
            }
        }
    }

    /**
     * Wraps the param found for the oid through the subclass; null when the oid resolves to
     * nothing.
     */
    public ParamScriptable<T> getParam(Object oid, int index) {
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            return createParamScriptable(context, param, index);
        }
        return null;
    }
        
    /**
     * Reaches into another root context by using the "params" factory stored in its own local
     * "ogscriptGlobals" map. The param is then resolved by that context's script object rather
     * than this one. Any missing step returns null.
     */
    public ParamScriptable<T> getParam(String contextID, Object oid, int index) {
        IStyledElementContext<T> devCtx = getDeviceContext(contextID);
        if (devCtx != null) {
            Object localMap = devCtx.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ogscriptGlobals");
            if (localMap instanceof Map) {
                Map<?,?> scriptMap = (Map) localMap;
                Object scriptCommands = scriptMap.get("params");
                if (scriptCommands instanceof IOGScriptObjectFactory) {
                    scriptCommands = ((IOGScriptObjectFactory)scriptCommands).createGlobalObject("params", devCtx);
                    if (scriptCommands instanceof AbstractParamScriptCommands) {
                        return ((AbstractParamScriptCommands)scriptCommands).getParam(oid, index);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The copy is owned by this context's local param owner and marked stateless. It is exposed at
     * index 0.
     */
    public ParamScriptable<T> createLinkedCopy(Object oid, Object newOid) throws OGLMLException, ParameterEncodingException {
        ObjectID oidForCopy = OIDUtils.getFrom(newOid);
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            ContextParamOwner<T> ownerObj = ContextParamOwner.getLocalOwner(context);
            Param<?> p = param.createLinkedCopy(ownerObj, oidForCopy, param.getType(), true);
            if (p != null) {
                p.putClientProperty("stateless", Boolean.TRUE);
                return createParamScriptable(context, p, 0);
            }
        }
        return null;
    }

    
    /**
     * Creates an empty set that can be updated with oid values before being passed to another function.
     * @param contextID The deviceID to use to get OIDs for the MultiSetScriptable
     * @return MultiSetScriptable An empty set that can be updated with oid values before being passed to another function
     * null if the deviceID is invalid.
     */
    public MultiSetScriptable<T> createMultiSet(String contextID) {
        // Null when no root context matches contextID.
        IStyledElementContext<T> devCtx = getDeviceContext(contextID);
        if (devCtx != null) {
            return new MultiSetScriptable<T>(devCtx, paramSource);
        }
        return null;
    }
    
    /**
     * Creates an empty set that can be updated with oid values before being passed to another function.
     * @return MultiSetScriptable An empty set that can be updated with oid values before being passed to another function
     */
    public MultiSetScriptable<T> createMultiSet() {
        return new MultiSetScriptable<T>(context, paramSource);
    }

    /**
     * Serializes the source param, changes only its oid and rebuilds it through createParam. The
     * copy therefore carries the source's settings and values but is independent of it.
     */
    public ParamScriptable<T> createCopy(Object oid, Object newOid) throws OGLMLException, ParameterEncodingException {
        ObjectID oidForCopy = OIDUtils.getFrom(newOid);
        Param<?> param = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (param != null) {
            Map<String, Object> serial = JsonDeviceLink.getDefault().serializeParam(param);
            if (serial != null) {
                serial.put("oid", oidForCopy.toString());
                return createParam(serial);
            }
        }
        return null;
    }
    
    /**
     * Replace the given parameter's constraint with an alternate constraint identified by the &lt;opengear&gt; &lt;constraint&gt; element
     * whose @id is specified by the constraintID argument
     * @param oid The oid of the parameter to be modified
     * @param constraintID The id of the constraint element to be used in the constraint replacement
     */
    public void replaceConstraint(Object oid, String constraintID) {
        if (constraintID == null) return;
        Param<?> p = paramSource.getParam(context, OIDUtils.getFrom(oid));
        if (p != null) {
            if (constraintID.toLowerCase().startsWith("eo://")) {
                try {
                    int precisionValue = 0;
                    if (p instanceof ParamNumber) {
                        precisionValue = ((ParamNumber) p).getPrecisionFieldValue();
                    } else if (p instanceof ParamString) {
                        precisionValue = ((ParamString) p).getPrecision();
                    }
                    int eoID = StringParseUtils.parseInt(constraintID.substring(5));
                    ConstraintMonitor.ConstraintFetchResult result = p.getParamOwner().loadExternalConstraint(eoID, p.getType(), precisionValue);
                    // Only numeric constraints are applied. Parse or load failures are reported
                    // through DebugInfoFactory rather than thrown.
                    if (result != null && result.getConstraint() instanceof ConstraintNumber) {
                        p.replaceConstraint(p.getConstraint(), result.getConstraint());
                    }
                } catch (Exception ex) {
                    DebugInfoFactory.reportException("Exception replacing constraint in " + oid.toString() + " with " + constraintID, ex);
                }
            } else {
                // Any other id names a constraint in the context's table. An unknown id leaves the
                // param unchanged.
                Map<String, Constraint> cTable = ContextConstraintUtils.getConstraintTable(context);
                if (cTable != null) {
                    Constraint c = cTable.get(constraintID);
                    if (c != null) {
                        p.replaceConstraint(p.getConstraint(), c);
                    }
                }
            }
        }
    }
    
    /**
     * Builds a param from settings given as a script object or a Java Map. The param is owned by
     * the context's local owner and resolved against the context's constraint table. It requires a
     * device and throws OGLMLException without one.
     */
    public ParamScriptable<T> createParam(Object paramArgs) throws OGLMLException, ParameterEncodingException {
        Map<String, Object> paramSettings = null;
        if (paramArgs instanceof NativeObject) {
            paramSettings = (Map<String, Object>)JsonParserUtils.getDefault().unwrap(paramArgs);
        } else if (paramArgs instanceof Map) {
            paramSettings = (Map<String, Object>)paramArgs;
        }
        ContextParamOwner<T> ownerObj = (ContextParamOwner<T>) ContextParamOwner.getLocalOwner(context);
        Device d = getDevice();
        if (d == null) {
            throw new OGLMLException("Device not found");
        }
        // Forces the param to be stateless. A Map argument is changed in place, including the one
        // passed from createCopy.
        paramSettings.put("stateless", "true");
        Param<?> p = JsonDeviceLink.getDefault().deserializeParam(ownerObj, paramSettings, null, d, ContextConstraintUtils.getConstraintTable(context));
        if (p != null) {
            return createParamScriptable(context, p, 0);
        }
        return null;
    }

	protected abstract ParamScriptable<T> createParamScriptable(IStyledElementContext<T> context, Param<?> param, int index);
    
    /**
     * Looks the id up in this instance's context.
     */
    public Constraint getIdentifiedConstraint(String id) {
        return getIdentifiedConstraint(this.context, id);
    }
    
    
    /**
     * Replace the constraint that was identified by oldConstraintID in the &lt;opengear&gt; &lt;constraint&gt; element with newConstraint.
     * @param oldConstraintID The constraint id to be replaces
     * @param newConstraint The new constraint or null
     */
    public void replaceIdentifiedConstraint(String oldConstraintID, Constraint newConstraint) {
        // A null newConstraint removes the id, so later lookups of it return null.
        Map<String, Constraint> cTable = ContextConstraintUtils.getConstraintTable(context, true);
        if (cTable != null) {
            Constraint c = (Constraint) newConstraint;
            if (c != null) {
                cTable.put(oldConstraintID, c);
            } else {
                cTable.remove(oldConstraintID);
            }
        }
    }
    
    /**
     * Replace the constraint that was identified by oldConstraintID in the &lt;opengear&gt; &lt;constraint&gt; element with the constraint whose id is specified by newConstraintID.
     * @param oldConstraintID The constraint id to be replaces
     * @param newConstraintID The id of the new constraint or null
     */
    public void replaceIdentifiedConstraint(String oldConstraintID, String newConstraintID) {
        Map<String, Constraint> cTable = ContextConstraintUtils.getConstraintTable(context);
        if (cTable != null) {
            // An unknown newConstraintID also removes oldConstraintID rather than leaving it in
            // place. For example, ("a", "missing") deletes "a".
            Constraint c = cTable.get(newConstraintID);
            if (c != null) {
                cTable.put(oldConstraintID, c);
            } else {
                cTable.remove(oldConstraintID);
            }
        }
    }
      
    
    
    
}
