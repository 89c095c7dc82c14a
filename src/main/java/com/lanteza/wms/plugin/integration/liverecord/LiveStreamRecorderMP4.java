/*
 * Records a live stream into an MP4 file by pulling the stream's buffered play packets and handing
 * audio, video and data samples to a QuickTime writer context. startRecording picks the output
 * path, closes any earlier file, opens the output plus a ".tmp" sidecar file, and starts a daemon
 * worker. The worker drives work, which resumes after the last sequence number consumed, and
 * workStop, which closes the file. Publish and unpublish events close the file and reopen the same
 * path in append mode. All file, track and position state is shared with the worker and guarded by
 * writeLock; closeFile flushes pending data and writes the moov atom before closing.
 */
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase implements ILiveStreamRecord
{
	/**
	 * The MP4 being written; together with tmpf it must be non-null for isOpen to report an open
	 * recording.
	 */
	private RandomAccessFile outf = null;
	/**
	 * Temp output handed to the writer context through setTmpOut; closeFile deletes its file.
	 */
	private RandomAccessFile tmpf = null;
	private File tmpFile = null;
	/**
	 * Added to each relative timecode to form lastTC; only startRecording resets it to 0.
	 */
	private long startTC = 0;
	/**
	 * Absolute timecode of the packet chosen as the recording start; -1 means no start point is
	 * chosen yet, and work writes nothing until one is found.
	 */
	private long timecodeOffset = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Sequence number of the last packet consumed, or -1 before any; work uses it to skip packets
	 * already handled in an earlier call.
	 */
	private long lastSeq = -1;
	private long lastTC = -1;
	/**
	 * Counters for the start-point search; they keep growing across work calls until a start is
	 * chosen or resetStream clears them.
	 */
	private int startVideoFrames = 0;
	private int startTotalFrames = 0;
	
	private QTWriterContext qtContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * The isFirst flags gate one-time codec setup per track; the isFirstWrite flags gate the
	 * timecode handling of each track's first written sample.
	 */
	private boolean isFirstAudio = true;
	private boolean isFirstVideo = true;
	private boolean isFirstData = true;
	private boolean isFirstWriteAudio = true;
	private boolean isFirstWriteVideo = true;
	private boolean isFirstWriteData = true;
	/**
	 * Each unsupported-codec warning is logged once per recording and re-armed by resetStream.
	 */
	private boolean sendUnsupportedAudioCodecWarning = true;
	private boolean sendUnsupportedVideoCodecWarning = true;
	/**
	 * Bytes of FLV tag header skipped before each sample's payload: 1 by default, 5 for H.264 and
	 * 2 for AAC, set when the first sample of that codec arrives.
	 */
	private int videoPacketDataOffset = 1;
	private int audioPacketDataOffset = 1;
	/**
	 * Length in milliseconds of the existing file when appending; it shifts cue point timecodes so
	 * they match their place in the combined file.
	 */
	private long appendDuration = 0;
	
	private boolean isOpen()
	{
		return outf != null && tmpf != null;
	}
	
	private void closeFile()
	{	
		// The moov atom is written only when a context and both files exist. Close errors are
		// swallowed so the fields always end up null.
		synchronized(writeLock)
		{
			// Captured before the fields are cleared, so the completion check below sees the state
			// from before the close.
			boolean wasOpen = isOpen();
			if (qtContext != null && outf != null && tmpf != null)
			{
				QTWriterUtils.flush(outf, tmpf, qtContext);
				QTWriterUtils.writeMOOVAtom(outf, qtContext);
			}
			
			if (outf != null)
			{
				try{outf.close();}catch(Exception e){}
			}
			outf=null;
			if (tmpf != null)
			{
				try{tmpf.close();}catch(Exception e){}
			}
			tmpf=null;
			if (tmpFile != null)
			{	
				if (tmpFile.exists())
				{
					try{tmpFile.delete();}catch(Exception e){}
				}
			}
			tmpFile = null;
			
			// Completion is reported only for a file that was open, so a file is reported once.
			if (stream != null && wasOpen)
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, new File(filePath));
		}
	}

	/**
	 * Append is honoured only when the file already exists. Any stale ".tmp" file is removed
	 * first. Exceptions are only logged, so the caller must check isOpen afterwards.
	 */
	private void openFile(File file, boolean append)
	{
		try
		{
			if (append)
				append = (file.exists());
			
			qtContext = new QTWriterContext();
			qtContext.setOutPath(file.getAbsolutePath());
			
			tmpFile = new File(file.getAbsolutePath() + ".tmp");
			if (tmpFile.exists())
			{
				try{
					tmpFile.delete();
				}catch(Exception e){}
			}
			
			this.outf=new RandomAccessFile(file,"rw");
			this.tmpf=new RandomAccessFile(tmpFile,"rw");
	
			qtContext.setTmpOut(tmpf);

			
			if (this.outf != null && this.tmpf != null)
			{
	
				if (append)
				{
					// If the existing file cannot be loaded for append, it is truncated to zero
					// length so writing can start over in it.
					if (!QTWriterUtils.loadForAppend(outf, tmpf, qtContext)) {
						try 
						{
							outf.setLength(0);
						}
						catch(Exception e)
						{

						}
					}
					else
					{
						appendDuration = qtContext.getAppendDurationMillis();
					}
				}
	
				// The new-file header is written whenever the context does not report append mode,
				// which covers both fresh files and a failed append load.
				if (!qtContext.isAppend())
				{
					QTWriterUtils.writeNewFileHeader(outf, qtContext);
				}
				
				// Both files are positioned at their ends so new sample data follows whatever they
				// already contain.
				outf.seek(outf.length());
				tmpf.seek(tmpf.length());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.startRecording: open file ("+file+"): "+e.toString());
		}
	}

	public void onPublish()
	{
		WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).info("LiveStreamRecorder.onPublish");
		
		synchronized(writeLock)
		{
			// A file opened by startRecording before the publish is closed before it is reopened.
			closeFile();
			// resetStream must come after closeFile, because closeFile needs qtContext to write
			// the moov atom.
			resetStream();
			openFile(new File(this.filePath), true);
		}
	}
	
	public void onUnPublish()
	{
		WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).info("LiveStreamRecorder.onUnPublish");

		synchronized(writeLock)
		{
			// Same order as in onPublish: finish the file with the current context before
			// resetStream drops it.
			closeFile();
			resetStream();
		}
	}
	
	/**
	 * Asks the worker to quit under writeLock; with wait set, polls every millisecond until it
	 * stops running. The polling happens outside the lock, so this thread does not hold the lock
	 * that work and workStop take while the worker winds down.
	 */
	private void stopWorker(boolean wait)
	{
		synchronized(writeLock)
		{
			if (this.worker != null)
				this.worker.quit();
		}
		
		if (this.worker != null && wait)
		{
			while(this.worker.running())
			{
				try
				{
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.stopWorker: sleep: "+e.toString());
				}
			}
		}
	}
	
	public void startRecording(IMediaStream stream, boolean append)
	{
		this.startRecording(stream, null, append, null);
	}

	public void startRecording(IMediaStream stream, String filePath, boolean append)
	{
		this.startRecording(stream, filePath, append, null);
	}

	public void startRecording(IMediaStream stream, String filePath, boolean append, Map recorderContext)
	{
		try
		{
			// Does not wait for the old worker; the reference is dropped and a new worker is
			// created below.
			stopWorker(false);
			this.worker = null;

			closeFile();
			resetStream();
			
			this.stream = stream;
			
			// Without an explicit path, the path comes from the stream's write location, using its
			// name, the "mp4" extension and its query string.
			if (filePath == null)
				this.filePath = this.stream.getStreamFileForWrite(this.stream.getName(),"mp4",this.stream.getQueryStr()).getAbsolutePath();
			else
				this.filePath = filePath;
			
			this.streamNotifier = new LiveStreamRecordActionNotifier(this);
			// workStop removes this listener again.
			this.stream.addClientListener(streamNotifier);

			this.timecodeOffset = -1;
			this.waitForKeyFrame = true;
			this.lastSeq = -1;
			this.lastTC = -1;
			this.startTC = 0;
			this.startVideoFrames = 0;
			this.startTotalFrames = 0;

			// An existing file is kept only when appending; otherwise it is versioned or deleted
			// before a fresh file is opened.
			boolean tmpAppend = false;
			File file = new File(this.filePath);
			if (append && file.exists())
				tmpAppend = true;
			
			if (!tmpAppend && file.exists())
	        {
				if (versionFile)
					FileUtils.versionFile(file);
				else
				{
					try{file.delete();}catch(Exception e){}
				}
	        }
			
			openFile(file, tmpAppend);
			
			// The worker is started only if both the output and temp files opened.
			if (isOpen())
			{
				try
				{
					this.worker = new LiveStreamRecorderWorker(this);
					this.worker.setDaemon(true);
					this.worker.start();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.startRecording: " + e.toString());
					e.printStackTrace();
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.startRecording: " + e.toString());
			e.printStackTrace();
		}
	}

	public void stopRecording()
	{
		try
		{
			// Unlike startRecording, this waits until the worker has stopped running.
			stopWorker(true);

			this.worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderMP4.class).error("LiveStreamRecorder.stopRecording: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears start-point search, codec setup and track state. Files are not touched, so callers
	 * close the file first.
	 */
	private void resetStream()
	{
		synchronized(writeLock)
		{
			this.timecodeOffset = -1;
			this.waitForKeyFrame = true;
			this.lastSeq = -1;
			this.lastTC = -1;
			this.startVideoFrames = 0;
			this.startTotalFrames = 0;
			this.isFirstAudio = true;
			this.isFirstVideo = true;
			this.isFirstData = true;
			this.isFirstWriteAudio = true;
			this.isFirstWriteVideo = true;
			this.isFirstWriteData = true;
			
			this.qtContext = null;
			this.audioTrack = null;
			this.videoTrack = null;
			this.dataTrack = null;
			this.sendUnsupportedAudioCodecWarning = true;
			this.sendUnsupportedVideoCodecWarning = true;
			
			this.appendDuration = 0;
		}
	}
	
	/**
	 * Finishes the file and detaches the stream listener registered by startRecording.
	 */
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFile();

			if (this.streamNotifier != null)
			{
				this.stream.removeClientListener(streamNotifier);
				this.streamNotifier = null;
			}
		}
	}
	
	protected List<AMFPacket> getPlayPackets()
	{
		return this.stream.getPlayPackets();
	}
	
	/**
	 * Writes every packet newer than lastSeq from the stream's play buffer. On the first useful
	 * call it searches backwards for a start point. Packets before that point, video before the
	 * first keyframe, codec configuration packets and unsupported codecs are skipped, and the rest
	 * go to their tracks.
	 */
	public void work()
	{
		synchronized(writeLock)
		{
			if (this.stream == null || !isOpen())
				return;
			
		    List<AMFPacket> packets=this.getPlayPackets();
			if (packets == null)
				return;
		    
		    int size=packets.size();
		    if (size == 0)
		    	return;

		    long seq=packets.get(0).getSeq();
		    // Index just after the last consumed packet. Example: lastSeq 104 and a first buffered
		    // seq of 100 give startPos 5. If the buffer has moved past lastSeq the value is
		    // negative and is clamped to 0.
		    int startPos = (int)(lastSeq-seq+1);
		    if (lastSeq == -1)
		    	startPos = 0;
			
		  	if (startPos < 0)
		  		startPos=0;
			
			if (startPos >= size)
				return;

	        int packetType;
	        byte[] packetData;
	        int packetSize;
	        AMFPacket packet;
			
	        // packet types: 8 = audio, 9 = video, 15 = AMF3 data, 18 = AMF0 data
	        if (this.timecodeOffset == -1)
	        {
	        	// Scans from the newest packet backwards, so the start is the most recent suitable
	        	// point: the first audio or video packet when not starting on a keyframe;
	        	// otherwise the latest video keyframe. Example: with no video packet seen, the
	        	// 21st audio packet counted becomes the start and the stream is treated as audio
	        	// only.
	        	for (int i = size - 1; i >= 0; i--)
	        	{
		        	packet = packets.get(i);
		            packetType = packet.getType();
		            
		            if (packetType == 9 || packetType == 8)
		            {
		            	startTotalFrames++;
		                if (!isStartOnKeyFrame())
		                {
		                	startPos = i;
		                	timecodeOffset = packet.getAbsTimecode();
		                	break;
		                }
		                else
		                {
		                    if (packetType == 9)
		                    {
		                    	startVideoFrames++;
		                        if (FLVUtils.isVideoKeyFrame(packet))
		                        {
				                	startPos = i;
				                	timecodeOffset = packet.getAbsTimecode();
				                	break;
				    			}
		                    }
		                    else
		                    {
		                    	if (startVideoFrames == 0 && startTotalFrames > 20) // no video seen yet, treat as audio only stream
			                	{
			                		startPos = i;
			                		timecodeOffset = packet.getAbsTimecode();
				                	break;
			                	}
		                    }
		                }
		            }
	        	}
	        }
	        
	        // No start point yet. lastSeq is unchanged, so the next call scans again.
	        if (timecodeOffset < 0)
	        	return;
	        
    		long tc;
    		
            for (int i = startPos; i < size; i++)
            {
	        	packet = packets.get(i);
	            packetType = packet.getType();
	            
	            // Updated for every packet, including skipped ones, so none is revisited.
	            lastSeq=packet.getSeq();
	            
	            packetData=packet.getData();
	            packetSize=packet.getSize();
	            
	            // When data recording is on, any packet type passes here, but only types 8, 9, 15
	            // and 18 are written below.
	            if (isRecordData() || packetType == 9 || packetType == 8)
        		{
	            	if (packetSize > 0)
	            	{
	            		boolean isPacketReady = true;
	            		
    		            int firstByte = packet.getFirstByte();

    		            // Until the first video keyframe is written, video packets are dropped;
    		            // audio and data still pass.
    		            if (waitForKeyFrame)
    		            {
    		            	if (packetType == 9)
    		            	{
    			            	isPacketReady = false;
    		            		if (FLVUtils.isVideoKeyFrame(packet))
    		            		{
    		            			isPacketReady = true;
    		            			waitForKeyFrame = false;
    		            		}
    		            	}
    		            }
        		        
    		            // skip null video packet and H.264 codec config packets
    		            if (packetType == 9 && packetSize >= 2)
    		            {
	        		        int secondByte = packet.getSecondByte();
	        		        if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0x00 || secondByte == 0x01))
	        		        	isPacketReady = false;    		        			
	        		        int videoCodec = FLVUtils.getVideoCodec(firstByte);
	        		        // In FLV an AVC packet type other than 1 is not a NALU sample, such as
	        		        // the sequence header with type 0, so only type 1 is written.
	        		        if (videoCodec == 7 && secondByte != 0x01)
    		            		isPacketReady = false;
    		            }

    		            // skip AAC codec config packets
    		            if (packetType == 8 && packetSize >= 2)
    		            {
	        		        int secondByte = packet.getSecondByte();
	        		        int audioCodec = FLVUtils.getAudioCodec(firstByte);
	        		        // An AAC packet type other than 1 is not raw audio; type 0 is the
	        		        // AudioSpecificConfig.
	        		        if (audioCodec == 10 && secondByte != 0x01)
    		            		isPacketReady = false;
    		            }

    		            if (isPacketReady)
    		            {
		            		tc = packet.getAbsTimecode()-timecodeOffset;
	                		// Packets older than the chosen start give a negative tc and are
	                		// dropped.
	                		if (tc >= 0)
	                		{
		            			lastTC = tc + startTC;
		            			
			                    if (packetType == 8)
			                    {
		            				int audioCodec = FLVUtils.getAudioCodec(firstByte);

		            				// only AAC (10) and MP3 (2) are supported
		            				if (audioCodec != 10 && audioCodec != 2)
		            				{
		            					if (sendUnsupportedAudioCodecWarning)
		            					{
		            						String audioCodecString = MediaUtils.audioCodecTypeToString(audioCodec);
		            						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn("MediaWriterH264: Unsupported audio format for MP4 container: "+audioCodecString);
		            						sendUnsupportedAudioCodecWarning = false;
		            					}
		            				}
		            				else
		            				{
		            					if (isFirstAudio)
		            					{
			            					if (audioCodec == 10)
			            					{
			            						// AAC payload starts after the sound-format byte and
			            						// the AAC packet type byte; the codec config is read
			            						// from the stream, not from this packet.
			            						audioPacketDataOffset = 2;
			            						if (audioTrack == null)
			            							audioTrack = qtContext.getAudioTrack();
			            						QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, packet.getAbsTimecode());
			            					}
			            					else if (audioCodec == 2)
			            					{
			            						if (audioTrack == null)
			            							audioTrack = qtContext.getAudioTrack();
			            						QTWriterUtils.extractMP3CodecInfoFromPacket(packetData, audioTrack);
			            					}
			            					
			            					isFirstAudio = false;
		            					}
		            					
		            					if (isFirstWriteAudio)
		            					{
		            						// The first audio sample is always placed at time 0,
		            						// whatever its offset from the start point.
		            						tc=0;
		            						isFirstWriteAudio = false;
		            					}
		            					
		                                // Timecodes are kept in milliseconds until here and
		                                // converted to the track's timescale on each add.
		                                audioTrack.addPacket(outf, packetData, audioPacketDataOffset, packetSize-audioPacketDataOffset, false, audioTrack.millisToTimecode(tc));
		            				}
			                    }
		                    	else if (packetType == 18 || packetType == 15)
	                            {
		                    		// isFirstData stays true while no data track is available, so
		                    		// setup is tried again on the next data packet.
		                    		if (isFirstData)
		                    		{
		                    			if (dataTrack == null)
		                    				dataTrack = qtContext.getDataTrack();
		                    			
			        		            if (dataTrack != null)
			        		            {
				        		            QTWriterContextTrackCodecConfig dataTrackConfig = new QTWriterContextTrackCodecConfig();
				        		            dataTrackConfig.addDataType("amf0");
				        		            dataTrackConfig.addDataType("amf3");
				        		            dataTrack.addCodecConfig(dataTrackConfig);
				        		            // The data track uses a millisecond timescale, so its
				        		            // timecodes equal tc.
				        		            dataTrack.setSampleType(3);
			        		                dataTrack.setTimescale(1000);
			        		                isFirstData = false;
			        		            }
		                    		}
		                    		
		                    		if (isFirstWriteData)
		                    		{
		                    			// A time-coordinate packet for time 0 is written once,
		                    			// ahead of the first data sample.
		                    			byte[] onTimeCoordInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
		                    			if (onTimeCoordInfoPacket != null)
		                    				dataTrack.addPacket(outf, onTimeCoordInfoPacket, 0, onTimeCoordInfoPacket.length, false, dataTrack.millisToTimecode(0));
		                    			
			                    		isFirstWriteData = false;
		                    		}
		                    		
		                    		// When the helper returns null, the original packet is written
		                    		// unchanged.
		                    		AMFPacket tmpDataPacket = FLVUtils.updateOnCuePointTimecode(packet, tc+appendDuration);
		                    		if (tmpDataPacket != null)
		                    		{
		                    			packet = tmpDataPacket;
		                    			packetData = packet.getData();
		                    			packetSize = packet.getSize();
		                    		}
		                    		dataTrack.addPacket(outf, packetData, 0, packetSize, false, dataTrack.millisToTimecode(tc));
	                            }
		                    	else if (packetType == 9)
		                    	{
		            				int videoCodec = FLVUtils.getVideoCodec(firstByte);
		            				
		            				// only H.264 (7) is supported
		            				if (videoCodec != 7)
		            				{
		            					if (sendUnsupportedVideoCodecWarning)
		            					{
		            						String videoCodecString = MediaUtils.videoCodecTypeToString(videoCodec);
		            						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn("MediaWriterH264: Unsupported video format for MP4 container: "+videoCodecString);
		            						sendUnsupportedVideoCodecWarning = false;
		            					}
		            				}
		            				else
		            				{
		            					if (isFirstVideo)
		            					{
			            					if (videoCodec == 7)
			            					{
			            						// H.264 payload starts after the flag byte, the AVC
			            						// packet type and the 3-byte composition offset.
			            						videoPacketDataOffset = 5;
			            						if (videoTrack == null)
			            							videoTrack = qtContext.getVideoTrack();
			            						QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, packet.getAbsTimecode());
			            					}
			            					
		            						isFirstVideo = false;
		            					}

		            					if (isFirstWriteVideo)
		            					{
		            						// The first video sample is moved to time 0 only when
		            						// moveFirstVideoFrameToZero is set; otherwise it keeps
		            						// its offset from the start point.
		            						if (moveFirstVideoFrameToZero)
		            							tc=0;
		            						isFirstWriteVideo = false;
		            					}
			            				
		                                long ct = 0;
		                                
		                                // composition time offset from the 3 byte field after the AVC packet type
		                                if (videoCodec == 7 && packetSize > 5)
		                                {
		                                    // Bytes 2 to 4 hold the composition offset in
		                                    // milliseconds. Converting both endpoints and
		                                    // subtracting gives ct in track units that match the
		                                    // converted decode time. Example: tc 1000 and val 40
		                                    // give millisToTimecode(1040) minus
		                                    // millisToTimecode(1000).
		                                    long val = BufferUtils.byteArrayToInt(packetData, 2, 3);
		                                    if (val != 0)
		                                    	ct = videoTrack.millisToTimecode(tc+val) - videoTrack.millisToTimecode(tc);
		                                }
		                                
		                                // The keyframe flag is passed so the track can mark the
		                                // sample as a sync sample.
		                                boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
		                                videoTrack.addPacket(outf, packetData, videoPacketDataOffset, packetSize-videoPacketDataOffset, isKeyFrame, videoTrack.millisToTimecode(tc), ct);
		            				}
			                    }
	                		}
		            	}
	            	}
	            }
            }
        }
	}
}
