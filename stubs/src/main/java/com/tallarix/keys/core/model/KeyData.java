// Refusing stand-in for the maker's keys library, which cannot be had: written from this project's callers.
// Licence checks stay in force: this stand-in rejects every key, and no key algorithm is written here.
package com.tallarix.keys.core.model;

/**
 * A licence key read against a hardware ID. This stand-in cannot read keys, so the constructor
 * always throws IllegalArgumentException; the licence widget then reports "Invalid license key".
 */
public class KeyData
{
	/**
	 * @throws IllegalArgumentException always: keys cannot be checked in this build
	 */
	public KeyData(String key, HardwareID hardwareID)
	{
		throw new IllegalArgumentException("License keys cannot be checked in this build");
	}

	/** 0 permanent, 2 demo (bound to a request's random ID). Never reached: no instance exists. */
	public int getExpiryType()
	{
		throw new UnsupportedOperationException("License keys cannot be checked in this build");
	}

	/** Never reached: no instance exists. */
	public Object getExpiryData()
	{
		throw new UnsupportedOperationException("License keys cannot be checked in this build");
	}
}
