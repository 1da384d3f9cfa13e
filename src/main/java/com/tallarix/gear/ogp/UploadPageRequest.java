/*
 * Builds an UPLOAD_PAGE request: a zero byte, the partition, a big-endian 16-bit page number, then
 * the page data copied after them.
 */
package com.tallarix.gear.ogp;

public class UploadPageRequest extends OgpRequest
{
	public static final int COMPARE_LEN = 4; // Send the partition and page number.

	private int partition;
	private int page;
	private byte data[];

	public UploadPageRequest( final int partnum, final int pagenum, final byte pdata[] )
	{
		super( OgpTypes.UPLOAD_PAGE, COMPARE_LEN );
		// The masks keep 8 and 16 bits: page 0x11234 is stored as 0x1234 and sent as 12 34.
		partition = partnum & 0xFF;
		page = pagenum & 0xFFFF;
		data = pdata;
	}

	@Override
	public byte[] getContent()
	{
		final byte content[] = new byte[4 + data.length];

		content[0] = 0; // Manufacturer ID.
		content[1] = (byte)partition;
		content[2] = (byte)( 0x00FF & (page >> 8) );
		content[3] = (byte)( 0x00FF & page );

		System.arraycopy( data, 0, content, 4, data.length );

		return content;
	}

	public int getPartition()
	{
		return partition;
	}

	public int getPage()
	{
		return page;
	}
}
