/*
 * Tests the opengear context that PanelHost builds from panel XML written into a temporary
 * directory. Each test writes panel.xml through load, which can first have PanelHost prepare the
 * panel's device files, loads it on the event thread and hands back the host; the test then reads
 * the top context's sub-contexts to see which device each one got. Servers, frame connections and
 * hosts are registered in toClose, and tearDown closes them in reverse order before deleting the
 * directory's files and the directory. waitFor polls a check every 50 ms for up to 10 s.
 */
package com.tallarix.gear.dashlight.contexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptElementFactory;
import com.tallarix.common.oglml.utils.FileUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.datasafe.XMLDevice;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.sharecentre.OgpShareServer;
import com.tallarix.standin.PanelHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The "opengear" context as the engine stand-in creates it from panel files (PanelHost): its three
 * device sources, its side servers, and the error paths createContext checks.
 */
public class OpenGearContextFactoryTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own directory; the
	 * initializer can throw IOException, which is why the constructor declares throws Exception.
	 */
	private final File dir = Files.createTempDirectory("panel").toFile();
	/**
	 * Closed last-in first-out: in the live-card test the server, the frame and then the host are
	 * added, so the host closes first, then the frame, then the server.
	 */
	private final List<AutoCloseable> toClose = new ArrayList<AutoCloseable>();

	public OpenGearContextFactoryTest() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
		for (int i = toClose.size() - 1; i >= 0; i--)
		{
			toClose.get(i).close();
		}
		for (File f : dir.listFiles())
		{
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void deviceFromLiveCardFileAndPanelParams() throws Exception
	{
		File shared = new File(dir, "shared.ogd");
		Files.write(shared.toPath(), "<card slot='0' status='0' statustext='' online='true'><params><param oid='0x1' access='1' name='Name' type='STRING' maxlength='64' value='Live card'/></params><statsmenu/><configmenu/></card>".getBytes());
		int port = freePort();
		OgpShareServer server = new OgpShareServer(port);
		toClose.add(server::close);
		// The server shares, at slot 1, the device made from shared.ogd.
		server.shareDevice(1, new OpenGearContextFactory().createFileDevice(shared).getDevice());
		GearFrame frame = DashboardSettings.getFrameConnectionManager().openConnection("standin", "127.0.0.1", port);
		toClose.add(() -> DashboardSettings.getFrameConnectionManager().closeFrame(frame, 0));
		// Waits until slot 1 arrives over the connection with param 0x1 loaded, and returns that
		// device.
		Device live = waitFor(() -> frame.getDevice(1) != null && frame.getDevice(1).getParams() != null && frame.getDevice(1).getParams().get(OIDUtils.getFrom(1)) != null ? frame.getDevice(1) : null);
		// The identifier goes inside an XML attribute, so "<" is escaped for the panel to parse.
		String liveId = live.getPrimaryIdentifier().replace("<", "&lt;");
		// Three sub-contexts: one names the live device by identifier, one names the file dev.ogd,
		// and one has params only in its meta; they must get the live device, an XMLDevice and a
		// DummyDevice, and the last must still resolve the id own.
		PanelHost host = load("<abs><abs contexttype='opengear' objectid='" + liveId + "'/><abs contexttype='opengear' objectid='dev.ogd'/>"
				+ "<abs contexttype='opengear'><meta><params><param oid='0x1' access='1' name='Own' type='INT32' value='3'/></params></meta><param oid='0x1' id='own'/></abs></abs>", true);
		IStyledElementContext[] ctxs = ((AbstractStyledElementContext) host.getContext()).getSubContexts();
		assertEquals(live, ((DevicePageContext) ctxs[0]).getDevice());
		assertTrue(((DevicePageContext) ctxs[1]).getDevice() instanceof XMLDevice);
		assertTrue(((DevicePageContext) ctxs[2]).getDevice() instanceof OpenGearContextFactory.DummyDevice);
		assertNotNull(ctxs[2].getElementsById("own"));
		// A script setting 0x2 to 42 through the file-backed context must show up in dev.ogd,
		// which waitFor polls.
		SwingUtilities.invokeAndWait(() -> OGScriptElementFactory.evaluate(ctxs[1], "params.setValue('0x2', 0, 42)", "t", null, null));
		waitFor(() -> new String(Files.readAllBytes(new File(dir, "dev.ogd").toPath())).contains("value=\"42\"") ? "" : null);
	}

	@Test
	public void missingFileAndBrokenFile() throws Exception
	{
		// The template is copied in and backed up, then dev.ogd is overwritten with "<card", which
		// does not parse.
		Files.write(new File(dir, "dev.ogd").toPath(), Files.readAllBytes(new File(getClass().getResource("editor/template.ogd").toURI()).toPath()));
		FileUtils.createBackup(new File(dir, "dev.ogd"));
		Files.write(new File(dir, "dev.ogd").toPath(), "<card".getBytes());
		// Without prepare: missing.ogd must give a placeholder context, and the broken dev.ogd a
		// device whose param 0x1 reads New Device, leaving dev.ogd.bad on disk.
		PanelHost host = load("<abs><abs contexttype='opengear' objectid='missing.ogd'/><abs contexttype='opengear' objectid='dev.ogd'/></abs>", false);
		IStyledElementContext[] ctxs = ((AbstractStyledElementContext) host.getContext()).getSubContexts();
		assertTrue(ctxs[0] instanceof OpenGearPlaceholderContext);
		assertEquals("New Device", ((DevicePageContext) ctxs[1]).getDevice().getParams().get(OIDUtils.getFrom(1)).getValue(0));
		assertTrue(new File(dir, "dev.ogd.bad").exists());
	}

	@Test
	public void sideServersServeTheDevice() throws Exception
	{
		// These four ports are used again below; the VDCP and HTTP trigger ports only need to be
		// free.
		int ogp = freePort(), json = freePort(), dblinq = freePort(), gpi = freePort();
		PanelHost host = load("<abs contexttype='opengear' ogpport='" + ogp + "' jsonport='" + json + "' dblinqport='" + dblinq + "' gpiport='" + gpi + "' vdcpport='" + freePort() + "' httptriggerport='" + freePort() + "'>"
				+ "<meta><params><param oid='0x1' access='1' name='Shared' type='STRING' maxlength='64' value='abc'/></params></meta>"
				+ "<param oid='0x1' gpi='go'><task>params.setValue('0x1', 0, 'fired')</task></param></abs>", false);
		new Socket("127.0.0.1", json).close();
		try (Socket s = new Socket("127.0.0.1", dblinq))
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// The dblinq port greets with Welcome, then sends a line with the shared param's value
			// abc.
			assertEquals("Welcome", in.readLine());
			assertTrue(in.readLine().contains("value=\"abc\""));
		}
		GearFrame frame = DashboardSettings.getFrameConnectionManager().openConnection("shared", "127.0.0.1", ogp);
		toClose.add(() -> DashboardSettings.getFrameConnectionManager().closeFrame(frame, 0));
		waitFor(() -> frame.getDevice(0) != null && frame.getDevice(0).getParams() != null && frame.getDevice(0).getParams().get(OIDUtils.getFrom(1)) != null ? "" : null);
		try (Socket s = new Socket("127.0.0.1", gpi))
		{
			// "go" matches the gpi attribute on param 0x1; the server answers ACK and the param's
			// task sets 0x1 to fired, which is then awaited on the host's own device.
			s.getOutputStream().write("GPI go:1\r\n".getBytes());
			assertEquals("ACK", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		Device dev = ((DevicePageContext) ((AbstractStyledElementContext) host.getContext()).getSubContexts()[0]).getDevice();
		waitFor(() -> "fired".equals(dev.getParams().get(OIDUtils.getFrom(1)).getValue(0)) ? "" : null);
	}

	@Test
	public void portAlreadyTakenStillBuildsThePanel() throws Exception
	{
		// The socket holds the port for the whole load, so the dblinq port is already taken; the
		// panel must still get a DevicePageContext.
		try (ServerSocket taken = new ServerSocket(0))
		{
			PanelHost host = load("<abs contexttype='opengear' dblinqport='" + taken.getLocalPort() + "'><param oid='0x1' id='p'/>"
					+ "<meta><params><param oid='0x1' access='1' name='P' type='INT32' value='1'/></params></meta></abs>", false);
			assertTrue(((AbstractStyledElementContext) host.getContext()).getSubContexts()[0] instanceof DevicePageContext);
		}
	}

	/** Writes the panel, with prepare its device files as the host does, and loads it. */
	private PanelHost load(String xml, boolean prepare) throws Exception
	{
		File panel = new File(dir, "panel.xml");
		Files.write(panel.toPath(), xml.getBytes());
		if (prepare)
		{
			PanelHost.prepareDevices(panel, 5000);
		}
		PanelHost host = new PanelHost(panel);
		// Loads on the event thread; a checked exception is wrapped so the lambda can throw it,
		// and invokeAndWait passes it on to the test.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				host.load();
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
		// Registered only after load succeeds; closing also runs on the event thread.
		toClose.add(() -> SwingUtilities.invokeAndWait(host::close));
		return host;
	}

	private static <T> T waitFor(Callable<T> check) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		T t;
		// Null means not yet, and any other value ends the wait, which is why plain conditions
		// return "".
		while ((t = check.call()) == null)
		{
			// Fails the test once the 10 s from the start have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return t;
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			// The number is read before the socket closes, so the port was free when it was
			// picked.
			return s.getLocalPort();
		}
	}
}
