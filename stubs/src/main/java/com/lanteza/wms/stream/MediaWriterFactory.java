package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.function.Function;

/**
 * Stands in for the media server's API: makes a media writer of a type that the host names.
 */
public class MediaWriterFactory
{
	public static IMediaWriter getInstance(Map<String, Function<IMediaStream, IMediaWriter>> mediaWriters, String type, IMediaStream stream)
	{
		Function<IMediaStream, IMediaWriter> writer = mediaWriters.get(type);
		if (writer == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory: unknown media writer type: " + type);
			return null;
		}
		return writer.apply(stream);
	}
}
