package com.tallarix.gear.device;

import com.tallarix.common.oglml.context.IProductRootContext;

/**
 * IProductRootContext type for openGear devices
 *
 *
 * @param <E> Type of the associated Context
 */
public interface IDeviceContext<E> extends IProductRootContext<E> {
	
	/**
	 * Type string that marks a context as an openGear device context.
	 */
	public static final String CTX_TYPE = "opengear";
	
	public Device getDevice();
	
}
