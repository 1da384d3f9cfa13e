/*
 * Parses a VERIFY_UPLOAD reply, reading the partition after one skipped byte whatever the return
 * code. It gives text for INVALID_STATE and INVALID_CRC before deferring to the base.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class VerifyUploadResponse extends OgpResponse implements UploadResponse
{
	private int partition;

	public VerifyUploadResponse( final OgpPacket iPacket ) throws IOException
	{
		super( iPacket, OgpTypes.VERIFY_UPLOAD );

		final OgpInputStream input = iPacket.getInputStream();

		input.skip( 1 );
		partition = input.readUnsignedByte();
	}


	public int getPartition()
	{
		return partition;
	}

	@Override
	public String getErrorMessage()
	{
		final int rc = getReturnCode();

		// Other upload codes, such as UPGRADE_WAIT, fall through to the base message.
		if( rc == INVALID_STATE )
			return "Upload has not been initialized";
		else if( rc == INVALID_CRC )
			return "CRC check failed";

		return super.getErrorMessage();
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append( " partition=" + getPartition() );
		return sb.toString();
	}
}
