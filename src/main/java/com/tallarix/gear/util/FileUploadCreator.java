/*
 * Wraps a payload in a ZPAK image: a magic string, header length and header CRC, then a fixed-size
 * header describing the payload and target product names, then the payload bytes unchanged. The
 * File and stream overloads only work out the payload length and CRC-16 the header needs. They
 * then hand off to the five-argument writeFile, which builds the header in memory first so its own
 * CRC can precede it. main converts one file, taking the input and output paths from its
 * arguments.
 */
package com.tallarix.gear.util;

import com.tallarix.gear.ogp.FileUpload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUploadCreator
{
	public void writeFile(String[] products, File input, File output) throws IOException
	{
		File parent = output.getParentFile();
		if(parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
			fis = new FileInputStream(input);
			// The CRC pass consumes the first stream, so the file is reopened to copy its content.
			short crc = (short)Crc16.getCrc(fis, (int)input.length());
			fis.close();
			fis = new FileInputStream(input);
			fos = new FileOutputStream(output);
			writeFile(products, fis, fos, (int)input.length(), crc);
		}
		finally
		{
			if(fis != null)
			{
				try {fis.close();} catch (Exception e) {}
			}
			if(fos != null)
			{
				try {fos.close();} catch (Exception e) {}
			}
		}
	}

	public void writeFile(String[] products, InputStream is, OutputStream os) throws IOException
	{
		// The whole stream is buffered because its length and CRC must be known before the header
		// can be written.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] input = new byte[1024];
		int amountRead = is.read(input);
		while(amountRead >= 0)
		{
			content.write(input, 0, amountRead);
			amountRead = is.read(input);
		}
		byte[] cb = content.toByteArray();
		content.close();
		content = null;
		writeFile(products, new ByteArrayInputStream(cb), os, cb.length, (short)Crc16.getCrc(cb, 0, cb.length, 0));
	}

	public void writeFile(String[] products, InputStream is, OutputStream os, int length, short crc16) throws IOException
	{
		// write the header into a temp bytearray.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int curtime = (int)(System.currentTimeMillis()/1000);

		// The fixed fields take 24 bytes: time in seconds, a zero byte, the order byte, a zero
		// short, the value 65535, a zero int, payload length, payload CRC and product count.
		dos.writeInt(curtime); // time stamp
		dos.write(0);
		dos.write(FileUpload.FORWARD_ORDER);
		dos.writeShort(0);

		dos.writeInt(65535);
		dos.writeInt(0);
		dos.writeInt(length);
		dos.writeShort(crc16);
		dos.writeShort((short)products.length);
		// Each name becomes a 16-byte zero-filled slot holding at most 15 UTF-8 bytes, so every
		// slot ends in a zero byte; for example, ut fills 2 bytes followed by 14 zeros.
		for(String str : products)
		{
			byte[] charData = str.getBytes("UTF-8");
			int charDataLength = charData.length;
			if(charDataLength > 15)

			{
				byte[] newCharData = new byte[16];
				System.arraycopy(charData, 0, newCharData, 0, 15);
				charData = newCharData;
			}
			else
			{
				byte[] newCharData = new byte[16];
				System.arraycopy(charData, 0, newCharData, 0, charData.length);
				charData = newCharData;
			}

			dos.write(charData);
		}
		// Pads the product area to 224 bytes, so one product adds 208 zero bytes and the header
		// comes to 248 bytes.
		byte[] unusedProducts = new byte[224 - (products.length*16)];
		dos.write(unusedProducts);


		byte[] headerBytes = baos.toByteArray();
		dos.close();
		baos.close();
		baos = null;

		dos = new DataOutputStream(os);
		dos.write("ZPAK".getBytes("UTF-8"));	// magic
		dos.writeShort(FileUpload.HEADER_LENGTH);  // header length
		// This CRC covers only the header bytes; the payload's own CRC sits inside the header.
		dos.writeShort((short)Crc16.getCrc(headerBytes, 0, headerBytes.length, 0));
		dos.write(headerBytes);
		System.out.println(headerBytes.length);
		byte[] input = new byte[1024];
		// The payload follows the header as is; neither stream is closed by this method.
		int amountRead = is.read(input);
		while(amountRead >= 0)
		{
			dos.write(input, 0, amountRead);
			amountRead = is.read(input);
		}
	}

	public static void main(String[] args)
	{
		String path1 = "C:\\Data\\build\\packaged-8-x\\DB8.5.0_linux.gtk.x86_64.tar.gz";
		String path2 = null;
		if(args.length >= 2)
		{
			path1 = args[0];
			path2 = args[1];
		}
		else if(args.length == 1)
		{
			path1 = args[0];
		}
		// Without an output path, a .tar.gz suffix is swapped for .bin and any other name gets
		// .bin appended, so a.tar.gz becomes a.bin and a.zip becomes a.zip.bin.
		if(path2 == null)
		{
			if(path1.toLowerCase().endsWith(".tar.gz"))
			{
				path2 = path1.substring(0, path1.length() - ".tar.gz".length()) + ".bin";
			}
			else
			{
				path2 = path1 + ".bin";
			}
		}
		FileUploadCreator fc = new FileUploadCreator();
		try
		{
			fc.writeFile(new String[] {"ut"}, new File(path1), new File(path2));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
