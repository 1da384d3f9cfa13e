/*
 * Base for element factories that need the device behind a styled element context. Each instance
 * builds its own DeviceContextMatcher, and getDevice resolves the device through it on every call,
 * turning a missing device into an OGLMLException.
 */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.device.Device;

public abstract class AbstractDeviceElementFactory extends AbstractElementFactory implements IStyledElementFactory {

	// This factory doesn't store the device, so a contextMatcher looks it up from the context.

	private DeviceContextMatcher contextMatcher;

	public AbstractDeviceElementFactory() {
		contextMatcher = new DeviceContextMatcher();
	}

	/**
	 * Because the device is looked up on each call, one factory can serve contexts for different
	 * devices.
	 */
	protected Device getDevice(IStyledElementContext context) throws OGLMLException {
		Device d = contextMatcher.getDevice(context);
		if (d != null) return d;
		throw new OGLMLException("Unable to loacate device");
	}

}
