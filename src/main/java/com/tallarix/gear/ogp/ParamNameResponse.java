/*
 * Parses a parameter-name reply: it skips the result byte, then reads a two-byte integer OID and
 * the name string. The parent is always given GET_PARAM_NAME, whatever result is passed in.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class ParamNameResponse extends OgpResponse {

    //returns
    private int oid;

    private String name;

    public ParamNameResponse(OgpPacket packet, int result) throws IOException {
        super(packet, OgpTypes.GET_PARAM_NAME);

        OgpInputStream input = packet.getInputStream();
        input.skip(1); //skip over the rc

        oid = input.readUnsignedShort();
        name = input.readString();
    }

    public int getOid()
    {
        return oid;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        // The OID is printed in hex.
        sb.append(" oid=" + Integer.toHexString(getOid()) );
        sb.append(" name=" + getName());
        return sb.toString();
    }

}
