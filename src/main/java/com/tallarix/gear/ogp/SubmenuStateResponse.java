/*
 * Parses a GET_MENU_STATE reply into menu, submenu and a one-byte state, reading them only when
 * the return code is RESPONSE_OK.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class SubmenuStateResponse extends OgpResponse
{
	private int menu;
	private int submenu;
	private int state;

	public SubmenuStateResponse( final OgpPacket ogpPkt ) throws IOException
	{
		super( ogpPkt, OgpTypes.GET_MENU_STATE );

		// Otherwise all three fields keep their default 0, so getState alone cannot tell an error
		// from state 0.
		if( getReturnCode() == OgpResponse.RESPONSE_OK ) // The fields are only read for return code 0.
		{
			final OgpInputStream input = ogpPkt.getInputStream();

			// One leading byte comes before the menu byte.
			input.skip( 1 );
			menu = input.readUnsignedByte();
			submenu = input.readUnsignedByte();
			state = input.readUnsignedByte();
		}
	}

	public int getMenu()
	{
		return menu;
	}

	public int getSubmenu()
	{
		return submenu;
	}

	public int getState()
	{
		return state;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append( " menu=" + getMenu() );
		sb.append( " submenu=" + getSubmenu() );
		sb.append( " state=" + getState() );
		return sb.toString();
	}
}
