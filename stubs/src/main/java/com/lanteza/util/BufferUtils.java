package com.lanteza.util;

/**
 * Stands in for the media server's API: byte buffer helpers.
 */
public class BufferUtils
{
	// Reads len bytes from offset as an unsigned big-endian number.
	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}
}
