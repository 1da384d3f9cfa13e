package com.tallarix.gear.device;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class is responsible for handling device external objects.
 * These are data that can be sent over the Link to/from a device.
 * 
 * 
 */

public class ExternalObject implements Serializable
{
    private static final long serialVersionUID = 8313502465087382554L;

    /** The NULL encoding type */
    public static final int ENCODING_NULL                 = 0x0;
    
    /** The EXTEROBJECT encoding type */
    public static final int ENCODING_EXTERNAL_OBJECT      = 1;
    
    /** The EXTEROBJECT OBJECTID STRING encoding type */
    public static final int ENCODING_EXTERNAL_OBJECT_STR  = 6;
    
    /** The URL encoding type */
    public static final int ENCODING_URL                  = 2;
    
    /** The EMBEDDED encoding type */
    public static final int ENCODING_EMBEDDED             = 3;
    
    /** The EMBEDDED (GZIP compression) encoding type */
    public static final int ENCODING_EMBEDDED_GZIP        = 4;
    
    /** The EMBEDDED (DEFLATE compression) encoding type */
    public static final int ENCODING_EMBEDDED_DEFLATE     = 5;
    
    /** The external object ID*/
    private transient ObjectID oidObject;
    
    /** The int object id (to maintain serialization)*/
    private int oid;
    
    /** The type of object */
    private int type = -1;
    
    /** The binary data */
    private byte[] data;
    
    /** The valid flag.  This is set to false to invalidate the data.  It is
     * volatile so threads can detect the change */
    private volatile boolean isValid = false; 
    
    /** The last time this object was validated */
    private long validationTime = System.currentTimeMillis();
    
    /** The known bytes type in the array.  If 0, then there is no known type */
    private int typeBytes = DEFAULT_CONTENT_OFFSET;
    
    /** The list of listeners */
    transient public Collection<ExternalObjectListener> eoListeners = new CopyOnWriteArraySet<ExternalObjectListener>();
    
    /** The number of bytes for the default content offset */
    public static final int DEFAULT_CONTENT_OFFSET = 2;
    
    /**
     * The object for this external object.
     */
    private transient Object realizedObject;
    
    public ExternalObject(ObjectID oid, int type)
    {
        this.oidObject = oid;
        // With no ObjectID given, this.oid still holds its default 0 here, so the object falls
        // back to int id 0. When the ObjectID has an int form, it is copied into oid for
        // serialization.
        if (this.oidObject == null)
        {
            // no object id supplied, fall back to the int id
            this.oidObject = OIDUtils.getFrom(this.oid);
        }
        else if (this.oidObject.hasIntOID())
        {
            this.oid = this.oidObject.getOldOID();
        }
        setType(type);
    }
    
    /**
     * The default object that contains a given external object id
     * @param oid the external object id
     */
    public ExternalObject(ObjectID oid)
    {
        this(oid, -1);
    }
    
    /**
     * Get the object id for this object
     * @return the object id
     */
    public ObjectID getOid()
    {
        return oidObject;
    }
    
    /**
     * Checks if this object has any listeners
     * @return true if there are listeners
     */
    public boolean hasListeners()
    {
        // Listeners are transient, so the set is null after deserialization until a listener is
        // added.
        if (eoListeners == null)
        {
            return false;
        }
        return !eoListeners.isEmpty();
    }
    
    /**
     * Get the type of the object
     * @return the type, or -1 if unknown
     */
    public int getObjectType()
    {
        return type;
    }
    
    /**
     * Checks if this object is valid
     * @return true if so, false if invalid
     */
    public boolean isValid()
    {
        return this.isValid;
    }
    
    /**
     * This method revalidates the external object by getting it thru the
     * external object fetcher.  This should be done after an invalidation is done
     *  so the data isn't grabbed unecessarily.
     *   
     * @param fetcher the fetcher used to grab external objects  
     */
    public void revalidate(IExternalObjectFetcher fetcher)
    {
        synchronized(this)
        {
            // The object is marked invalid before fetching. If the fetch fails or returns null, it
            // stays invalid.
            isValid = false;
            try
            {
                ExternalObject newEo = fetcher.getExternalObject(getOid(), false, true);
                if (newEo != null)
                {
                    this.setType(newEo.getObjectType());
                    // Content bytes are stored with offset 0, so afterwards getContentBytes
                    // returns the array as is.
                    this.setBytes(newEo.getContentBytes(), 0);
                }
            }
            catch(ExternalObjectException e)
            {
                // ignore, already invalid anyway.
            }
        }
        // Listeners are notified outside the lock, even when the fetch failed.
        notifyExternalObjectChange();
    }
    
    /**
     * This method updates the external object from another object
     *   The two objects should have the same oids, but this isn't required.
     *   
     * @param newEo the object to copy the type and content from
     */
    public void updateFrom(ExternalObject newEo)
    {
        if (newEo == null)
        {
            return;
        }
        this.setType(newEo.getObjectType());
        this.setBytes(newEo.getContentBytes(), 0);
        // setBytes has already marked the object valid and stamped a new validation time before
        // listeners hear of it.
        if (hasListeners()) 
        {
            notifyExternalObjectChange();
        }
    }
    
    /**
     * This method invalidates the external object 
     */
    public void invalidate()
    {
        synchronized(this)
        {
            isValid = false;
        }
        // Notification runs after the lock is released, so listener callbacks do not run while
        // holding it.
        notifyExternalObjectChange();
    }
    
    /**
     * Set the external object type
     * @param type the type
     */
    public void setType(int type)
    {
        this.type = type;
    }
    
