package com.tallarix.gear.ogp;

import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.util.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class for encoding byte data into the binary save format. The class is
 * designed to read/write data with or without a "header", whose format
 * depends on the header type.
 *
 */
public class ExternalObjectSaver {

  // Decoder version, commands and constants
  public static final int DECODER_VERSION = 1;

  public static final int HEADER_NONE = 0;

  public static final int HEADER_TAIL = 1;

  public static final int HEADER_CALC = 2;

  // Constants for calculating the header data for the
  // software decoder.
  // header CRC always starts at byte 8, and only calculates 248 bytes of the
  // header
  // header CRC field is 2 byte CRC field (offset-6 to offset-7)
  // data CRC is 2 byte field (offset-28 to offset-29)
  protected static final int HEADER_CALCULATED_SIZE = 18;

  // first one is length of block of data starting at offset 12, what's left
  // before the encoded data length field
  protected static final int HEADER_BLOCK_LEN_1 = 12;

  // second one is length of block of data starting right after data CRC and
  // continuing to last header field
  protected static final int HEADER_BLOCK_LEN_2 = 226;

  private boolean cacheDisabled = true;

  private int version;

  private int headerType = HEADER_NONE;

  private int minVersion;

  private byte[] headerBlock = new byte[0];

  private byte[] contentBlock;

  private int contentLength;

  /**
   * Create a new instance from the input data.
   *
   * @throws UnsupportedObjectException if the data could not be processed.
   */
  public ExternalObjectSaver(ExternalObject obj)
      throws UnsupportedObjectException {
    // Only EO_DATA_FILE (2) is accepted; constraint, image, XML and simple-file objects are
    // rejected before any bytes are read.
    if (obj.getObjectType() != CommonExternalObjectTypes.EO_DATA_FILE) {
      throw new UnsupportedObjectException(
                                           "Unsupported object type.  Expected DATA FILE ("
                                               + CommonExternalObjectTypes.EO_DATA_FILE
                                               + ") and found "
                                               + obj.getObjectType()
                                               + ".");
    }

    if (!obj.isValid()) {
      throw new UnsupportedObjectException("Object is not valid.");
    }

    DataInputStream dis = new DataInputStream(obj.getInputStream());

    try {

      // Big-endian absolute offset of the encoded content from the start of the object. For
      // example, 6 puts the four header bytes at 2 to 5 and the content from byte 6.
      int headerOffset = dis.readUnsignedShort();

      int contentFooterLength = 0;

      // Mark the current offset.  After processing the header will be
      // reset and encoded data will be processed.
      dis.mark(headerOffset);

      // Fields are read only when headerOffset is large enough; otherwise version and minVersion
      // stay 0 and cacheDisabled stays true.
      if (headerOffset >= 3) {
        version = dis.readUnsignedByte();
      }

      if (headerOffset >= 4) {
        minVersion = dis.readUnsignedByte();
      }

      // A minVersion above DECODER_VERSION (1) is rejected. A missing minVersion is 0 and always
      // passes.
      if (minVersion > DECODER_VERSION) {
        throw new UnsupportedObjectException("Unable to decode object with version "
            + version + ".  Please check for an updated version of DashBoard.");
      }

      if (headerOffset >= 5) {
        // Only a stored value of exactly 1 disables the cache once the field is present; any other
        // value enables it.
        cacheDisabled = dis.readUnsignedByte() == 1;
      }

      byte[] headerDataBlock1 = null;
      byte[] headerDataBlock2 = null;

      if (headerOffset >= 6) {
        headerType = dis.readUnsignedByte();

        switch (headerType) {
        case HEADER_NONE:
          // Nothing to do
          break;

        case HEADER_TAIL:
          // HEADER_TAIL means the last contentFooterLength bytes of the content form the header,
          // which is moved to the front when writing.
          contentFooterLength = dis.readUnsignedShort();
          break;

        case HEADER_CALC:
          // HEADER_CALC supplies only 12 + 226 raw bytes; calculateHeader builds the rest of the
          // 256-byte header from these.
          headerDataBlock1 = new byte[HEADER_BLOCK_LEN_1];
          dis.readFully(headerDataBlock1);

          headerDataBlock2 = new byte[HEADER_BLOCK_LEN_2];
          dis.readFully(headerDataBlock2);
          break;

        default:
          throw new UnsupportedObjectException("Unknown header type ("
              + headerType + ").");
        }

      }

      // Reset the stream so that we can read the encoded data
      dis.reset();
      // reset() returns to byte 2, just after the offset field, so skipping headerOffset - 2 lands
      // on absolute offset headerOffset.
      dis.skip(headerOffset - 2);

      contentBlock = readContent(dis);
      // For example, 1000 bytes read with a 256-byte footer gives a contentLength of 744; with no
      // footer it is the whole block.
      contentLength = contentBlock.length - contentFooterLength;

      if (getHeaderType() == HEADER_CALC) {
        headerBlock = calculateHeader(headerDataBlock1,
                                      headerDataBlock2,
                                      contentBlock,
                                      contentLength);
      }
      else if (getHeaderType() == HEADER_TAIL) {
        // The footer bytes become headerBlock, and contentBlock is trimmed so that it holds only
        // the first contentLength bytes.
        headerBlock = new byte[contentBlock.length - contentLength];
        System.arraycopy(contentBlock,
                         contentLength,
                         headerBlock,
                         0,
                         headerBlock.length);
        byte[] newContent = new byte[contentLength];
        System.arraycopy(contentBlock, 0, newContent, 0, contentLength);
        contentBlock = newContent;
      }

    }
    catch (Exception e) {
      try {
        dis.close();
      }
      catch (Exception e1) {
      }
      throw new UnsupportedObjectException("Exception thrown while reading object.",
                                           e);
    }

  }

