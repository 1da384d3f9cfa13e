package com.tallarix.gear.dashlight;

import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.ISimplePermissionsService;
import com.tallarix.urm.core.permission.IUserListener;

/**
 * Interface to manager permission state
 *
 */
public interface IPermissionsManager extends IPermissionsServiceConsumer, IUserListener 
{
     /**
     * Gets a password to try for locked frames.
     * 
     * This optional configurable.
     * 
     *  @return The password to try, may be null
     */
    String getDefaultPasswordToTry();
    
    /**
    * Sets a password to try for locked frames.
    * 
    * This optional configurable. 
    * @param password The password to try
    */
    void setDefaultPasswordToTry(String password);
    
    
    /**
     * Gets an instance of IPermissionsService if one exists, otherwise
     * returns null.
     */
    ISimplePermissionsService getPermissionsService();
    
    /**
     * Checks if the specified hardware connection has permission to do the specified property
     * Includes runtime and design mode
     * @param hardwareIdentifier The hardware Identifier
     * @param propertyKey The key for the property.
     */
    boolean isAllowed(String hardwareIdentifier, String propertyKey);
    
    /**
     * Checks if the specified hardware connection has permission to do the specified property.
     * If there is no individual permission for this property key then it will use a common key if available
     * Includes runtime and design mode
     * @param hardwareIdentifier The hardware Identifier
     * @param propertyKey The key for the property.
     */
    boolean isAllowedAtOrBelow(String hardwareIdentifier, String propertyKey);
    
    /**
     * Shows a log in screen
     */
    void showLoginScreen();
    
    /**
     * Indicates whether a URM permissions service is available
     * @return True if a permissions service is set
     */
    boolean isURMFound();
}
