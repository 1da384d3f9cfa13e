/*
 * Reads the START_INIT_BLAST reply, where a second content byte equal to 0x01 marks the blast
 * complete.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class StartInitBlastResponse extends EmptyRequestResponse
{
	private boolean blastComplete = false;
	
	public StartInitBlastResponse( final OgpPacket iPacket ) throws IOException
	{
		super( iPacket, OgpTypes.START_INIT_BLAST );
		
		final byte     content[] = iPacket.getContent();
		// Content of one byte or less leaves the flag false rather than indexing past the array.
		this.blastComplete = content.length > 1 && content[1] == 0x01;
	}

	/**
	 * @return true if the entire blast is complete, otherwise false.
	 */
	public boolean isBlastComplete()
	{
		return blastComplete;
	}
	

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		// Adds nothing to the base text; the completion flag is not printed.
		return sb.toString();
	}	
}
