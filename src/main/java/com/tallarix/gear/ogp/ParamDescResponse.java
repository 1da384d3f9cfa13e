/*
 * Parses a parameter descriptor reply and throws IOException unless the result byte is OK. An
 * integer-OID reply holds a two-byte OID plus one byte that is read and dropped; any other reply
 * holds a string OID. Next come a version byte and fixed one-byte fields, then a name, a
 * constraint type and constraint bytes that fill the rest of the packet.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ParamDescResponse extends OgpResponse {

    //returns
    private ObjectID oid;
    private int dataType;
    private int dataSize;
    private int access;
    private int precision;
    private int displayHint;
    private String name;
    private int constraintType;
    private byte[] constraint;

    public ParamDescResponse(OgpPacket packet, int respCode)
            throws IOException {
        super(packet, respCode);

        OgpInputStream input = packet.getInputStream();
        int rc = input.readUnsignedByte();
        if (rc != OgpResponse.RESPONSE_OK) {
            throw new IOException("Response code: " + rc);
        }

        // Only GET_DESCRIPTOR uses the integer-OID layout; any other respCode is read as a string
        // OID.
        if (respCode == OgpTypes.GET_DESCRIPTOR)
        {
        	oid = OIDUtils.getFrom(input.readUnsignedShort());
            input.readUnsignedByte();
        }
        else
        {
        	oid = OIDUtils.getFrom(input.readString());
        }


        int ver = input.readUnsignedByte();
        //treat a negative version as version 0
        if (ver < 0) {
        	ver = 0;
        }
        dataType = input.readUnsignedByte();
        dataSize = input.readUnsignedByte();

        access = input.readUnsignedByte();
        precision = input.readUnsignedByte();
        displayHint = input.readUnsignedByte();
        // The hint byte is still read for versions 0 and 1, so the fields after it stay aligned;
        // only its value is replaced by the default.
        if (ver < 2) {
            //a version of 0 or 1 doesn't have a display hint
        	displayHint = Param.WIDGET_DEFAULT;
        }
        name = input.readString();
        constraintType = input.readUnsignedByte();

        // Everything left in the packet is the constraint, so it may be empty.
        constraint = new byte[input.available()];
        input.readFully(constraint);
    }

	public ObjectID getOid() {
		return oid;
	}

	public int getDataType() {
		return dataType;
	}

	public int getDataSize() {
		return dataSize;
	}

	public int getAccess() {
		return access;
	}

	public int getPrecision() {
		return precision;
	}

	public int getDisplayHint() {
		return displayHint;
	}

	public String getName() {
		return name;
	}

	public int getConstraintType() {
		return constraintType;
	}

	/**
	 * Each call wraps a fresh stream over the same bytes, so every caller reads from the start of
	 * the constraint.
	 */
	public OgpInputStream getConstraint() {
		//TODO this could be very inefficient
		return new OgpInputStream(new ByteArrayInputStream(constraint));
	}

	public byte[] getConstraintBytes() {
		return constraint;
	}

	@Override
	public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" oid=" + getOid().toString());
        sb.append(" name=" + getName());
        sb.append(" type=" + getDataType());
        sb.append(" size=" + getDataSize());
        sb.append(" access=" + getAccess());
        sb.append(" prec=" + getPrecision());
        sb.append(" hint=" + getDisplayHint());
        sb.append(" ctype=" + getConstraintType());
        return sb.toString();
	}
}
