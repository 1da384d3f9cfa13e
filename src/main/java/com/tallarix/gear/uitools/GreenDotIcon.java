package com.tallarix.gear.uitools;

import java.awt.Color;

/**
 * Displays a green dot.
 */
public class GreenDotIcon extends DotIcon {

    /** Create the icon with the given width */
    public GreenDotIcon(int width) {
        // Fixed colours. Only the width varies between instances.
        super(width, Color.GREEN, Color.BLACK);
    }

    /**
     * Create the default size icon
     *
     */
    public GreenDotIcon() {
        // The default width is 14, the same as GrayDotIcon.
        this(14);
    }

}
