package com.tallarix.gear.ogp;

/**
 * Define error codes returned from device command responses.
 */
public interface UploadResponse
{
	/**
	 * Return codes 0x11–0x18 compared against getReturnCode() by the start, page and verify upload
	 * replies.
	 */
	public static final int INVALID_PRODUCT  = 0x11; // 17
	public static final int INVALID_LOADTYPE = 0x12; // 18
	public static final int INVALID_STATE    = 0x13; // 19
	public static final int UPGRADE_WAIT     = 0x14; // 20 // Response carries a wait time.
	public static final int INVALID_PAGE     = 0x15; // 21
	public static final int INVALID_CRC      = 0x16; // 22
	public static final int INVALID_FILESIZE = 0x17; // 23
	public static final int INVALID_KEY      = 0x18; // 24
}
