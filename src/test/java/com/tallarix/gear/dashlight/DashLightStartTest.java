/*
 * Checks start-up and exit against files in a temporary working directory. Each test writes the
 * properties and connection files a user would have and launches DashLightRun with steps through
 * run. It then reads both what the child printed and the files the program left behind. The child
 * JVM gets its own system properties, with SLP discovery pointed at a free loopback UDP port.
 */
package com.tallarix.gear.dashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.datasafe.FileGearFrame;
import com.tallarix.gear.sharecentre.OgpShareServer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program with DashLight.main in a scratch working directory (a separate JVM, see
 * DashLightRun), so ./dashlite.properties and ./connection.dash are those of a new user.
 */
public class DashLightStartTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File file(String name)
	{
		return new File(dir.getRoot(), name);
	}

	private void write(String name, String text) throws Exception
	{
		Files.write(file(name).toPath(), text.getBytes("UTF-8"));
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	private File frameFile() throws Exception
	{
		File f = file("bench-frame.xml");
		Files.copy(getClass().getResourceAsStream("/test-frame.xml"), f.toPath());
		return f;
	}

	private static String connections(String... variables)
	{
		// Builds one MANUAL connection whose variables come in name/value pairs:
		// connections("port", "9") yields a single variable element with name "port" and value
		// "9"; an odd count runs past the end of the array.
		StringBuilder sb = new StringBuilder("<dashboard><profiles><profile><connections><connection discoveryType=\"MANUAL\"><variables>");
		for (int i = 0; i < variables.length; i += 2)
			sb.append("<variable name=\"").append(variables[i]).append("\" value=\"").append(variables[i + 1]).append("\"/>");
		return sb.append("</variables></connection></connections></profile></profiles></dashboard>").toString();
	}

	/** Runs DashLightRun with the steps; returns what it printed. */
	private String run(String path, String... steps) throws Exception
	{
		int slpPort;
		try (DatagramSocket s = new DatagramSocket(0))
		{
			slpPort = s.getLocalPort();
		}
		// The child uses the same class path as this test run, taking surefire's test class path
		// when it is set, and gets the SLP settings as system properties.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dslp.address=127.0.0.1", "-Dslp.port=" + slpPort, "-Dslp.wait=300", DashLightRun.class.getName()));
		cmd.addAll(Arrays.asList(steps));
		// The child's working directory is the temporary folder, and its standard error joins
		// standard output in out.log, which is read back after it ends.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(file("out.log"));
		if (path != null)
			pb.environment().put("PATH", path);
		Process p = pb.start();
		// A child still running after 120 seconds is killed; the exit-value assertion then carries
		// the whole log as its message.
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		String out = read("out.log");
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void startReadsAndExitWritesPropertiesAndConnections() throws Exception
	{
		File frame = frameFile();
		write("dashlite.properties", "dashboard.size.width=640\ndashboard.size.height=400\ndashboard.location.x=20\ndashboard.location.y=20\n");
		// A single TEST-type connection named Bench, whose file path the test later expects to
		// find again in the rewritten connection.dash.
		write("connection.dash", connections("equipmentType", "opengear", "connectionType", "TEST", "node-name", "Bench", "file", frame.getPath()));
		// The state step prints before readonly toggles the mode, so this run shows
		// readOnly=false, and the exit writes readOnly=true for the second run to read.
		String out = run(null, "state", "readonly");
		assertTrue(out, out.contains("readOnly=false frames=1 size=640x400"));
		Properties p = new Properties();
		try (FileReader r = new FileReader(file("dashlite.properties")))
		{
			p.load(r);
		}
		assertEquals("true", p.getProperty("readOnly"));
		assertEquals("640", p.getProperty("dashboard.size.width"));
		assertTrue(read("connection.dash").contains(frame.getPath()));
		out = run(null, "state");
		assertTrue(out, out.contains("readOnly=true frames=1"));
	}

	@Test
	public void fileFrameAndSettingsSaveAsLoadButPropertiesRefused() throws Exception
	{
		File frame = frameFile();
		write("dashlite.properties", "fileVisible=true\n");
		// Steps run in order: a file frame is added, and settings are saved as "mine", which the
		// test then reads as mine.dash. Next the properties file is offered as settings and
		// refused, mine.dash is loaded, and state shows one frame.
		String out = run(null, "file=" + frame.getPath(), "saveas=" + file("mine").getPath(),
				"loadbad=" + file("dashlite.properties").getPath(), "load=" + file("mine.dash").getPath(), "state");
		assertTrue(out, out.contains("Settings saved to"));
		assertTrue(read("mine.dash").contains(frame.getPath()));
		assertTrue(out, out.contains("Cannot load settings:  Invalid settings file"));
		assertTrue(out, out.contains("frames=1"));
	}

	@Test
	public void configurationPageOpensFrameAddressWithBrowser() throws Exception
	{
		// Runs only where the desktop cannot browse, since the test catches the address through a
		// script named xdg-open placed first on the child's PATH, which writes its first argument
		// to the file "opened".
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		ConnectionSettings cs = new ConnectionSettings("MANUAL");
		cs.setPersistentSetting("file", frameFile().getPath());
		FileGearFrame source = new FileGearFrame(cs);
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		OgpShareServer server = new OgpShareServer(port);
		try
		{
			server.shareDevice(1, source.getDevices().get(1));
			write("connection.dash", connections("equipmentType", "opengear", "connectionType", "TCP", "node-name", "Bench",
					"address", "127.0.0.1", "port", String.valueOf(port)));
			dir.newFolder("bin");
			write("bin/xdg-open", "#!/bin/sh\necho \"$1\" > '" + file("opened") + "'\n");
			file("bin/xdg-open").setExecutable(true);
			run(file("bin") + File.pathSeparator + System.getenv("PATH"), "config");
			assertEquals("http://127.0.0.1", read("opened").trim());
		}
		finally
		{
			server.close();
			source.closeGearFrame(0);
		}
	}
}
