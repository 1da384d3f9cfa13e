package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class maintains a table of external objects that may
 *  be serialized to the equipment. 
 *  
 *
 *
 */
public class ExternalObjectTable implements Serializable, Iterable<ExternalObject>
{
    private static final long serialVersionUID = 5132194058924030725L;
    
    /** The legacy table of external objects keyed by old int oids, 
     * maintained for serialization purposes*/
    private Map<Integer, ExternalObject> externalObjects = new HashMap<Integer, ExternalObject>();
    
    /** The update table of external objects */
    private Map<ObjectID, ExternalObject> updatedExternalObjects = new HashMap<ObjectID, ExternalObject>();
    
    /** Default ctor */
    public ExternalObjectTable()
    {
    }

    /**
     * Put an external object into the table, keyed by its object id.
     *    This replaces anything already in the table for that key.
     *         
     * @param obj the external object
     */
    public void put(ExternalObject obj)
    {
        if (obj != null)
        {
            // Objects are keyed by ObjectID, and an object with the same id replaces the earlier
            // one.
            updatedExternalObjects.put(obj.getOid(), obj);
        }
    }
    
    /**
     * Get the external object for the given ID
     *         
     * @param oid the external object id
     * @return the external object, or null if not in the table
     */
    public ExternalObject get(ObjectID oid)
    {
        return updatedExternalObjects.get(oid);
    }
 
    /**
     * Remove the external object for the given ID
     *  from the table, if it exists.
     *         
     * @param oid the external object id
     */
    public ExternalObject remove(ObjectID oid)
    {
        return updatedExternalObjects.remove(oid);
    }
    
    /**
     * Remove the external object for the given ID
     *  from the table, if it exists.
     *         
     * @param eo the external object
     */
    public ExternalObject remove(ExternalObject eo)
    {
        if (eo != null)
        {
            return remove(eo.getOid());
        }
        return null;
    }

    /**
     * This method gets rid of all the external objects from the table
     */
    public void clear()
    {
        updatedExternalObjects.clear();
    }
    
    /**
     * This method returns an iterator of all the external objects
     * @return the iterator which is never null.  
     */
    public Iterator<ExternalObject> iterator()
    {
        return updatedExternalObjects.values().iterator();
    }

    /**
     * Check if this table contains the given oid
     * @param oid the key
     * @return true if it is there, false otherwise
     */
    public boolean contains(ObjectID oid)
    {
        return updatedExternalObjects.containsKey(oid);
    }

    /**
     * Check if the table is empty
     * @return true if there are no external objects
     */
    public boolean isEmpty()
    {
        // The map is null only while writeObject has it detached.
        if (updatedExternalObjects != null && updatedExternalObjects.isEmpty())
        {
            return true;
        }
        return false;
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
        if (updatedExternalObjects == null)
        {
            updatedExternalObjects = new HashMap<ObjectID, ExternalObject>();
        }
        // Legacy data is moved into the ObjectID table and the int-keyed map is dropped, so that
        // map exists only during serialization.
        if (externalObjects == null || externalObjects.isEmpty())
        {
            externalObjects = null;
            return;
        }
        Map<Integer, ExternalObject> legacy = externalObjects;
        externalObjects = null;
        for (ExternalObject eo : legacy.values())
        {
            // put keys each object by getOid, which ExternalObject.readObject rebuilt from the int
            // id.
            this.put(eo);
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
        if (externalObjects == null)
        {
            externalObjects = new HashMap<Integer, ExternalObject>();
        }
        // The table is written only in the legacy int-keyed form. The ObjectID map is detached so
        // defaultWriteObject does not write it.
        Map<ObjectID, ExternalObject> updatedTable = updatedExternalObjects;
        updatedExternalObjects = null;
        try
        {
            if (updatedTable != null && !updatedTable.isEmpty())
            {
                for (ExternalObject eo : updatedTable.values())
                {
                    // Objects that share an old int oid overwrite one another in the legacy map.
                    externalObjects.put(eo.getOid().getOldOID(), eo);
                }
            }
            stream.defaultWriteObject();
        }
        finally
        {
            // restore the live table after writing the legacy form
            updatedExternalObjects = (updatedTable != null) ? updatedTable : new HashMap<ObjectID, ExternalObject>();
            // The legacy map is dropped again so it never outlives the write.
            externalObjects = null;
        }
    }
    
}
