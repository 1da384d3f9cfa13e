/*
 * Parses a GET_MENU_NAME reply by always reading the echoed menu and submenu. On success it also
 * reads the name and up to three optional trailing fields, each only when enough bytes remain.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class SubmenuNameResponse extends OgpResponse
{
	private int menu;
	private int submenu;
	private String name;
	private int staticMenuID;
	private String layoutString;
	/**
	 * -1 means the reply carried no count.
	 */
	private int numStringOIDs = -1;

	public SubmenuNameResponse( final OgpPacket ogpPkt ) throws IOException
	{
		super( ogpPkt, OgpTypes.GET_MENU_NAME );

		final OgpInputStream input = ogpPkt.getInputStream();

		input.skip(1); // Manufacturer ID
		menu = input.readUnsignedByte();
		submenu = input.readUnsignedByte();

		// On an error return, name and layoutString stay null and numStringOIDs stays -1.
		if( ! isResponseOk() )
			return;

		name = input.readString();
		if( input.available() >= 2 )
			staticMenuID = input.readUnsignedShort();
		else
			staticMenuID = (menu << 8) | submenu;

		if( input.available() > 0 )
			layoutString = input.readString();
		
		if( input.available() >= 2 )
			numStringOIDs = input.readUnsignedShort();
	}
	
	public int getNumStringOIDs()
	{
		return numStringOIDs;
	}

	public int getMenu()
	{
		return menu;
	}
	
	public int getSubmenu()
	{
		return submenu;
	}
	
	public int getStaticMenuID()
	{
		return staticMenuID;
	}

	public String getName()
	{
		return name;
	}
	
	public String getLayoutString()
	{
		return layoutString;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append( " menu=" + getMenu() );
		sb.append( " submenu=" + getSubmenu() );
		sb.append( " name=" + getName() );
		return sb.toString();
	}
}
