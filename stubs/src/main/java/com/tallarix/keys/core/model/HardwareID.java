// Refusing stand-in for the maker's keys library, which cannot be had: written from this project's callers.
// It only holds the hardware bits read from a request code; nothing is derived from them.
package com.tallarix.keys.core.model;

/** The hardware bits of a request code, as read by the caller. */
public class HardwareID
{
	private final byte[] bits;

	/** @param fromRequestCode true when the bits were read from a request code (not used by this stand-in) */
	public HardwareID(byte[] bits, boolean fromRequestCode)
	{
		this.bits = bits.clone();
	}

	/** The bits as upper-case hex, two digits per byte. */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bits)
		{
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
