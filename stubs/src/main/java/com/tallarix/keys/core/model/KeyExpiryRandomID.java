// Refusing stand-in for the maker's keys library, which cannot be had: written from this project's callers.
// No key is ever accepted (see KeyData), so no instance of this type is produced by a key check.
package com.tallarix.keys.core.model;

/** Expiry data of a demo key: the random ID of the request it was made for. */
public class KeyExpiryRandomID
{
	private final short randomID;

	public KeyExpiryRandomID(short randomID)
	{
		this.randomID = randomID;
	}

	public short getRandomID()
	{
		return randomID;
	}

	@Override
	public String toString()
	{
		return "request " + randomID;
	}
}
