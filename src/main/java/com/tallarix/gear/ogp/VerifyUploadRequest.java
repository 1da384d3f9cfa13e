/*
 * Builds a two-byte VERIFY_UPLOAD request: a zero byte and the partition masked to 8 bits, both
 * covered by COMPARE_LEN.
 */
package com.tallarix.gear.ogp;

public class VerifyUploadRequest extends OgpRequest
{
	public static final int COMPARE_LEN = 2;
	private int partition;

	public VerifyUploadRequest( final int partnum )
	{
		super( OgpTypes.VERIFY_UPLOAD, COMPARE_LEN );
		partition = partnum & 0xFF;
	}

	@Override
	public byte[] getContent()
	{
		final byte content[] = new byte[2];

		content[0] = 0; // Manufacturer ID.
		content[1] = (byte)partition;

		return content;
	}

	public int getPartition()
	{
		return partition;
	}
}
