/*
 * Holds a named menu's list of object IDs, its two numeric IDs, its display state and its layout,
 * and tells registered listeners when the name, OID list, state or replacement menu changes. The
 * name, OID and state setters compare the old and new value before calling
 * fireMenuStructureChanged, while the ID, owner and raw layout setters notify no one. Visibility
 * and write access combine the menu state with permission checks keyed by a hardware identifier,
 * built from the owner's identifier and the static menu ID and extended with a parameter's OID for
 * per-parameter checks.
 */
package com.tallarix.gear.param;

import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.style.ogp.OgpLayoutDescriptorReader;
import com.tallarix.gear.urm.IPermissionIdentifiableObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OidMenu {

	public static final String PROP_MENU_STATE = "MenuState";
	public static final String PROP_MENU_OIDS = "MenuOids";
	public static final String PROP_MENU_DESCRIPTOR = "MenuDescriptor";
	public static final String PROP_MENU_NAME = "MenuName";

	/**
	 * OID Menu state: The menu tab is displayed normally.
	 */
	public static final int STATE_NORMAL = 2;
	/**
	 * OID Menu state: The menu tab is displayed disabled (but still visible). 
	 */
	public static final int STATE_DISABLED = 1;
	/**
	 * OID Menu state: The menu tab is hidden. 
	 */
	public static final int STATE_HIDDEN = 0;

	/**
	 * Source of the hardware identifier; while it is null every permission key is null.
	 */
	private IPermissionIdentifiableObject ownerID;
	private String name;
	/**
	 * The constructor always leaves this non-null, as a copy of the given array or an empty one.
	 */
	private ObjectID[] oids;
	/**
	 * The high byte doubles as the group ID returned by getGroupID.
	 */
	private int menuID;
	private int staticMenuID;
	private int menuState = STATE_NORMAL;
	private String rawLayoutData = null;
	/**
	 * Set only through menuReplaced; a menu pointing at itself counts as not replaced.
	 */
	private OidMenu replacementMenu = null;
	private ILayoutDescriptor layoutDescriptor = null;

	/**
	 * Copy-on-write, so a listener that adds or removes listeners during a notification does not
	 * disturb the loop, which iterates over a snapshot.
	 */
	private List<OidMenuListener> listeners = new CopyOnWriteArrayList<OidMenuListener>();

	/**
	 * The descriptor given here takes precedence over rawLayoutData in getLayoutDescriptor.
	 */
	public OidMenu( String pname, int menuID, int uniqueID, IPermissionIdentifiableObject ownerObject, ObjectID[] poids, int menuState, String rawLayoutData, ILayoutDescriptor layoutDescriptor ) {
		this( pname, menuID, uniqueID, ownerObject, poids, menuState, rawLayoutData );
		this.layoutDescriptor = layoutDescriptor;
	}

	public OidMenu( String pname, int menuID, int uniqueID, IPermissionIdentifiableObject ownerObject, ObjectID[] poids, int menuState, String rawLayoutData ) {

		ownerID = ownerObject;
		this.menuID = menuID;
		staticMenuID = uniqueID;
		this.menuState = menuState;
		this.rawLayoutData = rawLayoutData;

		name = pname;
		// Copying keeps later changes to the caller's array out of the menu; null becomes an empty
		// array so contains, toString and addOid can loop without a check.
		if( poids == null ) {
			oids = new ObjectID[0];
		} else {
			oids = new ObjectID[poids.length];
			System.arraycopy( poids, 0, oids, 0, poids.length );
		}
	}

	public void setOwner( IPermissionIdentifiableObject ownerObject ) {
		ownerID = ownerObject;
	}

	public IPermissionIdentifiableObject getOwner() {
		return ownerID;
	}

	/**
	 * Matches by compareTo, so string OIDs that differ only in case count as present; oid itself
	 * must be non-null.
	 */
	public boolean contains( ObjectID oid ) {

		for( int i = 0; i < oids.length; i++ ) {

			if( oid.compareTo( oids[i] ) == 0 ) {
				return true;
			}
		}

		return false;
	}

	public boolean isMenuReplaced() {
		if( replacementMenu == null || replacementMenu == this ) {
			return false;
		} else {
			return true;
		}
	}

	public OidMenu getReplacementMenu() {
		return replacementMenu;
	}

	/**
	 * Listeners get this menu as the old value and the new menu as the new value, then all are
	 * dropped, so later changes to this menu reach no one.
	 */
	public void menuReplaced( OidMenu oidMenu ) {
		this.replacementMenu = oidMenu;
		fireMenuStructureChanged( PROP_MENU_DESCRIPTOR, this, oidMenu );

		removeAllMenuListeners();
	}

	protected synchronized void fireMenuStructureChanged( String propertyName, Object oldValue, Object newValue ) {

		Iterator<OidMenuListener> iter = listeners.iterator();
		while( iter.hasNext() ) {
			iter.next().menuStructureChanged( this, propertyName, oldValue, newValue );
		}
	}

	/**
	 * Null and a listener already present (by equals) are ignored, so each listener is notified
	 * once per change.
	 */
	public void addMenuListener( OidMenuListener listener ) {
		if( listener != null && !listeners.contains( listener ) ) {
			listeners.add( listener );
		}
	}

	public synchronized void removeMenuListener( OidMenuListener listener ) {
		listeners.remove( listener );
	}

	public void removeAllMenuListeners() {
		listeners.clear();
	}

	/**
	 * Extends the menu identifier with the parameter OID, e.g. owner "dev" and static ID 7 give
	 * "dev<br>sub7", and a parameter whose OID prints as "gain" gives "dev<br>sub7<br>paramgain".
	 */
	protected String getHardwareIdentifier( Param<?> p ) {
		if( getHardwareIdentifier() == null || p == null ) {
			return null;
		} else {
			return new StringBuilder( getHardwareIdentifier() ).append( "<br>param" ).append( p.getOid() ).toString();
		}
	}

	public String getHardwareIdentifier() {
		if( ownerID == null ) {
			return null;
		}
		String hardwareID = ownerID.getHardwareIdentifier();
		if( hardwareID == null ) {
			return null;
		} else {
			return new StringBuilder( hardwareID ).append( "<br>sub" ).append( getStaticMenuID() ).toString();
		}
	}

	/**
	 * Returns the specific Dashware group ID associated with this menu
	 * @return Dashware group ID
	 */
	public int getGroupID() {
		// Takes bits 8 to 15 of the menu ID, e.g. 0x0305 gives group 3.
		return 0xFF & ( getMenuID() >> 8 );
	}

	/**
	 * Returns the specific Dashware menu ID associated with this menu
	 * @return Dashware Menu ID
	 * @see #getGroupID()
	 */
	public int getMenuID() {
		return menuID;
	}

	public void setMenuID( int menuID ) {
		this.menuID = menuID;
	}

	/**
	 * Returns the static id for the menu, used in its hardware identifier.
	 * @return static menu id
	 */
	public int getStaticMenuID() {
		return staticMenuID;
	}

	public void setStaticMenuID( int staticMenuID ) {
		this.staticMenuID = staticMenuID;
	}

	public String getName() {
		return name;
	}

	/**
	 * A copy, so callers cannot change the menu's list without going through setOids and its
	 * notification.
	 */
	public ObjectID[] getOids() {
		return oids.clone();
	}

	/**
	 * The array is stored as given, not copied; Arrays.equals compares element by element, so a
	 * new array with the same contents fires nothing.
	 */
	public void setOids( ObjectID oids[] ) {

		ObjectID[] oldOids = this.oids;

		this.oids = oids;

		if( !Arrays.equals( this.oids, oldOids ) ) {
			fireMenuStructureChanged( PROP_MENU_OIDS, oldOids, this.oids );
		}
	}

	public void removeOid( ObjectID oid ) {

		if( !contains( oid ) ) {
			return;
		}

		ObjectID oldOids[] = oids;
		// contains has just found a match, so the shorter length is at least zero.
		ObjectID newOids[] = new ObjectID[oldOids.length - 1];

		int n = 0;
		for( int i = 0; i < oldOids.length; i++ ) {
			// The n bound keeps the copy inside the array that is one element shorter. Every
			// element matching oid, as in contains, is dropped.
			if( oid.compareTo( oldOids[i] ) != 0 && n < newOids.length ) {
				newOids[n] = oldOids[i];
				n++;
			}
		}

		setOids( newOids );
	}

	/**
	 * Appends at the end; an OID already present, by the same case-insensitive compareTo, leaves
	 * the list and listeners untouched.
	 */
	public void addOid( ObjectID oid ) {

		if( contains( oid ) ) {
			return;
		}

		ObjectID oldOids[] = oids;
		ObjectID newOids[] = new ObjectID[oldOids.length + 1];
		System.arraycopy( oldOids, 0, newOids, 0, oldOids.length );
		newOids[newOids.length - 1] = oid;

		setOids( newOids );
	}

	@Override
	public String toString() {
		// Gives the name followed by the OIDs in brackets, e.g. "Audio[gain,mute]".
		StringBuffer sb = new StringBuffer( name );
		sb.append( "[" );
		int len = oids.length;
		for( int ix = 0; ix < len; ix++ ) {
			sb.append( oids[ix] );
			if( ( ix + 1 ) < len )
				sb.append( "," );
		}
		sb.append( "]" );
		return sb.toString();
	}

	/**
	 * Get the state of the menu: hidden, disabled, or normal.
	 * @return One of STATE_HIDDEN, STATE_DISABLED or STATE_NORMAL.
	 */
	public int getState() {
		return menuState;
	}

	public void setName( String name ) {

		String oldName = this.name;
		this.name = name;

		// A null old name always fires, even when the new name is null too.
		if( oldName == null || !oldName.equals( name ) ) {
			fireMenuStructureChanged( PROP_MENU_NAME, oldName, this.name );
		}
	}

	public void setState( int state ) {
		int oldState = menuState;
		this.menuState = state;

		if( oldState != state ) {
			// Old and new states reach listeners as boxed Integers.
			fireMenuStructureChanged( PROP_MENU_STATE, oldState, this.menuState );
		}
	}

	public boolean isHidden() {
		// Visible only when read access is allowed at or below the menu identifier and the state
		// is not STATE_HIDDEN; either failing hides it.
		if( DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow( getHardwareIdentifier(), "read" ) && menuState != STATE_HIDDEN ) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isReadOnly() {
		// Writable only with write access and a state other than STATE_DISABLED; STATE_HIDDEN
		// alone does not make it read-only.
		if( DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow( getHardwareIdentifier(), "write" ) && menuState != STATE_DISABLED ) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isHidden( Param<?> p ) {
		if( p != null ) {
			// Uses isAllowed on the per-parameter identifier rather than isAllowedAtOrBelow; a
			// null parameter is never hidden.
			return !DashboardSettings.getFrameConnectionManager().isAllowed( getHardwareIdentifier( p ), "read" );
		} else {
			return false;
		}
	}

	public boolean isRightsLocked( Param<?> p ) {
		if( p != null ) {
			// UI-only parameters are never locked, whatever the permissions.
			if( p.isUIOnly() ) {
				return false;
			}
			if( DashboardSettings.getFrameConnectionManager().isAllowed( getHardwareIdentifier( p ), "write" ) ) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The layout given to the constructor, else the one the raw layout data names (a URL, with an
	 * optional #id, or the XML itself). Null if there is none or it cannot be read.
	 */
	public ILayoutDescriptor getLayoutDescriptor() {
		// Nothing read from raw data is stored, so each call reads rawLayoutData again, and
		// setRawLayoutData has no effect while a constructor descriptor is set.
		if( layoutDescriptor != null ) {
			return layoutDescriptor;
		}
		if( rawLayoutData == null || rawLayoutData.isEmpty() ) {
			return null;
		}
		try {
			return new OgpLayoutDescriptorReader( HttpInfoCache.getDefault() ).getLayoutDescriptor( rawLayoutData );
		} catch( IOException ex ) {
			return null;
		}
	}

	public String getRawLayoutData() {
		return rawLayoutData;
	}

	public void setRawLayoutData( String rawLayoutData ) {
		this.rawLayoutData = rawLayoutData;
	}

	/**
	 * Looks only at the stored state, with no permission check, unlike isHidden.
	 */
	public boolean isStateHidden() {
		if( getState() == STATE_HIDDEN ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks only at the stored state, with no permission check, unlike isReadOnly.
	 */
	public boolean isStateDisabled() {
		if( getState() == STATE_DISABLED ) {
			return true;
		}
		return false;
	}
}
