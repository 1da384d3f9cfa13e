package com.tallarix.gear.param;

import com.tallarix.common.connection.util.StringParseUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static factory for ObjectID and IndexedObjectID. Lookups go through weakly keyed caches, so
 * equal inputs return the same instance while that instance is still referenced elsewhere.
 */
public class OIDUtils {

	private static final String	EMPTY_STRING				= "";

	/** Legacy parameter separator character */
	private static final String	LEGACY_SEPARATOR			= ".";

	private static final String	FORWARD_SLASH_SEPARATOR		= "/";

	private OIDUtils() {
		throw new IllegalArgumentException( "Utility class OIDUtils cannot be instantiated." );
	}

	/**
	 * Only the last "." segment counts as the index, and it may be negative. "a.b.3" gives "a.b"
	 * and "3"; "gain.-1" gives "gain" and "-1".
	 */
	private static final Pattern INDEXED_OID_PATTERN = Pattern.compile( "^(.+)\\Q" + LEGACY_SEPARATOR + "\\E(\\Q-\\E?\\d+)$" );

	private static Map<IndexedObjectID, WeakReference<IndexedObjectID>> indexedOIDObjectCache = new WeakHashMap<IndexedObjectID, WeakReference<IndexedObjectID>>();
	private static Map<String, WeakReference<ObjectID>> stringOIDCache = new WeakHashMap<String, WeakReference<ObjectID>>();
	private static Map<Integer, WeakReference<ObjectID>> intOIDCache = new WeakHashMap<Integer, WeakReference<ObjectID>>();

	public static IndexedObjectID getIndexedOID( String oid, Integer index ) {
		return getIndexedOID( getFrom( oid ), index );
	}

	public static IndexedObjectID getIndexedOID( ObjectID oid, Integer index ) {

		if( oid == null )
			return null;

		// The new instance is first used as the lookup key and is kept only if no equal entry
		// exists.
		IndexedObjectID temp = new IndexedObjectID( oid, index );
		IndexedObjectID cached;

		// The lookup runs under the map's monitor, so two callers that both miss still
		// end up sharing one instance.
		synchronized( indexedOIDObjectCache ) {
			WeakReference<IndexedObjectID> ref = indexedOIDObjectCache.get( temp );
			cached = ref == null ? null : ref.get();

			if( cached == null ) {
				cached = temp;
				indexedOIDObjectCache.put( temp, new WeakReference<IndexedObjectID>( temp ) );
			}
		}
		return cached;
	}

	/**
	 * A name with no numeric suffix becomes an OID covering ALL_ELEMENTS. If the base name is not
	 * accepted by getFrom, the result is null.
	 */
	public static IndexedObjectID getIndexedOID( String oid ) {

		if( oid == null )
			return null;

		IndexedObjectID ret = null;

		Matcher matcher = INDEXED_OID_PATTERN.matcher( oid );
		if( matcher.find() ) {
			ret = getIndexedOID( getFrom( matcher.group( 1 ) ), Integer.valueOf( StringParseUtils.parseInt( matcher.group( 2 ) ) ) );
		} else {
			ret = getIndexedOID( getFrom( oid ), IndexedObjectID.ALL_ELEMENTS );
		}

		return ret;
	}

	/**
	 * Numbers are truncated by intValue and CharSequences take the string path. Any other type,
	 * including null, gives null.
	 */
	public static ObjectID getFrom( Object obj ) {
		ObjectID ret = null;

		if( obj instanceof ObjectID ) {
			ret = (ObjectID)obj;
		} else if( obj instanceof Number ) {
			ret = getFrom( ( (Number)obj ).intValue() );
		} else if( obj instanceof CharSequence ) {
			ret = getFrom( obj.toString() );
		}

		return ret;
	}

	public static ObjectID getFrom( int oid ) {
		synchronized( intOIDCache ) {
			WeakReference<ObjectID> ref = intOIDCache.get( oid );
			ObjectID oidObj = ref == null ? null : ref.get();

			if( oidObj == null ) {
				oidObj = new ObjectID( Integer.valueOf( oid ) );
				intOIDCache.put( oidObj.getOldOID(), new WeakReference<ObjectID>( oidObj ) );
			}
			return oidObj;
		}
	}

	public static ObjectID getFrom( String oid ) {

		if( oid == null )
			return null;

		// Only a slash at position 0 is removed, and trimming happens after that. So " /x" keeps
		// its slash and becomes "/x".
		if( oid.startsWith( "/" ) ) {
			oid = oid.substring( 1 );
		}
		oid = oid.trim();

		//Check the cache, making sure that the data is not null
		synchronized( stringOIDCache ) {
			WeakReference<ObjectID> ref = stringOIDCache.get( oid );
			ObjectID oidObj = ref == null ? null : ref.get();

			if( oidObj == null ) {
				// Hex such as "0x1A" and plain decimals keep both their text and their int value.
				// Other names may use only letters, digits, '.', '_', '/' and '-'. Anything else
				// returns null and is not cached.
				if( oid.matches( "^(\\Q0x\\E)[A-Fa-f0-9]+$" ) ) {
					oidObj = new ObjectID( oid, Integer.valueOf( StringParseUtils.parseInt( oid ) ) );
				} else if( oid.matches( "^\\d+$" ) ) {
					oidObj = new ObjectID( oid, Integer.valueOf( StringParseUtils.parseInt( oid ) ) );
				} else if( oid.matches( "^[A-Za-z]?[A-Za-z0-9\\.\\_/-]+$" ) ) {
					oidObj = new ObjectID( oid );
				}
				if( oidObj != null ) {
					stringOIDCache.put( oidObj.getStrOID(), new WeakReference<ObjectID>( oidObj ) );
					return oidObj;
				}
			}

			return oidObj;
		}
	}

