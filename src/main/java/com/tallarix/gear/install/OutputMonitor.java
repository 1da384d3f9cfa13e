package com.tallarix.gear.install;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drains a process's output stream on its own thread, so the process cannot block on a full
 * pipe, and keeps the text it read.
 */
public class OutputMonitor
{
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Thread thread;

	public OutputMonitor(final InputStream in)
	{
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] buf = new byte[4096];
				try
				{
					int n;
					while ((n = in.read(buf)) >= 0)
					{
						synchronized (output)
						{
							output.write(buf, 0, n);
						}
					}
				}
				catch (IOException ex)
				{
					// The stream closed with the process; keep what was read.
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException ex)
					{
					}
				}
			}
		}, "OutputMonitor");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The text read so far. Once the process has ended, waits (briefly) for the rest of its output
	 * to be read.
	 */
	public String getOutput()
	{
		try
		{
			thread.join(5000);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
		synchronized (output)
		{
			return output.toString();
		}
	}
}
