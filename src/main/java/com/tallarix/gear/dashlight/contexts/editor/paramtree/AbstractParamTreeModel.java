package com.tallarix.gear.dashlight.contexts.editor.paramtree;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DeviceContextMatcher;
import com.tallarix.gear.device.Device;
import com.tallarix.swingbean.tree.DelegatingTreeModel;

/**
 * Basic functions used by implementations of {@link IParamTreeModel}. This will
 * handle figuring out the context and {@link Device} for us.
 */
public abstract class AbstractParamTreeModel extends DelegatingTreeModel
		implements
			IParamTreeModel {

	private IProductRootContext context;
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

	/**
	 * Stores the nearest product root rather than the given context, so every later lookup starts
	 * from that root.
	 */
	protected void init(IStyledElementContext context) {
		this.context = contextMatcher.getNearestRoot(context);
	}

	/**
	 * The device is resolved from the stored root on every call rather than cached.
	 */
	protected Device getDevice() {
		return contextMatcher.getDevice(context);
	}

	public IProductRootContext getContext() {
		return context;
	}

	public String getContextID() {
		return contextMatcher.getNearestRootIdentifier(context);
	}

}
