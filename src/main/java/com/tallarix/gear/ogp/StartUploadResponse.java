/*
 * Parses the reply to an upload start, or to another upload code passed to the second constructor.
 * Only an UPGRADE_WAIT return code makes it read a 16-bit wait time. getErrorMessage gives text
 * for upload error codes before deferring to the base.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class StartUploadResponse extends OgpResponse implements UploadResponse
{
	/**
	 * Stays 0 unless the return code is UPGRADE_WAIT.
	 */
	private int waitTime = 0;


	public StartUploadResponse( final OgpPacket iPacket ) throws IOException
	{
		this( iPacket, OgpTypes.START_UPLOAD );
	}
	
	public StartUploadResponse( final OgpPacket iPacket, int iOgpCode ) throws IOException
	{
		super( iPacket, iOgpCode );
		if( getReturnCode() == UPGRADE_WAIT )
		{
			// START_UPLOAD replies have one byte before the wait time and VERIFY_UPLOAD replies
			// two; any other code skips nothing.
			final OgpInputStream input = iPacket.getInputStream();
			if( iOgpCode == OgpTypes.START_UPLOAD )
				input.skip( 1 );
			else if( iOgpCode == OgpTypes.VERIFY_UPLOAD )
				input.skip( 2 );
		
			waitTime = input.readUnsignedShort();
		}
	}


	public int getWaitTime() throws IOException
	{
		return waitTime;
	}

	@Override
	public String getErrorMessage()
	{
		final int rc = getReturnCode();

		if( rc == INVALID_PRODUCT )
			return "This software is for a different product";
		else if( rc == INVALID_LOADTYPE )
			return "Upload file is not valid for this device";
		else if( rc == INVALID_STATE )
			return "Device is already performing an upload";
		else if( rc == INVALID_FILESIZE )
			return "File is too big";
		else if( rc == INVALID_KEY )
			return "Product key mismatch";

		return super.getErrorMessage();
	}

}
