/*
 * Callback told when a menu page is rebuilt, with its menu oid and bound oid.
 */
package com.tallarix.gear.dashlight;

public interface MenuPageOidListener {
	public void menuRebuilt(int menuOid, MenuPageOid menuPage, int boundOid);
}
