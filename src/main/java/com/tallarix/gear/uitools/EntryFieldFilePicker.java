/*
 * Picks a file path through a file chooser and shows it in a read-only text field with a browse
 * button and an optional clear button. The stored value changes only through the chooser or the
 * clear button. showChooser seeds the chooser from the current value and converts the chosen file
 * to a URI string, an absolute path or a context-relative path, depending on the absolute and
 * noURI flags. updateControls copies the value into the text field unless noText is set.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.ContextUtils;
import com.tallarix.swingbean.RossTextField;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;
import com.tallarix.swingbean.chooser.FileChooserFactory;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class EntryFieldFilePicker extends EntryField<String>
{
    public static final int     MAX_PREFERRED_WIDTH    = 250;
    public static final int     MAX_LENGTH_UNLIMITED   = -1;

    private JTextField          textField;
    private JButton             button;
    private JPanel              combinedPanel;

    private IFileChooser        chooser                = null;

    private boolean             images;
    private IStyledElementContext      context;
    private String []           fileTypes;
    /**
     * absolute stores a plain path or file: URI without resolving through the context; noURI
     * stores the chosen file's absolute path; save opens a save dialog; noText leaves the text
     * field untouched.
     */
    private boolean             absolute;
    private boolean             noURI;
    private boolean             save;
    private boolean             noText;

    public EntryFieldFilePicker(String value, IStyledElementContext context, String[] fileTypes, String buttonStyle, String textStyle, String buttonName, boolean images, boolean showClear, boolean absolute, boolean noURI, boolean save, boolean notext)
    {
        super();

        this.absolute = absolute;
        this.noURI = noURI;
        this.context = context;
        this.fileTypes = fileTypes;
        this.save = save;
        this.images = images;
        this.noText = notext;

        combinedPanel = new JPanel(new BorderLayout());

        textField = new RossTextField(value);
        // Typing is blocked, so the value can change only through the buttons.
        textField.setEditable(false);

        // borrow the colours from the UIManager
        Color myBGColor = UIManager.getColor("TextField.inactiveBackground");
        Color myFGColor = UIManager.getColor("TextField.inactiveForeground");

        // Both inactive colours are applied together or not at all.
        if (myBGColor != null && myFGColor != null)
        {
            textField.setBackground(myBGColor);
            textField.setForeground(myFGColor);
        }

        // A style name is wrapped in angle brackets before being passed to the context's control
        // formatter.
        if (textStyle != null)
            context.getControlFormatter().formatControl("<" + textStyle + ">", textField);

        if (buttonName != null)
            button = new JButton(buttonName);
        else button = new JButton("Browse\u2026");
        button.setMargin(new Insets(2,6,2,6));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showChooser();
            }
        });

        if (buttonStyle != null)
            context.getControlFormatter().formatControl("<" + buttonStyle + ">", button);

        combinedPanel.add(textField, java.awt.BorderLayout.CENTER);
        combinedPanel.add(button, java.awt.BorderLayout.EAST);

        if (showClear)
        {
            ImageIcon deleteIcon = null;

            try
            {
                // If the icon cannot be read, the clear button is still added, just without an
                // icon.
                deleteIcon = new ImageIcon(ImageIO.read(ExistingElementOGLMLEditor.class.getResource("images/delete-node.png")));
            }
            catch (IOException e)
            {
            }

            JButton button = new JButton(deleteIcon);
            button.setFocusable(false);
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setBorderPainted(false);
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Clearing stores an empty string, not null.
                    setValue("", true);
                }
            });

            // clear button on the left
            combinedPanel.add(button, java.awt.BorderLayout.WEST);
        }

        // Called after the button exists, because the setEditable override enables or disables it.
        setEditable(true);

        setValue(value);
    }

    public void showChooser()
    {
        // The chooser is built once and kept, so the filter is set only the first time.
        if (chooser == null)
        {
            chooser = FileChooserFactory.createFileChooser(null, null, images);

            // first entry is the filter description, the rest are extensions
            if (fileTypes != null && fileTypes.length > 1)
            {
                // Element 0 is the description and the rest are extensions, lower-cased with any
                // leading dot removed: {"Images", ".PNG", "jpg"} gives the extensions png and jpg.
                // A single-element array sets no filter.
                String [] types = new String[fileTypes.length - 1];
                for (int i = 1; i < fileTypes.length; ++i)
                {
                    String extension = fileTypes[i].toLowerCase();
                    if (extension.startsWith("."))
                        extension = extension.substring(1);
                    types[i - 1] = extension;
                }
                chooser.setFileFilter(new ExtendedFileNameExtensionFilter(fileTypes[0], types));
            }

        }

        File file = null;
        if (absolute)
        {
            String value = getValue();
            // A value starting with file:/, in any case, is read as a URI; a malformed URI leaves
            // file null, so nothing is preselected.
            if (value != null && value.toLowerCase().startsWith("file:/"))
            {
                try
                {
                    file = new File(new URI(value));
                }
                catch (URISyntaxException urie)
                {

                }
            }
            else if (value != null)
                file = new File(value);

            if (file != null)
            {
                chooser.setCurrentDirectory(file.getParentFile());
                chooser.setSelectedFile(file);
            }
        }
        else
        {
            // Relative values are resolved through the context. An existing parent folder means
            // the directory is opened, or the file is selected in its folder; otherwise the
            // chooser falls back to the directory the context gives.
            file = ContextUtils.getAsFile(context, getValue());

            if (file != null && file.getParentFile() != null && file.getParentFile().exists())
            {
                if (file.isDirectory()) chooser.setCurrentDirectory(file);
                else
                {
                    chooser.setCurrentDirectory(file.getParentFile());
                    chooser.setSelectedFile(file);
                }
            }
            else
            {
                File directory = ContextUtils.getDirectory(context, getValue());
                if (directory != null) chooser.setCurrentDirectory(directory);
            }
        }

        boolean result = false;
        // The dialog is parented to the window containing the panel; only the approve option
        // counts as a choice.
        if (save) result = chooser.showSaveDialog(SwingUtilities.getWindowAncestor(combinedPanel), true) == JFileChooser.APPROVE_OPTION;
        else
            result = chooser.showOpenDialog(SwingUtilities.getWindowAncestor(combinedPanel)) == JFileChooser.APPROVE_OPTION;

        if (result)
        {
            URI uri = chooser.getSelectedFile().toURI();

            String str = uri.toASCIIString();
            // noURI takes precedence over absolute; with neither flag set, the URI is made
            // relative through the context.
            if (noURI) str = chooser.getSelectedFile().getAbsolutePath();
            else if (!absolute) str = ContextUtils.getRelativePath(context, uri);

            // An unchanged path is not stored again.
            if (!str.equals(getValue())) setValue(str, true);
        }
    }

    @Override
    public void setEditable(boolean editable)
    {
        button.setEnabled(editable);
        super.setEditable(editable);
    }

    public void updateControls()
    {
        // Skipped when noText is set, so the field keeps its initial text; it is also skipped when
        // the text already matches.
        if (!textField.getText().equals(getValue()) && !noText) textField.setText(getValue());
    }

    public JComponent getControl()
    {
        return combinedPanel;
    }

    @Override
    public String getSetting()
    {
        return getValue();
    }

    @Override
    public JComponent getEditingControl()
    {
        // the editing starts by just opening the file chooser
        // so there's no experiential difference between editing
        // & not editing here
        return null;
    }
}
