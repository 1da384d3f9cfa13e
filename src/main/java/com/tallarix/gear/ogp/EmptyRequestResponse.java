package com.tallarix.gear.ogp;

import java.io.IOException;

/**
 * This response packet is for interrogating a device. The response sent back
 * from the device contains no data. If the response packed object for this
 * request has been trapped, an exception is immediately thrown.
 */
public class EmptyRequestResponse extends OgpResponse {
  /**
   * Constructor.
   *
   * @param packet response packet.
   * @param cmdType expected command type.
   * @throws IOException if an I/O error occurs.
   */
  public EmptyRequestResponse(OgpPacket packet, int cmdType)
      throws IOException {
    // This class adds no fields because the device's reply carries no data; all handling of the
    // packet is left to OgpResponse.
    super(packet, cmdType);
  }
}
