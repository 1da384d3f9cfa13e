package com.tallarix.gear.uitools;

import javax.swing.JComponent;

/**
 * Implemented toe indicate that the control has a fixed set of sub controls.
 */
public interface IControlArrayEntryField {

    /**
     * Entry field method
     *
     * @return the controls
     */
    public JComponent[] getControls();

}
