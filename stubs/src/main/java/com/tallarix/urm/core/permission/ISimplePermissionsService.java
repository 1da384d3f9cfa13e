// Replacement for the maker's urm library, which cannot be had: written from this project's callers.
package com.tallarix.urm.core.permission;

/**
 * Answers permission questions for the active user. Hardware identifiers are given in the form
 * the project's PermissionUtils.convertHardwareIdentifier produces.
 */
public interface ISimplePermissionsService
{
	/** Whether the active user holds the property (e.g. "read", "reboot", "upgrade") on that hardware. */
	public boolean isAllowed(String hardwareIdentifier, String propertyKey);

	/** Whether the active user holds the property on that hardware or on anything below it. */
	public boolean isAllowedAtOrBelow(String hardwareIdentifier, String propertyKey);

	/** Shows the sign-in prompt; modal when true. */
	public void promptForSignIn(boolean modal);

	public void removeUserListener(IUserListener listener);
}
