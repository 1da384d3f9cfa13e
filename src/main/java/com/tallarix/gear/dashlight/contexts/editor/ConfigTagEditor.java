/*
 * Supplies the attribute editor for a config element whose parent is a param element, when no drop
 * event is involved. canEdit decides whether it applies, and addAttributesToEditor then shows the
 * key attribute with either a single-line or an ogScript text editor.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;

import org.w3c.dom.Element;

public class ConfigTagEditor implements ITagEditorProvider
{
    /**
     * Fixer id shared by both editors; while a fixer with this id is registered,
     * addAttributesToEditor adds nothing and returns false.
     */
    public static final String FIXER_ID = ConfigTagEditor.class.getName();

    private static final String[] attributes = { "key", };
    private static final String[] names = { "Key", };
    private GeneralTagEditor regularEditor;
    private GeneralTagEditor scriptEditor;

    public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target,
            ISelectionDropEvent event)
    {
        if (editor.isFixerRegistered(FIXER_ID))
            return false;

        // Both editors are built on first use and reused for later calls on this instance.
        if (regularEditor == null)
            regularEditor = new GeneralTagEditor(FIXER_ID, names, attributes,
                    GeneralTagEditor.TextContentType.SingleLine);
        if (scriptEditor == null)
            scriptEditor = new GeneralTagEditor(FIXER_ID, names, attributes, GeneralTagEditor.TextContentType.ogScript);

        // The ogScript editor is chosen only when the existing element's key is exactly w.model;
        // any other key, or no existing element, gets the single-line editor.
        if (editor.getExistingElement() != null
                && "w.model".equals(editor.getExistingElement().getAttribute("key")))
            return scriptEditor.addAttributesToEditor(editor, target, event);
        else
            return regularEditor.addAttributesToEditor(editor, target, event);
    }

    public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event)
    {
        Element targetElement = editor.getExistingElement();
        if (targetElement != null
                && targetElement.getParentNode() instanceof Element
                && "param".equals(((Element) targetElement.getParentNode()).getTagName())
                && event == null)
        {
            // The tag name is compared without regard to case, so Config or CONFIG also match.
            return targetElement.getTagName().toLowerCase().equals("config");
        }
        else
            return false;
    }
}
