/*
 * Finds the Device for a context, or for a selection acceptor's context, by walking to the nearest
 * root under the "opengear" name. The device is returned only when that root is a
 * DevicePageContext, otherwise null.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;

public class DeviceContextMatcher extends ContextMatcher {

	public DeviceContextMatcher() {
		super("opengear");
	}

	public Device getDevice(ISelectionAcceptor acceptor) {
		if (acceptor == null)
			return null;
		return getDevice(acceptor.getContext());
	}

	public Device getDevice(IStyledElementContext context) {

		context = getNearestRoot(context);

		if (context instanceof DevicePageContext) {
			DevicePageContext dContext = (DevicePageContext) context;
			return dContext.getDevice();
		}
	
		return null;
	}
}
