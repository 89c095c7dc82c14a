package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamClientListener;

/**
 * Added to the recorded stream: hands the stream's publish and unpublish on to the recorder.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamClientListener
{
	private ILiveStreamRecord recorder;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	/**
	 * The stream argument is not passed on, so one notifier serves exactly one recorder.
	 */
	public void onPublish(IMediaStream stream)
	{
		recorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream)
	{
		recorder.onUnPublish();
	}
}
