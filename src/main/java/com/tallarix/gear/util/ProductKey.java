package com.tallarix.gear.util;

/**
 * Refusing stand-in for the feature-unlock code computation, whose algorithm is not part of this
 * build. Licence checks stay in force: no unlock code is ever computed, so no feature can be
 * unlocked from this program. (The licence widget only gets here after a key has been accepted,
 * and the key check of this build accepts none.)
 */
public class ProductKey
{
	private ProductKey()
	{
	}

	/**
	 * @throws UnsupportedOperationException always: unlock codes cannot be computed in this build
	 */
	public static String computeKey(String part1, String part2, String part3)
	{
		throw new UnsupportedOperationException("Feature unlock codes cannot be computed in this build");
	}
}
