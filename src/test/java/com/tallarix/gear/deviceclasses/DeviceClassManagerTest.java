/*
 * Exercises DeviceClassManager through DashboardSettings. Each test opens a frame from a resource
 * or a card file, polls until the manager lists the frame's devices under their declared class,
 * and checks that the class device it hands out points at the real device. The first test also
 * writes through the class device, sees the change on the real device, then closes the frame and
 * sees the class emptied. The second test rewrites the card's class and reloads the card. Checks
 * go through await because the manager learns of devices on the notification thread.
 */
package com.tallarix.gear.deviceclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.FileCollectionGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Open devices are grouped by the classes they declare (param 0xFF16), and a class device
 * retargets the class params of the chosen device.
 */
public class DeviceClassManagerTest
{
	/**
	 * Gives each test a fresh folder for its card file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void openDevicesAreGroupedAndRetargeted() throws Exception
	{
		DashboardSettings settings = DashboardSettings.getFrameConnectionManager();
		DeviceClassManager classes = settings.getDeviceClassManager();
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("equipmentType", "opengear");
		cs.setPersistentSetting("connectionType", "TEST");
		// The TEST connection reads two-card-frame.xml from the test classpath; slot 2 is expected
		// to be the only device of class Router and none of class Test.
		cs.setPersistentSetting("file", new File(getClass().getResource("/two-card-frame.xml").toURI()).getPath());
		GearFrame frame = settings.openConnection(cs);
		RetargetDevice service = null;
		try
		{
			Device router = frame.getDevices().get(2);
			// Waits before comparing, because grouping can finish after openConnection returns.
			await(() -> classes.getDevices("Router").length == 1);
			assertArrayEquals(new Device[] {router}, classes.getDevices("Router"));
			assertEquals(0, classes.getDevices("Test").length);

			service = classes.getClassDevice("Router", true);
			// The class device is registered under "services." plus the class name, so locating
			// that path yields the very same object.
			assertTrue(service == settings.locateDevice("services.Router"));
			assertTrue(router == service.getRealDevice());
			// Class params are addressed by names prefixed with the class name; the next assertion
			// shows that a plain OID such as 0x0201 is not reachable through the class device.
			Param<?> gain = service.getParam(OIDUtils.getFrom("Router.gain"));
			assertEquals("7", gain.getValueAsString());
			assertEquals(null, service.getParam(OIDUtils.getFrom(0x0201)));
			// The real device's param is read straight after the request with no waiting, so the
			// change must already show on the same-named param of the real device.
			gain.requestChange(9);
			assertEquals("9", router.getParam(OIDUtils.getFrom("Router.gain")).getValueAsString());
		}
		finally
		{
			settings.closeFrame(frame, 0);
		}
		// Closing the frame must also close the class device handed out earlier, and the class
		// must then empty.
		assertTrue(service.isClosed());
		await(() -> classes.getDevices("Router").length == 0);
	}

	/** Device events reach the class manager on the global notification thread. */
	private static void await(Callable<Boolean> check) throws Exception
	{
		// Polls every 20 ms and fails with "timed out" once 5 s pass without the check becoming
		// true; exceptions from the check propagate.
		for (long end = System.currentTimeMillis() + 5000; !check.call(); Thread.sleep(20))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void deviceThatLeavesClassIsNoLongerItsClassDevice() throws Exception
	{
		DashboardSettings settings = DashboardSettings.getFrameConnectionManager();
		DeviceClassManager classes = settings.getDeviceClassManager();
		File card = tmp.newFile("card.ogd");
		// A one-card file whose 0xFF16 value Mixer_1.0 puts the card in class Mixer, with one
		// class param, Mixer.gain.
		String xml = "<card slot='1' online='true' status='0' statustext='OK'><params><param oid='0xFF16' type='STRING' value='Mixer_1.0'/>"
			+ "<param oid='Mixer.gain' type='INT16' access='1' value='3'/></params><statsmenu/><configmenu/></card>";
		Files.write(card.toPath(), xml.getBytes("UTF-8"));
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		// A FILECOLLECTION frame with the single slot 1, read from cardFile1.
		String[] s = {"equipmentType", "opengear", "connectionType", "FILECOLLECTION", "node-id", "mixers", "slotList", "1",
			"cardFile1", card.getPath()};
		for (int i = 0; i < s.length; i += 2)
		{
			cs.setPersistentSetting(s[i], s[i + 1]);
		}
		FileCollectionGearFrame frame = (FileCollectionGearFrame) settings.openConnection(cs);
		try
		{
			await(() -> classes.getClassDevice("Mixer", true) != null);
			assertTrue(classes.getClassDevice("Mixer", true).getRealDevice() == frame.getDevices().get(1));
			// Changing the declared class to Router and reloading slot 1 must remove the device
			// from Mixer, after which no Mixer class device is offered.
			Files.write(card.toPath(), xml.replace("Mixer_1.0", "Router_1.0").getBytes("UTF-8"));
			frame.reload(1);
			await(() -> classes.getDevices("Mixer").length == 0);
			assertEquals(null, classes.getClassDevice("Mixer", true));
		}
		finally
		{
			settings.closeFrame(frame, 0);
		}
	}
}
