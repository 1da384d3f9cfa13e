package com.tallarix.gear.param;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.gear.ogp.OgpValueSerializer;

/**
 * Holds a string form, a numeric form, or both (for hex or decimal text). Instances are created
 * through OIDUtils so that they can be cached.
 */
public class ObjectID implements Comparable<ObjectID> {

	private String strOID;
	private Integer oldOID;
	private byte[] oidBytes;

	// Force creation from the OIDUtils class, thereby enabling us to prevent unused or duplicate objects
	protected ObjectID( String strOID ) {
		this( strOID, null );
	}

	protected ObjectID( Integer oldOID ) {
		this( null, oldOID );
	}

	protected ObjectID( String strOID, Integer oldOID ) {

		// Interned so that repeated names share one String.
		this.strOID = strOID != null ? strOID.intern() : strOID;
		this.oldOID = oldOID;
	}

	@Override
	public String toString() {
		if( getStrOID() != null ) {
			return getStrOID();
		} else if( getOldOID() != null ) {
			return StringParseUtils.formatAsHex( getOldOID().intValue() );
		} else
			return null;
	}

	public String toOGScriptString() {
		// A string with OGScript proper escaping:
		// 1) integer OIDs as hex strings prefixed with 0x
		// 2) other strings enclosed in single quotes
		if( hasIntOID() )
			return StringParseUtils.formatAsHex( getOldOID().intValue() );
		return new StringBuilder( "'" ).append( getStrOID() ).append( "'" ).toString();
	}

	public boolean hasIntOID() {
		if( oldOID != null ) {
			return true;
		}
		return false;
	}

	public boolean hasStringOID() {
		if( strOID != null ) {
			return true;
		}
		return false;
	}

	/**
	 * The numeric form is two big-endian bytes, keeping only the low 16 bits: 0x1234 gives {0x12,
	 * 0x34}. With forceStr, a numeric OID is serialized from toString() and not stored, so the
	 * cached two-byte form stays intact.
	 */
	public byte[] getOIDBytes( boolean forceStr ) {
		Integer oldOID = getOldOID();
		if( oidBytes != null && ( oldOID == null || !forceStr ) ) {
			// We already have the bytes. If we do not have an old OID or do not need the string version we are good.
			return oidBytes;
		}

		if( oldOID != null && !forceStr ) {
			byte[] retBytes = new byte[2];
			retBytes[0] = (byte)( ( oldOID.intValue() >> 8 ) & 0xFF );
			retBytes[1] = (byte)( oldOID.intValue() & 0xFF );
			oidBytes = retBytes;
		} else if( hasStringOID() && !hasIntOID() ) {
			oidBytes = OgpValueSerializer.toOgp( getStrOID(), true );
		} else if( oldOID != null ) {
			// The forced string version of an old OID is not cached
			return OgpValueSerializer.toOgp( toString(), true );
		}
		return oidBytes;
	}

	public String getStrOID() {
		return strOID;
	}

	public Integer getOldOID() {
		return oldOID;
	}

	@Override
	public int hashCode() {
		// When a numeric OID exists, only that value is hashed, matching equals, which then
		// ignores the text. So "0x10" and "16" hash alike.
		int result = 1;
		// If we have a OLD OID, always use that
		if( oldOID != null ) {
			result = 31 * result + ( oldOID == null ? 0 : oldOID.hashCode() );
		} else {
			result = 31 * result + ( strOID == null ? 0 : strOID.hashCode() );
		}
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// Only one direction works: an ObjectID can equal an Integer, but Integer.equals never
		// returns true for an ObjectID.
		if( obj instanceof Integer && hasIntOID() ) {
			// If we have an Integer compare it to the old OID
			return getOldOID().equals( obj );
		}
		if( getClass() != obj.getClass() )
			return false;
		ObjectID other = (ObjectID)obj;
		if( oldOID == null ) {
			if( other.oldOID != null )
				return false;
		} else if( !oldOID.equals( other.oldOID ) )
			return false;
		if( oldOID == null ) {
			if( strOID == null ) {
				if( other.strOID != null )
					return false;
			} else if( !strOID.equals( other.strOID ) )
				return false;
		}
		return true;
	}

	@Override
	public int compareTo( ObjectID o ) {
		if( o == null )
			return -1;
		Integer mine = getOldOID();
		Integer theirs = o.getOldOID();
		if( mine != null && theirs != null ) {
			return mine.compareTo( theirs );
		}
		String mineS = getStrOID();
		String theirsS = o.getStrOID();
		if( mineS != null && theirsS != null ) {
			return mineS.compareToIgnoreCase( theirsS );
		} else if( mineS != null && theirsS == null ) {
			return 1;
		} else if( mineS == null && theirsS != null ) {
			return -1;
		} else
			return 0;
	}

	public boolean matchesPrefix( String prefix ) {
		// OIDs that have only a number are matched against their hex text.
		return toString().startsWith( prefix );
	}
}
