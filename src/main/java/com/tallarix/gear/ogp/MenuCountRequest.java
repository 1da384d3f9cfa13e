package com.tallarix.gear.ogp;

/**
 * Request the count of a particular menu OID. The message format is:
 * <br>Byte 0 &nbsp; &nbsp; &nbsp; &nbsp;  MS packer header flag
 * <br>Byte 1 &nbsp; &nbsp; &nbsp; &nbsp;  Message Type
 * <br>Byte 2 &nbsp; &nbsp; &nbsp; &nbsp;  Message Length (1 - 128 characters)
 * <br>Byte 3 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved (unused)
 * <br>Byte 4 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved (unused)
 * <br>Byte 5 &nbsp; &nbsp; &nbsp; &nbsp;  Reserved (unused)
 * <br>Byte 6 &nbsp; &nbsp; &nbsp; &nbsp;  Menu OID (index) MS
 * <br>Byte 7 &nbsp; &nbsp; &nbsp; &nbsp;  Menu OID (index) LS
 * <br>Byte 8 - n &nbsp; &nbsp; &nbsp; &nbsp;  ASCII measurement name
 * characters. Not null terminated, but may be padded with 0x20 characters.
 */
public class MenuCountRequest extends MenuInfoRequest {
  /**
   * Create a new request.
   *
   * @param menu - OID for the menu oid request
   */
  public MenuCountRequest(int menu) {
    // This class adds nothing but message type 81; the menu OID and the content layout are handled
    // by MenuInfoRequest.
    super(OgpTypes.GET_MENU_COUNT, menu);
  }
}
