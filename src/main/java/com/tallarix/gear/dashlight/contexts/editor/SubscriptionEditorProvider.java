/*
 * Edits the oids attribute of a subscription element through a string table whose rows can be
 * deleted. addAttributesToEditor splits the comma-separated attribute into table rows and shows
 * the table in the Tag Attributes category. The registered fixer later joins the rows back,
 * normalises them with SubscriptionUtils.optimizeSubscriptionString, and writes or removes the
 * attribute on the replacement element.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.AbstractValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.gear.device.sub.SubscriptionUtils;
import com.tallarix.swingbean.table.SimpleStringTable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Element;

public class SubscriptionEditorProvider implements ITagEditorProvider {
  public final static String TAG_NAME = "subscription";

  @Override
  public boolean addAttributesToEditor(IOGLMLEditor editor,
                                       ISelectionAcceptor target,
                                       ISelectionDropEvent event) {
    Element existing = editor.getExistingElement();
    if (existing == null) return false;

    // getAttribute yields an empty string when the attribute is absent. The \Q,\E pattern quotes
    // the comma so it splits literally; for example, "a,b" gives rows a and b.
    String oids = existing.getAttribute("oids");

    final SimpleStringTable table = new SimpleStringTable();
    table.setHasDelete(true);
    table.setValues("OIDs", oids.split("\\Q,\\E"));

    JPanel parent = editor.getComponentForCategory("Tag Attributes", "subscription Attributes");

    AbstractOGLMLEditor.addParameter(parent, "OIDs", new JScrollPane(table.getTable()), true, true);

    editor.addReplacementFixer(new AbstractValidatingReplacementFixer(table) {

      @Override
      public String getFixerID() {
        return SubscriptionEditorProvider.class.getName();
      }

      // A null replacement is passed through as null. Rows are joined with commas; when there are
      // none, or the joined text is empty, the oids attribute is removed rather than written
      // empty.
      @Override
      public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
        if (replacement == null)
          return null;

        String[] simpleValues = table.getSimpleValues();
        String updated = null;
        if (simpleValues != null && simpleValues.length > 0) {
          updated = String.join(",", simpleValues);
        }

        if (updated != null && !updated.isEmpty()) {
          updated = SubscriptionUtils.optimizeSubscriptionString(updated);
          replacement.setAttribute("oids", updated);
        } else
          replacement.removeAttribute("oids");

        return replacement;
      }
    });

    // Returns false even though the table and fixer have been added.
    return false;
  }

  @Override
  public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
    if (editor.getExistingElement() != null && TAG_NAME.equals(editor.getExistingElement().getTagName()))
      return true;
    return false;
  }
}
