/*
 * Turns three tags into components or registrations. "widget" builds a Widget component in its own
 * sub-context. "widgets" registers every contained descriptor in the context's local registry.
 * "widgetdescriptor" registers one descriptor, in the local registry when it is marked local and
 * in the shared global one otherwise. Editor support finds the Widget stored as user data on the
 * edited element and hands the work to that widget's descriptor.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.utils.NodeDataTracker;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

public class WidgetElementFactory extends AbstractElementFactory implements ITagEditorProvider {
	public static final String TAG_NAME_WIDGET = "widget";
	public static final String TAG_NAME_WIDGETS = "widgets";
	public static final String TAG_NAME_WIDGET_DESCRIPTOR = "widgetdescriptor";

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext context) throws OGLMLException {
		String tagName = element.getTagName();
		if ("widget".equals(tagName)) {
			Component[] ret = null;
			try {
				IStyledElementContext parentCtx = context.createSubContext(element);
				Widget widget = new Widget(element, parentCtx);
				// checkLasso runs before widget.init.
				checkLasso(element, parentCtx, widget);
				widget.init();
				ret = new Component[]{widget};
			} catch (Widget.WidgetException ex) {
				String widgetID = BasicIDFixer.fix(element.getAttribute("widgetid"), context);
				if (widgetID == null || widgetID.isEmpty()) {
					JLabel lbl = new JLabel(ex.getMessage(), SwingConstants.CENTER);
					lbl.setOpaque(true);
					lbl.setBackground(Color.BLACK);
					lbl.setForeground(Color.WHITE);
					ret = new Component[]{lbl};
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Runs even when ret is null after a failure.
			fixComponentStyle(element, context, ret);
			return ret;
		} else if ("widgets".equals(tagName)) {
			// The source is passed as null so the element's baseurl attribute supplies it. Whether
			// or not a registry is found, this branch returns null.
			WidgetDescriptor[] descs = WidgetDescriptor.getDescriptors((String)null, element);
			if (descs != null && descs.length > 0) {
				//Register these
				WidgetRegistry reg = (WidgetRegistry) context.getAttribute("com.tallarix.gear.LocalWidgetRegistry");
				if (reg != null) {
					for (WidgetDescriptor desc: descs) {
						reg.registerDescriptor(desc);
					}
					return null;
				}
			}
		} else if ("widgetdescriptor".equals(tagName)) {
			WidgetDescriptor desc = new WidgetDescriptor(null, element);
			//Register this
			if (desc.isLocalOnly()) {
				WidgetRegistry reg = (WidgetRegistry) context.getAttribute("com.tallarix.gear.LocalWidgetRegistry");
				if (reg != null) {
					reg.registerDescriptor(desc);
				}
			} else {
				GlobalWidgetRegistry.getSharedRegistry().registerDescriptor(desc);
			}
			// An empty array rather than null, since the tag renders nothing.
			return new Component[0];
		}
		return null;
	}

	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		if (canEdit(editor, target, event) == false) {
			return false;
		}
		Element elem = editor.getExistingElement();
		// The Widget is looked up under the "widget" user-data key of the edited element; any
		// other object there means no editing.
		Object wObj = NodeDataTracker.getNodeDataTracker(elem).getUserData(elem, "widget");
		if ((wObj instanceof Widget) == false) {
			return false;
		}
		Widget widget = (Widget)wObj;
		WidgetDescriptor desc = widget.getDescriptor();
		if (desc == null) {
			return false;
		}
		return desc.addAttributesToEditor(editor, target, event);
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		if (editor.getExistingElement() == null || !editor.getExistingElement().getTagName().equals(TAG_NAME_WIDGET)) {
			return false;
		}
		return true;
	}
}
