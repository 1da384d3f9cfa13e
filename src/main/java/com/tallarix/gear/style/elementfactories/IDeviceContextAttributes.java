package com.tallarix.gear.style.elementfactories;

/**
 * Attribute keys used in the IStyledElementContext of the device layout parser.
 */
public interface IDeviceContextAttributes {
	/** The data view manager implementation. This is private and should only be accessed by a customized data view context. */
	public static final String PRIVATE_KEY_DATA_VIEW_MANAGER = "com.tallarix.gear.DataViewManager";

	/** Prefix string below for all OID Menu contexts, key suffix will be the menu ID as per style definition. */
	public static final String PRIVATE_KEY_PREFIX_OID_MENU_CONTEXT = "OIDMenuContext";
	
	/** Private key string set when one or more menus failed to build */
	public static final String PRIVATE_KEY_BAD_MENU = "badMenu";

	/** Hash map of local widgets. */
	public static final String KEY_LOCAL_WIDGET_REGISTRY = "com.tallarix.gear.LocalWidgetRegistry";
	
	/** Hash map of DataViews. */
	public static final String KEY_DATA_VIEWS = "com.tallarix.gear.DataViews";

	/** Hidden string key for the Device managed by this OGLML context. */
	public static final String PRIVATE_KEY_DEVICE = "device";
	
	/** Local attribute key ID for the hash map of menu ID to OidMenu instances local to this context. */
	public static final String KEY_ID_LOCAL_OID_MENU = "ContextOIDMenus";
	
	/** Local attribute key ID for a collection of params local to this context. */
	public static final String KEY_ID_LOCAL_PARAMS = "ContextParams";
	
	/** ID for the constraints. */
	public static final String KEY_ID_CONSTRAINTS = "ContextConstraints";

	/** Local attribute key ID for the host object that owns the list of params. */
	public static final String KEY_ID_LOCAL_PARAM_OWNER = "ContextParamsOwner";

	/** Local attribute key ID for the detail level of the context. */
	public static final String KEY_ID_CONTEXT_DETAIL_LEVEL = "ContextDetailLevel";

}
