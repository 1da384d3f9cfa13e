/*
 * Base for requests addressed by a group and submenu pair. Subclasses supply the message type, and
 * getContent sends a zero byte followed by both values.
 */
package com.tallarix.gear.ogp;

// Useful for classing request having group/submenu pair, e.g. SubmenuNameRequest and SubmenuOidsRequest.
public abstract class SubmenuInfoRequest extends OgpRequest
{
	public static final int COMPARE_LEN = 3;
	private int menu;
	private int submenu;

	protected SubmenuInfoRequest( final int msgType, final int group, final int submenu )
	{
		super( msgType, COMPARE_LEN );
		this.menu = group;
		this.submenu = submenu;
	}

	@Override
	public byte[] getContent()
	{
		final byte content[] = new byte[3];
		content[0] = 0; // Manufacturer ID.
		// Only the low 8 bits go out, so a menu of 0x105 is sent as 0x05.
		content[1] = (byte)(0x00FF & menu);
		content[2] = (byte)(0x00FF & submenu);
		return content;
	}

	public int getMenu()
	{
		return menu;
	}

	public int getSubmenu()
	{
		return submenu;
	}
}
