package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

/**
 * Stands in for the media server's stream set, together with the application instance and the virtual
 * host that it belongs to: the plain stand-in returns itself for both.
 */
public class MediaStreams
{
	public MediaStreams getAppInstance()
	{
		return this;
	}

	public MediaStreams getVHost()
	{
		return this;
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		WMSLoggerFactory.getLogger(MediaStreams.class).info("write complete: " + stream.getName() + ": " + file);
	}

	public Map<String, Function<IMediaStream, IMediaWriter>> getMediaWriters()
	{
		return Collections.singletonMap("flv", MediaWriterFLV::new);
	}
}
