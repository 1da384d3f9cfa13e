// Replacement for the maker's connection library, which cannot be had: written from this project's callers.
package com.tallarix.common.connection.util.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The data of a fetched resource and what is known about its version. The bytes are kept, so
 * getInputStream() can be called any number of times.
 */
public class ConnectionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private byte[] data;
	private long lastModified;
	private boolean modified;
	private String eTag;

	public ConnectionInfo()
	{
	}

	/** A new stream over the data, or null when there is none. */
	public InputStream getInputStream()
	{
		byte[] d = data;
		return d == null ? null : new ByteArrayInputStream(d);
	}

	/**
	 * Reads the stream to its end, closes it and keeps the bytes. null clears the data.
	 */
	public void setInputStream(InputStream in) throws IOException
	{
		if (in == null)
		{
			data = null;
			return;
		}
		try
		{
			data = in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	byte[] getData()
	{
		return data;
	}

	void setData(byte[] data)
	{
		this.data = data;
	}

	/** The resource's modification time (ms since 1970), 0 when unknown. */
	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	/** True when the data are new since the previous fetch, false when they came from the cache. */
	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public String geteTag()
	{
		return eTag;
	}

	public void seteTag(String eTag)
	{
		this.eTag = eTag;
	}
}
