// Replacement for the myjavatools web library's ClientHttpRequest, which cannot be had: written from this project's callers.
package com.myjavatools.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Observable;

/**
 * A multipart/form-data POST over a given HttpURLConnection. The constructor sets the request's
 * Content-Type, so it must run before the connection connects. Each file part is written as
 *
 * <pre>
 * --boundary CRLF
 * Content-Disposition: form-data; name="NAME"; filename="FILE" CRLF
 * Content-Type: TYPE CRLF
 * CRLF
 * file bytes CRLF
 * </pre>
 *
 * and post() ends the body with "--boundary--" CRLF. getFilePostSize(name, file) is the exact
 * byte count of such a part for that name and file, and getPostFooterSize() that of the end line,
 * so their sum can be given to setFixedLengthStreamingMode. While a file is written, Observers are
 * notified with an Integer: the file bytes written so far.
 */
public class ClientHttpRequest extends Observable
{
	private static final String CRLF = "\r\n";
	private static final int BUFFER_SIZE = 8192;

	private final HttpURLConnection connection;
	private final String boundary;
	private OutputStream os;
	private volatile boolean cancelled = false;

	public ClientHttpRequest(HttpURLConnection connection)
	{
		this.connection = connection;
		this.boundary = "---------------------------" + Long.toString(System.nanoTime(), 36) + Long.toString((long) (Math.random() * Long.MAX_VALUE), 36);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/** Exact size in bytes of the part that setParameter(name, file) writes. */
	public long getFilePostSize(String name, File file)
	{
		return partHeader(name, file).length + file.length() + CRLF.length();
	}

	/** Exact size in bytes of the closing boundary line that post() writes. */
	public long getPostFooterSize()
	{
		return footer().length;
	}

	/** Writes a file part named name. */
	public void setParameter(String name, File file) throws IOException
	{
		OutputStream out = getOutputStream();
		out.write(partHeader(name, file));
		int total = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream in = new FileInputStream(file))
		{
			int n;
			while ((n = in.read(buffer)) >= 0)
			{
				checkCancelled();
				out.write(buffer, 0, n);
				total += n;
				setChanged();
				notifyObservers(Integer.valueOf(total));
			}
		}
		checkCancelled();
		out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** Ends the body and returns the response stream. */
	public InputStream post() throws IOException
	{
		checkCancelled();
		OutputStream out = getOutputStream();
		out.write(footer());
		out.flush();
		out.close();
		return connection.getInputStream();
	}

	/** Stops a running setParameter or post with an IOException at the next block. */
	public void cancel()
	{
		cancelled = true;
	}

	private OutputStream getOutputStream() throws IOException
	{
		if (os == null)
			os = connection.getOutputStream();
		return os;
	}

	private void checkCancelled() throws IOException
	{
		if (cancelled)
			throw new IOException("Upload cancelled");
	}

	private byte[] partHeader(String name, File file)
	{
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null)
			type = "application/octet-stream";
		String header = "--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF
				+ "Content-Type: " + type + CRLF
				+ CRLF;
		return header.getBytes(StandardCharsets.UTF_8);
	}

	private byte[] footer()
	{
		return ("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.US_ASCII);
	}
}
