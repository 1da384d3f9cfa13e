package com.tallarix.gear.device;

/**
 * This interface is the interface for listening to external object changes
 * 
 *
 */
public interface ExternalObjectListener
{

    /**
     * This method is called whenever the external object information has changed
     * @param eo the external object that has changed
     */
    public void externalObjectChanged(ExternalObject eo);
    
}
