package com.tallarix.gear.ogp;

import java.io.IOException;

/**
 * OGP response which transmits a binary object to the host software. If
 * the response has been trapped, the call to the constructor will
 * immediately raise an exception.
 *
 * <p>The message format is:
 * <br>Byte 0 &nbsp; &nbsp; &nbsp; &nbsp;  MS packer header flag
 * <br>Byte 1 &nbsp; &nbsp; &nbsp; &nbsp;  Message Type
 * <br>Byte 2 &nbsp; &nbsp; &nbsp; &nbsp;  Message Length
 * <br>Byte 3 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved
 * <br>Byte 4 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved
 * <br>Byte 5 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved
 * <br>Byte 6 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved
 * <br>Byte 7 &nbsp; &nbsp; &nbsp; &nbsp;  Targeted object ID (MS)
 * <br>Byte 8 &nbsp; &nbsp; &nbsp; &nbsp;  Targeted object ID (LS)
 * <br>Byte 9 &nbsp; &nbsp; &nbsp; &nbsp;  Current fragment (MS)
 * <br>Byte 10 &nbsp; &nbsp; &nbsp; &nbsp;  Current fragment (LS)
 * <br>Byte 11 &nbsp; &nbsp; &nbsp; &nbsp;  Next fragment (MS)
 * <br>Byte 12 &nbsp; &nbsp; &nbsp; &nbsp;  Next fragment (LS)
 * <br>Byte 13 &nbsp; &nbsp; &nbsp; &nbsp;  Data length
 * <br>Byte 14..n  &nbsp; &nbsp; &nbsp; &nbsp;  0x00 - 0xFF
 *
 *  <p>Note on next fragment: When this message is received with a next
 *     fragment of 0x0000 then the transfer is complete (End of file).
 *     If a data length of 0 is received then the data length is the
 *     number of bytes remaining in the packet.
 */
public class GetExternalObjectResponse extends OgpResponse {
  /**
   * Zero serves two purposes: as the next fragment it marks end of transfer, and as the length
   * byte it means the rest of the packet.
   */
  public static final int EOF = 0;

  /** Object ID that the data is from. */
  private int oid;

  /** Fragment. */
  private int fragment;

  /** Next fragment to get. */
  private int nextFragment;

  /** Length of this fragment. */
  private int dataLength;

  /** Binary data from this fragment. */
  private byte[] data;

  /**
   * Constructor. Parses the response packet.
   *
   * @param packet response packet.
   * @throws IOException if an I/O error occurred.
   */
  public GetExternalObjectResponse(OgpPacket packet) throws IOException {
    // Type 89 must match the one GetExternalObjectRequest sends.
    super(packet, OgpTypes.GET_EXTENRAL_OBJECT);

    // When the response is not OK, every field stays 0 and data stays null.
    if (isResponseOk()) {
      OgpInputStream input = packet.getInputStream();
      // Skips the reserved byte that comes before the OID.
      input.skip(1);
      oid = input.readUnsignedShort();
      fragment = input.readUnsignedShort();
      nextFragment = input.readUnsignedShort();
      dataLength = input.readUnsignedByte();

      // A length byte of 0 means the data runs to the end of the packet, which is how fragments
      // longer than 255 bytes are carried.
      if (dataLength == EOF) { // 255 bytes or more?
        dataLength = input.available();
      }

      data = new byte[dataLength];
      // Throws if the packet holds fewer bytes than the declared length.
      input.readFully(data);
    }
  }

  public int getOid() {
    return oid;
  }

  public int getFragment() {
    return fragment;
  }

  public int getNextFragment() {
    return nextFragment;
  }

  public int getDataLength() {
    return dataLength;
  }

  /**
   * Returns the internal array itself, so changes made by the caller are visible to this object.
   */
  public byte[] getData() {
    return data;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append(" oid=").append(Integer.toHexString(getOid()));
    sb.append(" fragment=").append(Integer.toHexString(getFragment()));
    sb.append(" next=").append(Integer.toHexString(getNextFragment()));
    sb.append(" datalength=").append(Integer.toHexString(getDataLength()));
    return sb.toString();
  }
}
