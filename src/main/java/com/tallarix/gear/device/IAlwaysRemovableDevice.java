package com.tallarix.gear.device;

/**
 * Marker interface used to indicate that a GearFrame should always be safe for
 * removal from the list of active devices.
 */
public interface IAlwaysRemovableDevice {}
