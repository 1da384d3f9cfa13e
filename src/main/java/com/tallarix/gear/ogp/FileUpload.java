package com.tallarix.gear.ogp;

import com.tallarix.common.util.NamedChoice;
import com.tallarix.gear.util.Crc16;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * The object that represents an OGP firmware file.
 */
public class FileUpload {
  /** Main board software. */
  public static final int CONTENT_MAIN_BOARD = 0;

  /** Main board FPGA. */
  public static final int CONTENT_FPGA = 1;

  /** Addin card software. */
  public static final int CONTENT_OPTION_SOFTWARE = 2;

  /** Addin card FPGA. */
  public static final int CONTENT_OPTION_FPGA = 3;

  /** Product key. */
  public static final int CONTENT_PRODUCT_KEY = 10;

  /** OEM string table. */
  public static final int CONTENT_OEM_TABLE = 11;

  /** Stored configuration. */
  public static final int CONTENT_STORED_CONFIGURATION = 16;

  /** Pack header length. */
  public static final int HEADER_LENGTH = 0x100;

  /** Start of header CRC field. */
  public static final int HCRC_START = 8;

  /** Length of header used to compute CRC. */
  public static final int HCRC_LEN = 248;

  /** Maximum product name length. */
  public static final int MAX_NAMELEN = 16;

  /** Maximum array length. */
  public static final int MAX_PRODUCT = 14;

  /** Pack header identifier. */
  public static final String ZPACK_TAG = "ZPAK";

  /** Tag length. */
  public static final int TAG_LEN = 4;

  /** Normal byte order. */
  public static final int FORWARD_ORDER = 0;

  /** Reversed byte order. */
  public static final int REVERSE_ORDER = 1;

  /** Table relating load types to file types. */
  public static final NamedChoice[] fileType = {
      new NamedChoice(CONTENT_MAIN_BOARD, "Main board software"),
      new NamedChoice(CONTENT_FPGA, "Main board FPGA"),
      new NamedChoice(CONTENT_OPTION_SOFTWARE, "Option card software"),
      new NamedChoice(CONTENT_OPTION_FPGA, "Option card FPGA"),
      new NamedChoice(CONTENT_PRODUCT_KEY, "Product key"),
      new NamedChoice(CONTENT_OEM_TABLE, "OEM name table"),
      new NamedChoice(CONTENT_STORED_CONFIGURATION, "Stored Configuration") };

  /** Backing store for file. */
  private File file;

  /** Filename without the path. */
  private String filename;

  /** Header elements. */
  private String fileTag = ZPACK_TAG;

  private int headerLen = 0;

  private int headerCrc = 0;

  private int timeStamp = 0;

  private int loadType = 0;

  private int bitOrder = 0;

  private int version = 0;

  private int compat = 0;

  private int target = 0;

  private int contentLen = 0;

  private int contentCrc = 0;

  private int pcount = 0;

  private String[] product = new String[0];

  private byte[] content;

  /**
   * Constructor.
   *
   * @throws IOException if the object cannot be read.
   */
  public FileUpload(File file) throws IOException {
    this(file, true);
  }

