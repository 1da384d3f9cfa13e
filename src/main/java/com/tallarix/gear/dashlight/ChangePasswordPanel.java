package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.uitools.DocumentUTF8ByteFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

/**
 * This panel may be embedded in another panel or dialog, or shown as a dialog
 * itself.  It allows a user to change the password if they know the current
 * one.
 */
public class ChangePasswordPanel extends JPanel {
    private static final long serialVersionUID = 6095205685171241069L;

    private GearFrame frame;

    private JPasswordField oldPassword = new JPasswordField();

    private JCheckBox changePasswordBox;

    private JPasswordField newPassword;

    private JPasswordField confirmPassword;

    private JCheckBox lockBox;

    /**
     * Helper method to show me as a dialog box.  Takes care of setup, loops,
     * warnings, etc.  By the time it returns, the change has been requested
     * if everything went according to plan.
     * @param parent the parent window
     * @param gearFrame the frame to show me for
     */
    public static void showInDialog(Component parent, GearFrame gearFrame) {
        ChangePasswordPanel cpp = new ChangePasswordPanel();
        cpp.init(gearFrame);
        try {
            int result;
            ImageIcon imageIcon = null;
            // URM state 2 means the frame is locked
            if (gearFrame != null && gearFrame.getURMState()==GearFrame.URM_ENABLED) {
                imageIcon = new ImageIcon(ImageIO.read(ChangePasswordPanel.class.getResource("images/lock_48.png")));
            } else {
                imageIcon = new ImageIcon(ImageIO.read(ChangePasswordPanel.class.getResource("images/unlock_48.png")));
            }
            result = JOptionPane.showConfirmDialog(parent,
                    cpp,
                    "Change Master Password",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, imageIcon);
            while (result == JOptionPane.OK_OPTION) {
                // check for connection loss
                if (!gearFrame.isOnline()) {
                    JOptionPane.showMessageDialog(parent, "The openGear Frame is offline.  Please try again later.",
                            "Frame Offline", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // check old password
                if (gearFrame.getMasterPasswordParam() == null ||
                        !cpp.getOldPasswordValue().equals(gearFrame.getMasterPasswordParam().getValueAsString(0))) {
                    JOptionPane.showMessageDialog(parent, "The password you entered is incorrect.  Please try again.",
                            "Incorrect Password", JOptionPane.ERROR_MESSAGE);
                } else if (cpp.getChangePasswordValue() &&
                        !cpp.getNewPasswordValue().equals(cpp.getConfirmPasswordValue())) {
                    JOptionPane.showMessageDialog(parent, "The new password and confirmation do not match.  Please try again.",
                            "Password Mismatch", JOptionPane.ERROR_MESSAGE);
                } else {
                    // make the changes.
                    gearFrame.changePasswordAndLock(cpp.getFrameLockValue(), cpp.getChangePasswordValue(),
                                cpp.getNewPasswordValue());
                    return;
                }
                result = JOptionPane.showConfirmDialog(parent,
                        cpp,
                        "Change Master Password",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, imageIcon);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Simple constructor
     */
    public ChangePasswordPanel() {
        oldPassword.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // enable / disable components based on whether the password
                // is correct
                boolean enabled = frame.getMasterPasswordParam()!=null &&
                    new String(oldPassword.getPassword()).equals(
                            frame.getMasterPasswordParam().getValueAsString(0));
                changePasswordBox.setEnabled(enabled);
                newPassword.setEnabled(enabled);
                confirmPassword.setEnabled(enabled);
                lockBox.setEnabled(enabled);
            }
        });
        oldPassword.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  oldPassword.requestFocusInWindow();
                }
              });
            }
          });
        changePasswordBox = new JCheckBox();
        changePasswordBox.setText("Change master password");
        newPassword = new JPasswordField(oldPassword.getColumns());
        confirmPassword = new JPasswordField(oldPassword.getColumns());
        lockBox = new JCheckBox();
        lockBox.setText("Prevent unauthorized access to this frame.");

        GridBagLayout gbl = new GridBagLayout();
        this.setLayout(gbl);
        int yy = 0;
        GridBagConstraints gbc;
        // old password
        gbc = new GridBagConstraints(0, yy, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(new JLabel("Current Password:"), gbc);
        gbc = new GridBagConstraints(1, yy, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(oldPassword, gbc);
        yy++;
        // change password check box
        gbc = new GridBagConstraints(1, yy, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(changePasswordBox, gbc);
        yy++;
        // new password
        gbc = new GridBagConstraints(0, yy, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(new JLabel("New Password:"), gbc);
        gbc = new GridBagConstraints(1, yy, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(newPassword, gbc);
        yy++;
        // confirm
        gbc = new GridBagConstraints(0, yy, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_END, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(new JLabel("Confirm:"), gbc);
        gbc = new GridBagConstraints(1, yy, 1, 1, 1.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(confirmPassword, gbc);
        yy++;
        // check box
        gbc = new GridBagConstraints(1, yy, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(lockBox, gbc);
        yy++;
        // reboot warning
        JLabel rebootWarning = new JLabel();
        rebootWarning.setText("WARNING: These changes will cause the selected MFC to reboot!");
        rebootWarning.setForeground(Color.RED);
        gbc = new GridBagConstraints(0, yy, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(1, 1, 1, 1), 0, 0);
        this.add(rebootWarning, gbc);
    }

    /**
     * Utility method which we call from init, or anyone else who
     * wants to add password limiting.
     * @param frame
     * @param component
     */
    public static void restrictPasswordlength(final GearFrame frame, final JTextComponent component) {
        if (frame == null || component == null) {
            return;
        }
        if(component.getDocument() instanceof AbstractDocument) {
            ((AbstractDocument) component.getDocument()).setDocumentFilter(
                    new DocumentUTF8ByteFilter(frame.getMasterPasswordParam()!=null?
                            frame.getMasterPasswordParam().getMaxLength():0, component));
        }
    }

    /**
     * Configures me appropriately for the frame, prior to showing me as a
     * component.
     * @param frame
     */
    public void init(GearFrame frame){
        this.frame = frame;
        oldPassword.setText("");
        changePasswordBox.setSelected(false);
        newPassword.setText("");
        confirmPassword.setText("");
        lockBox.setSelected(frame.getURMState() == GearFrame.URM_ENABLED);
        oldPassword.requestFocusInWindow();
        // don't enable anything until the password is entered and verified correct
        changePasswordBox.setEnabled(false);
        newPassword.setEnabled(false);
        confirmPassword.setEnabled(false);
        lockBox.setEnabled(false);
        restrictPasswordlength(frame, oldPassword);
        restrictPasswordlength(frame, newPassword);
        restrictPasswordlength(frame, confirmPassword);
    }

    /**
     * There are several getters to make it easier to work with me.
     * @return the string value from the old password field
     */
    public String getOldPasswordValue(){
        return new String(oldPassword.getPassword());
    }

    /**
     * There are several getters to make it easier to work with me.
     * @return the string value from the new password field
     */
    public String getNewPasswordValue(){
        return new String(newPassword.getPassword());
    }

    /**
     * There are several getters to make it easier to work with me.
     * @return the string value from the confirm password field
     */
    public String getConfirmPasswordValue(){
        return new String(confirmPassword.getPassword());
    }

    /**
     * There are several getters to make it easier to work with me.
     * @return the value from the frame lock check box
     */
    public boolean getFrameLockValue(){
        return lockBox.isSelected();
    }

    /**
     * There are several getters to make it easier to work with me.
     * @return the value from the change password check box
     */
    public boolean getChangePasswordValue(){
        return changePasswordBox.isSelected();
    }
}
