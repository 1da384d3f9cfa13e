package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.device.Device;

/**
 * Widget registry that takes the device's widget registry as its parent
 * lazily, on the first lookup, until a non-null parent has been set.
 */
public class DelayedDeviceWidgetRegistry extends WidgetRegistry {
	/**
	 * Stays false while only null parents have been set, so later lookups ask the device again.
	 */
	private boolean parentSet = false;
	private Device d;
	
	/**
	 * Constructor
	 * @param d the device whose widgets become the parent registry
	 */
	public DelayedDeviceWidgetRegistry(Device d) {
		this.d = d;
	}
	
	@Override
	protected void setParentRegistry(WidgetRegistry parentRegistry) {
		if(parentRegistry != null) {
			parentSet = true;
		}
		super.setParentRegistry(parentRegistry);
	}

	/**
	 * Called before every lookup. The device is queried until it supplies a non-null widget
	 * registry.
	 */
	protected void initParent() {
		if(parentSet == false) {
			setParentRegistry(d.getDeviceWidgets());
		}
	}
	
	@Override
	public WidgetDescriptor getWidgetDescriptor(String widgetID) {
		initParent();
		return super.getWidgetDescriptor(widgetID);
	}

	@Override
	public WidgetDescriptor getWidgetDescriptor(String widgetID, String version) {
		initParent();
		return super.getWidgetDescriptor(widgetID, version);
	}

	@Override
	public WidgetDescriptor[] getAvailableWidgets(IStyledElementContext ctx,
			boolean includeGenerics) {
		initParent();
		return super.getAvailableWidgets(ctx, includeGenerics);
	}
}
