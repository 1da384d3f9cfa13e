/*
 * Turns a dropped parameter view, or a Swing component that holds one under its "DataView" client
 * property, into an OGLML param element, optionally wrapped in a one-row table with a name label.
 * addAttributesToEditor puts two check boxes on the drop event under keys built from this class
 * name. serializeDroppedObject reads them back to decide whether to keep the parameter name and
 * whether to set expand. If the editor step has not run, the name is kept and expand stays true.
 * serializeParameter does the element building and can also be called directly with explicit
 * values; getDefault hands out one shared instance.
 */
package com.tallarix.gear.style.elementfactories.serialize;

import com.tallarix.common.graphnav.serializer.dnd.IDropObjectSerializer;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IEditorExtender;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.AbsChildTagEditorProvider;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.ParamView;
import com.tallarix.gear.param.Param;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParamViewSerializer implements IDropObjectSerializer, IEditorExtender {
    private static ParamViewSerializer single;
    /**
     * Creates the shared instance on first call and returns that same object on later calls.
     */
    public static ParamViewSerializer getDefault() {
        if(single == null) {
            single = new ParamViewSerializer();
        }
        return single;
    }
    
    /**
     * Builds the param element from the given values, with no dropped object involved. When
     * nameToUse is non-null, the param becomes the second cell of a table row after an
     * east-anchored label, and fillHint sets its fill. Otherwise fillHint is ignored and the bare
     * param is returned.
     */
    public Element serializeParameter(Document ownerDocument, Integer ownerMenu, String oid, Integer element, int widgetOverride,
        String nameToUse, int fillHint, boolean expand) {
        //Create the param tag
        Element paramElement = ownerDocument.createElement("param");
        //Set the OID attribute
        paramElement.setAttribute("oid", oid);
        if(element != null && element >= 0) {
            paramElement.setAttribute("element", String.valueOf(element));
        } else {
            paramElement.removeAttribute("element");
        }
        // Zero counts as a real widget override; only a negative value leaves the widget attribute
        // unset.
        if(widgetOverride >= 0) {
            paramElement.setAttribute("widget", String.valueOf(widgetOverride));
        }
        // A null menu writes no mid attribute at all.
        if(ownerMenu != null) {
            paramElement.setAttribute("mid", String.valueOf(ownerMenu));
        }
        //Ungroup all of the parameter controls.
        if(expand) {
            paramElement.setAttribute("expand", "true");
        }
        //Do not show the parameter auto-generated label
        paramElement.setAttribute("showlabel", "false");
        //If a name is provided, insert the data into a table header - allowing for more formatting options
        if(nameToUse != null) {
            //Create & return a table
            Element tableElement = ownerDocument.createElement("table");
            //Add a single row to the table
            Element trElement = ownerDocument.createElement("tr");
            //Add a label to the row
            Element labelElement = ownerDocument.createElement("label");
            labelElement.setAttribute("name", nameToUse);
            labelElement.setAttribute("anchor", "east");
            labelElement.setAttribute("insets", "0,0,0,5");
            labelElement.setAttribute("fill", "none");
            labelElement.setAttribute("weightx", "0.0");
            trElement.appendChild(labelElement);
            //Add the parameter to the row
            paramElement.setAttribute("weightx", "1.0");
            // The param takes all spare width (weightx 1.0) while the label keeps 0.0, so extra
            // row space goes to the control, not the name.
            paramElement.setAttribute("weighty", "1.0");
            paramElement.setAttribute("anchor", "west");
            // Both vertical hints and raw value 10 map to vertical, both horizontal hints and raw
            // value 5 to horizontal; any other hint leaves fill unset.
            switch(fillHint) {
            case DataView.FILL_NONE:
                paramElement.setAttribute("fill", "none");
                break;
            case DataView.FILL_VERTICAL:
            case DataView.FILL_GREEDY_VERTICAL:
            case 10:
                paramElement.setAttribute("fill", "vertical");
                break;
            case DataView.FILL_HORIZONTAL:
            case DataView.FILL_GREEDY_HORIZONTAL:
            case 5:
                paramElement.setAttribute("fill", "horizontal");
                break;
            case DataView.FILL_BOTH:
                paramElement.setAttribute("fill", "both");
            }
            trElement.appendChild(paramElement);
            tableElement.appendChild(trElement);
            return tableElement;
        } else {
            //Return a new parameter tag
            return paramElement;
        }
    }

    private JCheckBox chkIncludeName;
    private JCheckBox chkUnGroup;

    @Override
    public Class<?> getTargetClass() {
        return JComponent.class;
    }

    @Override
    public boolean canSerialize(Object comp) {
        // Accepts a ParamView itself or a JComponent whose "DataView" client property is a
        // ParamView; anything else, null included, is rejected.
        if(comp instanceof ParamView) { return true; }
        if(!(comp instanceof JComponent)) { return false; }
        Object dvObj = ((JComponent)comp).getClientProperty("DataView");
        return dvObj instanceof ParamView;
    }

    @Override
    public Element serializeDroppedObject(IOGLMLEditor editor,
        ISelectionAcceptor target, ISelectionDropEvent event, Object comp) {
        // Repeats the canSerialize check, so an unsupported object yields null instead of a cast
        // failure.
        if(!(comp instanceof JComponent) && !(comp instanceof ParamView)) { return null; }
        Object dvObj = null;
        if(comp instanceof JComponent) {
            dvObj = ((JComponent)comp).getClientProperty("DataView");
        } else if(comp instanceof ParamView) {
            dvObj = (ParamView)comp;
        }
        if(dvObj instanceof ParamView) {
            ParamView pv = (ParamView)dvObj;
            Param<?> param = pv.getParam();
            // A view without a parameter produces no element.
            if(param == null) { return null; }
            int element = pv.getIndex();
            // Left null, so a single dropped parameter gets no mid attribute.
            Integer menu = null;
            int widget = pv.getWidgetHint();
            String name = pv.getLabelText().getLabelText();
            boolean expand = true;
            //Determine if the name should be included
            JCheckBox chkIncludeName = (JCheckBox)event.getEventProp(
                this.getClass().getName() + ".IncludeName");
            // A missing check box keeps the name; only a box that is present and cleared drops it.
            if(chkIncludeName != null) {
                if(!chkIncludeName.isSelected()) {
                    name = null;
                }
            }
            //Determine if the controls should be ungrouped
            JCheckBox chkUnGroup = (JCheckBox)event.getEventProp(
                this.getClass().getName() + ".UnGroup");
            // As with the name, expand turns off only when the box exists and is cleared.
            if(chkUnGroup != null) {
                if(!chkUnGroup.isSelected()) {
                    expand = false;
                }
            }
            //Override the additional width in the editor
            if(name != null) {
                // The label's preferred width plus a 5-pixel margin goes under
                // AbsChildTagEditorProvider's ExtraWidth event key; a label 60 pixels wide stores
                // 65.
                JLabel label = new JLabel(name);
                int extraWidth = label.getPreferredSize().width + 5;
                event.putEventProp(AbsChildTagEditorProvider.class.getName() +
                    ".ExtraWidth", extraWidth);
            }
            
            // The widget hint and fill hint come straight from the view, and the name is whatever
            // survived the check box above.
            return serializeParameter(target.getDocument(),
                menu, param.getOid().toString(), element, widget, name, pv.getFillHint(), expand);
        } else { return null; }
    }

    @Override
    public boolean addAttributesToEditor(IOGLMLEditor editor,
        ISelectionAcceptor target, ISelectionDropEvent event) {
        // Each check box is created once and reused for later drops, so a user's last choice
        // carries over to the next drop.
        if(chkIncludeName == null) {
            chkIncludeName = new JCheckBox("Include Parameter Name");
        }
        if(chkUnGroup == null) {
            chkUnGroup = new JCheckBox("Extract individual controls (radio buttons, toggle buttons, etc.)");
            // Ungrouping starts selected, while the name box starts cleared, so by default the
            // name is dropped and controls are expanded.
            chkUnGroup.setSelected(true);
        }
        //Obtain the component for tag attributes and the tag creation category
        JPanel panel = editor.getComponentForCategory("Tag Attributes",
            "Tag Creation Options");
        ExistingElementOGLMLEditor.addText(panel, "Parameter View Options", true);
        // Publish the check boxes to the drop event
        event.putEventProp(this.getClass().getName() + ".IncludeName", chkIncludeName);
        event.putEventProp(this.getClass().getName() + ".UnGroup", chkUnGroup);
        
        ExistingElementOGLMLEditor.addParameter(panel, null, 
            chkIncludeName, false, false);
        ExistingElementOGLMLEditor.addParameter(panel, null, 
            chkUnGroup, false, false);
        return true;
    }

}
