package com.tallarix.gear.param;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.device.Device;

/**
 * Source of params, oid menus and devices for a context.
 *
 * @param <T> the value type of the styled element context
 */
public interface IParamSource<T>
{	
	/**
	 * Lists the oids known in the context. This overload decides whether hidden params are
	 * included.
	 */
	ObjectID[] getAllOIDs(ISimpleContext context, boolean includeHidden);
	
	ObjectID[] getAllOIDs(ISimpleContext context);
	
	
	Param<?> getParam(ISimpleContext context, ObjectID oid);
	
	OidMenu getOidMenu(IStyledElementContext<T> context, int id);

	/** Returns the ParamOwner for the device if that exists in the
	 * context; null otherwise.
	 */
	ParamOwner getLocalParamOwner(IStyledElementContext<T> context);

	Device getDevice(IStyledElementContext<T> context);

	BasicParamInfo getBasicParamInfo(ISimpleContext context, ObjectID oid);
	
}
