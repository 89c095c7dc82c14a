/*
 * Declares the recorder's contract: starting and stopping the recording of a stream, the publish
 * and unpublish calls that LiveStreamRecordActionNotifier forwards, and work and workStop for
 * LiveStreamRecorderWorker's thread.
 */
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public interface ILiveStreamRecord
{
	public void startRecording(IMediaStream stream, boolean append);

	public void startRecording(IMediaStream stream, String filePath, boolean append);

	public void startRecording(IMediaStream stream, String filePath, boolean append, Map recorderContext);

	public void stopRecording();

	public void onPublish();

	public void onUnPublish();

	public void work();

	public void workStop();
}
