// Refusing stand-in for the maker's keys library, which cannot be had: written from this project's callers.
// Only bit handling of a request code (a fixed number of bits per character of a given alphabet); no key algorithm.
package com.tallarix.keys.core.util;

/**
 * Reads a text as a run of bits: each character is its index in the alphabet, written with
 * bitsPerChar bits, most significant bit first. Bit 0 is the top bit of the first character.
 */
public class MiniByteAppender
{
	private final boolean[] bits;

	/**
	 * @throws IllegalArgumentException if a character is not in the alphabet or its index does not
	 *         fit in bitsPerChar bits
	 */
	public MiniByteAppender(int bitsPerChar, String text, String alphabet)
	{
		if (bitsPerChar <= 0 || bitsPerChar > 31)
			throw new IllegalArgumentException("bits per character out of range: " + bitsPerChar);
		bits = new boolean[text.length() * bitsPerChar];
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int index = alphabet.indexOf(c);
			if (index < 0)
				index = alphabet.indexOf(Character.toUpperCase(c));
			if (index < 0 || index >= (1 << bitsPerChar))
				throw new IllegalArgumentException("character '" + c + "' is not in the alphabet");
			for (int b = 0; b < bitsPerChar; b++)
			{
				bits[i * bitsPerChar + b] = ((index >> (bitsPerChar - 1 - b)) & 1) != 0;
			}
		}
	}

	/** The bits fromBit (inclusive) to toBit (exclusive) as an unsigned number, first bit highest. */
	public long getNumber(int fromBit, int toBit)
	{
		checkRange(fromBit, toBit);
		if (toBit - fromBit > 63)
			throw new IllegalArgumentException("more than 63 bits");
		long result = 0;
		for (int i = fromBit; i < toBit; i++)
		{
			result = (result << 1) | (bits[i] ? 1 : 0);
		}
		return result;
	}

	/**
	 * The bits fromBit (inclusive) to toBit (exclusive) packed into bytes, first bit as the top bit
	 * of byte 0; the last byte is padded with zero bits.
	 */
	public byte[] getData(int fromBit, int toBit)
	{
		checkRange(fromBit, toBit);
		byte[] data = new byte[(toBit - fromBit + 7) / 8];
		for (int i = fromBit; i < toBit; i++)
		{
			if (bits[i])
			{
				int n = i - fromBit;
				data[n / 8] |= (byte) (0x80 >> (n % 8));
			}
		}
		return data;
	}

	private void checkRange(int fromBit, int toBit)
	{
		if (fromBit < 0 || toBit > bits.length || fromBit > toBit)
			throw new IllegalArgumentException("bit range " + fromBit + ".." + toBit + " outside 0.." + bits.length);
	}
}
