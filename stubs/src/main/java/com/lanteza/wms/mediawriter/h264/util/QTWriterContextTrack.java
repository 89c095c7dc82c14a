package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the media server's MP4 writer: one track of an MP4 file. Each sample's bytes go to the
 * output file, and a record of it (QTWriterUtils.record) to the temp file, which flush reads back.
 */
public class QTWriterContextTrack
{
	QTWriterContext context;
	int sampleType;
	int timescale = 90000;
	Map<String, byte[]> sampleEntries = new LinkedHashMap<String, byte[]>();
	// {offset, size, time, composition offset, key frame}, filled by flush
	List<long[]> samples = new ArrayList<long[]>();

	QTWriterContextTrack(QTWriterContext context, int sampleType)
	{
		this.context = context;
		this.sampleType = sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	// Adds the config's sample entries; one of a type the track has already replaces it.
	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		for (byte[] entry : codecConfig.sampleEntries)
			sampleEntries.put(new String(entry, 4, 4, StandardCharsets.US_ASCII), entry);
	}

	// An AMF0 data message: onTimeCoordInfo {time: time}.
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		return QTWriterUtils.bytes((byte)2, (short)15, "onTimeCoordInfo", (byte)3, (short)4, "time", (byte)0, time, new byte[] {0, 0, 9});
	}

	public void addPacket(RandomAccessFile outf, byte[] data, int offset, int length, boolean isKeyFrame, long timecode)
	{
		addPacket(outf, data, offset, length, isKeyFrame, timecode, 0);
	}

	// Samples of a file loaded for append follow its old duration.
	public void addPacket(RandomAccessFile outf, byte[] data, int offset, int length, boolean isKeyFrame, long timecode, long compositionOffset)
	{
		try
		{
			long position = outf.getFilePointer();
			outf.write(data, offset, length);
			context.tmpOut.write(QTWriterUtils.record(sampleType, position, length, timecode + millisToTimecode(context.appendDurationMillis), compositionOffset, isKeyFrame));
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("QTWriterContextTrack.addPacket: " + e.toString());
		}
	}
}
