/*
 * Holds an editable component, usually a combo box, in the centre of a BorderLayout. When the
 * panel is set not editable, that component is swapped for a read-only text field. Borders and
 * colours set on the panel are passed to both children so the swap keeps the look, while the panel
 * itself stays transparent. containsTextField records which child is currently added, making each
 * switch do nothing when it is already in that state.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.IContainerComponent;
import com.tallarix.common.oglml.widgets.StyledListCellRenderer;
import com.tallarix.swingbean.RossTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ComboTextPanel extends JPanel implements IContainerComponent {
  private static final long serialVersionUID = 1L;

  private boolean containsTextField = false;
  private JComponent comboBoxComponent = null;
  private JTextField textField = null;

  public ComboTextPanel(JComponent editableComponent)
  {
    this(editableComponent, null);
  }

  public ComboTextPanel(JComponent editableComponent, IControlFormatter cf) {
    setOpaque(false);

    comboBoxComponent = editableComponent;

    // A combo box without a StyledListCellRenderer gets one built from the formatter, which is
    // null when the one-argument constructor is used.
    if(editableComponent instanceof JComboBox)
    {
      JComboBox combo = (JComboBox)editableComponent;
      if(!(combo.getRenderer() instanceof StyledListCellRenderer)) {
        combo.setRenderer(new StyledListCellRenderer(cf));
      }
    }

    textField = new RossTextField();
    textField.setEditable(false);
    // These calls go through the overrides below, copying the text field's default colours onto
    // the text field and the editable component alike.
    setBackground(textField.getBackground());
    setForeground(textField.getForeground());

    setLayout(new BorderLayout());
    //Edit box.
    add(comboBoxComponent, BorderLayout.CENTER);
  }

  public void setBorder(Border border) {
    // Once an editable component exists, the border is given to both children instead of the
    // panel, and getBorder reports the component's border to match.
    if(comboBoxComponent != null) {
      comboBoxComponent.setBorder(border);
      textField.setBorder(border);
    }
    else {
      super.setBorder(border);
    }
  }

  public Border getBorder() {
    if(comboBoxComponent != null) {
      return comboBoxComponent.getBorder();
    }
    return super.getBorder();
  }

  /**
   * Starts true because the panel first shows the editable component.
   */
  private boolean isEditable = true;

  /**
   * Swap for a read only text field when not editting
   * @param editable
   */
  public void setEditable(boolean editable) {
    isEditable = editable;
    if(editable) {
      switchToComboBox();
    }
    else {
      switchToTextField();
    }
  }

  public boolean isEditable() {
    return isEditable;
  }

  public void setText(String text) {
    // The text appears only while the panel is not editable; the combo box's own value is left
    // untouched.
    if (textField != null) {
      textField.setText(text);
    }
  }

  private void switchToTextField() {
    if (!containsTextField) {
      remove(comboBoxComponent);
      add(textField, BorderLayout.CENTER);
      containsTextField = true;

      // invalidate marks the layout stale, and hiding then showing a visible panel makes its
      // container refresh with the new child.
      invalidate();

      if (isVisible()) {
        setVisible(false);
        setVisible(true);
      }
    }
  }

  private void switchToComboBox() {
    if (containsTextField) {
      remove(textField);
      add(comboBoxComponent, BorderLayout.CENTER);
      containsTextField = false;
      invalidate();

      if (isVisible()) {
        setVisible(false);
        setVisible(true);
      }
    }
  }

  public void setBackground(Color bg) {
    super.setBackground(bg);
    // The null checks matter because JPanel's own constructor can call these overrides before the
    // fields are assigned.
    if (textField != null) {
      textField.setBackground(bg);
    }
    if(comboBoxComponent != null)
    {
      comboBoxComponent.setBackground(bg);

      // An editable combo box draws its text in its editor component, so that component needs the
      // colour too.
      if(comboBoxComponent instanceof JComboBox)
      {
        ((JComboBox)comboBoxComponent).getEditor().getEditorComponent().setBackground(bg);
      }
    }
  }

  public void setForeground(Color fg) {
    super.setForeground(fg);
    if (textField != null) {
      textField.setForeground(fg);
    }
    if(comboBoxComponent != null)
    {
      comboBoxComponent.setForeground(fg);

      if(comboBoxComponent instanceof JComboBox)
      {
        ((JComboBox)comboBoxComponent).getEditor().getEditorComponent().setForeground(fg);
      }
    }
  }

  /**
   * Every opacity request is ignored, and the constructor's call also lands here.
   */
  public void setOpaque(boolean isOpaque)
  {
    // cells are always transparent
    super.setOpaque(false);
  }

  /**
   * Returns both children whether or not each is currently added, with the text field first.
   */
  public Component[] getSubComponents() {
    Component[] subComponents = new Component[2];
    subComponents[0] = textField;
    subComponents[1] = comboBoxComponent;
    return subComponents;
  }
}