  /**
   * Constructor.
   *
   * @param initContent flag to initialize content.
   * @throws IOException if the object cannot be read.
   */
  public FileUpload(File file, boolean initContent) throws IOException {
    this.file = file;
    this.filename = file.getName();

    // A length of 0 or less, as in an empty or missing file, turns off the content-length check in
    // init.
    int fileSize = (int) file.length();
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(file);
      // init closes the stream itself; the close below covers a failure before init's try block is
      // reached.
      init(file.getName(), fis, fileSize, initContent);

    }
    finally {
      if (fis != null)
        try {
          fis.close();
        }
        catch (Exception e) {
        }
    }
  }

  /**
   * Constructor.  Inits content data.
   *
   * @param fileName name of the file, which is not derivable from the stream.
   * @param is stream to read data from.
   * @throws IOException if the object cannot be read.
   */
  public FileUpload(String fileName, InputStream is) throws IOException {
    // Passing -1 skips the file-size check. Because file is null, initContent buffers the whole
    // content in memory.
    init(fileName, is, -1, true);
  }

  /**
   * Initialize the instance with the input stream.
   *
   * @param fis stream to read the data from.  Will be closed by this method.
   * @param initContent flag to initialize content.
   * @throws IOException if the object cannot be read.
   */
  protected void init(String fileName,
                      InputStream fis,
                      int fileSize,
                      boolean initContent) throws IOException {
    this.filename = fileName;
    DataInputStream dis = new DataInputStream(fis);

    try {
      byte[] headerBytes = new byte[HEADER_LENGTH];
      // Throws EOFException for input shorter than the 256-byte header.
      dis.readFully(headerBytes);

      ByteArrayInputStream bis = new ByteArrayInputStream(headerBytes);
      DataInputStream his = new DataInputStream(bis);

      // The header is parsed from a copy, so the raw bytes stay available for the CRC check below.
      parseHeader(his);

      // Only the tag and header CRC are validated; HLEN is read but never checked against 0x100.
      if (!fileTag.equals(ZPACK_TAG))
        throw new IOException("This is not a valid upload file.");

      // Header CRC covers bytes 8 to 255.
      int hcrc = computeHeaderCrc(headerBytes);

      if (hcrc != getHeaderCrc())
        throw new IOException("This upload file is corrupted.");

      int clen = getContentLength();

      if (fileSize > 0) {
        // For example, a DLEN of 1000 needs a file of at least 1256 bytes. Extra bytes after the
        // content are allowed.
        if (clen + FileUpload.HEADER_LENGTH > fileSize) {
          throw new IOException("Content length exceeds file size");
        }
      }

      // With initContent false, the content CRC is never verified and content stays null.
      if (initContent)initContent(dis, clen);
    }
    finally {
      dis.close();
    }
  }

  protected void initContent(DataInputStream dis, int clen)
      throws IOException {
    int crc = 0;

    // A null file means the stream constructor was used, so the content is kept in memory.
    // Otherwise only the CRC is computed here, and createContentInputStream reopens the file
    // later.
    if (file == null) {
      content = new byte[clen];
      dis.readFully(content);
      crc = Crc16.getCrc(content);

    }
    else {
      crc = Crc16.getCrc(dis, clen);
    }

    if (crc != getContentCrc())
      throw new IOException("CRC mismatch on file content");
  }

  // ---------------------------------------------------------------------
  // Code to parse a packed file header. This works like "fread" - it
  // requires a file header at the current stream position and leaves the
  // stream at the end of that header.
  //
  // PACKED FILE HEADER. All fields are big-endian. Offsets are shown
  // below (byte 0 is the very first byte of a file) with notes for each
  // field.
  //
  // 0-3: TAG ("ZPAK"). Character string.
  // 4-5: HLEN (0x100).
  // 6-7: HCRC.
  // 8-11: DATE (Epoch seconds).
  // 12: TYPE.
  // 13: ORDER.
  // 14-15: VERS.
  // 16-19: COMPAT.
  // 20-23: TARG. Some file content types can be transferred to more than
  // one location in the device. When more than one location can be
  // written to, this field will tell device firmware which area to write
  // to.
  // 24-27: DLEN.
  // 28-29: DCRC.
  // 30-31: PCOUNT.
  // 32-47: PNAME-0.
  // .. ..
  // 240-255: PNAME-13.
  //
  // The following fields are meant for error checking:
  //
  // -Tag always expected to be "ZPAK".
  // -Hlen expected to be 0x0100.
  // -Hcrc used as an error check on the file header. This crc covers all
  // bytes starting with the character at offset 8 up to the end of the
  // header.
  // -Type is expected to cover everything listed in fileType, and gives
  // frame processors a pretty good idea what type of firmware an upload
  // file contains.
  // -Order indicates if the file contents will be transferred to the unit
  // in normal or reverse endian order.
  // -Dlen indicates the amount of data following the file header.
  // -Dcrc covers the full data contents of the file following the header.
  // ---------------------------------------------------------------------

  /**
   * Parse an upload file header from the stream. Reads exactly
   * HEADER_LENGTH characters. If the header cannot be parsed, throws an
   * IOException.
   */
  void parseHeader(DataInput input) throws IOException {
    try {
      byte[] tagBytes = new byte[TAG_LEN];
      input.readFully(tagBytes);
      fileTag = new String(tagBytes, "UTF-8");
      headerLen = input.readUnsignedShort();

      headerCrc = input.readUnsignedShort();
      timeStamp = input.readInt();
      loadType = input.readUnsignedByte();
      bitOrder = input.readUnsignedByte();
      version = input.readUnsignedShort();
      compat = input.readInt();
      target = input.readInt();
      contentLen = input.readInt();
      contentCrc = input.readUnsignedShort();
      pcount = input.readUnsignedShort();

      // At most MAX_PRODUCT (14) names are kept, even if the header's PCOUNT is larger.
      product = new String[Math.min(pcount, MAX_PRODUCT)];

      // All 14 slots are always read: 32 + 14 × 16 = 256, so exactly HEADER_LENGTH bytes are
      // consumed.
      for (int ix = 0; ix < MAX_PRODUCT; ix++) {
        byte[] pbytes = new byte[MAX_NAMELEN];
        input.readFully(pbytes);

        if (ix < pcount) {
          // 15 is MAX_NAMELEN - 1. Only trailing zero bytes are trimmed, and an all-zero slot
          // gives an empty name.
          int last = 15;

          while ((last >= 0) && (pbytes[last] == 0)) {
            last--;
          }

          product[ix] = new String(pbytes, 0, last + 1, "UTF-8");
        }
      }
    }
    catch (Exception e) {
      // Non-IO failures are wrapped so that callers only need to handle IOException.
      if (e instanceof IOException) throw (IOException) e;
      throw new IOException(e);
    }
  }

  public int computeHeaderCrc(byte[] buff) {
    // buff must hold at least 256 bytes, because bytes 8 to 255 are covered.
    return Crc16.getCrc(buff, HCRC_START, HCRC_LEN, 0);
  }

  /**
   * Get simple name of the file, without the path.
   *
   */
  public String getFilename() {
    return filename;
  }

  /**
   * Get length of file header in bytes. Normally HEADER_LENGTH.
   *
   */
  public int getHeaderLength() {
    return headerLen;
  }

  /**
   * Get file header CRC.
   *
   */
  public int getHeaderCrc() {
    return headerCrc;
  }

  /**
   * Create an InputStream for reading the contents of the firmware
   * file.
   */
  public InputStream createContentInputStream() throws IOException {
    // content is non-null only after the stream constructor; a file-backed instance reopens the
    // file on each call.
    if (content != null) {
      return new ByteArrayInputStream(content);
    }
    else {
      FileInputStream fis = new FileInputStream(file);
      // Positions the stream past the 256-byte header; the caller owns the returned stream and
      // must close it.
      fis.skip(HEADER_LENGTH);
      return fis;
    }
  }

  /**
   * Return true if the file type is normally burned to flash from a
   * frame control command and the card reboots immediately.
   */
  public boolean rebootRecommended() {
    // Only stored configurations return false; unknown load types also return true.
    if (getLoadType() != CONTENT_STORED_CONFIGURATION) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Get the name of the file type this header describes.
   */
  public String getContentType() {
    int ctype = getLoadType();

    for (int ix = 0; ix < fileType.length; ix++)
      if (fileType[ix].equals(ctype)) return fileType[ix].getName();

    // Returned for any load type not listed in fileType.
    return "Unknown";
  }

  /**
   * Get length of file content.
   *
   */
  public int getContentLength() {
    return contentLen;
  }

  /**
   * Get file content CRC.
   *
   */
  public int getContentCrc() {
    return contentCrc;
  }

  /**
   * Get the creation time stamp for the content file.
   *
   */
  public int getCreationTime() {
    return timeStamp;
  }

  /**
   * Get the creation date indicated by the time stamp.
   *
   */
  public Date getCreationDate() {
    // The cast to long comes before the multiplication so that it cannot overflow an int. TIME is
    // read as a signed int, so a value with its top bit set gives a date before 1970.
    return new Date((long) getCreationTime() * 1000);
  }

  /**
   * Get load type.
   *
   */
  public int getLoadType() {
    return loadType;
  }

  /**
   * Get byte order. If the byte order is FORWARD_ORDER, normal byte
   * order is used. If byte order is REVERSE_ORDER, byte order is
   * reversed in pairs when writing to flash.
   *
   */
  public int getBitOrder() {
    return bitOrder;
  }

  /**
   * Get file version.
   *
   */
  public int getVersion() {
    return version;
  }

  /**
   * Get compatibility bits.
   *
   */
  public int getCompatibility() {
    return compat;
  }

  /**
   * Get the target offset for this type of content for modules with
   * more than one flash space allocated for this kind of file content.
   *
   */
  public int getTargetOffset() {
    return target;
  }

  /**
   * Get array of product names.
   *
   */
  public String[] getProducts() {
    // A copy of the array, so callers cannot replace the stored names.
    return product.clone();
  }

  /**
   * Display upload file details.
   *
   */
  public void display() {
    System.out.println("tag = " + fileTag);
    System.out.println("hlen = " + getHeaderLength());
    System.out.println("hcrc = " + Integer.toHexString(getHeaderCrc()));
    System.out.println("date = " + getCreationDate());
    System.out.println("load type = " + getLoadType());
    System.out.println("bit order = " + getBitOrder());
    System.out.println("version = " + Integer.toHexString(getVersion()));
    System.out.println("compat = " + Integer.toHexString(getCompatibility()));
    System.out.println("target = " + getTargetOffset());
    System.out.println("dlen = " + getContentLength());
    System.out.println("dcrc = " + Integer.toHexString(getContentCrc()));

    String pnames[] = getProducts();
    // This prints the number of names kept, which is capped at 14, not the raw PCOUNT from the
    // header.
    System.out.println("pcount = " + pnames.length);

    for (int ix = 0; ix < pnames.length; ix++)
      System.out.println("  product = " + pnames[ix]);

    System.out.println();
  }

  /**
   * Test program which displays the header of a sample upload file.
   */
  public static void main(String[] args) throws IOException {
    try {
      FileUpload inst = new FileUpload(new File("c:/data/setup/udc.bin"));
      inst.display();
    }
    catch (Exception any) {
      System.out.println("Exception:  " + any);
    }
  }
}
