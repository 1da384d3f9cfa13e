/*
 * Serves the cards of two-card-frame.xml from a FileGearFrame through share servers on a free
 * loopback port, and opens client frames for them through DashboardSettings. The tests check OGP
 * reads and changes in both directions, restores between devices, a JSON share's listener
 * following its card's online state, and JSON password handling for a whole shared frame. Every
 * client frame goes into clients so that tearDown closes it, and tearDown closes any server a test
 * set before closing the served frame. Remote changes arrive asynchronously, so checks go through
 * await with a 15 s limit.
 */
package com.tallarix.gear.sharecentre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.datasafe.MultiSetRestore;
import com.tallarix.gear.datasafe.OgpFrameRestore;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.IConnectableGearFrame.ConnectionResponse;
import com.tallarix.gear.device.OgpDevice;
import com.tallarix.gear.device.json.JsonGearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IFileUploadDialog;
import com.tallarix.standin.StandInOgpShareServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The cards of two-card-frame.xml served over OGP and JSON on a free loopback port, read by the
 * frames the program opens for such a server.
 */
public class ShareServerTest
{
	private FileGearFrame served;
	private final List<GearFrame> clients = new ArrayList<GearFrame>();
	private IGearProxyServer ogpServer;
	private FrameShareServer frameServer;
	/**
	 * Found free in setUp by binding port 0; the socket is released so a server can bind the same
	 * number.
	 */
	private int port;

