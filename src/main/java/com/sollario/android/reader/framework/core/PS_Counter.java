package com.sollario.android.reader.framework.core;

/**
 * Counts down a number of jobs and tells its listener once, when the last one is done, whether
 * every one succeeded. A count of 0 tells it at once.
 */
public class PS_Counter
{
	public interface CounterListener
	{
		void finished(boolean success);
	}

	private int count;
	private boolean success = true;
	private CounterListener listener;

	public PS_Counter(int count, CounterListener listener)
	{
		this.count = count;
		this.listener = listener;
		if(count <= 0)
		{
			listener.finished(true);
		}
	}

	/**
	 * Calls after the count reaches zero are ignored, so the listener hears at most once.
	 */
	public synchronized void dec(boolean success)
	{
		if(count <= 0)
			return;

		// One failure makes the final result false, whatever order the jobs end in.
		if(!success)
			this.success = false;

		count--;
		if(count == 0)
		{
			listener.finished(this.success);
		}
	}
}
