package com.tallarix.gear.ogp;

import com.tallarix.gear.param.ObjectID;

public class ParamValueRequest extends ParamInfoRequest
{
	/**
	 * Codes 105/73 are used without an index and 108/76 with one. -1 marks no index.
	 */
	public ParamValueRequest( final ObjectID iOID )
	{
		super( iOID.hasStringOID()? 105: 73, iOID, -1, iOID.hasStringOID() );
	}

	public ParamValueRequest( final ObjectID iOID, final int iIndex )
	{
		super( iOID.hasStringOID()? 108: 76, iOID, iIndex, iOID.hasStringOID() );
	}
}
