/*
 * Exercises the main window through its controls against frames served on loopback. Before each
 * test the window is opened. After each test every frame is closed and every window disposed on
 * the event thread, and then any helper frame, SLP responder, share server and file frame the test
 * created is closed. Tests add a frame through Gui, wait for it by name in the window's connection
 * manager, and reach tree nodes by predicates on the node type and card slot.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.device.OgpTcpGearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.standin.StandInFrame;
import com.tallarix.standin.StandInOgpShareServer;
import com.tallarix.standin.StandInSlpResponder;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window's jobs, clicked through its own controls, against the stand-in frame
 * (stubs/frame/frame.xml served on a free loopback port). The window is the applet's form
 * (settings not stored), so nothing is written to the working directory.
 */
public class DashLightTest
{
	private DashLight dash;
	private FileGearFrame source;
	private StandInOgpShareServer server;
	private StandInSlpResponder slp;
	private OgpTcpGearFrame other;

	/**
	 * System properties are shared by the whole JVM, so pointing SLP at loopback, a free UDP port
	 * and a wait of 300 here applies to every test in the class.
	 */
	@BeforeClass
	public static void discoverOnLoopbackOnly() throws Exception
	{
		System.setProperty("slp.address", "127.0.0.1");
		System.setProperty("slp.port", String.valueOf(freeUdpPort()));
		System.setProperty("slp.wait", "300");
	}

	@Before
	public void open() throws Exception
	{
		dash = Gui.openDashLight();
	}

	@After
	public void close() throws Exception
	{
		// Runs on the event thread because it touches Swing windows; the helper frames and servers
		// are closed only after that.
		Gui.edt(() -> {
			dash.closeAllFrames(false);
			for (Window w : Window.getWindows())
				w.dispose();
		});
		if (other != null)
			other.closeGearFrame(0);
		if (slp != null)
			slp.close();
		if (server != null)
			server.close();
		if (source != null)
			source.closeGearFrame(0);
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static int freeUdpPort() throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Serves the stand-in frame's cards (slot 0 = controller) on a free loopback port. */
	private int serve(int maxConnections) throws Exception
	{
		// Loads the frame file into a FileGearFrame, starts the share server, then shares each
		// device under its own slot; maxConnections is passed through, with 1 used to fill the
		// only place in the force-connection test.
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(StandInFrame.DEFAULT_FRAME).getAbsolutePath());
		source = new FileGearFrame(cs);
		int port = freePort();
		server = new StandInOgpShareServer(port, maxConnections, source.getName(), source.getSourceID(), new HashMap<>());
		server.start();
		for (Device d : source.getDevices())
			server.shareDevice(d.getSlot(), d);
		return port;
	}

	private Param<?> controller(int oid)
	{
		// Slot 0's device is taken as the controller; the OID is turned into the params map's key
		// by OIDUtils.getFrom.
		return source.getDevices().get(0).getParams().get(OIDUtils.getFrom(oid));
	}

	/** Add Frame, "Advanced" tab: name, address, port, OK. */
	private GearFrame frame(String name) throws Exception
	{
		// Waits until a frame of that name is in the window's connection manager and returns the
		// first match; the adding itself is done by the caller through Gui.addFrame.
		Gui.await("frame " + name, () -> dash.getFrameConnections().getFrames().stream().anyMatch(f -> f.getName().equals(name)));
		return dash.getFrameConnections().getFrames().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}

	private JTree tree() throws Exception
	{
		return Gui.find(JTree.class, t -> true);
	}

	private static Predicate<Object> card(int slot)
	{
		// Matches a card row by its device's slot; frame and other nodes fail the instanceof test.
		return n -> n instanceof DeviceTreeNode && ((DeviceTreeNode) n).getDevice().getSlot() == slot;
	}

	private static Predicate<Object> frameNode()
	{
		return n -> n instanceof FrameTreeNode;
	}

