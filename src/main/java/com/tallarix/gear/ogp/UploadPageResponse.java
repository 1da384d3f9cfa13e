/*
 * Parses an UPLOAD_PAGE reply, reading the echoed partition byte and 16-bit page whatever the
 * return code. It gives text for its two upload errors before deferring to the base.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class UploadPageResponse extends OgpResponse implements UploadResponse
{
	private int partition;
	private int page;

	public UploadPageResponse( final OgpPacket iPacket ) throws IOException
	{
		super( iPacket, OgpTypes.UPLOAD_PAGE );

		final OgpInputStream input = iPacket.getInputStream();

		// The skipped byte matches the zero first byte of UploadPageRequest, so partition and page
		// line up with the request's.
		input.skip( 1 );

		partition = input.readUnsignedByte();
		page = input.readUnsignedShort();
	}
	
	
	public int getPartition()
	{
		return partition;
	}
	
	public int getPage()
	{
		return page;
	}
	
	/** Overridden to provide messages for INVALID_STATE and INVALID_PAGE. */
	@Override
	public String getErrorMessage()
	{
		final int rc = getReturnCode();

		if( rc == INVALID_STATE )
			return "Upload has not been initialized";
		else if( rc == INVALID_PAGE )
			return "Page count exceeds maximum size";
		
		return super.getErrorMessage();
	}
	
	
	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append( " partition=" + getPartition() );
		sb.append( " page=" + getPage() );
		return sb.toString();
	}

}
