/*
 * Opens opengear frames through DashboardSettings' connection manager from a saved frame XML, and
 * checks the cards, params, menus and values that load. It writes backups and single-card files
 * with DeviceSaver and loads them back, and builds OgpFrameRestore binaries whose content is
 * parsed byte by byte. Every frame opened is recorded in frames and closed after each test, while
 * TemporaryFolder removes the written files.
 */
package com.tallarix.gear.datasafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.AlarmTable;
import com.tallarix.gear.param.ConstraintIntRange;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Frames opened from saved files (TEST and FILECOLLECTION), backups written by DeviceSaver, and
 * the binary restore file of OgpFrameRestore.
 */
public class FrameFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Frames loaded directly through DeviceSaver are added here too, so tearDown closes them as
	 * well.
	 */
	private final List<GearFrame> frames = new ArrayList<GearFrame>();

	@After
	public void tearDown()
	{
		for (GearFrame f : frames)
		{
			DashboardSettings.getFrameConnectionManager().closeFrame(f, 0);
		}
	}

	/** Opens a frame through DashboardSettings; extra settings come as name, value pairs. */
	static GearFrame open(List<GearFrame> frames, String... settings) throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("node-name", "Frame");
		// Settings must come in pairs. A trailing name without a value throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
		{
			cs.setPersistentSetting(settings[i], settings[i + 1]);
		}
		GearFrame frame = DashboardSettings.getFrameConnectionManager().openConnection(cs);
		// The frame is recorded before any assertion can fail, so tearDown still closes it.
		frames.add(frame);
		return frame;
	}

	static String framePath() throws Exception
	{
		return new File(FrameFileTest.class.getResource("/two-card-frame.xml").toURI()).getPath();
	}

	static String value(Device d, int oid)
	{
		return d.getParam(OIDUtils.getFrom(oid)).getValueAsString();
	}

	@Test
	public void frameFileOpensAsCardsWithParamsMenusAndValues() throws Exception
	{
		GearFrame frame = open(frames, "connectionType", "TEST", "file", framePath());
		assertTrue(frame instanceof FileGearFrame);
		assertEquals("Two Card Frame", frame.getName());
		Device card = frame.getDevices().get(1);
		assertTrue(card instanceof XMLDevice);
		assertEquals("Test Card", card.getDeviceName());
		assertEquals("42", value(card, 0x0201));
		assertEquals("On", value(card, 0x0202));
		assertEquals("2.5", value(card, 0x0203));
		OidMenu setup = card.getConfigMenu().iterator().next();
		assertEquals("Setup", setup.getName());
		assertArrayEquals(new ObjectID[] {OIDUtils.getFrom(0x0201), OIDUtils.getFrom(0x0202), OIDUtils.getFrom(0x0203)},
			setup.getOids());
		assertEquals("7", frame.getDevices().get(2).getParam(OIDUtils.getFrom("Router.gain")).getValueAsString());
	}

	@Test
	public void backupOfFrameLoadsBackWithChangedValues() throws Exception
	{
		GearFrame frame = open(frames, "connectionType", "TEST", "file", framePath());
		// The changed value must appear in the backup, which proves the dump writes current values
		// rather than the ones first read.
		frame.getDevices().get(1).getParam(OIDUtils.getFrom(0x0201)).requestChange(77);
		File backup = tmp.newFile("backup.xml");
		assertTrue(DeviceSaver.dumpFrame(backup.getPath(), frame, false));

		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", backup.getPath());
		GearFrame loaded = DeviceSaver.loadFrame(cs);
		frames.add(loaded);
		Device card = loaded.getDevices().get(1);
		assertEquals("77", value(card, 0x0201));
		assertEquals("On", value(card, 0x0202));
		assertEquals("2.5", value(card, 0x0203));
		assertEquals(3, card.getConfigMenu().iterator().next().getOids().length);
		assertEquals("Router Card", loaded.getDevices().get(2).getDeviceName());
	}

	@Test
	public void fileCollectionLoadsOneSavedCardPerFile() throws Exception
	{
		GearFrame frame = open(frames, "connectionType", "TEST", "file", framePath());
		// Sized three so that the index matches the slot number. Index 0 is unused.
		String[] files = new String[3];
		for (int slot = 1; slot <= 2; slot++)
		{
			files[slot] = tmp.newFile("card" + slot + ".ogd").getPath();
			assertTrue(DeviceSaver.dumpDevice(files[slot], frame.getDevices().get(slot), false));
		}
		// Slots 3 and 4 load the files saved from slots 1 and 2, so the values of slot 1 must
		// appear at slot 3.
		GearFrame collection = open(frames, "connectionType", "FILECOLLECTION", "node-id", "cards",
			"slotList", "3,4", "cardFile3", files[1], "cardFile4", files[2]);
		assertTrue(collection instanceof FileCollectionGearFrame);
		assertEquals("42", value(collection.getDevices().get(3), 0x0201));
		assertEquals("Router Card", collection.getDevices().get(4).getDeviceName());
	}

	@Test
	public void restoreFileIsValidUploadWithParamValues() throws Exception
	{
		GearFrame frame = open(frames, "connectionType", "TEST", "file", framePath());
		Device card = frame.getDevices().get(1);
		OgpFrameRestore restore = new OgpFrameRestore("restore", frame, false);
		restore.addDevice(card, new Device[] {card});
		File file = tmp.newFile("restore.bin");
		restore.writeToFile(file);

		FileUpload upload = new FileUpload(file);
		// The upload content is everything after the first 256 bytes of the file.
		assertEquals(file.length() - 256, upload.getContentLength());
		byte[] content;
		try (InputStream in = upload.createContentInputStream())
		{
			content = in.readAllBytes();
		}
		// The first content byte is the config count, one for the single device added.
		assertEquals(1, content[0]);
		// OID 0x0201, one length byte, INT16 value 42
		assertTrue(indexOf(content, new byte[] {0x02, 0x01, 2, 0, 42}) > 0);
	}

	@Test
	public void alarmTableWhoseLastEntryHasNoTextLoads() throws Exception
	{
		File file = tmp.newFile("alarms.xml");
		// The alarm table constraint ends with an entry that has no text after it. Loading must
		// still count two alarms.
		Files.write(file.toPath(), ("<frame name=\"Alarms\" sourceid=\"alarms\"><cards><card slot=\"1\" online=\"true\" status=\"0\" statustext=\"\"><params>"
			+ "<param oid=\"0x0105\" access=\"0\" name=\"Product\" type=\"STRING\" value=\"Alarm Card\"/>"
			+ "<param oid=\"0x0204\" access=\"0\" name=\"Status\" type=\"INT32\" value=\"0\" constrainttype=\"ALARM_TABLE\" constraint=\"0;1;Lock;1;2\"/>"
			+ "</params><statsmenu/><configmenu/></card></cards></frame>").getBytes("UTF-8"));
		GearFrame frame = open(frames, "connectionType", "TEST", "file", file.getPath());
		Param<?> status = frame.getDevices().get(1).getParam(OIDUtils.getFrom(0x0204));
		assertEquals(2, ((AlarmTable) status.getConstraint()).getAlarmCount());
	}

	@Test
	public void restoreFileSkipsA256ByteValueAndKeepsTheBlockParseable() throws Exception
	{
		// A 255-character label. Since each entry's length field is a single byte, the test
		// expects this value to be left out while the block stays parseable.
		StringBuilder label = new StringBuilder();
		for (int i = 0; i < 255; i++)
			label.append('x');
		File file = tmp.newFile("long.xml");
		Files.write(file.toPath(), ("<frame name=\"Long\" sourceid=\"long\"><cards><card slot=\"1\" online=\"true\" status=\"0\" statustext=\"\"><params>"
			+ "<param oid=\"0x0105\" access=\"0\" name=\"Product\" type=\"STRING\" value=\"Long Card\"/>"
			+ "<param oid=\"0x010B\" access=\"0\" name=\"Version\" type=\"STRING\" value=\"1.0\"/>"
			+ "<param oid=\"0x0300\" access=\"1\" name=\"Label\" type=\"STRING\" maxlength=\"255\" value=\"" + label + "\"/>"
			+ "<param oid=\"0x0301\" access=\"1\" name=\"Gain\" type=\"INT16\" value=\"42\"/>"
			+ "</params><statsmenu/><configmenu/></card></cards></frame>").getBytes("UTF-8"));
		GearFrame frame = open(frames, "connectionType", "TEST", "file", file.getPath());
		Device card = frame.getDevices().get(1);
		OgpFrameRestore restore = new OgpFrameRestore("restore", frame, false);
		restore.addDevice(card, new Device[] {card});
		File out = tmp.newFile("long.bin");
		restore.writeToFile(out);
		byte[] content;
		try (InputStream in = new FileUpload(out).createContentInputStream())
		{
			content = in.readAllBytes();
		}
		// config count, config length, one slot, three length-prefixed strings, block type, block
		// length; then entries of oid(2) len(1) value(len).
		int at = 1 + 4 + 1 + 2;
		// Each string is skipped as its length byte plus that many bytes. For example, a length
		// byte of 7 at offset 8 moves the cursor to 16.
		for (int i = 0; i < 3; i++)
			at += 1 + (content[at] & 0xFF);
		// The block header is a 2-byte type and a 4-byte big-endian length, so the entries run
		// from at + 6 to that plus the length. For example, a header at 40 with a length of 20
		// gives entries from 46 to 66.
		int end = at + 6 + ByteBuffer.wrap(content, at + 2, 4).getInt();
		at += 6;
		List<Integer> oids = new ArrayList<Integer>();
		while (at < end)
		{
			// Reads the OID as two big-endian bytes. The entry is then skipped as 3 header bytes
			// plus its one-byte length, so 0x03 0x01 0x02 moves the cursor by 5.
			oids.add(((content[at] & 0xFF) << 8) | (content[at + 1] & 0xFF));
			at += 3 + (content[at + 2] & 0xFF);
		}
		// Landing exactly on the block end shows the entry lengths add up, with no overrun and no
		// stray bytes.
		assertEquals(end, at);
		assertTrue(oids.toString(), oids.contains(0x0301) && !oids.contains(0x0300));
	}

	@Test
	public void paramWithItsOwnConstraintBesideItsBaseSavesThatConstraint() throws Exception
	{
		GearFrame frame = open(frames, "connectionType", "TEST", "file", framePath());
		Param<?> gain = frame.getDevices().get(1).getParam(OIDUtils.getFrom(0x0201));
		// The linked copy at 0x0299 gets its own 0 to 10 integer range in place of the constraint
		// it took from the base param. The dump must write that range.
		Param<?> copy = gain.createLinkedCopy(gain.getParamOwner(), OIDUtils.getFrom(0x0299), null, false);
		copy.replaceConstraint(copy.getConstraint(), new ConstraintIntRange(0, 10));
		Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("param");
		DeviceSaver.dumpConstraint(elem, copy);
		assertEquals("INT_RANGE", elem.getAttribute("constrainttype"));
	}

	@Test
	public void cardDataFileBesideTheFrameKeepsItsObjectType() throws Exception
	{
		// The frame file is copied into a fresh folder so that the card data file can sit beside
		// it.
		File dir = tmp.newFolder("frame");
		File frameFile = new File(dir, "frame.xml");
		Files.copy(new File(framePath()).toPath(), frameFile.toPath());
		// type 0x00F0 (a constraint object) followed by one content byte
		Files.write(new File(dir, "file0x9.carddata").toPath(), new byte[] {0x00, (byte) 0xF0, 1});
		GearFrame frame = open(frames, "connectionType", "TEST", "file", frameFile.getPath());
		Device card = frame.getDevices().get(1);
		// The 9 requested matches the 0x9 in the file name, and the two leading bytes 0x00 0xF0
		// read big endian give 240.
		assertEquals(240, card.getExternalObject(9, false, false).getObjectType());
	}

	private static int indexOf(byte[] data, byte[] part)
	{
		// The loop bound keeps i + j within data. An empty part matches at 0, and no match returns
		// -1.
		for (int i = 0; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i + j] == part[j])
			{
				j++;
			}
			if (j == part.length)
			{
				return i;
			}
		}
		return -1;
	}
}
