// Plain stand-in for the OGLML host that DashLight's custom-panel code plugs into: loads a panel file
// through the engine stand-in (ContextFactoryRegistry, DefaultElementFactory) and shows it in a window.
package com.tallarix.standin;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.oglml.ContextRevealHandler;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.DefaultElementFactory;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.utils.XMLUtils;
import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.dashlight.contexts.OpenGearContextFactory;
import com.tallarix.gear.ogscript.OGScriptCommands;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part, and no more: a root context for the panel file ("srcurl", the "ogscript" object,
 * reveal and rebuild), the panel's document element handed to the engine's default element factory,
 * and the components it returns shown in a panel. A rebuild loads the file again.
 * Usage: PanelHost [-users file] [-find] [-frame host:port]... [-json-frame host:port]... [-page oglml|touch slot]... [-edit] panel.xml
 * (-users, -find and -page: see DevicePageHost; with -page the panel may be left out)
 */
public class PanelHost implements IReloadableContainer
{
	private final File panelFile;
	private final JPanel view = new JPanel(new BorderLayout());
	private HostContext context;

	public PanelHost(File panelFile)
	{
		this.panelFile = panelFile.getAbsoluteFile();
	}

	/** The root context of the panel as last loaded. */
	public IStyledElementContext getContext()
	{
		return context;
	}

	public JPanel getView()
	{
		return view;
	}

	/** Loads the panel file (again), closing what the last load built; runs the onloads once built. */
	public synchronized Component[] load() throws Exception
	{
		close();
		Document doc = readDocument();
		context = new HostContext(this, panelFile.toURI().toURL());
		Component[] comps = DefaultElementFactory.getDefault().getStyledElement(doc.getDocumentElement(), context);
		view.removeAll();
		if (comps != null)
		{
			for (Component c : comps)
			{
				view.add(c, BorderLayout.CENTER);
			}
		}
		view.revalidate();
		view.repaint();
		context.rebuildComplete(this, new RebuildEvent(this));
		return comps;
	}

	/** The document a load builds from: the panel file, read again each time (an editor keeps its own). */
	protected Document readDocument() throws Exception
	{
		return XMLUtils.getSecuredDocumentBuilder().parse(panelFile);
	}

	public File getPanelFile()
	{
		return panelFile;
	}

	public boolean rebuild(RebuildEvent evt) throws OGLMLException
	{
		try
		{
			load();
			return true;
		}
		catch (Exception ex)
		{
			throw new OGLMLException("Unable to reload " + panelFile, ex);
		}
	}

	public Object getParentObject()
	{
		return null;
	}

	/** Closes the contexts (and with them the devices and servers) of the last load. */
	public synchronized void close()
	{
		if (context != null)
		{
			context.close();
			context = null;
		}
	}

	/**
	 * Prepares the devices the panel names by objectid: a missing .ogd file is created from the
	 * program's editor/template.ogd (as its data source dialog does); for any other id it waits up
	 * to the timeout for a live device of that id to be found.
	 */
	public static void prepareDevices(File panelFile, long timeoutMillis) throws Exception
	{
		Document doc = XMLUtils.getSecuredDocumentBuilder().parse(panelFile);
		NodeList nl = doc.getElementsByTagName("*");
		long end = System.currentTimeMillis() + timeoutMillis;
		for (int i = 0; i < nl.getLength(); i++)
		{
			Element e = (Element) nl.item(i);
			if (!"opengear".equals(e.getAttribute("contexttype")) || !e.hasAttribute("objectid"))
			{
				continue;
			}
			String id = e.getAttribute("objectid");
			File f = new File(id).isAbsolute() ? new File(id) : new File(panelFile.getAbsoluteFile().getParentFile(), id);
			if (id.toLowerCase().endsWith(".ogd"))
			{
				if (!f.exists())
				{
					try (InputStream in = OpenGearContextFactory.class.getResourceAsStream("editor/template.ogd"))
					{
						Files.copy(in, f.toPath());
					}
				}
				continue;
			}
			while (!f.exists() && DashboardSettings.getFrameConnectionManager().locateDevice(id) == null && System.currentTimeMillis() < end)
			{
				Thread.sleep(100);
			}
		}
	}

