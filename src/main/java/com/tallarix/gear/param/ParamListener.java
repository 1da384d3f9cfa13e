package com.tallarix.gear.param;

/**
 * This interface is used to track modifications of a {@link Param}
 * parameter object.
 */
public interface ParamListener 
{
    
    /**
     * Responds to changes of the given param.
     * @param param the param being changed
     */
    void paramChanged(Param<?> param);

}
