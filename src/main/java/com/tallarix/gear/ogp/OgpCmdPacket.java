package com.tallarix.gear.ogp;

/**
 * An OgpCmdPacket represents a packet sent to a device, and to which a response is
 * expected.
 */
public class OgpCmdPacket extends OgpPacket {
    private int complen;

    protected OgpCmdPacket(int source, int dest, int type, byte[] body, int plen) {
        super(source, dest, type, body);
        complen = plen;
    }

    /**
     * Compares bytes 1 up to the shorter length, capped at complen. With complen 0 or 1, any two
     * contents match.
     */
    protected boolean contentMatch(byte[] lhs, byte[] rhs) {
        int len = Math.min(lhs.length, rhs.length);
        if (len > complen) {
            len = complen;
        }

        // Don't compare the first byte.
        for (int ix = 1; ix < len; ix++) {
            if (lhs[ix] != rhs[ix]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A reply must swap source and destination, carry the command type plus 128 (high bit set),
     * and match the compared content.
     */
    public boolean acceptsResponse(OgpPacket packet) {
        if (packet != null &&
            packet.getSource() == getDest() &&
            packet.getDest() == getSource() &&
            packet.getType() == getType()+OgpTypes.RESPONSE_FLAG &&
            contentMatch(packet.getContent(), getContent())) {
            return true;
        }
        return false;
    }

} // OgpCmdPacket
