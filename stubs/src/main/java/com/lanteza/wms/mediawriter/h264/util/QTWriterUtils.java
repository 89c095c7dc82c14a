package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stands in for the media server's MP4 writer: writing an MP4 file's boxes.
 */
public class QTWriterUtils
{
	public static void writeNewFileHeader(RandomAccessFile outf, QTWriterContext context) throws IOException
	{
	}

	public static boolean loadForAppend(RandomAccessFile outf, RandomAccessFile tmpf, QTWriterContext context)
	{
		return false;
	}

	public static void flush(RandomAccessFile outf, RandomAccessFile tmpf, QTWriterContext context)
	{
	}

	public static void writeMOOVAtom(RandomAccessFile outf, QTWriterContext context)
	{
	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
	}

	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
	}
}
