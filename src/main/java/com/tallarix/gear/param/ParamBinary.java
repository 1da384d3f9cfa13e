/*
 * Parameter whose single value is a Byte[]; it is always registered with the binary data type and
 * keeps the type it was given only for getOriginalType. The cast methods accept Byte[], byte[],
 * arrays of Numbers or a single Number, cutting each number to its low byte, and doArrayCast turns
 * each element of an outer array into one such value for the Byte[][] form setValue takes. The
 * static wrap and unwrap convert between boxed and primitive byte arrays.
 */
package com.tallarix.gear.param;

public class ParamBinary extends Param<Byte[]> {

	private int origType;
	private byte[] constraintData;

	public ParamBinary( ParamOwner device, String pname, ObjectID poid, Integer paccess, int dataType, Integer widgetHint, Byte[] pval ) {
		// Binary parameters are always created with the raw data type (18)
		super( device, pname, poid, paccess, Param.BINARY_DATA_PARAM, widgetHint );

		origType = dataType;

		if( pval != null ) {
			// The initial value goes in as the only element of the outer array, marked as an Init
			// update.
			setValue( device, new Byte[][] { pval }, true, UpdateType.Init );
		}

		// Runs after the initial value is stored.
		initComplete();
	}

	public byte[] getConstraintData() {
		return constraintData;
	}

	public void setConstraintData( byte[] data ) {
		constraintData = data;
	}

	@Override
	public boolean isArrayParameter() {
		return false;
	}

	@Override
	public String getValueAsString( Byte[] value ) {
		// Formats each byte as two upper-case hex digits, e.g. {10, -1} gives "0x0A, 0xFF"; null
		// gives an empty string.
		StringBuffer sb = new StringBuffer();
		if( value != null ) {
			for( Byte b : value ) {
				if( sb.length() > 0 )
					sb.append( ", " );
				sb.append( "0x" );
				// Masking with 0xff makes -1 print as FF instead of FFFFFFFF.
				String numVal = Integer.toHexString( b.byteValue() & 0xff ).toUpperCase();
				if( numVal.length() == 1 )
					sb.append( "0" );
				sb.append( numVal );
			}
		}
		return sb.toString();
	}

	public static byte[] unwrap( Byte[] value ) {
		byte[] bytes = new byte[value.length];
		for( int i = 0; i < value.length; i++ ) {
			bytes[i] = value[i].byteValue();
		}
		return bytes;
	}

	public static Byte[] wrap( byte[] val ) {
		Byte[] bytes = new Byte[val.length];
		for( int i = 0; i < val.length; i++ ) {
			bytes[i] = Byte.valueOf( val[i] );
		}
		return bytes;
	}

	@Override
	public Constraint getConstraint() {
		return null;
	}

	public int getOriginalType() {
		return origType;
	}

	@Override
	public boolean isUIOnly() {
		return false;
	}

	@Override
	public Byte[][] createResizedArray( Byte[][] oldValues, int newSize ) {
		// The size is ignored and the current value returned unchanged.
		return getValue();
	}

	@Override
	public Byte[][] doArrayCast( Object o ) throws ParameterEncodingException {
		if( o instanceof Byte[][] ) {
			return (Byte[][])o;
		} else if( o instanceof Object[] ) {
			Object[] oA = (Object[])o;
			Byte[][] ret = new Byte[oA.length][];
			for( int i = 0; i < ret.length; i++ ) {
				// Each element may take any form doSingleCast accepts.
				ret[i] = doSingleCast( oA[i] );
			}
			return ret;
		}
		throw new ParameterEncodingException( o + " is not an array of byte arrays" );
	}

	@Override
	public Byte[] doSingleCast( Object o ) throws ParameterEncodingException {
		if( o instanceof Byte[] ) {
			return (Byte[])o;
		} else if( o instanceof byte[] ) {
			byte[] prim = (byte[])o;
			Byte[] objVersion = new Byte[prim.length];
			for( int i = 0; i < prim.length; i++ )
				objVersion[i] = Byte.valueOf( prim[i] );
			return objVersion;
		} else if( o instanceof Object[] ) {
			Object[] oA = (Object[])o;
			Byte[] ret = new Byte[oA.length];
			for( int i = 0; i < ret.length; i++ ) {
				if( !( oA[i] instanceof Number ) ) {
					throw new ParameterEncodingException( o + " is not a byte array" );
				}
				// Keeps only the low byte, e.g. 300 becomes 44.
				ret[i] = Byte.valueOf( ( (Number)oA[i] ).byteValue() );
			}
			return ret;
		} else if( o instanceof Number ) {
			// A single number becomes a one-element array.
			return new Byte[] { Byte.valueOf( ( (Number)o ).byteValue() ) };
		} else {
			throw new ParameterEncodingException( o + " is not a byte array" );
		}
	}

	@Override
	public Param<Byte[]> createLinkedCopy( ParamOwner owner, ObjectID newID, Integer updatedType, boolean linkBaseValue ) {
		// Binary parameters give no linked copy.
		return null;
	}
}
