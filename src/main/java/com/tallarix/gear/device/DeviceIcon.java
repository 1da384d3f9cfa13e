package com.tallarix.gear.device;

import com.tallarix.swingbean.RossLabel;
import com.tallarix.gear.param.Alarm;
import com.tallarix.gear.uitools.DotIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JComponent;

/**
 * An Icon used generally for the status icon to 
 * display the status of a device.
 *
 */
public class DeviceIcon extends DotIcon {
	/**
	 * Width and height of the icon in pixels; getIconWidth and getIconHeight always report this
	 * value.
	 */
	protected final static int DOTSIZE = 20;

	private Device device;
	private Component viewer = null;

	/**
	 * Constructor for a DeviceIcon; creates the icon with a default dotsize of 20.
	 * The icon gets created with Color green and Color black
	 * @param pdevice the device attached.
	 */
	public DeviceIcon(Device pdevice) {
		super(DOTSIZE, Color.GREEN, Color.BLACK);
		device = pdevice;
	}

	/**
	 * Gets the component where the DotIcon is painted.
	 * @return the viewer, where the icon is painted.
	 */
	public Component getViewer() {
		return viewer;
	}

	/**
	 * Sets the component where the DotIcon is painted.
	 * @param viewer
	 */
	public void setViewer(Component viewer) {
		this.viewer = viewer;
	}

	/**
	 * Gets the device attached with this component
	 * @return the device attached to this icon
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * Updates the icon as it changes status:
	 * 0: green (Color.GREEN)
	 * 1: yellow (Color.YELLOW)
	 * 3: GRAY (Color.GRAY)
	 * otherwise: RED (Color.RED)
	 */
	public void update() {
		// Status codes map to colours: 0 green, 1 yellow, 3 gray, and any other value, including 2
		// or a negative code, red.
		int status = device.getStatus();
		if (status == Alarm.INFO) {
			setColor(Color.GREEN);
		} else if (status == Alarm.WARNING) {
			setColor(Color.YELLOW);
		} else if (status == Alarm.UNKNOWN) {
			setColor(Color.GRAY);
		} else {
			setColor(Color.RED);
		}
		// viewer stays null until setViewer is called; the catch lets update() recolour the dot
		// before any viewer is attached.
		try {
			viewer.repaint();
		} catch (Exception e) {
		}
	}

	/**
	 * getFontMetrics and getFont build a fresh RossLabel on each call, so both follow that label's
	 * default font unless a subclass overrides this.
	 */
	protected JComponent getComponentInstance() {
		return new RossLabel();
	}

	protected FontMetrics getFontMetrics() {
		JComponent comp = getComponentInstance();
		return comp.getFontMetrics(comp.getFont());
	}

	protected Font getFont() {
		JComponent comp = getComponentInstance();
		return comp.getFont();
	}

	@Override
	public int getIconWidth() {
		return DOTSIZE;
	}

	@Override
	public int getIconHeight() {
		return DOTSIZE;
	}
}
