package com.tallarix.gear.urm;

/**
 * Helpers for permission checks: encodes the reasons a function is disabled as bits, and turns a
 * hardware identifier into the key the permissions service uses.
 */
public class PermissionUtils
{
	/** Disabled because the user lacks the permission. */
	public static final int LOCKED_NO_PERMISSION = 0x01;

	/** Disabled because the device is offline. */
	public static final int LOCKED_OFFLINE = 0x02;

	/** Disabled by the device's configuration. */
	public static final int LOCKED_BY_CONFIG = 0x04;

	/** Disabled for another reason given by the caller. */
	public static final int LOCKED_OTHER_1 = 0x08;

	/** Disabled for a second other reason given by the caller. */
	public static final int LOCKED_OTHER_2 = 0x10;

	/** Separator between the levels of a hardware identifier, e.g. "category&lt;br&gt;frameID&lt;br&gt;slot:name". */
	private static final String IDENTIFIER_SEPARATOR = "<br>";

	private PermissionUtils()
	{
	}

	/**
	 * Combines the reasons a function is disabled into one value; 0 means not disabled.
	 */
	public static int getLockedValue(boolean noPermission, boolean online, boolean disabledByConfig, boolean other1, boolean other2)
	{
		int value = 0;
		if (noPermission)
			value |= LOCKED_NO_PERMISSION;
		if (!online)
			value |= LOCKED_OFFLINE;
		if (disabledByConfig)
			value |= LOCKED_BY_CONFIG;
		if (other1)
			value |= LOCKED_OTHER_1;
		if (other2)
			value |= LOCKED_OTHER_2;
		return value;
	}

	/**
	 * Whether a locked value includes the missing-permission reason (shown with a lock icon).
	 */
	public static boolean isPermissionLocked(int lockedValue)
	{
		return (lockedValue & LOCKED_NO_PERMISSION) != 0;
	}

	/**
	 * Converts a hardware identifier, whose levels are separated by "&lt;br&gt;", into a path with
	 * "/" between the levels, e.g. "openGear&lt;br&gt;ABC&lt;br&gt;Slot 3:Card" gives
	 * "openGear/ABC/Slot 3:Card".
	 * 
	 * @return the converted identifier, or null for null.
	 */
	public static String convertHardwareIdentifier(String hardwareIdentifier)
	{
		if (hardwareIdentifier == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String level : hardwareIdentifier.split(IDENTIFIER_SEPARATOR, -1))
		{
			if (sb.length() > 0)
				sb.append('/');
			sb.append(level.trim());
		}
		return sb.toString();
	}
}
