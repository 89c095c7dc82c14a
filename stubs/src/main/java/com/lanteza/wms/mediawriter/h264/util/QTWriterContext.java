package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;

/**
 * Stands in for the media server's MP4 writer: the state of one MP4 file being written.
 */
public class QTWriterContext
{
	public void setOutPath(String outPath)
	{
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
	}

	public boolean isAppend()
	{
		return false;
	}

	public long getAppendDurationMillis()
	{
		return 0;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return new QTWriterContextTrack();
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return new QTWriterContextTrack();
	}

	public QTWriterContextTrack getDataTrack()
	{
		return new QTWriterContextTrack();
	}
}
