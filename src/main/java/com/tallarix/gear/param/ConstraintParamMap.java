/*
 * Describes a struct-type parameter through the Constraint interface by holding a struct type ID,
 * a struct type name and a template ObjectID. All three are set in the constructor and only read
 * afterwards within this class. Equality and hashing cover all three fields, so two instances
 * built from the same values compare equal and hash alike.
 */
package com.tallarix.gear.param;

import com.tallarix.gear.device.ExternalObject;

/**
 * This is used for struct constraint. For struct type parameter it's a descriptor.
 * However it implements Constraint interface. So it's kind of a hack.
 * 
 */
public class ConstraintParamMap 
implements Constraint
{
    private String structTypeName;
    private String structTypeID;
    private ObjectID templateOid;

    /** creates constraint from the given structTypeID, structTypeName, and templateOid.
     */
    public ConstraintParamMap( String structTypeID, String structTypeName, ObjectID templateOid )
    {
        this.structTypeID = structTypeID;
        this.structTypeName = structTypeName;
        this.templateOid = templateOid;

    }

    /**
     * Only the type ID appears, so descriptors that differ only in name or template print the same
     * text.
     */
    public String getDescription()
    {
        return "Descriptor for " + this.structTypeID;
    }

    public int getType()
    {
        // Every instance reports the literal type code 15.
        return 15;
    }

    /** returns the structTypeID that the constraint is constructed from. */
    public String getStructType() {
        return this.structTypeID;
    }

    /** returns the structTypeName that the constraint is constructed from. */
    public String getStructName() {
        return this.structTypeName;
    }
    
    public ObjectID getTemplateOid() {
        return this.templateOid;
    }
    
    public ExternalObject getExternalObject() {
        // Always null; this descriptor carries no external object.
        return null;
    }
    
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Combines the same three fields that equals compares, with a null field counting as 0, so
        // equal descriptors always produce the same hash.
        result = prime * result
            + ((this.structTypeID == null) ? 0 : this.structTypeID.hashCode());
        result = prime * result
            + ((this.structTypeName == null) ? 0 : this.structTypeName
                    .hashCode());
        result = prime * result
            + ((this.templateOid == null) ? 0 : this.templateOid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is required, so an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        final ConstraintParamMap other = (ConstraintParamMap) obj;
        // For each field, two nulls match, a null against a non-null value does not, and otherwise
        // String or ObjectID equals decides.
        if (this.structTypeID == null) {
            if (other.structTypeID != null)
                return false;
        } else if (!this.structTypeID.equals(other.structTypeID))
            return false;
        if (this.structTypeName == null) {
            if (other.structTypeName != null)
                return false;
        } else if (!this.structTypeName.equals(other.structTypeName))
            return false;
        if (this.templateOid == null) {
            if (other.templateOid != null)
                return false;
        } else if (!this.templateOid.equals(other.templateOid))
            return false;
        return true;
    }
    
    

}
