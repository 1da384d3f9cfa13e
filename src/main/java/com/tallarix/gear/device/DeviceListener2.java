/*
 * Joins DeviceListener and IPropertyUpdateListener into a single listener type and declares string
 * key constants, which as interface fields are implicitly public, static and final.
 */
package com.tallarix.gear.device;

import com.tallarix.gear.util.IPropertyUpdateListener;

public interface DeviceListener2 extends DeviceListener, IPropertyUpdateListener
{

    String PROP_PARAM = "Param";

    String PROP_ICON = "node-image-url";

    String PROP_HIDDEN = "DeviceHidden";

    String PROP_INDEX_URL = "index-url";

    String PROP_ELEMENT_REVEAL = "ElementReveal";

    String PROP_ELEMENT_HIDE = "ElementHide";

    String PROP_ELEMENT_RELOAD = "ElementReload";

    String PROP_OGLML_URL = "OglmlUrl";

    String PROP_DEVICE_NAME = "DeviceName";

    String PROP_FIRST_BIRTHDAY = "FirstBirthday";

    String PROP_WIZARD = "Wizard";

    String PROP_EO_CHANGED = "EO_CHANGED";
    
    String PROP_PARAMS_ADDED = "ParamsAdded";    
}
