package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records a live stream by pulling its play packets on a worker thread and handing them in batches
 * to an IMediaWriter of the configured type. Timecodes keep running across republishes, through
 * startTC.
 */
public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase implements ILiveStreamRecord
{
	private long startTC = 0;
	private long timecodeOffset = -1;
	private boolean waitForKeyFrame = true;
	private long lastSeq = -1;
	private long lastTC = -1;
	
	private int startVideoFrames = 0;
	private int startTotalFrames = 0;

	private boolean isFirstAudio = true;
	private boolean isFirstVideo = true;
	
	boolean isFirstWrite = true;
	
	private WriterContext writerContext = new WriterContext();
	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;
	
	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType=mediaWriterType;
	}
	
	class WriterContext
	{
		List<ByteBuffer>audioPackets = new ArrayList<ByteBuffer>();
		List<ByteBuffer>videoPackets = new ArrayList<ByteBuffer>();
		List<ByteBuffer>dataPackets = new ArrayList<ByteBuffer>();
		List<Long> audioTCs = new ArrayList<Long>();
		List<Long> videoTCs = new ArrayList<Long>();
		List<Long> dataTCs = new ArrayList<Long>();
		
		int packetCount = 0;
		
		public void addAudio(ByteBuffer audiodata, long tc)
		{
			audioPackets.add(audiodata);
			audioTCs.add(new Long(tc));
			packetCount++;
		}
		
		public void addVideo(ByteBuffer videodata, long tc)
		{
			videoPackets.add(videodata);
			videoTCs.add(new Long(tc));
			packetCount++;
		}
		
		public void addData(ByteBuffer dataBuffer, long tc)
		{
			dataPackets.add(dataBuffer);
			dataTCs.add(new Long(tc));
			packetCount++;
		}
		
		
		/**
		 * Writes only when packets are buffered or this is the final write, so closing always
		 * reaches the writer. The buffers are cleared and isFirstWrite is dropped even when no
		 * writer is set, so nothing stale carries over.
		 */
		void flush(boolean finalWrite)
		{
			if (mediaWriter != null && (packetCount>0 || finalWrite))
				mediaWriter.writePackets(audioPackets, videoPackets, dataPackets, audioTCs, videoTCs, dataTCs, null, isFirstWrite, finalWrite);

			isFirstWrite=false;
			packetCount = 0;
			audioPackets.clear();
			videoPackets.clear();
			dataPackets.clear();
			audioTCs.clear();
			videoTCs.clear();
			dataTCs.clear();
		}
	}
	
	private void closeFile()
	{
		// The final flush must come before the writer is dropped, or buffered packets and the
		// closing write are lost.
		writerContext.flush(true);
		mediaWriter = null;
	}

	private void openFile(boolean append)
	{
		// Append mode is set on the stream before the writer is created from it.
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setFilePath(filePath);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);
	}
	
	
	private void stopWorker(boolean waitForDone)
	{
		// quit() is called under writeLock, so it never lands in the middle of a work() pass.
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && waitForDone)
		{
			while (worker.running())
			{
				try
				{
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderMediaWriter.class).error("LiveStreamRecorder.stopWorker: sleep: "+e.toString());
				}
			}
		}
	}

	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	public void startRecording(IMediaStream stream, String _filePath, boolean append)
	{
		startRecording(stream, _filePath, append, null);
	}

	@SuppressWarnings("rawtypes")
	public void startRecording(IMediaStream stream, String _filePath, boolean append, Map recorderContext)
	{
		try
		{
			// Does not wait for the old worker. Holding writeLock, it finds the writer gone or the
			// buffers empty.
			stopWorker(false);
			worker = null;
			closeFile();
			resetStream();
			
			this.stream = stream;
			if (_filePath == null)
				filePath = stream.getStreamFileForWrite().getAbsolutePath();
			else
				filePath = _filePath;

			streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);

			timecodeOffset = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			lastTC = -1;
			startTC = 0;

			startVideoFrames = 0;
			startTotalFrames = 0;
			
			openFile(append);
			
			// Create and start the worker thread
			worker = new LiveStreamRecorderWorker(this);
			worker.setDaemon(true);
			worker.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderMediaWriter.class).error("LiveStreamRecorder.startRecording: "+e.toString());
			e.printStackTrace();
		}
	}

	public void stopRecording()
	{
		try
		{
			stopWorker(true);
			worker = null;
		}
		   catch (Exception e)
		   {
			   WMSLoggerFactory.getLogger(LiveStreamRecorderMediaWriter.class).error("LiveStreamRecorder.stopRecording: "+e.toString());
			   e.printStackTrace();
		   }
	}

	private void resetStream()
	{
		// Reset our timecode seek value and our key frame wait value
		synchronized(writeLock)
		{
			// Carries the last written timecode forward, so the next publish continues from it. If
			// nothing was written, the previous startTC is kept.
			if (lastTC != -1)
				startTC = lastTC;
			timecodeOffset = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			lastTC = -1;
			startVideoFrames = 0;
			startTotalFrames = 0;

			isFirstAudio = true;
			isFirstVideo = true;

			isFirstWrite=true;
		}
	}
	
	public void onPublish()
	{
		synchronized(writeLock)
		{
			// A writer opened by startRecording before the publish gets its final write first.
			closeFile();
			resetStream();
			openFile(true);
		}
	}

	public void onUnPublish()
	{
		synchronized(writeLock)
		{
			// Close before reset, so the final write still sees this publish's isFirstWrite state.
			closeFile();
			resetStream();
		}
	}

	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFile();
		}
		// The listener is removed outside the lock, since it touches only the stream.
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

    protected List<AMFPacket> getPlayPackets()
    {
    	return stream.getPlayPackets();
    }
    
	// Packet types: 8 = audio, 9 = video, 15 and 18 = data
	public void work()
	{
		synchronized(writeLock)
		{
			if (stream == null)
				return;
			// Null between unpublish and the next publish; packets from then are skipped.
			if (mediaWriter == null)
				return;
			
			List<AMFPacket> playPackets = null;
		
			playPackets = getPlayPackets();

			// If there are no packets, return
			if (playPackets == null)
				return;

			int packetCount = playPackets.size();
			if (packetCount == 0)
				return;

			// Create some packet variables
			AMFPacket currPacket = null;

			// Get the lowest sequence number in the list
			long startSeqNum = playPackets.get(0).getSeq();

			int startIdx = 0;

			// If this is the first pass of the thread (or we are just starting),
			// set the start index to 0.
			if (lastSeq == -1)
				startIdx = 0;
			else
				startIdx = (int) (lastSeq - startSeqNum + 1);

			if (startIdx < 0)
				startIdx = 0;

			// Nothing new since the last pass
			if (startIdx >= packetCount)
				return;

			// If we are starting up for the first time, and our timecode
			// offset hasn't been updated yet, attempt to find the timecode
			// to start with.
			if (timecodeOffset == -1)
			{
				// Search from the back of the list, backward
				for (int i = packetCount - 1; i >= 0; i--)
				{
					// Get the packet that is currently in our array at the
					// searched index
					currPacket = playPackets.get(i);

					int currPacketType = currPacket.getType();
					if (currPacketType == 9 || currPacketType == 8)
					{
						startTotalFrames++;
						// Without start-on-key-frame, starts at the newest audio or video packet.
						if (!isStartOnKeyFrame())
						{
							startIdx = i;
							timecodeOffset = currPacket.getAbsTimecode();
							break;
						}
						
						if (currPacketType == 9)
						{
							startVideoFrames++;
	
							// If the current packet is a video key frame, get
							// the timecode and packet index
							if (FLVUtils.isVideoKeyFrame(currPacket))
							{
								startIdx = i;
								timecodeOffset = currPacket.getAbsTimecode();
								break;
							}
						}
						else
						{
							// No video seen after more than 20 frames: start on audio
							if (startVideoFrames == 0 && startTotalFrames > 20)
							{
								startIdx = i;
								timecodeOffset = currPacket.getAbsTimecode();
								break;
							}
						}
					}
				}
			}

			// If the timecode offset is valid
			if (timecodeOffset >= 0)
			{
				// Iterate through each packet in the array, beginning
				// at the supplied packet index.
				for (int i = startIdx; i < packetCount; i++)
				{
					boolean writeFrame = true;

					// Get the current packet (as a generic AMFPacket)
					currPacket = playPackets.get(i);

					// Get some variables for routing the packet correctly
					int currPacketType = currPacket.getType();
					// Advanced even for skipped packets, so they are not revisited.
					lastSeq = currPacket.getSeq();
					int currPacketSize = currPacket.getSize();

					if (isRecordData() || currPacketType == 9 || currPacketType == 8)
					{
						if (currPacketType == 9 && currPacketSize >= 2)
						{
							int firstByte = currPacket.getFirstByte();
							int secondByte = currPacket.getSecondByte();

							// Is this an end of stream (eos)?
							if (currPacketSize == 2 && ((firstByte&0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
							{
								writeFrame=false;
							}
						}
						
						if (writeFrame)
						{
							// Calculate the packet timecode relative to
							// the starting timecode offset
							long tc = currPacket.getAbsTimecode() - timecodeOffset;
							// Packets older than the chosen start point are dropped. Example:
							// offset 200000, startTC 5000, abs 200040 gives lastTC 5040.
							if (tc >= 0)
							{
								lastTC = tc + startTC;
								if (currPacketType == 8)
								{
									if (isFirstAudio)
									{
										// Only the first written audio packet is checked. For
										// codec id 10, the stream's config packet goes first at
										// the same timecode.
										if (FLVUtils.getAudioCodec(currPacket.getFirstByte()) == 10)
										{
											try
											{
												AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(currPacket.getAbsTimecode());
												if (audioConfigPacket != null)
													writerContext.addAudio(audioConfigPacket.getDataBuffer(), lastTC);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(LiveStreamRecorderMediaWriter.class).error("LiveStreamRecorderFLV.extractAACCodecInfoFromStream: "+e.toString());
											}	
										}
									}
									isFirstAudio = false;
								}
								else if (currPacketType == 9)
								{
									if (isFirstVideo)
									{
										// The same applies to the first video packet when the
										// codec id is 7.
										if (FLVUtils.getVideoCodec(currPacket.getFirstByte()) == 7)
										{
											try
											{
												AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(currPacket.getAbsTimecode());
												if (videoConfigPacket != null)
													writerContext.addVideo(videoConfigPacket.getDataBuffer(), lastTC);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(LiveStreamRecorderMediaWriter.class).error("LiveStreamRecorderFLV.extractH264CodecInfoFromStream: "+e.toString());
											}	
										}
									}
									isFirstVideo = false;
								}

								// For data packets (such as onCuePoint), tweak the timecode
								if (currPacketType == 18 || currPacketType == 15)
								{
									AMFPacket tweakTCPacket = FLVUtils.updateOnCuePointTimecode(currPacket, lastTC);
									if (tweakTCPacket != null)
										currPacket = tweakTCPacket;
								}
								
								// Route the packet based on its type
								switch (currPacketType)
								{
								case 8:
									writerContext.addAudio(currPacket.getDataBuffer(), lastTC);
									break;
								case 9:
									writerContext.addVideo(currPacket.getDataBuffer(), lastTC);
									break;
								// Reached only for non-audio/video packets when isRecordData() is
								// true.
								default:
									writerContext.addData(currPacket.getDataBuffer(), lastTC);
									break;
								}
							}							
						}
					}
				}
			}
			writerContext.flush(false);
		}
	}
    
}
