/*
 * Drives the page of each served card through its own controls and checks the result at the
 * file-backed source. Before each test the cards of pages.xml are loaded and shared by the
 * recording Server subclass. The open method connects the shared frame manager to that server once
 * per test and hosts a MultiDeviceView in its own window. Tests change values through the page and
 * wait for them at the source's params, or change the source and watch the page follow. Server
 * counts OGP request types to check uploads and reboots.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.format.ControlFormatter;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.paramgraph.EQGraphPanel;
import com.tallarix.gear.dashlight.paramgraph.LineGraphPanel;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.ogp.FileUpload;
import com.tallarix.gear.ogp.OgpPacket;
import com.tallarix.gear.ogp.OgpSocketPort;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.uitools.AcceleratingNumberSpinner;
import com.tallarix.gear.uitools.DisplayVsControlSlider;
import com.tallarix.gear.uitools.EntryFieldTouchTree;
import com.tallarix.gear.uitools.EntryFieldTree;
import com.tallarix.gear.uitools.IPAddressTextField;
import com.tallarix.gear.util.FileUploadCreator;
import com.tallarix.standin.StandInOgpShareServer;
import com.tallarix.standin.UploadReceiver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.java.balloontip.BalloonTip;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A card's page, used as a new user would: the cards of stubs/frame/pages.xml are served over OGP on
 * a free loopback port by the stand-in frame, DashLight's MultiDeviceView opens their pages, and
 * each job is done through the page's own controls.
 */
