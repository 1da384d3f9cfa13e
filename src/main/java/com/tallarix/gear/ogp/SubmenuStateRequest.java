/*
 * Asks for a submenu's state with GET_MENU_STATE, passing group and menu as the base's pair.
 */
package com.tallarix.gear.ogp;

public class SubmenuStateRequest extends SubmenuInfoRequest
{
	public SubmenuStateRequest( final int group, final int menu )
	{
		super(OgpTypes.GET_MENU_STATE, group, menu);
	}
}
