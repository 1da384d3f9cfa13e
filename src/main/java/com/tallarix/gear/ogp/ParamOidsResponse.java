/*
 * Parses a parameter-OID list reply in one of two wire forms chosen by iStringOids. The numeric
 * form has a 16-bit start index, a one-byte count and 16-bit OIDs. The string form has a 32-bit
 * index, a 16-bit count and string OIDs. The index is always read, but the list only when bytes
 * remain.
 */
package com.tallarix.gear.ogp;

import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.IOException;

public class ParamOidsResponse extends OgpResponse
{
	private int indexOfFirst;
	/**
	 * Stays null when the reply ends right after the index; toString checks for that.
	 */
	private ObjectID oids[];

	public ParamOidsResponse( final OgpPacket iPacket, final boolean iStringOids ) throws IOException
	{
		super(iPacket, iStringOids? OgpTypes.GET_PARAM_OIDS_S: OgpTypes.GET_PARAM_OIDS );
		final OgpInputStream input = iPacket.getInputStream();
		input.skip(1);

		if( ! iStringOids )
			indexOfFirst = input.readUnsignedShort();
		else
			indexOfFirst = input.readInt();

		// No OID list follows the index.
		if( input.available() == 0 )
			return;
		
		
		// Example, numeric form after the skipped byte: 00 05 02 00 0A 00 0B gives indexOfFirst 5
		// and two OIDs built by OIDUtils.getFrom(10) and getFrom(11).
		if( ! iStringOids )
		{
			final int len = input.readUnsignedByte();

			oids = new ObjectID[len];

			for( int ix = 0; ix < len; ++ix )
				oids[ix] = OIDUtils.getFrom( input.readUnsignedShort() );
		}
		else
		{
			final int len = input.readUnsignedShort();

			oids = new ObjectID[len];

			for( int ix = 0; ix < len; ++ix )
				oids[ix] = OIDUtils.getFrom( input.readString() );
		}

	}



	public int getIndexOfFirst()
	{
		return indexOfFirst;
	}

	public ObjectID[] getOids()
	{
		return oids;
	}

	@Override
	public String toString()
	{
		final StringBuffer sb = new StringBuffer(super.toString());
		sb.append( " first=" + getIndexOfFirst() );
		sb.append( " oids=" );
		for( int ix = 0; oids != null && ix < oids.length; ++ix )
		{
			if( ix > 0 )
				sb.append(",");

			sb.append( oids[ix].toString() );
		}

		return sb.toString();
	}
}
