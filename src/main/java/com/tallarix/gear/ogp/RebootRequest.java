/*
 * Requests a reboot with REBOOT_DEVICE through the EmptyOgpRequest base.
 */
package com.tallarix.gear.ogp;

public class RebootRequest extends EmptyOgpRequest
{
	public RebootRequest()
	{
		super( OgpTypes.REBOOT_DEVICE );
	}
}
