// Plain stand-in for a browser's applet container: shows dashlight.DashLightApplet in a window, gives it the page's
// parameters frameIP, framePort and frameName through an AppletStub, and calls init and start, then stop and destroy
// when the window closes.
// Usage: AppletHost frameIP framePort [frameName]
package com.tallarix.standin;

import com.tallarix.gear.dashlight.DashLightApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub
{
	private final Map<String, String> parameters = new HashMap<String, String>();
	private volatile boolean active;

	public AppletHost(String frameIP, String framePort, String frameName)
	{
		parameters.put("frameIP", frameIP);
		parameters.put("framePort", framePort);
		parameters.put("frameName", frameName);
	}

	/**
	 * Runs the applet's init and start as a browser does (off the event thread), in a window
	 * that stops and destroys it when closed.
	 */
	public JFrame show(final DashLightApplet applet) throws Exception
	{
		applet.setStub(this);
		applet.init();
		final JFrame window = new JFrame("DashLight applet: " + parameters.get("frameName"));
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				window.add(applet);
				window.setSize(1000, 700);
				window.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						active = false;
						applet.stop();
						applet.destroy();
					}
				});
				window.setVisible(true);
			}
		});
		active = true;
		applet.start();
		return window;
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	@Override
	public URL getDocumentBase()
	{
		return getCodeBase();
	}

	@Override
	public URL getCodeBase()
	{
		try
		{
			return new File(".").getAbsoluteFile().toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	@Override
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext()
	{
		return null;
	}

	@Override
	public void appletResize(int width, int height)
	{
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: AppletHost frameIP framePort [frameName]");
			System.exit(2);
		}
		JFrame window = new AppletHost(args[0], args[1], args.length > 2 ? args[2] : "Frame").show(new DashLightApplet());
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}
}
