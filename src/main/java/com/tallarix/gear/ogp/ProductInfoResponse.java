/*
 * Decodes a product-information reply by skipping 18 bytes and then reading five fixed-width text
 * fields in order. Supplier name takes 32 bytes and the other four take 16 each, so 114 bytes are
 * consumed. Each field is cut at its first non-printable byte.
 */
package com.tallarix.gear.ogp;

import java.io.IOException;

public class ProductInfoResponse extends EmptyRequestResponse
{
	private String supplierName;
	private String hardwareCode;
	private String serialNumber;	
	private String productCode;	
	private String productName;	

	public ProductInfoResponse( final OgpPacket ogpPkt ) throws IOException
	{
		super( ogpPkt, OgpTypes.GET_PRODUCT_INFO );
		final OgpInputStream input = ogpPkt.getInputStream();

		// Fixed-width string fields start after the first 18 bytes.
		input.skip( 18 );

		this.supplierName = decodeString( input, 32 );
		this.hardwareCode = decodeString( input, 16 );
		this.serialNumber = decodeString( input, 16 );
		this.productCode = decodeString( input, 16 );
		this.productName = decodeString( input, 16 );
	}


	// Reads a fixed-width field and keeps the leading printable ASCII characters.
	private String decodeString( final OgpInputStream input, final int length ) throws IOException
	{
		// The full width is always read, even when the text is shorter, so the next field starts
		// at its fixed offset.
		final byte buff[] = new byte[length];
		input.readFully(buff);
		// last stops at the first byte outside 0x20..0x7E or at length; "ABC" followed by zero
		// bytes yields "ABC".
		int last = 0;
		while( last < length )
		{
			if( ! isprint( buff[last] ))
			{
				break;
			}

			++last;
		}

		return new String( buff, 0, last, "UTF-8" );
	}


	private boolean isprint( final byte b )
	{
		// Bytes 0x80 and above are negative as a Java byte, so the b < 0x20 test also rejects
		// them.
		if( b < 0x20 || b > 0x7E )
		{
			return false;
		}

		return true;
	}



	public String getSupplierName()
	{
		return supplierName;
	}

	public String getHardwareCode()
	{
		return hardwareCode;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductName()
	{
		return productName;
	}
}
