/*
 * Edits an IPv4 address held as an int through an IPAddressTextField. Commits from the text field
 * reach setValue through its value property listener, and pressing Enter forces a commit.
 * updateControls writes the stored int back only when the displayed text no longer matches its
 * string form.
 */
package com.tallarix.gear.uitools;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

public class EntryFieldIPAddressText extends EntryField<Integer>
{
    private IPAddressTextField  textField;

    public EntryFieldIPAddressText(int ipAddress)
    {
        textField = new IPAddressTextField(ipAddress);
        textField.setHorizontalAlignment(JFormattedTextField.CENTER);
        // The width fits the longest dotted address plus the field's left and right insets, capped
        // at EntryFieldFilePicker.MAX_PREFERRED_WIDTH (250); the height stays as the field
        // computes it.
        int wantedWidth = textField.getFontMetrics(textField.getFont()).stringWidth("255.255.255.255") + textField.getInsets().left + textField.getInsets().right;
        if (wantedWidth > EntryFieldFilePicker.MAX_PREFERRED_WIDTH) wantedWidth = EntryFieldFilePicker.MAX_PREFERRED_WIDTH;
        textField.setPreferredSize(new Dimension(wantedWidth, (int) textField.getPreferredSize().getHeight()));

        setEditable(true);

        // The initial model value is whatever the text field parsed from the constructor argument.
        setValue(((Integer) textField.getValue()));
        // Each value committed in the field is stored through setValue.
        textField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                setValue((Integer) evt.getNewValue(), true);
            }
        });

        textField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                super.keyPressed(e);
                // Enter commits the typed text at once; text that does not parse leaves the value
                // unchanged.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    try
                    {
                        textField.commitEdit();
                    }
                    catch (ParseException pe)
                    {
                        // not valid. No change.
                    }
                }
            }
        });

    }

    @Override
    public void setEditable(boolean editable)
    {
        textField.setEditable(editable);
        super.setEditable(editable);
    }

    public JComponent getControl()
    {
        return textField;
    }

    @Override
    public JComponent getEditingControl()
    {
        return textField;
    }

    @Override
    public String getSetting()
    {
        return IPAddressTextField.convertToString(getValue().intValue());
    }

    @Override
    public void updateControls()
    {
        // Writes back only when the text differs from the value's string form, so matching text is
        // not replaced.
        if (!textField.getText().equals(getSetting()))
            textField.setValue(getValue());
    }

    /**
     * Text that does not parse is dropped without changing the stored value.
     */
    public void commitEdit()
    {
        try
        {
            textField.commitEdit();
        }
        catch (ParseException t)
        {
            // not valid. No change.
        }
    }

}
