/*
 * Tests the media writer recorder by reading back FLV recordings and comparing packets as strings
 * of timecode and data hash, so order, timing and content are checked together. Recorders come
 * from LiveRecordExample.createRecorder, which picks the writer by the output name's extension.
 */
package com.lanteza.wms.plugin.integration.liverecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.example.LiveRecordExample;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamRecorderMediaWriterTest
{
	static final File SAMPLE = new File("src/test/resources/sample.flv");
	static final File MP3 = new File("src/test/resources/audio-mp3.flv");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Records as the example does, with the stream unpublished and published again between the inputs.
	static File record(File folder, String name, boolean append, File... inputs) throws Exception
	{
		File output = new File(folder, name);
		MediaStream stream = new MediaStream("live", folder);
		// The first publish happens before recording starts; each later input is published again
		// after the previous unpublish.
		stream.publish();
		ILiveStreamRecord recorder = LiveRecordExample.createRecorder(name);
		recorder.startRecording(stream, output.getPath(), append);
		for (int i = 0; i < inputs.length; i++)
		{
			if (i > 0)
				stream.publish();
			stream.play(inputs[i], 5);
			stream.unpublish();
		}
		recorder.stopRecording();
		return output;
	}

	// Records what is in the stream's buffer when recording starts.
	private List<AMFPacket> recordBuffered(LiveStreamRecorderMediaWriter recorder, MediaStream stream) throws Exception
	{
		File output = folder.newFile();
		// Forces FLV output whatever type the caller set before, so the result can be read with
		// readFLV.
		recorder.setMediaWriterType("flv");
		recorder.startRecording(stream, output.getPath(), false);
		Thread.sleep(200);
		recorder.stopRecording();
		return MediaStream.readFLV(output);
	}

	static List<AMFPacket> ofType(List<AMFPacket> packets, int type)
	{
		List<AMFPacket> ofType = new ArrayList<AMFPacket>();
		for (AMFPacket packet : packets)
			if (packet.getType() == type)
				ofType.add(packet);
		return ofType;
	}

	private static List<String> tags(List<AMFPacket> packets, long shift)
	{
		List<String> tags = new ArrayList<String>();
		// shift moves each timecode so two recordings can be aligned: with -46 a packet at 46
		// reads as 0.
		for (AMFPacket packet : packets)
			tags.add((packet.getAbsTimecode() + shift) + " " + Arrays.hashCode(packet.getData()));
		return tags;
	}

	@Test
	public void recordsSampleFromFirstKeyFrameWithCodecConfigsFirst() throws Exception
	{
		List<AMFPacket> input = MediaStream.readFLV(SAMPLE);
		List<AMFPacket> output = MediaStream.readFLV(record(folder.getRoot(), "out.flv", false, SAMPLE));
		// input: onMetaData, video config, audio config, audio at 0, key frame at 46
		List<AMFPacket> expected = new ArrayList<AMFPacket>(input.subList(4, input.size()));
		// Both codec configs are expected first, restamped to the key frame's time 46, and the
		// shift of -46 puts the recording's start at 0.
		expected.add(0, new AMFPacket(9, 46, input.get(1).getData()));
		expected.add(1, new AMFPacket(8, 46, input.get(2).getData()));
		assertEquals(tags(ofType(expected, 9), -46), tags(ofType(output, 9), 0));
		assertEquals(tags(ofType(expected, 8), -46), tags(ofType(output, 8), 0));
		assertArrayEquals(input.get(1).getData(), output.get(0).getData());
		// Default settings leave the onMetaData message out.
		assertEquals(0, ofType(output, 18).size());
	}

	@Test
	public void republishRunsTimecodesOn() throws Exception
	{
		List<AMFPacket> output = MediaStream.readFLV(record(folder.getRoot(), "out.flv", false, SAMPLE, SAMPLE));
		List<AMFPacket> video = ofType(output, 9);
		// Both publishes record the same number of video packets, so the middle one is the first
		// of the second publish.
		long shift = video.get(video.size() / 2).getAbsTimecode();
		// the second publish starts where the last packet of the first one was: the end of sequence at 2979
		assertEquals(2979 - 46, shift);
		for (int type : new int[] {8, 9})
		{
			List<AMFPacket> tags = ofType(output, type);
			int half = tags.size() / 2;
			assertEquals(tags(tags.subList(0, half), shift), tags(tags.subList(half, tags.size()), 0));
		}
	}

	@Test
	public void startsOnNewestKeyFrameOrAfterTwentyAudioPackets() throws Exception
	{
		List<AMFPacket> input = MediaStream.readFLV(SAMPLE);
		MediaStream stream = new MediaStream("live", folder.getRoot());
		stream.publish();
		stream.play(SAMPLE, Double.POSITIVE_INFINITY);
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		List<AMFPacket> video = ofType(recordBuffered(recorder, stream), 9);
		// The 16th video packet from the end, the key frame at 2046, is the newest one the
		// recording may start from; it must come right after the video config restamped to 2046.
		AMFPacket newestKeyFrame = ofType(input, 9).get(ofType(input, 9).size() - 16);
		assertEquals(2046, newestKeyFrame.getAbsTimecode());
		assertEquals(tags(Arrays.asList(new AMFPacket(9, 2046, input.get(1).getData()), newestKeyFrame), -2046), tags(video.subList(0, 2), 0));
		// recording again with the same recorder starts with the codec config again
		assertEquals(tags(video, 0), tags(ofType(recordBuffered(recorder, stream), 9), 0));

		stream.publish();
		stream.play(MP3, Double.POSITIVE_INFINITY);
		// The recording must hold only the last 21 audio packets of the MP3 input, with times
		// moved so that the first is at 0; no video comes before them.
		List<AMFPacket> audio = recordBuffered(new LiveStreamRecorderMediaWriter(), stream);
		List<AMFPacket> mp3 = ofType(MediaStream.readFLV(MP3), 8);
		assertEquals(21, audio.size());
		assertEquals(tags(mp3.subList(mp3.size() - 21, mp3.size()), 0), tags(audio, mp3.get(mp3.size() - 21).getAbsTimecode()));
	}

	@Test
	public void recordingStartedBeforePublishReplacesTheFile() throws Exception
	{
		File output = new File(folder.getRoot(), "out.flv");
		Files.copy(SAMPLE.toPath(), output.toPath());
		MediaStream stream = new MediaStream("live", folder.getRoot());
		ILiveStreamRecord recorder = LiveRecordExample.createRecorder(output.getName());
		// Recording starts before the stream is published, on a file that already holds a copy of
		// the sample, without append.
		recorder.startRecording(stream, output.getPath(), false);
		stream.publish();
		stream.play(SAMPLE, 5);
		stream.unpublish();
		recorder.stopRecording();
		// A fresh recording in a new folder is the reference: the old content must be replaced,
		// not kept in front.
		List<AMFPacket> expected = MediaStream.readFLV(record(folder.newFolder(), "out.flv", false, SAMPLE));
		assertEquals(tags(ofType(expected, 9), 0), tags(ofType(MediaStream.readFLV(output), 9), 0));
	}

	@Test
	public void cuePointTimeIsItsTimeInTheRecording() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream cuePoint = new DataOutputStream(bytes);
		// An AMF0 onCuePoint message whose object holds parameters {time: 9} and then time: 99;
		// the bytes 0, 0, 9 end each object.
		cuePoint.writeByte(2);
		cuePoint.writeUTF("onCuePoint");
		cuePoint.writeByte(3);
		cuePoint.writeUTF("parameters");
		cuePoint.writeByte(3);
		cuePoint.writeUTF("time");
		cuePoint.writeByte(0);
		cuePoint.writeDouble(9);
		cuePoint.write(new byte[] {0, 0, 9});
		cuePoint.writeUTF("time");
		cuePoint.writeByte(0);
		cuePoint.writeDouble(99);
		cuePoint.write(new byte[] {0, 0, 9});
		// The same message as a type 15 body, which starts with one 0 byte.
		byte[] amf3 = new byte[bytes.size() + 1];
		System.arraycopy(bytes.toByteArray(), 0, amf3, 1, bytes.size());
		MediaStream stream = new MediaStream("live", folder.getRoot());
		stream.publish();
		// A key frame at 1000 (0x17: key frame, H.264; 1: NAL units), from which the recording
		// starts.
		stream.addPacket(new AMFPacket(9, 1000, new byte[] {0x17, 1, 0, 0, 0, 1}));
		stream.addPacket(new AMFPacket(18, 1500, bytes.toByteArray()));
		stream.addPacket(new AMFPacket(15, 1750, amf3));
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setRecordData(true);
		List<AMFPacket> data = ofType(recordBuffered(recorder, stream), 18);
		assertEquals(2, data.size());
		for (int i = 0; i < 2; i++)
		{
			ByteBuffer message = ByteBuffer.wrap(data.get(i).getData());
			int end = message.limit();
			// ... parameters: {time: 9}, time: cue point time, end of object
			assertEquals(9.0, message.getDouble(end - 3 - 8 - 7 - 3 - 8), 0);
			// Times relative to the key frame in seconds: (1500 - 1000) / 1000 = 0.5 and (1750 -
			// 1000) / 1000 = 0.75, replacing 99.
			assertEquals(0.5 + 0.25 * i, message.getDouble(end - 3 - 8), 0);
		}
	}

	@Test
	public void unknownWriterTypeWritesNoFile() throws Exception
	{
		// An unknown writer type leaves not even an empty file in the folder.
		assertFalse(record(folder.getRoot(), "out.xyz", false, SAMPLE).exists());
		assertEquals(0, folder.getRoot().list().length);
	}
}