public class DevicePageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FileGearFrame source;
	private Server server;
	private GearFrame frame;
	private MultiDeviceView view;
	private DashLight dash;
	private UploadReceiver receiver;

	/** The stand-in frame, recording the request types it gets; it can stop pushing changes. */
	private static class Server extends StandInOgpShareServer
	{
		/**
		 * Packet types are appended on the server side and counted from the test thread; a
		 * copy-on-write list lets both touch it without locking.
		 */
		final List<Integer> types = new CopyOnWriteArrayList<Integer>();
		/**
		 * When set, reportParam drops every param report, so changes at the source stop reaching
		 * the window.
		 */
		volatile boolean quiet;
		/** Card answers to put in place of the stand-in's: a wait before the first StartUpload, a verify code. */
		volatile int waitMs;
		volatile int verifyCode = -1;

		Server(int port, String name, String id)
		{
			super(port, 0, name, id, new HashMap<Integer, java.util.Map<Integer, Integer>>());
		}

		@Override
		public void processIncomingPacket(OgpPacket p, OgpSocketPort port) throws IOException
		{
			// Every request type is recorded before any answer is chosen, including the ones
			// answered here.
			types.add(p.getType());
			byte[] answer = null;
			// With waitMs 300, a type 0x40 request gets the answer bytes 0x14, 1, 44, since 300 is
			// 0x012C: high byte 1 and low byte 0x2C.
			if (p.getType() == 0x40 && waitMs > 0)
				answer = new byte[] {0x14, (byte) (waitMs >> 8), (byte) waitMs};
			else if (p.getType() == 0x42 && verifyCode >= 0)
				answer = new byte[] {(byte) verifyCode, p.getContent()[1]};
			// Only the first 0x40 request gets the wait answer; clearing waitMs passes any later
			// one to the superclass, so the erase test counts two.
			waitMs = p.getType() == 0x40 ? 0 : waitMs;
			if (answer != null)
				port.write(new OgpPacket(p.getDest(), p.getSource(), p.getType() | 0x80, answer));
			else
				super.processIncomingPacket(p, port);
		}

		@Override
		public void reportParam(int slot, Param<?> p) throws ParameterEncodingException
		{
			if (!quiet)
				super.reportParam(slot, p);
		}

		int count(int type)
		{
			int n = 0;
			for (int t : types)
				n += t == type ? 1 : 0;
			return n;
		}
	}

	@Before
	public void serve() throws Exception
	{
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", new File("stubs/frame/pages.xml").getAbsolutePath());
		source = new FileGearFrame(cs);
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server = new Server(port, source.getName(), source.getSourceID());
		server.setSendOGDFile(false);
		server.start();
		// Each device is shared under its own slot, so slot numbers agree on both sides.
		for (Device d : source.getDevices())
			server.shareDevice(d.getSlot(), d);
	}

	@After
	public void close() throws Exception
	{
		// Swing teardown runs on the event thread; the client frame, the upload receiver, the
		// server and the file frame are closed after it.
		Gui.edt(() -> {
			if (dash != null)
				dash.closeAllFrames(false);
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.dispose();
		});
		if (frame != null)
			frame.closeGearFrame(0);
		if (receiver != null)
			receiver.close();
		server.close();
		source.closeGearFrame(0);
	}

	private String address()
	{
		return "127.0.0.1:" + server.getListenPort();
	}

	/** Opens the page of the card in a slot, as DashLight does on a double-click. */
	private DevicePage open(int slot) throws Exception
	{
		// Only the first call in a test connects and builds the window; later calls reuse the same
		// frame and view.
		if (frame == null)
		{
			frame = DashboardSettings.getFrameConnectionManager().openConnection("Bench", "127.0.0.1", server.getListenPort());
			Gui.edt(() -> {
				JFrame f = new JFrame("DashLight");
				view = new MultiDeviceView(false);
				f.add(view);
				f.setSize(1200, 900);
				f.setVisible(true);
			});
		}
		// The page is opened only after the card in that slot exists on the client frame and is
		// initialized.
		Gui.await("card " + slot, () -> frame.getDevice(slot) != null && frame.getDevice(slot).isInitialized());
		Device d = frame.getDevice(slot);
		Gui.edt(() -> view.openDeviceView(d, true));
		// Finds the page by its device and visibility rather than taking it from the open call.
		return Gui.find(DevicePage.class, p -> p.getDevice() == d && p.isShowing());
	}

	/** Shows a tab of a status or config menu. */
	private void tab(String name) throws Exception
	{
		// Finds the first tabbed pane holding a tab of that name, whichever page it belongs to.
		JTabbedPane t = Gui.find(JTabbedPane.class, p -> p.indexOfTab(name) >= 0);
		Gui.edt(() -> t.setSelectedIndex(t.indexOfTab(name)));
	}

	private Param<?> card(int slot, int oid)
	{
		return source.getDevice(slot).getParams().get(OIDUtils.getFrom(oid));
	}

	private int cardInt(int slot, int oid)
	{
		// Reads element 0 of the source's param as a Number, so 12.0 and 12 both compare as the
		// int 12.
		return ((Number) card(slot, oid).getValue(0)).intValue();
	}

	private void awaitCard(int oid, int value) throws Exception
	{
		// Always reads card 1; the label names the OID in hex, so awaitCard(0x0301, 100) is
		// reported as "301 = 100".
		Gui.await(Integer.toHexString(oid) + " = " + value, () -> cardInt(1, oid) == value);
	}

	private static <T extends Component> T showing(Class<T> type, java.util.function.Predicate<T> p) throws Exception
	{
		return Gui.find(type, c -> c.isShowing() && p.test(c));
	}

	private static void enter(JTextField f, String text) throws Exception
	{
		Gui.edt(() -> {
			f.setText(text);
			// Text and the Enter press are dispatched together on the event thread, as a user
			// typing and pressing Enter would do.
			f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	/** A ZPAK file made by the program's packer. */
	private File zpak() throws Exception
	{
		File in = tmp.newFile("fw.tar.gz");
		// The input holds 3000 zero bytes; the test expects the packer's output as fw.bin in the
		// same folder.
		Files.write(in.toPath(), new byte[3000]);
		FileUploadCreator.main(new String[] {in.getPath()});
		return new File(tmp.getRoot(), "fw.bin");
	}

	/** Upload button, the file in the chooser, Continue in the confirm dialog. */
	private void upload(File f) throws Exception
	{
		Gui.click("Upload");
		JFileChooser chooser = showing(JFileChooser.class, c -> true);
		Gui.edt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		// Continue answers the confirmation the page shows after a file is chosen.
		Gui.click("Continue");
	}

	@Test
	public void viewsOpenFromTreeAndCloseFromTabsPopupsAndButton() throws Exception
	{
		dash = Gui.openDashLight();
		Gui.addFrame("Bench", "127.0.0.1", String.valueOf(server.getListenPort()));
		JTree tree = Gui.find(JTree.class, t -> true);
		java.util.function.Predicate<Object> card1 = n -> n instanceof DeviceTreeNode && ((DeviceTreeNode) n).getDevice().getSlot() == 1;
		java.awt.Rectangle r = Gui.row(tree, card1);
		// The card row must refer to an initialized device before the page is opened from it.
		Gui.await("card read", () -> ((DeviceTreeNode) tree.getPathForLocation(r.x + 2, r.y + 2).getLastPathComponent()).getDevice().isInitialized());

		Gui.mouse(tree, r.x + 2, r.y + 2, false);
		DevicePage page = showing(DevicePage.class, p -> true);
		// Views are tabs of the page's parent pane, so the tab count tells how many are open.
		JTabbedPane views = (JTabbedPane) page.getParent();
		// A right-click on the tab strip at (5, 5) reaches the tab's popup.
		Gui.mouse(views, 5, 5, true);
		Gui.click("close");
		Gui.await("closed by the tab popup", () -> views.getTabCount() == 0);

		Gui.edt(() -> {
			tree.setSelectionRow(tree.getRowForLocation(r.x + 2, r.y + 2));
			tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		Gui.await("opened by Enter", () -> views.getTabCount() == 1);
		Gui.mouse(tree, r.x + 2, r.y + 2, true);
		Gui.click("close");
		Gui.await("closed by the card popup", () -> views.getTabCount() == 0);
		Gui.mouse(tree, r.x + 2, r.y + 2, true);
		Gui.click("open");
		Gui.await("opened by the card popup", () -> views.getTabCount() == 1);
		Gui.mouse(views, 5, 5, true);
		Gui.click("closeAll");
		Gui.await("closed by closeAll", () -> views.getTabCount() == 0);
		// A plain click on the card row reopens the view, whose own Close button must then empty
		// the pane.
		Gui.mouse(tree, r.x + 2, r.y + 2, false);
		Gui.click("Close");
		Gui.await("closed by its Close button", () -> views.getTabCount() == 0);
	}

	@Test
	public void atMostTenViewsOpen() throws Exception
	{
		// Eleven cards, slots 1 to 11, each with only a Product string param and empty menus, are
		// loaded from a file and never served.
		StringBuilder xml = new StringBuilder("<frame name=\"Eleven\" sourceid=\"eleven\">");
		for (int slot = 1; slot <= 11; slot++)
			xml.append("<card slot=\"" + slot + "\" online=\"true\" status=\"0\" statustext=\"\"><params><param oid=\"0x0105\" name=\"Product\" type=\"STRING\" access=\"0\" value=\"Card " + slot + "\"/></params><statsmenu/><configmenu/></card>");
		File file = tmp.newFile("eleven.xml");
		Files.write(file.toPath(), xml.append("</frame>").toString().getBytes("UTF-8"));
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", file.getAbsolutePath());
		FileGearFrame eleven = new FileGearFrame(cs);
		open(1);
		JTabbedPane views = (JTabbedPane) showing(DevicePage.class, p -> true).getParent();
		// Card 1 of the served frame is the first view, so nine more from this file make ten.
		for (int slot = 1; slot <= 9; slot++)
		{
			Device d = eleven.getDevice(slot);
			// invokeLater leaves the test thread free; the eleventh open below brings up a message
			// the test must answer.
			SwingUtilities.invokeLater(() -> view.openDeviceView(d, true));
		}
		Gui.await("ten views", () -> views.getTabCount() == 10);
		SwingUtilities.invokeLater(() -> view.openDeviceView(eleven.getDevice(10), true));
		assertTrue(Gui.answer().contains("maximum of 10 open device views"));
		// After the refusal the pane still has ten tabs: slot 10's view was not added.
		assertEquals(10, (int) Gui.edt(() -> views.getTabCount()));
		eleven.closeGearFrame(0);
	}

	@Test
	public void menusShowEveryParamWithItsViewAndFollowTheCard() throws Exception
	{
		DevicePage page = open(1);
		// Every tab of the card's menus must exist somewhere on the page.
		for (String name : new String[] {"Signal", "Product", "Setup", "Controls", "Tables", "Files", "Knees"})
			Gui.find(JTabbedPane.class, t -> t.indexOfTab(name) >= 0);
		showing(JTextComponent.class, t -> "42".equals(t.getText()));
		assertNotNull(Gui.edt(() -> Gui.present(JTextComponent.class, t -> "OK".equals(t.getText()) && t.isShowing())));
		showing(javax.swing.JLabel.class, l -> "1080i 59.94".equals(l.getText()));
		tab("Setup");
		JComboBox<?> mode = showing(JComboBox.class, c -> true);
		assertEquals("On", Gui.edt(() -> String.valueOf(mode.getSelectedItem())));
		assertTrue(showing(AbstractButton.class, b -> "Input A".equals(b.getText())).isSelected());
		tab("Tables");
		JTable table = showing(JTable.class, t -> t.getRowCount() == 3);
		assertEquals("Mic", Gui.edt(() -> String.valueOf(table.getValueAt(0, 0))));
		showing(EQGraphPanel.class, g -> true);
		showing(LineGraphPanel.class, g -> true);

		tab("Setup");
		card(1, 0x0305).requestChange("Studio 4");
		showing(JTextField.class, f -> "Studio 4".equals(f.getText()));
		// With reports off, a change at the source stays unseen until Refresh reads the card
		// again.
		server.quiet = true;
		card(1, 0x0305).requestChange("Studio 5");
		Thread.sleep(500);
		assertNull(Gui.edt(() -> Gui.present(JTextField.class, f -> "Studio 5".equals(f.getText()))));
		Gui.click("Refresh");
		showing(JTextField.class, f -> "Studio 5".equals(f.getText()));
		assertTrue(page.isShowing());
	}

	@Test
	public void everyKindOfEditorSendsItsValueToTheCard() throws Exception
	{
		open(1);
		tab("Setup");
		// Each editor is found by its starting value and set, then the source is checked: gain 10
		// to 12, level to its maximum 100, mode index 2, Input B as 1, On as 1, and the label
		// text.
		AcceleratingNumberSpinner gain = showing(AcceleratingNumberSpinner.class, s -> Double.valueOf(10).equals(s.getValue()));
		Gui.edt(() -> gain.setValue(12.0));
		awaitCard(0x0300, 12);
		DisplayVsControlSlider level = showing(DisplayVsControlSlider.class, s -> true);
		Gui.edt(() -> level.setValue(level.getMaximum()));
		awaitCard(0x0301, 100);
		JComboBox<?> mode = showing(JComboBox.class, c -> true);
		Gui.edt(() -> mode.setSelectedIndex(2));
		awaitCard(0x0302, 2);
		Gui.click("Input B");
		awaitCard(0x0303, 1);
		Gui.click("On");
		awaitCard(0x0304, 1);
		enter(showing(JTextField.class, f -> "Camera 1".equals(f.getText())), "Studio 4");
		Gui.await("label", () -> "Studio 4".equals(card(1, 0x0305).getValueAsString(0)));

		tab("Controls");
		IPAddressTextField ip = showing(IPAddressTextField.class, f -> true);
		Gui.edt(() -> {
			ip.setText("10.0.0.7");
			try
			{
				ip.commitEdit();
			}
			catch (java.text.ParseException e)
			{
				throw new AssertionError(e);
			}
		});
		Gui.await("address", () -> "10.0.0.7".equals(card(1, 0x0310).getValueAsString(0)));
		// The arrow button opens the colour chooser; green is 0x00FF00, and the mask keeps only
		// the low 24 bits before comparing.
		AbstractButton arrow = showing(AbstractButton.class, b -> "Button.ArrowDownLook".equals(b.getName()));
		Gui.edt(() -> arrow.doClick());
		JColorChooser chooser = showing(JColorChooser.class, c -> true);
		Gui.edt(() -> chooser.setColor(Color.GREEN));
		Gui.click("Ok");
		Gui.await("colour", () -> (cardInt(1, 0x0311) & 0xFFFFFF) == 0x00FF00);
		Gui.click("Reset");
		awaitCard(0x0312, 1);
		Gui.click("Knees...");
		// The knee spinner sits inside a balloon tip, which tells it apart from the gain spinner
		// that also starts at 10.
		AcceleratingNumberSpinner knee = showing(AcceleratingNumberSpinner.class,
				s -> SwingUtilities.getAncestorOfClass(BalloonTip.class, s) != null && Double.valueOf(10).equals(s.getValue()));
		Gui.edt(() -> knee.setValue(30.0));
		awaitCard(0x0421, 30);
	}

	@Test
	public void valuesOutsideTheConstraintAndReadOnlyParamsAreRefused() throws Exception
	{
		open(1);
		tab("Setup");
		// 500 is set in the gain spinner's text field; a ParseException from commitEdit counts as
		// a refusal and is ignored.
		JTextField gain = ((javax.swing.JSpinner.DefaultEditor) showing(AcceleratingNumberSpinner.class,
				s -> Double.valueOf(10).equals(s.getValue())).getEditor()).getTextField();
		Gui.edt(() -> {
			gain.setText("500");
			try
			{
				((javax.swing.JFormattedTextField) gain).commitEdit();
			}
			catch (java.text.ParseException refused)
			{
			}
		});
		enter(showing(JTextField.class, f -> "Camera 1".equals(f.getText())), "A label far too long");
		AcceleratingNumberSpinner serial = showing(AcceleratingNumberSpinner.class, s -> Double.valueOf(3).equals(s.getValue()));
		assertFalse(serial.isEnabled());
		// Asks for 5 on the param through the client frame directly, past the disabled spinner.
		frame.getDevice(1).getParams().get(OIDUtils.getFrom(0x0307)).requestChange(5);
		// Changes reach the card in order, so once the label is there the others have had their turn.
		Gui.await("label cut to 16 characters", () -> "A label far too ".equals(card(1, 0x0305).getValueAsString(0)));
		// Gain and serial must keep 10 and 3 at the source.
		assertEquals(10, cardInt(1, 0x0300));
		assertEquals(3, cardInt(1, 0x0307));
	}

	@Test
	public void uploadOverOgpIsConfirmedSentVerifiedAndRebootsTheCard() throws Exception
	{
		open(1);
		upload(zpak());
		// The upload must send 12 requests of type 0x41 and one of 0x42, then one 0x43 after a
		// good verify, with no message left showing.
		Gui.await("reboot after a good verify", () -> server.count(0x43) == 1);
		assertEquals(12, server.count(0x41));
		assertEquals(1, server.count(0x42));
		assertNull(Gui.edt(() -> Gui.present(JOptionPane.class, Component::isShowing)));
	}

	@Test
	public void ogpUploadWaitsWhileTheCardErasesAndShowsTheCardsErrorCode() throws Exception
	{
		open(1);
		server.waitMs = 300;
		// The first 0x40 gets a 300 ms wait answer and the 0x42 gets code 0x16; the test expects
		// the text "CRC check failed" and no 0x43 request.
		server.verifyCode = 0x16;
		upload(zpak());
		assertTrue(Gui.answer().contains("CRC check failed"));
		assertEquals(2, server.count(0x40));
		assertEquals(0, server.count(0x43));
	}

	@Test
	public void uploadOverHttpShowsTheCardsAnswer() throws Exception
	{
		receiver = new UploadReceiver(0);
		receiver.start();
		// Card 2's upload address is set at the source before its page opens, and the client must
		// have it before uploading.
		card(2, 0xFF02).requestChange("http://127.0.0.1:" + receiver.getPort() + "/upload");
		open(2);
		Gui.await("upload URL", () -> frame.getDevice(2).getUploadURL().contains(":" + receiver.getPort() + "/"));
		upload(zpak());
		// The answer "Reboot Later" closes the card's reply; a plain text file is then refused as
		// not a valid upload.
		assertTrue(Gui.answer("Reboot Later").contains("fw.bin loaded"));
		File bad = tmp.newFile("bad.bin");
		Files.write(bad.toPath(), "not a ZPAK file".getBytes("UTF-8"));
		upload(bad);
		assertTrue(Gui.answer().contains("not a valid upload file"));
	}

	@Test
	public void rebootIsConfirmedThenTheCardRebootsAndIsReadAgain() throws Exception
	{
		open(1);
		// The 0x45 count before the reboot is the base for seeing the card read again.
		int reads = server.count(0x45);
		Gui.click("Reboot");
		assertTrue(Gui.answer(JOptionPane.YES_OPTION).contains("Reboot Showcase SC-1"));
		Gui.await("reboot sent", () -> server.count(0x43) == 1);
		Gui.await("card read again", () -> server.count(0x45) > reads);
	}

	@Test
	public void saveWritesTheCardsFileWithItsZpakHeader() throws Exception
	{
		open(1);
		tab("Files");
		Gui.click("Save");
		JFileChooser chooser = showing(JFileChooser.class, c -> true);
		// The chooser offers the card's file name before anything is chosen.
		assertEquals("events.log", Gui.edt(() -> chooser.getSelectedFile().getName()));
		File saved = new File(tmp.getRoot(), "events.log");
		Gui.edt(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		// 256 bytes of header come first: a file of N bytes must report N - 256 as its content
		// length.
		Gui.await("file written", () -> saved.length() > 256);
		FileUpload header = new FileUpload(saved);
		// ISO-8859-1 maps each byte to one character, so the text can be checked for the ZPAK
		// start and the log's last line.
		String text = new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1");
		assertEquals(saved.length() - 256, header.getContentLength());
		assertTrue(text.startsWith("ZPAK") && text.endsWith("reference missing\n"));
	}

	@Test
	public void licenceShowsTheRequestCodeCopiesItAndRefusesEveryKey() throws Exception
	{
		open(1);
		tab("Files");
		// The request code is groups of digits and capital letters joined by '-', at least two
		// groups, such as "AB12-CD34".
		JTextField code = showing(JTextField.class, f -> f.getText().matches("[0-9A-Z]+(-[0-9A-Z]+)+"));
		Gui.click("Copy");
		Gui.await("copied", () -> code.getText().equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		Gui.edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("7K2QX-9PLMN-4RTVB-8HJCD"), null));
		Gui.click("Paste Key");
		JTextArea message = showing(JTextArea.class, t -> t.getText().startsWith("Invalid license key"));
		assertTrue(message.getText().contains("7K2QX-9PLMN-4RTVB-8HJCD"));
		Gui.answer();
		// The refused key must leave the card's 0x0501 param unchanged.
		assertEquals("1234567890BCDEF", card(1, 0x0501).getValueAsString(0));
	}

	@Test
	public void sliderDraggedBackToItsLowestStepSendsThatValue() throws Exception
	{
		open(1);
		tab("Setup");
		DisplayVsControlSlider level = showing(DisplayVsControlSlider.class, s -> true);
		// The slider's minimum must still produce a send, so the card's level goes to 0.
		Gui.edt(() -> level.setValue(level.getMinimum()));
		awaitCard(0x0301, 0);
	}

	@Test
	public void choiceTreesWithNoChoicesAreBuiltEmpty() throws Exception
	{
		NamedChoice[] none = new NamedChoice[0];
		// Both tree kinds must build on the event thread with a null first argument and no choices
		// without throwing.
		Gui.edt(() -> EntryFieldTree.createIntTree(null, none, 0, ControlFormatter.getDefault(), false));
		Gui.edt(() -> EntryFieldTouchTree.createIntTree(null, none, 0, ControlFormatter.getDefault(), false));
	}
}
