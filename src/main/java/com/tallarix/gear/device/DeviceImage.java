package com.tallarix.gear.device;

import com.tallarix.gear.param.Alarm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image of a device's status, used for painting icons.
 *
 */
@SuppressWarnings("serial")

public class DeviceImage extends BufferedImage {

    private Device device;
    private int iconWidth;
    private DeviceListener dl;

    /**
     * Constructs a new Device image.
     *
     * @param device The device to use as this instance
     * @param iconWidth The width of the icon
     */
    public DeviceImage(Device device, int iconWidth) {
        // ARGB keeps the corners outside the circle transparent.
        super(iconWidth, iconWidth, BufferedImage.TYPE_INT_ARGB); //Need for transparency
        this.device = device;
        // Redraws on status or device change; on close the listener removes itself, so close() is
        // only needed if the image is dropped while the device stays open.
        dl = new DeviceListener() {
            @Override
            public void statusChanged(Device device) {
                DeviceImage.this.updateIcon();
            }

            @Override
            public void deviceChanged(Device device) {
                DeviceImage.this.updateIcon();
            }

            @Override
            public void deviceClosed(Device device) {
                device.removeDeviceListener(this);
            }
        };
        device.addDeviceListener(dl);
        // Assigned before the first updateIcon, which sizes the circle from it.
        this.iconWidth = iconWidth;
        updateIcon();

    }
    
    /**
     * Updates the icon.
     */
    public void updateIcon() {
        Graphics2D gc = (Graphics2D) this.getGraphics(); //render CircleIcon to offscreen image.
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); //for edge smoothing.
        int status = device.getStatus();
        if (status == Alarm.INFO) {
            gc.setColor(Color.GREEN);
        } else if (status == Alarm.WARNING) {
            gc.setColor(Color.YELLOW);
        } else if (status == Alarm.UNKNOWN) {
            gc.setColor(Color.GRAY);
        } else {
            gc.setColor(Color.RED);
        }
        // Circle is inset 2 px on each side, so the outline fits inside the image; for iconWidth
        // 20 this draws a 16x16 circle at (2,2).
        gc.fillOval(2, 2, iconWidth - 4, iconWidth - 4);
        // Status colours match DeviceIcon: 0 green, 1 yellow, 3 gray, anything else red.
        gc.setColor(Color.BLACK);
        gc.drawOval(2, 2, iconWidth - 4, iconWidth - 4);
        gc.dispose();

    }

    /**
     * the device will no longer be used and this closes the DeviceListener.
     */
    public void close() {
        device.removeDeviceListener(dl);
    }
}
