/*
 * Installs ogScript "onchange" handlers that run a script whenever a parameter's value changes.
 * attatchHandler reads the element's oid and optional element attributes, resolves each OID to a
 * Param through the default param source and calls addOnChange for each parameter, or for each
 * listed index. addOnChange builds an anonymous CombinedParamListener that tracks last-seen values
 * and element counts, compiles the script into a Rhino function and runs it on the Swing event
 * thread or the notifying thread. CombinedParamListener and StructParamListener register
 * themselves with the owner and with the context, so closing the context detaches them.
 */
package com.tallarix.gear.ogscript;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStructureListener;
import com.tallarix.gear.param.structs.IStructParamListener;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.util.IParamListenerOwner;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class ParamChangeHandlerInstaller implements IOGScriptHandlerProcessor {
    /** Logging */
    static Logger cat = LoggerFactory.getLogger(ParamChangeHandlerInstaller.class);
    /**
     * Reserved handler onchange
     */
    static public final String H_ON_PARAM_CHANGE = "onchange";

    /**
     * @see com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor#attatchHandler(java.lang.String, java.lang.String, org.w3c.dom.Element, com.tallarix.common.oglml.context.IStyledElementContext, java.awt.Component)
     */
    public HandleInstalled attatchHandler(String handle, String script, Element element, IStyledElementContext context, Component comp) {

        // The param source is fetched before any input check, so it is obtained even when the
        // method returns NOT_HANDLED.
        IParamSource paramSource = DefaultParamSource.getParamSource();

        if (element == null) {
            return HandleInstalled.NOT_HANDLED;
        }

        HandleInstalled retValue = HandleInstalled.NOT_HANDLED;

        // Only the reserved "onchange" handle, after trimming, is processed; any other handle
        // returns NOT_HANDLED.
        if (H_ON_PARAM_CHANGE.equals(handle.trim())) {
            //validate that an oid attribute exists
            if (element.hasAttribute("oid")) {
                String oidStr = BasicIDFixer.fix(element.getAttribute("oid"), context);
                // The oid attribute may list several OIDs separated by commas or semicolons, e.g.
                // "a,b;c" gives three entries that are each resolved and given their own listener.
                String[] oidStrs = oidStr.split("[,;]");
                for (String oidStr2 : oidStrs) {
                    ObjectID oid = OIDUtils.getFrom(oidStr2);
                    final Param<?> param = paramSource.getParam(context, oid);

                    //as long as any parameter was not found, the result stays RUN_ON_LOAD
                    if (param == null) {
                        retValue = HandleInstalled.RUN_ON_LOAD;
                    } else {

                        //if element attribute exists
                        if (element.hasAttribute("element")) {
                            // Indexes are split the same way, and empty pieces are skipped, so
                            // "1,,3" installs listeners for indexes 1 and 3 only; per-index
                            // listeners always pass singlenotification as false.
                            String elementStr = BasicIDFixer.fix(element.getAttribute("element"), context);
                            String[] elementStrs = elementStr.split("[,;]");
                            for (String elementStr2 : elementStrs) {
                                if (!elementStr2.isEmpty()) {
                                    int intVal = StringParseUtils.parseInt(elementStr2.trim());
                                    //add a param change handler for that oid and element
                                    addOnChange(context, param, oid, intVal, param.getValue(intVal), script,
                                            false/*singlenotification*/,
                                            "true".equals(BasicIDFixer.fix(element.getAttribute("skipuithread"), context))/*skipuithread*/,
                                            "true".equals(BasicIDFixer.fix(element.getAttribute("alwaysnotify"), context))/*alwaysnotify*/);
                                }
                            }
                        } else {
                            // Without an element attribute a single listener covers the whole
                            // parameter: the index is null and the initial value is the full
                            // value, which addOnChange expands per index when it is an array.
                            addOnChange(
                                    context,
                                    param,
                                    oid,
                                    /*index*/null,
                                    param.getValue(),
                                    script,
                                    "true".equals(BasicIDFixer.fix(element.getAttribute("singlenotification"), context))/*singlenotification*/,
                                    "true".equals(BasicIDFixer.fix(element.getAttribute("skipuithread"), context))/*skipuithread*/,
                                    "true".equals(BasicIDFixer.fix(element.getAttribute("alwaysnotify"), context))/*alwaysnotify*/);
                        }
                        // Example: with OIDs "a,b" where a resolves and b does not, the result
                        // goes HANDLED after a and then RUN_ON_LOAD after b, so any missing
                        // parameter decides the result.
                        if (retValue != HandleInstalled.RUN_ON_LOAD) {
                            retValue = HandleInstalled.HANDLED;
                        }
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Adds an elementIndex specific change listener to an parameter
     * 
     * @param context The context the space these listeners are associated with 
     * @param paramOwner The parameter owner to add the listener to
     * @param oid The OID that the paramOwner should have, this is to listen for
     * the parameter structure changing, which invalidates indexes.
     * @param attachIndex The index that the operation is to be attached to
     * @param initialValue The initial value of the associated index
     * @param attribValue The script to be invoked
     * @param singleNotification trigger notifications only once even if the paramter is set multiple times
     * @param noUIThread force this parameter listener to run in a background thread, this can be good for speed, but
     * it is bad for parameters that update UI
     * @param alwaysTrigger the 'alwaysTrigger' means that a paramListener will trigger even if the value of the parameter did not change
     */
    @SuppressWarnings("unchecked")
	public static void addOnChange(final IStyledElementContext context, final IParamListenerOwner paramOwner, final ObjectID oid,
            final Integer attachIndex, final Object initialValue, final String attribValue,
            final boolean singleNotification, final boolean noUIThread,
            final boolean alwaysTrigger) {
        // A null or blank script installs nothing, so no listener is registered for it.
        if (attribValue == null || attribValue.trim().length() == 0) {
            return;
        }
        // The per-index value map exists only for whole-parameter listeners; an array initial
        // value of length 3 seeds keys 0, 1 and 2, while a non-array value leaves the map empty.
        final Map<Integer, Object> existingValues = (attachIndex == null) ? new HashMap<Integer, Object>() : null;
        if (existingValues != null && initialValue instanceof Object[]) {
            final Object[] values = (Object[]) initialValue;
            for (int j = 0; j < values.length; j++) {
                existingValues.put(j, values[j]);
            }
        }
        CombinedParamListener cpl = new CombinedParamListener (context, paramOwner) {
            // Last value seen per index, used to suppress notifications whose value did not
            // change; null for index-bound listeners.
            private Map<Integer /*index*/, Object /*value*/> allValuesMap = existingValues;
            // Last value seen at attachIndex; a null value never matches, so the next change
            // always runs the script.
            private Object singleOriginalValue = initialValue;
            private String oldScript;
            // Compiled function cached together with the script text it came from, so the script
            // is recompiled only when the fixed text differs.
            private Function oldFunc;
            // Starts at the map size, or -1 for an index-bound listener, so that listener's first
            // notification is forced unless the param reports -1 elements.
            private int cachedElementCount=(allValuesMap!=null ? allValuesMap.size() : -1);
            
            @Override
            public void paramChanged(Param<?> param) {
                paramChanged(param, null, false);
            }
            /**
             * @see com.tallarix.gear.param.ArrayParamListener#paramChanged(com.tallarix.gear.param.Param, int)
             */
            @Override
            public final void paramChanged(final Param<?> param, final int index) {
                // Index notifications for other indexes are dropped here when the listener is
                // bound to one index; Integer is unboxed for the comparison.
                if (attachIndex == null || attachIndex == index) {
                    paramChanged(param, index, false);
                }
            }
            @Override
            public void paramChanged(final Param<?> param, final Integer changedIndex, boolean force) {
                if(!force){
                    // A change in element count forces the notification; e.g. a count dropping
                    // from 5 to 3 removes map keys 3 and 4 so stale values cannot suppress later
                    // changes.
                    force=cachedElementCount!=param.getElementCount();
                    if(force){
                        int oldCount=cachedElementCount;
                        cachedElementCount=param.getElementCount();
                        if(allValuesMap!=null && cachedElementCount<oldCount){
                            for(int i=cachedElementCount;i<oldCount;i++)
                                allValuesMap.remove(i);
                        }
                    } else
                        cachedElementCount=param.getElementCount();
                }
                // Notifications from a param with another OID are ignored, as are mismatched
                // indexes unless the call is forced.
                if (param == null || param.getOid().compareTo(oid) != 0
                        || (!force && changedIndex != null && attachIndex != null && !(attachIndex.equals(changedIndex)))) {
                    return;
                }
                // A whole-parameter notification on a whole-parameter listener fans out into one
                // call per index, e.g. 0, 1 and 2 for three elements, each checked and run
                // separately.
                if(changedIndex==null && attachIndex==null){
                    for(int i=0,n=param.getElementCount();i<n;i++)
                        paramChanged(param, i, force);
                    return;
                }
                // With alwaysTrigger set every notification runs the script; otherwise the new
                // value is compared with the stored one and the stored value is updated before
                // running.
                if (!alwaysTrigger) { // check for value change
                    if (attachIndex != null) {
                        Object newValue = param.getValue(attachIndex);
                        if (!force && singleOriginalValue != null && singleOriginalValue.equals(newValue)) {
                            return;
                        }
                        singleOriginalValue = newValue;
                    } else if (allValuesMap != null) {
                        Object existing = allValuesMap.get(changedIndex);
                        Object newVal = param.getValue(changedIndex);
                        if (!force && existing != null && existing.equals(newVal)) {
                            return;
                        }
                        allValuesMap.put(changedIndex, newVal);
                    }
                }
                Runnable r = new Runnable() {
                    private ScriptableObject scope;

                    @Override
                    public void run() {
                        String modified = attribValue;
                        try {
                            // The script's "this" object exposes the param and the changed index,
                            // falling back to the bound index when no index was given.
                            ParamScriptable pScript = new ParamScriptable(getContext(), param, ((changedIndex != null) ? changedIndex : attachIndex));

                            try {
                                Context cx = Context.enter();
                                if (scope == null) {
                                    scope = new SimpleSubScope(context);
                                }
                                // Rhino then returns Java strings and numbers to the script as
                                // JavaScript primitives rather than wrapped Java objects.
                                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                                modified = BasicIDFixer.fix(attribValue, context);
                                Function func = oldFunc;
                                // recompile only when the script text has changed
                                if (oldFunc == null || !modified.equals(oldScript)) {
                                    // The body is wrapped in a fixed function name, and the
                                    // "onchange[oid][index]" source name identifies this handler
                                    // in Rhino error messages.
                                    func = cx.compileFunction(scope,
                                            "function thisIsTheDashBoardReservedFunctionName(){\n" + modified + "\n}",
                                            "onchange[" + oid.toString() + "][" + ((changedIndex != null) ? changedIndex : attachIndex) + "]", 1,
                                            null);
                                    oldFunc = func;
                                    oldScript=modified;
                                }
                                func.call(cx, scope, pScript.getAsScriptable(cx, scope), new Object[0]);
                            } finally {
                                // Context.exit must pair with Context.enter on the same thread, so
                                // it runs even when compiling or calling throws.
                                Context.exit();
                            }
                        } catch (Exception ex) {
                            // Script failures are logged and reported but not rethrown, so one
                            // failing handler does not interrupt the notifying code.
                            cat.debug("OGScript exception in " + modified, ex);
                            DebugInfoFactory.reportException("OGScript exception in " + modified, ex);
                        }
                    }
                };
                // Runs on the calling thread when skipuithread is set or when already on the event
                // dispatch thread; otherwise queued with invokeLater.
                if (noUIThread) {
                    r.run();
                } else {
                    if (SwingUtilities.isEventDispatchThread()) {
                        r.run();
                    } else {
                        SwingUtilities.invokeLater(r);
                    }
                }
            }
        };
        // Stores the flag on the listener; the class itself only exposes it through
        // isSingleNotification.
        cpl.setSingleNotification(singleNotification);
    }

    /**
     * Listens to a param watching for a change.
     * <p>
     * Listens to param structure changes.
     * <p>
     * Listens to parameter value changes.
     * <p>
     * Registers itself with the context to be cleaned up when the context is closed.
     * <p>
     * The Param must be specified in the constructor, and once it has been closed it cannot be used again.
     */
    static public abstract class CombinedParamListener implements ArrayParamListener, ParamStructureListener, IMustBeClosed {
        /**
         * The parameter currently listened to; replaced when a Descriptor change brings a new
         * Param with the same OID, and cleared on close.
         */
        private IParamListenerOwner paramOwner;
        private boolean closed = false;
        private IStyledElementContext context;
        private Integer index;
        private boolean singleNotification = false;

        /**
         * If the context is null or closed, or the owner is null, the constructor returns before
         * registering, leaving the listener detached.
         */
        public  CombinedParamListener(IStyledElementContext _context, Integer _index, IParamListenerOwner _paramOwner) {
            if (_context == null || _context.isClosed() == true || _paramOwner == null) {
                return;
            }
            index = _index;
            context = _context;
            paramOwner = _paramOwner;
            // Registering for clean-up lets the context close this listener, which detaches it
            // from the owner.
            context.addElementToCleanUp(this);
            _paramOwner.addParamListener(this);
            // Structure listening is added only for Param owners, since descriptor and choices
            // changes are handled through the Param type.
            if (_paramOwner instanceof Param) {
                _paramOwner.addParamStructureListener(this);
            }
        }
       public  CombinedParamListener(IStyledElementContext _context, IParamListenerOwner _paramOwner) {
            if (_context == null || _context.isClosed() == true || _paramOwner == null) {
                return;
            }
            context = _context;
            paramOwner = _paramOwner;
            context.addElementToCleanUp(this);
            _paramOwner.addParamListener(this);
            if (_paramOwner instanceof Param) {
                _paramOwner.addParamStructureListener(this);
            }
        }

        public void setSingleNotification(boolean singleNotification) {
            this.singleNotification = singleNotification;
        }

        public boolean isSingleNotification() {
            return singleNotification;
        }

        public Integer getIndex() {
            return index;
        }

        public IStyledElementContext getContext() {
            return context;
        }

        /**
         * The closed flag makes repeated calls do nothing; both listener registrations are
         * removed, and the context list is touched only while the context is still open.
         */
        public void close() {
            if (!closed) {
                closed = true;
                IParamListenerOwner currentParam = paramOwner;
                if (currentParam != null) {
                    currentParam.removeParamListener(this);
                    currentParam.removeParamStructureListener(this);
                    paramOwner = null;
                }
                if (context.isClosed() == false) {
                    context.removeElementToCleanUp(this);
                }
            }
        }

        public abstract void paramChanged(Param<?> param, Integer changedIndex, boolean force);
        
        public boolean paramStructureChanged(Param<?> param, String changeType, Object oldValue, Object newValue) {
            //once closed, structure changes are ignored
            if (closed) {
                return true;
            }
            // A Descriptor change that supplies a different Param with the same OID moves both
            // listeners to it and forces a full refresh so scripts see the new values.
            if (param != null && "Descriptor".equals(changeType)) {
                if (newValue instanceof Param && paramOwner != newValue && paramOwner instanceof Param) {
                    Param currentParam = (Param) paramOwner;
                    Param newParam = (Param) newValue;
                    if (currentParam != null && currentParam.getOid().equals(newParam.getOid())) {
                        currentParam.removeParamListener(this);
                        currentParam.removeParamStructureListener(this);
                        newParam.addParamListener(this);
                        newParam.addParamStructureListener(this);
                        paramOwner = (IParamListenerOwner) newParam;

                        paramChanged(newParam, null, true);
                    }
                }
            } else if (param != null && "Choices".equals(changeType) && param == paramOwner) {
                paramChanged(param, null, true);
            }
            // Returns true in every case, including after close.
            return true;
        }
    }

    /**
     * Mirrors CombinedParamListener for a ParamStruct owner: it registers a struct listener and
     * cleans up with the context, but adds no notification logic of its own.
     */
    static public abstract class StructParamListener implements IStructParamListener, IMustBeClosed {
        private ParamStruct paramOwner;
        private boolean closed = false;
        private IStyledElementContext context;
        private Integer index;
        private boolean singleNotification = false;

        public  StructParamListener(IStyledElementContext _context, ParamStruct _paramOwner) {
           // Delegates with a null index, so the listener is not tied to a single index.
           this(_context, _paramOwner, null);
       }
        public  StructParamListener(IStyledElementContext _context, ParamStruct _paramOwner, Integer _index) {
            if (_context == null || _context.isClosed() == true || _paramOwner == null) {
                return;
            }
            index = _index;
            context = _context;
            paramOwner = _paramOwner;
            context.addElementToCleanUp(this);
            _paramOwner.addStructParamListener(this);
        }

        public void setSingleNotification(boolean singleNotification) {
            this.singleNotification = singleNotification;
        }

        public boolean isSingleNotification() {
            return singleNotification;
        }

        public Integer getIndex() {
            return index;
        }

        public IStyledElementContext getContext() {
            return context;
        }

        public void close() {
            if (!closed) {
                closed = true;
                ParamStruct currentParam = paramOwner;
                if (currentParam != null) {
                    currentParam.removeStructParamListener(this);
                   paramOwner = null;
                }
                if (context.isClosed() == false) {
                    context.removeElementToCleanUp(this);
                }
            }
        }
    }
}
