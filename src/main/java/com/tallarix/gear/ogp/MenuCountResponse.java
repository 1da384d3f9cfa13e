/*
 * Decodes a GET_MENU_COUNT reply into a menu number and a submenu count. If the return code is not
 * OK, parsing stops and both getters return 0.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class MenuCountResponse extends OgpResponse {
    private int menu;
    private int submenuCount;

    public MenuCountResponse(OgpPacket packet) throws IOException {
        super(packet, OgpTypes.GET_MENU_COUNT);

        if (getReturnCode() != OgpResponse.RESPONSE_OK) {
            return;
        }

        OgpInputStream in = packet.getInputStream();
        // Skips the first content byte, which contentMatch also ignores when it pairs replies with
        // commands.
        in.skip(1);
        menu = in.readUnsignedByte();
        submenuCount = in.readUnsignedByte();
    }

    public int getMenu() {
        return menu;
    }

    public int getSubmenuCount() {
        return submenuCount;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" menu="+getMenu());
        sb.append(" submenuCount="+getSubmenuCount());
        return sb.toString();
    }
} // MenuCountResponse
