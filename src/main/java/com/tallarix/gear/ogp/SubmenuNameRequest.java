/*
 * Asks for a submenu's name with GET_MENU_NAME, passing group and menu as the pair the base
 * encodes.
 */
package com.tallarix.gear.ogp;

public class SubmenuNameRequest extends SubmenuInfoRequest
{
	public SubmenuNameRequest( final int group, final int menu )
	{
		super(OgpTypes.GET_MENU_NAME, group, menu);
	}
}
