package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for the media server's MP4 writer: a small one that writes ftyp, an mdat that grows as samples
 * are added, and at the end the moov that indexes them; and reads such a file back to append to it.
 */
public class QTWriterUtils
{
	static final int RECORD_SIZE = 30;
	private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
	private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public static void writeNewFileHeader(RandomAccessFile outf, QTWriterContext context) throws IOException
	{
		outf.seek(0);
		outf.write(box("ftyp", "isom", 512, "isomiso2avc1mp41"));
		context.mdatStart = outf.getFilePointer();
		// a 64-bit mdat size, set by flush
		outf.write(bytes(1, "mdat", 16L));
	}

	public static void flush(RandomAccessFile outf, RandomAccessFile tmpf, QTWriterContext context)
	{
		try
		{
			for (QTWriterContextTrack track : context.tracks)
				if (track != null)
					track.samples.clear();
			byte[] records = new byte[(int)tmpf.length()];
			tmpf.seek(0);
			tmpf.readFully(records);
			ByteBuffer buffer = ByteBuffer.wrap(records);
			while (buffer.remaining() >= RECORD_SIZE)
				context.getTrack(buffer.get()).samples.add(new long[] {buffer.getLong(), buffer.getInt(), buffer.getLong(), buffer.getLong(), buffer.get()});
			outf.seek(context.mdatStart + 8);
			outf.writeLong(outf.length() - context.mdatStart);
			outf.seek(outf.length());
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.flush: " + e.toString());
		}
	}

	public static void writeMOOVAtom(RandomAccessFile outf, QTWriterContext context)
	{
		ByteArrayOutputStream traks = new ByteArrayOutputStream();
		long movieDuration = 0;
		for (QTWriterContextTrack track : context.tracks)
		{
			if (track == null || track.samples.isEmpty())
				continue;
			List<Integer> sizes = new ArrayList<Integer>(), keyFrames = new ArrayList<Integer>(), durations = new ArrayList<Integer>(), offsets = new ArrayList<Integer>();
			List<Long> positions = new ArrayList<Long>();
			long firstTime = track.samples.get(0)[2], mediaDuration = 0, delta = 0;
			boolean hasOffsets = false;
			for (int i = 0; i < track.samples.size(); i++)
			{
				long[] sample = track.samples.get(i);
				positions.add(sample[0]);
				sizes.add((int)sample[1]);
				// the last sample lasts as long as the one before it
				if (i + 1 < track.samples.size())
					delta = Math.max(0, track.samples.get(i + 1)[2] - sample[2]);
				mediaDuration += delta;
				addRun(durations, (int)delta);
				addRun(offsets, (int)sample[3]);
				hasOffsets |= sample[3] != 0;
				if (sample[4] != 0)
					keyFrames.add(i + 1);
			}
			long trackDuration = (firstTime + mediaDuration) * 1000 / track.timescale;
			movieDuration = Math.max(movieDuration, trackDuration);
			byte[] stbl = box("stbl", box("stsd", 0, track.sampleEntries.size(), track.sampleEntries.values()),
				box("stts", 0, durations.size() / 2, durations),
				hasOffsets ? box("ctts", 0, offsets.size() / 2, offsets) : new byte[0],
				track.sampleType == 1 ? box("stss", 0, keyFrames.size(), keyFrames) : new byte[0],
				box("stsz", 0, 0, sizes.size(), sizes), box("stsc", 0, 1, 1, 1, 1), box("co64", 0, positions.size(), positions));
			// an empty edit places a track whose first sample is not at 0
			byte[] edts = firstTime > 0 ? box("edts", box("elst", 0, 2, (int)(firstTime * 1000 / track.timescale), -1, 0x10000, (int)(mediaDuration * 1000 / track.timescale), 0, 0x10000)) : new byte[0];
			String handler = track.sampleType == 1 ? "vide" : track.sampleType == 2 ? "soun" : "data";
			byte[] mediaHeader = track.sampleType == 1 ? box("vmhd", 1, 0L) : track.sampleType == 2 ? box("smhd", 0, 0) : box("nmhd", 0);
			traks.writeBytes(box("trak", box("tkhd", 3, 0, 0, track.sampleType, 0, (int)trackDuration, 0L, 0, (short)(track.sampleType == 2 ? 0x100 : 0), (short)0, MATRIX, 0L), edts,
				box("mdia", box("mdhd", 0, 0, 0, track.timescale, (int)mediaDuration, (short)0x55c4, (short)0), box("hdlr", 0, 0, handler, 0L, 0, (byte)0),
					box("minf", mediaHeader, box("dinf", box("dref", 0, 1, box("url ", 1))), stbl))));
		}
		try
		{
			outf.seek(outf.length());
			outf.write(box("moov", box("mvhd", 0, 0, 0, 1000, (int)movieDuration, 0x10000, (short)0x100, new byte[10], MATRIX, new byte[24], 4), traks.toByteArray()));
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error("QTWriterUtils.writeMOOVAtom: " + e.toString());
		}
	}

