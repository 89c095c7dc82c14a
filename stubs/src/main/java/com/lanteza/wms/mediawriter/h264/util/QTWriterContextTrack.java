package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;

/**
 * Stands in for the media server's MP4 writer: one track of an MP4 file being written.
 */
public class QTWriterContextTrack
{
	public void setSampleType(int sampleType)
	{
	}

	public void setTimescale(int timescale)
	{
	}

	public long millisToTimecode(long millis)
	{
		return millis;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
	}

	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		return null;
	}

	public void addPacket(RandomAccessFile outf, byte[] data, int offset, int length, boolean isKeyFrame, long timecode)
	{
	}

	public void addPacket(RandomAccessFile outf, byte[] data, int offset, int length, boolean isKeyFrame, long timecode, long compositionOffset)
	{
	}
}
