package com.lanteza.util;

/**
 * Stands in for the media server's API: names of the FLV audio and video codec ids.
 */
public class MediaUtils
{
	private static final String[] AUDIO_CODECS = {"PCM-BE", "ADPCM", "MP3", "PCM-LE", "Nellymoser16", "Nellymoser8", "Nellymoser", "G711a", "G711u", "Reserved", "AAC", "Speex", "Unknown", "Unknown", "MP3-8", "Device"};
	private static final String[] VIDEO_CODECS = {"Unknown", "JPEG", "H.263", "ScreenVideo", "VP6", "VP6A", "ScreenVideo2", "H.264"};

	public static String audioCodecTypeToString(int codec)
	{
		return codec >= 0 && codec < AUDIO_CODECS.length ? AUDIO_CODECS[codec] : "Unknown";
	}

	public static String videoCodecTypeToString(int codec)
	{
		return codec >= 0 && codec < VIDEO_CODECS.length ? VIDEO_CODECS[codec] : "Unknown";
	}
}
