/*
 * Serialises upload-file metadata into the START_UPLOAD payload once, at construction, in
 * DataOutputStream's big-endian order. getContent returns that same array on every call.
 */
package com.tallarix.gear.ogp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StartUploadRequest extends OgpRequest
{
	public static final int COMP_LEN = 1;

	private byte content[];

	public StartUploadRequest( final FileUpload fileInfo, final int product) throws IOException
	{
		super( OgpTypes.START_UPLOAD, COMP_LEN );

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		// Product name is written as a zero-padded 16-byte field.
		final String productName = fileInfo.getProducts()[product];
		// getBytes uses the platform default charset. Names longer than 16 bytes are cut to 16,
		// and shorter ones are zero-padded, so "AB" becomes A, B and 14 zero bytes.
		final byte pbytes[] = productName.getBytes();
		int plen = pbytes.length;
		if( plen > 16 )
			plen = 16;

		dos.write( pbytes, 0, plen );
		for( int ix = plen; ix < 16; ++ix )
			dos.write( 0 );
		// After the name come the load type, a zero component byte, a 2-byte version, four 4-byte
		// fields and two 2-byte CRCs: 16+2+2+16+4 = 40 bytes.
		dos.write( fileInfo.getLoadType() );
		dos.write( 0 ); // COMPONENT
		dos.writeShort( fileInfo.getVersion() );
		dos.writeInt( fileInfo.getCompatibility() );
		dos.writeInt( fileInfo.getCreationTime() );
		dos.writeInt( fileInfo.getContentLength() );
		dos.writeInt( fileInfo.getTargetOffset() );
		dos.writeShort( fileInfo.getContentCrc() );
		dos.writeShort( fileInfo.getHeaderCrc() );
		dos.flush();
		content = baos.toByteArray();
	}

	@Override
	public byte[] getContent()
	{
		return content;
	}

}
