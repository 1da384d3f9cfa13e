/*
 * Keeps a two-way mapping in which each alias OID points to one primary OID and each primary holds
 * the set of its aliases; every public method keeps both maps in step under the object's monitor.
 * Removing an alias also removes it from its primary's set and drops that set once empty, so any
 * primary listed in primaryToAliasMap has at least one alias.
 */
package com.tallarix.gear.param;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ParamAliasManager {

	private Map<ObjectID, ObjectID> aliasToPrimaryMap;
	private Map<ObjectID, Set<ObjectID>> primaryToAliasMap;

	public ParamAliasManager() {
		aliasToPrimaryMap = new HashMap<ObjectID, ObjectID>();
		primaryToAliasMap = new HashMap<ObjectID, Set<ObjectID>>();
	}

	public synchronized void clear() {
		aliasToPrimaryMap.clear();
		primaryToAliasMap.clear();
	}

	public synchronized void addAlias( ObjectID primaryOID, ObjectID aliasOID ) {
		// Clears any earlier mapping first, so an alias moved from primary P1 to P2 is no longer
		// listed in P1's set.
		removeAlias( aliasOID );
		aliasToPrimaryMap.put( aliasOID, primaryOID );
		primaryToAliasMap.computeIfAbsent( primaryOID, k -> new HashSet<>() ).add( aliasOID );
	}

	public synchronized void remove( ObjectID oid ) {
		removeAlias( oid );
		// The OID may be an alias, a primary or both, so both directions are cleared.
		removeAliases( oid );
	}

	public synchronized void removeAlias( ObjectID aliasOID ) {
		ObjectID primaryOID = aliasToPrimaryMap.remove( aliasOID );
		if( primaryOID != null ) {
			Set<ObjectID> aliasSet = primaryToAliasMap.get( primaryOID );
			if( aliasSet != null ) {
				aliasSet.remove( aliasOID );

				if( aliasSet.isEmpty() ) {
					primaryToAliasMap.remove( primaryOID );
				}
			}
		}
	}

	public synchronized ObjectID getPrimaryOID( ObjectID aliasOID ) {
		return aliasToPrimaryMap.get( aliasOID );
	}

	/**
	 * Checks whether any alias of the primary OID starts with the given prefix.
	 */
	public synchronized boolean matchesPrefix( ObjectID primaryOID, String prefix ) {
		Set<ObjectID> set = primaryToAliasMap.get( primaryOID );
		if( set != null ) {
			for( ObjectID aliasOID : set ) {
				if( aliasOID.matchesPrefix( prefix ) ) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized ObjectID[] getAliases( ObjectID primaryOID ) {
		Set<ObjectID> set = primaryToAliasMap.get( primaryOID );
		if( set != null ) {
			return set.toArray( new ObjectID[set.size()] );
		}
		// Null rather than an empty array when the primary has no aliases.
		return null;
	}

	/**
	 * Removes the entries for the primary ID and all of its aliases.
	 * 
	 * @param primary The primary that needs to be cleared
	 */
	public synchronized void removeAliases( ObjectID primary ) {
		Set<ObjectID> aliasSet = primaryToAliasMap.remove( primary );
		if( aliasSet != null ) {
			for( ObjectID aliasOID : aliasSet ) {
				aliasToPrimaryMap.remove( aliasOID );
			}
		}
	}

	public synchronized boolean hasAliases() {
		return !aliasToPrimaryMap.isEmpty();
	}
}
