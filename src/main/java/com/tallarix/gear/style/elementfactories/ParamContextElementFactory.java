/*
 * Realizes a params element by loading each direct child "param" element as a local param, with
 * every param in the element sharing one owner taken from the context. A loaded param whose OID
 * matches a device param is kept in step with it through a listener, which is removed when the
 * context cleans up; otherwise it starts from the owner's stored value, if any. Each loaded param
 * also gets a persistence handler, registered with the context, that saves and restores its value
 * as Base64-encoded serialized bytes, depending on the "persist" attribute. No UI components are
 * ever produced.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.IMustBeClosed;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.ogp.OgpValueSerializer;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.util.Base64;

import java.awt.Component;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This defines the style element factory that loads local params declared in a params element.
 * 
 */
public class ParamContextElementFactory extends AbstractDeviceElementFactory {

    /** The serializer used to encode and decode param data */
    private OgpValueSerializer serializer = new OgpValueSerializer();
    
    /**
     * Construct a new param context element factory.
     */
    public ParamContextElementFactory() {
    }
    
    /**
     * Creates an instance of the element or a collection of elements.
     * 
     * @param element The element definition to realize.
     * @param context The context of the element definition.
     * @return An instance of realized element.
     * @throws OGLMLException For issues encountered during creation.
     */
    @Override
    public Component[] getStyledElement(final Element element, final IStyledElementContext context) throws OGLMLException {
        NodeDataTracker tracker = NodeDataTracker.getNodeDataTracker(element);
        // If the tracker has marked this element as processed, nothing is loaded again and an
        // empty array is returned.
        if (Boolean.TRUE.equals(tracker.getUserData(element, "processed"))) {
            return new Component[0];
        }
        // A single local owner from the context is shared by all params in this element, so a
        // disconnected state on that owner applies to each of them.
        final ContextParamOwner ownerObj = ContextParamOwner.getLocalOwner(context);
        final ParamTable devicePTable = getDevice(context).getParams();
        // Only direct children are scanned. Text and comment nodes, and elements whose tag is not
        // "param", are skipped.
        NodeList nl = element.getChildNodes();
        for (int i=0; i<nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element elem = (Element) node;
                if ("param".equals(elem.getTagName())) {
                    /* get the oid and fix any implicit return paths */
                    OIDUtils.getFrom(BasicIDFixer.fix(elem.getAttribute("oid"), context));
                    final Param<?> p;
                    // The loader may return null, and such entries get neither device linking nor
                    // persistence.
                    p = XMLDevice.loadParam(ownerObj, getDevice(context), elem, ConstraintElementFactory.getConstraintTable(context));
                    if (p != null) {
                        /* If there is a device parameter with this OID, then we will link it */
                        Param<?> deviceCopy = devicePTable.get(p.getOid());
                        if (deviceCopy != null) {
                            final Param<?> deviceCopyF = deviceCopy;
                            // The listener copies each device change into the local param as a
                            // SetResponse, keeping the device's update source. While the owner is
                            // disconnected, changes are dropped, so the local value may drift from
                            // the device until the next change arrives.
                            final ParamListener deviceCopyListen = new ParamListener() {
                                @Override
                                public void paramChanged(Param<?> param) {
                                    if (!((ContextParamOwner) p.getParamOwner()).isDisconnected()) {
                                        try {
                                            p.setValue(param.getUpdateSource(), param.getValue(), Param.UpdateType.SetResponse);
                                        } catch (ParameterEncodingException e) {
                                            // On an encoding failure the trace is only printed and
                                            // the local param keeps its previous value.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            // Registering the removal with the context detaches the listener when
                            // the context is cleaned up. Without it, the device param would keep
                            // calling into this local param.
                            context.addElementToCleanUp(new IMustBeClosed() {
                                @Override
                                public void close() {
                                    deviceCopyF.removeParamListener(deviceCopyListen);
                                }
                            });
                            deviceCopy.addParamListener(deviceCopyListen);
                        } else {
                            /* pull the last saved value */
                            if (ownerObj.getStorageHelper() != null) {
                                Object val = ownerObj.getStorageHelper().getStoredValue(p);
                                if (val != null) {
                                    try {
                                        // Stored values are applied as Init updates with no update
                                        // source.
                                        p.setValue(null, val, Param.UpdateType.Init);
                                    } catch (ParameterEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Only "always" and "disconnected" turn persistence on. Any other value
                        // makes both save and restore return null or false.
                        final String persistType = elem.getAttribute("persist");
                        // For example, an OID whose string form is "a.b" gives the key
                        // "localParam[a.b]". The context stores the handler under this key, so two
                        // params with equal OIDs would share one entry.
                        final String myID = "localParam["+p.getOid().toString()+"]";
                        ISelectionPersists persistData = new ISelectionPersists() {
                            @Override
                            public String getID() {
                                return myID;
                            }
                            @Override
                            public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose) {
                                // The condition is checked when the save happens, so a
                                // "disconnected" param is saved only if its owner is disconnected
                                // at that moment.
                                if ("always".equals(persistType) || 
                                        ("disconnected".equals(persistType) &&
                                                (p.getParamOwner() instanceof ContextParamOwner) &&
                                                ((ContextParamOwner) p.getParamOwner()).isDisconnected())) {
                                    try {
                                        SimpleSelectionInfo myInfo = new SimpleSelectionInfo();
                                        // The value is serialized for this param, Base64-encoded,
                                        // and kept under the "bytes" key. If encoding fails, null
                                        // is returned and nothing is saved.
                                        myInfo.putValue("bytes", Base64.byteArrayToBase64(serializer.arrayToBytes(p, p.getValue())));
                                        return myInfo;
                                    } catch (ParameterEncodingException e) {
                                        return null;
                                    }
                                }
                                return null;
                            }
                            @Override
                            public boolean restoreSelectionInfo(ISelectionInfo info) {
                                // Restore uses the same condition as save, so a "disconnected"
                                // param is not restored while its owner is connected.
                                if ("always".equals(persistType) || 
                                        ("disconnected".equals(persistType) &&
                                                (p.getParamOwner() instanceof ContextParamOwner) &&
                                                ((ContextParamOwner) p.getParamOwner()).isDisconnected())) {
                                    // A missing info object, or one with no "bytes" entry, reports
                                    // that nothing was restored.
                                    if (info == null)
                                        return false;
                                    Object value = info.getValue("bytes");
                                    if (value != null) {
                                        try {
                                            // The restored value is decoded in the reverse order
                                            // of saving (Base64 first, then deserialization) and
                                            // applied as a Report update with no source.
                                            p.setValue(null, serializer.arrayFromBytes(p, Base64.base64ToByteArray(value.toString())), Param.UpdateType.Report);
                                            return true;                                            
                                        } catch (ParameterEncodingException e) {
                                            return false;
                                        }
                                    }
                                }
                                return false;
                            }
                        };
                        // The handler is also attached to the param itself, so code holding the
                        // param can reach it through the "persistData" property.
                        p.putClientProperty("persistData", persistData);
                        context.putNonUIPersistentSelection(myID, persistData);
                    }
                }
            }
        }
        // Params are the only output of this factory, so the array is always empty.
        return new Component[0];
    }
    
    /** The name of the tag to catch */
    public static final String TAG_NAME = "params";
        
}
