/*
 * Checks MP4 recordings by reading the file's boxes at plain byte offsets, each offset being a
 * field's place in a version 0 box of that type. The record helper and SAMPLE come from
 * LiveStreamRecorderMediaWriterTest, and checkRecording compares every indexed sample with the
 * input frame's bytes.
 */
package com.lanteza.wms.plugin.integration.liverecord;

import static com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderMediaWriterTest.SAMPLE;
import static com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderMediaWriterTest.ofType;
import static com.lanteza.wms.plugin.integration.liverecord.LiveStreamRecorderMediaWriterTest.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStream;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveStreamRecorderMP4Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// The content {start, end} of each box at the path, such as "moov/trak/mdia/hdlr".
	private static List<int[]> boxes(byte[] file, int start, int end, String path)
	{
		List<int[]> found = new ArrayList<int[]>();
		String[] types = path.split("/", 2);
		ByteBuffer buffer = ByteBuffer.wrap(file);
		for (int pos = start, size; pos < end; pos += size)
		{
			size = buffer.getInt(pos);
			// A size of 1 means a 64-bit size follows the type, so the content starts 16 bytes in
			// instead of 8.
			int header = size == 1 ? 16 : 8;
			if (size == 1)
				size = (int)buffer.getLong(pos + 8);
			if (new String(file, pos + 4, 4, StandardCharsets.US_ASCII).equals(types[0]))
			{
				if (types.length == 1)
					found.add(new int[] {pos + header, pos + size});
				else
					found.addAll(boxes(file, pos + header, pos + size, types[1]));
			}
		}
		return found;
	}

	// Checks the file's layout and that each track's index points at the input's frames, repeated for each
	// publish; returns the movie duration.
	private static int checkRecording(File output, int publishes) throws Exception
	{
		byte[] file = Files.readAllBytes(output.toPath());
		ByteBuffer buffer = ByteBuffer.wrap(file);
		int[] ftyp = boxes(file, 0, file.length, "ftyp").get(0), mdat = boxes(file, 0, file.length, "mdat").get(0), moov = boxes(file, 0, file.length, "moov").get(0);
		// The file must be exactly ftyp at the start, then an mdat with a 16-byte header, then a
		// moov that runs to the end.
		assertArrayEquals(new int[] {8, ftyp[1] + 16, mdat[1] + 8, file.length}, new int[] {ftyp[0], mdat[0], moov[0], moov[1]});
		List<int[]> traks = boxes(file, moov[0], moov[1], "trak");
		assertEquals(2, traks.size());
		// input: onMetaData, video config, audio config, audio at 0, key frame at 46: frames from the key frame on
		List<AMFPacket> input = MediaStream.readFLV(SAMPLE);
		// Dropping the last packet too, the video end of sequence, leaves just the frames that
		// become samples.
		input = input.subList(4, input.size() - 1);
		for (int[] trak : traks)
		{
			// The handler type sits 8 bytes into hdlr's content, after version, flags and
			// pre_defined.
			String handler = new String(file, boxes(file, trak[0], trak[1], "mdia/hdlr").get(0)[0] + 8, 4, StandardCharsets.US_ASCII);
			List<AMFPacket> frames = ofType(input, handler.equals("vide") ? 9 : 8);
			// Bytes at the head of the FLV tag body that the sample leaves out: codec byte, packet
			// type and composition time for video; codec byte and packet type for audio.
			int dataOffset = handler.equals("vide") ? 5 : 2;
			int stsz = boxes(file, trak[0], trak[1], "mdia/minf/stbl/stsz").get(0)[0], co64 = boxes(file, trak[0], trak[1], "mdia/minf/stbl/co64").get(0)[0];
			// stsz holds the sample count 8 bytes into its content and the sizes from 12; co64
			// holds one 64-bit offset per sample from 8.
			assertEquals(publishes * frames.size(), buffer.getInt(stsz + 8));
			for (int i = 0; i < publishes * frames.size(); i++)
			{
				// Sample i is compared with input frame i modulo the frame count: with 2 publishes
				// and 100 frames, sample 150 must equal frame 50.
				byte[] frame = frames.get(i % frames.size()).getData();
				int position = (int)buffer.getLong(co64 + 8 + 8 * i);
				assertArrayEquals(Arrays.copyOfRange(frame, dataOffset, frame.length), Arrays.copyOfRange(file, position, position + buffer.getInt(stsz + 12 + 4 * i)));
			}
		}
		// The duration field of a version 0 mvhd, in the movie's timescale.
		return buffer.getInt(boxes(file, moov[0], moov[1], "mvhd").get(0)[0] + 16);
	}

	@Test
	public void recordsSampleAndRepublishAppendsToTheSameFile() throws Exception
	{
		int duration = checkRecording(record(folder.getRoot(), "out.mp4", false, SAMPLE), 1);
		assertEquals(3000, duration, 50);
		assertEquals(2 * duration, checkRecording(record(folder.getRoot(), "republished.mp4", false, SAMPLE, SAMPLE), 2));
		// Appends to the out.mp4 made by the first call, so it must run after it.
		assertEquals(2 * duration, checkRecording(record(folder.getRoot(), "out.mp4", true, SAMPLE), 2));
	}

	@Test
	public void recordingAgainWithTheSameRecorderRecordsTheSample() throws Exception
	{
		// One recorder is started and stopped twice; each file must hold exactly one copy of the
		// sample.
		ILiveStreamRecord recorder = new LiveStreamRecorderMP4();
		for (String name : new String[] {"1.mp4", "2.mp4"})
		{
			MediaStream stream = new MediaStream("live", folder.getRoot());
			stream.publish();
			recorder.startRecording(stream, new File(folder.getRoot(), name).getPath(), false);
			stream.play(SAMPLE, 5);
			recorder.stopRecording();
			checkRecording(new File(folder.getRoot(), name), 1);
		}
	}

	@Test
	public void appendToFileThatIsNotMP4StartsItAnew() throws Exception
	{
		Files.write(new File(folder.getRoot(), "out.mp4").toPath(), "not an MP4 file".getBytes());
		// A file that cannot be read as MP4 is replaced, so exactly one copy is recorded even with
		// append.
		checkRecording(record(folder.getRoot(), "out.mp4", true, SAMPLE), 1);
	}
}
