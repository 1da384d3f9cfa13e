/*
 * Builds the attribute editor for a param element that does not sit directly inside a params
 * element. The element's oid and optional contextid are resolved against a styled element context,
 * and the parameter is looked up through the default param source. A ParamViewEditor, a task list
 * editor and a runtasksonload boolean editor are then placed in the Tag Attributes category.
 * Without a param source, or when setup throws an OGLMLException, a placeholder sub-editor
 * reporting the missing parameter is added instead.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.GeneralTagEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.TaskListEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.dashlight.contexts.IParamSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParamViewEditorProvider implements ITagEditorProvider {

  private static Logger cat = LoggerFactory.getLogger(ParamViewEditorProvider.class);

  /**
   * Returns false without changes when canEdit rejects the element or ParamViewEditor.FIXER_ID is
   * already registered, and true once either editor path has run. The placeholder reports that
   * same ID, so a repeat call after it stops at the first check.
   */
  @Override
  public boolean addAttributesToEditor(IOGLMLEditor editor,
                                       ISelectionAcceptor target,
                                       ISelectionDropEvent event) {
    // it was already done by us (is this possible)
    if (editor.isFixerRegistered(ParamViewEditor.FIXER_ID))
      return false;

    if (!canEdit(editor, target, event))
      return false;

    // Defaults to the acceptor's context. The edited JComponent's ViewContext client property
    // replaces it when that property holds an IStyledElementContext.
    IStyledElementContext context = target.getContext();
    Element existing = editor.getExistingElement();

    // lets check if the thing being edited is a component and not the param tag.
    // This only works if we have a proper context, otherwise it will revert
    // to the main document context.
    Component edited = editor.getComponentBeingEdited();
    if (edited != null && edited instanceof JComponent) {
      Object myCtx = ((JComponent)edited).getClientProperty("ViewContext");
      if (myCtx instanceof IStyledElementContext) {
        context = (IStyledElementContext) myCtx;
      }
    }

    // A null or empty fixed oid becomes "0", so OIDUtils.getFrom always receives text and the
    // placeholder can still name an ObjectID.
    String oidStr = BasicIDFixer.fix(existing.getAttribute("oid"), context);
    if (oidStr == null || oidStr.isEmpty())
      oidStr = "0";

    final ObjectID oid = OIDUtils.getFrom(oidStr);

    // Without a param source only the placeholder is added.
    IParamSource source = DefaultParamSource.getParamSource();
    if (source != null) {
      String contextStr = null;
      if (existing != null && existing.hasAttribute("contextid")) {
        contextStr = BasicIDFixer.fix(existing.getAttribute("contextid"), context);
      }

      // Only an explicit contextid moves the lookup: DeviceContextMatcher resolves the fixed id to
      // a root context, and otherwise the view context is used.
      IStyledElementContext altContext = context;
      ContextMatcher contextMatcher = new DeviceContextMatcher();
      if (contextStr != null) {
        // if we have an explicit context id to use, lets get the root context
        altContext = contextMatcher.getRoot(context, contextStr);
      }

      Param<?> param = source.getParam(altContext, oid);

      ParamViewEditor pve = new ParamViewEditor();

      try {
        pve.init(altContext, oid, param, editor.getExistingElement());

        // Make it so we are allowed to perform custom XML fixes
        editor.addReplacementFixer(pve);

        JPanel panel = editor.getComponentForCategory("Tag Attributes", pve.getName());

        AbstractOGLMLEditor.addText(panel, "Parameter Settings", true);

        AbstractOGLMLEditor.addParameter(panel, null, pve.getComponent(), true, true);

        // The task list offers two commands: the parameter value and its text form.
        CommandComboOption[] paramCommands = new CommandComboOption[]{
           new CommandComboOption("Parameter Value","this.getValue()", null, null,null),
           new CommandComboOption("Parameter Value (as text)","this.getValueAsString()", null, null,null)
        };

        // The task list is initialised with the view context, not altContext, and is registered as
        // a separate replacement fixer.
        TaskListEditor tle = new TaskListEditor("task", paramCommands, true);

        tle.init(context, editor.getExistingElement());
        AbstractOGLMLEditor.addParameter(panel, null, tle.getComponent(), true, true);
        editor.addReplacementFixer(tle);

        GeneralTagEditor execTasksOnLoad = new GeneralTagEditor(null, new String[] {"Run Tasks Onload"}, new String[] {"runtasksonload"}, new String[] { IAttributeDescriptor.CLASS_BOOLEAN }, GeneralTagEditor.TextContentType.None);
        execTasksOnLoad.addAttributesToEditor(editor, target, event);

        return true;
      } catch (OGLMLException e) {
        // Any OGLMLException from setup is logged at debug level and control falls through to the
        // placeholder, so the method still returns true.
        cat.debug("Unable to add parameter editor for " + oid, e);
      }
    }

    // Placeholder that leaves the replacement unchanged, shows a centred label naming the oid, and
    // reports ParamViewEditor.FIXER_ID.
    editor.addSubEditor(new ISubOGLMLEditor() {
      @Override
      public Element fixReplacement(IOGLMLEditor editor, Element replacement) throws OGLMLException {
        return replacement;
      }

      @Override
      public Component getComponent() {
        return new JLabel("Unable to locate parameter.  Please verify that paramter " + oid.toString() + " exists.", JLabel.CENTER);
      }

      @Override
      public String getName() {
        return "Missing Parameter " + oid.toString();
      }

      @Override
      public String getFixerID() {
        //We still need to do "XML fixes", despite being unable to locate the parameter
        return ParamViewEditor.FIXER_ID;
      }

    });

    return true;
  }

  /**
   * True only for an existing param element whose parent is not a params element; a null existing
   * element gives false.
   */
  @Override
  public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
    Element existing = editor.getExistingElement();
    if (existing != null) {
      boolean isParam = "param".equals(existing.getTagName());

      if (!isParam) {
        return false;
      } else {
        //Don't edit the same tag within itself
        Node parentNode = existing.getParentNode();
        if (parentNode instanceof Element && ((Element) parentNode).getTagName().equals("params")) {
          return false;
        }
        
        return true;
      }
    }
    return false;
  }

}
