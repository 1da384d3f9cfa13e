package com.tallarix.gear.device.context;

/**
 * A collection of common context attribute keys used by clients
 * requiring access to Device internals in a UI context.
 */
public interface IDeviceContextAttributes {
  public static final String PRIVATE_KEY_DATA_VIEW_MANAGER =
    "com.tallarix.gear.DataViewManager";
  public static final String PRIVATE_KEY_PREFIX_OID_MENU_CONTEXT =
    "OIDMenuContext";
  public static final String PRIVATE_KEY_BAD_MENU = "badMenu";
  public static final String KEY_LOCAL_WIDGET_REGISTRY = "com.tallarix.gear.LocalWidgetRegistry";
  public static final String KEY_DATA_VIEWS = "com.tallarix.gear.DataViews";
  /**
   * Unlike the fully qualified keys above, this is a plain short name, so any other "device"
   * attribute in the same context uses the same key.
   */
  public static final String PRIVATE_KEY_DEVICE = "device";
  public static final String KEY_ID_LOCAL_OID_MENU  = "ContextOIDMenus";
  // This key contains a unique-per-context map of Param objects keyed by id.
  public static final String KEY_ID_LOCAL_PARAMS    = "ContextParams";
  public static final String KEY_ID_CONSTRAINTS     = "ContextConstraints";
  // This key contains a unique-per-context ParamOwner.
  public static final String KEY_ID_LOCAL_PARAM_OWNER  = "ContextParamsOwner";
  /**
   * Each key names a context attribute; values stored under them are looked up by the exact
   * string.
   */
  public static final String KEY_ID_CONTEXT_DETAIL_LEVEL = "ContextDetailLevel";
  public static final String KEY_SUBSCRIPTION_FAILURE = "subscription-fail";
}
