/*
 * Keeps a widget's configuration parameter values in XML under the widget element's config/params
 * child, one param element per object ID. initializeWidget must run first: it records the context,
 * indexes any stored param elements by oid, and builds the config params from the given params
 * element, marking each as a config param. getStoredValue parses stored XML back into values.
 * storeParamValue sets a value and, for non-stateless config params, dumps the outermost owning
 * param into its XML element on the UI thread, creating the storage lazily and raising the
 * window-scoped dirty-data flag. storeValuesTo copies the params element into another widget
 * element.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.ParamViewException;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.dashlight.contexts.ParamViewManager;
import com.tallarix.gear.dashlight.paramtable.AbstractParamViewTable;
import com.tallarix.gear.datasafe.DeviceSaver;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WidgetParamHelper {
    private Element widgetElement;
    
    /**
     * The params element holding the param children: either found at config/params by
     * initializeWidget or created by createStorage on the first write.
     */
    private Element configValues;
    /**
     * Maps each oid to its param element; stays null until initializeWidget indexes a parseable
     * oid or initStorage runs, so readers check it for null.
     */
    private Map<ObjectID,Element> storedValues;
    /**
     * Set only by initializeWidget, and used by every read and write path, so initializeWidget
     * must be called before values are read or stored.
     */
    private IStyledElementContext widgetContext;

    public WidgetParamHelper(Element widgetElement) {
        super();
        this.widgetElement = widgetElement;
    }
    
    /**
     * Returns false without touching the editor when the context has no view factory, and throws
     * when the manager at index 0 is not an IParamViewManager. For each param that is not a struct
     * member, it builds one view per element index and adds it to the Webget Config panel of the
     * Tag Attributes category. Checkboxes are added without horizontal fill. A table view ends the
     * loop for that param, since it covers every element.
     */
    public boolean simpleAddParamsToEditor(IOGLMLEditor editor, IStyledElementContext editorCtx, Param<?>[] params) throws OGLMLException, ParamViewException {
        DataViewFactory dvFact = DefaultParamSource.getParamSource().getViewFactory(editorCtx);
        if (dvFact == null) return false;
        
        Object ownerObj = ParamViewManager.getManager(editorCtx, 0);
        if (!(ownerObj instanceof IParamViewManager)) {
            throw new OGLMLException("No param view owner defined "+IParamViewManager.class.getName());
        }
        IParamViewManager manager = (IParamViewManager) ownerObj;

        JPanel categoryPanel = editor.getComponentForCategory("Tag Attributes", "Webget Config");
        for (Param<?> p : params) {
            if (ParamStruct.isInStruct(p)) continue; // Can't handle structure members, they must be accessed from the parent
            for (int i=0; i<p.getElementCount(); i++) {
                DataView view = dvFact.getDataView(editorCtx, manager, DefaultParamSource.getParamSource(), p.getOid(), i, DataView.FILL_NONE, p.getWidgetHint().intValue(), null);

                if (view != null) {
                    boolean hfill = true; // TODO : how to figure out?
                    if (view.getControl() instanceof JCheckBox) {
                        hfill = false; // Checkboxes generally shouldn't fill
                    }
                    AbstractOGLMLEditor.addParameter(categoryPanel, view.getLabelText().getLabelText(), view.getControl(), hfill, false);
                }

                if (view instanceof AbstractParamViewTable) {
                    break; // We already added tables
                }
            }
        }
        return true;
    }

    /**
     * Registers this helper in the local scope under widgetParamHelper so other code in the
     * context can find it. It returns an empty array when paramsElement is null, and null when the
     * param source has no local params.
     */
    public Param<?>[] initializeWidget(IStyledElementContext widgetContext, Element paramsElement) throws OGLMLException {
        try {
            this.widgetContext = widgetContext;
            widgetContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_LOCAL, "widgetParamHelper", this);

            XPathFactory fact = XPathFactory.newInstance();
            XPath path = fact.newXPath();
            Element paramValues = (Element) path.evaluate("config/params", widgetElement, XPathConstants.NODE);
            if (paramValues != null) {
                // We have stored parameters, set up the structures 
                configValues = paramValues;
                NodeList nl = paramValues.getElementsByTagName("param");
                for (int i=0; i<nl.getLength(); i++) {
                    Element paramValue = (Element) nl.item(i);
                    // Entries whose oid attribute does not parse are skipped; if two entries share
                    // an oid, the later one replaces the earlier in the map.
                    ObjectID oid = OIDUtils.getFrom(paramValue.getAttribute("oid"));
                    if (oid != null) {
                        if (storedValues == null) storedValues = new HashMap<ObjectID,Element>();
                        storedValues.put(oid, paramValue);
                    }
                }
            }

            if (paramsElement != null) {
                // The factory gets a deep copy, so whatever it does with that tree leaves
                // paramsElement itself as it is; the local params of widgetContext are then read
                // back.
                widgetContext.getOglmlElementFactory().getStyledElement((Element)paramsElement.cloneNode(true), widgetContext);
                Param<?>[] configParams = DefaultParamSource.getParamSource().getLocalParams(widgetContext);
                if (configParams != null) {
                    for (Param<?> p : configParams) {
                        // storeParamValue checks this marker and writes backing XML only for
                        // params that carry it.
                        p.putClientProperty("config-param", Boolean.TRUE);
                    }
                    return configParams;
                }
                return configParams;
            }
        }
        catch (XPathExpressionException e) {
            throw new OGLMLException(e);
        }
        return new Param<?>[0];
    }
    
    /**
     * Reuses an existing config child or appends a new one, then always appends a fresh params
     * element. Null is returned only if the XPath evaluation throws.
     */
    private Element createStorage(Element widgetElement) {
        Element configValues = null;
        try {
            XPathFactory fact = XPathFactory.newInstance();
            XPath path = fact.newXPath();
            Element configElement = (Element) path.evaluate("config", widgetElement, XPathConstants.NODE);
            if (configElement == null) {
                configElement = widgetElement.getOwnerDocument().createElement("config");
                widgetElement.appendChild(configElement);
            }
            configValues = widgetElement.getOwnerDocument().createElement("params");
            configElement.appendChild(configValues);
        }
        catch (XPathExpressionException e) {
            // Can't get here
        }
        return configValues;
    }
    
    /**
     * Returns at once once the map exists. A params element found by initializeWidget with no
     * parseable oids leaves the map null but configValues set, so that element is reused rather
     * than a second one being created.
     */
    private void initStorage() {
        if (storedValues != null) return;
        
        storedValues = new HashMap<ObjectID,Element>();
        if (configValues == null) configValues = createStorage(widgetElement);
    }
    
    /**
     * The first write for an oid appends a param element carrying that oid attribute under
     * configValues and caches it. Later writes for the same oid reuse that element.
     */
    private Element initStorage(ObjectID oid) {
        initStorage();

        Element oidElement = storedValues.get(oid);
        if (oidElement == null) {
            oidElement = configValues.getOwnerDocument().createElement("param");
            configValues.appendChild(oidElement);
            oidElement.setAttribute("oid", oid.toString());
            storedValues.put(oid, oidElement);
        }
        return oidElement;
    }
    
    /**
     * Returns null when p is null, nothing is indexed, or p's oid has no entry. Structures are
     * parsed as a whole from their element; other params are parsed by their type.
     */
    public Object getStoredValue(Param<?> p) {
        if ((p != null) && (storedValues != null) && storedValues.containsKey(p.getOid())) {
            Element storedValue = storedValues.get(p.getOid());
            if ((p instanceof ParamStruct) && (storedValue != null)) {
                return XMLDevice.parseStructValues((ParamStruct)p, storedValue, widgetContext);
            }
            else {
                return XMLDevice.parseParamValue(p.getType(), storedValue, widgetContext);
            }
        }
        return null;
    }
    
    /**
     * Does nothing unless at least one value is stored, or when the target's config/params is the
     * very node already held. Otherwise it removes the target's params element, creates config if
     * it is absent, and appends a copy of configValues.
     */
    public void storeValuesTo(Element widgetElement) {
        if ((configValues != null) && (storedValues != null) && !storedValues.isEmpty()) {
            try {
                XPathFactory fact = XPathFactory.newInstance();
                XPath path = fact.newXPath();
                Element paramsElement = (Element) path.evaluate("config/params", widgetElement, XPathConstants.NODE);
                if (paramsElement == configValues) return; // Nothing to do, same exact parameters
                if (paramsElement != null) paramsElement.getParentNode().removeChild(paramsElement);
                
                Element configElement = (Element) path.evaluate("config", widgetElement, XPathConstants.NODE);
                if (configElement == null) {
                    configElement = widgetElement.getOwnerDocument().createElement("config");
                    widgetElement.appendChild(configElement);
                }
                paramsElement = configValues;
                if (paramsElement != null) {
                    // The node is cloned before adoption so configValues stays attached to this
                    // helper's widget element, and the copy can belong to the target's document.
                    paramsElement = (Element) paramsElement.cloneNode(true);
                    paramsElement = (Element) configElement.getOwnerDocument().adoptNode(paramsElement);
                    configElement.appendChild(paramsElement);
                }
            }
            catch (XPathExpressionException e) {
                // Can't get here
            }
        }
    }
    
    /**
     * Creates the param element if needed and dumps p's current value into it, then sets
     * dirty-data in window scope so the system knows there is unsaved data.
     */
    private void updateBackingXML(Param<?> p) {
        Element oidElement = initStorage(p.getOid());
        DeviceSaver.dumpParamValue(oidElement, p, false);
        
        // Indicate to the system that we have dirty data
        widgetContext.putAttribute(IStyledElementContext.AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
    }

    /**
     * Runs on the UI thread; skips the write when the stored param element is marked stateless.
     */
    private void storeBackingXML(Param<?> p) {
        // The stateless attribute is passed through BasicIDFixer.fix with the widget context
        // before it is compared with "true". The param element is created even when the write is
        // then skipped.
        Element oidElement = initStorage(p.getOid());
        if ("true".equals(BasicIDFixer.fix(oidElement.getAttribute("stateless"), widgetContext))) {
            return; // Dynamic enough to completely manage its own values
        }
        updateBackingXML(p);
    }
    
    /**
     * Sets one element index as a SetResponse update, then stops for stateless or non-config
     * params. Struct members are walked up to their outermost structure so the whole structure is
     * dumped. Unlike the two-argument overload, it calls updateBackingXML directly, so a stateless
     * attribute on the stored element does not block this write.
     */
    public void storeParamValue(IUpdateSource updateSource, Param<?> p, int index, Object newValue)  throws ParameterEncodingException {
        if (p == null) return;

        p.setValue(updateSource, newValue, index, Param.UpdateType.SetResponse);
        
        // If we're stateless, there won't be any backing data store, don't continue
        if (Boolean.TRUE.equals(p.getClientProperty("stateless"))) return;
        
        if (!Boolean.TRUE.equals(p.getClientProperty("config-param"))) return;

        while (ParamStruct.isInStruct(p)) p = ParamStruct.getStructure(p);

        // Off the UI thread the XML write is queued and may run after this method returns.
        if (widgetContext.isUIThread()) updateBackingXML(p);
        else {
            final Param<?> fP = p;
            widgetContext.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    updateBackingXML(fP);
                }
            });
        }
    }

    /**
     * Sets the whole value rather than one index. It goes through storeBackingXML, so a stored
     * element marked stateless="true" also prevents the XML write here.
     */
    public void storeParamValue(IUpdateSource updateSource, Param<?> p, Object newValue)  throws ParameterEncodingException {
        if (p == null) return;

        p.setValue(updateSource, newValue, Param.UpdateType.SetResponse);

        // If we're stateless, there won't be any backing data store, don't continue
        if (Boolean.TRUE.equals(p.getClientProperty("stateless"))) return;
        
        if (!Boolean.TRUE.equals(p.getClientProperty("config-param"))) return;

        while (ParamStruct.isInStruct(p)) p = ParamStruct.getStructure(p);

        if (widgetContext.isUIThread()) storeBackingXML(p);
        else {
            final Param<?> fP = p;
            widgetContext.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    storeBackingXML(fP);
                }
            });
        }
    }

}