	/**
	 * Reads back a file that this writer made: rebuilds its tracks and writes their samples' records to the
	 * temp file, then cuts the moov off so that new samples go on in the mdat. False for any other file.
	 */
	public static boolean loadForAppend(RandomAccessFile outf, RandomAccessFile tmpf, QTWriterContext context)
	{
		try
		{
			long mdat = -1, moov = -1, size;
			for (long pos = 0; pos + 16 <= outf.length(); pos += size)
			{
				outf.seek(pos);
				size = outf.readInt() & 0xffffffffL;
				String type = new String(bytes(outf.readInt()), StandardCharsets.US_ASCII);
				if (type.equals("mdat") && size == 1)
					mdat = pos;
				if (size == 1)
					size = outf.readLong();
				if (type.equals("moov"))
					moov = pos;
				if (size < 8)
					return false;
			}
			if (mdat < 0 || moov < mdat)
				return false;
			byte[] moovBytes = new byte[(int)(outf.length() - moov)];
			outf.seek(moov);
			outf.readFully(moovBytes);
			ByteBuffer m = ByteBuffer.wrap(moovBytes);
			int mvhd = child(m, 0, "mvhd");
			long movieTimescale = m.getInt(mvhd + 20);
			ByteArrayOutputStream records = new ByteArrayOutputStream();
			for (int trak = 8; trak + 8 <= m.getInt(0); trak += m.getInt(trak))
			{
				if (!type(m, trak).equals("trak"))
					continue;
				int mdia = child(m, trak, "mdia"), stbl = child(m, mdia, "minf", "stbl"), stsd = child(m, stbl, "stsd");
				String handler = type(m, child(m, mdia, "hdlr") + 12);
				QTWriterContextTrack track = context.getTrack(handler.equals("vide") ? 1 : handler.equals("soun") ? 2 : 3);
				track.timescale = m.getInt(child(m, mdia, "mdhd") + 20);
				for (int entry = stsd + 16; entry < stsd + m.getInt(stsd); entry += m.getInt(entry))
					track.sampleEntries.put(type(m, entry), Arrays.copyOfRange(moovBytes, entry, entry + m.getInt(entry)));
				int elst = child(m, trak, "edts", "elst"), stss = child(m, stbl, "stss"), ctts = child(m, stbl, "ctts");
				int stsz = child(m, stbl, "stsz"), co64 = child(m, stbl, "co64"), count = m.getInt(stsz + 16);
				long time = elst > 0 && m.getInt(elst + 20) == -1 ? (m.getInt(elst + 16) & 0xffffffffL) * track.timescale / movieTimescale : 0;
				int[] durations = runs(m, child(m, stbl, "stts"), count), offsets = ctts < 0 ? new int[count] : runs(m, ctts, count);
				boolean[] keyFrames = new boolean[count];
				for (int i = 0; stss > 0 && i < m.getInt(stss + 12); i++)
					keyFrames[m.getInt(stss + 16 + 4 * i) - 1] = true;
				for (int i = 0; i < count; i++)
				{
					records.writeBytes(record(track.sampleType, m.getLong(co64 + 16 + 8 * i), m.getInt(stsz + 20 + 4 * i), time, offsets[i], keyFrames[i]));
					time += durations[i];
				}
			}
			tmpf.write(records.toByteArray());
			outf.setLength(moov);
			context.mdatStart = mdat;
			context.appendDurationMillis = (m.getInt(mvhd + 24) & 0xffffffffL) * 1000 / movieTimescale;
			context.append = true;
			return true;
		}
		catch (Exception e)
		{
			context.tracks = new QTWriterContextTrack[3];
			return false;
		}
	}

