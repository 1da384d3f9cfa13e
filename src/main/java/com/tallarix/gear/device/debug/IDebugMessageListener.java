/*
 * Receives debug text messages and exceptions paired with their request and response packets.
 */
package com.tallarix.gear.device.debug;

import com.tallarix.gear.ogp.OgpPacket;

public interface IDebugMessageListener {
    void reportMessage(String msg);
    void reportException(OgpPacket reqPkt, OgpPacket respPkt, String mess, Exception e);
}
