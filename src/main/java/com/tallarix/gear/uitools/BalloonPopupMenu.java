/*
 * Presents a button as a data view and registers that button as the trigger of a balloon tip. The
 * balloon's contents are built on demand by the shared parameter source's menu builder for this
 * view's context, from the menu ID, OGLML flag and tab position given at construction. The
 * constructor wires the trigger and owner before calling initComplete.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.gear.dashlight.AbstractDataView;
import com.tallarix.gear.dashlight.DataView;
import com.tallarix.gear.dashlight.LabelInfo;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;

public class BalloonPopupMenu extends AbstractDataView implements DataView {

  private JButton button;

  private BalloonTipControl balloonControl = null;

  private int staticMenuID;

  private LabelInfo label = new LabelInfo();

  private boolean allowOGLML = false;

  private int tabPosition;

  public BalloonPopupMenu(String text, IStyledElementContext context, IParamViewManager manager, int staticMenuID, boolean allowOGLML, int tabPosition) {
    super(context, manager);

    this.tabPosition = tabPosition;

    this.allowOGLML = allowOGLML;

    this.staticMenuID = staticMenuID;

    button = new JButton(text);

    // Field initialisers have already reset balloonControl to null here, so the control is always
    // created at this point.
    if (balloonControl == null) {
      createBalloonControl();
    }
    
    balloonControl.addTrigger(button);
    balloonControl.setOwner(context);
    initComplete();
  }

  /**
   * Closes the balloon before the base view closes.
   */
  public void close() {
    if (balloonControl != null) {
      balloonControl.close();
    }
    super.close();
  }

  protected void createBalloonControl() {

    // The anonymous subclass forwards content creation back to this view, so a subclass overriding
    // createBalloonContents changes what the balloon shows.
    balloonControl = new BalloonTipControl() {
      protected Component createBalloonContents() {
        return BalloonPopupMenu.this.createBalloonContents();
      }
    };
  }

  protected Component createBalloonContents() {
    return DefaultParamSource.getParamSource().getMenuBuilder(getContext()).getMenu(getContext(), staticMenuID, allowOGLML, tabPosition);
  }

  public BalloonTipControl getBalloonControl() {
    if (balloonControl == null) {
      createBalloonControl();
    }
    return balloonControl;
  }

  /**
   * The editable state has no effect on this view.
   */
  public void setEditable(boolean editable) {

  }

  public LabelInfo getLabelText() {
    return label;
  }

  public int getFillHint() {
    return DataView.FILL_NONE;
  }

  public JComponent getControl() {
    return button;
  }

  public String getID() {
    // No identifier is given for this view.
    return null;
  }
}