	// The AVC decoder configuration record of the stream's H.264 config packet, as an avc1 sample entry.
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		byte[] config = stream.getVideoCodecConfigPacket(timecode).getData();
		QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
		codecConfig.sampleEntries.add(box("avc1", new byte[6], (short)1, new byte[16], 0, 0x480000, 0x480000, 0, (short)1, new byte[32], (short)0x18, (short)-1,
			box("avcC", Arrays.copyOfRange(config, 5, config.length))));
		track.addCodecConfig(codecConfig);
	}

	// The AudioSpecificConfig of the stream's AAC config packet, as an mp4a sample entry.
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		byte[] config = stream.getAudioCodecConfigPacket(timecode).getData();
		byte[] audioSpecificConfig = Arrays.copyOfRange(config, 2, config.length);
		int sampleRate = AAC_SAMPLE_RATES[(audioSpecificConfig[0] & 7) << 1 | (audioSpecificConfig[1] >> 7) & 1];
		setAudioSampleEntry(track, 0x40, sampleRate, (audioSpecificConfig[1] >> 3) & 0x0f, descriptor(5, audioSpecificConfig));
	}

	// The sample rate and channels of the MP3 frame header that follows the FLV audio byte.
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		int version = (data[2] >> 3) & 3;
		int sampleRate = new int[] {44100, 48000, 32000, 0}[(data[3] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
		setAudioSampleEntry(track, 0x6b, sampleRate, ((data[4] >> 6) & 3) == 3 ? 1 : 2, new byte[0]);
	}

	private static void setAudioSampleEntry(QTWriterContextTrack track, int objectType, int sampleRate, int channels, byte[] decoderSpecificInfo)
	{
		byte[] decoderConfig = descriptor(4, (byte)objectType, (byte)0x15, new byte[3], 0, 0, decoderSpecificInfo);
		QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
		codecConfig.sampleEntries.add(box("mp4a", new byte[6], (short)1, 0L, (short)channels, (short)16, 0, sampleRate << 16,
			box("esds", 0, descriptor(3, (short)0, (byte)0, decoderConfig, descriptor(6, (byte)2)))));
		track.addCodecConfig(codecConfig);
		track.setTimescale(sampleRate);
	}

	// A sample's record in the temp file: track, position, size, time, composition offset, key frame.
	static byte[] record(int sampleType, long position, int size, long time, long compositionOffset, boolean isKeyFrame)
	{
		return bytes((byte)sampleType, position, size, time, compositionOffset, (byte)(isKeyFrame ? 1 : 0));
	}

	private static void addRun(List<Integer> runs, int value)
	{
		int last = runs.size() - 1;
		if (last > 0 && runs.get(last) == value)
			runs.set(last - 1, runs.get(last - 1) + 1);
		else
			runs.addAll(Arrays.asList(1, value));
	}

	// The per-sample values of an stts or ctts box.
	private static int[] runs(ByteBuffer m, int box, int count)
	{
		int[] values = new int[count];
		for (int entry = 0, i = 0; i < count; entry++)
			for (int n = m.getInt(box + 16 + 8 * entry); n > 0 && i < count; n--)
				values[i++] = m.getInt(box + 20 + 8 * entry);
		return values;
	}

	// Where the box at the path below the box at pos starts, or -1.
	private static int child(ByteBuffer m, int pos, String... path)
	{
		for (String type : path)
		{
			int end = pos + m.getInt(pos);
			for (pos += 8; pos + 8 <= end && !type(m, pos).equals(type); pos += Math.max(8, m.getInt(pos)))
				;
			if (pos + 8 > end)
				return -1;
		}
		return pos;
	}

	private static String type(ByteBuffer m, int pos)
	{
		return new String(m.array(), pos + 4, 4, StandardCharsets.US_ASCII);
	}

	static byte[] box(String type, Object... fields)
	{
		byte[] content = bytes(fields);
		return bytes(content.length + 8, type, content);
	}

	private static byte[] descriptor(int tag, Object... fields)
	{
		byte[] content = bytes(fields);
		return bytes((byte)tag, (byte)content.length, content);
	}

	// Big-endian fields: byte[] as it is, String as ASCII, each number at its size, a collection's elements.
	static byte[] bytes(Object... fields)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (Object field : fields)
			{
				if (field instanceof byte[])
					out.write((byte[])field);
				else if (field instanceof int[])
					out.write(bytes(Arrays.stream((int[])field).boxed().toArray()));
				else if (field instanceof Collection)
					out.write(bytes(((Collection<?>)field).toArray()));
				else if (field instanceof String)
					out.writeBytes((String)field);
				else if (field instanceof Long)
					out.writeLong((Long)field);
				else if (field instanceof Integer)
					out.writeInt((Integer)field);
				else if (field instanceof Short)
					out.writeShort((Short)field);
				else if (field instanceof Byte)
					out.writeByte((Byte)field);
				else
					out.writeDouble((Double)field);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
