/*
 * Sends message type 85 through the EmptyOgpRequest base.
 */
package com.tallarix.gear.ogp;

public class ProductKeyRequest extends EmptyOgpRequest
{
	public ProductKeyRequest()
	{
		super( 85 );
	}
}
