package com.tallarix.gear.util;

/**
 * Base64 conversion of byte arrays (standard alphabet with padding, no line breaks).
 */
public class Base64
{
	private Base64()
	{
	}

	/**
	 * Encodes bytes as a single line of Base64 text.
	 */
	public static String byteArrayToBase64(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decodes Base64 text. Line breaks and other characters outside the Base64 alphabet are
	 * skipped, so wrapped text decodes too.
	 * 
	 * @throws IllegalArgumentException if the text is not valid Base64.
	 */
	public static byte[] base64ToByteArray(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