	/**
	 * The root of a host's contexts: the "ogscript" object (the program's OGScriptCommands, made for
	 * each context that runs a script), reveal, the host as root container and, when given, "srcurl".
	 * PanelHost roots its panel in one; DevicePageHost hands one to each device page as its parent.
	 */
	public static class HostContext extends AbstractStyledElementContext
	{
		private final IReloadableContainer root;
		private final IRevealListener revealListener = new ContextRevealHandler(this);

		public HostContext(IReloadableContainer root, URL srcurl)
		{
			this.root = root;
			if (srcurl != null)
			{
				putAttribute(AttributeScope.SCOPE_LOCAL, "srcurl", srcurl);
			}
			initOGScript();
		}

		@Override
		protected void installOGScriptGlobals(Map<String, Object> globalsMap)
		{
			globalsMap.put("ogscript", new IOGScriptObjectFactory()
			{
				public Object createGlobalObject(String name, IStyledElementContext ctx)
				{
					return new OGScriptCommands(ctx);
				}

				public Object getGlobalScriptTemplates(String name, IStyledElementContext ctx)
				{
					return null;
				}
			});
		}

		@Override
		public IReloadableContainer getRootContainer()
		{
			return root;
		}

		@Override
		public IRevealListener getRootRevealListener()
		{
			return revealListener;
		}
	}

	public static void main(String[] args) throws Exception
	{
		args = DevicePageHost.takeOptions(args);
		File panel = null;
		boolean edit = false;
		for (int i = 0; i < args.length; i++)
		{
			if ("-frame".equals(args[i]) && i + 1 < args.length)
			{
				String[] hp = args[++i].split(":");
				DashboardSettings.getFrameConnectionManager().openConnection(args[i], hp[0], Integer.parseInt(hp[1]));
			}
			else if ("-json-frame".equals(args[i]) && i + 1 < args.length)
			{
				// a JSON frame (equipmentType opengear-json); host:port is its id, so its cards' ids start with it
				String[] hp = args[++i].split(":");
				String[] settings = {"equipmentType", "opengear-json", "connectionType", "TCP", "address", hp[0], "port", hp[1], "node-id", args[i], "node-name", args[i]};
				ConnectionSettings cs = new ConnectionSettings("MANUAL");
				for (int k = 0; k < settings.length; k += 2)
				{
					cs.setPersistentSetting(settings[k], settings[k + 1]);
				}
				DashboardSettings.getFrameConnectionManager().openConnection(cs);
			}
			else if ("-edit".equals(args[i]))
			{
				edit = true;
			}
			else
			{
				panel = new File(args[i]);
			}
		}
		if (DevicePageHost.openPages() && panel == null)
			return;
		if (panel == null || !panel.isFile())
		{
			System.err.println("Usage: PanelHost [-users file] [-find] [-frame host:port]... [-json-frame host:port]... [-page oglml|touch slot]... [-edit] panel.xml");
			System.exit(2);
		}
		prepareDevices(panel, 10000);
		final PanelHost host = edit ? new PanelEditorHost(panel) : new PanelHost(panel);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("Panel: " + host.panelFile.getName());
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new java.awt.event.WindowAdapter()
			{
				@Override
				public void windowClosed(java.awt.event.WindowEvent e)
				{
					host.close();
					System.exit(0);
				}
			});
			frame.getContentPane().add(new JScrollPane(host.getView()));
			if (host instanceof PanelEditorHost)
			{
				((PanelEditorHost) host).attach(frame);
			}
			try
			{
				host.load();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			frame.setSize(700, 600);
			frame.setVisible(true);
		});
	}
}
