package com.tallarix.gear.uitools;

import java.awt.Color;

/**
 * Displays a gray dot.
 */
public class GrayDotIcon extends DotIcon {

    /** Create the icon with the given width */
    public GrayDotIcon(int width) {
        // Fixed colours. Only the width varies between instances.
        super(width, Color.GRAY, Color.BLACK);
    }

    /**
     * Create the default size icon
     *
     */
    public GrayDotIcon() {
        // The default width is 14, the same as GreenDotIcon.
        this(14);
    }

}
