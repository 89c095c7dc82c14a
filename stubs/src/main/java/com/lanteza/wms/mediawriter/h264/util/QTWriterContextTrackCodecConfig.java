package com.lanteza.wms.mediawriter.h264.util;

/**
 * Stands in for the media server's MP4 writer: a track's sample description.
 */
public class QTWriterContextTrackCodecConfig
{
	public void addDataType(String dataType)
	{
	}
}
