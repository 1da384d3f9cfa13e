/*
 * Builds a binary ZPAK stored-configuration image in memory and can write it to a stream or file
 * or send it to an OGP frame. The constructor writes a fixed header with placeholder fields,
 * followed by a product list. Each addDevice call appends one config unit holding destination
 * slots, name and version strings, and a block of OID/value pairs for restorable parameters.
 * finish then patches the config count, data length and both CRCs and fixes the buffer limit, so
 * every addDevice call must come before it. The output and send methods run finish themselves if
 * it has not run yet.
 */
package com.tallarix.gear.datasafe;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceTable;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.ogp.OgpValueSerializer;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.upload.FileSenderOGP;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.gear.util.Crc16;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * An instance of FrameRestore, this class is used to create a binary .zpak
 * of the backupable parameters of one or more devices within an OGP Frame.
 *
 */
public class OgpFrameRestore implements IFrameRestore{
	/**
	 * Serialized values longer than this are left out, which keeps every value length within one
	 * unsigned byte.
	 */
	private static final int MAX_VALUE_BYTES = 255;
	private static final String UPLOAD_PRODUCT_NAME = "MFC-8310-N";
	// OID (byte msb.... lsb, Value as Byte Array) 
	public static final short BLOCK_OID_VALUE_PAIRS = 1;
	private OgpValueSerializer serializer = new OgpValueSerializer();
	private boolean finished = false;
	private int numConfigs = 0;
	/**
	 * Offset of the single byte holding the config count; finish writes numConfigs there as a
	 * byte, so counts above 255 wrap.
	 */
	private int numConfigsPosition;
	
	private int dataLenPosition;
	private int headerCRCPosition;
	private int dataCRCPosition;
	
	private String name;
	private GearFrame frame;
	/**
	 * Fixed capacity of 10,000,000 bytes; ByteBuffer throws BufferOverflowException if the header
	 * and configs would go past it.
	 */
	private ByteBuffer byteBuff = ByteBuffer.allocate(10000000);
	private boolean stringOids;
	
