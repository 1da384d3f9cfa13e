package com.tallarix.gear.device;

import com.tallarix.gear.param.Alarm;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image for painting icons on frames with respect to status.
 * Used for displaying Frame Status on the frames.
 *
 */
@SuppressWarnings("serial")
public class GearFrameImage extends BufferedImage {

    private GearFrame frame;
    private int iconWidth;
    private GearFrameListener gfl;

    /**
     * Constructs a new Frame image.
     *
     * @param theFrame the frame to create the image with.
     * @param iconWidth the icon width (icons are drawn square).
     */
    public GearFrameImage(GearFrame theFrame, int iconWidth) {
        // ARGB keeps the pixels outside the circle transparent.
        super(iconWidth, iconWidth, BufferedImage.TYPE_INT_ARGB); //Need for transparency
        this.frame = theFrame;
        // Adding or removing a device redraws as well as a status change, since either may change
        // the frame status; the statusMessage and closeReason arguments are not used.
        gfl = new GearFrameListener() {
            @Override
            public void frameClosed(GearFrame frame, int closeReason) {
                // The listener removes itself when the frame closes, so close() is only needed if
                // the image is dropped while the frame stays open.
                frame.removeGearFrameListener(this);
            }

            @Override
            public void deviceAdded(GearFrame frame, Device device) {
                GearFrameImage.this.updateIcon();
            }

            @Override
            public void deviceRemoved(GearFrame frame, Device device) {
                GearFrameImage.this.updateIcon();
            }

            @Override
            public void statusChanged(GearFrame frame, int status, String statusMessage) {
                GearFrameImage.this.updateIcon();
            }
        };
        frame.addGearFrameListener(gfl);
        // Assigned before the first updateIcon, which sizes the circle from it.
        this.iconWidth = iconWidth;
        updateIcon();

    }

    /**
     * Updates this GearFrameImage's status.
     */
    public void updateIcon() {
        Graphics2D gc = (Graphics2D) this.getGraphics(); //render CircleIcon to offscreen image.
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); //for edge smoothing.
        int status = frame.getStatus();
        if (status == Alarm.INFO) {
            gc.setColor(Color.GREEN);
        } else if (status == Alarm.WARNING) {
            gc.setColor(Color.YELLOW);
        } else if (status == Alarm.UNKNOWN) {
            gc.setColor(Color.GRAY);
        } else {
            gc.setColor(Color.RED);
        }
        // Same 2 px inset as DeviceImage: iconWidth 20 gives a 16x16 circle at (2,2), filled with
        // the status colour and then outlined in black.
        gc.fillOval(2, 2, iconWidth - 4, iconWidth - 4);
        gc.setColor(Color.BLACK);
        gc.drawOval(2, 2, iconWidth - 4, iconWidth - 4);
        gc.dispose();
    }
    /**
     * Clears the frame created listener.
     */
    public void close() {
        frame.removeGearFrameListener(gfl);
    }
}
