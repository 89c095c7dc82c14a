/*
 * Feeds a test stream: play reads an FLV file's tags through readFLV and passes each to addPacket
 * at its timecode divided by speed, and addPacket numbers it, buffers it and keeps the latest
 * audio and video config packets. publish clears that buffer and those configs before telling
 * listeners, and getPlayPackets hands out a copy taken under the same lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the media server's live stream: a name, the folder it records into, the buffer of
 * packets that players and recorders pull, and its publish and unpublish.
 */
public class MediaStream implements IMediaStream
{
	private String name;
	private File folder;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private List<IMediaStreamClientListener> listeners = new CopyOnWriteArrayList<IMediaStreamClientListener>();
	private MediaStreams streams = new MediaStreams();
	private long nextSeq = 0;
	private AMFPacket audioCodecConfig = null;
	private AMFPacket videoCodecConfig = null;
	private boolean append = false;

	public MediaStream(String name, File folder)
	{
		this.name = name;
		this.folder = folder;
	}

	public String getName()
	{
		return name;
	}

	public String getQueryStr()
	{
		return null;
	}

	public File getStreamFileForWrite()
	{
		return getStreamFileForWrite(name, "flv", null);
	}

	public File getStreamFileForWrite(String name, String ext, String query)
	{
		return new File(folder, name + "." + ext);
	}

	public MediaStreams getStreams()
	{
		return streams;
	}

	public void addClientListener(IMediaStreamClientListener listener)
	{
		listeners.add(listener);
	}

	public void removeClientListener(IMediaStreamClientListener listener)
	{
		listeners.remove(listener);
	}

	public synchronized List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>(packets);
	}

	public synchronized AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfig;
	}

	public synchronized AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoCodecConfig;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return append;
	}

	public synchronized void addPacket(AMFPacket packet)
	{
		packet.setSeq(nextSeq++);
		packets.add(packet);
		boolean isConfig = packet.getSize() > 1 && packet.getSecondByte() == 0;
		if (isConfig && packet.getType() == 8 && FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
			audioCodecConfig = packet;
		if (isConfig && packet.getType() == 9 && FLVUtils.getVideoCodec(packet.getFirstByte()) == 7)
			videoCodecConfig = packet;
	}

	public void publish()
	{
		synchronized (this)
		{
			packets.clear();
			audioCodecConfig = null;
			videoCodecConfig = null;
		}
		for (IMediaStreamClientListener listener : listeners)
			listener.onPublish(this);
	}

	public void unpublish()
	{
		for (IMediaStreamClientListener listener : listeners)
			listener.onUnPublish(this);
	}

	/**
	 * Adds each tag of an FLV file as a packet, at the pace of its timecode times speed, then waits a
	 * moment so that the recorders pull the last packets before the caller goes on.
	 */
	public void play(File flvFile, double speed) throws IOException, InterruptedException
	{
		long start = System.currentTimeMillis();
		for (AMFPacket packet : readFLV(flvFile))
		{
			long wait = start + (long)(packet.getAbsTimecode() / speed) - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
			addPacket(packet);
		}
		Thread.sleep(100);
	}

	public static List<AMFPacket> readFLV(File flvFile) throws IOException
	{
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(flvFile))))
		{
			in.skipBytes(13);
			int type;
			byte[] header = new byte[10];
			while ((type = in.read()) != -1)
			{
				in.readFully(header);
				byte[] body = new byte[BufferUtils.byteArrayToInt(header, 0, 3)];
				in.readFully(body);
				in.skipBytes(4);
				tags.add(new AMFPacket(type, BufferUtils.byteArrayToInt(header, 3, 3) | (header[6] & 0xffL) << 24, body));
			}
		}
		return tags;
	}
}
