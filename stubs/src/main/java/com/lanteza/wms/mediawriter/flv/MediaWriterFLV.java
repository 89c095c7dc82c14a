package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the media server's FLV media writer: writes the batches it is handed as FLV tags, in
 * timecode order, to the file at its path (by default the stream's file for write).
 */
public class MediaWriterFLV implements IMediaWriter
{
	private IMediaStream stream;
	private String filePath = null;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private File file = null;
	private DataOutputStream out = null;

	public MediaWriterFLV(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public void writePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTCs, List<Long> videoTCs, List<Long> dataTCs, Object extra, boolean isFirstWrite, boolean finalWrite)
	{
		try
		{
			if (out == null)
				openFile();
			List<AMFPacket> tags = new ArrayList<AMFPacket>();
			addTags(tags, 18, dataPackets, dataTCs);
			addTags(tags, 9, videoPackets, videoTCs);
			addTags(tags, 8, audioPackets, audioTCs);
			tags.sort(Comparator.comparingLong(AMFPacket::getAbsTimecode));
			for (AMFPacket tag : tags)
			{
				// While waiting, video other than key frames, sequence headers and end markers is dropped.
				if (waitForVideoKeyFrame && tag.getType() == 9)
				{
					if ((tag.getFirstByte() >> 4) != 1)
						continue;
					waitForVideoKeyFrame = !FLVUtils.isVideoKeyFrame(tag);
				}
				long tc = tag.getAbsTimecode();
				out.writeInt(tag.getType() << 24 | tag.getSize());
				out.writeInt((int)(tc & 0xffffff) << 8 | (int)(tc >> 24) & 0xff);
				out.write(new byte[3]);
				out.write(tag.getData());
				out.writeInt(tag.getSize() + 11);
			}
			if (finalWrite)
			{
				out.close();
				out = null;
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
			}
			else
				out.flush();
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error("MediaWriterFLV.writePackets: " + e.toString());
		}
	}

	// Starts the file: without append an existing file is versioned or replaced, with append it is continued.
	private void openFile() throws IOException
	{
		file = new File(filePath != null ? filePath : stream.getStreamFileForWrite().getAbsolutePath());
		if (!stream.isAppend() && file.exists())
		{
			if (versionFile)
				FileUtils.versionFile(file);
			else
				file.delete();
		}
		boolean isNew = file.length() == 0;
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
		if (isNew)
			out.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
	}

	private static void addTags(List<AMFPacket> tags, int type, List<ByteBuffer> packets, List<Long> timecodes)
	{
		for (int i = 0; i < packets.size(); i++)
		{
			ByteBuffer buffer = packets.get(i).duplicate();
			byte[] body = new byte[buffer.remaining()];
			buffer.get(body);
			tags.add(new AMFPacket(type, timecodes.get(i), body));
		}
	}
}
