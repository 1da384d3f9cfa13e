/*
 * Decodes a GET_MENUSET_NAME reply into the menu number and its name. On a non-OK return code
 * parsing stops early, leaving menu at 0 and name null.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class MenuNameResponse extends OgpResponse {
    private int menu;
    private String name;

    public MenuNameResponse(OgpPacket packet) throws IOException {
        super(packet, OgpTypes.GET_MENUSET_NAME);

        if (getReturnCode() != OgpResponse.RESPONSE_OK) {
            return;
        }

        OgpInputStream in = packet.getInputStream();
        in.skip(1);
        menu = in.readUnsignedByte();
        // Skips the single byte between the menu number and the length-prefixed name string.
        in.skip(1);
        name = in.readString();
    }

    public int getMenu() {
        return menu;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" menu="+getMenu());
        sb.append(" name="+getName());
        return sb.toString();
    }
} // MenuNameResponse
