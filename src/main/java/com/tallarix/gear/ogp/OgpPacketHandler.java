package com.tallarix.gear.ogp;

/**
 * An OgpPacketHandler can be installed as an OgpReceiver's handler to receive packets.
 */
public interface OgpPacketHandler {
    /**
     * Runs on the receiver thread while OgpReceiver holds its sync object, so slow handlers delay
     * the next read.
     */
    public void packetReceived(OgpPacket packet);
} // OgpPacketHandler
