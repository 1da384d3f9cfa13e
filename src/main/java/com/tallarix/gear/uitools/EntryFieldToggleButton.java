/*
 * Wraps a two-state Swing control, either a check box or a toggle button, as an entry field whose
 * value is one of two NamedChoice values: the false choice and the true choice. The constructor
 * builds and sizes the control, sets its selection from the initial value, and attaches either a
 * click listener or a press/release listener that pushes the matching choice through
 * setValue(value, true). updateChoices can later swap the pair, reposting itself to the event
 * dispatch thread when called from another thread. updateControls then syncs the selection, label,
 * tooltip and width with the current value. The static factories wrap the field in int-backed or
 * string-backed adapters.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.swingbean.RossToggleButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class EntryFieldToggleButton extends EntryField<NamedChoice> implements ICanUpdateChoices {

    private NamedChoice trueValue;
    private NamedChoice falseValue;
    /**
     * Holds either a JCheckBox or a RossToggleButton; updateControls branches on which one it is.
     */
    private AbstractButton checkBox;

    private IControlFormatter controlFormatter;

    public static EntryFieldIntToNamedChoice createIntToggle(Integer theValue, NamedChoice trueVal, NamedChoice falseVal, IControlFormatter cf,
                                                  boolean showCheckBox, boolean instantOff) {
        // theValue must be non-null because intValue() is called on it; the choice gets the int as
        // its value and its decimal text as its name, e.g. 5 becomes value 5 with name "5".
        EntryFieldToggleButton entryField = new EntryFieldToggleButton(new NamedChoice(theValue.intValue(), theValue.toString()), trueVal,
                                                                       falseVal, cf, showCheckBox, instantOff);
        return new EntryFieldIntToNamedChoice(theValue, entryField);
    }
    
    public static EntryFieldStringToNamedChoice createStringToggle(String theValue, NamedChoice trueVal, NamedChoice falseVal, IControlFormatter cf,
            boolean showCheckBox, boolean instantOff) {
        // theValue must be non-null here too, since toString() is called on it.
        EntryFieldToggleButton entryField = new EntryFieldToggleButton(new NamedChoice(theValue, theValue.toString()), trueVal, falseVal, cf,
                                                                       showCheckBox, instantOff);
        return new EntryFieldStringToNamedChoice(theValue, entryField);
   }

    /**
     * Creates a check box (true) or a toggle button (false).
     * With instantOff the value is the true value only while the mouse is pressed.
     */

    public EntryFieldToggleButton(NamedChoice theValue, NamedChoice trueVal, NamedChoice falseVal, IControlFormatter cf,
                                     boolean showCheckBox, boolean instantOff) {
        super();
        this.controlFormatter = cf;
        trueValue = trueVal;
        falseValue = falseVal;

        // The toggle button starts out labelled with the true choice's name.
        checkBox = showCheckBox ? new JCheckBox() : new RossToggleButton(trueVal.getName());
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        // Measured before any label change and zero when there is no icon; it is added to the
        // widest label width below.
        int iconWidth = checkBox.getIcon() != null ? checkBox.getIcon().getIconWidth() + checkBox.getIconTextGap()  : 0;
       
        if (showCheckBox == true) {
            // Uses the icon's height when there is an icon, else the preferred height, and applies
            // it to the minimum, maximum, preferred and current sizes so layouts cannot stretch
            // the box vertically.
            int iconHeight = (int)checkBox.getPreferredSize().getHeight();
            if (checkBox.getIcon() != null) {
                iconHeight = checkBox.getIcon().getIconHeight();
            }
            checkBox.setMinimumSize(new Dimension((int)checkBox.getMinimumSize().getWidth(), iconHeight));
            checkBox.setMaximumSize(new Dimension((int)checkBox.getMaximumSize().getWidth(), iconHeight));
            checkBox.setPreferredSize(new Dimension((int)checkBox.getPreferredSize().getWidth(), iconHeight));
            checkBox.setSize(new Dimension((int)checkBox.getSize().getWidth(), iconHeight));
        } else {
            // Measures the preferred width under each label in turn, each with a trailing space,
            // so the button fits the longer label and keeps its width when toggled; e.g. labels of
            // 60 and 80 px with a 16 px icon and a 4 px gap give 100 px.
            checkBox.setText(controlFormatter.removeFormatInfo(trueVal.getName()) + " ");
            int trueWidth = (int)checkBox.getPreferredSize().getWidth();
            checkBox.setText(controlFormatter.removeFormatInfo(falseVal.getName()) + " ");
            int falseWidth = (int)checkBox.getPreferredSize().getWidth();
            int maxWidth =  Math.max(trueWidth, falseWidth) + iconWidth;
            checkBox.setPreferredSize(new Dimension(maxWidth, (int) checkBox.getPreferredSize().getHeight()));
            // The maximum width is unbounded, so layouts may widen the button but keep its height.
            checkBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int) checkBox.getMaximumSize().getHeight()));
        }
        // Initial selection compares value strings, whereas updateControls compares the choices
        // with equals.
        checkBox.setSelected(theValue.getValueString().equals(trueValue.getValueString()));
        // setEditable is overridden to enable checkBox, so this call has to come after checkBox is
        // created.
        setEditable(true);
        setValue(theValue);
        
        
        if (!instantOff) {
            checkBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Picks the choice that matches the new selection state; the equals check
                    // skips re-setting an unchanged value, and the null check covers a missing
                    // choice.
                    NamedChoice newValue = falseValue;
                    if (checkBox.isSelected()) {
                        newValue = trueValue;
                    }
                    if (newValue != null && !newValue.equals(getValue())) {
                        setValue(newValue, true);
                    }
                }
            });
        } else {
            // Momentary mode: the value is the true choice while the mouse button is held and
            // returns to the false choice on release.
            checkBox.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!trueValue.equals(getValue())) {
                        setValue(trueValue, true);
                    }
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (!falseValue.equals(getValue())) {
                        setValue(falseValue, true);
                    }
                }
            });
        }
        
    }
    
    @Override
    public boolean updateChoices(final NamedChoice[]newChoices, final int indexHint) {
        // Off the event dispatch thread, this reschedules the call and returns true at once, even
        // if the later call rejects the array.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateChoices(newChoices, indexHint);
                }
            });
            return true;
        }
        // Two choices map to false = [0] and true = [1]. One choice becomes the true value, and
        // the false value is a copy one lower with the same name, e.g. (3, "On") gives (2, "On").
        // Longer even arrays are read in pairs selected by indexHint; e.g. length 6 with hint 1
        // gives false = [2] and true = [3].
        if (newChoices.length==2) {
            falseValue = newChoices[0];
            trueValue = newChoices[1];
        } else if (newChoices.length==1) {
            falseValue = new NamedChoice(newChoices[0].getValue()-1, newChoices[0].getName());
            trueValue = newChoices[0];
        } else if (newChoices.length>2 && (newChoices.length%2)==0) {
            // A hint beyond the last pair leaves the current pair unchanged, but the controls are
            // still refreshed and the method returns true.
            if(newChoices.length >= (indexHint+1)*2) {
                falseValue = newChoices[indexHint*2];
                trueValue = newChoices[indexHint*2+1];
            }
        } else {
            // An empty array or an odd length above one is rejected.
            return false;
        }
        updateControls();
        return true;
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        // Keeps the control's enabled state in step with the editable flag.
        checkBox.setEnabled(editable);
    }

    /**
     * Left empty so the control's border is never changed.
     */
    @Override
    protected void setAppropriateBorder() {

    }

    public int getTrueValue() {
        return trueValue.getValue();
    }
    
    public int getFalseValue() {
        return falseValue.getValue();
    }

    @Override
    public JComponent getControl() {
        return (JComponent) checkBox;
    }

    @Override
    public JComponent getEditingControl() {
        // There is no separate editor; the toggle itself does the editing.
        return null;
    }

    @Override
    public String getSetting() {
        if (checkBox.isSelected()) {
            return String.valueOf(trueValue.getValue());
        } 
        return String.valueOf(falseValue.getValue());

    }

    // These are syntactically different on a JCheckBox and a JToggleButton
    @Override
    public void updateControls() {
        // Captured before formatControl can swap the icon, so that any width change can be applied
        // below.
        int oldIconWidth = checkBox.getIcon() != null ? checkBox.getIcon().getIconWidth() + checkBox.getIconTextGap() :  0;
        checkBox.setSelected(trueValue.equals(getValue()));
        if (checkBox instanceof JCheckBox) {
            // we don't need to format anything on a JCheckBox
        } else {
            if (checkBox.isSelected()) {
                // The label shows the current choice's name with format info removed. The tooltip
                // mirrors the label and is cleared when the label is empty, and formatControl then
                // applies formatting from the raw name.
                checkBox.setText(controlFormatter.removeFormatInfo(trueValue.getName()));
                String toolTipText = checkBox.getText();
                if (toolTipText != null && !toolTipText.isEmpty()) {
                    checkBox.setToolTipText(toolTipText);
                }
                else {
                    checkBox.setToolTipText(null);
                    }
                controlFormatter.formatControl(trueValue.getName(), checkBox);
            } else {
                checkBox.setText(controlFormatter.removeFormatInfo(falseValue.getName()));
                String toolTipText = checkBox.getText();
                if (toolTipText !=null && !toolTipText.isEmpty()) {
                    checkBox.setToolTipText(toolTipText);
                }
                else {
                    checkBox.setToolTipText(null);
                }
                controlFormatter.formatControl(falseValue.getName(), checkBox);
            }
            int newIconWidth = checkBox.getIcon() != null ?  checkBox.getIcon().getIconWidth() + checkBox.getIconTextGap() : 0;
            if (oldIconWidth != newIconWidth) {
                // Shifts the preferred width by the change in icon width, e.g. 0 to 20 adds 20 px.
                // The minimum is pinned to the preferred size, and the current size grows only
                // when it is narrower.
                checkBox.setPreferredSize(new Dimension((int) checkBox.getPreferredSize().getWidth() + (newIconWidth - oldIconWidth), (int) checkBox.getPreferredSize().getHeight()));
                checkBox.setMinimumSize(checkBox.getPreferredSize());
                if (checkBox.getSize().getWidth() < checkBox.getPreferredSize().getWidth()) {
                    checkBox.setSize(checkBox.getPreferredSize());
                }
            }
        }
    }

}
