/*
 * Hosts a DashLight panel in an applet: init builds it on the Swing event thread, start reads the
 * frameIP, framePort and frameName parameters and opens that frame's connection on a background
 * thread, and stop closes all frames. The dl field carries the panel from init to the other two
 * methods.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.GearFrame;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This creates a shell for the DashLight panel (or dialog) which can be run
 * from a web browser.
 */
public class DashLightApplet extends JApplet {

	private static final long serialVersionUID = -5438117539397139184L;

	private DashLight dl=null;

    public void init() {
        try {
            // invokeAndWait makes init block until the panel is built, so dl is assigned before
            // init returns.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
				public void run() {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                    catch (Exception e) {
                        System.err.println("Could not initialize system look and feel.");
                    }
                    dl = new DashLight(false);
                    
                    add(dl);
                }
            });
        }
        catch (Exception e) {
            System.err.println("createGUI did not complete successfully:");
            e.printStackTrace();
        }
    }
	public void start() {
		super.start();
		String frameIP = getParameter("frameIP");
		String framePort = getParameter("framePort");
		String frameName = getParameter("frameName");
		// Skips connecting if any parameter is missing or empty, or if the address or port starts
		// with "$".
		if (frameIP==null || frameIP.isEmpty() || frameIP.startsWith("$") ||
				framePort == null || framePort.isEmpty() || framePort.startsWith("$") ||
				frameName == null || frameName.isEmpty()) {
			return;
		}
		Runnable myRunnable = new Runnable(){
			public void run(){
				// dl stays null if init failed, so nothing is opened.
				DashLight dl = DashLightApplet.this.dl;
				if (dl!=null) {
				// Open frame.
				DashboardSettings dbs = dl.getFrameConnections();
				if (dbs!=null) {
					try {
						// A non-numeric port such as "abc" makes parseInt throw, which the catch
						// below prints, and no frame is added.
						GearFrame gf = dbs.openConnection(frameName, frameIP, Integer.parseInt(framePort));
						if (gf!=null) {
							dl.addGearFrame(gf);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				}
			}
		};
		Thread myThread = new Thread(myRunnable);
		// As a daemon, this thread does not keep the JVM alive.
		myThread.setDaemon(true);
		myThread.start();
	}
	
    @Override
	public void stop() {
        if (dl!=null) {
            dl.closeAllFrames(true);
        }
		super.stop();
	}
}
