/*
 * Big-endian conversions between integers and byte arrays, plus a bytes-to-Latin-1 string, for
 * reading and writing atom fields. The int forms go through the long ones, with the int
 * sign-extended.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		// big-endian, the lowest len bytes of the value
		for (int i = len - 1; i >= 0; i--)
		{
			// Only the low len bytes survive: 0x12345678 with len 2 gives 0x56 0x78, and -1 with
			// len 2 gives 0xFF 0xFF.
			buf[offset + i] = (byte)value;
			value >>= 8;
		}
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Each byte is taken unsigned; len can be up to 8, and with 8 a set top bit makes the
			// result negative.
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return (int)byteArrayToLong(buf, 0, 4);
	}

	public static String byteArrayToString(byte[] buf)
	{
		// ISO-8859-1 maps each byte to one char, so a four-byte atom type comes back as exactly
		// four characters.
		return new String(buf, StandardCharsets.ISO_8859_1);
	}
}
