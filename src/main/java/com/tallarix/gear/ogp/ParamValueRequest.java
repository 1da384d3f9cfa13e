/*
 * Builds a parameter-value request, choosing the string or numeric message type from the OID's
 * hasStringOID flag.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.ObjectID;

public class ParamValueRequest extends ParamInfoRequest
{
	public ParamValueRequest( final ObjectID iOID )
	{
		// Whole-array reads send OgpRequest.INDEX_ENTIRE_ARRAY as the index.
		super( iOID.hasStringOID()? OgpTypes.GET_PARAM_VALUE_S: OgpTypes.GET_PARAM_VALUE, iOID, OgpRequest.INDEX_ENTIRE_ARRAY, iOID.hasStringOID() );
	}

	public ParamValueRequest( final ObjectID iOID, final int iIndex )
	{
		super( iOID.hasStringOID()? OgpTypes.GET_ARRAY_ELEMENT_S: OgpTypes.GET_ARRAY_ELEMENT, iOID, iIndex, iOID.hasStringOID() );
	}
}