	/**
	 * Compares through compareTo, so string OIDs that differ only in case count as equal here,
	 * unlike ObjectID.equals.
	 */
	public static boolean equals( ObjectID v1, ObjectID v2 ) {
		if( v1 == v2 ) { // Covers both null case and, if they refer to the same object, the same case 
			return true;
		}
		if( v1 == null || v2 == null ) {
			return false;
		}
		if( v1.compareTo( v2 ) == 0 ) {
			return true;
		}
		return false;
	}

	public static boolean isReservedOID( ObjectID id, int reservedID ) {
		if( id == null || id.getOldOID() == null )
			return false;

		if( id.getOldOID().intValue() == reservedID ) {
			return true;
		} else {
			return false;
		}
	}

	public static ObjectID getReservedOID( ParamTable pTable, int reservedID ) {
		if( pTable == null ) {
			return null;
		}
		// pTable is only checked for null. A new, uncached instance is built on every call.
		return new ObjectID( Integer.valueOf( reservedID ) );
	}

	/** 
	 * Check if the String is a numeric oid by enclosing the attempt to parse the string
	 * with a try catch.
	 * @param oid oid string to be parsed
	 * @return true, if able to be parsed as a number
	 */
	public static boolean isNumericOid( String oid ) {
		// Integer.decode also accepts "#1F", "-5" and leading-zero octal, so these count as
		// numeric as well.
		try {
			// Check if the string can be used correctly
			Integer.decode( oid );
		} catch( NumberFormatException e ) {
			return false;
		}
		return true;
	}

	public static boolean isIndexedOid( String oid ) {
		Matcher matcher = INDEXED_OID_PATTERN.matcher( oid );
		return matcher.find();
	}

	/**
	 * Used to determine if a provided OID must create an alias for the OID:
	 * true when the OID contains the path separator and the path separator
	 * is other than the legacy separator.
	 * 
	 * @param oid the OID to check
	 * @param pathSeparator the configured path separator
	 * @return true if a legacy alias is needed
	 */

	public static boolean needsLegacyAlias( ObjectID oid, String pathSeparator ) {
		// OID must contain the configured separator, which must not be the legacy separator
		return pathSeparator != null && !pathSeparator.isEmpty()
				&& !LEGACY_SEPARATOR.equals( pathSeparator )
				&& oid.toString().indexOf( pathSeparator ) >= 0;
	}

	public static ObjectID getLegacyOID( String oid ) {
		if( oid == null ) {
			return null;
		}
		// "a/b/c" becomes "a.b.c" and is then resolved through the cache.
		return getFrom( oid.replace( FORWARD_SLASH_SEPARATOR, LEGACY_SEPARATOR ) );
	}

	/**
	 * Return the legacy OID version of the provided OID (replaces forward slashes
	 * with periods).
	 * 
	 * @param oid the OID to convert
	 * @return the legacy OID, or null if oid is null
	 */
	public static ObjectID getLegacyOID( ObjectID oid ) {
		if( oid == null ) {
			return null;
		}
		return getFrom( oid.toString().replace( FORWARD_SLASH_SEPARATOR, LEGACY_SEPARATOR ) );
	}

	/**
	 * Returns boolean of if the oid contains a forward slash separator
	 * 
	 * @param oid the OID to check
	 * @return true if the oid contains a forward slash
	 */
	public static boolean containsForwardSlashSeparator( ObjectID oid ) {
		if( oid != null && oid.toString().contains( FORWARD_SLASH_SEPARATOR ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Return the legacy OID version of the provided filter text (replaces forward slashes
	 * with periods).
	 * 
	 * @param filterText the filter text to convert
	 * @return the legacy filter text, or an empty string if filterText is null
	 */
	public static String getLegacyFilter( String filterText ) {
		if( filterText == null ) {
			return EMPTY_STRING;
		}

		return filterText.replace( FORWARD_SLASH_SEPARATOR, LEGACY_SEPARATOR );
	}

	public static String getParentOidPrefix( String oid ) {
		String[] parts = oid.split( "\\." ); // Must escape . because split uses regex

		// Get the parent group container's oid for both indexed and non-indexed oids
		int len = parts.length;
		// "grp.1.param" gives "grp", "grp.param" gives "grp", and a single segment gives "".
		if( len >= 3 && parts[len - 2].matches( "\\d+" ) ) {
			// Indexed element ie: oid.1.param, return oid
			return String.join( LEGACY_SEPARATOR, Arrays.copyOfRange( parts, 0, len - 2 ) );
		} else {
			// No element index ie: oid.param, return oid
			return String.join( LEGACY_SEPARATOR, Arrays.copyOfRange( parts, 0, len - 1 ) );
		}
	}
}
