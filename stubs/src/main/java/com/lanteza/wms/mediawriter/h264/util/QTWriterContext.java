package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;

/**
 * Stands in for the media server's MP4 writer: the state of one MP4 file being written, and its tracks.
 */
public class QTWriterContext
{
	String outPath = null;
	RandomAccessFile tmpOut = null;
	long mdatStart = 0;
	boolean append = false;
	long appendDurationMillis = 0;
	QTWriterContextTrack[] tracks = new QTWriterContextTrack[3];

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public boolean isAppend()
	{
		return append;
	}

	public long getAppendDurationMillis()
	{
		return appendDurationMillis;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(2);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(3);
	}

	// The track of a sample type (1 video, 2 audio, 3 data), which is also its track id, made on the first call.
	QTWriterContextTrack getTrack(int sampleType)
	{
		if (tracks[sampleType - 1] == null)
			tracks[sampleType - 1] = new QTWriterContextTrack(this, sampleType);
		return tracks[sampleType - 1];
	}
}
