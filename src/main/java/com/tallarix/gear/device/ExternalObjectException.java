package com.tallarix.gear.device;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.IOException;

/**
 * Indicates an exception when parsing an external object received from a device
 * 
 * 
 */
public class ExternalObjectException extends IOException
{
    private static final long serialVersionUID = -2482770760243447717L;
    
    /** the property oid for if unknown */
    public static final ObjectID UNKNOWN_OID = OIDUtils.getFrom("UNKNOWN");
    
    /** the associated object */
    private ObjectID oid;
    
    /** Default ctor */
    public ExternalObjectException()
    {
        // Every constructor sets an oid, using UNKNOWN_OID when none is given, so getObjectID is
        // null only if null is passed in. This one has no message and no cause.
        this.oid = UNKNOWN_OID;
    }
    /**
     * Ctor taking a source exception
     * @param source the source 
     */
    public ExternalObjectException(Throwable source)
    {
        this(UNKNOWN_OID, source);
    }
    
    /**
     * Ctor taking an object id and a source exception
     * @param source the source 
     */
    public ExternalObjectException(ObjectID oid, Throwable source)
    {
        // As an IOException, this can be caught by plain IOException handlers. EOInfoCacheFactory
        // catches it separately so it can return null.
        super(source);
        this.oid = oid;
    }
    
    /**
     * Ctor taking an object id and a message
     * @param message the message 
     */
    public ExternalObjectException(ObjectID oid, String message)
    {
        super(message);
        this.oid = oid;
    }
    
    /**
     * Ctor taking an object id and a message and a source exception
     * @param source the source 
     */
    public ExternalObjectException(ObjectID oid, String message, Throwable source)
    {
        super(message, source);
        this.oid = oid;
    }
    
    /**
     * Ctor taking a message and a source exception
     * @param source the source 
     */
    public ExternalObjectException(String message, Throwable source)
    {
        this(UNKNOWN_OID, message, source);
    }
    
    /**
     * Get the associated property oid
     * @return the associated property oid
     */
    public ObjectID getObjectID()
    {
        return oid;
    }
    
}
