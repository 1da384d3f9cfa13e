/*
 * Shows a string value as a coloured dot icon followed by its text, with the formatting tags
 * removed and the text held in a read-only text field or a label. The constructor sizes the text
 * child, lays the icon and the text out in one GridBagLayout row, and forwards mouse events from
 * both children to the panel. updateControls takes the first colour the formatter can parse from
 * the value, recolours the dot and shows the stripped text. It reuses the shared icon constraints
 * to change how the spare width is split.
 */
package com.tallarix.gear.uitools;

import com.tallarix.common.oglml.format.IControlFormatter;
import com.tallarix.gear.dashlight.ParamViewAlarm;
import com.tallarix.swingbean.RossTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class EntryFieldIconDisplay extends EntryField<String> {

    /**
     * Listens on the icon and text children and re-sends each mouse, motion and wheel event to the
     * enclosing panel, so listeners on the panel also see clicks made over its children.
     */
    public class RedispatchingMouseAdapter implements MouseListener, MouseWheelListener, MouseMotionListener {

        @Override
        public void mouseClicked(MouseEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            redispatchToControl(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            redispatchToControl(e);
        }

        private void redispatchToControl(MouseEvent e) {
            // The source is always a child of the panel, so its parent is the panel. Converting
            // the event to the parent's coordinates keeps the point correct relative to the panel;
            // a child at x=20 clicked at 3 arrives as x=23.
            final Component source = (Component) e.getSource();
            final MouseEvent parentEvent = SwingUtilities.convertMouseEvent(source, e, source.getParent());
            control.dispatchEvent(parentEvent);
        }
    };

    public static final int MAX_PREFERRED_WIDTH = 150;

    public static final int MAX_LENGTH_UNLIMITED = -1;

    private JPanel control;

    private JTextField nonEditableTextField = null;
    private JLabel nonEditableLabel = null;

    /**
     * Kept as a field because updateControls changes its weightx and re-adds the icon with it.
     */
    private GridBagConstraints gbc;

    private JLabel iconLabel = new JLabel();

    private DotIcon dotIcon = null;

    /**
     * Both finds the colour command in the value and removes the formatting markup from the
     * displayed text.
     */
    private IControlFormatter colorParse;

    public EntryFieldIconDisplay(final IControlFormatter format, final int length, String messageWithColoredIconTag) {
        this(format, length, messageWithColoredIconTag, false);
    }

    public EntryFieldIconDisplay(final IControlFormatter format, int length, String messageWithColoredIconTag, final boolean useLabel) {
        final RedispatchingMouseAdapter mouseRedispatcher = new RedispatchingMouseAdapter();

        // Exactly one of the two text holders is created. Every later null check picks whichever
        // one exists.
        if (useLabel) {
            nonEditableLabel = new JLabel();
        }
        else {
            nonEditableTextField = new RossTextField();
            nonEditableTextField.setEditable(false);
        }

        colorParse = format;

        // A length of zero or less keeps the text child's default size.
        if (length > 0) {
            // work out how much of the string length will be taken up by icon color formatter
            final String messageOnly = format.removeFormatInfo(messageWithColoredIconTag);
            // Only the visible characters should count toward the width. If the tagged message has
            // 20 characters and 14 remain once the tags are stripped, the length drops by 6.
            length -= messageWithColoredIconTag.length() - messageOnly.length();
            int wantedWidth = 0;
            if (nonEditableLabel != null) {
                // Width is one "_" per character plus one spare, plus the left and right insets,
                // capped at 250 pixels. The preferred height stays as it was.
                wantedWidth = nonEditableLabel.getFontMetrics(nonEditableLabel.getFont()).stringWidth("_") * (length + 1) + nonEditableLabel.getInsets().left + nonEditableLabel.getInsets().right;
                if (wantedWidth > 250) {
                    wantedWidth = 250;
                }

                nonEditableLabel.setPreferredSize(new Dimension(wantedWidth, (int) (nonEditableLabel.getPreferredSize().getHeight())));
                // A minimum width of 0 lets the layout shrink the text below its preferred width
                // when space is short.
                nonEditableLabel.setMinimumSize(new Dimension(0, (int) nonEditableLabel.getPreferredSize().getHeight()));
            }
            else {
                wantedWidth = nonEditableTextField.getFontMetrics(nonEditableTextField.getFont()).stringWidth("_") * (length + 1) + nonEditableTextField.getInsets().left + nonEditableTextField.getInsets().right;
                if (wantedWidth > 250) {
                    wantedWidth = 250;
                }

                nonEditableTextField.setPreferredSize(new Dimension(wantedWidth, (int) (nonEditableTextField.getPreferredSize().getHeight())));
                nonEditableTextField.setMinimumSize(new Dimension(0, (int) nonEditableTextField.getPreferredSize().getHeight()));
            }
        }

        // The overrides pass colour changes set on the panel on to the text child, so callers only
        // need to colour the panel. The null checks are needed because only one of the two
        // children exists.
        control = new JPanel(new GridBagLayout()) {

            private static final long serialVersionUID = 3354157279016061737L;

            @Override
            public void setBackground(final Color bg) {
                super.setBackground(bg);
                if (nonEditableTextField != null) {
                    nonEditableTextField.setBackground(bg);
                }

                if (nonEditableLabel != null) {
                    nonEditableLabel.setBackground(bg);
                }
            }

            @Override
            public void setForeground(final Color fg) {
                super.setForeground(fg);
                if (nonEditableTextField != null) {
                    nonEditableTextField.setForeground(fg);
                }

                if (nonEditableLabel != null) {
                    nonEditableLabel.setForeground(fg);
                }
            }
        };
        // Not opaque, so the panel paints no background of its own and whatever is behind it shows
        // through.
        control.setOpaque(false);

        gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        if (nonEditableTextField != null) {
            // A weightx of 0 when there is text leaves the spare width to the text column. When
            // there is no text, weightx is 1 and the icon column takes the spare width.
            gbc.weightx = (nonEditableTextField.getText().length() > 0) ? 0 : 1;
        }
        else
        {
            gbc.weightx = (nonEditableLabel.getText().length() > 0) ? 0 : 1;
        }
        gbc.gridy = 0;
        gbc.weighty = 1;
        // Leaves a 5-pixel gap on each side of the dot.
        gbc.insets = new Insets(0, 5, 0, 5);
        control.add(iconLabel, gbc);

        iconLabel.addMouseListener(mouseRedispatcher);
        iconLabel.addMouseMotionListener(mouseRedispatcher);
        iconLabel.addMouseWheelListener(mouseRedispatcher);

        final GridBagConstraints textGBC = new GridBagConstraints();
        textGBC.anchor = GridBagConstraints.LINE_START;
        textGBC.fill = GridBagConstraints.BOTH;
        textGBC.gridx = 1;
        textGBC.weightx = 1;
        textGBC.insets = new Insets(0, 0, 0, 0);

        if (!useLabel) {
            control.add(nonEditableTextField, textGBC);
            // An empty text child is hidden so that only the dot is shown.
            nonEditableTextField.setVisible(nonEditableTextField.getText().length() > 0);

            nonEditableTextField.addMouseListener(mouseRedispatcher);
            nonEditableTextField.addMouseMotionListener(mouseRedispatcher);
            nonEditableTextField.addMouseWheelListener(mouseRedispatcher);
        }
        else {
            control.add(nonEditableLabel, textGBC);
            nonEditableLabel.setVisible(nonEditableLabel.getText().length() > 0);

            nonEditableLabel.addMouseListener(mouseRedispatcher);
            nonEditableLabel.addMouseMotionListener(mouseRedispatcher);
            nonEditableLabel.addMouseWheelListener(mouseRedispatcher);
        }

        setEditable(true);
        setValue(messageWithColoredIconTag);
    }

    @Override
    public JComponent getControl() {
        return control;
    }

    @Override
    public JComponent getEditingControl() {
        return control;
    }

    /**
     * Returns the text as displayed, which after updateControls is the value with its formatting
     * removed.
     */
    @Override
    public String getSetting() {
        if (nonEditableLabel != null) {
            return nonEditableLabel.getText();
        }
        else {
            return nonEditableTextField.getText();
        }
    }

    @Override
    public void updateControls()
    {
        String colorStringWithTag = getValue();
        // A null value is treated as an empty string, which gives no colour commands and no text.
        if (colorStringWithTag == null) {
            colorStringWithTag = "";
        }

        colorStringWithTag = colorStringWithTag.trim();

        Color iconColor = null;

        final String commands[] = colorParse.getFormatCommands(colorStringWithTag);
        if (commands != null) {
            // The first command that parses to a colour wins, and any later commands are ignored.
            for (final String cmd : commands) {
                iconColor = colorParse.parseColor(cmd);
                if (iconColor != null) {
                    break;
                }
            }
        }

        if (iconColor == null) {
            // With no colour in the value, the dot uses the look-and-feel colour under this key.
            iconColor = UIManager.getColor("Color.lightdivider");
        }

        // The icon is built once. Later updates recolour the same instance and repaint the label,
        // because the label's icon reference does not change.
        if (dotIcon == null) {
            dotIcon = new DotIcon(ParamViewAlarm.ICON_SIZE, iconColor, Color.BLACK);
            iconLabel.setIcon(dotIcon);
        }
        else {
            dotIcon.setColor(iconColor);
            iconLabel.repaint();
        }

        if (nonEditableLabel != null) {
            nonEditableLabel.setText(colorParse.removeFormatInfo(colorStringWithTag));
            nonEditableLabel.setVisible(nonEditableLabel.getText().length() > 0);
            gbc.weightx = (nonEditableLabel.getText().length() > 0) ? 0 : 1;
            // Adding a component that is already in the container removes it first, so this
            // re-applies the changed weightx to the icon.
            control.add(iconLabel, gbc);
        }
        else {
            nonEditableTextField.setText(colorParse.removeFormatInfo(colorStringWithTag));
            // Puts the caret at the start so that the start of a long text is shown rather than
            // its end.
            nonEditableTextField.setCaretPosition(0);
            nonEditableTextField.setVisible(nonEditableTextField.getText().length() > 0);
            gbc.weightx = (nonEditableTextField.getText().length() > 0) ? 0 : 1;
            control.add(iconLabel, gbc);
        }
    }
}
