/*
 * Asks for a submenu's OID list with GET_MENU_OIDS, passing group and menu as the base's pair.
 */
package com.tallarix.gear.ogp;

public class SubmenuOidsRequest extends SubmenuInfoRequest
{
	public SubmenuOidsRequest( final int group, final int menu )
	{
		super(OgpTypes.GET_MENU_OIDS, group, menu);
	}
}
