// Plain stand-in for the host that picks DashLight's alternate device pages and hands in a sign-in
// service: PanelHost's options -page oglml|touch SLOT, -users FILE and -find.
package com.tallarix.standin;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.slp.SlpConnectionFinderFactory;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.StructuredDevicePage;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.style.OGLMLDevicePage;
import com.tallarix.gear.toucheditor.TouchDevicePage;
import com.tallarix.urm.core.PermissionException;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * -users FILE hands a StandInSignIn read from FILE to DashboardSettings.setPermissionsService (before
 * any frame is opened). -page oglml|touch SLOT shows, in its own window, the program's
 * style.OGLMLDevicePage or toucheditor.TouchDevicePage for the card at SLOT of the first frame
 * opened (-find, -frame). -find opens, through the program's FrameManager, each frame the SLP finder
 * reports (-Dslp.address, -Dslp.port); a frame the signed-in user may not read is refused: the
 * refusal is printed, the program's sign-in dialog shown, and the open tried once more.
 * Closing the last window ends the program.
 */
public class DevicePageHost
{
	private static final List<String[]> pages = new ArrayList<String[]>();

	/** Takes -users, -page and -find out of the arguments (opening the frames found) and returns the rest. */
	public static String[] takeOptions(String[] args) throws Exception
	{
		List<String> rest = new ArrayList<String>();
		boolean find = false;
		for (int i = 0; i < args.length; i++)
		{
			if ("-users".equals(args[i]) && i + 1 < args.length)
				DashboardSettings.getFrameConnectionManager().setPermissionsService(new StandInSignIn(new File(args[++i])));
			else if ("-page".equals(args[i]) && i + 2 < args.length)
				pages.add(new String[] {args[++i], args[++i]});
			else if ("-find".equals(args[i]))
				find = true;
			else
				rest.add(args[i]);
		}
		if (find)
			for (ConnectionSettings cs : SlpConnectionFinderFactory.getConnectionFinder("service:broadcast-equipment").getConnections(true))
				openFound(cs, true);
		return rest.toArray(new String[0]);
	}

	private static void openFound(ConnectionSettings cs, boolean prompt) throws Exception
	{
		DashboardSettings settings = DashboardSettings.getFrameConnectionManager();
		try
		{
			GearFrame frame = settings.openConnection(cs);
			System.out.println("Opened " + DashboardSettings.getURMIdentifier(cs) + ": " + (frame == null ? "no frame" : frame.getName()));
		}
		catch (PermissionException e)
		{
			System.out.println("Refused " + DashboardSettings.getURMIdentifier(cs) + ": " + e.getMessage());
			if (prompt)
			{
				settings.showLoginScreen();
				openFound(cs, false);
			}
		}
	}

	/** Opens the pages asked for; false when none was. */
	public static boolean openPages() throws Exception
	{
		for (String[] p : pages)
		{
			GearFrame frame = DashboardSettings.getFrameManager().getFrames().stream().findFirst().orElse(null);
			int slot = Integer.parseInt(p[1]);
			long end = System.currentTimeMillis() + 10000;
			while (frame != null && frame.getDevice(slot) == null && System.currentTimeMillis() < end)
				Thread.sleep(100);
			Device device = frame == null ? null : frame.getDevice(slot);
			if (device == null)
				throw new IllegalArgumentException("No card at slot " + slot + (frame == null ? ": no frame open (-frame host:port)" : " of " + frame.getName()));
			SwingUtilities.invokeAndWait(() -> show(createPage(p[0], device)));
		}
		return !pages.isEmpty();
	}

	/**
	 * The page, with a PanelHost.HostContext of its own as parent context: it gives the page's scripts
	 * the "ogscript" object, and as its build is complete (it has none), the page's onloads run as
	 * they come.
	 */
	public static StructuredDevicePage createPage(String kind, Device device)
	{
		PanelHost.HostContext parent = new PanelHost.HostContext(null, null);
		parent.rebuildComplete(parent, new RebuildEvent(parent));
		if ("oglml".equals(kind))
			return new OGLMLDevicePage(parent, null, device, false, true, null);
		if ("touch".equals(kind))
			return new TouchDevicePage(parent, null, device, false, true, null);
		throw new IllegalArgumentException("-page takes oglml or touch, not " + kind);
	}

	/** Shows the page in a window; the page's own close (Close, device gone) disposes it. */
	public static JFrame show(StructuredDevicePage page)
	{
		JFrame window = new JFrame(page.getClass().getSimpleName() + ": " + page.getName());
		window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		page.setCloseAction(window::dispose);
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				page.close();
			}

			@Override
			public void windowClosed(WindowEvent e)
			{
				for (Frame f : Frame.getFrames())
					if (f.isVisible())
						return;
				System.exit(0);
			}
		});
		window.getContentPane().add(page);
		window.setSize(800, 600);
		window.setVisible(true);
		return window;
	}
}
