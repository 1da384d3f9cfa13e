package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.util.Crc16;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Builds a ZPAK configuration upload in memory: a 256-byte header, a one-byte config count at
 * offset 256, then one config record per addDevice call. The size and CRC fields are patched in by
 * finish().
 */
public class FrameRestore {

	private static final int MAX_VALUE_BYTES = 256; // just limiting the array size
	private static final String UPLOAD_PRODUCT_NAME = "MFC-8310-N";
	public static final short BLOCK_OID_VALUE_PAIRS = 1;

	private String name;
	private ByteBuffer byteBuff;
	private boolean finished = false;
	private GearFrame frame;
	private int numConfigs = 0;
	private int numConfigsPosition;
	private int dataLenPosition;
	private int headerCRCPosition;
	private int dataCRCPosition;

	public FrameRestore(String name, GearFrame frame) {
		// 10M buffer for the whole upload
		byteBuff = ByteBuffer.allocate(10000000);
		this.frame = frame;
		this.name = name;

		// --- Build the 256-byte ZPAK header

		// 0 - ZPAK id
		try {
			byteBuff.put("ZPAK".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {}

		// 4 - Header size
		byteBuff.putShort((short) 256);

		// 6 - CRC16
		headerCRCPosition = byteBuff.position();
		// Placeholder for the header CRC. finish() computes it over bytes 8 to 255, so this field
		// is not part of its own CRC.
		byteBuff.putShort((short) 0);

		// 8 - Timestamp (seconds since 1970)
		byteBuff.putInt((int) (System.currentTimeMillis() / 1000));

		// 12
		byteBuff.put((byte) 16);
		
		byteBuff.put((byte) 0);

		// 14
		byteBuff.putShort((short) 1);

		// 16 - blank
		byteBuff.putInt(0);

		// 20 - Thumbnail image size
		byteBuff.putInt(0);

		// 24 - Data size (bytes after the header)
		dataLenPosition = byteBuff.position();
		byteBuff.putInt(0); // changed with finish

		// 28 - CRC16 calculated over 248 to end of file
		dataCRCPosition = byteBuff.position();
		byteBuff.putShort((short) 0); // changed with finish

		// 30 - Number of products
		int prodCountPosition = byteBuff.position();
		byteBuff.putShort((short) 1);

		// 32 - product data
		int charDataLength = 0;
		try {
			String mfcName = null;
			if (frame != null) {
				Device mfc = frame.getDevices().get(0);
				if (mfc != null) {
					mfcName = mfc.getUploadID(16);
					byte charData[] = mfcName.getBytes("UTF-8");
					charDataLength = charData.length;

					// Fixed 16-byte field: at most 15 characters, zero padded
					if (charDataLength > 15) {
						byte[] newCharData = new byte[16];
						System.arraycopy(charData, 0, newCharData, 0, 15);
						charDataLength = 16;
						charData = newCharData;
					} else {
						byte[] newCharData = new byte[16];
						System.arraycopy(charData, 0, newCharData, 0, charData.length);
						charDataLength = 16;
						charData = newCharData;
					}
					byteBuff.put(charData);
				}
			}
			// If the frame's product is not the upload product, add the upload product as a second entry.
			if (! UPLOAD_PRODUCT_NAME.equals(mfcName)) {
				byte charData[] = UPLOAD_PRODUCT_NAME.getBytes("UTF-8");
				charDataLength += charData.length;
				byteBuff.put(charData);
				byteBuff.putShort(prodCountPosition, (short) 2);
			}
		} catch (UnsupportedEncodingException uee) {}
		// The product area is always 224 bytes, so the header ends at exactly 256. Example: a
		// 16-byte field plus the 10-byte upload name leaves 198 zero bytes.
		byte[] unusedProducts = new byte[224 - charDataLength];
		byteBuff.put(unusedProducts);

		// 256 - number of configs
		numConfigsPosition = byteBuff.position();
		byteBuff.put((byte) 0); // changed with finish
	}


	public GearFrame getFrame() {
		return frame;
	}


	public String getName() {
		return name;
	}


	/**
	 * Appends one config record. Slot count, string lengths and value lengths are single bytes,
	 * and each slot number is cast to short.
	 */
	public void addDevice(Device dataDevice, int[] slots) throws IOException {


		// device configuration: variable size
		//      config size (bytes)
		//          integer
		//      slot count
		//          byte
		//      slot numbers
		//          short integer each
		//      vendor/product string
		//          pascal data
		//      current version
		//          pascal data
		//      compatible version
		//          pascal data
		//      oid block version
		//          short integer
		//      oid block size (bytes)
		//          integer
		//      array of oid/value pairs

		numConfigs++;

		int configLenPosition = byteBuff.position();
		// Holds the record length, excluding these 4 bytes.
		byteBuff.putInt(0);  // set below
		byteBuff.put((byte) slots.length);
        for (int slot : slots) {
            byteBuff.putShort((short) slot);
        }
		byte[] utfBytes = dataDevice.getDataSafeName().getBytes("UTF-8");
		// length prefixed and null terminated
		byteBuff.put((byte) (utfBytes.length + 1));
		byteBuff.put(utfBytes);
		byteBuff.put((byte) 0);
		utfBytes = dataDevice.getCurrentVersion().getBytes("UTF-8");
		byteBuff.put((byte) (utfBytes.length + 1));
		byteBuff.put(utfBytes);
		byteBuff.put((byte) 0);
		utfBytes = dataDevice.getCompatibleVersion().getBytes("UTF-8");
		byteBuff.put((byte) (utfBytes.length + 1));
		byteBuff.put(utfBytes);
		byteBuff.put((byte) 0);
		byteBuff.putShort(BLOCK_OID_VALUE_PAIRS);
		int blockLenPosition = byteBuff.position();
		byteBuff.putInt(0); // set below

		// output the param values as oid/value pairs
		ParamTable pTable = dataDevice.getParams();
		if (pTable != null) {
            for (Param<?> param : pTable.getOrderedParams(true)) {
                // Each pair is a 2-byte oid, a 1-byte value length, then the value bytes.
                if (param != null && checkConstraint(param)) {
                    byte[] value = param.getValueAsByteArray();
                    if (value != null && value.length < MAX_VALUE_BYTES) {
                        byteBuff.putShort((short) param.getOid());
                        byteBuff.put((byte) value.length);
                        byteBuff.put(param.getValueAsByteArray());
                    }
                }
            }
        }

		// Excludes the 4-byte length field itself. Example: three params with 2-byte values give 3
		// * (2 + 1 + 2) = 15.
		int blockLength = ((byteBuff.position() - blockLenPosition) - 4);
		byteBuff.putInt(blockLenPosition, blockLength);
		int configLength = ((byteBuff.position() - configLenPosition) - 4);
		byteBuff.putInt(configLenPosition, configLength);
	}


	/**
	 * Decides whether a param's value goes into the upload. Null params, the listed
	 * type/widget-hint combinations and constraint type 10 are skipped. Int-choice constraints of
	 * type 2 with fewer than two choices are skipped too.
	 */
	protected boolean checkConstraint(Param<?> param) {
		if (param == null)
			return false;

		// skip params of types 2, 4, 12 and 14 shown with widget hints 11 or 12
		if ((param.getType() == 2 ||
				param.getType() == 4 ||
				param.getType() == 12 ||
				param.getType() == 14) &&
				(param.getWidgetHint() == 11 ||
						param.getWidgetHint() == 12))
			return false;

		Constraint pConst = param.getConstraint();
		if (pConst == null)
			return true;

		if (pConst.getType() == 10)
			return false;

		if (pConst.getType() == 2
				&& pConst instanceof ConstraintIntChoice
				&& ((ConstraintIntChoice) pConst).getChoiceCount() < 2)
			return false;

		return true;
	}


	private short calcHeaderCRC() {
		// Covers bytes 8 to 255: the header after its own CRC field, including the data size and
		// data CRC.
		return (short) Crc16.getCrc(byteBuff.array(), 8, 248, 0);
	}


	private short calcDataCRC(int byteCount) {
		// Covers byte 248 to the end. It includes the last header bytes and the config count, but
		// not the data CRC field at 28.
		return(short) Crc16.getCrc(byteBuff.array(), 248, byteCount-248, 0);
	}


	public boolean isFinished() {
		return finished;
	}


	/**
	 * Order matters. The config count is inside the data CRC range, and the data size and data CRC
	 * are inside the header CRC range, so the header CRC must be written last.
	 */
	public void finish() {
		finished = true;
		// calc # configs
		byteBuff.put(numConfigsPosition, (byte) numConfigs);
		// set the data size (bytes after the 256-byte header)
		int dataByteSize = byteBuff.position();
		// Marks the end of valid data for getSize() and writeDataToStream().
		byteBuff.limit(dataByteSize); // for the return of byte array
		byteBuff.putShort(dataCRCPosition, calcDataCRC(dataByteSize));
		byteBuff.putInt(dataLenPosition, dataByteSize-256);
		byteBuff.putShort(headerCRCPosition, calcHeaderCRC());
	}


	/**
	 * Valid byte count: position while building, limit once finished.
	 */
	public int getSize() {
		if (isFinished())
			return byteBuff.limit();
		else
			return byteBuff.position();
	}


	/**
	 * The whole backing array, including unused capacity; only the first getSize() bytes are
	 * valid.
	 */
	public byte[] getByteArray() {
		return byteBuff.array();
	}


	/**
	 * Finishes the upload first if needed, so the CRCs and sizes are filled in before writing.
	 */
	public void writeDataToStream (OutputStream os) throws IOException {
		if (!finished)
			finish();

		// write the data to the output stream
		byte[] array = getByteArray();
		os.write(array, 0, byteBuff.limit());		
	}

	
	public void writeToFile (File file) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			writeDataToStream(fos);
		} finally {
			// Close errors are ignored; write errors still propagate.
			if (fos != null) try {
				fos.close();
			} catch (Exception e2) {} // ignore close errors
		}
	}

	
	public File writeToTempFile () throws IOException {
		// The file is left in place for the caller.
		File file = File.createTempFile("ConfigurationUpload", ".binconfig");
		writeToFile(file);
		return file;
	}
	

}
