package com.tallarix.gear.ogp;

/**
 * Implemented by receivers of value changes reported by the device.
 */
public interface ParamChangeListener {

    /**
     * This is the method that is called when a valuechanged event comes in
     * from the device.
     *
     * @param pv the change request describing the new value
     */
    public void valueChanged(ParamChangeRequest pv);
}
