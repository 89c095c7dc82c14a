package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the media server's API: reading FLV tag bodies.
 */
public class FLVUtils
{
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	// A key frame: frame type 1, and for H.264 a frame's NAL units, not a sequence header or end of sequence.
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		int firstByte = packet.getFirstByte();
		return (firstByte >> 4) == 1 && (getVideoCodec(firstByte) != 7 || (packet.getSize() > 1 && packet.getSecondByte() == 1));
	}

	/**
	 * For an AMF0 onCuePoint data message (type 18, or type 15 with its leading 0 byte), returns a copy whose
	 * time property holds timecode (ms) in seconds; null for any other packet.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		int type = packet.getType();
		if ((type != 18 && type != 15) || packet.getSize() == 0)
			return null;
		byte[] data = packet.getData().clone();
		int pos = (type == 15 && data[0] == 0) ? 1 : 0;
		try
		{
			if (data[pos] != 2 || !"onCuePoint".equals(readString(data, pos + 1)))
				return null;
			pos += 3 + BufferUtils.byteArrayToInt(data, pos + 1, 2);
			if (data[pos] != 3 && data[pos] != 8)
				return null;
			int time = findProperty(data, pos + (data[pos] == 8 ? 5 : 1), "time");
			if (time < 0 || data[time] != 0)
				return null;
			ByteBuffer.wrap(data, time + 1, 8).putDouble(timecode / 1000.0);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		AMFPacket updated = new AMFPacket(type, packet.getAbsTimecode(), data);
		updated.setSeq(packet.getSeq());
		return updated;
	}

	// Walks an AMF0 object's properties from pos: returns where key's value starts, -1 when key is not there,
	// and with key null the position after the object's end.
	private static int findProperty(byte[] data, int pos, String key)
	{
		while (BufferUtils.byteArrayToInt(data, pos, 3) != 9)
		{
			String name = readString(data, pos);
			pos += 2 + BufferUtils.byteArrayToInt(data, pos, 2);
			if (name.equals(key))
				return pos;
			pos = skipValue(data, pos);
		}
		return key == null ? pos + 3 : -1;
	}

	private static int skipValue(byte[] data, int pos)
	{
		switch (data[pos])
		{
		case 0:
			return pos + 9;
		case 1:
			return pos + 2;
		case 2:
			return pos + 3 + BufferUtils.byteArrayToInt(data, pos + 1, 2);
		case 3:
			return findProperty(data, pos + 1, null);
		case 8:
			return findProperty(data, pos + 5, null);
		case 5:
		case 6:
			return pos + 1;
		default:
			throw new IllegalArgumentException("AMF0 type " + data[pos]);
		}
	}

	private static String readString(byte[] data, int pos)
	{
		return new String(data, pos + 2, BufferUtils.byteArrayToInt(data, pos, 2), StandardCharsets.UTF_8);
	}
}