	@Before
	public void setUp() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(getClass().getResource("/two-card-frame.xml").toURI()).getPath());
		served = new FileGearFrame(cs);
		try (ServerSocket probe = new ServerSocket(0))
		{
			port = probe.getLocalPort();
		}
	}

	@After
	public void tearDown()
	{
		for (GearFrame f : clients)
		{
			DashboardSettings.getFrameConnectionManager().closeFrame(f, 0);
		}
		if (ogpServer != null)
		{
			ogpServer.close();
		}
		if (frameServer != null)
		{
			frameServer.close();
		}
		served.closeGearFrame(0);
	}

	/**
	 * Builds a TCP connection to the loopback port; the node-id carries the port number.
	 */
	private GearFrame connect(String equipmentType) throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		String[] s = {"equipmentType", equipmentType, "connectionType", "TCP", "address", "127.0.0.1", "port", "" + port,
			"node-id", "share-" + port, "node-name", "Shared"};
		for (int i = 0; i < s.length; i += 2)
		{
			cs.setPersistentSetting(s[i], s[i + 1]);
		}
		GearFrame frame = DashboardSettings.getFrameConnectionManager().openConnection(cs);
		clients.add(frame);
		return frame;
	}

	/**
	 * Polls every 50 ms for up to 15 s and names what it awaited in the failure; a null result
	 * from the check counts as false.
	 */
	private static void await(String what, Callable<Boolean> check) throws Exception
	{
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			if (Boolean.TRUE.equals(check.call()))
			{
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Gives null until the device exists and has initialized, so await checks can test for null.
	 */
	private static Param<?> gain(Device d)
	{
		return (d != null && d.isInitialized()) ? d.getParam(OIDUtils.getFrom(0x0201)) : null;
	}

	private static String gainValue(Device d)
	{
		Param<?> p = gain(d);
		return p == null ? null : p.getValueAsString();
	}

	/** Shares card 1 over OGP and waits for the TCP frame to have read it. */
	private Device shareCardOverOgp() throws Exception
	{
		// Kept in the field so that tearDown closes it.
		ogpServer = new OgpShareServer(port);
		ogpServer.shareDevice(1, served.getDevices().get(1));
		GearFrame client = connect("opengear");
		// The client's card counts as read only once its gain param is present.
		await("the shared card", () -> gain(client.getDevices().get(1)) != null);
		return client.getDevices().get(1);
	}

	@Test
	public void ogpClientReadsCardAndChangesReachServedDevice() throws Exception
	{
		Device card = shareCardOverOgp();
		// The client side is an OgpDevice carrying the served card's name, values and config menu.
		assertTrue(card instanceof OgpDevice);
		assertEquals("Test Card", card.getDeviceName());
		assertEquals("42", gainValue(card));
		assertEquals("On", card.getParam(OIDUtils.getFrom(0x0202)).getValueAsString());
		assertEquals("Setup", card.getConfigMenu().iterator().next().getName());

		// Changes travel both ways: from the client to the served card, then from the served card
		// to the client.
		gain(card).requestChange(55);
		await("the change on the served card", () -> "55".equals(gainValue(served.getDevices().get(1))));
		served.getDevices().get(1).getParam(OIDUtils.getFrom(0x0201)).requestChange(12);
		await("the served change at the client", () -> "12".equals(gainValue(card)));
	}

	@Test
	public void multiSetRestoreCopiesSourceValuesToDestination() throws Exception
	{
		Device card = shareCardOverOgp();
		MultiSetRestore restore = new MultiSetRestore("restore");
		// The served card in slot 2 is the source and the client's card the destination, which
		// makes one unit of work.
		restore.addDevice(served.getDevices().get(2), new Device[] {card});
		assertEquals(1, restore.getTotalWork());
		restore.runRestore(evt -> { });
		assertTrue(!restore.exceptionsHappened());
		// After the restore, the served slot 1 must have gain 10 and 0x0202 On.
		await("the restored value", () -> "10".equals(gainValue(served.getDevices().get(1))));
		assertEquals("On", served.getDevices().get(1).getParam(OIDUtils.getFrom(0x0202)).getValueAsString());
	}

	@Test
	public void frameRestoreIsSentToTheControllerWithoutBeingWrittenFirst() throws Exception
	{
		// This server also shares slot 0, so the client sees a device there as well as the card in
		// slot 1.
		ogpServer = new StandInOgpShareServer(port, 0, "Frame", "frame", new HashMap<>());
		ogpServer.shareDevice(0, served.getDevices().get(2));
		ogpServer.shareDevice(1, served.getDevices().get(1));
		GearFrame client = connect("opengear");
		await("both cards", () -> gain(client.getDevices().get(1)) != null && client.getDevices().get(0) instanceof OgpDevice);
		OgpFrameRestore restore = new OgpFrameRestore("restore", client, false);
		restore.addDevice(client.getDevices().get(1), new Device[] {client.getDevices().get(1)});
		// Starts as a failure, so the assertion fails unless sendFile ran the sender and stored
		// its outcome.
		IOException[] failure = {new IOException("not sent")};
		// The dialog runs the sender synchronously on this thread and keeps its exception; its
		// other methods do nothing.
		restore.sendRestore(new IFileUploadDialog()
		{
			public String sendFile(IFileSender sender)
			{
				sender.setDialog(this);
				sender.run();
				failure[0] = sender.getException();
				return null;
			}
			public boolean isCancelled() { return false; }
			public void updateStatus(String text) { }
			public void updateProgress(int bytesSent) { }
			public void updatePercent(int percent) { }
			public void setCancelEnabled(boolean enabled) { }
			public void cancel() { }
			public boolean isVisible() { return true; }
			public void setVisible(boolean b) { }
			public String getStatus() { return null; }
		});
		assertNull(failure[0]);
	}

	@Test
	public void jsonShareListensAgainWhenItsCardComesBackOnline() throws Exception
	{
		// A device at slot 5 of the served frame that reports itself initialized; refreshAll only
		// announces a change.
		Device card = new Device(5, served)
		{
			public void reboot() { }
			public void refreshAll() { notifyDeviceChanged(); }
			public boolean isInitialized() { return true; }
		};
		ogpServer = new JsonShareServer(port);
		ogpServer.shareDevice(5, card);
		// Taking the card offline must stop the JSON share from accepting connections, and
		// bringing it back online must start it listening again.
		card.setOnline(false);
		await("the share to stop listening", () -> !listening());
		// the card stays offline a while, so the old accept thread has ended
		Thread.sleep(500);
		card.setOnline(true);
		await("the share to listen again", this::listening);
	}

	/**
	 * True when a TCP connect to the port succeeds; the socket is closed at once.
	 */
	private boolean listening()
	{
		try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (IOException e) { return false; }
	}

	@Test
	public void jsonClientNeedsPasswordAndSeesEveryCardOfSharedFrame() throws Exception
	{
		// Shares the whole frame over JSON, protected by a password.
		frameServer = new FrameShareServer(served, port, FrameShareServer.ShareProtocol.JSON);
		frameServer.setPassword("secret");
		JsonGearFrame client = (JsonGearFrame) connect("opengear-json");
		// A wrong password must set the force type to BadPassword and leave slot 1 empty.
		client.tryMasterPassword("wrong", false, false, 0);
		await("the refusal", () -> client.getForceType() == ConnectionResponse.BadPassword);
		assertTrue(client.getDevices().get(1) == null);
		// The right password must then bring both cards with their params.
		client.tryMasterPassword("secret", false, false, 0);
		await("both cards", () -> gain(client.getDevices().get(1)) != null && gain(client.getDevices().get(2)) != null);
		assertEquals("42", gainValue(client.getDevices().get(1)));
		assertEquals("Router Card", client.getDevices().get(2).getDeviceName());
	}
}
