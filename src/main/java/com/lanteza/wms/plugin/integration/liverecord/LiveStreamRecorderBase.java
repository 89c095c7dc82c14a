/*
 * Plain state with no logic of its own: each setter only stores its value, and until one is called
 * startOnKeyFrame is on while recordData, versionFile and moveFirstVideoFrameToZero are off.
 */
package com.lanteza.wms.plugin.integration.liverecord;

import com.lanteza.wms.stream.IMediaStream;

/**
 * The state that both recorders share, and the settings that the caller sets before startRecording.
 */
public class LiveStreamRecorderBase
{
	protected Object writeLock = new Object();
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected String filePath = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	protected boolean versionFile = false;
	protected boolean moveFirstVideoFrameToZero = false;
	private boolean startOnKeyFrame = true;
	/**
	 * Off unless set; the media writer tests turn it on to have onCuePoint data messages recorded,
	 * and with it off their recordings hold no data messages.
	 */
	private boolean recordData = false;

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
}
