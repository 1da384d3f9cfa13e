/*
 * Builds ExternalObject instances from a URL, file or input stream by mapping a type keyword to an
 * object type constant and an optional leading byte prefix. The URL, File and int-oid overloads
 * only open a stream or convert the id, then delegate to the ObjectID/InputStream method. That
 * method copies the whole stream into memory after the prefix and stores it as the object's bytes.
 * For the xml keyword, the compress-oglml system property decides whether the content is
 * gzip-compressed first.
 */
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.ogp.CommonExternalObjectTypes;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class ExternalObjectCreator implements CommonExternalObjectTypes
{
	/**
	 * Shared instance, created on the first getDefault call and returned on every later call.
	 */
	private static ExternalObjectCreator single;

	public static ExternalObjectCreator getDefault()
	{
		if(single == null)
			single = new ExternalObjectCreator();
		return single;
	}

	public ExternalObject createExternalObject(int oid, String typeStr, URL data) throws IOException
	{
		return createExternalObject(OIDUtils.getFrom(oid), typeStr, data);
	}

	public ExternalObject createExternalObject(ObjectID oid, String typeStr, URL data) throws IOException
	{
		InputStream is = null;
		try
		{
			is = data.openStream();
			return createExternalObject(oid, typeStr, is);
		}
		finally
		{
			if(is != null)
			{
				is.close();
			}
		}
	}

	public ExternalObject createExternalObject(ObjectID oid, String typeStr, File data) throws IOException
	{
		try(FileInputStream fis = new FileInputStream(data))
		{
			return createExternalObject(oid, typeStr, fis);
		}
	}
	
	public ExternalObject setShowStatus(ExternalObject o, boolean showStatus)
	{
		// Only objects of type 0 are changed: the first content byte is set to 1 or 0 and written
		// back with setBytes. Objects of any other type are returned untouched.
		if(o.getObjectType() == 0)
		{
			byte[] b = o.getBytes(false);
			b[0] = showStatus ? (byte)1 : (byte)0;
			o.setBytes(b, 0);
		}
		return o;
	}

	public ExternalObject createExternalObject(int oid, String typeStr, InputStream data) throws IOException
	{
		return createExternalObject(OIDUtils.getFrom(oid), typeStr, data);
	}

	public ExternalObject createExternalObject(ObjectID oid, String typeStr, InputStream data) throws IOException
	{
		// A null stream yields a null object rather than an exception.
		if(data == null)
			return null;

		// An unrecognised or null typeStr leaves type at 0 with no prefix, so the raw bytes are
		// stored as read.
		byte[] prefix = null;
		int type = 0;
		if("constraint".equals(typeStr))
		{
			type = EO_EXTERNAL_CONSTRAINT;
		}
		else if("data-file".equals(typeStr))
		{
			type = EO_DATA_FILE;
		}
		else if("image-data".equals(typeStr))
		{
			type = EO_IMAGE_DATA;
			prefix = new byte[] { 0, 2, 0, 0 };
		}
		else if("file".equals(typeStr))
		{
			type = EO_SIMPLE_FILE;
		}
		else if("xml".equals(typeStr))
		{
			type = EO_OGLML_DESCRIPTOR;
			// Only the exact string true turns compression on; prefix byte 4 marks compressed
			// content, and 3 below marks plain content.
			if("true".equals(System.getProperty("compress-oglml")))
			{
				prefix = new byte[] { 4 };
				final ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
				final GZIPOutputStream gos = new GZIPOutputStream(zipBytes);
				try (BufferedInputStream fis = new BufferedInputStream(data)) {
					int bytesRead = -1;
					final byte[] inBytes = new byte[1024];
					while(true)
					{
						bytesRead = fis.read(inBytes);
						if(bytesRead <0)
							break;
						if(bytesRead > 0)
						{
							gos.write(inBytes, 0, bytesRead);
						}
					}
					// finish writes the gzip trailer, so zipBytes holds a complete gzip stream
					// before it becomes the new input.
					gos.finish();
				}
				finally
				{
					gos.close();
				}
				// The compressed bytes replace the original stream, so the copy loop below appends
				// them after the prefix byte.
				data = new ByteArrayInputStream(zipBytes.toByteArray());
				zipBytes.close();
			}
			else
			{
				prefix = new byte[] { 3 };
			}
		}

        final ObjectID ffoid = oid;
        final int fftype = type;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(prefix != null)
			baos.write(prefix);
		try (BufferedInputStream fis = new BufferedInputStream(data)) {
			int bytesRead = -1;
			final byte[] inBytes = new byte[1024];
			while(true)
			{
				bytesRead = fis.read(inBytes);
				// A negative count marks end of stream; the try block closes the stream before the
				// object is built.
				if(bytesRead <0)
					break;
				if(bytesRead > 0)
				{
					baos.write(inBytes, 0, bytesRead);
				}
			}
		}
		final ExternalObject eo = new ExternalObject(ffoid, fftype);
		eo.setBytes(baos.toByteArray(), 0);
		return eo;
	}
}
