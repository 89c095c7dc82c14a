package com.lanteza.wms.mediawriter.h264.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the media server's MP4 writer: sample description entries for a track.
 */
public class QTWriterContextTrackCodecConfig
{
	List<byte[]> sampleEntries = new ArrayList<byte[]>();

	// A plain sample entry of the type, for a data track's messages.
	public void addDataType(String dataType)
	{
		sampleEntries.add(QTWriterUtils.box(dataType, new byte[6], (short)1));
	}
}