  /**
   * Reads until end of stream in 255-byte chunks; read() returns -1 at the end, which stops the
   * loop.
   */
  private byte[] readContent(InputStream is) throws IOException {
    // Read in the data which should be encoded according to the offset
    // size in the header.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] bytes = new byte[255];

    int bytesRead = 0;

    while ((bytesRead = is.read(bytes)) > 0) {
      bos.write(bytes, 0, bytesRead);
    }

    return bos.toByteArray();

  }

  /**
   * Builds the same 256-byte layout that FileUpload parses: tag 0-3, length 4-5, CRC 6-7, time
   * 8-11, block1 12-23, DLEN 24-27, DCRC 28-29 and block2 30-255. The length field is 12 + 226 +
   * 18 = 256, where 18 is the 4+2+2+4+4+2 bytes written here.
   */
  private byte[] calculateHeader(byte[] block1,
                                 byte[] block2,
                                 byte[] contentBlock,
                                 int contentLength) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);

    // Sync Header
    try {
      // UTF-8 support is required of every JVM, so this exception cannot occur.
      dos.write("ZPAK".getBytes("UTF-8"), 0, FileUpload.TAG_LEN);
    }
    catch (UnsupportedEncodingException e) {
    }

    // Header Length
    dos.writeShort(block1.length + block2.length + HEADER_CALCULATED_SIZE);

    // Header CRC - Will be calculated and subsitiuted below.
    dos.writeShort(0);

    // Time of validation
    dos.writeInt((int) (System.currentTimeMillis() / 1000));

    // Block 1
    dos.write(block1);

    // Length of data to decrypt
    dos.writeInt(contentLength);

    // CRC of data to decrypt
    dos.writeShort(Crc16.getCrc(contentBlock, 0, contentLength, 0));

    // Block 2
    dos.write(block2);

    dos.close();

    // Calculate and insert header CRC
    byte[] header = bos.toByteArray();
    // Covers bytes 8 to 255 only, the same range as FileUpload.HCRC_START and HCRC_LEN. The zero
    // placeholder at 6-7 is outside this range, so it has no effect on the result. The CRC is
    // stored big-endian.
    int headerCrc = Crc16.getCrc(header, FileUpload.HCRC_START, FileUpload.HCRC_LEN, 0);
    header[6] = (byte) (0xFF & (headerCrc >> 8));
    header[7] = (byte) (0xFF & headerCrc);

    return header;
  }

  /**
   * Returns the version of the encoder which saved the object.
   *
   * @return the version
   */
  public int getVersion() {
    return version;
  }

  /**
   * Returns the minimum decoder version required to read the object.
   *
   * @return the minimum decoder version
   */
  public int getMinVersion() {
    return minVersion;
  }

  /**
   * Indicates the cache of setup data should be disabled and re-read from
   * the frame.
   *
   * @return true if the cache should be disabled and the data re-read from
   * the frame.
   */
  public boolean isCacheDisabled() {
    return cacheDisabled;
  }

  /**
   * Return the type of the header.
   *
   * @return the type of the header.
   */
  public int getHeaderType() {
    return headerType;
  }

  /**
   * Write the data to the stream.  The header, if any, is written before
   * the encoded data.
   *
   * @param os stream to write data to.
   * @throws IOException thrown if an error occurs while writing the data.
   */
  public void writeDataToStream(OutputStream os) throws IOException {
    // headerBlock is empty for HEADER_NONE, so only the content is written.
    if (headerBlock.length > 0) {
      os.write(headerBlock);
    }

    // Writes only contentLength bytes. For HEADER_TAIL this excludes the footer, which has already
    // been written first as the header.
    os.write(contentBlock, 0, contentLength);
  }

  /**
   * Exception thrown if the data cannot be decoded.
   *
   */
  public class UnsupportedObjectException extends Exception {

    /**
     * Unique ID for serialisation
     *
     */
    private static final long serialVersionUID = 4013602189318938972L;

    /**
     * Constructor for a new exception.
     *
     * @param text of the exception.
     */
    public UnsupportedObjectException(String text) {
      super(text);
    }

    /**
     * Constructor for a new exception.
     *
     * @param text of the exception.
     * @param cause underlying exception which causes the problem.
     */
    public UnsupportedObjectException(String text, Throwable cause) {
      super(text, cause);
    }
  }

}
