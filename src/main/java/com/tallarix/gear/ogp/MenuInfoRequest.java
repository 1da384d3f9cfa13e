package com.tallarix.gear.ogp;

/**
 * Requests and responses can be tied to each other, if compare length is nonzero.
 */
public abstract class MenuInfoRequest extends OgpRequest {

    /**
     * OgpCmdPacket never compares byte 0, so only the menu byte ties a reply to its request.
     */
    public static final int COMPARE_LEN = 2;
    private int menu;

    protected MenuInfoRequest(int msgType, int menu) {
        super(msgType, COMPARE_LEN);
        this.menu = menu;
    }

    @Override
    public byte[] getContent() {
        byte[] ret = new byte[COMPARE_LEN];
        ret[0] = 0;
        // Only the low 8 bits are sent, so menu 256 goes out as 0.
        ret[1] = (byte) menu;
        return ret;
    }

    public int getMenu() {
        return menu;
    }

} // MenuInfoRequest
