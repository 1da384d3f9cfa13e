/*
 * Insert handler offering a "Parameter View" entry that is available only inside a device page.
 * Every device-dependent method first walks the acceptor's context chain up to a
 * DevicePageContext. createBaseTag produces a bare param element, and addAttributesToEditor adds
 * no UI of its own.
 */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.ToolbarCategories;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.Device;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class SimplifiedParamInsertHandler implements IInsertHandler {
  public static final String FIXER_ID = SimplifiedParamInsertHandler.class.getName();

  /**
   * Always returns false. When no device page encloses the target, it registers a fixer whose
   * fixReplacement returns null instead of the replacement; the FIXER_ID check limits this to once
   * per editor.
   */
  @Override
  public boolean addAttributesToEditor(IOGLMLEditor editor,
                                       ISelectionAcceptor target,
                                       ISelectionDropEvent event) {
    if (editor.isFixerRegistered(FIXER_ID))
      return false;

    Device device = getDevice(target);
    if (device == null) {
      editor.addReplacementFixer(new IReplacementFixer() {
        @Override
        public Element fixReplacement(IOGLMLEditor editor,
                                      Element replacement) throws OGLMLException {
          return null;
        }

        @Override
        public String getFixerID() {
          return FIXER_ID;
        }
      });
    }

    return false;
  }

  /**
   * Climbs getParentContext from the target's context until it reaches a DevicePageContext; if the
   * chain ends first, the result is null.
   */
  public Device getDevice(ISelectionAcceptor target) {
    IStyledElementContext ctx = target.getContext();

    while (ctx != null && !(ctx instanceof DevicePageContext)) {
      ctx = ctx.getParentContext();
    }

    if (ctx instanceof DevicePageContext)
      return ((DevicePageContext)ctx).getDevice();
    else
      return null;
  }

  @Override
  public boolean canInsert(ISelectionAcceptor target) {
    Device device = getDevice(target);

    if (device == null)
      return false;

    return true;
  }

  @Override
  public String getName() {
    return "Parameter View";
  }

  /**
   * Without a device the result is null. Otherwise it is a new param element with no attributes,
   * created in the target element's document but not yet attached anywhere.
   */
  @Override
  public Element createBaseTag(ISelectionAcceptor target) {
    Device device = getDevice(target);
    if (device == null)
      return null;

    return target.getElement().getOwnerDocument().createElement("param");
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getTypeDescription() {
    return null;
  }

  @Override
  public ToolbarCategories.Category getCategory() {
    return null;
  }

}
