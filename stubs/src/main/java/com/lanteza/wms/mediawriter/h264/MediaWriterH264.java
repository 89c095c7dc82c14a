package com.lanteza.wms.mediawriter.h264;

/**
 * Stands in for the media server's MP4 media writer, which the MP4 recorder only names as its logger's class.
 */
public class MediaWriterH264
{
}