	/** Right-clicks the first tree node that matches and picks a popup item. */
	private void popup(Predicate<Object> node, String item) throws Exception
	{
		// Clicks 2 pixels inside the row's top-left corner so the point falls on that row.
		Rectangle r = Gui.row(tree(), node);
		Gui.mouse(tree(), r.x + 2, r.y + 2, true);
		Gui.click(item);
	}

	/** Locks the served controller with "secret", adds it as "Locked" and opens its password prompt. */
	private GearFrame askPasswordOfLockedFrame(int port) throws Exception
	{
		// The password value is set before the second controller param, and the frame is added
		// only after both, so the window meets a frame whose status already asks for a password.
		source.getDevices().get(0).requestParamChange(controller(0xFE02), "secret");
		source.getDevices().get(0).requestParamChange(controller(0xFE01), Integer.valueOf(2));
		Gui.addFrame("Locked", "127.0.0.1", String.valueOf(port));
		GearFrame locked = frame("Locked");
		Gui.await("password asked", () -> locked.getStatusText().equals("Frame requires a password"));
		popup(frameNode(), "enter password");
		return locked;
	}

	/**
	 * Adds the served frame as "Bench", opens "lock frame/change password", types "secret" and the
	 * given confirmation, and ticks the check boxes whose text passes.
	 */
	private void fillChangePassword(String confirmation, Predicate<String> tick) throws Exception
	{
		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(serve(0)));
		GearFrame frame = frame("Bench");
		// The lock popup is used only once the frame reports URM state 1 and exposes its master
		// password param.
		Gui.await("URM state", () -> frame.getURMState() == 1 && frame.getMasterPasswordParam() != null);
		popup(frameNode(), "lock frame/change password");
		ChangePasswordPanel panel = Gui.find(ChangePasswordPanel.class, Component::isShowing);
		Gui.edt(() -> {
			List<JTextField> f = Gui.fields(panel);
			// Field 0 gets an Enter key release, and fields 1 and 2 the new password and its
			// confirmation; each box whose text passes is toggled with doClick.
			f.get(0).dispatchEvent(new KeyEvent(f.get(0), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			f.get(1).setText("secret");
			f.get(2).setText(confirmation);
			for (Component c : panel.getComponents())
				if (c instanceof JCheckBox && tick.test(((JCheckBox) c).getText()))
					((JCheckBox) c).doClick();
		});
	}

	/** Right-clicks the tree's background (the system popup) and picks an item. */
	private void backgroundPopup(String item) throws Exception
	{
		JTree tree = tree();
		// Right-clicks 2 pixels in from the tree's bottom-left corner to reach the popup that is
		// not tied to a node.
		Gui.mouse(tree, 2, tree.getHeight() - 2, true);
		Gui.click(item);
	}

	@Test
	public void addFrameByIpShowsFrameAndItsCards() throws Exception
	{
		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(serve(0)));
		frame("Bench");
		Gui.row(tree(), card(1));
		Gui.row(tree(), card(2));
	}

	@Test
	public void addFrameRefusesEmptyNameAddressOrPort() throws Exception
	{
		// Each row leaves one field empty and gives the text its refusal message must contain; no
		// case may leave a frame behind.
		String[][] cases = {{"", "127.0.0.1", "1", "invalid name"}, {"Bench", "", "1", "invalid address"},
				{"Bench", "127.0.0.1", "", "invalid port number"}};
		for (String[] c : cases)
		{
			Gui.addFrame(c[0], c[1], c[2]);
			String message = Gui.answer();
			assertTrue(message, message.contains(c[3]));
		}
		assertTrue(dash.getFrameConnections().getFrames().isEmpty());
	}

