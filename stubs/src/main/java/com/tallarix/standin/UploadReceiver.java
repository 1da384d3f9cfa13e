// Plain stand-in for a card's web server that takes software uploads (a card whose upload URL param
// 0xFF02 is an http URL): the JDK's HTTP server on 127.0.0.1, answering in the text format that the
// program's upload.FileSenderHTTP reads.
package com.tallarix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tallarix.gear.ogp.FileUpload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * <pre>
 * UploadReceiver PORT
 * </pre>
 * Takes a multipart POST to any path on 127.0.0.1:PORT, reads its "uploaded_file" part and checks
 * it as a card does, with the program's own ogp.FileUpload (ZPAK tag, header CRC, length, content
 * CRC). The text/plain reply has the lines Version, Report, Percent, RebootOption and a last
 * Status line: "OK ..." for a good file, "ERROR reason" for a file the card rejects.
 */
public class UploadReceiver implements HttpHandler
{
	public static final String PART_NAME = "uploaded_file";

	private final HttpServer server;

	public UploadReceiver(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
	}

	public void start()
	{
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void close()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 1)
		{
			System.err.println("usage: UploadReceiver PORT");
			System.exit(2);
		}
		UploadReceiver r = new UploadReceiver(Integer.parseInt(args[0]));
		r.start();
		System.out.println("Card upload URL: http://127.0.0.1:" + r.getPort() + "/upload");
	}

	public void handle(HttpExchange ex) throws IOException
	{
		StringBuilder reply = new StringBuilder("Version: 1\n");
		if (!"POST".equals(ex.getRequestMethod()))
		{
			reply.append("Status: ERROR Uploads are sent with POST\n");
		}
		else
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			FilePart part = FilePart.find(body, type, PART_NAME);
			if (part == null)
			{
				reply.append("Status: ERROR No file part \"" + PART_NAME + "\" in the request\n");
			}
			else
			{
				reply.append("Report: received " + part.fileName + " (" + part.length + " bytes)\n");
				reply.append("Percent: 50\n");
				try
				{
					FileUpload f = new FileUpload(part.fileName, new ByteArrayInputStream(body, part.offset, part.length));
					reply.append("Report: " + f.getContentType() + ", " + f.getContentLength() + " bytes, content CRC OK\n");
					reply.append("Percent: 100\n");
					reply.append("RebootOption: PROMPT\n");
					reply.append("Status: OK " + part.fileName + " loaded; reboot to run it\n");
				}
				catch (IOException e)
				{
					// A file shorter than the 256-byte header ends the read with no message.
					reply.append("Status: ERROR " + (e.getMessage() != null ? e.getMessage() : "This is not a valid upload file (too short).") + "\n");
				}
			}
			System.out.print(reply);
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	/** Where a named file part of a multipart/form-data body lies. */
	private static class FilePart
	{
		String fileName;
		int offset;
		int length;

		static FilePart find(byte[] body, String contentType, String name)
		{
			int b = contentType == null ? -1 : contentType.indexOf("boundary=");
			if (b < 0)
				return null;
			byte[] dashBoundary = ("--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
			byte[] delimiter = ("\r\n" + new String(dashBoundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			// Each part: delimiter CRLF headers CRLF CRLF content; the last delimiter ends in "--".
			int at = indexOf(body, dashBoundary, 0) == 0 ? dashBoundary.length : -1;
			while (at >= 0 && at + 2 <= body.length && body[at] == '\r')
			{
				int headersEnd = indexOf(body, blankLine, at + 2);
				int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
				if (next < 0)
					return null;
				String headers = new String(body, at + 2, headersEnd - at - 2, StandardCharsets.UTF_8);
				if (headers.contains("name=\"" + name + "\""))
				{
					FilePart p = new FilePart();
					int f = headers.indexOf("filename=\"");
					p.fileName = f < 0 ? name : headers.substring(f + 10, headers.indexOf('"', f + 10));
					p.offset = headersEnd + 4;
					p.length = next - p.offset;
					return p;
				}
				at = next + delimiter.length;
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from)
		{
			outer: for (int i = from; i + pattern.length <= data.length; i++)
			{
				for (int j = 0; j < pattern.length; j++)
					if (data[i + j] != pattern[j])
						continue outer;
				return i;
			}
			return -1;
		}
	}
}
