/*
 * Sends START_INIT_BLAST with two zero content bytes, passing 1 as the base's second argument.
 */
package com.tallarix.gear.ogp;

public class StartInitBlastRequest extends OgpRequest
{
	public StartInitBlastRequest()
	{
		super( OgpTypes.START_INIT_BLAST, 1 );
	}

	@Override
	public byte[] getContent()
	{
		final byte content[] = new byte[2];
		content[0] = 0;
		content[1] = 0;
		return content;
	}
}
