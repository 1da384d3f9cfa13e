/*
 * Frame listener that adds a callback for when a frame's URM identifiers are updated.
 */
package com.tallarix.gear.device;

public interface URMGearFrameListener extends GearFrameListener2 {

    public abstract void urmIdentifiersUpdated(GearFrame gf);

}
