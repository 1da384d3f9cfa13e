/*
 * Wraps the REBOOT_DEVICE reply, passing packet and type to EmptyRequestResponse; no fields are
 * read.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class RebootResponse extends EmptyRequestResponse
{
	public RebootResponse( final OgpPacket iPacket ) throws IOException
	{
		super( iPacket, OgpTypes.REBOOT_DEVICE );
	}
}
