package com.tallarix.gear.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Byte-level helpers for UTF-8 text.
 */
public class UTF8Utils
{
	private UTF8Utils()
	{
	}

	/**
	 * Returns the bytes of buf[off..off+len) with every byte that is not part of a well-formed
	 * UTF-8 sequence removed. NUL bytes are removed too: OGP strings carry a terminating NUL,
	 * which is not part of the text.
	 */
	public static byte[] removeCorruptUTF8(byte[] buf, int off, int len)
	{
		int end = Math.min(buf.length, off + Math.max(0, len));
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, end - off));
		int i = off;
		while (i < end)
		{
			int seqLen = sequenceLength(buf, i, end);
			if (seqLen > 0)
			{
				if (!(seqLen == 1 && buf[i] == 0))
				{
					out.write(buf, i, seqLen);
				}
				i += seqLen;
			}
			else
			{
				// Skip the bad byte and try again at the next one.
				i++;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Returns at most maxBytes bytes from the start of bytes, cut so that no multi-byte character
	 * is split. A limit of 0 or less gives an empty array.
	 */
	public static byte[] truncateWithoutCorruptBytes(int maxBytes, byte[] bytes)
	{
		if (maxBytes <= 0)
			return new byte[0];
		if (bytes.length <= maxBytes)
			return bytes;
		int cut = maxBytes;
		// Back up while the first dropped byte is a continuation byte (10xxxxxx).
		while (cut > 0 && (bytes[cut] & 0xC0) == 0x80)
		{
			cut--;
		}
		return Arrays.copyOf(bytes, cut);
	}

	/**
	 * Length of the well-formed UTF-8 sequence starting at buf[i], or 0 if none starts there.
	 */
	private static int sequenceLength(byte[] buf, int i, int end)
	{
		int b0 = buf[i] & 0xFF;
		if (b0 < 0x80)
			return 1;
		int need;
		int min2 = 0x80;
		int max2 = 0xBF;
		if (b0 >= 0xC2 && b0 <= 0xDF)
		{
			need = 1;
		}
		else if (b0 >= 0xE0 && b0 <= 0xEF)
		{
			need = 2;
			if (b0 == 0xE0)
				min2 = 0xA0; // no overlong forms
			else if (b0 == 0xED)
				max2 = 0x9F; // no surrogates
		}
		else if (b0 >= 0xF0 && b0 <= 0xF4)
		{
			need = 3;
			if (b0 == 0xF0)
				min2 = 0x90; // no overlong forms
			else if (b0 == 0xF4)
				max2 = 0x8F; // nothing above U+10FFFF
		}
		else
		{
			return 0;
		}
		if (i + need >= end)
			return 0; // sequence cut off
		int b1 = buf[i + 1] & 0xFF;
		if (b1 < min2 || b1 > max2)
			return 0;
		for (int k = 2; k <= need; k++)
		{
			if ((buf[i + k] & 0xC0) != 0x80)
				return 0;
		}
		return need + 1;
	}
}
