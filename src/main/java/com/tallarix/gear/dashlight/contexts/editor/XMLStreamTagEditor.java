/*
 * Adds a "dblinqport" spinner to the editor for elements whose contexttype is "opengear", and
 * registers a replacement fixer that copies the chosen port onto the replacement element. The
 * spinner and the fixer hold the same attributes map, which the fixer reads when the replacement
 * is built. The fixer also listens for the spinner's "dblinqport" property changes.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.AbstractValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.SimpleSpinnerEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class XMLStreamTagEditor implements ITagEditorProvider {

	/**
	 * Returns false whether or not controls were added.
	 */
	public boolean addAttributesToEditor(final IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		if (canEdit(editor, target, event)) {
			// Seeded with the existing port, if any, so an unchanged element keeps its value.
			final Map<String,String> attributes=new HashMap<String,String>();
			Element elem=editor.getExistingElement();
			if (elem!=null && elem.hasAttribute("dblinqport")) 
				attributes.put("dblinqport", elem.getAttribute("dblinqport"));
			SimpleSpinnerEditor attrEditor=new SimpleSpinnerEditor("dblinqport",
					"XPression DashBoard Linq Port", 
					"Stream the parameters from this data source to XPression DataLinq via a "+
					"DashBoard Linq Streaming XML Data Source", "Enable Streaming", true, 0, 65535, false,
					attributes);
			if (elem==null || !elem.hasAttribute("dblinqport")) {
				attrEditor.setValue("2222"); // default port when none is set
				attrEditor.clear();
			}
			JPanel panel=editor.getComponentForCategory("Tag Attributes", "Data Source Configuration");
			AbstractOGLMLEditor.addParameter(panel, attrEditor);
			
			AbstractValidatingReplacementFixer fixer=new AbstractValidatingReplacementFixer() {
				public Element fixReplacement(IOGLMLEditor editor,Element replacement) throws OGLMLException {
					if (replacement==null) return replacement;
					String ancPort=null; String portStr=null;
					// Only an all-digit value is written: "2222" is kept, while "", "-1" or "abc"
					// leaves ancPort null and the attribute is removed.
					if (attributes.containsKey("dblinqport")) {
						portStr=attributes.get("dblinqport");
						if (portStr.matches("^\\d+$")) {
							ancPort=portStr;
						}
					}
					if (ancPort==null) replacement.removeAttribute("dblinqport");
					else replacement.setAttribute("dblinqport", ancPort);
					return replacement;
				}
			};
			attrEditor.addPropertyChangeListener("dblinqport", fixer);
			editor.addReplacementFixer(fixer);
		}
		return false;
	}

	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element existing=editor.getExistingElement();
		// DOM getAttribute gives an empty string for a missing attribute, so an element without
		// contexttype is not edited here.
		if (existing!=null && "opengear".equals(existing.getAttribute("contexttype"))) return true;
		return false;
	}
}
