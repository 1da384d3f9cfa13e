// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util;

import java.awt.Insets;

/**
 * Number and byte text helpers.
 */
public final class StringParseUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StringParseUtils()
	{
	}

	/**
	 * Parses a decimal or "0x" hex number (an optional sign first). The value is read as a long and
	 * cut to 32 bits, so "0xFFFFFFFF" gives -1.
	 *
	 * @throws NumberFormatException for null or bad text
	 */
	public static int parseInt(String s)
	{
		if (s == null)
			throw new NumberFormatException("null");
		String t = s.trim();
		boolean negative = false;
		if (t.startsWith("-") || t.startsWith("+"))
		{
			negative = t.charAt(0) == '-';
			t = t.substring(1);
		}
		boolean hex = t.startsWith("0x") || t.startsWith("0X");
		if (hex)
			t = t.substring(2);
		if (t.isEmpty() || t.charAt(0) == '-' || t.charAt(0) == '+')
			throw new NumberFormatException("For input string: \"" + s + "\"");
		long v = Long.parseLong(t, hex ? 16 : 10);
		return (int) (negative ? -v : v);
	}

	/** Like parseInt, but 0 for null or bad text. */
	public static int parseIntSafe(String s)
	{
		try
		{
			return parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** "0x" and upper-case hex digits, e.g. 253 gives "0xFD" and -1 gives "0xFFFFFFFF". */
	public static String formatAsHex(int value)
	{
		return "0x" + Integer.toHexString(value).toUpperCase();
	}

	/** As formatAsHex(int); null gives "". */
	public static String formatAsHex(Integer value)
	{
		return value == null ? "" : formatAsHex(value.intValue());
	}

	/** As formatAsHex(int), with the digits zero-padded to at least digits places. */
	public static String formatAsHex(Integer value, int digits)
	{
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(Integer.toHexString(value.intValue()).toUpperCase());
		while (sb.length() < digits)
			sb.insert(0, '0');
		return sb.insert(0, "0x").toString();
	}

	/**
	 * Strips leading white space and leading zeros; text made only of zeros gives "0".
	 */
	public static String removeLeadingWhiteAndZeros(String s)
	{
		if (s == null)
			return null;
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		int digits = i;
		while (i < s.length() && s.charAt(i) == '0')
			i++;
		if (i > digits && (i == s.length() || Character.isWhitespace(s.charAt(i))))
			i--; // keep one zero
		return s.substring(i);
	}

	/**
	 * Reads insets from 1, 2 or 4 numbers separated by commas or spaces: "n" (all sides),
	 * "v,h" (top/bottom, left/right) or "top,left,bottom,right".
	 *
	 * @return the insets, or null for bad text
	 */
	public static Insets parseInsets(String s)
	{
		if (s == null)
			return null;
		String[] parts = s.trim().split("[,\\s]+");
		try
		{
			int[] n = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				n[i] = parseInt(parts[i]);
			switch (n.length)
			{
				case 1:
					return new Insets(n[0], n[0], n[0], n[0]);
				case 2:
					return new Insets(n[0], n[1], n[0], n[1]);
				case 4:
					return new Insets(n[0], n[1], n[2], n[3]);
				default:
					return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** Bytes as upper-case hex, two digits each; parseBytes reads it back. */
	public static String simpleEncodeBytes(byte[] bytes)
	{
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		return sb.toString();
	}

	/**
	 * Reads hex byte text as written by simpleEncodeBytes; white space, commas and "0x" prefixes
	 * are ignored.
	 *
	 * @throws NumberFormatException for an odd digit count or a non-hex character
	 */
	public static byte[] parseBytes(String s)
	{
		if (s == null)
			return new byte[0];
		String t = s.replaceAll("0[xX]", "").replaceAll("[\\s,;]", "");
		if (t.length() % 2 != 0)
			throw new NumberFormatException("Odd number of hex digits");
		byte[] out = new byte[t.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(t.charAt(2 * i), 16);
			int lo = Character.digit(t.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not hex: " + t.substring(2 * i, 2 * i + 2));
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
