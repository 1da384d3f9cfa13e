package com.tallarix.gear.ogp;

/**
 * This class defines the contents of an OGP message with no data.
 * This includes ACK(blank values), GET_PRODUCT_LIST,
 * NUMBER_OF_PRODUCTS, NUMBER_OF_CARDS, NUMBER_OF_CATEGORIES.
 *
 * <p>The message format is:
 * <br>Byte 0 &nbsp; &nbsp; &nbsp; &nbsp;  MS packer header flag
 * <br>Byte 1 &nbsp; &nbsp; &nbsp; &nbsp;  Message Type
 * <br>Byte 2   &nbsp; &nbsp; &nbsp; reserved, contains value 0x00
 */

public abstract class EmptyOgpRequest extends OgpRequest {
  /**
   * Instantiate a new empty request.
   *
   * @param msgType Message type to send.
   */
  protected EmptyOgpRequest(int msgType) {
    // The 1 equals the length of the array returned by getContent, just as
    // GetExternalObjectRequest passes COMPARE_LEN for its 5-byte content.
    super(msgType, 1);
  }

  /**
   * Create the content for the request.
   *
   * <p>Format is a single zero byte.
   *
   * @return Message content
   *
   */
  @Override
  public byte[] getContent() {
    // A new array on every call, so a caller that changes it does not affect later sends; the
    // reserved byte is always 0.
    byte[] content = new byte[1];
    content[0] = 0;

    return content;
  }
}
