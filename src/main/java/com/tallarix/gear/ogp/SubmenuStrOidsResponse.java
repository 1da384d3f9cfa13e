/*
 * Parses a GET_MENU_OIDS_S reply in a fixed order. It reads a skipped byte, menu, submenu, the
 * 32-bit index of the first OID, a 16-bit count, and that many strings. Each string is turned into
 * an ObjectID by OIDUtils.getFrom.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.IOException;

public class SubmenuStrOidsResponse extends OgpResponse
{
	private int menu;
	private int submenu;
	private int indexOfFirst;
	private ObjectID oids[];

	public SubmenuStrOidsResponse( final OgpPacket iPacket ) throws IOException
	{
		// Unlike the other submenu responses, the whole layout is read without a return-code
		// check, so oids is set whenever construction completes and toString has no null test.
		super( iPacket, OgpTypes.GET_MENU_OIDS_S );
		final OgpInputStream input = iPacket.getInputStream();
		input.skip(1);
		menu = input.readUnsignedByte();
		submenu = input.readUnsignedByte();
		indexOfFirst = input.readInt();
		final int len = input.readUnsignedShort();
		oids = new ObjectID[len];
		for( int ix = 0; ix < len; ++ix )
			oids[ix] = OIDUtils.getFrom( input.readString() );
	}


	public int getMenu()
    {
		return menu;
	}

	public int getSubmenu()
	{
		return submenu;
	}

	public int getIndexOfFirst()
	{
		return indexOfFirst;
	}

	public ObjectID[] getOids()
	{
		return oids;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append( " menu=" + getMenu() );
		sb.append( " submenu=" + getSubmenu() );
		sb.append( " first=" + getIndexOfFirst() );		
		sb.append( " oids=" );
		for( int ix = 0; ix < oids.length; ++ix )
		{
			if( ix > 0 )
				sb.append(",");

			sb.append( oids[ix].toString() );
		}

		return sb.toString();
	}
}
