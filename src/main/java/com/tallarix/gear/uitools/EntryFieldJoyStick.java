/*
 * Edits two coordinates packed into one int through a joystick control. The constraint's min and
 * max are unpacked with the same scheme to give the x and y ranges. The packing flag must be set
 * before the first unpack. Each joystick change packs the x and y back into the stored value, and
 * updateControls unpacks the value into the joystick unless the user is still moving it.
 */
package com.tallarix.gear.uitools;

import com.tallarix.gear.param.ConstraintNumberRange;
import com.tallarix.swingbean.JoyStick;
import com.tallarix.swingbean.ui.JoyStickUIFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EntryFieldJoyStick extends EntryField<Integer> {
    public static final int TYPE_JOY_STICK = 0;
    public static final int TYPE_ABSOLUTE_POSITION = 1;
    public static final int TYPE_CROSSHAIR = 2;
    public static final int TYPE_JOY_STICK_ABSOLUTE = 3;

    /**
     * Masks for the low 16 bits (full mode) and the low 8 bits (short mode).
     */
    private static final int RIGHT = 0xffff;
    private static final short RIGHT_S = 0xff;

    private int joyType;
    private JoyStick joy;
    private boolean isShort;

    public EntryFieldJoyStick(final ConstraintNumberRange constraint, final int value, final int joyStickType, final boolean isShort) {
        joyType = joyStickType;
        // Assigned before the unpack calls below, because unpackInteger reads it.
        this.isShort = isShort;

        final int[] min = unpackInteger(constraint.getMinval().intValue());
        final int[] max = unpackInteger(constraint.getMaxval().intValue());
        joy = new JoyStick(min[0], max[0], min[1], max[1]);

        final int[] values = unpackInteger(value);
        joy.setValue(values[0], values[1]);

        // Any other type value leaves the joystick with whatever UI it was built with.
        switch (joyStickType) {
            case TYPE_CROSSHAIR:
                joy.setUI(JoyStickUIFactory.createJoyStickSquareUI(joy));
                break;
            case TYPE_JOY_STICK:
                joy.setUI(JoyStickUIFactory.createJoyStickUI(joy, new boolean[0]));
                break;
            case TYPE_ABSOLUTE_POSITION:
                joy.setUI(JoyStickUIFactory.createJoyAbsoluteSquareUI(joy));
                break;
            case TYPE_JOY_STICK_ABSOLUTE:
                joy.setUI(JoyStickUIFactory.createJoyStickUI(joy, new boolean[] { true }));
                break;
        }

        joy.setPreferredSize(new Dimension(267, 150));
        joy.setSize(267, 150);

        setEditable(true);
        setValue(Integer.valueOf(value));

        final ChangeListener cl = new ChangeListener() {

            @Override
            public void stateChanged(final ChangeEvent e) {
                setValue(Integer.valueOf(packInteger(joy.getxValue(), joy.getyValue())), true);
            }
        };

        joy.addChangeListener(cl);

        joy.addPropertyChangeListener(" valueAdjusting",  new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent e) {
                setValue(Integer.valueOf(packInteger(joy.getxValue(), joy.getyValue())), true);
            }
        });

        joy.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(final MouseEvent e) {
                // Taking focus on press means updateControls treats the joystick as in use, so it
                // keeps the value-adjusting state during a drag.
                joy.requestFocus();
            }
        });

    }

    /**
     * Short mode puts x in bits 8-15 and y in bits 0-7, keeping 16 bits. For example, x=3, y=-2
     * gives 0x300 | 0xFE = 0x3FE. Full mode puts x in the high 16 bits and y in the low 16 bits,
     * so x=2, y=-1 gives 0x2FFFF.
     */
    protected int packInteger(final int x, final int y) {
        if (isShort) {
            final short sX = (short) x;
            final short sY = (short) y;
            return RIGHT & (sX << 8 | (sY & RIGHT_S));
        }
        else {
            return x << 16 | (y & RIGHT);
        }
    }

    /**
     * Sign-extends each field back. 0x3FE in short mode gives (short)0x3FE >> 8 = 3 and (byte)0xFE
     * = -2. 0x2FFFF in full mode gives 2 from the arithmetic shift and (short)0xFFFF = -1.
     */
    protected int[] unpackInteger(final int integer) {
        if (isShort) {
            final short s = (short) integer;
            final int x = s >> 8;
            final int y = (byte) (integer & RIGHT_S);
            return new int[] { x, y };
        }
        else {
            final int x = integer >> 16;
            final int y = (short) (integer & RIGHT);
            return new int[] { x, y };
        }
    }

    @Override
    public JComponent getControl() {
        return joy;
    }

    @Override
    public void updateControls() {
        // When the joystick is not the focus owner, no drag is in progress, so any leftover
        // adjusting state is cleared and the stored value is applied.
        if ( (joy != null) && (joy != getFocusedComponent())) {
            joy.setValueAdjusting(false);
        }
        final int[] values = unpackInteger(getValue());
        // While the user is moving the stick, the stored value is not pushed back, so it does not
        // fight the drag.
        if (!joy.isValueAdjusting()) {
            joy.setValue(values[0], values[1]);
        }
    }

    @Override
    public String getSetting() {
        final int[] values = unpackInteger(getValue());
        // Shows the pair as "x, y", for example "3, -2".
        return (new StringBuilder()).append(values[0]).append(", ").append(values[1]).toString();
    }

    @Override
    public void setEditable(final boolean editable) {
        super.setEditable(editable);
        joy.setEnabled(editable);
    }

    @Override
    public JComponent getEditingControl() {
        return null;
    }

    private Component getFocusedComponent() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

}
