/*
 * Requests product information with GET_PRODUCT_INFO through the EmptyOgpRequest base.
 */
package com.tallarix.gear.ogp;

public class ProductInfoRequest extends EmptyOgpRequest
{
	public ProductInfoRequest()
	{
		super( OgpTypes.GET_PRODUCT_INFO );
	}
}