	public OgpFrameRestore(String name, GearFrame frame, boolean stringOids) {
		this.frame = frame;
		this.name = name;
		this.stringOids = stringOids;
		// minor header
		try {
			byteBuff.put("ZPAK".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		byteBuff.putShort((short)FileUpload.HEADER_LENGTH);
		// The header CRC, data length and data CRC are written as zero placeholders at offsets 6,
		// 24 and 28, and finish patches them once the content is known.
		headerCRCPosition = byteBuff.position();
		byteBuff.putShort((short)0); // crc
		// Build time as whole seconds since the epoch, truncated to an int.
		byteBuff.putInt((int)(System.currentTimeMillis()/1000)); // time
		byteBuff.put((byte)FileUpload.CONTENT_STORED_CONFIGURATION);
		byteBuff.put((byte)FileUpload.FORWARD_ORDER);	
		// The header type is 2 for string OIDs and BLOCK_OID_VALUE_PAIRS otherwise, while each
		// config's block type below is always BLOCK_OID_VALUE_PAIRS.
		byteBuff.putShort(stringOids ? (short)2 : BLOCK_OID_VALUE_PAIRS);	// type: lets us know what we are dealing with
		byteBuff.putInt(0);
		
		byteBuff.putInt(0);
		dataLenPosition = byteBuff.position();
		byteBuff.putInt(0); // data length - filled-in later
		dataCRCPosition = byteBuff.position();
		byteBuff.putShort((short)0); // data crc - filled-in later
		
		//products
		int prodCountPosition = byteBuff.position();
		// Starts at 1 and is rewritten to 2 below when UPLOAD_PRODUCT_NAME is appended as a second
		// product.
		byteBuff.putShort((short)1); // product count
		int charDataLength = 0;
		try{
			String mfcName = null;
			if(frame != null) {
				Device mfc = frame.getDevices().get(0); // assume 1st device is frame.
				if(mfc != null) {
					mfcName = mfc.getUploadID(FileUpload.CONTENT_STORED_CONFIGURATION);
					byte[] charData = mfcName.getBytes("UTF-8");
					charDataLength = charData.length;
					// The first device's upload ID fills a fixed 16-byte slot: longer IDs keep
					// their first 15 bytes and shorter ones are NUL-padded, so at least one
					// trailing NUL remains; a 20-byte ID, for example, keeps 15 bytes plus one
					// NUL.
					if(charDataLength > 15) {
						byte[] newCharData = new byte[16];
						System.arraycopy(charData, 0, newCharData, 0, 15);
						charData = newCharData;
						charDataLength = 16;
					}else {
						byte[] newCharData = new byte[16];
						System.arraycopy(charData, 0, newCharData, 0, charData.length);
						charData = newCharData;
						charDataLength = 16;
					}
					byteBuff.put(charData);
					
				}
			}
			// UPLOAD_PRODUCT_NAME is appended unless it already equals the first device's ID,
			// which includes the cases with no frame or no first device.
			if(!UPLOAD_PRODUCT_NAME.equals(mfcName)) {
				byte[] charData = UPLOAD_PRODUCT_NAME.getBytes("UTF-8");
				charDataLength += charData.length;
				byteBuff.put(charData);
				byteBuff.putShort(prodCountPosition, (short)2);
			}
		}catch(UnsupportedEncodingException e) {
		}
		
		// now let's fill the product name with nuls up to max char.
		byte[] unusedProducts = new byte[(224 - charDataLength)];
		byteBuff.put(unusedProducts);
		
		// and leave 1 byte for the config count (to be written after all configs are in here)
		numConfigsPosition = byteBuff.position();
		byteBuff.put((byte)0);
	}

	public GearFrame getFrame() { return frame; }
	public String getName() { return name; }
	
	public void addDevice(Device dataDevice, Device[] destDevices) throws IOException{
		// Each call adds one config unit; it must come before finish, since finish sets the buffer
		// limit and further puts past it would overflow.
		numConfigs++;
		//config unit
		int configLenPosition = byteBuff.position();
		byteBuff.putInt(0); // length - filled-in later
		// The slot count is a single byte, followed by one short per destination slot.
		byteBuff.put((byte) destDevices.length);  // slot count
		for (Device d : destDevices) {
			byteBuff.putShort((short) d.getSlot());
		}
		byte[] utfBytes = dataDevice.getDataSafeName().getBytes("UTF-8");
		// Each string is stored as a length byte that counts the trailing NUL, then its UTF-8
		// bytes, then the NUL; "v1" becomes 3, 'v', '1', 0.
		byteBuff.put((byte) (utfBytes.length + 1));
		byteBuff.put(utfBytes);
		byteBuff.put((byte) 0);

		String currVersion = dataDevice.getCurrentVersion();
		utfBytes = currVersion.getBytes("UTF-8");
		byteBuff.put((byte)(utfBytes.length + 1));
		byteBuff.put(utfBytes);
		byteBuff.put((byte)0);
		String restoreVersion = dataDevice.getCompatibleVersion();	
		utfBytes = restoreVersion.getBytes("UTF-8");
		byteBuff.put((byte)(utfBytes.length + 1));
		byteBuff.put(utfBytes);
		byteBuff.put((byte)0);

		byteBuff.putShort(BLOCK_OID_VALUE_PAIRS);
		int blockLenPosition = byteBuff.position();
		byteBuff.putInt(0); // length - filled-in later
		
		// interpret params
		ParamTable pTable = dataDevice.getParams();
		if(pTable != null) {
			Param<?>[] orderedParams = pTable.getOrderedParams(true/*name id order*/);
			// Parameters are walked in name-ID order and those failing checkConstraint are
			// skipped, so the block holds only restorable, non-struct values.
			for(Param<?> param: orderedParams) {
				if (param == null || !checkConstraint(param))
					// skip params that cannot be restored
					continue;
				else if (param instanceof ParamStruct)
				    continue;
		
				try {
					@SuppressWarnings("unchecked")
					byte[] value = serializer.arrayToBytes(param, param.getValue());
					// Null or oversized encodings are skipped one by one rather than failing the
					// whole config.
					if (value == null || value.length > MAX_VALUE_BYTES) continue;
					if (stringOids) {
					    // for files: <lenByte><longOidString><lenByte><valueBlob>
                        byte[] oidBytes = param.getOid().getOIDBytes(true);
                        byteBuff.put((byte) oidBytes.length);
                        byteBuff.put(oidBytes);
                        byteBuff.put((byte) value.length);
                        byteBuff.put(value);
                    } else {
                        // for OGP: <oidShort><lenByte><valueBlob>
                        byteBuff.putShort(param.getOid().getOldOID().shortValue());
                        byteBuff.put((byte) value.length);
                        byteBuff.put(value);
                    }
				} catch (ParameterEncodingException ex) {
					// Encoding failures reach the caller as an IOException wrapping the original
					// cause.
					throw new IOException(ex);
				}
			}
		}
		
		// fill in length values
		int blockLength = byteBuff.position() - blockLenPosition - 4;
		byteBuff.putInt(blockLenPosition, blockLength);
		int configLength = byteBuff.position() - configLenPosition - 4;
		byteBuff.putInt(configLenPosition, configLength);
	}
	
	/**
	 * Rejects nulls, structs, int and int-array params shown as buttons, alarm-table constraints,
	 * and int choice lists with fewer than two options.
	 */
	protected boolean checkConstraint(Param<?> param) {
		if (param == null || param instanceof ParamStruct) return false;
		if ((param.getType() == Param.INT16_PARAM || 
				param.getType() == Param.INT32_PARAM ||
				param.getType() == Param.INT16_ARRAY_PARAM || 
				param.getType() == Param.INT32_ARRAY_PARAM) && 
				(param.getWidgetHint().intValue() == ParamNumber.WIDGET_BUTTON_PROMPT || 
						param.getWidgetHint().intValue() == ParamNumber.WIDGET_BUTTON_NO_PROMPT)){
			return false;
		}
		
		Constraint constraint = param.getConstraint();
		if(constraint != null){
			if(constraint.getType() == Constraint.ALARM_TABLE){
				return false;
			}
			if (constraint.getType() == Constraint.CHOICE_CONSTRAINT && constraint instanceof ConstraintIntChoice) {
				ConstraintIntChoice ic = (ConstraintIntChoice)constraint;
				if (ic.getChoiceCount() < 2) return false;
			} 
		}
		return true;
	}
	
	private short calcHeaderCRC() {
		return (short)(Crc16.getCrc(byteBuff.array(), FileUpload.HCRC_START, FileUpload.HCRC_LEN, 0)); 
	}
	/**
	 * The data CRC covers everything from offset 248 up to the given end of the buffer.
	 */
	private short calcDataCRC(int length) {
		return (short)Crc16.getCrc(byteBuff.array(), 248, (length-248), 0);
	}
	public boolean isFinished() { return finished; }
	public void finish(){
		finished = true;
		// The config count goes in first, then the data CRC and data length, and the header CRC
		// last, so it is taken over a buffer whose other fields are final.
		byteBuff.put(numConfigsPosition, (byte)numConfigs);

		// now we need to go back and fill in the CRCs.
		int length = byteBuff.position();
		// The limit marks the file end that writeDataToStream and getTotalWork rely on.
		byteBuff.limit(length);
		byteBuff.putShort(dataCRCPosition, calcDataCRC(length));
		// The stored data length excludes FileUpload.HEADER_LENGTH.
		byteBuff.putInt(dataLenPosition, length-FileUpload.HEADER_LENGTH);
		byteBuff.putShort(headerCRCPosition, calcHeaderCRC());
	}
	
	public int getTotalWork() {
		// Before finish this reports the bytes written so far; afterwards it reports the final
		// file length.
		if (isFinished()) return byteBuff.limit();
		else return byteBuff.position();
	}
	
	public byte[] getByteArray(){
		return byteBuff.array();
	}
	
	public void writeDataToStream(OutputStream os) throws IOException{
		// Writing finishes the buffer on first use, so no configs can be added after output.
		if(!finished) finish();
		byte[] array = this.getByteArray();
		// Only the bytes up to the limit are written, not the whole backing array.
		os.write(array, 0, byteBuff.limit());
	}
	
	public void writeToFile(File file) throws IOException {
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
			writeDataToStream(fos);
		}finally {
			if(fos != null) {
				try{
					fos.close();
				}catch (Exception e) {
				}
			}
		}
	}
	
	public File writeToTempFile() throws IOException {
		// The temp file is returned to the caller; nothing here deletes it.
		File tmpFile = File.createTempFile("ConfigurationUpload", ".binconfig");
		writeToFile(tmpFile);
		return tmpFile;
	}
	
	@Override
	public void sendRestore(IFileUploadDialog dialog) throws IOException{
		GearFrame frame = getFrame();
		if(frame != null) {
			DeviceTable dTable = frame.getDevices();
			if(dTable != null) {
				Device mfc = dTable.get(0);
				// The image is sent only when the frame's first device is an OgpDevice, whose
				// command sender carries the upload; otherwise nothing is sent and no error is
				// raised.
				if(mfc != null && mfc instanceof OgpDevice) {
					if(!finished) finish();
					FileUpload upload = new FileUpload(this.getName(), new ByteArrayInputStream(getByteArray()));
					FileSenderOGP sender = new FileSenderOGP (((OgpDevice)mfc).getCmdSender(), this.getName(), upload, false);
					dialog.sendFile(sender);
				}
			}
		}
	}
}
