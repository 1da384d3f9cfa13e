package com.tallarix.gear.device;

import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * This class is used internally to fetch the actual device being represented by the oglml context
 * stack. The context stack may in fact contain the device or exist under the scope of a device.
 * This class will be able to handle both cases properly given "contexts" etc...
 */
public class DeviceContextMatcher<T> extends ContextMatcher
{

    /** Constructor for use in matching the device within an IElementContext tree. */
    public DeviceContextMatcher()
    {
        super("opengear");
    }

    /**
     * Return the device associated with this context stack. Note that this may return null, if this
     * class cannot locate the device properly (it is missing or the context tree is incorrect...).
     * 
     * @param context the oglml context to fetch the device for.
     * @return the device if located, null otherwise.
     */
    public Device getDevice(IStyledElementContext<T> context)
    {
        // Only the context returned by getNearestRoot is checked. A null result, or any context
        // that is not an IDeviceContext, yields null.
        context = getNearestRoot(context);
        if (context instanceof IDeviceContext<?>)
        {
            return ((IDeviceContext<?>) context).getDevice();
        }

        // Did not find a device...
        return null;
    }

}
