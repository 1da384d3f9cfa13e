/*
 * Callback that receives each OgpPacket reported to it as sent.
 */
package com.tallarix.gear.device;

import com.tallarix.gear.ogp.OgpPacket;

public interface OgpCmdSendListener
{

	public void packetSent(OgpPacket packet);
}
