package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * Stands in for the media server's API: one packet of a live stream, its FLV tag type (8 audio, 9 video,
 * 15 and 18 data), absolute timecode in ms, sequence number and FLV tag body.
 */
public class AMFPacket
{
	private int type;
	private long absTimecode;
	private long seq = 0;
	private byte[] data;

	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data.length;
	}

	public int getFirstByte()
	{
		return data[0] & 0xff;
	}

	public int getSecondByte()
	{
		return data[1] & 0xff;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(data);
	}
}