    /**
     * Set the external object bytes.
     *  This does all the grunt work for setting all the internal values   
     *
     * @param bytes the bytes
     * @param typeOffset the NUMBER OF BYTES that represents the type, or there is no type
     */
    public synchronized void setBytes(byte[] bytes, int typeOffset)
    {
        data = bytes;
        typeBytes = typeOffset;
        // The type is read from the leading bytes only when a type offset is given, no type is
        // known yet, and enough bytes exist. It is big-endian: {0x00, 0x03} gives type 3.
        if (typeOffset > 0 && type < 0 && bytes != null && bytes.length >= typeBytes)
        {
            type = (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF)) & 0xFFFF;
        }
        // Every call stamps a new validation time, which makes existing EOConnectionInfo objects
        // report invalid.
        validationTime = System.currentTimeMillis();
        isValid = true;
        // New data drops the realized object, so its consumer must build it again.
        this.realizedObject = null;
    }
    
    /**
     * Get the validation time. This is the milliseconds since 1/1/1970
     * @return the time the external object was validated
     */
    public long getValidationTime()
    {
        return this.validationTime;
    }
    
    /**
     * Add an external object listener
     * @param listener the listener to add
     */
    public void addExternalObjectListener(ExternalObjectListener listener)
    {
        if (eoListeners == null)
        {
            eoListeners = new CopyOnWriteArraySet<ExternalObjectListener>();
        }
        eoListeners.add(listener);
    }
    
    /**
     * Removes an external object listener
     * @param listener the listener to remove
     */
    public void removeExternalObjectListener(ExternalObjectListener listener)
    {
        if (eoListeners == null)
        {
            return;
        }
        eoListeners.remove(listener);
    }

    /**
     * This method is used to notify the listeners to the external object that it has changed.
     *  The listener class will likely take some action.
     */
    public void notifyExternalObjectChange()
    {
        if (eoListeners == null)
        {
            return;
        }
        for (Iterator<ExternalObjectListener> it=eoListeners.iterator(); it.hasNext(); )
        {
            it.next().externalObjectChanged(this);
        }
    }
    
    /**
     * Get the input stream for this object.  
     *  IMPORTANT: This will NOT include the type bytes, if they are set.  This has been setup for embedded objects, 
     *   where the type bytes have been added for the header size and lead into the rest of the header.    
     * @return the input stream
     */
    public synchronized InputStream getInputStream()
    {
        return new ByteArrayInputStream(getContentBytes());
    }

    /**
     * Get the bytes of this object without the type bytes.
     * The caller must not change the array since it may be the original array.
     *
     * @return the binary data
     */
    public synchronized byte[] getContentBytes()
    {
        // With no type bytes, the internal array itself is returned.
        if (typeBytes <= 0)
        {
            // no type bytes, return the normal bytes
            return data;
        }
        byte[] dataBytes = this.data;
        // Example: typeBytes 2 and 10 bytes of data give an 8-byte copy. Data no longer than the
        // type bytes gives null.
        if (data != null && data.length > typeBytes)
        {
            byte[] newData = new byte[data.length - typeBytes];
            System.arraycopy(dataBytes, typeBytes, newData, 0, newData.length);
            return newData;
        }
        // no data here.
        return null;
    }
    
    /**
     * Get the bytes known for this object.
     * The caller must not change the array since it may be the original array.
     *
     * @param includeType - include the type bytes.
     * @return the binary data
     */
    public synchronized byte[] getBytes(boolean includeType)
    {
        if (data == null)
        {
            return null;
        }
        if (!includeType)
        {
            return getContentBytes();
        }
        // The type bytes are already at the start of data.
        if (typeBytes > 0)
        {
            return data;
        }
        // Otherwise the type is prepended big-endian: type 4 adds 0x00 0x04 before the data, and
        // the unknown type -1 adds 0xFF 0xFF.
        byte[] newData = new byte[data.length + 2];
        System.arraycopy(data, 0, newData, 2, data.length);
        newData[0] = (byte)(0xFF & (type >> 8));
        newData[1] = (byte)(0xFF & type);
        return newData;
    }
    
    /**
     * Set the realized object for this object, for a quicker lookup instead of using listeners.
     * @param obj The realized object for this external object ID.
     */
    public synchronized void setRealizedObject(Object obj)
    {
        this.realizedObject = obj;            
    }
    
    /**
     * Get the realized object for this external object ID.
     * @see IDeviceImageData
     * @return The realized object, or null if none
     */
    public synchronized Object getRealizedObject()
    {
        return realizedObject;
    }
   
    /**
     * Get the string content from the given bytes, decoded as UTF-8.
     * 
     * @return the string from the given content.
     */
    public String getContentString()
    {
        // Decodes the content without the type bytes, as getContentBytes gives it.
        byte[] content = getContentBytes();
        return content == null ? "" : new String(content, StandardCharsets.UTF_8);
    }
    
    /**
     * Handle the deserialization of read
     *
     * @param stream the stream to be read
     * @throws IOException if an exception occurs during read
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        // Only the int oid is serialized, so the ObjectID is rebuilt from it. Listeners and the
        // realized object come back null.
        if (this.oidObject == null)
        {
            // only the int id is serialized
            this.oidObject = OIDUtils.getFrom(this.oid);
        }
    }

    /**
     * Handle the the serialization of writing out this object
     *
     * @param stream the stream to be written
     * @throws IOException if an exception occurs during write
     */
    private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException
    {
        // The int oid is refreshed from the ObjectID so the serialized form matches it. An
        // ObjectID without an int form keeps the previous oid.
        if (this.oidObject != null && this.oidObject.hasIntOID())
        {
            this.oid = this.oidObject.getOldOID();
        }
        stream.defaultWriteObject();
    }


}
