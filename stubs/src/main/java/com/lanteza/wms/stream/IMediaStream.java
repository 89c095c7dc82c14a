package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.io.File;
import java.util.List;

/**
 * Stands in for the media server's API: a live stream, with the members that the recorders call.
 */
public interface IMediaStream
{
	public String getName();

	public String getQueryStr();

	public File getStreamFileForWrite();

	public File getStreamFileForWrite(String name, String ext, String query);

	public MediaStreams getStreams();

	public void addClientListener(IMediaStreamClientListener listener);

	public void removeClientListener(IMediaStreamClientListener listener);

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void setAppend(boolean append);

	public boolean isAppend();
}
