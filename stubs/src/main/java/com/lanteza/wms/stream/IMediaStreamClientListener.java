package com.lanteza.wms.stream;

/**
 * Stands in for the media server's API: told when a stream is published and unpublished.
 */
public interface IMediaStreamClientListener
{
	public void onPublish(IMediaStream stream);

	public void onUnPublish(IMediaStream stream);
}