	@Test
	public void detectedFrameOpensOnDoubleClick() throws Exception
	{
		int port = serve(0);
		int slpPort = freeUdpPort();
		slp = new StandInSlpResponder(InetAddress.getLoopbackAddress(), slpPort);
		slp.addService(port, "Detected Frame", "standin-detected", "opengear");
		slp.start();
		// Changes the process-wide SLP port to the responder's port; it stays set for tests that
		// run later in this JVM.
		System.setProperty("slp.port", String.valueOf(slpPort));
		Gui.click("Add Frame");
		// Waits for a list with at least one entry, expected to be the detected frame, then
		// selects and clicks it.
		JList<?> list = Gui.find(JList.class, l -> l.getModel().getSize() > 0);
		Gui.edt(() -> list.setSelectedIndex(0));
		Gui.mouse(list, 5, 5, false);
		frame("Detected Frame");
		Gui.row(tree(), card(1));
	}

	@Test
	public void readOnlyStopsEditsInOpenViews() throws Exception
	{
		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(serve(0)));
		Rectangle r = Gui.row(tree(), card(1));
		Gui.mouse(tree(), r.x + 2, r.y + 2, false);
		// The slider shows the card view is open with editors; Read only must remove it and
		// disable Upload, and a second Read only brings it back.
		Gui.find(JSlider.class, s -> true);
		backgroundPopup("Read only");
		Gui.await("editors gone", () -> Gui.present(JSlider.class, s -> true) == null);
		assertTrue(dash.isReadOnly());
		assertFalse(Gui.edt(() -> Gui.present(AbstractButton.class, b -> "Upload".equals(b.getText())).isEnabled()));
		backgroundPopup("Read only");
		Gui.find(JSlider.class, s -> true);
	}

	@Test
	public void treePopupsRenameRemoveUpdateCloseAndCloseAll() throws Exception
	{
		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(serve(0)));
		GearFrame frame = frame("Bench");
		Gui.row(tree(), card(2));
		// The frame row's width before renaming; the longer name must widen row 1, which the test
		// takes as the frame's row.
		int width = Gui.row(tree(), frameNode()).width;

		popup(frameNode(), "rename");
		JOptionPane input = Gui.find(JOptionPane.class, Component::isShowing);
		Gui.edt(() -> Gui.fields(input).get(0).setText("Bench Renamed"));
		Gui.click("OK");
		Gui.await("renamed", () -> frame.getName().equals("Bench Renamed"));
		JTree tree = tree();
		Gui.await("renamed node", () -> tree.getRowBounds(1).width > width);

		popup(card(2), "remove");
		Gui.await("card removed", () -> frame.getDevices().get(2) == null);

		// Stopping the server takes the frame offline, after which update must drop every card
		// from it.
		server.close();
		Gui.await("frame offline", () -> !frame.isOnline());
		popup(frameNode(), "update");
		Gui.await("dead cards closed", () -> !frame.getDevices().iterator().hasNext());

		popup(frameNode(), "close");
		Gui.await("frame closed", () -> !dash.getFrameConnections().getFrames().contains(frame));

		// The closed server's port is reused: the test only needs the frame to appear under its
		// name before Close all removes it.
		Gui.addFrame("Again", "127.0.0.1", String.valueOf(server.getListenPort()));
		GearFrame again = frame("Again");
		backgroundPopup("Close all");
		Gui.await("all closed", () -> !dash.getFrameConnections().getFrames().contains(again));
	}

	@Test
	public void forceConnectionTakesTheOnlyPlaceAndPasswordPromptUnlocks() throws Exception
	{
		// With room for one connection, the Other client takes it, so Bench is first refused and
		// then forced in.
		int port = serve(1);
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("node-name", "Other");
		cs.setPersistentSetting("address", "localhost");
		cs.setPersistentSetting("port", String.valueOf(port));
		other = new OgpTcpGearFrame(cs);
		Gui.await("other client connected", () -> other.isOnline() && other.getURMState() == 1);

		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(port));
		GearFrame frame = frame("Bench");
		Gui.await("refused", () -> frame.getStatusText().equals("Max connections exceeded"));
		popup(frameNode(), "force connection");
		Gui.await("forced in", () -> frame.isOnline() && frame.getURMState() == 1);
		popup(frameNode(), "close");

		GearFrame locked = askPasswordOfLockedFrame(port);
		// The first Gui.answer confirms the prompt; for the wrong password a second one reads the
		// refusal, and the secret must leave the frame at URM state 2.
		for (String password : new String[] {"wrong", "secret"})
		{
			JPasswordField field = Gui.find(JPasswordField.class, Component::isShowing);
			Gui.edt(() -> field.setText(password));
			Gui.answer();
			if (password.equals("wrong"))
				assertTrue(Gui.answer().contains("The password you entered is incorrect"));
		}
		Gui.await("unlocked", () -> locked.isOnline() && locked.getURMState() == 2);
	}

	@Test
	public void lockFrameAndChangePasswordSetsTheController() throws Exception
	{
		fillChangePassword("secret", box -> true);
		Gui.answer();
		// With all boxes ticked, the controller must end with the password in 0xFE02, 2 in 0xFE01
		// and 1 in 0xFE03.
		Gui.await("controller locked", () -> "secret".equals(controller(0xFE02).getValueAsString(0))
				&& ((Number) controller(0xFE01).getValue(0)).intValue() == 2
				&& ((Number) controller(0xFE03).getValue(0)).intValue() == 1);
	}

	@Test
	public void aboutShowsVersionOnLogoDoubleClick() throws Exception
	{
		// The logo panel is found by its class's simple name; a click on it must bring up the
		// version text.
		JPanel logo = Gui.find(JPanel.class, p -> p.getClass().getSimpleName().equals("LogoPanel"));
		Gui.mouse(logo, 5, 5, false);
		String about = Gui.answer();
		assertTrue(about, about.contains("DashBoard Lite version " + DashLight.version));
	}

	@Test
	public void changePasswordRefusesAConfirmationThatDiffers() throws Exception
	{
		// Only the master password box is ticked, and the confirmation differs from "secret" by
		// two swapped letters.
		fillChangePassword("secert", "Change master password"::equals);
		// nothing is sent before OK
		String before = controller(0xFE02).getValueAsString(0);
		// The first answer presses OK, the second reads the mismatch message and the third
		// cancels; after half a second the controller still holds its earlier value.
		Gui.answer();
		assertTrue(Gui.answer().contains("do not match"));
		Gui.answer(JOptionPane.CANCEL_OPTION);
		Thread.sleep(500);
		assertEquals(before, controller(0xFE02).getValueAsString(0));
	}

	@Test
	public void closingThePasswordPromptStopsAsking() throws Exception
	{
		askPasswordOfLockedFrame(serve(0));
		Gui.find(JPasswordField.class, Component::isShowing);
		// Closing the prompt with no answer must not bring it back within a second.
		Gui.answer(JOptionPane.CLOSED_OPTION);
		Thread.sleep(1000);
		assertEquals(null, Gui.edt(() -> Gui.present(JOptionPane.class, Component::isShowing)));
	}

	@Test
	public void unconstrainedFloatTakesANegativeValue() throws Exception
	{
		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(serve(0)));
		// cards arrive in any order and are sorted by slot, so card 2's row is taken once 0 and 1 are in
		Gui.row(tree(), card(0));
		Gui.row(tree(), card(1));
		Rectangle r = Gui.row(tree(), card(2));
		Gui.mouse(tree(), r.x + 2, r.y + 2, false);
		// The view's entry field starts at "-3.0"; Enter after "-5.0" must carry the negative
		// value to element 2 of card 2's param 0x0401.
		JTextField gain = Gui.find(JTextField.class, f -> f.isShowing() && "-3.0".equals(f.getText()));
		Gui.edt(() -> {
			gain.setText("-5.0");
			gain.dispatchEvent(new KeyEvent(gain, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		Param<?> gains = source.getDevices().get(2).getParams().get(OIDUtils.getFrom(0x0401));
		Gui.await("-5.0 at the card", () -> "-5.0".equals(gains.getValueAsString(2)));
	}
}
