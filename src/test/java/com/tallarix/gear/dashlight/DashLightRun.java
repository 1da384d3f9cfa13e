/*
 * Drives the real program in its own JVM from a list of steps. Each argument is split at its first
 * '=' into a step name and an optional value. Each step works the program's dialogs and popups
 * through Gui and prints on standard output what the caller checks. After the steps the main
 * window is sent a closing event; the process reaches System.exit(1) only if a step throws or the
 * program's own exit has not come within 30 seconds.
 */
package com.tallarix.gear.dashlight;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Runs the program as its users start it (DashLight.main in the working directory), takes the
 * steps given as arguments through its windows, prints what they show, then closes the window,
 * which saves the settings and exits. Used by DashLightStartTest in a separate JVM.
 */
public class DashLightRun
{
	public static void main(String[] steps) throws Exception
	{
		try
		{
			DashLight.main(new String[0]);
			JFrame window = Gui.find(JFrame.class, f -> f.getContentPane() instanceof DashLight);
			DashLight dash = (DashLight) window.getContentPane();
			JTree tree = Gui.find(JTree.class, t -> true);
			for (String step : steps)
			{
				// The limit of 2 keeps any further '=' in the value: "saveas=/tmp/a=b" gives
				// "saveas" and "/tmp/a=b", and a bare "state" gives a one-element array.
				String[] s = step.split("=", 2);
				if (s[0].equals("state"))
					System.out.println(Gui.edt(() -> "readOnly=" + dash.isReadOnly() + " frames=" + dash.getFrameConnections().getFrames().size()
							+ " size=" + window.getWidth() + "x" + window.getHeight()));
				else if (s[0].equals("file"))
				{
					int before = Gui.edt(() -> dash.getFrameConnections().getFrames().size());
					Gui.click("Add Frame");
					AddFrameDialog dialog = Gui.find(AddFrameDialog.class, Component::isShowing);
					JTabbedPane tabs = Gui.find(JTabbedPane.class, t -> SwingUtilities.getWindowAncestor(t) == dialog);
					Gui.edt(() -> {
						tabs.setSelectedIndex(tabs.indexOfTab("File"));
						Gui.fields((Container) tabs.getSelectedComponent()).get(0).setText(s[1]);
					});
					Gui.click("OK");
					// The frame count taken before OK lets the await tell when the new file frame
					// has been added.
					Gui.await("file frame", () -> dash.getFrameConnections().getFrames().size() > before);
				}
				else if (s[0].equals("config"))
				{
					Gui.await("frame online", () -> dash.getFrameConnections().getFrames().iterator().next().isOnline());
					java.awt.Rectangle r = Gui.row(tree, n -> n instanceof FrameTreeNode);
					Gui.mouse(tree, r.x + 2, r.y + 2, true);
					Gui.click("open configuration page");
					Thread.sleep(1000);
				}
				else
				{
					// readonly, saveas=FILE, load=FILE, loadbad=FILE: items of the background popup
					Gui.mouse(tree, 2, tree.getHeight() - 2, true);
					// Any name other than readonly or saveas, loadbad included, picks "Load
					// settings"; only load then waits for frames, while saveas and loadbad print
					// the message dialog's text.
					Gui.click(s[0].equals("readonly") ? "Read only" : s[0].equals("saveas") ? "Save as..." : "Load settings");
					if (s.length > 1)
					{
						JFileChooser chooser = Gui.find(JFileChooser.class, Component::isShowing);
						Gui.edt(() -> {
							chooser.setSelectedFile(new File(s[1]));
							chooser.approveSelection();
						});
						if (s[0].equals("load"))
							Gui.await("loaded", () -> !dash.getFrameConnections().getFrames().isEmpty());
						else
							System.out.println(Gui.answer());
					}
				}
			}
			SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
			Thread.sleep(30000);
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.out);
		}
		System.exit(1);
	}
}
