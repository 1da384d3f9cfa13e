/*
 * Builds a 9-byte GET_MENU_OIDS_S request: a zero byte, group, menu, a 32-bit start index and two
 * zero bytes.
 */
package com.tallarix.gear.ogp;

public class SubmenuStrOidsRequest extends OgpRequest
{
	/**
	 * Seven spans the leading bytes through the index, the same fields SubmenuStrOidsResponse
	 * reads back.
	 */
	public static final int COMPARE_LEN = 7;
	private int group;
    private int menu;
	private int indexOfFirst;

	public SubmenuStrOidsRequest( final int group, final int menu, final int iIndexOfFirst )
	{
		super(OgpTypes.GET_MENU_OIDS_S, COMPARE_LEN );
	    this.group = group;
		this.menu = menu;
		this.indexOfFirst = iIndexOfFirst;
	}

	@Override
	public byte[] getContent()
	{
		final byte content[] = new byte[9];

		content[0] = 0; // Manufacturer ID
		content[1] = (byte)( 0x00FF & group );
		content[2] = (byte)( 0x00FF & menu );
		// Big-endian: index 300 (0x12C) is sent as 00 00 01 2C.
		content[3] = (byte)( 0x00FF & (indexOfFirst >> 24) );
		content[4] = (byte)( 0x00FF & (indexOfFirst >> 16) );
		content[5] = (byte)( 0x00FF & (indexOfFirst >> 8) );
		content[6] = (byte)( 0x00FF & (indexOfFirst) );
		content[7] = 0; // start reserved
		content[8] = 0;

		return content;
	}

	public int getIndexOfFirst()
	{
	   return indexOfFirst;
	}
}
