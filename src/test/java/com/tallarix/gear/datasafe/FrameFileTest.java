package com.tallarix.gear.datasafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Frames opened from saved files (TEST and FILECOLLECTION), backups written by DeviceSaver, and
 * the binary restore file of OgpFrameRestore.
 */
public class FrameFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		for (int i = 0; i < settings.length; i += 2)
		{
			cs.setPersistentSetting(settings[i], settings[i + 1]);
		}
		GearFrame frame = DashboardSettings.getFrameConnectionManager().openConnection(cs);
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
		String[] files = new String[3];
		for (int slot = 1; slot <= 2; slot++)
		{
			files[slot] = tmp.newFile("card" + slot + ".ogd").getPath();
			assertTrue(DeviceSaver.dumpDevice(files[slot], frame.getDevices().get(slot), false));
		}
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
		assertEquals(file.length() - 256, upload.getContentLength());
		byte[] content;
		try (InputStream in = upload.createContentInputStream())
		{
			content = in.readAllBytes();
		}
		assertEquals(1, content[0]);
		// OID 0x0201, one length byte, INT16 value 42
		assertTrue(indexOf(content, new byte[] {0x02, 0x01, 2, 0, 42}) > 0);
	}

	private static int indexOf(byte[] data, byte[] part)
	{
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
