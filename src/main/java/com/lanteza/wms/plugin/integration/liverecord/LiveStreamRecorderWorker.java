package com.lanteza.wms.plugin.integration.liverecord;

/**
 * Calls the recorder's work() with a short sleep between calls until quit(), then its workStop() once.
 */
public class LiveStreamRecorderWorker extends Thread
{
	private ILiveStreamRecord recorder;
	private volatile boolean quit = false;
	private volatile boolean running = true;

	public LiveStreamRecorderWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		while (!quit)
		{
			recorder.work();
			try
			{
				// The 10 ms pause keeps the loop from spinning; an interrupt ends the loop as
				// quit() does.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		recorder.workStop();
		// Set only after workStop() returns, so running() stays true until the recorder's last
		// work is done.
		running = false;
	}

	public void quit()
	{
		quit = true;
	}

	public boolean running()
	{
		return running;
	}
}
