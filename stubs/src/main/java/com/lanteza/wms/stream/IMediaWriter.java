package com.lanteza.wms.stream;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stands in for the media server's API: writes the batches of a stream's packets that it is handed.
 */
public interface IMediaWriter
{
	public void setFilePath(String filePath);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public void writePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTCs, List<Long> videoTCs, List<Long> dataTCs, Object extra, boolean isFirstWrite, boolean finalWrite);
}
