package com.lanteza.wms.example;

import com.lanteza.wms.plugin.integration.liverecord.ILiveStreamRecord;
import com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderMP4;
import com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.stream.MediaStream;

import java.io.File;

/**
 * Plays the media server's part: publishes an FLV file as a live stream and records it.
 * Usage: LiveRecordExample input.flv output [append]
 */
public class LiveRecordExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: LiveRecordExample input.flv output [append]");
			System.exit(2);
		}
		File output = new File(args[1]).getAbsoluteFile();
		MediaStream stream = new MediaStream("live", output.getParentFile());
		stream.publish();
		ILiveStreamRecord recorder = createRecorder(output.getName());
		recorder.startRecording(stream, output.getPath(), args.length > 2 && args[2].equals("append"));
		stream.play(new File(args[0]), 1);
		stream.unpublish();
		recorder.stopRecording();
	}

	// An MP4 recorder for a name ending in .mp4, else a media writer recorder of the name's extension.
	public static ILiveStreamRecord createRecorder(String output)
	{
		if (output.endsWith(".mp4"))
			return new LiveStreamRecorderMP4();
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType(output.substring(output.lastIndexOf('.') + 1));
		return recorder;
	}
}
