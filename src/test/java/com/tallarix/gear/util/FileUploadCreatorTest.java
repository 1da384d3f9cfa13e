/*
 * Runs FileUploadCreator.main on a 3000-byte fw.tar.gz and reads back the fw.bin written beside
 * it. The file starts with "ZPAK", a length of 256, and a CRC16 of the next 248 header bytes.
 * Inside the header, after 16 bytes, come the payload length, the payload CRC16 and a short 1; the
 * payload follows the header.
 */
package com.tallarix.gear.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUploadCreatorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packsPayloadBehindZpakHeader() throws Exception
	{
		byte[] payload = new byte[3000];
		for(int i = 0; i < payload.length; i++)
		{
			// i * 7 truncated to a byte gives varied content, so a shifted or reordered copy would
			// fail the comparison.
			payload[i] = (byte)(i * 7);
		}
		File in = tmp.newFile("fw.tar.gz");
		Files.write(in.toPath(), payload);
		FileUploadCreator.main(new String[] {in.getPath()});
		File out = new File(tmp.getRoot(), "fw.bin");

		try(DataInputStream dis = new DataInputStream(new FileInputStream(out)))
		{
			byte[] magic = new byte[4];
			dis.readFully(magic);
			assertEquals("ZPAK", new String(magic, "UTF-8"));
			// 4 magic bytes + 2 length bytes + 2 CRC bytes + 248 header bytes = 256.
			assertEquals(256, dis.readUnsignedShort());
			short headerCrc = dis.readShort();
			byte[] header = new byte[248];
			dis.readFully(header);
			assertEquals(headerCrc, (short)Crc16.getCrc(header, 0, header.length, 0));
			DataInputStream hdr = new DataInputStream(new java.io.ByteArrayInputStream(header));
			hdr.skipBytes(16);
			assertEquals(payload.length, hdr.readInt());
			assertEquals((short)Crc16.getCrc(payload, 0, payload.length, 0), hdr.readShort());
			assertEquals(1, hdr.readShort());
			byte[] rest = dis.readAllBytes();
			assertArrayEquals(payload, rest);
		}
	}
}
