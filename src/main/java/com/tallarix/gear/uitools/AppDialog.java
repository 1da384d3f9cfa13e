/*
 * Shows a dialog that centres itself over its owner window each time it is made visible.
 * Constructors without an owner use a shared static default Frame, which starts as an unshown
 * frame centred on the screen. That owner is read at construction, so setDefaultOwner only affects
 * dialogs built after the call.
 */
package com.tallarix.gear.uitools;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

public class AppDialog extends JDialog {
  private static final long serialVersionUID = 1L;

  private static Frame defaultOwner = createDefaultFrame();

  public AppDialog() {
    super(defaultOwner);
  }

  public AppDialog(boolean modal) {
    super(defaultOwner, modal);
  }

  public AppDialog(String title) {
    super(defaultOwner, title);
  }

  public AppDialog(String title, boolean modal) {
    super(defaultOwner, title, modal);
  }

  public AppDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
  }

  public void setVisible(boolean visible) {
    if (visible) {
      Window window = getOwner();
      if (window != null) {
        Point p = null;
        // getLocationOnScreen needs a window that is on screen, so a hidden owner, such as the
        // default frame, falls back to getLocation.
        if (window.isVisible()) {
          p = window.getLocationOnScreen();
        }
        else {
          p = window.getLocation();
        }
        // Example: an owner at x 100 with width 400 and a dialog of width 200 gives x = 100 + (400
        // - 200) / 2 = 200.
        setLocation((int)(p.getX() + (window.getWidth() - getWidth()) / 2),
                    (int)(p.getY() + (window.getHeight() - getHeight()) / 2));
      }
    }
    super.setVisible(visible);
  }

  private static Frame createDefaultFrame() {
    Frame frame = new Frame();
    frame.pack();
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    frame.setLocation((screen.width - frame.getWidth()) / 2,
                      (screen.height - frame.getHeight()) / 2);
    return frame;
  }

  public static void setDefaultOwner(Frame frame) {
    if (frame != null) {
      defaultOwner = frame;
    }
    else {
      // Passing null installs a fresh centred frame, so later dialogs never get a null default
      // owner.
      defaultOwner = createDefaultFrame();
    }
  }

  public static Frame getDefaultOwner() {
    return defaultOwner;
  }

  public void dispose(boolean success) {
    dispose();
  }

}
