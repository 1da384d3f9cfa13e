/*
 * Parses the reply to a parameter change. It skips the result byte and reads the OID, as a string
 * for the listed result codes and as a two-byte integer for all others. The array index is not
 * read from the packet: it comes from the caller, with the whole array as the default.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.IOException;

public class ParamChangeResponse extends OgpResponse {

    //returns
    private ObjectID oid;
    private int index;
    //offsets
    public static final int OFFSET_NORMAL_PARAM_VALUE = 4;
    public static final int OFFSET_ARRAY_PARAM_VALUE = 6;
    public static final int OFFSET_VALUE_INDEX = 3;
    public static final int OFFSET_OID = 1;

    public ParamChangeResponse(OgpPacket packet, int result) throws IOException {
        this(packet, result, OgpResponse.INDEX_ENTIRE_ARRAY);
    }

    public ParamChangeResponse(OgpPacket packet, int result, int index) throws IOException {
        super(packet, result);

        OgpInputStream input = packet.getInputStream();
        input.skip(1); //skip over the rc

        oid = null;
		// The listed codes are the replies that carry a string OID; every other code carries a
		// two-byte integer OID.
		switch (result)
		{
			// replies that carry a string OID
			case 148:
			case 233:
			case 234:
			case 236:
			case 237:
				oid = OIDUtils.getFrom(input.readString());
				break;
            default:
                oid = OIDUtils.getFrom(input.readUnsignedShort());
		}

        this.index = index;
    }

	public ObjectID getOid() {
		return oid;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" oid=" + getOid().toString());
        // The index is printed in hex and only when an element was addressed.
        if ( index >= 0 ) {
            sb.append(" index=" + Integer.toHexString(getIndex()) );
        }
        return sb.toString();
	}

}
