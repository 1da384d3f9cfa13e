package com.tallarix.gear.ogp;

/**
 * OGP request to fetch a fragment from an external object.
 * <p>
 * The message format is:
 * <table border="1">
 *   <tr>
 *     <td>Byte 0</td>
 *     <td>MS packet header flag</td>
 *   </tr>
 *   <tr>
 *     <td rowspan="6">Byte 1</td>
 *     <td>Message type</td>
 *   </tr>
 *   <tr>
 *     <td>Length</td>
 *   </tr>
 *   <tr>
 *     <td>Reserved</td>
 *   </tr>
 *   <tr>
 *     <td>Reserved</td>
 *   </tr>
 *   <tr>
 *     <td>Reserved</td>
 *   </tr>
 *   <tr>
 *     <td>Reserved</td>
 *   </tr>
 *   <tr>
 *     <td>Byte 2</td>
 *     <td>OID MS</td>
 *   </tr>
 *   <tr>
 *     <td>Byte 3</td>
 *     <td>OID LS</td>
 *   </tr>
 *   <tr>
 *     <td>Byte 4</td>
 *     <td>Fragment MS</td>
 *   </tr>
 *   <tr>
 *     <td>Byte 5</td>
 *     <td>Fragment LS</td>
 *   </tr>
 * </table>
 *
 */
public class GetExternalObjectRequest extends OgpRequest {
  /** Message length. */
  public static final int COMPARE_LEN = 5;

  /** OID to interrogate. */
  private int oid;

  /** Fragment to fetch. */
  private int fragment;

  /**
   * Instantiate a new request.
   *
   * @param oid OID to fetch.
   * @param fragment Fragment to fetch.
   */
  public GetExternalObjectRequest(int oid, int fragment) {
    // Type 89 must match the type checked by GetExternalObjectResponse.
    super(OgpTypes.GET_EXTENRAL_OBJECT, COMPARE_LEN);
    this.oid = oid;
    this.fragment = fragment;
  }

  /** @return OID to fetch. */
  public int getOid() {
    return oid;
  }

  /** @return Fragment number to fetch. */
  public int getFragment() {
    return fragment;
  }

  /** @return Message content object. */
  @Override
  public byte[] getContent() {
    byte[] content = new byte[COMPARE_LEN];
    // Reserved byte, always 0; the response skips the matching byte before reading the OID.
    content[0] = 0;
    // The OID and fragment are sent big-endian, and only their low 16 bits are kept. For example,
    // OID 0xFF14 is sent as 0xFF, 0x14.
    content[1] = (byte) ((oid >> 8) & 0xFF);
    content[2] = (byte) (oid & 0xFF);
    content[3] = (byte) ((fragment >> 8) & 0xFF);
    content[4] = (byte) (fragment & 0xFF);
    return content;
  }
}
