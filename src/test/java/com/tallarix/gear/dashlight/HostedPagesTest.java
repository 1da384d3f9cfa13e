/*
 * Tests hosted device pages against a share server, started for each test on a free local port,
 * that shares every device of a frame read from a file. Each test connects through the dashboard's
 * frame connection manager, shows the slot 1 page in its own window and drives it with Gui.
 * Effects at the frame are checked by reading what the frame prints to System.out, which serve
 * redirects into frameLog. Some tests also install a sign-in service read from a users file; stop
 * removes it, disposes every window and closes the frame, server and source in that order.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.widgets.PopupMenuButton;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.util.FileUploadCreator;
import com.tallarix.standin.DevicePageHost;
import com.tallarix.standin.StandInFrame;
import com.tallarix.standin.StandInOgpShareServer;
import com.tallarix.standin.StandInSignIn;
import com.tallarix.urm.core.PermissionException;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The device pages and sign-in service a host hands DashLight (PanelHost -page, -users), hosted as
 * MultiDeviceView hosts its DevicePage, on the stand-in frame served on a free loopback port.
 */
public class HostedPagesTest
{
	/**
	 * Holds all that is printed to System.out during a test; the awaits search it for the lines
	 * the frame prints once an upload or a reboot reaches it.
	 */
	private final ByteArrayOutputStream frameLog = new ByteArrayOutputStream();
	/**
	 * The System.out in place before serve swaps it, kept so stop can put it back.
	 */
	private final PrintStream out = System.out;
	private FileGearFrame source;
	private StandInOgpShareServer server;
	private StandInSignIn signIn;
	private GearFrame frame;
	/**
	 * Set by show on the event thread; stop closes it only when a test showed a page.
	 */
	private StructuredDevicePage page;
	private int port;

