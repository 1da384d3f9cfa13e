package com.tallarix.gear.uitools;

import java.awt.Color;

/**
 * Icon that by default gives a 14x14 yellow circle with a black border
 */
public class YellowDotIcon extends DotIcon {
    
    /**
     * The size is passed to DotIcon unchanged, with a yellow fill and a black border.
     */
    public YellowDotIcon(int size) {
        super(size, Color.YELLOW, Color.BLACK);
    }
    
    public YellowDotIcon() {
        // The 14 here is the default size given in the class comment.
        this(14);
    }
}
