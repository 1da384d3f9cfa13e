/*
 * Holds six public string constants naming permissions; the class has no state or methods.
 */
package com.tallarix.gear.urm;

public class PropertyInformation {
	public static final String PERM_READ  = "read";
	public static final String PERM_WRITE = "write";
	public static final String PERM_UPGRADE = "upgrade";
	public static final String PERM_REBOOT = "reboot";
	public static final String PERM_DATASAFE = "datasafe";
	/**
	 * The only value here that contains spaces.
	 */
	public static final String PERM_MASTER_PASSWORD = "change master password";
}
