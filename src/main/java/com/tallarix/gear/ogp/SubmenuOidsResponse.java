/*
 * Parses a GET_MENU_OIDS reply by always reading the echoed menu and submenu. On success it reads
 * a one-byte count and that many 16-bit numeric OIDs, each turned into an ObjectID by
 * OIDUtils.getFrom.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.IOException;

public class SubmenuOidsResponse extends OgpResponse
{
	private int menu;
	private int submenu;
	/**
	 * Null after an error return; toString skips the list then.
	 */
	private ObjectID oids[];

	public SubmenuOidsResponse( final OgpPacket ogpPkt ) throws IOException
	{
		super( ogpPkt, OgpTypes.GET_MENU_OIDS );

		final OgpInputStream input = ogpPkt.getInputStream();

		input.skip(1); // Manufacturer ID
		menu = input.readUnsignedByte();
		submenu = input.readUnsignedByte();

		if( ! isResponseOk() )
			return;

		// A count of 0 gives an empty array, not null; the single byte caps a reply at 255 OIDs.
		final int len = input.readUnsignedByte();

		oids = new ObjectID[len];

		for( int ix = 0; ix < len; ++ix )
			oids[ix] = OIDUtils.getFrom( input.readUnsignedShort() );
	}

	public int getMenu()
	{
		return menu;
	}

	public int getSubmenu()
	{
		return submenu;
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
		sb.append( " oids=" );
		for( int ix = 0; oids != null && ix < oids.length; ++ix )
		{
			if( ix > 0 )
				sb.append(",");

			sb.append( oids[ix].toString() );
		}

		return sb.toString();
	}
}
