package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.device.Device;

/**
 * A specialization of the Insert Handler that looks within itself for a device given a particular context.
 */
public abstract class DeviceInsertHandler implements IInsertHandler {
    /** Gets the device for the given acceptor. */
    protected Device getDevice(ISelectionAcceptor acceptor) {
        // A new matcher is made on each call, and the device lookup for the acceptor is left
        // entirely to it.
        DeviceContextMatcher matcher = new DeviceContextMatcher();
        return matcher.getDevice(acceptor);
    }
}
