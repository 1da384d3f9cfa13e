/*
 * Callback receiving a changed OidMenu with the property name and old and new values.
 */
package com.tallarix.gear.param;

public interface OidMenuListener {

	void menuStructureChanged( OidMenu oidMenu, String propertyName, Object oldValue, Object newValue );
}
