/*
 * Adds a structure-change callback to ParamListener, carrying the param, a layer name and two
 * values.
 */
package com.tallarix.gear.param;

public interface ParamListener2  extends ParamListener {
    public void paramStructureChanged(Param<?> param, String layer, Object o, Object o2);
}
