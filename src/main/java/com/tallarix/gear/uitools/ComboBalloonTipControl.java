package com.tallarix.gear.uitools;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.widgets.BalloonTipControl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;

/**
 * A combo style control that displays a label/textfield followed by a down arrow.
 * Clicking the down arrow bring up a balloon tip with custom contents.
**/
public abstract class ComboBalloonTipControl extends BalloonTipControl {
    /**
     * Every combo passes this one shared object to setOwner.
     */
    protected static Object defaultComboOwner = new Object();
    
    private JComponent label;
    private JButton trigger;
    private JPanel buttonAndLabel;
    private int menuWidth;
    
    public ComboBalloonTipControl() {
        this(new JLabel());
    }
    
    public ComboBalloonTipControl(JComponent label) {
        super("");
        setOwner(defaultComboOwner);
        
        this.label = label;
        // The superclass's first trigger is the arrow button; it is restyled, and the label
        // becomes a second trigger so it also opens the balloon.
        this.trigger = (JButton)super.getTriggers()[0];
        this.trigger.setName("Button.ArrowDownLook");
        UIUtils.formatArrowButton(trigger, 2);
        
        this.buttonAndLabel = new JPanel(new BorderLayout());
        this.buttonAndLabel.add(label, BorderLayout.CENTER);
        UIUtils.formatComboText(label);
        super.addTrigger(label);
        this.buttonAndLabel.add(trigger, BorderLayout.EAST);
    }
    
    public JComponent getComboControl() {
        return buttonAndLabel;    
    }
    
    public JComponent getLabel() {
        return label;
    }
    
    public JButton getButton() {
        return trigger;
    }
    
    /**
    * Creates the balloon tip shown below and to the left of the combo control.
    **/
    protected BalloonTip createBalloonTip(JComponent trigger, String title, JComponent contents,
            Rectangle offsetRect) {
        //The balloon tip is attached to the combo control rather than the trigger;
        //the style and placement may be overriden in subclasses
        BalloonTip bt = new CustomBalloonTip(buttonAndLabel,
            contents, offsetRect,
            new BalloonTipStyle() {
                // paintBorder is empty, so no balloon outline is drawn; only the insets, with a
                // negative top of 8, affect placement.
                private Insets insets = new Insets(-8, 3, 0, 0);    
                public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {}
                public Insets getBorderInsets(Component c) {
                    return insets;
                }
            },
            BalloonTip.Orientation.LEFT_BELOW, BalloonTip.AttachLocation.ALIGNED, 0, 0, false);
        
        return bt;
    }
    
    public void popup(JComponent trigger) {
        //Before showing, update the menu width to match the combo control
        setMenuWidth(buttonAndLabel.getWidth() - 3);
        
        //Figure out how much vertical space the top level ancestor has below
        //the control and set an appropriate maximum height for the menu.
        Container root = buttonAndLabel.getTopLevelAncestor();
        if(root != null) {
            Point rootLocation = root.getLocationOnScreen();
            Point myLocation = buttonAndLabel.getLocationOnScreen();
            // Distance from the window top to 10 pixels below the control. With the window at
            // y=100 and a 20-pixel control at y=300, this is 230; a 500-pixel window leaves 270,
            // clamped to 200.
            double myPosition = myLocation.getY() + buttonAndLabel.getHeight() + 10.0 - rootLocation.getY();
            // The height stays between 50 and 200, so a control near the window bottom still gets
            // a 50-pixel menu.
            setMenuHeight(
                Math.min(200, Math.max(50, root.getHeight() - (int)myPosition)));
        } else {
            setMenuHeight(-1);
        }
        
        //Now popup normally
        super.popup(trigger);
    }
    
    public int getMenuWidth() {
        // The menu is never narrower than the combo control; a negative menuWidth falls back to
        // the contents' preferred width.
        return (int)Math.max(buttonAndLabel.getWidth(), (menuWidth < 0 ? super.getBalloonContents().getPreferredSize().getWidth() : menuWidth));
    }
    
    public void setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
    }
}