	@Before
	public void serve() throws Exception
	{
		// Autoflush makes each println reach frameLog at once, so the polling awaits see it
		// without waiting for a flush.
		System.setOut(new PrintStream(frameLog, true));
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File(StandInFrame.DEFAULT_FRAME).getAbsolutePath());
		source = new FileGearFrame(cs);
		// Port 0 lets the system pick a free port; the socket is closed right away so the share
		// server can bind that same number.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server = new StandInOgpShareServer(port, 0, source.getName(), source.getSourceID(), new HashMap<>());
		server.start();
		// Each device of the file frame is shared under its own slot, which is where the slot 1
		// card the tests open comes from.
		for (Device d : source.getDevices())
			server.shareDevice(d.getSlot(), d);
	}

	@After
	public void stop() throws Exception
	{
		// Put back first, so output from the rest of the teardown goes to the console again.
		System.setOut(out);
		Gui.edt(() -> {
			if (page != null)
				page.close();
			for (Window w : Window.getWindows())
				w.dispose();
		});
		// Only tests that called signInFromExampleFile have a service to remove from the shared
		// connection manager; left installed, it would still apply in later tests.
		if (signIn != null)
			DashboardSettings.getFrameConnectionManager().unsetPermissionsService(signIn);
		if (frame != null)
			DashboardSettings.getFrameManager().closeFrame(frame, 0);
		server.close();
		source.closeGearFrame(0);
	}

	private void signInFromExampleFile() throws Exception
	{
		signIn = new StandInSignIn(new File("stubs/signin/users.txt"));
		DashboardSettings.getFrameConnectionManager().setPermissionsService(signIn);
	}

	/** Opens the frame as PanelHost -frame does and shows the page for slot 1 as its DevicePageHost does. */
	private void show(boolean touch) throws Exception
	{
		// Connects by loopback address to the server's port, then waits until slot 1 holds a
		// device that reports itself initialized, because the page is built from that device.
		frame = DashboardSettings.getFrameConnectionManager().openConnection("Bench", "127.0.0.1", port);
		Gui.await("card", () -> frame.getDevice(1) != null && frame.getDevice(1).isInitialized());
		Gui.edt(() -> {
			Device d = frame.getDevice(1);
			page = DevicePageHost.createPage(touch ? "touch" : "oglml", d);
			JFrame w = new JFrame();
			// The page's close action disposes this window, which is what the Close button in the
			// first test triggers before it waits on page.isClosed.
			page.setCloseAction(w::dispose);
			w.add(page);
			w.setSize(900, 700);
			w.setVisible(true);
		});
	}

	private static AbstractButton button(String text) throws Exception
	{
		return Gui.find(AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
	}

	private static boolean locked(Component c)
	{
		// True only when the border is a CompoundBorder whose outer border is a
		// ParamLockOverlayBorder reporting rights locked; a component with no border or any other
		// border counts as unlocked.
		return c instanceof JComponent && ((JComponent) c).getBorder() instanceof CompoundBorder
				&& ((CompoundBorder) ((JComponent) c).getBorder()).getOutsideBorder() instanceof ParamLockOverlayBorder
				&& ((ParamLockOverlayBorder) ((CompoundBorder) ((JComponent) c).getBorder()).getOutsideBorder()).isRightsLocked();
	}

	@Test
	public void oglmlPageBuildsFromTheLayoutTheCardNames() throws Exception
	{
		File zpak = new File("stubs/panels/upload.bin"), in = File.createTempFile("fw-", ".tar.gz");
		Files.write(in.toPath(), new byte[3000]);
		// The upload file is built only when it is absent, and the finally deletes it only when
		// this test built it, so a file already there is left alone.
		boolean made = !zpak.exists();
		if (made)
			FileUploadCreator.main(new String[] {in.getPath(), zpak.getPath()});
		in.delete();
		try
		{
			show(false);
			Gui.find(JLabel.class, l -> l.isShowing() && "ONLINE".equals(l.getText()));
			Gui.find(JTextField.class, t -> t.isShowing() && "Camera 1".equals(t.getText()));
			for (String b : new String[] {"Refresh", "Upload", "Reboot", "Close"})
				assertTrue(b, button(b).isEnabled());
			// the layout's own button: its task's ogscript.upload goes through the page to the card
			Gui.click("Upload file");
			// Continue answers the dialog the upload opens; Gui.click does not wait, so the await
			// below polls frameLog until the frame reports the verified upload.
			Gui.click("Continue");
			Gui.await("upload at the frame", () -> frameLog.toString().contains("Upload to slot 1 verified"));
			Gui.click("Close");
			Gui.await("page closed", () -> page.isClosed());
		}
		finally
		{
			if (made)
				zpak.delete();
		}
	}

	@Test
	public void touchPageMenusAndRebootReachTheFrame() throws Exception
	{
		show(true);
		JTable menus = Gui.find(JTable.class, Component::isShowing);
		for (String item : new String[] {"Configuration", "Video"})
		{
			Gui.await(item, () -> menus.getRowCount() > 0);
			// Looks up the row on the event thread by the text in column 0, giving -1 when the
			// item is not listed.
			int row = Gui.edt(() -> {
				for (int i = 0; i < menus.getRowCount(); i++)
					if (item.equals(String.valueOf(menus.getValueAt(i, 0))))
						return i;
				return -1;
			});
			java.awt.Rectangle r = menus.getCellRect(row, 0, true);
			Gui.edt(() -> {
				long now = System.currentTimeMillis();
				menus.setRowSelectionInterval(row, row);
				// After selecting the row, a press and a release with the same time, 2 px inside
				// the cell, act as a click on that menu entry; Configuration is opened first, then
				// Video, whose page shows Black Level.
				menus.dispatchEvent(new java.awt.event.MouseEvent(menus, java.awt.event.MouseEvent.MOUSE_PRESSED, now, 0, r.x + 2, r.y + 2, 1, false));
				menus.dispatchEvent(new java.awt.event.MouseEvent(menus, java.awt.event.MouseEvent.MOUSE_RELEASED, now, 0, r.x + 2, r.y + 2, 1, false));
			});
		}
		Gui.find(JLabel.class, l -> l.isShowing() && "Black Level".equals(l.getText()));
		Gui.find(PopupMenuButton.class, Component::isShowing).doClick();
		Gui.click("Reboot");
		// Reboot asks for confirmation, and YES_OPTION confirms it so the request goes to the
		// card.
		Gui.answer(JOptionPane.YES_OPTION);
		Gui.await("reboot at the frame", () -> frameLog.toString().contains("Slot 1 rebooting"));
	}

	@Test
	public void frameTheUserMayNotReadIsRefusedOnOpen() throws Exception
	{
		// With the sign-in service set up and no one signed in, opening the frame by these
		// settings must throw PermissionException; once operator signs in, the same settings open
		// it.
		signInFromExampleFile();
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		for (String[] s : new String[][] {{"equipmentType", "opengear"}, {"connectionType", "TCP"}, {"address", "127.0.0.1"},
				{"port", String.valueOf(port)}, {"hardwareID", "studio-b"}})
			cs.setPersistentSetting(s[0], s[1]);
		try
		{
			DashboardSettings.getFrameManager().openConnection(cs);
			fail("the guest opened a frame it may not read");
		}
		catch (PermissionException expected)
		{
		}
		assertTrue(signIn.signIn("operator", "op"));
		frame = DashboardSettings.getFrameManager().openConnection(cs);
		assertNotNull(frame);
	}

	@Test
	public void lockedParamOpensLoginAndOnlyTheRightPasswordUnlocksIt() throws Exception
	{
		signInFromExampleFile();
		show(false);
		// Waits for a bordered component that is not locked, then finds one that is; while any is
		// locked, Upload and Reboot must both be disabled.
		Gui.find(JComponent.class, c -> c.isShowing() && c.getBorder() instanceof CompoundBorder && !locked(c));
		JComponent lock = Gui.find(JComponent.class, c -> c.isShowing() && locked(c));
		assertFalse(button("Upload").isEnabled() || button("Reboot").isEnabled());
		for (String password : new String[] {"wrong", "admin"})
		{
			// The locked component is looked up again on each pass and double-clicked at 2,2,
			// which opens the Sign In dialog.
			Gui.mouse(Gui.edt(() -> Gui.present(JComponent.class, c -> c.isShowing() && locked(c))), 2, 2, false);
			JDialog login = Gui.find(JDialog.class, d -> d.isShowing() && "Sign In".equals(d.getTitle()));
			Gui.edt(() -> {
				// The first text field in the dialog takes the user name and the password field
				// takes this pass's password.
				Gui.fields(login.getContentPane()).get(0).setText("admin");
				Gui.present(JPasswordField.class, p -> p.isShowing()).setText(password);
			});
			Gui.click("Sign In");
			// With the wrong password the dialog shows an error, is cancelled and the component
			// stays locked; the second pass uses the right one.
			if (password.equals("wrong"))
			{
				Gui.find(JLabel.class, l -> l.isShowing() && "Wrong user name or password".equals(l.getText()));
				Gui.click("Cancel");
				assertTrue(Gui.edt(() -> locked(lock)));
			}
		}
		// Polled because the unlock comes later: no locked component may remain, and Upload and
		// Reboot must both be enabled.
		Gui.await("unlocked", () -> Gui.present(JComponent.class, c -> c.isShowing() && locked(c)) == null
				&& Gui.present(AbstractButton.class, b -> b.isEnabled() && "Upload".equals(b.getText())) != null
				&& Gui.present(AbstractButton.class, b -> b.isEnabled() && "Reboot".equals(b.getText())) != null);
	}
}
