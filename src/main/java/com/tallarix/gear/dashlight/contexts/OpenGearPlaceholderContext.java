/*
 * Placeholder context that listens to every device globally and rebuilds itself when an
 * initialized device matching its primary identifier changes. The listener is added in the
 * constructor and taken off only in close, so a context that is never closed stays registered.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PlaceholderContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceListener2;

import org.w3c.dom.Element;

public class OpenGearPlaceholderContext extends PlaceholderContext implements DeviceListener2
{
    public OpenGearPlaceholderContext(IStyledElementContext parentContext, String primaryIdentifier, Element definingElement,
                                      PlaceholderContext.RestoreDataSourceAction dataSourceAction)
    {
        super(parentContext, primaryIdentifier, definingElement, dataSourceAction);
        // Registering here means change notifications may arrive before any further setup by the
        // caller.
        Device.getGlobalDeviceListenerManager().addGlobalDeviceListener(this);
    }

    @Override
    public void close()
    {
        // Removed before the superclass close so no rebuild is started on a closing context.
        Device.getGlobalDeviceListenerManager().removeGlobalDeviceListener(this);
        super.close();
    }

    private void restoreDevice(Device device)
    {
        // The rebuild is not given the device; it runs with null.
        doRebuild(null);
    }

    @Override
    public void statusChanged(Device device)
    {
    }

    @Override
    public void deviceChanged(Device device)
    {
        // Devices still initializing are ignored; a null primary identifier never matches, so such
        // a placeholder never rebuilds.
        if(device.isInitialized())
        {
            String neededID = getPrimaryIdentifier();
            if(neededID != null && device.matchesIdentifier(neededID))
                restoreDevice(device);
        }
    }

    @Override
    public void deviceClosed(Device device)
    {
    }

    @Override
    public void propertyUpdated(String property, Object oldValue, Object newValue)
    {
    }
}
